// Stand-in for the Paper API (not the real server): only the members this project calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public interface BukkitScheduler {

    /** Queues the task for the server's main thread. */
    void runTask(JavaPlugin plugin, Runnable task);

    /** Runs the task on a worker thread. */
    void runTaskAsynchronously(JavaPlugin plugin, Runnable task);
}
