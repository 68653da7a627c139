/*
 * Tests the DiscordSRV hook with a links.txt written before start that maps Discord ID 123456789
 * to Steve. The harness is started with true here, unlike the other test files. With the hook on,
 * the links are copied into the plugin's table and used for link, claim and ban. With the hook
 * off, they are ignored.
 */
package com.lanbebex.invitesrewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiscordSRVHookTest {

    /**
     * Written before start, so the file is present when onEnable syncs links.
     */
    private static void writeLinks(File root) throws Exception {
        File folder = new File(root, "plugins/DiscordSRV");
        folder.mkdirs();
        Files.writeString(new File(folder, "links.txt").toPath(), "123456789 Steve\n");
    }

    @Test
    void discordSRVLinksAreSyncedAndUsed(@TempDir File root) throws Exception {
        writeLinks(root);
        try (ServerHarness server = ServerHarness.start(root, true)) {
            // The sync runs during onEnable, so the log is searched from server start.
            server.awaitSinceStart("\\[InvitesRewards\\] Synced 1 DiscordSRV account links into the database\\.");
            assertEquals("discordsrv", server.query("SELECT link_source FROM ir_account_links WHERE discord_id = ?", "123456789"));

            // A DiscordSRV link replaces the link prompt: link names DiscordSRV as the source,
            // claims offer no link, and ban stores the linked Discord ID.
            server.ask("Steve: /ir link", "\\[Steve\\] Your account is linked through DiscordSRV\\.");
            server.ask("Steve: /ir claim " + server.generateCode(), "\\[Steve\\] Your account is already linked to Discord\\.");
            server.ask("console: /ir ban Steve", "\\[console\\] Steve is banned");
            assertEquals("123456789", server.query("SELECT discord_id FROM ir_banned_players"));

            server.ask("console: /ir reload", "\\[console\\] Configuration reloaded\\.");
            // The bot restarts off the main thread: its second "empty" log line is the restart.
            server.awaitSinceStart("\\[InvitesRewards\\] bot-token is empty");
            server.await("\\[InvitesRewards\\] bot-token is empty");
            server.type("console: /ir top");
            List<String> replies = server.awaitLines("console", "Use /invitesrewards top");
            // The top replies sent to console carry no bot-token warning.
            assertTrue(replies.stream().noneMatch(line -> line.contains("bot-token")), replies::toString);
        }
    }

    @Test
    void hookOffIgnoresDiscordSRV(@TempDir File root) throws Exception {
        writeLinks(root);
        // The pair of lines turns the hook off. Steve then has no link, the claim offers one,
        // nothing is synced, and reload warns about the empty token.
        try (ServerHarness server = ServerHarness.start(root, true, "discordsrv-hook: true", "discordsrv-hook: false")) {
            server.ask("Steve: /ir link", "\\[Steve\\] Usage: /invitesrewards link");
            server.ask("Steve: /ir claim " + server.generateCode(), "\\[Steve\\] Link your account to Discord user admin");
            assertNull(server.query("SELECT discord_id FROM ir_account_links"));
            server.type("console: /ir reload");
            server.await("\\[console\\] bot-token is empty: Discord names will show as IDs\\.");
        }
    }
}
