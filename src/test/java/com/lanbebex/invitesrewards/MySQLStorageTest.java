/*
 * Runs one claim, link, ban, unban and top flow against MySQL instead of SQLite by swapping the
 * database lines of config.yml for values from the environment.
 */
package com.lanbebex.invitesrewards;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs against the MySQL or MariaDB server named by IR_MYSQL_HOST, IR_MYSQL_PORT,
 * IR_MYSQL_DATABASE, IR_MYSQL_USER and IR_MYSQL_PASSWORD (.ci/run starts one); skipped without
 * them.
 */
@EnabledIfEnvironmentVariable(named = "IR_MYSQL_HOST", matches = ".+")
class MySQLStorageTest {

    @Test
    void jobsStoreAndReadThroughMySQL(@TempDir File root) throws Exception {
        // Each pair replaces a default config line with the matching environment value; the
        // password is kept in single quotes.
        try (ServerHarness server = ServerHarness.start(root, false,
                "database-type: sqlite", "database-type: mysql",
                "host: localhost", "host: " + System.getenv("IR_MYSQL_HOST"),
                "port: 3306", "port: " + System.getenv("IR_MYSQL_PORT"),
                "database: invitesrewards", "database: " + System.getenv("IR_MYSQL_DATABASE"),
                "username: root", "username: " + System.getenv("IR_MYSQL_USER"),
                "password: ''", "password: '" + System.getenv("IR_MYSQL_PASSWORD") + "'")) {
            // Confirms that the mysql backend, not SQLite, was initialized.
            server.awaitSinceStart("\\[InvitesRewards\\] Database initialized \\(mysql\\)\\.");
            // The MySQL database outlives the temp folder, so rows from earlier runs are deleted
            // first.
            for (String table : new String[] {"ir_invites_count", "ir_reward_codes", "ir_counted_users",
                    "ir_banned_players", "ir_account_links"}) {
                server.update("DELETE FROM " + table);
            }

            String code = server.generateCode();
            server.ask("Steve: /ir claim " + code, "\\[Steve\\] Link your account to Discord user admin");
            // A second claim of the same code reports it as already claimed.
            server.ask("Steve: /ir claim " + code, "\\[Steve\\] That code has already been claimed\\.");
            server.ask("Steve: /ir link confirm", "\\[Steve\\] Your account is now linked to admin\\.");
            server.ask("console: /ir ban Steve", "\\[console\\] Steve is banned");
            server.ask("Steve: /ir claim " + server.generateCode(), "\\[Steve\\] You are banned from claiming rewards\\.");
            // Steve's linked name and the banned tag come from MySQL rows. After the unban, only
            // the tag is gone.
            server.ask("console: /ir top", "^\\[console\\] #1 Steve \\(admin\\) - 1 \\(banned\\)$");
            server.ask("console: /ir unban Steve", "\\[console\\] Steve is unbanned\\.");
            server.ask("console: /ir top", "^\\[console\\] #1 Steve \\(admin\\) - 1$");
            assertEquals("claimed", server.query("SELECT status FROM ir_reward_codes WHERE code = ?", code));
        }
    }
}
