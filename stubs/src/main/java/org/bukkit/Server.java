// Stand-in for the Paper API (not the real server): only the members this project calls.
package org.bukkit;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    /** The online player with exactly this name, ignoring case, or null. */
    Player getPlayer(String name);

    /** The online player with this UUID, or null. */
    Player getPlayer(UUID uuid);

    /** Always an object; for a name that never joined, one that has not played before. */
    OfflinePlayer getOfflinePlayer(String name);

    /** Always an object; its name is null for a UUID this server has never seen. */
    OfflinePlayer getOfflinePlayer(UUID uuid);

    /** A player known to this server by name, or null. */
    OfflinePlayer getOfflinePlayerIfCached(String name);

    boolean dispatchCommand(CommandSender sender, String commandLine);

    CommandSender getConsoleSender();

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();
}
