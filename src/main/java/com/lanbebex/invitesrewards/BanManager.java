package com.lanbebex.invitesrewards;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Centralizes ban interactions.
 * All methods are async — they delegate to the database queries layer.
 */
public class BanManager {

    private final InvitesRewards plugin;

    public BanManager(InvitesRewards plugin) {
        this.plugin = plugin;
    }

    /**
     * Checks if a Minecraft player or their linked Discord account is banned.
     */
    public CompletableFuture<Boolean> isBanned(UUID uuid) {
        // Returns a future; the ban state is not known until it completes.
        return plugin.getDatabaseQueries().isBannedComprehensive(uuid);
    }

    /**
     * Checks if a Discord id is banned.
     */
    public CompletableFuture<Boolean> isBannedByDiscordId(String discordId) {
        return plugin.getDatabaseQueries().isBannedByDiscordId(discordId);
    }

    /**
     * Both identifiers are passed through unchanged; any validation or null handling is left to
     * the queries layer.
     */
    public CompletableFuture<Void> banPlayer(UUID mcUuid, String discordId, String reason) {
        return plugin.getDatabaseQueries().banPlayer(mcUuid, discordId, reason);
    }

    public CompletableFuture<Void> unbanPlayer(UUID mcUuid) {
        return plugin.getDatabaseQueries().unbanPlayer(mcUuid);
    }
}
