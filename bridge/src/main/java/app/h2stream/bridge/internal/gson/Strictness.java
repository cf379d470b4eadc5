/*
 * Three strictness levels, declared from LENIENT through LEGACY_STRICT to STRICT.
 */
package app.h2stream.bridge.internal.gson;

public enum Strictness {
    LENIENT, LEGACY_STRICT, STRICT;
}
