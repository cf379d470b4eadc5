/*
 * Factory contract that returns a new instance for the requested Type.
 */
package app.h2stream.bridge.internal.gson;

import java.lang.reflect.Type;

public interface InstanceCreator<T> {
    T createInstance(Type type);
}
