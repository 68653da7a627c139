/*
 * Reloads the configuration files and restarts the Discord bot with the bot-token from the
 * reloaded config. The restart runs in an async task, so the reloaded message goes out
 * immediately, and any token-empty warning can arrive after it.
 */
package com.lanbebex.invitesrewards.commands;

import com.lanbebex.invitesrewards.InvitesRewards;
import com.lanbebex.invitesrewards.MessageUtils;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

public class ReloadCommand {
    private final InvitesRewards plugin;

    public ReloadCommand(InvitesRewards plugin) {
        this.plugin = plugin;
    }

    public void execute(CommandSender sender, String[] args) {
        if (!sender.hasPermission("invitesrewards.command.reload")) {
            MessageUtils.send(sender, plugin.getConfigManager().getMessage("no-permission"));
            return;
        }

        plugin.getConfigManager().reloadConfigs();

        // Restart bot with the new token asynchronously to avoid blocking main thread
        String newToken = plugin.getConfigManager().getConfig().getString("bot-token");
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            plugin.getDiscordBot().restart(newToken);
            // The warning is skipped when the bot is backed by DiscordSRV.
            if (!plugin.getDiscordBot().isReady() && !plugin.getDiscordBot().isUsingDiscordSRV()) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    MessageUtils.send(sender, plugin.getConfigManager().getMessage("token-empty"));
                });
            }
        });

        MessageUtils.send(sender, plugin.getConfigManager().getMessage("reloaded"));
        plugin.getLogger().info("Configuration reloaded by " + sender.getName());
    }
}
