/*
 * Checks the entitlement directory's <pluginId>.json file for one plugin. Missing, empty,
 * oversized or non-object files are rejected directly. A plain status field can deny access only
 * when no token is present. Every other case goes to EntitlementTokenVerifier with the plugin id
 * and this store's server id.
 */
package app.h2stream.bridge.security;

import app.h2stream.bridge.internal.gson.JsonElement;
import app.h2stream.bridge.internal.gson.JsonObject;
import app.h2stream.bridge.internal.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Set;

/** Reads entitlement files; an unsigned status there may only deny access, never grant it. */
public final class EntitlementTokenStore {

    /**
     * These are the only statuses an unsigned status field may report; VALID or OFFLINE_GRACE in
     * that field is ignored.
     */
    private static final Set<EntitlementStatus> EXPLICIT_DENIALS = Set.of(
            EntitlementStatus.NOT_ACTIVATED,
            EntitlementStatus.SERVER_LIMIT_REACHED,
            EntitlementStatus.REVOKED);

    private final Path entitlementDirectory;
    private final EntitlementTokenVerifier verifier;
    private final String serverId;

    public EntitlementTokenStore(
            Path entitlementDirectory,
            EntitlementTokenVerifier verifier,
            String serverId) {
        this.entitlementDirectory = entitlementDirectory;
        this.verifier = verifier;
        this.serverId = serverId;
    }

    public VerificationResult verify(String pluginId) {
        Path file = entitlementDirectory.resolve(pluginId + ".json");
        if (!Files.isRegularFile(file)) {
            return VerificationResult.of(
                    EntitlementStatus.NOT_ACTIVATED, "Open H2STREAM to activate this plugin.");
        }
        try {
            byte[] data = Files.readAllBytes(file);
            // Accepts 1 to 262144 bytes, and an empty or larger file counts as invalid.
            if (data.length == 0 || data.length > 256 * 1024) {
                return VerificationResult.of(
                        EntitlementStatus.INVALID_SIGNATURE, "The entitlement file is invalid.");
            }
            JsonElement parsed =
                    JsonParser.parseString(new String(data, StandardCharsets.UTF_8));
            if (!parsed.isJsonObject()) {
                return VerificationResult.of(
                        EntitlementStatus.INVALID_SIGNATURE, "The entitlement file is invalid.");
            }
            JsonObject object = parsed.getAsJsonObject();
            // A denial applies only when the token is blank or absent. {"status":"revoked"} alone
            // yields REVOKED, while {"status":"VALID"} alone reaches the verifier with an empty
            // token and becomes NOT_ACTIVATED.
            EntitlementStatus denial = denialStatus(object);
            String token = optionalString(object, "token");
            if (denial != null && token.isBlank()) {
                return VerificationResult.of(denial, denialMessage(denial));
            }
            // When a token is present it decides the result, even if a denial status is also set.
            return verifier.verify(token, pluginId, serverId);
        } catch (IOException | RuntimeException e) {
            return VerificationResult.of(
                    EntitlementStatus.INVALID_SIGNATURE, "The entitlement file could not be verified.");
        }
    }

    private static EntitlementStatus denialStatus(JsonObject object) {
        // Matching ignores case and surrounding spaces, so " revoked " becomes REVOKED. Unknown
        // names and non-denial statuses return null.
        String raw = optionalString(object, "status").trim().toUpperCase(Locale.ROOT);
        if (raw.isEmpty()) {
            return null;
        }
        try {
            EntitlementStatus status = EntitlementStatus.valueOf(raw);
            return EXPLICIT_DENIALS.contains(status) ? status : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Yields an empty string for absent fields and for numbers, booleans, null, arrays or objects.
     */
    private static String optionalString(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value != null
                && value.isJsonPrimitive()
                && value.getAsJsonPrimitive().isString()
                ? value.getAsString()
                : "";
    }

    /**
     * NOT_ACTIVATED falls through to the default activation message.
     */
    private static String denialMessage(EntitlementStatus status) {
        return switch (status) {
            case SERVER_LIMIT_REACHED -> "This account has reached its Minecraft server limit.";
            case REVOKED -> "This entitlement or server registration was revoked.";
            default -> "Open H2STREAM to activate this plugin.";
        };
    }
}
