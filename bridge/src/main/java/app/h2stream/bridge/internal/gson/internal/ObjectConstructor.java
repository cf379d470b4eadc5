/*
 * Single-method contract that produces a new T with no arguments.
 */
package app.h2stream.bridge.internal.gson.internal;

public interface ObjectConstructor<T> {
    T construct();
}
