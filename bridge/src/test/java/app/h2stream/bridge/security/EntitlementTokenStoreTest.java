/*
 * Checks how EntitlementTokenStore turns premium-test.json in its folder into a status, verified
 * against the test key ring for Signing.SERVER.
 */
package app.h2stream.bridge.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EntitlementTokenStoreTest {

    @TempDir
    Path directory;

    /**
     * A fresh store is built on each call, so every check rereads the file.
     */
    private EntitlementStatus verify() {
        return new EntitlementTokenStore(directory, new EntitlementTokenVerifier(Signing.ring()), Signing.SERVER)
                .verify("premium-test").status();
    }

    private EntitlementStatus storedAs(String content) throws Exception {
        Files.writeString(directory.resolve("premium-test.json"), content);
        return verify();
    }

    @Test
    void missingFileIsNotActivated() {
        assertEquals(EntitlementStatus.NOT_ACTIVATED, verify());
    }

    @Test
    void unsignedStatusOnlyDeniesAndNeverOverridesAToken() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        String token = Signing.token(Signing.payload("premium-test", Signing.SERVER, now - 60, now + 3600, now + 7200));
        // A blank token counts as none, and the unsigned status is trimmed and matched without
        // regard to case. That status can deny but never grant, and a valid token outranks it.
        assertEquals(EntitlementStatus.REVOKED, storedAs("{\"token\":\" \",\"status\":\" revoked \"}"));
        assertEquals(EntitlementStatus.NOT_ACTIVATED, storedAs("{\"status\":\"VALID\"}"));
        assertEquals(EntitlementStatus.VALID, storedAs("{\"token\":\"" + token + "\",\"status\":\"REVOKED\"}"));
    }

    @Test
    void emptyFileOrNonObjectIsInvalid() throws Exception {
        // An empty or non-object file gives INVALID_SIGNATURE, which keeps it apart from the
        // NOT_ACTIVATED of a missing file.
        assertEquals(EntitlementStatus.INVALID_SIGNATURE, storedAs(""));
        assertEquals(EntitlementStatus.INVALID_SIGNATURE, storedAs("[]"));
    }
}
