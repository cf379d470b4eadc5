/*
 * Verifies tokens from Signing against a fixed clock, so every time bound can be hit to the exact
 * second.
 */
package app.h2stream.bridge.security;

import static app.h2stream.bridge.security.Signing.SERVER;
import static app.h2stream.bridge.security.Signing.payload;
import static app.h2stream.bridge.security.Signing.token;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;

import org.junit.jupiter.api.Test;

class EntitlementTokenVerifierTest {

    private static EntitlementStatus verify(String token, long nowEpochSecond) {
        Clock clock = Clock.fixed(Instant.ofEpochSecond(nowEpochSecond), ZoneOffset.UTC);
        return new EntitlementTokenVerifier(Signing.ring(), clock).verify(token, "premium-test", SERVER).status();
    }

    @Test
    void signedTokenIsValidThenInOfflineGraceThenExpiredAtTheSkewEdges() throws Exception {
        // Issued at 500, expires at 1000, grace until 2000, with 300 seconds of allowed skew on
        // each bound. The status is VALID through 1300, OFFLINE_GRACE from 1301 through 2300, and
        // EXPIRED from 2301.
        String token = token(payload("premium-test", SERVER, 500, 1000, 2000));
        assertEquals(EntitlementStatus.VALID, verify(token, 1300));
        assertEquals(EntitlementStatus.OFFLINE_GRACE, verify(token, 1301));
        assertEquals(EntitlementStatus.OFFLINE_GRACE, verify(token, 2300));
        assertEquals(EntitlementStatus.EXPIRED, verify(token, 2301));
    }

    @Test
    void tokenForAnotherPluginOrServerIsRejected() throws Exception {
        // Both checks run at 600, inside the token's time window, so only the plugin id or the
        // server id differs.
        assertEquals(EntitlementStatus.WRONG_PLUGIN, verify(token(payload("other-plugin", SERVER, 500, 1000, 2000)), 600));
        assertEquals(EntitlementStatus.WRONG_SERVER,
                verify(token(payload("premium-test", "srv_ffffffffffffffffffffffffffffffff", 500, 1000, 2000)), 600));
    }

    @Test
    void tamperedUnknownOrMalformedTokensHaveInvalidSignature() throws Exception {
        String claims = payload("premium-test", SERVER, 500, 1000, 2000);
        String token = token(claims);
        String[] parts = token.split("\\.");
        String changedPayload = Signing.base64Url(payload("premium-test", SERVER, 500, 9000, 9000)
                .getBytes(StandardCharsets.UTF_8));
        // In order: a changed payload under the old signature, an unknown key id, a header with an
        // extra field, a header without v, padding after the signature, an issuedAt of 900 after
        // an expiresAt of 800, and only two parts. All of them get the same status.
        String[] invalid = {
                parts[0] + "." + changedPayload + "." + parts[2],
                token("{\"alg\":\"EdDSA\",\"kid\":\"unknown\",\"typ\":\"H2ET\",\"v\":1}", claims),
                token("{\"alg\":\"EdDSA\",\"kid\":\"test-key\",\"typ\":\"H2ET\",\"v\":1,\"x\":0}", claims),
                token("{\"alg\":\"EdDSA\",\"kid\":\"test-key\",\"typ\":\"H2ET\"}", claims),
                token + "==",
                token(payload("premium-test", SERVER, 900, 800, 2000)),
                "only.two",
        };
        for (String candidate : invalid) {
            // The candidate is passed as the failure message, so a broken case names itself.
            assertEquals(EntitlementStatus.INVALID_SIGNATURE, verify(candidate, 600), candidate);
        }
    }
}
