/*
 * Loads PublicKeyRing from a properties resource that maps key ids to base64 X.509 public keys.
 */
package app.h2stream.bridge.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PublicKeyRingTest {
    @TempDir
    Path directory;

    private PublicKeyRing load(String properties) throws Exception {
        Files.writeString(directory.resolve("keys.properties"), properties);
        // The null parent keeps the test classpath out, so only the written file is found. The
        // loader is closed before the ring is used, so load must read every key up front.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {directory.toUri().toURL()}, null)) {
            return PublicKeyRing.load(loader, "keys.properties");
        }
    }

    @Test
    void loadsKeysAndSkipsBlankValues() throws Exception {
        String encoded = Base64.getEncoder().encodeToString(Signing.KEYS.getPublic().getEncoded());
        PublicKeyRing ring = load("k1=" + encoded + "\nblank=  \n");
        assertEquals(Signing.KEYS.getPublic(), ring.find("k1"));
        // A blank value is skipped rather than failing the load.
        assertNull(ring.find("blank"));
    }

    @Test
    void malformedKeyOrMissingResourceFailsTheLoad() {
        // This value is valid base64 but not an encoded key.
        assertThrows(GeneralSecurityException.class, () -> load("k1=bm90IGEga2V5\n"));
        assertThrows(IOException.class,
                () -> PublicKeyRing.load(PublicKeyRingTest.class.getClassLoader(), "missing.properties"));
    }
}
