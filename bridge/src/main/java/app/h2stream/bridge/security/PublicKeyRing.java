/*
 * Holds an immutable map from key id to public key. The map comes either from a caller's map or
 * from a properties resource whose values are base64 X.509-encoded Ed25519 keys.
 */
package app.h2stream.bridge.security;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/** Ed25519 public keys, indexed by key identifier. */
public final class PublicKeyRing {
    private final Map<String, PublicKey> keys;

    public PublicKeyRing(Map<String, PublicKey> keys) {
        // Copies the caller's map before wrapping it, so later changes to the argument do not
        // alter the ring.
        this.keys = Collections.unmodifiableMap(new LinkedHashMap<>(keys));
    }

    /**
     * Returns null when no key has that id.
     */
    public PublicKey find(String keyId) {
        return keys.get(keyId);
    }

    public boolean isEmpty() {
        return keys.isEmpty();
    }

    public static PublicKeyRing load(ClassLoader loader, String resource)
            throws IOException, GeneralSecurityException {
        Properties properties = new Properties();
        try (InputStream input = loader.getResourceAsStream(resource)) {
            // A missing resource throws an IOException instead of producing an empty ring.
            if (input == null) {
                throw new IOException("Missing public-key resource: " + resource);
            }
            properties.load(input);
        }
        Map<String, PublicKey> result = new LinkedHashMap<>();
        KeyFactory factory = KeyFactory.getInstance("Ed25519");
        for (String keyId : properties.stringPropertyNames()) {
            String encoded = properties.getProperty(keyId, "").trim();
            // Blank values are skipped, so a key id with no value adds nothing.
            if (encoded.isEmpty()) {
                continue;
            }
            byte[] der;
            try {
                der = Base64.getDecoder().decode(encoded);
            } catch (IllegalArgumentException e) {
                throw new GeneralSecurityException("Invalid base64 public key: " + keyId, e);
            }
            // One malformed entry fails the whole load, and no partial ring is returned.
            result.put(keyId, factory.generatePublic(new X509EncodedKeySpec(der)));
        }
        return new PublicKeyRing(result);
    }
}
