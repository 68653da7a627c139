package com.lanbebex.invitesrewards;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.standin.StandInServer;

/**
 * Runs the stand-in server with the plug-in, loaded from its plugin.yml, in a temporary folder,
 * types lines into it and waits for what it prints.
 */
final class ServerHarness implements AutoCloseable {
    /**
     * Bounds each await and the join in close; a start, reply or shutdown slower than 15 seconds
     * fails the test.
     */
    private static final long TIMEOUT_MS = 15_000;

    final File dataFolder;
    private final List<String> lines = new ArrayList<>();
    /**
     * Index of the next printed line an await looks at. Guarded by this object's lock, like lines.
     */
    private int cursor = 0;
    private final StandInServer server;
    private final Thread thread;

    /**
     * @param edits pairs of text to find in the default config.yml and its replacement; without
     *              any, the plug-in writes its own config.yml, or keeps the one it wrote before
     */
    static ServerHarness start(File root, boolean withDiscordSRV, String... edits) throws IOException {
        File dataFolder = new File(root, "plugins/InvitesRewards");
        dataFolder.mkdirs();
        // With no edits nothing is written here, so a config.yml from an earlier start in the same
        // root is kept.
        if (edits.length == 0) return new ServerHarness(root, dataFolder, withDiscordSRV);
        try (InputStream in = ServerHarness.class.getClassLoader().getResourceAsStream("config.yml")) {
            String config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Edits must come in pairs; an odd count throws ArrayIndexOutOfBoundsException on the
            // last one.
            for (int i = 0; i < edits.length; i += 2) {
                // String.replace is literal, not a regex, and changes every occurrence; text that
                // is not found changes nothing.
                config = config.replace(edits[i], edits[i + 1]);
            }
            Files.writeString(new File(dataFolder, "config.yml").toPath(), config);
        }
        return new ServerHarness(root, dataFolder, withDiscordSRV);
    }

    private ServerHarness(File root, File dataFolder, boolean withDiscordSRV) {
        this.dataFolder = dataFolder;
        // The server calls add from its main thread and from worker threads.
        this.server = new StandInServer(root, this::add, withDiscordSRV);
        this.thread = new Thread(server::run, "stand-in main");
        thread.start();
        // Blocks until the plug-in reports it is enabled, so a test never runs before its files
        // and tables exist.
        await("\\[InvitesRewards\\] InvitesRewards enabled\\.");
    }

    /**
     * notifyAll wakes any await blocked in wait, which then rescans from its cursor.
     */
    private synchronized void add(String line) {
        lines.add(line);
        notifyAll();
    }

    void type(String line) {
        server.type(line);
    }

    /**
     * Waits for the next printed line, after the last one matched, that matches the pattern.
     */
    synchronized Matcher await(String regex) {
        return await(cursor, regex);
    }

    /**
     * Waits for a line that matches, printed at any time since the start; the next await goes on
     * from there.
     */
    synchronized Matcher awaitSinceStart(String regex) {
        return await(0, regex);
    }

    /**
     * The caller must hold this object's lock, as wait requires it; every caller is synchronized.
     */
    private Matcher await(int from, String regex) {
        cursor = from;
        Pattern pattern = Pattern.compile(regex);
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            for (; cursor < lines.size(); cursor++) {
                Matcher matcher = pattern.matcher(lines.get(cursor));
                if (matcher.find()) {
                    // Step past the match so the next await starts after it instead of finding the
                    // same line again.
                    cursor++;
                    return matcher;
                }
            }
            long left = deadline - System.currentTimeMillis();
            // fail throws, which ends the loop. Checking before waiting also matters because
            // wait(0) would wait with no limit.
            if (left <= 0) fail("No line matched " + regex + " in:\n" + String.join("\n", lines));
            try {
                // Releases the lock while waiting, so add can append. A wake-up with nothing new
                // just rescans.
                wait(left);
            } catch (InterruptedException e) {
                fail(e);
            }
        }
    }

    /**
     * The messages the receiver got after the last match, up to and including the next one that
     * matches.
     */
    synchronized List<String> awaitLines(String receiver, String regex) {
        int from = cursor;
        await("^\\[" + receiver + "\\] " + regex);
        // The lock is held again here, so lines cannot grow while it is read. toList copies the
        // range, so later lines do not change the result.
        return lines.subList(from, cursor).stream().filter(line -> line.startsWith("[" + receiver + "] ")).toList();
    }

    /** Types a command and waits for its reply. */
    Matcher ask(String line, String replyRegex) {
        type(line);
        return await(replyRegex);
    }

    String generateCode() {
        // \w+ takes letters, digits and underscores; group 1 is the code.
        return ask("console: /ir generate", "\\[console\\] New reward code: (\\w+)").group(1);
    }

    void edit(String fileName, String from, String to) throws IOException {
        File file = new File(dataFolder, fileName);
        // Rewrites the file in place. Every occurrence is replaced, and text that is not found
        // leaves the file as it was.
        Files.writeString(file.toPath(), Files.readString(file.toPath()).replace(from, to));
    }

    /** A connection to the plug-in's database, as its config.yml sets it. */
    Connection connect() throws SQLException {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        // Read like the plug-in's settings: sqlite unless database-type is mysql, and port 3306
        // when none is given.
        if (config.getString("database-type", "sqlite").equals("mysql")) {
            return DriverManager.getConnection("jdbc:mysql://" + config.getString("mysql.host") + ":"
                            + config.getInt("mysql.port", 3306) + "/" + config.getString("mysql.database"),
                    config.getString("mysql.username"), config.getString("mysql.password"));
        }
        return DriverManager.getConnection("jdbc:sqlite:" + new File(dataFolder, config.getString("sqlite-file-name")));
    }

    void update(String sql, Object... params) throws SQLException {
        try (Connection conn = connect(); PreparedStatement ps = prepare(conn, sql, params)) {
            ps.executeUpdate();
        }
    }

    /** The first column of the first row as text, or null when there is no row. */
    String query(String sql, Object... params) throws SQLException {
        try (Connection conn = connect(); PreparedStatement ps = prepare(conn, sql, params);
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object... params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            // JDBC parameters are numbered from 1.
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    /** Stops the server, which disables the plug-in, and waits until it has. */
    @Override
    public void close() throws InterruptedException {
        // Queued behind the lines already typed, so they all run before the plug-ins are disabled.
        server.stop();
        thread.join(TIMEOUT_MS);
        // Both awaits go on from the last match, so the disable line must come after everything
        // matched before.
        await("\\[InvitesRewards\\] Disabling InvitesRewards");
        await("^Server stopped\\.$");
    }
}
