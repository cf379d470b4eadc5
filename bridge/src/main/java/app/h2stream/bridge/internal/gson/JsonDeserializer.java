/*
 * Converts a JsonElement to a T, using a context for nested values.
 */
package app.h2stream.bridge.internal.gson;

import java.lang.reflect.Type;

public interface JsonDeserializer<T> {
    T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException;
}
