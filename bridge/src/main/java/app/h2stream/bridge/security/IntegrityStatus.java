/*
 * Status values carried by IntegrityResult: VALID alongside four other outcomes.
 */
package app.h2stream.bridge.security;

public enum IntegrityStatus {
    VALID,
    MODIFIED,
    INVALID_SIGNATURE,
    MISSING_MANIFEST,
    UNSUPPORTED_BUILD
}
