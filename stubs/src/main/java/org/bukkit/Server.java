// Stand-in for the server's plugin API: only the members this project calls.
package org.bukkit;

import org.bukkit.scheduler.BukkitScheduler;

/** The server that runs the plugins. */
public interface Server {
    BukkitScheduler getScheduler();
}
