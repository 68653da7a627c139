/*
 * Shows one page of the invite leaderboard to a command sender. displayLeaderboard starts two
 * database queries, the total entry count and the rows for the requested page, combines them, and
 * then sends the header, one line per entry and a footer on the server's main thread through the
 * scheduler. Each row's names come from Bukkit's offline player data and the Discord bot when it
 * is ready, falling back to a shortened UUID or the raw Discord ID. The type argument picks which
 * count is shown.
 */
package com.lanbebex.invitesrewards;

import com.lanbebex.invitesrewards.database.DatabaseQueries;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Database calls are async (via DatabaseQueries).
 * Messages are sent on the main server thread.
 */
public class LeaderboardManager {

    private final InvitesRewards plugin;

    public LeaderboardManager(InvitesRewards plugin) {
        this.plugin = plugin;
    }

    /**
     * Fetch leaderboard data asynchronously and display paginated results.
     *
     * @param sender The command issuer who receives the output.
     * @param type   Sorting type.
     * @param page   Page number to show.
     */
    public void displayLeaderboard(CommandSender sender, String type, int page) {
        // Defaults to 10; the same value sizes the query, the page count and the starting rank.
        int pageSize = plugin.getConfigManager().getConfig().getInt("leaderboard-page-size", 10);

        // Both futures are created before either is awaited, so the two queries can run at the
        // same time.
        CompletableFuture<Integer> totalFuture = plugin.getDatabaseQueries().getLeaderboardTotalCount();
        CompletableFuture<List<DatabaseQueries.LeaderboardEntry>> entriesFuture =
                plugin.getDatabaseQueries().getLeaderboard(type, page, pageSize);

        // Runs once both queries complete; the lambda only schedules the sending and returns null
        // because the combined result is unused.
        totalFuture.thenCombine(entriesFuture, (totalCount, entries) -> {
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (entries.isEmpty() && totalCount == 0) {
                    MessageUtils.send(sender, plugin.getConfigManager().getMessage("leaderboard-empty"));
                    return;
                }

                // Example: 25 entries with a page size of 10 give ceil(2.5) = 3 pages, and a total
                // of 0 still gives 1 through Math.max. Asking for page 4 then shows the empty
                // message instead of a header with no rows.
                int totalPages = Math.max(1, (int) Math.ceil((double) totalCount / pageSize));
                if (page > totalPages) {
                    MessageUtils.send(sender, plugin.getConfigManager().getMessage("leaderboard-empty"));
                    return;
                }

                // Header with page information
                TagResolver headerResolvers = TagResolver.resolver(
                        MessageUtils.placeholder("page", String.valueOf(page)),
                        MessageUtils.placeholder("pages", String.valueOf(totalPages))
                );
                MessageUtils.send(sender, plugin.getConfigManager().getMessage("leaderboard-header"), headerResolvers);

                // Ranks continue across pages: page 3 with size 10 starts at 21.
                int rank = (page - 1) * pageSize + 1;
                for (DatabaseQueries.LeaderboardEntry entry : entries) {
                    String mcName = resolveMcName(entry.mcUuid());
                    String discordName = resolveDiscordName(entry.discordId());
                    int count = getCount(entry, type);

                    // Banned entries get their own template but receive the same placeholders.
                    String template = entry.banned()
                            ? plugin.getConfigManager().getMessage("leaderboard-entry-banned")
                            : plugin.getConfigManager().getMessage("leaderboard-entry");

                    TagResolver resolvers = TagResolver.resolver(
                            MessageUtils.placeholder("rank", String.valueOf(rank)),
                            MessageUtils.placeholder("player", mcName),
                            MessageUtils.placeholder("discord_name", discordName),
                            MessageUtils.placeholder("count", String.valueOf(count))
                    );

                    MessageUtils.send(sender, template, resolvers);
                    rank++;
                }

                MessageUtils.send(sender, plugin.getConfigManager().getMessage("leaderboard-footer"));
            });
            return null;
        }).exceptionally(ex -> {
            plugin.getLogger().severe("Error loading leaderboard: " + ex.getMessage());
            Bukkit.getScheduler().runTask(plugin, () ->
                    MessageUtils.send(sender, "<red>[InvitesRewards]</red> <white>An error occurred while loading the leaderboard.</white>")
            );
            return null;
        });
    }

    private String resolveMcName(UUID uuid) {
        // A row with no Minecraft UUID shows "---" as its player name.
        if (uuid == null) return "---";

        // Lookup by UUID needs no profile lookup; the name is null for a player never seen
        OfflinePlayer cached = Bukkit.getOfflinePlayer(uuid);
        if (cached != null && cached.getName() != null) {
            return cached.getName();
        }

        // Fallback to online fetch
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) return online.getName();

        // Last resort is the first 8 characters of the UUID, for example "123e4567...".
        return uuid.toString().substring(0, 8) + "...";
    }

    private String resolveDiscordName(String discordId) {
        if (plugin.getDiscordBot() != null && plugin.getDiscordBot().isReady()) {
            String name = plugin.getDiscordBot().resolveDiscordName(discordId);
            // A name equal to the ID counts as unresolved, so the raw ID is returned either way.
            if (name != null && !name.equals(discordId)) return name;
        }
        return discordId; // Fallback to raw ID if unresolved
    }

    private int getCount(DatabaseQueries.LeaderboardEntry entry, String type) {
        // Lowercasing lets "FAKE" match as well; any other type, including unknown ones, shows
        // valid invites.
        return switch (type.toLowerCase()) {
            case "fake" -> entry.fakeInvites();
            case "unclaimed" -> entry.unclaimedInvites();
            default -> entry.validInvites();
        };
    }
}
