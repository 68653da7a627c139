package com.lanbebex.invitesrewards;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Generates reward codes and limits how often a player may fail to claim one.
 */
public class RewardCodeManager {

    /**
     * 36 characters over 8 positions gives 36^8 = 2,821,109,907,456 possible codes.
     */
    private static final String CODE_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final int CODE_LENGTH = 8;
    /**
     * Codes drawn before generation gives up because each one already exists.
     */
    private static final int MAX_GENERATION_ATTEMPTS = 5;
    /**
     * After this many failed claims a player must wait out the cooldown.
     */
    private static final int MAX_FAILED_ATTEMPTS = 5;
    /**
     * 60 * 1000 = 60000 ms, one minute from the last failed attempt; failures older than that are
     * forgotten.
     */
    private static final long COOLDOWN_MS = 60 * 1000L;

    private final InvitesRewards plugin;
    private final SecureRandom random = new SecureRandom();
    private final Map<UUID, FailedAttempts> failedAttempts = new ConcurrentHashMap<>();

    private record FailedAttempts(int count, long lastAttemptAt) {}

    public RewardCodeManager(InvitesRewards plugin) {
        this.plugin = plugin;
    }

    /**
     * Stores a new active code that does not exist yet.
     *
     * @return A future that completes with the code, or null when none could be stored.
     */
    public CompletableFuture<String> generateCode(String inviterDiscordId, String inviteeDiscordId) {
        return generateCode(inviterDiscordId, inviteeDiscordId, MAX_GENERATION_ATTEMPTS);
    }

    private CompletableFuture<String> generateCode(String inviterDiscordId, String inviteeDiscordId, int attemptsLeft) {
        // After five codes in a row that already exist, the future completes with null rather than
        // failing.
        if (attemptsLeft <= 0) return CompletableFuture.completedFuture(null);
        String code = randomCode();
        // Each retry draws a fresh code, chained through thenCompose, so at most five lookups are
        // made.
        return plugin.getDatabaseQueries().codeExists(code).thenCompose(exists -> exists
                ? generateCode(inviterDiscordId, inviteeDiscordId, attemptsLeft - 1)
                : plugin.getDatabaseQueries().insertCode(code, inviterDiscordId, inviteeDiscordId)
                        .thenApply(stored -> stored ? code : null));
    }

    private String randomCode() {
        StringBuilder code = new StringBuilder(CODE_LENGTH);
        for (int i = 0; i < CODE_LENGTH; i++) {
            code.append(CODE_CHARACTERS.charAt(random.nextInt(CODE_CHARACTERS.length())));
        }
        return code.toString();
    }

    public boolean isRateLimited(UUID uuid) {
        FailedAttempts attempts = failedAttempts.get(uuid);
        if (attempts == null) return false;
        // Strictly greater: an entry exactly 60000 ms old still counts. Expired entries leave the
        // map only here or through clearAttempts.
        if (System.currentTimeMillis() - attempts.lastAttemptAt() > COOLDOWN_MS) {
            failedAttempts.remove(uuid);
            return false;
        }
        // Five failures block the sixth attempt, whatever code it uses.
        return attempts.count() >= MAX_FAILED_ATTEMPTS;
    }

    /**
     * Whole seconds left of the cooldown, rounded up; 0 when there is none.
     */
    public long getCooldownRemaining(UUID uuid) {
        FailedAttempts attempts = failedAttempts.get(uuid);
        if (attempts == null) return 0;
        long remainingMs = COOLDOWN_MS - (System.currentTimeMillis() - attempts.lastAttemptAt());
        // 59001 ms left gives (59001 + 999) / 1000 = 60 s; any time past the cooldown makes the
        // sum negative or under 1000, so 0.
        return Math.max(0, (remainingMs + 999) / 1000);
    }

    public void recordFailedAttempt(UUID uuid) {
        long now = System.currentTimeMillis();
        // The first failure stores count 1; each later one adds 1 and moves the timestamp to now,
        // so every failure restarts the minute.
        failedAttempts.merge(uuid, new FailedAttempts(1, now),
                (old, added) -> new FailedAttempts(old.count() + 1, now));
    }

    public void clearAttempts(UUID uuid) {
        failedAttempts.remove(uuid);
    }
}
