/*
 * Builds a pooled JDBC data source for either MySQL or SQLite, chosen by the plugin config. It
 * then creates five tables and their indexes. It also hands out connections and a four-thread
 * executor for asynchronous database work. initialize must run before getConnection or the table
 * getters are used: it reads the database type, checks each configured table name against a
 * pattern, builds the pool, then creates tables and then indexes. Table names are concatenated
 * straight into SQL, so that pattern check is what keeps them to plain identifiers. shutdown
 * drains the executor before it closes the pool.
 */
package com.lanbebex.invitesrewards.database;

import com.lanbebex.invitesrewards.InvitesRewards;
import com.lanbebex.invitesrewards.libs.hikari.HikariConfig;
import com.lanbebex.invitesrewards.libs.hikari.HikariDataSource;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.regex.Pattern;

public class DatabaseManager {

    private final InvitesRewards plugin;
    private HikariDataSource dataSource;
    /**
     * Shared by runAsync and supplyAsync. It is created with the manager, so it exists before
     * initialize, and only shutdown stops it.
     */
    private final ExecutorService asyncExecutor = Executors.newFixedThreadPool(4);
    /**
     * Set in initialize; the type string is lowercased first, so "MySQL" also matches, and any
     * value other than "mysql" selects SQLite.
     */
    private boolean mySQL = false;

    /**
     * Null until initialize runs; the getters hand these validated names to callers that build
     * queries.
     */
    private String invitesCountTable;
    private String rewardCodesTable;
    private String countedUsersTable;
    private String bannedPlayersTable;
    private String accountLinksTable;

    /**
     * A letter or underscore, then up to 63 letters, digits or underscores, so 1 to 64 characters;
     * "ir-codes" fails on the hyphen and "1table" fails on the leading digit.
     */
    private static final Pattern VALID_TABLE_NAME = Pattern.compile("^[a-zA-Z_][a-zA-Z0-9_]{0,63}$");

    public DatabaseManager(InvitesRewards plugin) {
        this.plugin = plugin;
    }

    public void initialize() {
        String dbType = plugin.getConfigManager().getConfig().getString("database-type", "sqlite").toLowerCase();
        this.mySQL = dbType.equals("mysql");

        // Each name is read from a mysql.* key even when SQLite is selected; an invalid value is
        // replaced by its default instead of stopping startup.
        invitesCountTable = validateTableName(
                plugin.getConfigManager().getConfig().getString("mysql.invites-count-table-name", "ir_invites_count"),
                "ir_invites_count");
        rewardCodesTable = validateTableName(
                plugin.getConfigManager().getConfig().getString("mysql.reward-codes-table-name", "ir_reward_codes"),
                "ir_reward_codes");
        countedUsersTable = validateTableName(
                plugin.getConfigManager().getConfig().getString("mysql.counted-users-table-name", "ir_counted_users"),
                "ir_counted_users");
        bannedPlayersTable = validateTableName(
                plugin.getConfigManager().getConfig().getString("mysql.banned-players-table-name", "ir_banned_players"),
                "ir_banned_players");
        accountLinksTable = validateTableName(
                plugin.getConfigManager().getConfig().getString("mysql.account-links-table-name", "ir_account_links"),
                "ir_account_links");

        // The pool must exist before createTables, which takes its connection from it.
        if (mySQL) {
            initMySQL();
        } else {
            initSQLite();
        }

        // Tables come before indexes because each CREATE INDEX targets one of these tables.
        // Failures in either step are logged, not thrown, so the success message below is still
        // printed.
        createTables();
        createIndexes();
        plugin.getLogger().info("Database initialized (" + dbType + ").");
    }

    /**
     * Returns name unchanged when it matches VALID_TABLE_NAME; a null or non-matching name logs a
     * warning and yields fallback.
     */
    private String validateTableName(String name, String fallback) {
        if (name == null || !VALID_TABLE_NAME.matcher(name).matches()) {
            plugin.getLogger().warning("Invalid table name '" + name + "'. Must be 1-64 chars, start with letter/underscore, alphanumeric+underscores only. Using default: " + fallback);
            return fallback;
        }
        return name;
    }

