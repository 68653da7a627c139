/*
 * Reads and writes the invite-reward tables: per-user invite counters, reward codes, counted
 * users, bans and Discord-to-Minecraft account links. Each operation is one SQL string, and SQLite
 * or MySQL syntax is picked where the two differ. Each public method hands its work to the
 * DatabaseManager's runAsync or supplyAsync, opens its own connection and returns a
 * CompletableFuture. SQL errors are caught, usually logged, and replaced by a fallback such as 0,
 * null, false, true for ban checks, an empty list or an ERROR status. Writes that span several
 * rows or tables run in one manual transaction through the begin, commit and rollback helpers, and
 * every timestamp is stored as Unix seconds.
 */
package com.lanbebex.invitesrewards.database;

import com.lanbebex.invitesrewards.InvitesRewards;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * All database operations, run through the DatabaseManager's connections and async utilities.
 */
public class DatabaseQueries {

    /**
     * One row of the invites-count table as shown on a leaderboard. mcUuid is null when the stored
     * mc_uuid is null or empty, and banned is the is_banned flag read as a boolean.
     */
    public record LeaderboardEntry(
        String discordId,
        UUID mcUuid,
        int validInvites,
        int fakeInvites,
        int unclaimedInvites,
        boolean banned
    ) {}

    /**
     * Owning plugin; every method reaches the logger and, through db(), the DatabaseManager from
     * it.
     */
    private final InvitesRewards plugin;

    public DatabaseQueries(InvitesRewards plugin) {
        this.plugin = plugin;
    }

    /**
     * Looked up on every call instead of stored, so each query uses whatever manager the plugin
     * returns at the moment it runs.
     */
    private DatabaseManager db() {
        return plugin.getDatabaseManager();
    }

    // =====================================================================
    // Transaction Helpers
    // =====================================================================

    private void beginTransaction(Connection conn) throws SQLException {
        // Turns off auto-commit so the statements that follow on this connection form one
        // transaction. Callers pair this with exactly one commit or rollback on each path out of
        // their try block.
        conn.setAutoCommit(false);
    }

    private void commitTransaction(Connection conn) throws SQLException {
        // Commits first and only then restores auto-commit, so the connection is back in its
        // default mode before the caller's try-with-resources closes it.
        conn.commit();
        conn.setAutoCommit(true);
    }

    private void rollbackTransaction(Connection conn) {
        // A rollback error is logged but swallowed so the caller can still rethrow or return its
        // own outcome. The auto-commit reset after it is attempted either way, and a failure there
        // is ignored.
        try { conn.rollback(); } catch (SQLException ex) {
            plugin.getLogger().severe("Rollback failed: " + ex.getMessage());
        }
        try { conn.setAutoCommit(true); } catch (SQLException ignored) {}
    }

    // =====================================================================
    // Invite Operations
    // =====================================================================

    public CompletableFuture<Void> incrementValidInvites(String discordId) {
        // Makes sure the Discord ID has a row, then in one UPDATE adds one valid invite and takes
        // one unclaimed invite away. The CASE keeps unclaimed_invites at zero or above: 3 becomes
        // 2, and 0 stays 0. The insert and the update run in auto-commit mode as two separate
        // statements, not one transaction.
        return db().runAsync(() -> {
            try (Connection conn = db().getConnection()) {
                // We need to update row if exists, insert if not.
                // Simpler approach: ensure row exists, then update.
                ensureInviteRow(conn, discordId);
                // Table names come from DatabaseManager getters and are concatenated into the SQL;
                // only the discord_id value is bound as a parameter.
                String sql = "UPDATE " + db().getInvitesCountTable() +
                    " SET valid_invites = valid_invites + 1, unclaimed_invites = CASE WHEN unclaimed_invites > 0 THEN unclaimed_invites - 1 ELSE 0 END WHERE discord_id = ?";
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    ps.setString(1, discordId);
                    ps.executeUpdate();
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to increment valid invites for " + discordId + ": " + e.getMessage());
            }
        });
    }

    /**
     * Same pattern as incrementValidInvites, but only fake_invites grows and unclaimed_invites is
     * left alone. A failure is logged and the future still completes normally.
     */
    public CompletableFuture<Void> incrementFakeInvites(String discordId) {
        return db().runAsync(() -> {
            try (Connection conn = db().getConnection()) {
                ensureInviteRow(conn, discordId);
                String sql = "UPDATE " + db().getInvitesCountTable() +
                    " SET fake_invites = fake_invites + 1 WHERE discord_id = ?";
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    ps.setString(1, discordId);
                    ps.executeUpdate();
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to increment fake invites for " + discordId + ": " + e.getMessage());
            }
        });
    }

