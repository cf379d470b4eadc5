// Stand-in for the server's plugin API: only the members this project calls.
package org.bukkit.plugin;

/** What a plugin's plugin.yml says of it. */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;

    public PluginDescriptionFile(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
