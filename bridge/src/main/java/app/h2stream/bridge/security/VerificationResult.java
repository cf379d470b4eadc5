/*
 * Pairs an entitlement status with its detail text; of simply builds the record.
 */
package app.h2stream.bridge.security;

public record VerificationResult(EntitlementStatus status, String detail) {
    public static VerificationResult of(EntitlementStatus status, String detail) {
        return new VerificationResult(status, detail);
    }
}
