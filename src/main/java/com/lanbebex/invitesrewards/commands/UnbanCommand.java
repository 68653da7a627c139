/*
 * Lifts a player's ban: it turns the typed name into a UUID, checks asynchronously that the UUID
 * is banned, then unbans it and reports back on the server thread. Unlike the ban path, it has no
 * online-player step: a cached entry is used as it is, and otherwise getOfflinePlayer is called.
 */
package com.lanbebex.invitesrewards.commands;

import com.lanbebex.invitesrewards.InvitesRewards;
import com.lanbebex.invitesrewards.MessageUtils;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public class UnbanCommand {
    private final InvitesRewards plugin;

    public UnbanCommand(InvitesRewards plugin) {
        this.plugin = plugin;
    }

    public void execute(CommandSender sender, String[] args) {
        if (!sender.hasPermission("invitesrewards.command.unban")) {
            MessageUtils.send(sender, plugin.getConfigManager().getMessage("no-permission"));
            return;
        }

        if (args.length < 1) {
            MessageUtils.send(sender, plugin.getConfigManager().getMessage("unban-usage"));
            return;
        }

        String targetName = args[0];
        
        // Prefer the cached lookup; fall back to getOfflinePlayer, which may block
        OfflinePlayer cachedPlayer = plugin.getServer().getOfflinePlayerIfCached(targetName);
        OfflinePlayer offlinePlayer;
        if (cachedPlayer != null) {
            offlinePlayer = cachedPlayer;
        } else {
            offlinePlayer = plugin.getServer().getOfflinePlayer(targetName);
        }
        // The same known-player test applies to cached and uncached results, so a name that has
        // never joined gets player-not-found.
        if (!offlinePlayer.hasPlayedBefore() && !offlinePlayer.isOnline()) {
            MessageUtils.send(sender, plugin.getConfigManager().getMessage("player-not-found"),
                    MessageUtils.placeholder("player", targetName));
            return;
        }

        UUID uuid = offlinePlayer.getUniqueId();
        // Checking first lets the reply tell player-not-banned apart from a real unban; both
        // replies use the name as typed.
        plugin.getBanManager().isBanned(uuid).thenAccept(banned -> {
            if (!banned) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    MessageUtils.send(sender, plugin.getConfigManager().getMessage("player-not-banned"),
                            MessageUtils.placeholder("player", targetName));
                });
                return;
            }

            plugin.getBanManager().unbanPlayer(uuid).thenRun(() -> {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    MessageUtils.send(sender, plugin.getConfigManager().getMessage("player-unbanned"),
                            MessageUtils.placeholder("player", targetName));
                });
            }).exceptionally(ex -> {
                plugin.getLogger().severe("Error unbanning player " + targetName + ": " + ex.getMessage());
                Bukkit.getScheduler().runTask(plugin, () -> {
                    MessageUtils.send(sender, "<red>[InvitesRewards]</red> <white>An error occurred while unbanning that player.</white>");
                });
                return null;
            });
        }).exceptionally(ex -> {
            // Failures of this status check and of unbanPlayer both end in the same generic error
            // message; only the log line says which step failed.
            plugin.getLogger().severe("Error checking ban status for " + targetName + ": " + ex.getMessage());
            Bukkit.getScheduler().runTask(plugin, () -> {
                MessageUtils.send(sender, "<red>[InvitesRewards]</red> <white>An error occurred while unbanning that player.</white>");
            });
            return null;
        });
    }
}
