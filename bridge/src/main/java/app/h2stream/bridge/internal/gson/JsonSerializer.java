/*
 * Converts a T of a given Type into a JsonElement.
 */
package app.h2stream.bridge.internal.gson;

import java.lang.reflect.Type;

public interface JsonSerializer<T> {
    JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context);
}
