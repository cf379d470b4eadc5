/*
 * Maps a reflected Field to the name string used for it.
 */
package app.h2stream.bridge.internal.gson;

import java.lang.reflect.Field;

public interface FieldNamingStrategy {
    String translateName(Field field);
}