    // Runs the task with System.out and System.err discarded, restoring both afterwards.
    private synchronized void runWithSystemOutSuppressed(Runnable task) {
        // Saved before redirecting so the finally block can restore them even if task throws. The
        // method is synchronized so overlapping calls on this manager cannot save another call's
        // discarding stream as the original. System.out and System.err are JVM-wide, so output
        // from other threads is also lost while task runs.
        PrintStream originalOut = System.out;
        PrintStream originalErr = System.err;
        try {
            PrintStream nullStream = new PrintStream(new OutputStream() {
                @Override public void write(int b) {}
                @Override public void write(byte[] b, int off, int len) {}
                @Override public void flush() {}
            });
            System.setOut(nullStream);
            System.setErr(nullStream);
            task.run();
        } finally {
            System.setOut(originalOut);
            System.setErr(originalErr);
        }
    }

    private void initSQLite() {
        String fileName = plugin.getConfigManager().getConfig().getString("sqlite-file-name", "invitesrewards.db");
        // The database file and the tmp directory both live in the plugin data folder.
        File dbFile = new File(plugin.getDataFolder(), fileName);
        File tmpDir = new File(plugin.getDataFolder(), "tmp");
        if (!tmpDir.exists()) tmpDir.mkdirs();
        // This JVM-wide property is set before the pool is built, so it is already in place when
        // the driver loads.
        System.setProperty("org.sqlite.tmpdir", tmpDir.getAbsolutePath());

        runWithSystemOutSuppressed(() -> {
            HikariConfig config = new HikariConfig();
            config.setJdbcUrl("jdbc:sqlite:" + dbFile.getAbsolutePath());
            config.setDriverClassName("org.sqlite.JDBC");
            // A single pooled connection: every getConnection caller waits until the previous
            // holder closes it, which serialises all SQLite access.
            config.setMaximumPoolSize(1);
            config.setPoolName("InvitesRewards-SQLite");
            // The driver applies these pragmas to each connection it opens.
            config.addDataSourceProperty("journal_mode", "WAL");
            config.addDataSourceProperty("synchronous", "NORMAL");
            config.addDataSourceProperty("temp_store", "MEMORY");
            // Building a HikariDataSource from a config starts the pool and opens connections at
            // once, which is why this runs with the output streams silenced.
            dataSource = new HikariDataSource(config);
        });
    }

    private void initMySQL() {
        runWithSystemOutSuppressed(() -> {
            String host = plugin.getConfigManager().getConfig().getString("mysql.host", "localhost");
            int port = plugin.getConfigManager().getConfig().getInt("mysql.port", 3306);
            String database = plugin.getConfigManager().getConfig().getString("mysql.database", "invitesrewards");
            String username = plugin.getConfigManager().getConfig().getString("mysql.username", "root");
            String password = plugin.getConfigManager().getConfig().getString("mysql.password", "");

            HikariConfig config = new HikariConfig();
            config.setJdbcUrl("jdbc:mysql://" + host + ":" + port + "/" + database
                    + "?autoReconnect=true&useUnicode=true&characterEncoding=UTF-8");
            config.setDriverClassName("com.mysql.cj.jdbc.Driver");
            config.setUsername(username);
            config.setPassword(password);
            // Up to five connections, with at least one kept idle. Timeouts are in milliseconds:
            // wait at most 10 s for a connection, retire idle ones after 5 minutes, and replace
            // each connection after 30 minutes.
            config.setMaximumPoolSize(5);
            config.setMinimumIdle(1);
            config.setPoolName("InvitesRewards-MySQL");
            config.setConnectionTestQuery("SELECT 1");
            config.setConnectionTimeout(10000);
            config.setIdleTimeout(300000);
            config.setMaxLifetime(1800000);
            dataSource = new HikariDataSource(config);
        });
    }

