/*
 * Handles the ban subcommand: after permission and argument checks it turns the typed name into a
 * UUID and hands it to banByUuid, which stores the ban along with any linked Discord ID. It tries
 * three lookups in order (an online player, the cached offline lookup, then the uncached
 * getOfflinePlayer) and stops at the first one that gives a known player. The ban runs as a chain
 * of futures, and each reply to the sender is sent from a runTask callback.
 */
package com.lanbebex.invitesrewards.commands;

import com.lanbebex.invitesrewards.InvitesRewards;
import com.lanbebex.invitesrewards.MessageUtils;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class BanCommand {
    private final InvitesRewards plugin;

    public BanCommand(InvitesRewards plugin) {
        this.plugin = plugin;
    }

    public void execute(CommandSender sender, String[] args) {
        if (!sender.hasPermission("invitesrewards.command.ban")) {
            MessageUtils.send(sender, plugin.getConfigManager().getMessage("no-permission"));
            return;
        }

        if (args.length < 1) {
            MessageUtils.send(sender, plugin.getConfigManager().getMessage("ban-usage"));
            return;
        }

        String targetName = args[0];

        // Try online player first (fast path)
        Player targetPlayer = plugin.getServer().getPlayer(targetName);
        if (targetPlayer != null) {
            banByUuid(sender, targetPlayer.getUniqueId(), targetName);
            return;
        }

        // Try the cached offline lookup
        OfflinePlayer cachedPlayer = plugin.getServer().getOfflinePlayerIfCached(targetName);
        // A cached entry only counts if that player has joined before or is online now; otherwise
        // control falls through to the slower lookup.
        if (cachedPlayer != null && (cachedPlayer.hasPlayedBefore() || cachedPlayer.isOnline())) {
            banByUuid(sender, cachedPlayer.getUniqueId(), targetName);
            return;
        }

        // Last resort: may block the main thread
        plugin.getLogger().warning("BanCommand: Player '" + targetName
                + "' not in cache. Using getOfflinePlayer which may block the main thread briefly.");

        OfflinePlayer offlinePlayer = plugin.getServer().getOfflinePlayer(targetName);
        // getOfflinePlayer returns an object even for names that never joined, so this test is
        // what tells a real player from an unknown name.
        if (!offlinePlayer.hasPlayedBefore() && !offlinePlayer.isOnline()) {
            MessageUtils.send(sender, plugin.getConfigManager().getMessage("player-not-found"),
                    MessageUtils.placeholder("player", targetName));
            return;
        }

        banByUuid(sender, offlinePlayer.getUniqueId(), targetName);
    }

    /**
     * Fetches the linked Discord ID first so the ban record can carry it; a null result is passed
     * to banPlayer unchanged. The stored reason is "Banned by " plus the sender's name, so a
     * sender named Steve gives "Banned by Steve".
     */
    private void banByUuid(CommandSender sender, UUID uuid, String name) {
        plugin.getAccountLinkManager().getLinkedDiscordId(uuid).thenAccept(linkedDiscordId -> {
            plugin.getBanManager().banPlayer(uuid, linkedDiscordId, "Banned by " + sender.getName())
                    .thenRun(() -> {
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            MessageUtils.send(sender, plugin.getConfigManager().getMessage("ban-success"),
                                    MessageUtils.placeholder("player", name));
                        });
                    }).exceptionally(ex -> {
                        // This inner handler catches failures in banPlayer; the outer handler
                        // below catches failures of the Discord ID lookup.
                        plugin.getLogger().severe("Error banning player " + name + ": " + ex.getMessage());
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            MessageUtils.send(sender, "<red>[InvitesRewards]</red> <white>An error occurred while banning that player.</white>");
                        });
                        return null;
                    });
        }).exceptionally(ex -> {
            plugin.getLogger().severe("Error looking up Discord ID for " + name + ": " + ex.getMessage());
            Bukkit.getScheduler().runTask(plugin, () -> {
                MessageUtils.send(sender, "<red>[InvitesRewards]</red> <white>An error occurred while banning that player.</white>");
            });
            return null;
        });
    }
}
