/*
 * Prints the help text: the lines from messages.help in the config when that list has entries,
 * otherwise a built-in list. Both paths hide the ban, unban and reload entries from senders who
 * lack the matching permission.
 */
package com.lanbebex.invitesrewards.commands;

import com.lanbebex.invitesrewards.InvitesRewards;
import com.lanbebex.invitesrewards.MessageUtils;

import java.util.List;

import org.bukkit.command.CommandSender;

public class HelpCommand {
    private final InvitesRewards plugin;

    public HelpCommand(InvitesRewards plugin) {
        this.plugin = plugin;
    }

    public void execute(CommandSender sender, String[] args) {
        if (!sender.hasPermission("invitesrewards.command.help")) {
            MessageUtils.send(sender, plugin.getConfigManager().getMessage("no-permission"));
            return;
        }

        // getStringList returns an empty list when the key is missing, so the isEmpty check covers
        // both a missing list and an empty one.
        List<String> helpMessages = plugin.getConfigManager().getConfig().getStringList("messages.help");
        if (helpMessages.isEmpty()) {
            sendFallbackHelp(sender);
            return;
        }

        for (String msg : helpMessages) {
            // Lines are filtered by plain substring match on the configured text. A line
            // mentioning "/invitesrewards unban" does not contain "/invitesrewards ban", so it is
            // judged only by the unban permission. A configured line that words a command
            // differently is always shown.
            if ((!sender.hasPermission("invitesrewards.command.ban") && msg.contains("/invitesrewards ban")) ||
                (!sender.hasPermission("invitesrewards.command.unban") && msg.contains("/invitesrewards unban")) ||
                (!sender.hasPermission("invitesrewards.command.reload") && msg.contains("/invitesrewards reload"))) {
                continue;
            }
            MessageUtils.send(sender, msg);
        }
    }

    /**
     * Used when no help lines are configured; the generate, claim, top, link and help lines are
     * always shown, and the other three only with their permission.
     */
    private void sendFallbackHelp(CommandSender sender) {
        MessageUtils.send(sender, "<yellow>\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550</yellow>");
        MessageUtils.send(sender, "<gold> InvitesRewards Help</gold>");
        MessageUtils.send(sender, "<yellow>\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550</yellow>");
        MessageUtils.send(sender, "<white>/invitesrewards generate</white> <gray>- Generate a reward code.</gray>");
        MessageUtils.send(sender, "<white>/invitesrewards claim <code></white> <gray>- Claim a reward code.</gray>");
        MessageUtils.send(sender, "<white>/invitesrewards top [page] [type]</white> <gray>- View invite leaderboard.</gray>");
        MessageUtils.send(sender, "<white>/invitesrewards link [confirm|deny]</white> <gray>- Link your Discord account.</gray>");
        if (sender.hasPermission("invitesrewards.command.ban"))
            MessageUtils.send(sender, "<white>/invitesrewards ban <player></white> <gray>- Ban a player from claiming.</gray>");
        if (sender.hasPermission("invitesrewards.command.unban"))
            MessageUtils.send(sender, "<white>/invitesrewards unban <player></white> <gray>- Unban a player.</gray>");
        if (sender.hasPermission("invitesrewards.command.reload"))
            MessageUtils.send(sender, "<white>/invitesrewards reload</white> <gray>- Reload plugin configuration.</gray>");
        MessageUtils.send(sender, "<white>/invitesrewards help</white> <gray>- Show this help message.</gray>");
        MessageUtils.send(sender, "<yellow>\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550</yellow>");
    }
}
