/*
 * Given a Gson and a TypeToken, returns a TypeAdapter for that type.
 */
package app.h2stream.bridge.internal.gson;

import app.h2stream.bridge.internal.gson.reflect.TypeToken;

public interface TypeAdapterFactory {
    <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
