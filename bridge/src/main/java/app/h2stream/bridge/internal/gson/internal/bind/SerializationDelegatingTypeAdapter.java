/*
 * TypeAdapter subtype that also exposes the TypeAdapter it delegates serialization to.
 */
package app.h2stream.bridge.internal.gson.internal.bind;

import app.h2stream.bridge.internal.gson.TypeAdapter;

public abstract class SerializationDelegatingTypeAdapter<T> extends TypeAdapter<T> {
    public abstract TypeAdapter<T> getSerializationDelegate();
}
