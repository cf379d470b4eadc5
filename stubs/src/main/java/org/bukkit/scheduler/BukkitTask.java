// Stand-in for the server's plugin API: only the members this project calls.
package org.bukkit.scheduler;

/** A scheduled task. */
public interface BukkitTask {
    void cancel();
}
