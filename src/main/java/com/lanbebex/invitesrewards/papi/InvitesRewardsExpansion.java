/*
 * Serves PlaceholderAPI placeholders under the invitesrewards identifier by turning each request
 * into a lookup through the plugin's database queries, ban manager, account link manager and
 * Discord bot. onRequest checks that the plugin is ready, and until it is fully initialized it
 * answers with fixed defaults from getDefaultFor. Once ready, it matches the parameter against the
 * simple names or hands invites_top_ forms to handleTopPlaceholder. Every asynchronous lookup
 * passes through getSafe, which blocks the calling thread for up to one second and yields null on
 * failure, so each branch supplies its own fallback text. Because persist returns true,
 * PlaceholderAPI keeps the expansion registered across its reloads.
 */
package com.lanbebex.invitesrewards.papi;

import com.lanbebex.invitesrewards.InvitesRewards;
import com.lanbebex.invitesrewards.database.DatabaseQueries;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class InvitesRewardsExpansion extends PlaceholderExpansion {

    private final InvitesRewards plugin;

    public InvitesRewardsExpansion(InvitesRewards plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "invitesrewards";
    }

    @Override
    public @NotNull String getAuthor() {
        return String.join(", ", plugin.getDescription().getAuthors());
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        if (player == null) return "";
        // Answers without touching any data source while the plugin is not ready, using the same
        // fallbacks the branches below fall back to.
        if (!plugin.isFullyInitialized()) return getDefaultFor(params);

        UUID uuid = player.getUniqueId();

        if (params.equalsIgnoreCase("invites")) {
            Integer val = getSafe(plugin.getDatabaseQueries().getValidInvitesByMcUuid(uuid));
            return val != null ? String.valueOf(val) : "0";
        }
        if (params.equalsIgnoreCase("invites_fake")) {
            Integer val = getSafe(plugin.getDatabaseQueries().getFakeInvitesByMcUuid(uuid));
            return val != null ? String.valueOf(val) : "0";
        }
        if (params.equalsIgnoreCase("invites_unclaimed")) {
            Integer val = getSafe(plugin.getDatabaseQueries().getUnclaimedInvitesByMcUuid(uuid));
            return val != null ? String.valueOf(val) : "0";
        }
        if (params.equalsIgnoreCase("is_banned")) {
            Boolean val = getSafe(plugin.getBanManager().isBanned(uuid));
            return val != null ? String.valueOf(val) : "false";
        }
        if (params.equalsIgnoreCase("is_linked")) {
            Boolean linked = getSafe(plugin.getAccountLinkManager().isLinked(uuid));
            return String.valueOf(linked != null && linked);
        }
        if (params.equalsIgnoreCase("discord_name")) {
            String discordId = getSafe(plugin.getDatabaseQueries().getDiscordIdByMcUuid(uuid));
            // An unknown or empty Discord ID gives empty text instead of asking the bot to resolve
            // it.
            if (discordId == null || discordId.isEmpty()) return "";
            return plugin.getDiscordBot().resolveDiscordName(discordId);
        }

        if (params.startsWith("invites_top_")) {
            return handleTopPlaceholder(params);
        }

        // Returning null tells PlaceholderAPI the placeholder is unknown, so the text is left
        // unreplaced.
        return null;
    }

    /**
     * Parses invites_top_[type_]rank[_name|_count|_discord]. For example, invites_top_fake_3_count
     * splits into type fake and rank text 3_count, which drops _count to give rank 3, and the
     * entry's fake count is returned. By contrast, invites_top_2 does not split, so it keeps type
     * valid and rank 2 and returns the player's name.
     */
    private String handleTopPlaceholder(String params) {
        String remainder = params.substring("invites_top_".length());

        String type = "valid";
        String rankStr = remainder;
        String[] parts = remainder.split("_", 2);
        // A leading number is the rank of the form without a type, as in "1_name".
        if (parts.length == 2 && !parts[0].matches("\\d+")) {
            type = parts[0];
            rankStr = parts[1];
        }

        // Any type other than the three known ones leaves the placeholder unresolved.
        if (!type.equals("valid") && !type.equals("fake") && !type.equals("unclaimed")) {
            return null;
        }

        if (rankStr.endsWith("_name")) {
            rankStr = rankStr.substring(0, rankStr.length() - "_name".length());
        } else if (rankStr.endsWith("_count")) {
            rankStr = rankStr.substring(0, rankStr.length() - "_count".length());
        } else if (rankStr.endsWith("_discord")) {
            rankStr = rankStr.substring(0, rankStr.length() - "_discord".length());
        }

        int rank;
        try {
            rank = Integer.parseInt(rankStr);
        } catch (NumberFormatException e) {
            return null;
        }

        // Ranks start at 1, so zero or negative values return null.
        if (rank < 1) return null;

        DatabaseQueries.LeaderboardEntry entry = getSafe(plugin.getDatabaseQueries().getTopEntryByRank(type, rank));
        // A missing entry, or a lookup that failed or timed out, shows ---.
        if (entry == null) return "---";

        if (params.endsWith("_count")) {
            return String.valueOf(getCount(entry, type));
        }
        if (params.endsWith("_discord")) {
            return plugin.getDiscordBot().resolveDiscordName(entry.discordId());
        }

        String mcName = resolveMcName(entry.mcUuid());
        return mcName != null ? mcName : "---";
    }

    /**
     * Picks the counter that matches the type. Anything other than fake or unclaimed reads
     * validInvites, which handleTopPlaceholder only reaches with valid.
     */
    private int getCount(DatabaseQueries.LeaderboardEntry entry, String type) {
        return switch (type) {
            case "fake" -> entry.fakeInvites();
            case "unclaimed" -> entry.unclaimedInvites();
            default -> entry.validInvites();
        };
    }

    private String resolveMcName(UUID uuid) {
        if (uuid == null) return null;
        // Try the name the server knows for this UUID first, then the online player, before
        // falling back to a shortened UUID.
        OfflinePlayer cached = plugin.getServer().getOfflinePlayer(uuid);
        if (cached.getName() != null) return cached.getName();
        Player online = plugin.getServer().getPlayer(uuid);
        if (online != null) return online.getName();
        return uuid.toString().substring(0, 8) + "...";
    }

    /**
     * Waits at most one second for the future. A null future, an interruption, an exceptional
     * completion or a timeout all give null, so the caller chooses the fallback.
     */
    private <T> T getSafe(CompletableFuture<T> future) {
        if (future == null) return null;
        try {
            return future.get(1, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            return null;
        }
    }

    /**
     * Matches names exactly and case-sensitively; any other parameter, including the three invite
     * counts, gets 0.
     */
    private String getDefaultFor(String params) {
        if (params.startsWith("invites_top_")) return "---";
        if (params.equals("is_banned")) return "false";
        if (params.equals("is_linked")) return "false";
        if (params.equals("discord_name")) return "";
        return "0";
    }
}
