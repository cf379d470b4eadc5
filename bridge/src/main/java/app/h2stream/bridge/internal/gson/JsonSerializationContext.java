/*
 * Context handed to serializers for turning objects into JsonElement, with or without an explicit
 * Type.
 */
package app.h2stream.bridge.internal.gson;

import java.lang.reflect.Type;

public interface JsonSerializationContext {
    JsonElement serialize(Object src);
    JsonElement serialize(Object src, Type typeOfSrc);
}
