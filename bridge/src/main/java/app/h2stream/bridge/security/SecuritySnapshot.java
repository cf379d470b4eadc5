/*
 * Immutable view of one plugin's entitlement and integrity status, with detail text and creation
 * time; access needs a VALID release and an entitlement that allows it.
 */
package app.h2stream.bridge.security;

public record SecuritySnapshot(
        EntitlementStatus entitlement,
        IntegrityStatus integrity,
        String detail,
        long updatedAtEpochMillis
) {
    public boolean hasAccess() {
        return integrity == IntegrityStatus.VALID && entitlement.allowsAccess();
    }

    /**
     * MISSING_MANIFEST keeps hasAccess false until a refresh.
     */
    public static SecuritySnapshot pending() {
        return new SecuritySnapshot(
                EntitlementStatus.NOT_ACTIVATED,
                IntegrityStatus.MISSING_MANIFEST,
                "Security verification is pending.",
                System.currentTimeMillis()
        );
    }
}
