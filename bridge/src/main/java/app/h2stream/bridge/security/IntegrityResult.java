/*
 * Immutable outcome of a release check, and of() leaves buildId and manifestSha256 as empty
 * strings.
 */
package app.h2stream.bridge.security;

/** Outcome of a release integrity check. */
public record IntegrityResult(
        IntegrityStatus status,
        String detail,
        String buildId,
        String manifestSha256) {

    public static IntegrityResult of(IntegrityStatus status, String detail) {
        return new IntegrityResult(status, detail, "", "");
    }
}
