/*
 * Writes small JARs with Signing and checks the status ReleaseIntegrityVerifier gives them for
 * plugin premium-test at an expected version. FILES is the release content. Its class entry is
 * three arbitrary bytes, yet a signed release of them still verifies as VALID.
 */
package app.h2stream.bridge.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReleaseIntegrityVerifierTest {
    private static final Map<String, byte[]> FILES = Map.of(
            "plugin.yml", "name: Premium\n".getBytes(StandardCharsets.UTF_8),
            "app/Premium.class", new byte[] {1, 2, 3});

    @TempDir
    Path directory;

    /**
     * Each call rewrites premium.jar in the same folder.
     */
    private IntegrityResult result(Map<String, byte[]> entries, String version) throws Exception {
        Path jar = Signing.writeJar(directory.resolve("premium.jar"), entries);
        return new ReleaseIntegrityVerifier(Signing.ring()).verify(jar, "premium-test", version);
    }

    private IntegrityStatus verify(Map<String, byte[]> entries, String version) throws Exception {
        return result(entries, version).status();
    }

    @Test
    void signedReleaseIsValidWithItsBuildIdAndManifestHash() throws Exception {
        Map<String, byte[]> entries = Signing.signedRelease(Signing.KEYS, Signing.KEY_ID, "1.0.0", FILES);

        IntegrityResult result = result(entries, "1.0.0");

        assertEquals(IntegrityStatus.VALID, result.status());
        assertEquals("build-7", result.buildId());
        byte[] manifest = entries.get(ReleaseIntegrityVerifier.MANIFEST_PATH);
        // manifestSha256 is the upper-case hex SHA-256 of the raw manifest entry. The file hashes
        // inside the manifest are lower-case.
        assertEquals(HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(manifest)),
                result.manifestSha256());
    }

    @Test
    void changedOrExtraFileIsModified() throws Exception {
        Map<String, byte[]> signed = Signing.signedRelease(Signing.KEYS, Signing.KEY_ID, "1.0.0", FILES);
        // Changed bytes under the old manifest and signature fail the hash check. A file that the
        // manifest does not list fails too.
        Map<String, byte[]> changed = new HashMap<>(signed);
        changed.put("plugin.yml", "name: Other\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(IntegrityStatus.MODIFIED, verify(changed, "1.0.0"));

        Map<String, byte[]> extra = new HashMap<>(signed);
        extra.put("app/Extra.class", new byte[] {4});
        assertEquals(IntegrityStatus.MODIFIED, verify(extra, "1.0.0"));
    }

    @Test
    void unknownKeyOrBadSignatureIsInvalid() throws Exception {
        // In the first case the key id is not in the ring. In the second the right id carries a
        // signature from an unrelated key pair.
        assertEquals(IntegrityStatus.INVALID_SIGNATURE,
                verify(Signing.signedRelease(Signing.KEYS, "other-key", "1.0.0", FILES), "1.0.0"));
        assertEquals(IntegrityStatus.INVALID_SIGNATURE,
                verify(Signing.signedRelease(Signing.generate(), Signing.KEY_ID, "1.0.0", FILES), "1.0.0"));
    }

    @Test
    void otherVersionIsUnsupportedAndNoManifestIsMissing() throws Exception {
        // A valid release for 1.0.0 gives UNSUPPORTED_BUILD when 2.0.0 is expected. A JAR without
        // the manifest entries gives MISSING_MANIFEST.
        assertEquals(IntegrityStatus.UNSUPPORTED_BUILD,
                verify(Signing.signedRelease(Signing.KEYS, Signing.KEY_ID, "1.0.0", FILES), "2.0.0"));
        assertEquals(IntegrityStatus.MISSING_MANIFEST, verify(FILES, "1.0.0"));
    }

    @Test
    void paperRemappedCopyResolvesToTheJarInPlugins() throws Exception {
        // While only plugins/.paper-remapped/premium.jar exists, the path resolves to itself. Once
        // plugins/premium.jar exists, two folders up under the same name, that JAR is chosen
        // instead.
        Path remapped = Signing.writeJar(directory.resolve("plugins/.paper-remapped/premium.jar"), FILES);
        assertEquals(remapped, ReleaseIntegrityVerifier.resolveReleaseJar(remapped));
        Path real = Signing.writeJar(directory.resolve("plugins/premium.jar"), FILES);
        assertEquals(real, ReleaseIntegrityVerifier.resolveReleaseJar(remapped));
    }
}
