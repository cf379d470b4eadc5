/*
 * Context handed to deserializers for converting a nested JsonElement to a given Type.
 */
package app.h2stream.bridge.internal.gson;

import java.lang.reflect.Type;

public interface JsonDeserializationContext {
    <T> T deserialize(JsonElement json, Type typeOfT) throws JsonParseException;
}
