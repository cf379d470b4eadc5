/*
 * Test material for the security package. KEYS is one Ed25519 pair made when the class loads, and
 * ring exposes its public half under KEY_ID, so only what this class signs will verify. token
 * joins base64url header, payload and signature, signing the ASCII text of the first two parts.
 * signedRelease lists each file's SHA-256 in a JSON manifest and signs it, and writeJar stores the
 * entries as a ZIP.
 */
package app.h2stream.bridge.security;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** In-memory Ed25519 keys, H2ET tokens and signed release JARs for the tests; no key is stored. */
final class Signing {
    static final String KEY_ID = "test-key";
    /**
     * srv_ followed by 32 lower-case hex digits, the shape ServerIdentity creates.
     */
    static final String SERVER = "srv_0123456789abcdef0123456789abcdef";
    static final KeyPair KEYS = generate();

    private Signing() {
    }

    /**
     * Also makes unrelated pairs for signatures that must fail. The checked exception is wrapped
     * so this can initialise KEYS.
     */
    static KeyPair generate() {
        try {
            return KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static PublicKeyRing ring() {
        return new PublicKeyRing(Map.of(KEY_ID, KEYS.getPublic()));
    }

    static String base64Url(byte[] bytes) {
        // Output is unpadded, so a token with == appended no longer verifies.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Parts are fed in order, so the signature covers their concatenation, such as the signature
     * domain followed by the manifest.
     */
    static byte[] sign(KeyPair keys, byte[]... parts) throws GeneralSecurityException {
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(keys.getPrivate());
        for (byte[] part : parts) {
            signer.update(part);
        }
        return signer.sign();
    }

    /**
     * Built by plain concatenation with no escaping, so ids must not contain quotes or
     * backslashes. Times are in epoch seconds.
     */
    static String payload(String pluginId, String serverId, long issuedAt, long expiresAt, long graceUntil) {
        return "{\"version\":1,\"pluginId\":\"" + pluginId + "\",\"serverId\":\"" + serverId
                + "\",\"userId\":\"user-1\",\"sessionId\":\"session-1\",\"nonce\":\"nonce-1\",\"issuedAt\":"
                + issuedAt + ",\"expiresAt\":" + expiresAt + ",\"graceUntil\":" + graceUntil + "}";
    }

    /**
     * Takes any header text, so tests can sign malformed headers with the real key.
     */
    static String token(String headerJson, String payloadJson) throws GeneralSecurityException {
        String signed = base64Url(headerJson.getBytes(StandardCharsets.UTF_8)) + "."
                + base64Url(payloadJson.getBytes(StandardCharsets.UTF_8));
        return signed + "." + base64Url(sign(KEYS, signed.getBytes(StandardCharsets.US_ASCII)));
    }

    static String token(String payloadJson) throws GeneralSecurityException {
        return token("{\"alg\":\"EdDSA\",\"kid\":\"" + KEY_ID + "\",\"typ\":\"H2ET\",\"v\":1}", payloadJson);
    }

    /** A release manifest for the given files, signed with the given key under keyId. */
    static Map<String, byte[]> signedRelease(KeyPair keys, String keyId, String version, Map<String, byte[]> files)
            throws GeneralSecurityException {
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        // Entries are sorted by name so the manifest text is fixed, for example "plugin.yml":"<64
        // lower-case hex digits>".
        String fileList = new TreeMap<>(files).entrySet().stream()
                .map(file -> "\"" + file.getKey() + "\":\"" + HexFormat.of().formatHex(sha256.digest(file.getValue())) + "\"")
                .collect(Collectors.joining(","));
        // keyId is only a label here. Passing other-key names a key the ring lacks, while the
        // signature still comes from keys.
        byte[] manifest = ("{\"schemaVersion\":1,\"keyId\":\"" + keyId + "\",\"pluginId\":\"premium-test\",\"version\":\""
                + version + "\",\"buildId\":\"build-7\",\"files\":{" + fileList + "}}").getBytes(StandardCharsets.UTF_8);
        Map<String, byte[]> entries = new TreeMap<>(files);
        // The manifest and signature are added after hashing, so neither is listed among the
        // files.
        entries.put(ReleaseIntegrityVerifier.MANIFEST_PATH, manifest);
        entries.put(ReleaseIntegrityVerifier.SIGNATURE_PATH,
                base64Url(sign(keys, ReleaseIntegrityVerifier.SIGNATURE_DOMAIN, manifest)).getBytes(StandardCharsets.US_ASCII));
        return entries;
    }

    static Path writeJar(Path jar, Map<String, byte[]> entries) throws IOException {
        Files.createDirectories(jar.getParent());
        try (OutputStream file = Files.newOutputStream(jar); ZipOutputStream zip = new ZipOutputStream(file)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return jar;
    }
}
