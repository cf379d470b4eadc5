/*
 * Abstract hook reached through one static volatile INSTANCE field, which exposes
 * promoteNameToValue on a JsonReader. The field is null until it is assigned.
 */
package app.h2stream.bridge.internal.gson.internal;

import app.h2stream.bridge.internal.gson.stream.JsonReader;

import java.io.IOException;

public abstract class JsonReaderInternalAccess {
    public static volatile JsonReaderInternalAccess INSTANCE;

    public abstract void promoteNameToValue(JsonReader reader) throws IOException;
}
