/*
 * Checks that ServerIdentity.loadOrCreate writes one srv_ id and returns that same id on every
 * later call, even under concurrent callers.
 */
package app.h2stream.bridge.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerIdentityTest {
    @TempDir
    Path directory;

    @Test
    void createsOnceThenReuses() throws IOException {
        // The H2Stream folder does not exist yet, so loadOrCreate must create it.
        Path file = directory.resolve("H2Stream/server.json");
        String created = new ServerIdentity(file).loadOrCreate();
        assertTrue(created.matches("srv_[a-f0-9]{32}"), created);
        assertEquals(created, new ServerIdentity(file).loadOrCreate());
    }

    @Test
    void concurrentCreatorsAllGetTheStoredId() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(8);
        try {
            for (int round = 0; round < 20; round++) {
                Path file = directory.resolve(round + "/server.json");
                Callable<String> create = () -> new ServerIdentity(file).loadOrCreate();
                // Eight callers race on a fresh file in each of 20 rounds. Each returned id must
                // be the one in the file, so the callers that lose the race return the stored id,
                // not their own.
                for (Future<String> id : pool.invokeAll(Collections.nCopies(8, create))) {
                    assertTrue(Files.readString(file).contains(id.get()), id.get());
                }
            }
        } finally {
            // This sits in finally, so a failed assertion does not leave pool threads running.
            pool.shutdownNow();
        }
    }

    @Test
    void refusesAnInvalidFileWithoutReplacingIt() throws IOException {
        Path file = directory.resolve("server.json");
        Files.writeString(file, "{\"serverId\":\"srv_short\"}");
        // An id with the wrong shape is an error, and the file keeps its content.
        assertThrows(IOException.class, () -> new ServerIdentity(file).loadOrCreate());
        assertEquals("{\"serverId\":\"srv_short\"}", Files.readString(file));
    }
}
