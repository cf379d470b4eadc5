/*
 * Gives the server a stable ID kept in a JSON file. loadOrCreate returns the stored ID when the
 * file exists. Otherwise it writes a new one through a temporary file and a move that never
 * replaces, then reads the file back, so callers that race both return whichever ID landed first.
 * An existing file that cannot be parsed is reported as an error, never overwritten.
 */
package app.h2stream.bridge.security;

import app.h2stream.bridge.internal.gson.Gson;
import app.h2stream.bridge.internal.gson.GsonBuilder;
import app.h2stream.bridge.internal.gson.JsonElement;
import app.h2stream.bridge.internal.gson.JsonObject;
import app.h2stream.bridge.internal.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.UUID;

public final class ServerIdentity {
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String SERVER_ID_PATTERN = "srv_[a-f0-9]{32}";
    private final Path path;

    public ServerIdentity(Path path) {
        this.path = path;
    }

    public String loadOrCreate() throws IOException {
        Files.createDirectories(path.getParent());
        if (Files.exists(path)) {
            return read();
        }
        // A UUID without dashes is 32 lowercase hex digits, so the ID matches SERVER_ID_PATTERN.
        String serverId = "srv_" + UUID.randomUUID().toString().replace("-", "");
        JsonObject document = new JsonObject();
        document.addProperty("version", 1);
        document.addProperty("serverId", serverId);
        document.addProperty("createdAtUtc", Instant.now().toString());
        byte[] bytes = (JSON.toJson(document) + System.lineSeparator()).getBytes(StandardCharsets.UTF_8);

        // The random suffix keeps concurrent creators from sharing a temporary file in the same
        // directory.
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp-" + UUID.randomUUID());
        Files.write(temporary, bytes);
        try {
            moveAtomic(temporary, path);
        } catch (FileAlreadyExistsException alreadyCreated) {
            // Another caller created the file first, so this copy is dropped and read below
            // returns theirs.
            Files.deleteIfExists(temporary);
        }
        return read();
    }

    /**
     * Empty files and files over 64 KiB are rejected before parsing. A wrong shape, missing
     * serverId or non-matching ID becomes an IOException.
     */
    private String read() throws IOException {
        byte[] data = Files.readAllBytes(path);
        if (data.length == 0 || data.length > 64 * 1024) {
            throw new IOException("plugins/H2Stream/server.json is invalid");
        }
        try {
            JsonElement element = JsonParser.parseString(new String(data, StandardCharsets.UTF_8));
            String serverId = element.getAsJsonObject().get("serverId").getAsString();
            if (!serverId.matches(SERVER_ID_PATTERN)) {
                throw new IllegalArgumentException("invalid serverId");
            }
            return serverId;
        } catch (RuntimeException exception) {
            throw new IOException("plugins/H2Stream/server.json is invalid; refusing to replace an existing identity", exception);
        }
    }

    private static void moveAtomic(Path source, Path target) throws IOException {
        try {
            // A hard link appears atomically and, unlike an atomic rename, never replaces an
            // existing target: it throws FileAlreadyExistsException, which loadOrCreate relies on.
            Files.createLink(target, source);
            // Reached only after the link succeeded, so the target holds the data and the
            // temporary name can go.
            Files.delete(source);
        } catch (UnsupportedOperationException ignored) {
            // A plain move without REPLACE_EXISTING throws FileAlreadyExistsException when the
            // target exists.
            Files.move(source, target);
        }
    }
}