    private void createTables() {
        // One connection and statement serve all five CREATE TABLE statements; the first failure
        // skips the rest and is logged as SEVERE without being rethrown.
        try (Connection conn = getConnection(); Statement stmt = conn.createStatement()) {
            if (isMySQL()) {
                createMySQLTables(stmt);
            } else {
                createSQLiteTables(stmt);
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to create database tables!", e);
        }
    }

    /**
     * MySQL form: AUTO_INCREMENT with a separate PRIMARY KEY clause, BOOLEAN flags, and the
     * InnoDB/utf8mb4 suffix appended to every table.
     */
    private void createMySQLTables(Statement stmt) throws SQLException {
        String engine = "ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";

        // UNIQUE on discord_id allows only one counter row per Discord id; all three counters
        // default to 0.
        stmt.executeUpdate("CREATE TABLE IF NOT EXISTS " + invitesCountTable + " ("
                + "id INTEGER AUTO_INCREMENT,"
                + "discord_id VARCHAR(32) UNIQUE NOT NULL,"
                + "mc_uuid VARCHAR(36),"
                + "valid_invites INT DEFAULT 0,"
                + "fake_invites INT DEFAULT 0,"
                + "unclaimed_invites INT DEFAULT 0,"
                + "is_banned BOOLEAN DEFAULT FALSE,"
                + "linked_at BIGINT DEFAULT 0,"
                + "PRIMARY KEY (id)"
                + ") " + engine + ";");

        // code is UNIQUE, status defaults to 'active' and claimed_at defaults to 0, while
        // created_at must be supplied.
        stmt.executeUpdate("CREATE TABLE IF NOT EXISTS " + rewardCodesTable + " ("
                + "id INTEGER AUTO_INCREMENT,"
                + "code VARCHAR(16) UNIQUE NOT NULL,"
                + "inviter_discord_id VARCHAR(32) NOT NULL,"
                + "invitee_discord_id VARCHAR(32) NOT NULL,"
                + "status VARCHAR(16) DEFAULT 'active',"
                + "claimed_by_uuid VARCHAR(36),"
                + "claimed_at BIGINT DEFAULT 0,"
                + "created_at BIGINT NOT NULL,"
                + "PRIMARY KEY (id)"
                + ") " + engine + ";");

        stmt.executeUpdate("CREATE TABLE IF NOT EXISTS " + countedUsersTable + " ("
                + "id INTEGER AUTO_INCREMENT,"
                + "discord_id VARCHAR(32) UNIQUE NOT NULL,"
                + "inviter_discord_id VARCHAR(32) NOT NULL,"
                + "is_valid BOOLEAN DEFAULT TRUE,"
                + "counted_at BIGINT NOT NULL,"
                + "PRIMARY KEY (id)"
                + ") " + engine + ";");

        stmt.executeUpdate("CREATE TABLE IF NOT EXISTS " + bannedPlayersTable + " ("
                + "id INTEGER AUTO_INCREMENT,"
                + "mc_uuid VARCHAR(36) UNIQUE NOT NULL,"
                + "discord_id VARCHAR(32),"
                + "banned_at BIGINT NOT NULL,"
                + "reason VARCHAR(256),"
                + "PRIMARY KEY (id)"
                + ") " + engine + ";");

        // Both ids are UNIQUE, so each Discord id and each Minecraft UUID can appear in at most
        // one link row.
        stmt.executeUpdate("CREATE TABLE IF NOT EXISTS " + accountLinksTable + " ("
                + "id INTEGER AUTO_INCREMENT,"
                + "discord_id VARCHAR(32) UNIQUE NOT NULL,"
                + "mc_uuid VARCHAR(36) UNIQUE NOT NULL,"
                + "linked_at BIGINT NOT NULL,"
                + "link_source VARCHAR(16) DEFAULT 'manual',"
                + "PRIMARY KEY (id)"
                + ") " + engine + ";");
    }

    /**
     * SQLite form: the key is declared inline as INTEGER PRIMARY KEY AUTOINCREMENT, and the flags
     * are INT columns defaulting to 0 or 1 in place of BOOLEAN. Column names match the MySQL form.
     */
    private void createSQLiteTables(Statement stmt) throws SQLException {
        stmt.executeUpdate("CREATE TABLE IF NOT EXISTS " + invitesCountTable + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "discord_id VARCHAR(32) UNIQUE NOT NULL,"
                + "mc_uuid VARCHAR(36),"
                + "valid_invites INT DEFAULT 0,"
                + "fake_invites INT DEFAULT 0,"
                + "unclaimed_invites INT DEFAULT 0,"
                + "is_banned INT DEFAULT 0,"
                + "linked_at BIGINT DEFAULT 0"
                + ");");

        stmt.executeUpdate("CREATE TABLE IF NOT EXISTS " + rewardCodesTable + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "code VARCHAR(16) UNIQUE NOT NULL,"
                + "inviter_discord_id VARCHAR(32) NOT NULL,"
                + "invitee_discord_id VARCHAR(32) NOT NULL,"
                + "status VARCHAR(16) DEFAULT 'active',"
                + "claimed_by_uuid VARCHAR(36),"
                + "claimed_at BIGINT DEFAULT 0,"
                + "created_at BIGINT NOT NULL"
                + ");");

        stmt.executeUpdate("CREATE TABLE IF NOT EXISTS " + countedUsersTable + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "discord_id VARCHAR(32) UNIQUE NOT NULL,"
                + "inviter_discord_id VARCHAR(32) NOT NULL,"
                + "is_valid INT DEFAULT 1,"
                + "counted_at BIGINT NOT NULL"
                + ");");

        stmt.executeUpdate("CREATE TABLE IF NOT EXISTS " + bannedPlayersTable + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "mc_uuid VARCHAR(36) UNIQUE NOT NULL,"
                + "discord_id VARCHAR(32),"
                + "banned_at BIGINT NOT NULL,"
                + "reason VARCHAR(256)"
                + ");");

        stmt.executeUpdate("CREATE TABLE IF NOT EXISTS " + accountLinksTable + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "discord_id VARCHAR(32) UNIQUE NOT NULL,"
                + "mc_uuid VARCHAR(36) UNIQUE NOT NULL,"
                + "linked_at BIGINT NOT NULL,"
                + "link_source VARCHAR(16) DEFAULT 'manual'"
                + ");");
    }

    private void createIndexes() {
        // Nine indexes. Their names are fixed rather than derived from the configured table names.
        String[] indexSqls = {
                "CREATE INDEX IF NOT EXISTS idx_ic_discord ON " + invitesCountTable + "(discord_id)",
                "CREATE INDEX IF NOT EXISTS idx_ic_uuid ON " + invitesCountTable + "(mc_uuid)",
                "CREATE INDEX IF NOT EXISTS idx_rc_code ON " + rewardCodesTable + "(code)",
                "CREATE INDEX IF NOT EXISTS idx_rc_status ON " + rewardCodesTable + "(status)",
                "CREATE INDEX IF NOT EXISTS idx_rc_inviter ON " + rewardCodesTable + "(inviter_discord_id)",
                "CREATE INDEX IF NOT EXISTS idx_cu_discord ON " + countedUsersTable + "(discord_id)",
                "CREATE INDEX IF NOT EXISTS idx_bp_uuid ON " + bannedPlayersTable + "(mc_uuid)",
                "CREATE INDEX IF NOT EXISTS idx_al_discord ON " + accountLinksTable + "(discord_id)",
                "CREATE INDEX IF NOT EXISTS idx_al_uuid ON " + accountLinksTable + "(mc_uuid)",
        };
        // If no connection can be opened, no index is attempted and a single warning is logged.
        try (Connection conn = getConnection(); Statement stmt = conn.createStatement()) {
            for (String sql : indexSqls) {
                try {
                    // MySQL has no IF NOT EXISTS for indexes.
                    stmt.executeUpdate(isMySQL() ? sql.replace(" IF NOT EXISTS", "") : sql);
                } catch (SQLException e) {
                    // A failure reporting that the index already exists (MySQL: duplicate key
                    // name) is expected on later starts and is not logged. Any other failure is
                    // logged as a warning and the loop continues.
                    String message = e.getMessage().toLowerCase();
                    if (!message.contains("already exists") && !message.contains("duplicate key name")) {
                        plugin.getLogger().warning("Failed to create index: " + e.getMessage());
                    }
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to create database indexes: " + e.getMessage());
        }
    }

    /**
     * Throws NullPointerException before initialize, because dataSource is still null. On SQLite
     * this waits for the single pooled connection; on MySQL it waits up to the 10-second
     * connection timeout.
     */
    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    public boolean isMySQL() { return mySQL; }

    /**
     * The task runs on the four-thread executor, not the common pool; an exception from the task
     * completes the returned future exceptionally instead of reaching the caller.
     */
    public CompletableFuture<Void> runAsync(Runnable task) {
        return CompletableFuture.runAsync(task, asyncExecutor);
    }

    /**
     * Same as runAsync, but the future completes with the supplier's value.
     */
    public <T> CompletableFuture<T> supplyAsync(Supplier<T> supplier) {
        return CompletableFuture.supplyAsync(supplier, asyncExecutor);
    }

    public String getInvitesCountTable() { return invitesCountTable; }
    public String getRewardCodesTable() { return rewardCodesTable; }
    public String getCountedUsersTable() { return countedUsersTable; }
    public String getBannedPlayersTable() { return bannedPlayersTable; }
    public String getAccountLinksTable() { return accountLinksTable; }

    /**
     * Stops new submissions, waits 10 s for queued and running tasks, then interrupts any that
     * remain and waits 5 s more. The pool is closed only after this, so tasks still running keep
     * their connections until then.
     */
    public void shutdown() {
        asyncExecutor.shutdown();
        try {
            if (!asyncExecutor.awaitTermination(10, TimeUnit.SECONDS)) {
                asyncExecutor.shutdownNow();
                asyncExecutor.awaitTermination(5, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            asyncExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
        // dataSource is null if initialize never ran or pool construction threw, so shutdown still
        // completes in that case.
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
        }
    }
}
