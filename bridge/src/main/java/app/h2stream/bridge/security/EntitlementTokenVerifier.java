/*
 * Verifies a three-part, dot-separated token made of a base64url JSON header, a base64url JSON
 * payload and an Ed25519 signature over the first two parts. The checks run in order: shape, exact
 * header fields, known key id, signature, and then payload claims. Only a correctly signed payload
 * is parsed. Its plugin id and server id must match the expected values, and its timestamps,
 * judged against the clock with a fixed skew allowance, choose VALID, OFFLINE_GRACE or EXPIRED.
 */
package app.h2stream.bridge.security;

import app.h2stream.bridge.internal.gson.JsonElement;
import app.h2stream.bridge.internal.gson.JsonObject;
import app.h2stream.bridge.internal.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.time.Clock;
import java.util.Base64;
import java.util.Set;

/** Cryptographically verifies the H2ET compact signed-entitlement envelope. */
public final class EntitlementTokenVerifier {

    public static final String TOKEN_TYPE = "H2ET";
    public static final int TOKEN_VERSION = 1;
    /**
     * A 300-second tolerance applied to the issuedAt, expiresAt and graceUntil comparisons.
     */
    private static final long ALLOWED_CLOCK_SKEW_SECONDS = 300L;
    /**
     * The header must carry exactly these four keys, no more and no fewer.
     */
    private static final Set<String> HEADER_FIELDS = Set.of("alg", "kid", "typ", "v");

    private final PublicKeyRing keyRing;
    private final Clock clock;

    public EntitlementTokenVerifier(PublicKeyRing keyRing) {
        this(keyRing, Clock.systemUTC());
    }

    /**
     * This package-private constructor accepts any clock, while the public one uses system UTC.
     */
    EntitlementTokenVerifier(PublicKeyRing keyRing, Clock clock) {
        this.keyRing = keyRing;
        this.clock = clock;
    }

    public VerificationResult verify(String compactToken, String expectedPluginId, String expectedServerId) {
        // A null or blank token means nothing is installed, which is reported differently from a
        // bad signature.
        if (compactToken == null || compactToken.isBlank()) {
            return VerificationResult.of(
                    EntitlementStatus.NOT_ACTIVATED, "No signed entitlement token is installed.");
        }
        // The -1 limit keeps trailing empty strings, so "a.b." splits into three parts and then
        // fails the empty-part check.
        String[] parts = compactToken.trim().split("\\.", -1);
        if (parts.length != 3 || parts[0].isEmpty() || parts[1].isEmpty() || parts[2].isEmpty()) {
            return invalidSignature("The entitlement token format is invalid.");
        }

        final JsonObject header;
        try {
            header = parseObject(decode(parts[0]));
        } catch (RuntimeException e) {
            return invalidSignature("The entitlement token header is invalid.");
        }
        // Checking containment both ways rejects missing header keys as well as extra ones.
        if (!HEADER_FIELDS.containsAll(header.keySet()) || !header.keySet().containsAll(HEADER_FIELDS)) {
            return invalidSignature("The entitlement token header is unsupported.");
        }
        if (!"EdDSA".equals(string(header, "alg"))
                || !TOKEN_TYPE.equals(string(header, "typ"))
                || integer(header, "v") != TOKEN_VERSION) {
            return invalidSignature("The entitlement token algorithm or version is unsupported.");
        }

        String keyId = string(header, "kid");
        // Unknown key ids end here, and when the ring is empty that includes every id.
        PublicKey key = keyRing.find(keyId);
        if (key == null) {
            return invalidSignature("The entitlement token signing key is unknown.");
        }
        boolean signatureValid;
        try {
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(key);
            // The signed bytes are the token's own first two segments joined by the dot, so the
            // header and payload text must match byte for byte.
            verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            signatureValid = verifier.verify(decode(parts[2]));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return invalidSignature("The entitlement token signature could not be verified.");
        }
        if (!signatureValid) {
            return invalidSignature("The entitlement token signature is invalid.");
        }

        final JsonObject payload;
        try {
            // The payload is decoded only after the signature passes, so unsigned content never
            // reaches the claim checks.
            payload = parseObject(decode(parts[1]));
        } catch (RuntimeException e) {
            return invalidSignature("The signed entitlement payload is invalid.");
        }
        try {
            if (integer(payload, "version") != TOKEN_VERSION) {
                return invalidSignature("The entitlement token version is unsupported.");
            }
            String pluginId = requiredString(payload, "pluginId");
            String serverId = requiredString(payload, "serverId");
            // These claims must be present, non-blank strings of at most 512 characters, but they
            // are not otherwise used.
            requiredString(payload, "userId");
            requiredString(payload, "sessionId");
            requiredString(payload, "nonce");
            long issuedAt = requiredLong(payload, "issuedAt");
            long expiresAt = requiredLong(payload, "expiresAt");
            // Without graceUntil, the grace window ends at the expiry, so there is no offline
            // grace period.
            long graceUntil = payload.has("graceUntil") ? requiredLong(payload, "graceUntil") : expiresAt;

            // A plugin mismatch is reported before a server mismatch when both differ.
            if (!expectedPluginId.equals(pluginId)) {
                return VerificationResult.of(
                        EntitlementStatus.WRONG_PLUGIN, "The token was issued for another plugin.");
            }
            if (!expectedServerId.equals(serverId)) {
                return VerificationResult.of(
                        EntitlementStatus.WRONG_SERVER, "The token was issued for another Minecraft server.");
            }

            long now = clock.instant().getEpochSecond();
            // issuedAt must be positive, expiresAt must come after it, and graceUntil must not
            // come before expiresAt. issuedAt may be at most 300 seconds ahead of now, so with now
            // at 699 an issuedAt of 1000 fails.
            if (issuedAt <= 0L
                    || expiresAt <= issuedAt
                    || graceUntil < expiresAt
                    || issuedAt > now + ALLOWED_CLOCK_SKEW_SECONDS) {
                return invalidSignature("The signed entitlement timestamps are invalid.");
            }
            // With issuedAt 1000, expiresAt 2000 and graceUntil 5000, a now of 2300 is VALID, 2301
            // is OFFLINE_GRACE and 5301 is EXPIRED.
            if (now <= expiresAt + ALLOWED_CLOCK_SKEW_SECONDS) {
                return VerificationResult.of(EntitlementStatus.VALID, "Signed entitlement is valid.");
            }
            if (now <= graceUntil + ALLOWED_CLOCK_SKEW_SECONDS) {
                return VerificationResult.of(
                        EntitlementStatus.OFFLINE_GRACE, "Signed entitlement is using offline grace.");
            }
            return VerificationResult.of(
                    EntitlementStatus.EXPIRED, "The signed entitlement and offline grace have expired.");
        } catch (RuntimeException e) {
            return invalidSignature("The signed entitlement claims are incomplete or invalid.");
        }
    }

