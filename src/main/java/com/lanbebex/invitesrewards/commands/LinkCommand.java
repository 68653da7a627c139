/*
 * Lets a player answer the link prompt created by a claim: confirm turns the stored pending
 * Discord ID into a confirmed link, and deny discards it. Players already linked through
 * DiscordSRV are turned away first, and a call with no argument only reports status. The pending
 * entry is taken and removed in one call before confirming, so a second confirm finds nothing and
 * gets link-no-pending.
 */
package com.lanbebex.invitesrewards.commands;

import com.lanbebex.invitesrewards.InvitesRewards;
import com.lanbebex.invitesrewards.MessageUtils;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class LinkCommand {
    private final InvitesRewards plugin;

    public LinkCommand(InvitesRewards plugin) {
        this.plugin = plugin;
    }

    public void execute(CommandSender sender, String[] args) {
        if (!sender.hasPermission("invitesrewards.command.link")) {
            MessageUtils.send(sender, plugin.getConfigManager().getMessage("no-permission"));
            return;
        }

        if (!(sender instanceof Player player)) {
            MessageUtils.send(sender, plugin.getConfigManager().getMessage("players-only"));
            return;
        }

        // Check if DiscordSRV handles linking
        if (plugin.getAccountLinkManager().isLinkedViaDiscordSRV(player.getUniqueId())) {
            MessageUtils.send(sender, plugin.getConfigManager().getMessage("link-discordsrv"));
            return;
        }

        if (args.length < 1) {
            // With no argument, a player with a pending link just gets the usage hint; anyone else
            // gets an asynchronous lookup that says whether they are already linked.
            if (plugin.getAccountLinkManager().hasPendingLink(player.getUniqueId())) {
                MessageUtils.send(sender, plugin.getConfigManager().getMessage("link-usage"));
            } else {
                plugin.getAccountLinkManager().isLinked(player.getUniqueId()).thenAccept(linked -> {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (linked) {
                            MessageUtils.send(sender, plugin.getConfigManager().getMessage("link-already-linked"));
                        } else {
                            MessageUtils.send(sender, plugin.getConfigManager().getMessage("link-usage"));
                        }
                    });
                }).exceptionally(ex -> {
                    // A failed lookup is only logged; the player gets no reply.
                    plugin.getLogger().severe("Error checking link status for " + player.getName() + ": " + ex.getMessage());
                    return null;
                });
            }
            return;
        }

        // The action is lower-cased first, so "CONFIRM" and "Confirm" also work; any other word
        // shows the usage.
        String action = args[0].toLowerCase();
        switch (action) {
            case "confirm" -> handleConfirm(player);
            case "deny" -> handleDeny(player);
            default -> MessageUtils.send(sender, plugin.getConfigManager().getMessage("link-usage"));
        }
    }

    private void handleConfirm(Player player) {
        String discordId = plugin.getAccountLinkManager().getAndRemovePendingLink(player.getUniqueId());
        if (discordId == null) {
            MessageUtils.send(player, plugin.getConfigManager().getMessage("link-no-pending"));
            return;
        }

        // The pending entry is already gone at this point, so another confirm cannot succeed until
        // a new pending link is added.
        plugin.getAccountLinkManager().confirmLink(player.getUniqueId(), discordId).thenRun(() -> {
            // The Discord name is resolved inside the future's callback, before the message is
            // sent from the server thread.
            String discordName = plugin.getDiscordBot().resolveDiscordName(discordId);
            Bukkit.getScheduler().runTask(plugin, () -> {
                MessageUtils.send(player, plugin.getConfigManager().getMessage("link-success"),
                        MessageUtils.placeholder("discord_name", discordName));
            });
            plugin.getLogger().info("Player " + player.getName() + " linked their account to Discord ID " + discordId);
        }).exceptionally(ex -> {
            plugin.getLogger().severe("Error confirming link for " + player.getName() + ": " + ex.getMessage());
            Bukkit.getScheduler().runTask(plugin, () -> {
                MessageUtils.send(player, "<red>[InvitesRewards]</red> <white>An error occurred while linking your account.</white>");
            });
            return null;
        });
    }

    private void handleDeny(Player player) {
        // Deny replies link-denied and logs whether or not a pending link existed; the returned ID
        // is discarded.
        plugin.getAccountLinkManager().getAndRemovePendingLink(player.getUniqueId());
        MessageUtils.send(player, plugin.getConfigManager().getMessage("link-denied"));
        plugin.getLogger().info("Player " + player.getName() + " denied account link request.");
    }
}
