package app.h2stream.bridge.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerIdentityTest {
    @TempDir
    Path directory;

    @Test
    void createsOnceThenReuses() throws IOException {
        Path file = directory.resolve("H2Stream/server.json");
        String created = new ServerIdentity(file).loadOrCreate();
        assertTrue(created.matches("srv_[a-f0-9]{32}"), created);
        assertEquals(created, new ServerIdentity(file).loadOrCreate());
    }

    @Test
    void refusesAnInvalidFileWithoutReplacingIt() throws IOException {
        Path file = directory.resolve("server.json");
        Files.writeString(file, "{\"serverId\":\"srv_short\"}");
        assertThrows(IOException.class, () -> new ServerIdentity(file).loadOrCreate());
        assertEquals("{\"serverId\":\"srv_short\"}", Files.readString(file));
    }
}
