// Stand-in for the server's plugin API: only the members this project calls.
package org.bukkit.plugin;

/** A plugin as the server and other plugins see it. */
public interface Plugin {
    String getName();

    boolean isEnabled();

    PluginDescriptionFile getDescription();
}
