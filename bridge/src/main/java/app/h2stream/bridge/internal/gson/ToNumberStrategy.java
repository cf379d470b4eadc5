/*
 * Strategy that reads the next number from a JsonReader and may throw IOException.
 */
package app.h2stream.bridge.internal.gson;

import app.h2stream.bridge.internal.gson.stream.JsonReader;

import java.io.IOException;

public interface ToNumberStrategy {
    Number readNumber(JsonReader in) throws IOException;
}
