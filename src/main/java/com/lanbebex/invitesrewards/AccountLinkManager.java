/*
 * Keeps the mapping between Minecraft UUIDs and Discord IDs, consulting DiscordSRV's in-memory
 * cache when that plugin is enabled and the discordsrv-hook setting is on, and falling back to the
 * plugin's database queries otherwise. A link found in DiscordSRV's cache is also written to the
 * database, once per Discord ID, tracked through the shared syncedDiscordSRVLinks set that the
 * bulk sync and confirmLink also fill. A separate standalone flow holds a pending Discord ID per
 * player in memory, valid for five minutes, until confirmLink persists a link. Lookups return
 * futures, while isLinkedViaDiscordSRV and the pending-link methods answer synchronously.
 */
package com.lanbebex.invitesrewards;

import github.scarsz.discordsrv.DiscordSRV;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;

/**
 * Resolves links between Minecraft and Discord accounts.
 * DiscordSRV lookups use its in-memory cache; otherwise the local database is queried.
 */
public class AccountLinkManager {

    private final InvitesRewards plugin;

    /**
     * One pending request per player; adding again replaces the earlier Discord ID and its
     * timestamp.
     */
    private final Map<UUID, PendingLink> pendingLinks = new ConcurrentHashMap<>();
    /**
     * 5 * 60 * 1000 = 300,000 ms, five minutes; only hasPendingLink compares against it.
     */
    private static final long PENDING_LINK_EXPIRY_MS = 5 * 60 * 1000L;

    /**
     * Discord IDs whose link has already been sent to the database during this run;
     * ensureDiscordSRVLinkInDB uses the result of add to write each ID at most once. It lives only
     * in memory and starts empty with each new instance.
     */
    private final Set<String> syncedDiscordSRVLinks = ConcurrentHashMap.newKeySet();
    /**
     * Volatile because it is set inside the future's completion callback, which may run on another
     * thread, and read by later calls to syncDiscordSRVLinks.
     */
    private volatile boolean bulkSyncCompleted = false;

    /**
     * A pending Discord ID with its creation time in epoch milliseconds from
     * System.currentTimeMillis.
     */
    private record PendingLink(String discordId, long createdAt) {}

    public AccountLinkManager(InvitesRewards plugin) {
        this.plugin = plugin;
    }

    // ========================================================================
    // DISCORDSRV INTEGRATION
    // ========================================================================

    public void syncDiscordSRVLinks() {
        // Copies every link DiscordSRV knows into the database in one pass, returning early when
        // the hook is off or a previous pass has already finished without error.
        if (!isDiscordSRVAvailable()) return;
        if (bulkSyncCompleted) {
            plugin.getLogger().info("DiscordSRV account links already synced — skipping.");
            return;
        }
        try {
            DiscordSRV dsrvPlugin = DiscordSRV.getPlugin();
            if (dsrvPlugin == null) return;

            github.scarsz.discordsrv.objects.managers.AccountLinkManager linkManager = dsrvPlugin.getAccountLinkManager();
            // When DiscordSRV has not built its manager yet nothing is synced here; later lookups
            // still write links one at a time through ensureDiscordSRVLinkInDB.
            if (linkManager == null) {
                plugin.getLogger().info("DiscordSRV is enabled but AccountLinkManager is not ready yet. Links will be synced lazily as players join.");
                return;
            }

            Map<String, UUID> linkedAccounts = linkManager.getLinkedAccounts();
            if (linkedAccounts == null || linkedAccounts.isEmpty()) {
                plugin.getLogger().info("No DiscordSRV account links to sync.");
                return;
            }

            plugin.getLogger().info("Syncing " + linkedAccounts.size() + " DiscordSRV account links into InvitesRewards database...");

            // Writes are chained with thenCompose, so each linkAccount starts only after the
            // previous one has finished; if one fails, the later steps do not run and the failure
            // reaches whenComplete as ex.
            CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
            int count = 0;

            for (Map.Entry<String, UUID> entry : linkedAccounts.entrySet()) {
                String discordId = entry.getKey();
                UUID mcUuid = entry.getValue();
                if (discordId == null || mcUuid == null) continue;

                chain = chain.thenCompose(v -> plugin.getDatabaseQueries()
                        .linkAccount(discordId, mcUuid, "discordsrv"));
                // The ID is marked when its write is queued rather than when it completes, so
                // lookups made while the chain runs do not queue a second write for it.
                syncedDiscordSRVLinks.add(discordId);
                count++;
            }
            final int total = count;
            // bulkSyncCompleted is set only when the whole chain succeeded, so after a failure the
            // next call repeats the full sync. total is a final copy of count because the lambda
            // can only capture effectively final locals.
            chain.whenComplete((v, ex) -> {
                if (ex != null) {
                    plugin.getLogger().warning("Some DiscordSRV links failed to sync: " + ex.getMessage());
                } else {
                    bulkSyncCompleted = true;
                    plugin.getLogger().info("Synced " + total + " DiscordSRV account links into the database.");
                }
            });
        } catch (NoClassDefFoundError e) {
            // Caught on its own because NoClassDefFoundError is an Error, not an Exception; it
            // arises when DiscordSRV classes cannot be loaded.
            plugin.getLogger().warning("DiscordSRV classes not found — skipping link sync.");
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to sync DiscordSRV links: " + e.getMessage());
        }
    }

