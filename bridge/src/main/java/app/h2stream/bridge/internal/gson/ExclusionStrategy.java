/*
 * Callback contract that decides whether a given field, or a whole class, is skipped.
 */
package app.h2stream.bridge.internal.gson;

public interface ExclusionStrategy {
    boolean shouldSkipField(FieldAttributes field);

    boolean shouldSkipClass(Class<?> clazz);
}
