/*
 * Creates a reward code for any sender holding the generate permission, passing "admin" as both
 * identifiers, and replies with the code through the code-generated message once the asynchronous
 * generation finishes.
 */
package com.lanbebex.invitesrewards.commands;

import com.lanbebex.invitesrewards.InvitesRewards;
import com.lanbebex.invitesrewards.MessageUtils;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

public class GenerateCommand {
    private final InvitesRewards plugin;

    public GenerateCommand(InvitesRewards plugin) {
        this.plugin = plugin;
    }

    public void execute(CommandSender sender, String[] args) {
        if (!sender.hasPermission("invitesrewards.command.generate")) {
            MessageUtils.send(sender, plugin.getConfigManager().getMessage("no-permission"));
            return;
        }

        // Use generic identifiers for admin-generated codes
        plugin.getRewardCodeManager().generateCode("admin", "admin").thenAccept(code -> {
            Bukkit.getScheduler().runTask(plugin, () -> {
                // A null code counts as a failed generation; the reply and the log line both run
                // on the server thread via runTask.
                if (code == null) {
                    MessageUtils.send(sender, "<red>[InvitesRewards]</red> <white>Failed to generate a reward code. Please check server logs.</white>");
                    return;
                }
                String template = plugin.getConfigManager().getMessage("code-generated");
                MessageUtils.send(sender, template, MessageUtils.placeholder("code", code));
                plugin.getLogger().info("Admin " + sender.getName() + " generated a reward code.");
            });
        });
    }
}