    private static VerificationResult invalidSignature(String detail) {
        return VerificationResult.of(EntitlementStatus.INVALID_SIGNATURE, detail);
    }

    /**
     * Round-trips through the unpadded URL-safe encoder so that only the canonical form passes. A
     * padded "QQ==" re-encodes as "QQ" and throws.
     */
    private static byte[] decode(String value) {
        byte[] decoded = Base64.getUrlDecoder().decode(value);
        if (!Base64.getUrlEncoder().withoutPadding().encodeToString(decoded).equals(value)) {
            throw new IllegalArgumentException("Non-canonical base64url value");
        }
        return decoded;
    }

    /**
     * Throws IllegalArgumentException for valid JSON that is not an object, such as an array.
     */
    private static JsonObject parseObject(byte[] utf8) {
        JsonElement element = JsonParser.parseString(new String(utf8, StandardCharsets.UTF_8));
        if (!element.isJsonObject()) {
            throw new IllegalArgumentException("Expected a JSON object");
        }
        return element.getAsJsonObject();
    }

    private static String requiredString(JsonObject object, String name) {
        String value = string(object, name);
        if (value.isBlank() || value.length() > 512) {
            throw new IllegalArgumentException("Invalid claim: " + name);
        }
        return value;
    }

    /**
     * Throws when the field is absent or is not a JSON string, and numbers are not coerced.
     */
    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException("Invalid string: " + name);
        }
        return value.getAsString();
    }

    /**
     * Rejects values outside the int range instead of letting the cast wrap.
     */
    private static int integer(JsonObject object, String name) {
        long value = requiredLong(object, name);
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Invalid integer: " + name);
        }
        return (int) value;
    }

    private static long requiredLong(JsonObject object, String name) {
        JsonElement value = object.get(name);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("Invalid number: " + name);
        }
        // The number's text must be an optional minus sign followed only by digits, so 10.0 or 1e3
        // is rejected before parseLong.
        String raw = value.getAsString();
        if (!raw.matches("-?[0-9]+")) {
            throw new IllegalArgumentException("Non-integral number: " + name);
        }
        return Long.parseLong(raw);
    }
}