    /**
     * Lookup Discord ID for a player. DiscordSRV is checked first (synchronous,
     * cache lookup), then the local database. String result may be null.
     *
     * @return A future that completes with the Discord ID (or null).
     */
    public CompletableFuture<String> getLinkedDiscordId(UUID mcUuid) {
        // 1. Check DiscordSRV cache
        if (isDiscordSRVAvailable()) {
            // A cache hit returns an already completed future and queues a one-time database
            // write; a miss, including any DiscordSRV error, falls through to the database query.
            String dsrvId = getDiscordSRVId(mcUuid);
            if (dsrvId != null) {
                ensureDiscordSRVLinkInDB(mcUuid, dsrvId);
                return CompletableFuture.completedFuture(dsrvId);
            }
        }
        // 2. Check local database
        return plugin.getDatabaseQueries().getDiscordIdByMcUuid(mcUuid);
    }

    /**
     * Lookup MC UUID for a Discord ID. DiscordSRV is checked first (synchronous,
     * cache lookup), then the local database. UUID result may be null.
     *
     * @return A future that completes with the MC UUID (or null).
     */
    public CompletableFuture<UUID> getLinkedMcUuid(String discordId) {
        // 1. Check DiscordSRV cache
        if (isDiscordSRVAvailable()) {
            UUID dsrvUuid = getDiscordSRVUuid(discordId);
            if (dsrvUuid != null) {
                ensureDiscordSRVLinkInDB(dsrvUuid, discordId);
                return CompletableFuture.completedFuture(dsrvUuid);
            }
        }
        // 2. Check local database
        return plugin.getDatabaseQueries().getMcUuidByDiscordId(discordId);
    }

    /**
     * Check if a Minecraft player has a linked Discord account.
     *
     * @return A future that completes with true if linked.
     */
    public CompletableFuture<Boolean> isLinked(UUID mcUuid) {
        // Same two-step lookup as getLinkedDiscordId, reduced to whether an ID exists; a null ID
        // from the database means not linked.
        if (isDiscordSRVAvailable()) {
            String dsrvId = getDiscordSRVId(mcUuid);
            if (dsrvId != null) {
                ensureDiscordSRVLinkInDB(mcUuid, dsrvId);
                return CompletableFuture.completedFuture(true);
            }
        }
        return plugin.getDatabaseQueries().getDiscordIdByMcUuid(mcUuid)
                .thenApply(id -> id != null);
    }

