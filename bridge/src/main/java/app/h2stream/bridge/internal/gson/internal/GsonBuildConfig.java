/*
 * Holds a single version string constant, and the class cannot be instantiated.
 */
package app.h2stream.bridge.internal.gson.internal;

public final class GsonBuildConfig {
    public static final String VERSION = "2.11.0";

    private GsonBuildConfig() {
    }
}
