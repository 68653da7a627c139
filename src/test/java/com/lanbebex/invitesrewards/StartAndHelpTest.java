package com.lanbebex.invitesrewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartAndHelpTest {

    /**
     * Read as a regular expression and found inside a line rather than matched whole, so the
     * configured line's closing dot is not needed; it marks the end of a help listing.
     */
    private static final String LAST_HELP_LINE = "/invitesrewards help - Show this help";

    @Test
    void startWritesSettingsCreatesTablesAnswersAndKeepsEditsOnRestart(@TempDir File root) throws Exception {
        try (ServerHarness server = ServerHarness.start(root, false)) {
            assertTrue(new File(server.dataFolder, "config.yml").isFile());
            assertTrue(new File(server.dataFolder, "rewards.yml").isFile());
            // In SQL LIKE the underscore matches any single character, so this counts every table
            // whose name is "ir" followed by at least one more character; five are expected.
            assertEquals("5", server.query("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name LIKE ?", "ir_%"));
            server.ask("console: /ir", "\\[console\\] " + LAST_HELP_LINE);
            // Edited while the server runs; the second start passes no edits, so the harness
            // leaves this file in place and the changed help text must come back from it after the
            // restart.
            server.edit("config.yml", "Show this help.", "Show this page.");
        }
        try (ServerHarness server = ServerHarness.start(root, false)) {
            server.ask("console: /invitesrewards help", "\\[console\\] /invitesrewards help - Show this page");
        }
    }

    @Test
    void helpShowsConfiguredOrBuiltInLinesFilteredByPermission(@TempDir File root) throws Exception {
        try (ServerHarness server = ServerHarness.start(root, false)) {
            server.type("console: /ir help");
            // Only messages prefixed [console] are kept, from after the last match up to and
            // including the last help line, so the nine counted below are the whole listing.
            List<String> console = server.awaitLines("console", LAST_HELP_LINE);
            assertTrue(console.contains("[console] /invitesrewards ban <player> - Ban a player from claiming."), console::toString);
            assertEquals(9, console.size());

            // A new player name first prints "Steve joined the game", which lacks the [Steve]
            // prefix and so is filtered out of the list below.
            server.type("Steve: /ir nosuchcommand");
            List<String> steve = server.awaitLines("Steve", LAST_HELP_LINE);
            assertEquals(List.of("[Steve] InvitesRewards",
                    "[Steve] /invitesrewards generate - Generate a reward code.",
                    "[Steve] /invitesrewards claim <code> - Claim a reward code.",
                    "[Steve] /invitesrewards top [page] [type] - View the invite leaderboard.",
                    "[Steve] /invitesrewards link [confirm|deny] - Link your Discord account.",
                    "[Steve] /invitesrewards help - Show this help."), steve);

            // Without messages.help the built-in help is shown, filtered the same way.
            server.edit("config.yml", "  help:\n", "  unused-help:\n");
            server.ask("console: /ir reload", "\\[console\\] Configuration reloaded");
            server.type("console: /ir help");
            List<String> builtIn = server.awaitLines("console", "/invitesrewards help - Show this help message");
            assertTrue(builtIn.contains("[console] /invitesrewards reload - Reload plugin configuration."), builtIn::toString);
            server.type("Steve: /ir help");
            List<String> builtInSteve = server.awaitLines("Steve", "/invitesrewards help - Show this help message");
            assertTrue(builtInSteve.contains("[Steve] /invitesrewards link [confirm|deny] - Link your Discord account."));
            // Steve was never made an operator, so the lines for ban and reload must be missing.
            assertTrue(builtInSteve.stream().noneMatch(line -> line.contains("ban") || line.contains("reload")), builtInSteve::toString);
        }
    }
}
