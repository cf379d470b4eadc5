/*
 * Outcomes of entitlement checking. allowsAccess is true only for VALID and OFFLINE_GRACE, and
 * every other constant denies.
 */
package app.h2stream.bridge.security;

public enum EntitlementStatus {
    VALID,
    OFFLINE_GRACE,
    NOT_ACTIVATED,
    EXPIRED,
    INVALID_SIGNATURE,
    WRONG_SERVER,
    WRONG_PLUGIN,
    SERVER_LIMIT_REACHED,
    REVOKED,
    TAMPERED;

    public boolean allowsAccess() {
        return this == VALID || this == OFFLINE_GRACE;
    }
}
