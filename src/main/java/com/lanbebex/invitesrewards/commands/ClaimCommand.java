/*
 * Lets a player redeem a reward code through checks in this order: permission, player sender,
 * argument present, name pattern, rate limit, then an asynchronous ban check. Only after all of
 * these pass is the code claimed in the database. The claim result is handled on the server
 * thread. There a success runs the console commands of the first matching reward group, credits
 * the inviter's valid-invite count and may offer to link the player to the inviter's Discord
 * account. Every failing status records an attempt against the rate limit, while a success resets
 * it.
 */
package com.lanbebex.invitesrewards.commands;

import com.lanbebex.invitesrewards.InvitesRewards;
import com.lanbebex.invitesrewards.MessageUtils;
import com.lanbebex.invitesrewards.database.DatabaseQueries;

import java.util.List;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class ClaimCommand {
    private final InvitesRewards plugin;
    // Minecraft username pattern: 1-16 chars, alphanumeric and underscores only
    private static final Pattern VALID_PLAYER_NAME = Pattern.compile("^[a-zA-Z0-9_]{1,16}$");

    public ClaimCommand(InvitesRewards plugin) {
        this.plugin = plugin;
    }

    public void execute(CommandSender sender, String[] args) {
        if (!sender.hasPermission("invitesrewards.command.claim")) {
            MessageUtils.send(sender, plugin.getConfigManager().getMessage("no-permission"));
            return;
        }

        // Non-player senders are refused because the claim, the rate limit and the rewards all key
        // on a player UUID.
        if (!(sender instanceof Player player)) {
            MessageUtils.send(sender, plugin.getConfigManager().getMessage("players-only"));
            return;
        }

        if (args.length < 1) {
            MessageUtils.send(sender, plugin.getConfigManager().getMessage("claim-usage"));
            return;
        }

        // Username validation (Minecraft-specific)
        if (!VALID_PLAYER_NAME.matcher(player.getName()).matches()) {
            // A sender whose own name fails the pattern is stopped here, before any database work.
            MessageUtils.send(sender, plugin.getConfigManager().getMessage("invalid-username"));
            return;
        }

        // Rate-limit check
        if (plugin.getRewardCodeManager().isRateLimited(player.getUniqueId())) {
            long remaining = plugin.getRewardCodeManager().getCooldownRemaining(player.getUniqueId());
            MessageUtils.send(sender, plugin.getConfigManager().getMessage("claim-rate-limited"),
                    MessageUtils.placeholder("seconds", String.valueOf(remaining)));
            return;
        }

        String code = args[0];
        // Read once, before the async chain, and passed to claimCodeSafe; 0 is the default when
        // the key is missing, and what it means is up to claimCodeSafe.
        int expireSeconds = plugin.getConfigManager().getConfig().getInt("code-expire-seconds", 0);

        // Check if player is banned first
        plugin.getBanManager().isBanned(player.getUniqueId()).thenAccept(banned -> {
            // When the player is banned, the reply goes out through runTask and the method
            // returns, so a banned player never reaches the claim and uses up no attempt.
            if (banned) {
                Bukkit.getScheduler().runTask(plugin, () ->
                    MessageUtils.send(sender, plugin.getConfigManager().getMessage("player-banned")));
                return;
            }

            // Claim first, then execute rewards
            plugin.getDatabaseQueries().claimCodeSafe(code, player.getUniqueId(), expireSeconds)
                .thenAccept(result -> {
                    // The switch runs on the server thread because its branches dispatch console
                    // commands and send messages.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        switch (result.status()) {
                            case SUCCESS -> {
                                // Code is now claimed. Execute rewards.
                                boolean rewardGiven = executeRewardCommands(player);
                                // The success message, the log line and the link prompt depend on
                                // a reward group matching. The inviter credit and the attempt
                                // reset happen in both branches.
                                if (rewardGiven) {
                                    plugin.getDatabaseQueries().incrementValidInvites(result.codeInfo().inviterDiscordId());
                                    plugin.getRewardCodeManager().clearAttempts(player.getUniqueId());
                                    MessageUtils.send(player, plugin.getConfigManager().getMessage("code-claimed"));
                                    plugin.getLogger().info("Player " + player.getName() + " claimed code " + code + " from inviter " + result.codeInfo().inviterDiscordId());
                                    handleAccountLinking(player, result.codeInfo());
                                } else {
                                    // REWARD FAILED but code is already claimed.
                                    plugin.getLogger().warning("Code " + code + " was claimed by " + player.getName() + " but no reward group matched. Code is consumed.");
                                    // Still increment the count because the code is used
                                    plugin.getDatabaseQueries().incrementValidInvites(result.codeInfo().inviterDiscordId());
                                    plugin.getRewardCodeManager().clearAttempts(player.getUniqueId());
                                }
                            }
                            // A code that does not exist counts as a failed attempt toward the
                            // rate limit, the same as the already-claimed, expired and error
                            // statuses below.
                            case NOT_FOUND -> {
                                plugin.getRewardCodeManager().recordFailedAttempt(player.getUniqueId());
                                MessageUtils.send(sender, plugin.getConfigManager().getMessage("code-invalid"));
                            }
                            case ALREADY_CLAIMED -> {
                                plugin.getRewardCodeManager().recordFailedAttempt(player.getUniqueId());
                                MessageUtils.send(sender, plugin.getConfigManager().getMessage("code-already-claimed"));
                            }
                            case EXPIRED -> {
                                plugin.getRewardCodeManager().recordFailedAttempt(player.getUniqueId());
                                MessageUtils.send(sender, plugin.getConfigManager().getMessage("code-expired"));
                            }
                            case ERROR -> {
                                plugin.getRewardCodeManager().recordFailedAttempt(player.getUniqueId());
                                // ERROR reuses the code-invalid message, so the player sees the
                                // same reply as for an unknown code.
                                MessageUtils.send(sender, plugin.getConfigManager().getMessage("code-invalid"));
                            }
                        }
                    });
                }).exceptionally(ex -> {
                    // Exceptions thrown by claimCodeSafe land here; unlike the ERROR status, they
                    // record no failed attempt.
                    plugin.getLogger().severe("Error during code claim for " + player.getName() + ": " + ex.getMessage());
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        MessageUtils.send(sender, plugin.getConfigManager().getMessage("code-invalid"));
                    });
                    return null;
                });
        }).exceptionally(ex -> {
            // If the ban check itself fails, the claim is skipped entirely and the player gets the
            // code-invalid reply.
            plugin.getLogger().severe("Error checking ban status for " + player.getName() + ": " + ex.getMessage());
            Bukkit.getScheduler().runTask(plugin, () -> {
                MessageUtils.send(sender, plugin.getConfigManager().getMessage("code-invalid"));
            });
            return null;
        });
    }

    /**
     * Walks the reward groups in the configuration's key order and rewards through the first group
     * whose permission the player holds; once one matches, later groups are never checked. Returns
     * true as soon as a group matches, even if some of its commands throw. Returns false, after
     * sending no-reward-group, when the groups section is missing or no group matches.
     */
    private boolean executeRewardCommands(Player player) {
        ConfigurationSection groupsSection = plugin.getConfigManager().getRewards().getConfigurationSection("groups");
        if (groupsSection == null) {
            MessageUtils.send(player, plugin.getConfigManager().getMessage("no-reward-group"));
            return false;
        }

        for (String groupKey : groupsSection.getKeys(false)) {
            ConfigurationSection group = groupsSection.getConfigurationSection(groupKey);
            if (group == null) continue;

            // A group with a missing or empty permission is skipped with a warning, so it can
            // never grant rewards.
            String perm = group.getString("permission");
            if (perm == null || perm.isEmpty()) {
                plugin.getLogger().warning("Group '" + groupKey + "' in rewards.yml has no permission set. Skipping for security.");
                continue;
            }

            if (player.hasPermission(perm)) {
                List<String> commands = group.getStringList("commands");
                for (String cmd : commands) {
                    // Only the %player_name% token is replaced: for Steve, "give %player_name%
                    // diamond 1" becomes "give Steve diamond 1", which runs as the console.
                    String finalCmd = cmd.replace("%player_name%", player.getName());
                    // Each command has its own try block, so one command that throws does not stop
                    // the rest of the group.
                    try {
                        plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), finalCmd);
                        plugin.getLogger().info("Executed reward command: " + finalCmd + " for player " + player.getName());
                    } catch (Exception e) {
                        plugin.getLogger().warning("Failed to execute reward command '" + finalCmd + "': " + e.getMessage());
                    }
                }
                return true;
            }
        }

        MessageUtils.send(player, plugin.getConfigManager().getMessage("no-reward-group"));
        return false;
    }

    /**
     * Offers to link the claiming player to the inviter's Discord ID. The flow stops early if the
     * player already has a link (told link-already-linked), or silently if the Discord ID is
     * linked to another account, show-link-prompt is false, or the player is linked through
     * DiscordSRV. Otherwise it stores a pending link and sends link-prompt naming the inviter,
     * which the player answers with the link command.
     */
    private void handleAccountLinking(Player player, DatabaseQueries.CodeInfo codeInfo) {
        String inviterDiscordId = codeInfo.inviterDiscordId();
        
        // 1. Check if player already has a linked Discord account
        plugin.getAccountLinkManager().getLinkedDiscordId(player.getUniqueId()).thenAccept(existingLink -> {
            if (existingLink != null) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    MessageUtils.send(player, plugin.getConfigManager().getMessage("link-already-linked"));
                });
                return;
            }

            // 2. Check if the Discord ID is already claimed by another MC account
            plugin.getAccountLinkManager().getLinkedMcUuid(inviterDiscordId).thenAccept(linkedUuid -> {
                if (linkedUuid != null) {
                    // Already linked to someone else, don't overwrite
                    return;
                }

                if (!plugin.getConfigManager().getConfig().getBoolean("show-link-prompt", true)) {
                    return;
                }

                // Skip the prompt if the player is already linked through DiscordSRV
                if (plugin.getAccountLinkManager().isLinkedViaDiscordSRV(player.getUniqueId())) {
                    return;
                }

                Bukkit.getScheduler().runTask(plugin, () -> {
                    // Checked again on the server thread, so an existing pending link is not
                    // replaced and the prompt is not sent twice.
                    if (!plugin.getAccountLinkManager().hasPendingLink(player.getUniqueId())) {
                        String discordName = plugin.getDiscordBot().resolveDiscordName(inviterDiscordId);
                        plugin.getAccountLinkManager().addPendingLink(player.getUniqueId(), inviterDiscordId);
                        MessageUtils.send(player, plugin.getConfigManager().getMessage("link-prompt"),
                                MessageUtils.placeholder("discord_name", discordName));
                    }
                });
            });
        });
    }
}
