package app.h2stream.bridge;

import org.bukkit.plugin.java.JavaPlugin;

/** A premium plugin that does nothing of its own; the tests register it with the bridge. */
public final class PremiumTestPlugin extends JavaPlugin {
}