    /**
     * Adds one to unclaimed_invites, creating a zeroed row first for an unknown Discord ID. This
     * is the counter that incrementValidInvites later lowers.
     */
    public CompletableFuture<Void> incrementUnclaimedInvites(String discordId) {
        return db().runAsync(() -> {
            try (Connection conn = db().getConnection()) {
                ensureInviteRow(conn, discordId);
                String sql = "UPDATE " + db().getInvitesCountTable() +
                    " SET unclaimed_invites = unclaimed_invites + 1 WHERE discord_id = ?";
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    ps.setString(1, discordId);
                    ps.executeUpdate();
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to increment unclaimed invites for " + discordId + ": " + e.getMessage());
            }
        });
    }

    /**
     * Unlike the mc_uuid getters below, this read creates a zeroed row for an unseen Discord ID
     * before selecting, so a fresh ID yields 0 and leaves a row behind. It also returns 0 when the
     * query fails.
     */
    public CompletableFuture<Integer> getValidInvites(String discordId) {
        return db().supplyAsync(() -> {
            try (Connection conn = db().getConnection()) {
                ensureInviteRow(conn, discordId);
                String sql = "SELECT valid_invites FROM " + db().getInvitesCountTable() + " WHERE discord_id = ?";
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    ps.setString(1, discordId);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) return rs.getInt("valid_invites");
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to get valid invites for " + discordId + ": " + e.getMessage());
            }
            return 0;
        });
    }

    /**
     * Looks up by the mc_uuid column, which linkAccount fills in, and never creates a row. An
     * unlinked player and a failed query both give 0. If several rows share the UUID, the first
     * row the database returns is used.
     */
    public CompletableFuture<Integer> getValidInvitesByMcUuid(UUID uuid) {
        return db().supplyAsync(() -> {
            String sql = "SELECT valid_invites FROM " + db().getInvitesCountTable() + " WHERE mc_uuid = ?";
            try (Connection conn = db().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) return rs.getInt("valid_invites");
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to get valid invites for UUID " + uuid + ": " + e.getMessage());
            }
            return 0;
        });
    }

    /**
     * Same lookup as getValidInvitesByMcUuid for fake_invites: 0 for no row or on failure.
     */
    public CompletableFuture<Integer> getFakeInvitesByMcUuid(UUID uuid) {
        return db().supplyAsync(() -> {
            String sql = "SELECT fake_invites FROM " + db().getInvitesCountTable() + " WHERE mc_uuid = ?";
            try (Connection conn = db().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) return rs.getInt("fake_invites");
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to get fake invites for UUID " + uuid + ": " + e.getMessage());
            }
            return 0;
        });
    }

    /**
     * Same lookup for unclaimed_invites: 0 for no row or on failure.
     */
    public CompletableFuture<Integer> getUnclaimedInvitesByMcUuid(UUID uuid) {
        return db().supplyAsync(() -> {
            String sql = "SELECT unclaimed_invites FROM " + db().getInvitesCountTable() + " WHERE mc_uuid = ?";
            try (Connection conn = db().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) return rs.getInt("unclaimed_invites");
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to get unclaimed invites for UUID " + uuid + ": " + e.getMessage());
            }
            return 0;
        });
    }

    // =====================================================================
    // Ban Operations
    // =====================================================================

    public CompletableFuture<Boolean> isBannedComprehensive(UUID uuid) {
        // Checks the ban table by mc_uuid first. Only if that finds nothing does it check the
        // is_banned flag in the invites-count table, and each check opens its own connection. Any
        // SQL failure returns true, so a database outage reads as banned rather than allowed.
        return db().supplyAsync(() -> {
            // Check BannedPlayers table by mc_uuid
            String sql1 = "SELECT 1 FROM " + db().getBannedPlayersTable() + " WHERE mc_uuid = ?";
            try (Connection conn = db().getConnection(); PreparedStatement ps = conn.prepareStatement(sql1)) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    // A matching ban row ends the check here, and the flag query is never run.
                    if (rs.next()) return true;
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to check ban table for " + uuid + ": " + e.getMessage());
                return true; // Fail-closed
            }

            // Check is_banned flag in InvitesCount
            String sql2 = "SELECT is_banned FROM " + db().getInvitesCountTable() +
                " WHERE mc_uuid = ? AND is_banned = 1";
            try (Connection conn = db().getConnection(); PreparedStatement ps = conn.prepareStatement(sql2)) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) return true;
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to check ban flag for " + uuid + ": " + e.getMessage());
                return true; // Fail-closed
            }

            return false;
        });
    }

    /**
     * Alias for isBannedComprehensive.
     */
    public CompletableFuture<Boolean> isBanned(UUID uuid) {
        // Delegates to isBannedComprehensive, so both names give the same two-table answer.
        return isBannedComprehensive(uuid);
    }

    public CompletableFuture<Boolean> isBannedByDiscordId(String discordId) {
        // Mirrors isBannedComprehensive keyed by Discord ID, but in reverse order: the is_banned
        // flag first, then the ban table. An SQL error also answers true, here without a log
        // entry.
        return db().supplyAsync(() -> {
            // Check InvitesCount is_banned by discord_id
            String sql = "SELECT is_banned FROM " + db().getInvitesCountTable() +
                " WHERE discord_id = ? AND is_banned = 1";
            try (Connection conn = db().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, discordId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) return true;
                }
            } catch (SQLException e) {
                return true; // Fail-closed
            }

            // Check BannedPlayers table by discord_id
            String sql2 = "SELECT 1 FROM " + db().getBannedPlayersTable() + " WHERE discord_id = ?";
            try (Connection conn = db().getConnection(); PreparedStatement ps = conn.prepareStatement(sql2)) {
                ps.setString(1, discordId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) return true;
                }
            } catch (SQLException e) {
                return true; // Fail-closed
            }

            return false;
        });
    }

    private void ensureInviteRow(Connection conn, String discordId) throws SQLException {
        // Creates a zeroed counter row for the Discord ID. The IGNORE forms skip the insert
        // instead of failing when a matching key already exists, so existing counters survive.
        // SQLite uses INSERT OR IGNORE with 0 for is_banned, and MySQL uses INSERT IGNORE with
        // FALSE. It runs on the caller's connection and throws, leaving error handling to the
        // caller.
        String sql = "INSERT OR IGNORE INTO " + db().getInvitesCountTable() +
            " (discord_id, valid_invites, fake_invites, unclaimed_invites, is_banned, linked_at) VALUES (?, 0, 0, 0, 0, 0)";
        // MySQL uses INSERT IGNORE
        if (db().isMySQL()) {
            sql = "INSERT IGNORE INTO " + db().getInvitesCountTable() +
                " (discord_id, valid_invites, fake_invites, unclaimed_invites, is_banned, linked_at) VALUES (?, 0, 0, 0, FALSE, 0)";
        }
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, discordId);
            ps.executeUpdate();
        }
    }

    // =====================================================================
    // Reward Code Operations
    // =====================================================================

    public CompletableFuture<Boolean> insertCode(String code, String inviterDiscordId, String inviteeDiscordId) {
        return db().supplyAsync(() -> {
            // Stores a new code as 'active' with created_at in Unix seconds, the value that
            // claimCodeSafe and expireOldCodes compare against. Returns true once the insert runs
            // and false on any SQLException, which is only logged.
            String sql = "INSERT INTO " + db().getRewardCodesTable() +
                " (code, inviter_discord_id, invitee_discord_id, status, created_at) VALUES (?, ?, ?, 'active', ?)";
            try (Connection conn = db().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, code);
                ps.setString(2, inviterDiscordId);
                ps.setString(3, inviteeDiscordId);
                // Integer division truncates to whole seconds: 5,000,999 ms stores 5,000.
                ps.setLong(4, System.currentTimeMillis() / 1000L);
                ps.executeUpdate();
                return true;
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to insert reward code: " + e.getMessage());
                return false;
            }
        });
    }

    /**
     * Snapshot of one reward-code row. createdAt is Unix seconds, and status holds text such as
     * 'active', 'claimed' or 'expired' as written by this class.
     */
    public record CodeInfo(String code, String inviterDiscordId, String inviteeDiscordId, String status, long createdAt) {}

    /**
     * Claimed or expired codes count as missing here. Null is returned both when no active row
     * matches and when the query fails, so callers cannot tell the two apart.
     */
    public CompletableFuture<CodeInfo> getActiveCode(String code) {
        return db().supplyAsync(() -> {
            String sql = "SELECT code, inviter_discord_id, invitee_discord_id, status, created_at FROM " +
                db().getRewardCodesTable() + " WHERE code = ? AND status = 'active'";
            try (Connection conn = db().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, code);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return new CodeInfo(
                            rs.getString("code"),
                            rs.getString("inviter_discord_id"),
                            rs.getString("invitee_discord_id"),
                            rs.getString("status"),
                            rs.getLong("created_at")
                        );
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to get reward code " + code + ": " + e.getMessage());
            }
            return null;
        });
    }

    /**
     * Same as getActiveCode without the status filter, so claimed and expired codes are returned
     * too. Null still means not found or query failed.
     */
    public CompletableFuture<CodeInfo> getCodeAnyStatus(String code) {
        return db().supplyAsync(() -> {
            String sql = "SELECT code, inviter_discord_id, invitee_discord_id, status, created_at FROM " +
                db().getRewardCodesTable() + " WHERE code = ?";
            try (Connection conn = db().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, code);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return new CodeInfo(
                            rs.getString("code"),
                            rs.getString("inviter_discord_id"),
                            rs.getString("invitee_discord_id"),
                            rs.getString("status"),
                            rs.getLong("created_at")
                        );
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to get reward code " + code + ": " + e.getMessage());
            }
            return null;
        });
    }

    /**
     * Outcome of claimCodeSafe. NOT_FOUND means there is no row. ALREADY_CLAIMED covers any
     * non-active status as well as losing a race. EXPIRED means the age check has just marked the
     * code expired, and ERROR means an SQLException.
     */
    public enum ClaimStatus { SUCCESS, NOT_FOUND, ALREADY_CLAIMED, EXPIRED, ERROR }

    /**
     * codeInfo is null for NOT_FOUND and ERROR. Otherwise it holds the row as read at the start of
     * the transaction, so its status still reads 'active' even after a successful claim or expiry.
     */
    public record ClaimResult(CodeInfo codeInfo, ClaimStatus status) {}

    /**
     * Race-safe code claiming using a transaction that checks status first.
     * Returns a ClaimResult with the specific status of the claim attempt.
     *
     * @param code        the reward code to claim
     * @param claimerUuid the UUID of the player claiming the code
     * @param expireSeconds expire codes older than this many seconds on claim attempt (0 to disable)
     */
    public CompletableFuture<ClaimResult> claimCodeSafe(String code, UUID claimerUuid, int expireSeconds) {
        // Runs the whole claim in one transaction: read the row, reject missing or non-active
        // codes, optionally expire an old one, then flip it to 'claimed'. Every early return rolls
        // back or commits before leaving, and the outer try-with-resources closes the connection.
        return db().supplyAsync(() -> {
            try (Connection conn = db().getConnection()) {
                beginTransaction(conn);
                try {
                    // Check if code exists and is active
                    String lockSuffix = db().isMySQL() ? " FOR UPDATE" : "";
                    String selectSql = "SELECT code, inviter_discord_id, invitee_discord_id, status, created_at FROM " +
                        db().getRewardCodesTable() + " WHERE code = ?" + lockSuffix;

                    // Filled from the SELECT, or left null when the code has no row. The status is
                    // checked in Java below rather than in the query, so non-active codes can be
                    // told apart from missing ones.
                    CodeInfo codeInfo;
                    try (PreparedStatement ps = conn.prepareStatement(selectSql)) {
                        ps.setString(1, code);
                        try (ResultSet rs = ps.executeQuery()) {
                            if (rs.next()) {
                                codeInfo = new CodeInfo(
                                    rs.getString("code"),
                                    rs.getString("inviter_discord_id"),
                                    rs.getString("invitee_discord_id"),
                                    rs.getString("status"),
                                    rs.getLong("created_at")
                                );
                            } else {
                                codeInfo = null;
                            }
                        }
                    }

                    if (codeInfo == null) {
                        rollbackTransaction(conn);
                        return new ClaimResult(null, ClaimStatus.NOT_FOUND);
                    }
                    // Any status other than 'active', including 'expired', is reported as
                    // ALREADY_CLAIMED.
                    if (!"active".equals(codeInfo.status())) {
                        rollbackTransaction(conn);
                        return new ClaimResult(codeInfo, ClaimStatus.ALREADY_CLAIMED);
                    }

                    // On-claim expiry check (if enabled)
                    if (expireSeconds > 0) {
                        // Example: expireSeconds 86400 at now 1,000,000 gives cutoff 913,600. A
                        // code created at 900,000 is older and gets expired, while one created at
                        // 950,000 goes on to be claimed. Zero or a negative value skips this
                        // block.
                        long cutoff = System.currentTimeMillis() / 1000L - expireSeconds;
                        if (codeInfo.createdAt() < cutoff) {
                            // Mark as expired and return
                            String expireSql = "UPDATE " + db().getRewardCodesTable() + " SET status = 'expired' WHERE code = ?";
                            try (PreparedStatement ps = conn.prepareStatement(expireSql)) {
                                ps.setString(1, code);
                                ps.executeUpdate();
                            }
                            // The expiry is committed, not rolled back, so the code stays expired
                            // even though this claim fails.
                            commitTransaction(conn);
                            return new ClaimResult(codeInfo, ClaimStatus.EXPIRED);
                        }
                    }

                    // Claim it
                    String claimSql = "UPDATE " + db().getRewardCodesTable() +
                        " SET status = 'claimed', claimed_by_uuid = ?, claimed_at = ? WHERE code = ? AND status = 'active'";
                    try (PreparedStatement ps = conn.prepareStatement(claimSql)) {
                        ps.setString(1, claimerUuid.toString());
                        ps.setLong(2, System.currentTimeMillis() / 1000L);
                        ps.setString(3, code);
                        // Zero rows means another claimer changed the status between the SELECT
                        // and this UPDATE. The transaction is rolled back and the caller gets
                        // ALREADY_CLAIMED.
                        int rows = ps.executeUpdate();
                        if (rows == 0) {
                            rollbackTransaction(conn);
                            return new ClaimResult(codeInfo, ClaimStatus.ALREADY_CLAIMED); // Race condition
                        }
                    }

                    commitTransaction(conn);
                    return new ClaimResult(codeInfo, ClaimStatus.SUCCESS);
                } catch (SQLException e) {
                    // Rolls back whatever part of the claim ran, then rethrows so the outer catch
                    // logs it and returns ERROR.
                    rollbackTransaction(conn);
                    throw e;
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to claim reward code " + code + ": " + e.getMessage());
                return new ClaimResult(null, ClaimStatus.ERROR);
            }
        });
    }

    public CompletableFuture<Void> expireOldCodes(int expireSeconds) {
        // A non-positive expireSeconds disables expiry: an already completed future is returned
        // and no task is scheduled.
        if (expireSeconds <= 0) return CompletableFuture.completedFuture(null);

        return db().runAsync(() -> {
            // Same cutoff rule as claimCodeSafe. With expireSeconds 3600 at now 10,000, every
            // active code created before 6,400 becomes 'expired' in a single UPDATE, and claimed
            // codes are left as they are.
            long cutoff = System.currentTimeMillis() / 1000L - expireSeconds;
            String sql = "UPDATE " + db().getRewardCodesTable() +
                " SET status = 'expired' WHERE status = 'active' AND created_at < ?";
            try (Connection conn = db().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setLong(1, cutoff);
                int rows = ps.executeUpdate();
                // A run that changes no rows logs nothing.
                if (rows > 0) {
                    plugin.getLogger().info("Expired " + rows + " old reward codes.");
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to expire old codes: " + e.getMessage());
            }
        });
    }

    /**
     * True only when a row with this code exists, whatever its status. A failed query returns
     * false without logging, which reads the same as an absent code.
     */
    public CompletableFuture<Boolean> codeExists(String code) {
        return db().supplyAsync(() -> {
            String sql = "SELECT 1 FROM " + db().getRewardCodesTable() + " WHERE code = ?";
            try (Connection conn = db().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, code);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next();
                }
            } catch (SQLException e) {
                return false;
            }
        });
    }

    // =====================================================================
    // Counted Users Operations
    // =====================================================================

    public CompletableFuture<Boolean> hasUserBeenCounted(String discordId) {
        // True once markUserCounted has stored the Discord ID. A failed query is logged and
        // reported as false, the same as not yet counted.
        return db().supplyAsync(() -> {
            String sql = "SELECT 1 FROM " + db().getCountedUsersTable() + " WHERE discord_id = ?";
            try (Connection conn = db().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, discordId);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next();
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to check counted user " + discordId + ": " + e.getMessage());
                return false;
            }
        });
    }

    public CompletableFuture<Void> markUserCounted(String discordId, String inviterDiscordId, boolean isValid) {
        // Records the Discord ID, its inviter, whether the invite counted as valid, and the time
        // in Unix seconds. It is a plain INSERT with no existence check of its own;
        // hasUserBeenCounted is the read side of this table.
        return db().runAsync(() -> {
            String sql = "INSERT INTO " + db().getCountedUsersTable() +
                " (discord_id, inviter_discord_id, is_valid, counted_at) VALUES (?, ?, ?, ?)";
            try (Connection conn = db().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, discordId);
                ps.setString(2, inviterDiscordId);
                ps.setBoolean(3, isValid);
                ps.setLong(4, System.currentTimeMillis() / 1000L);
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to mark user counted " + discordId + ": " + e.getMessage());
            }
        });
    }

    // =====================================================================
    // Ban/Unban Operations (Transactional)
    // =====================================================================

    public CompletableFuture<Void> banPlayer(UUID uuid, String discordId, String reason) {
        // Writes the ban record and sets is_banned by UUID and by Discord ID in one transaction.
        // Either every write lands, or on any SQLException none do and the failure is only logged.
        return db().runAsync(() -> {
            try (Connection conn = db().getConnection()) {
                beginTransaction(conn);
                try {
                    // Upsert into BannedPlayers
                    String sql = "INSERT OR REPLACE INTO " + db().getBannedPlayersTable() +
                        " (mc_uuid, discord_id, banned_at, reason) VALUES (?, ?, ?, ?)";
                    if (db().isMySQL()) {
                        sql = "INSERT INTO " + db().getBannedPlayersTable() +
                            " (mc_uuid, discord_id, banned_at, reason) VALUES (?, ?, ?, ?) " +
                            "ON DUPLICATE KEY UPDATE discord_id = VALUES(discord_id), banned_at = VALUES(banned_at), reason = VALUES(reason)";
                    }
                    try (PreparedStatement ps = conn.prepareStatement(sql)) {
                        ps.setString(1, uuid.toString());
                        ps.setString(2, discordId);
                        ps.setLong(3, System.currentTimeMillis() / 1000L);
                        ps.setString(4, reason);
                        ps.executeUpdate();
                    }

                    // Set is_banned in InvitesCount by UUID
                    String updateSql = "UPDATE " + db().getInvitesCountTable() + " SET is_banned = 1 WHERE mc_uuid = ?";
                    try (PreparedStatement ps = conn.prepareStatement(updateSql)) {
                        ps.setString(1, uuid.toString());
                        ps.executeUpdate();
                    }

                    // Set is_banned in InvitesCount by Discord ID (fail-safe)
                    if (discordId != null && !discordId.isEmpty()) {
                        String updateDiscordSql = "UPDATE " + db().getInvitesCountTable() + " SET is_banned = 1 WHERE discord_id = ?";
                        try (PreparedStatement ps = conn.prepareStatement(updateDiscordSql)) {
                            ps.setString(1, discordId);
                            ps.executeUpdate();
                        }
                    }

                    // Commits only after every write has succeeded; an exception in any of them
                    // jumps to the rollback below.
                    commitTransaction(conn);
                } catch (SQLException e) {
                    rollbackTransaction(conn);
                    throw e;
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to ban player " + uuid + ": " + e.getMessage());
            }
        });
    }

    public CompletableFuture<Void> unbanPlayer(UUID uuid) {
        // Mirrors banPlayer inside one transaction, but takes the Discord ID from the
        // account-links table instead of from the caller. A player with no link row therefore has
        // only the UUID-keyed ban rows and flag cleared.
        return db().runAsync(() -> {
            try (Connection conn = db().getConnection()) {
                beginTransaction(conn);
                try {
                    // Get discord ID for fail-safe unban
                    String discordId = null;
                    // The lookup runs on the same connection inside the transaction, before
                    // anything is deleted.
                    String lookupSql = "SELECT discord_id FROM " + db().getAccountLinksTable() + " WHERE mc_uuid = ?";
                    try (PreparedStatement ps = conn.prepareStatement(lookupSql)) {
                        ps.setString(1, uuid.toString());
                        try (ResultSet rs = ps.executeQuery()) {
                            if (rs.next()) {
                                discordId = rs.getString("discord_id");
                            }
                        }
                    }

                    // Remove from BannedPlayers
                    String sql = "DELETE FROM " + db().getBannedPlayersTable() + " WHERE mc_uuid = ?";
                    try (PreparedStatement ps = conn.prepareStatement(sql)) {
                        ps.setString(1, uuid.toString());
                        ps.executeUpdate();
                    }

                    // Clear is_banned in InvitesCount by UUID
                    String updateSql = "UPDATE " + db().getInvitesCountTable() + " SET is_banned = 0 WHERE mc_uuid = ?";
                    try (PreparedStatement ps = conn.prepareStatement(updateSql)) {
                        ps.setString(1, uuid.toString());
                        ps.executeUpdate();
                    }

                    // Also clear by Discord ID if we found one (fail-safe unban)
                    if (discordId != null && !discordId.isEmpty()) {
                        String updateDiscordSql = "UPDATE " + db().getInvitesCountTable() + " SET is_banned = 0 WHERE discord_id = ?";
                        try (PreparedStatement ps = conn.prepareStatement(updateDiscordSql)) {
                            ps.setString(1, discordId);
                            ps.executeUpdate();
                        }
                    }

                    // All three steps become visible together; a failure in any of them rolls back
                    // the lookup-driven changes as a whole.
                    commitTransaction(conn);
                } catch (SQLException e) {
                    rollbackTransaction(conn);
                    throw e;
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to unban player " + uuid + ": " + e.getMessage());
            }
        });
    }

    // =====================================================================
    // Account Links Operations
    // =====================================================================

    public CompletableFuture<Void> linkAccount(String discordId, UUID mcUuid, String source) {
        // Upserts the link row, then copies mc_uuid and linked_at onto the invites-count row for
        // the Discord ID, in one transaction. That copy is what the mc_uuid-keyed getters and
        // isBannedComprehensive's flag check read.
        return db().runAsync(() -> {
            try (Connection conn = db().getConnection()) {
                beginTransaction(conn);
                try {
                    // As in banPlayer, SQLite replaces the conflicting row while MySQL updates
                    // mc_uuid, linked_at and link_source in place.
                    String sql = "INSERT OR REPLACE INTO " + db().getAccountLinksTable() +
                        " (discord_id, mc_uuid, linked_at, link_source) VALUES (?, ?, ?, ?)";
                    if (db().isMySQL()) {
                        sql = "INSERT INTO " + db().getAccountLinksTable() +
                            " (discord_id, mc_uuid, linked_at, link_source) VALUES (?, ?, ?, ?) " +
                            "ON DUPLICATE KEY UPDATE mc_uuid = VALUES(mc_uuid), linked_at = VALUES(linked_at), link_source = VALUES(link_source)";
                    }
                    try (PreparedStatement ps = conn.prepareStatement(sql)) {
                        ps.setString(1, discordId);
                        ps.setString(2, mcUuid.toString());
                        ps.setLong(3, System.currentTimeMillis() / 1000L);
                        ps.setString(4, source);
                        ps.executeUpdate();
                    }

                    // Also update InvitesCount with mc_uuid and linked_at
                    String updateSql = "UPDATE " + db().getInvitesCountTable() +
                        " SET mc_uuid = ?, linked_at = ? WHERE discord_id = ?";
                    try (PreparedStatement ps = conn.prepareStatement(updateSql)) {
                        ps.setString(1, mcUuid.toString());
                        ps.setLong(2, System.currentTimeMillis() / 1000L);
                        ps.setString(3, discordId);
                        ps.executeUpdate();
                    }

                    commitTransaction(conn);
                } catch (SQLException e) {
                    rollbackTransaction(conn);
                    throw e;
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to link account " + discordId + " -> " + mcUuid + ": " + e.getMessage());
            }
        });
    }

    public CompletableFuture<String> getDiscordIdByMcUuid(UUID uuid) {
        // Reads from the account-links table; null means no link or a failed query.
        return db().supplyAsync(() -> {
            String sql = "SELECT discord_id FROM " + db().getAccountLinksTable() + " WHERE mc_uuid = ?";
            try (Connection conn = db().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return rs.getString("discord_id");
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to get Discord ID for UUID " + uuid + ": " + e.getMessage());
            }
            return null;
        });
    }

    /**
     * A null or empty stored mc_uuid gives null, the same as a missing row. A non-empty value that
     * UUID.fromString cannot parse throws IllegalArgumentException, which this catch for
     * SQLException does not handle.
     */
    public CompletableFuture<UUID> getMcUuidByDiscordId(String discordId) {
        return db().supplyAsync(() -> {
            String sql = "SELECT mc_uuid FROM " + db().getAccountLinksTable() + " WHERE discord_id = ?";
            try (Connection conn = db().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, discordId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        String uuidStr = rs.getString("mc_uuid");
                        if (uuidStr != null && !uuidStr.isEmpty()) {
                            return UUID.fromString(uuidStr);
                        }
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to get MC UUID for Discord " + discordId + ": " + e.getMessage());
            }
            return null;
        });
    }

    /**
     * Same lookup as getDiscordIdByMcUuid but against the invites-count table. In this class, that
     * table's mc_uuid is filled only by linkAccount, and only on rows that already existed.
     */
    public CompletableFuture<String> getDiscordIdByMcUuidFromInvites(UUID uuid) {
        return db().supplyAsync(() -> {
            String sql = "SELECT discord_id FROM " + db().getInvitesCountTable() + " WHERE mc_uuid = ?";
            try (Connection conn = db().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return rs.getString("discord_id");
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to get Discord ID from invites for UUID " + uuid + ": " + e.getMessage());
            }
            return null;
        });
    }

    // =====================================================================
    // Leaderboard Operations
    // =====================================================================

    public CompletableFuture<List<LeaderboardEntry>> getLeaderboard(String sortBy, int page, int pageSize) {
        return db().supplyAsync(() -> {
            // Maps the sort key to one of three fixed column names, so the text concatenated into
            // ORDER BY never comes straight from the caller. Anything other than "fake" or
            // "unclaimed", compared case-insensitively, sorts by valid_invites.
            String sortColumn = switch (sortBy.toLowerCase()) {
                case "fake" -> "fake_invites";
                case "unclaimed" -> "unclaimed_invites";
                default -> "valid_invites";
            };

            // is_banned ASC places unbanned rows (0) before banned ones, then the chosen column
            // sorts descending. Ties have no further order.
            String sql = "SELECT discord_id, mc_uuid, valid_invites, fake_invites, unclaimed_invites, is_banned FROM " +
                db().getInvitesCountTable() +
                " ORDER BY is_banned ASC, " + sortColumn + " DESC LIMIT ? OFFSET ?";

            List<LeaderboardEntry> entries = new ArrayList<>();
            try (Connection conn = db().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setInt(1, pageSize);
                // Pages are 1-based: page 3 with pageSize 10 gives OFFSET 20 and returns rows 21
                // to 30.
                ps.setInt(2, (page - 1) * pageSize);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String discordId = rs.getString("discord_id");
                        String mcUuidStr = rs.getString("mc_uuid");
                        // ensureInviteRow leaves mc_uuid to the column default, so unlinked rows
                        // may hold null or empty here; both map to a null UUID.
                        UUID mcUuid = (mcUuidStr != null && !mcUuidStr.isEmpty()) ? UUID.fromString(mcUuidStr) : null;
                        int valid = rs.getInt("valid_invites");
                        int fake = rs.getInt("fake_invites");
                        int unclaimed = rs.getInt("unclaimed_invites");
                        // Reads the 0/1 flag written by banPlayer and unbanPlayer as false/true.
                        boolean banned = rs.getBoolean("is_banned");
                        entries.add(new LeaderboardEntry(discordId, mcUuid, valid, fake, unclaimed, banned));
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to get leaderboard: " + e.getMessage());
            }
            // On an SQL error, whatever was collected before the failure is returned, possibly an
            // empty list.
            return entries;
        });
    }

    public CompletableFuture<LeaderboardEntry> getTopEntryByRank(String sortBy, int rank) {
        return db().supplyAsync(() -> {
            // Same column mapping and ordering as getLeaderboard, but fetches a single row.
            String sortColumn = switch (sortBy.toLowerCase()) {
                case "fake" -> "fake_invites";
                case "unclaimed" -> "unclaimed_invites";
                default -> "valid_invites";
            };

            String sql = "SELECT discord_id, mc_uuid, valid_invites, fake_invites, unclaimed_invites, is_banned FROM " +
                db().getInvitesCountTable() +
                " ORDER BY is_banned ASC, " + sortColumn + " DESC LIMIT 1 OFFSET ?";
            try (Connection conn = db().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                // Rank is 1-based: rank 1 becomes OFFSET 0, the top row, and a rank past the end
                // finds no row and returns null.
                ps.setInt(1, rank - 1);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        String discordId = rs.getString("discord_id");
                        String mcUuidStr = rs.getString("mc_uuid");
                        UUID mcUuid = (mcUuidStr != null && !mcUuidStr.isEmpty()) ? UUID.fromString(mcUuidStr) : null;
                        int valid = rs.getInt("valid_invites");
                        int fake = rs.getInt("fake_invites");
                        int unclaimed = rs.getInt("unclaimed_invites");
                        boolean banned = rs.getBoolean("is_banned");
                        return new LeaderboardEntry(discordId, mcUuid, valid, fake, unclaimed, banned);
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to get top entry by rank " + rank + ": " + e.getMessage());
            }
            return null;
        });
    }

    /**
     * Get total count of entries, counting the rows with zero invites that getLeaderboard lists.
     */
    public CompletableFuture<Integer> getLeaderboardTotalCount() {
        // Counts every row with no filter, banned ones included, matching the rows getLeaderboard
        // pages through: 45 rows fill pages 1 to 5 at pageSize 10. Returns 0 on error.
        return db().supplyAsync(() -> {
            String sql = "SELECT COUNT(*) FROM " + db().getInvitesCountTable();
            try (Connection conn = db().getConnection(); PreparedStatement ps = conn.prepareStatement(sql);
                 ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getInt(1);
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to get leaderboard total count: " + e.getMessage());
            }
            return 0;
        });
    }
}