    /**
     * Check if a player's account link is managed by DiscordSRV (synchronous cache check).
     */
    public boolean isLinkedViaDiscordSRV(UUID mcUuid) {
        if (!isDiscordSRVAvailable()) return false;
        return getDiscordSRVId(mcUuid) != null;
    }

    // ========================================================================
    // STANDALONE LINK FLOW
    // ========================================================================

    public void addPendingLink(UUID mcUuid, String discordId) {
        // put overwrites any existing entry for the player, which restarts the five-minute window.
        pendingLinks.put(mcUuid, new PendingLink(discordId, System.currentTimeMillis()));
    }

    public String getAndRemovePendingLink(UUID mcUuid) {
        // Reads and deletes in one step, so a second call for the same player returns null.
        PendingLink pending = pendingLinks.remove(mcUuid);
        return pending != null ? pending.discordId() : null;
    }

    public boolean hasPendingLink(UUID mcUuid) {
        PendingLink pending = pendingLinks.get(mcUuid);
        if (pending == null) return false;
        // Example: an entry created at t = 0 is still valid at 300,000 ms and expired at 300,001
        // ms, since the test is strictly greater; an expired entry is removed as soon as it is
        // found.
        if (System.currentTimeMillis() - pending.createdAt() > PENDING_LINK_EXPIRY_MS) {
            pendingLinks.remove(mcUuid);
            return false;
        }
        return true;
    }

    /**
     * Confirm a standalone link and persist to database.
     *
     * @return A future that completes when the link is persisted.
     */
    public CompletableFuture<Void> confirmLink(UUID mcUuid, String discordId) {
        // The source is "discordsrv" whenever the hook is available at confirm time, otherwise
        // "claim_prompt". Adding the ID to the set keeps later cache hits for the same ID from
        // writing the link again.
        String source = isDiscordSRVAvailable() ? "discordsrv" : "claim_prompt";
        syncedDiscordSRVLinks.add(discordId);
        return plugin.getDatabaseQueries().linkAccount(discordId, mcUuid, source);
    }

    // ========================================================================
    // INTERNAL HELPERS
    // ========================================================================

    private void ensureDiscordSRVLinkInDB(UUID mcUuid, String discordId) {
        // Set.add returns true only for an ID not yet present, so the write is sent once per
        // Discord ID per run; its future is not awaited, so the lookup result does not wait for
        // the write.
        if (syncedDiscordSRVLinks.add(discordId)) {
            plugin.getDatabaseQueries().linkAccount(discordId, mcUuid, "discordsrv");
        }
    }

    private boolean isDiscordSRVAvailable() {
        // The setting defaults to true, so the hook is on unless the config sets discordsrv-hook
        // to false; DiscordSRV must also be enabled.
        if (!plugin.getConfigManager().getConfig().getBoolean("discordsrv-hook", true)) {
            return false;
        }
        return Bukkit.getPluginManager().isPluginEnabled("DiscordSRV");
    }

    private String getDiscordSRVId(UUID mcUuid) {
        // Any failure, such as DiscordSRV classes missing or a NullPointerException from a null
        // plugin, yields null, which callers treat as not linked in DiscordSRV and answer from the
        // database instead.
        try {
            github.scarsz.discordsrv.objects.managers.AccountLinkManager linkManager = DiscordSRV.getPlugin().getAccountLinkManager();
            if (linkManager == null) return null;
            return linkManager.getDiscordIdFromCache(mcUuid);
        } catch (NoClassDefFoundError | Exception e) {
            return null;
        }
    }

    private UUID getDiscordSRVUuid(String discordId) {
        try {
            github.scarsz.discordsrv.objects.managers.AccountLinkManager linkManager = DiscordSRV.getPlugin().getAccountLinkManager();
            if (linkManager == null) return null;
            return linkManager.getUuidFromCache(discordId);
        } catch (NoClassDefFoundError | Exception e) {
            return null;
        }
    }
}
