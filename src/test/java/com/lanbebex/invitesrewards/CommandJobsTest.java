/*
 * End-to-end tests of the command paths on a server started by ServerHarness in a fresh temp
 * folder per test. A test types lines such as "Steve: /ir claim CODE" and matches regexes against
 * replies shown as "[Steve] text". It then checks the plugin's tables with SQL. generateCode
 * supplies codes whose inviter appears as "admin" in the invite and link tables.
 */
package com.lanbebex.invitesrewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandJobsTest {

    /**
     * These are regexes, so brackets and dots are escaped. They match the claim success reply and
     * the unknown-code reply sent to Steve.
     */
    private static final String CLAIMED = "\\[Steve\\] Code claimed!";
    private static final String INVALID = "\\[Steve\\] That code does not exist\\.";

    @Test
    void generateStoresAnActiveCodeForAdminsOnly(@TempDir File root) throws Exception {
        try (ServerHarness server = ServerHarness.start(root, false)) {
            String code = server.generateCode();
            // A fresh code is stored as "active". Steve, a player without the admin permission, is
            // refused generate.
            assertEquals("active", server.query("SELECT status FROM ir_reward_codes WHERE code = ?", code));
            server.ask("Steve: /ir generate", "\\[Steve\\] You do not have permission");
        }
    }

    @Test
    void claimRunsRewardCountsInviteAndOffersLink(@TempDir File root) throws Exception {
        try (ServerHarness server = ServerHarness.start(root, false)) {
            String code = server.generateCode();
            server.type("Steve: /ir claim " + code);
            // Awaited in this order: the reward command from rewards.yml runs as console, then the
            // claim reply, then the offer to link to the inviter.
            server.await("^Ran command as CONSOLE: give Steve diamond 1$");
            server.await(CLAIMED);
            server.await("\\[Steve\\] Link your account to Discord user admin\\?");
            // The claim adds one valid invite to the inviter's row and marks the code claimed.
            assertEquals("1", server.query("SELECT valid_invites FROM ir_invites_count WHERE discord_id = ?", "admin"));
            assertEquals("claimed", server.query("SELECT status FROM ir_reward_codes WHERE code = ?", code));
        }
    }

    @Test
    void claimRefusals(@TempDir File root) throws Exception {
        // The pair of lines sets code-expire-seconds to 60 instead of 0, so the age checks below
        // have a limit.
        try (ServerHarness server = ServerHarness.start(root, false,
                "code-expire-seconds: 0", "code-expire-seconds: 60")) {
            // Refusals before any code lookup: no argument shows the usage, console is not a
            // player, and the name Bad-Name is refused. An unknown code gives the invalid reply.
            server.ask("Steve: /ir claim", "\\[Steve\\] Usage: /invitesrewards claim <code>");
            server.ask("console: /ir claim ABC", "\\[console\\] Only players can use this command\\.");
            server.ask("Bad-Name: /ir claim ABC", "\\[Bad-Name\\] Your username cannot claim codes\\.");
            server.ask("Steve: /ir claim NOSUCHCODE", INVALID);

            String code = server.generateCode();
            // A code can be claimed only once, whichever player tries second.
            server.ask("Alex: /ir claim " + code, "\\[Alex\\] Code claimed!");
            server.ask("Steve: /ir claim " + code, "\\[Steve\\] That code has already been claimed\\.");

            // 61 seconds old is past the 60 allowed; 59 seconds old is not.
            long now = System.currentTimeMillis() / 1000L;
            String old = server.generateCode();
            // 61 > 60 makes the code expired. The failed claim also rewrites its status to
            // "expired".
            server.update("UPDATE ir_reward_codes SET created_at = ? WHERE code = ?", now - 61, old);
            server.ask("Steve: /ir claim " + old, "\\[Steve\\] That code has expired\\.");
            assertEquals("expired", server.query("SELECT status FROM ir_reward_codes WHERE code = ?", old));
            String recent = server.generateCode();
            // 59 ≤ 60, so this code is still claimable.
            server.update("UPDATE ir_reward_codes SET created_at = ? WHERE code = ?", now - 59, recent);
            server.ask("Steve: /ir claim " + recent, CLAIMED);
        }
    }

    @Test
    void repeatedFailedClaimsAreRateLimitedUntilASuccessClearsThem(@TempDir File root) throws Exception {
        try (ServerHarness server = ServerHarness.start(root, false)) {
            // Four failures stay below the limit of 5 failed claims. The success clears the count,
            // so four more are still allowed; without the clear the total would be 8 and the claim
            // at 430 would be refused.
            for (int i = 0; i < 4; i++) server.ask("Steve: /ir claim WRONG", INVALID);
            server.ask("Steve: /ir claim " + server.generateCode(), CLAIMED);
            for (int i = 0; i < 4; i++) server.ask("Steve: /ir claim WRONG", INVALID);
            server.ask("Steve: /ir claim " + server.generateCode(), CLAIMED);

            // Five failures reach the limit, so even a valid code is refused with a countdown.
            for (int i = 0; i < 5; i++) server.ask("Steve: /ir claim WRONG", INVALID);
            String code = server.generateCode();
            String seconds = server.ask("Steve: /ir claim " + code,
                    "\\[Steve\\] Too many failed attempts\\. Try again in (\\d+) seconds").group(1);
            // The cooldown is 60000 ms from the last failure, rounded up to whole seconds, so it
            // reads 60 at once. The lower bound of 55 allows for time spent by the test.
            assertTrue(Integer.parseInt(seconds) > 55 && Integer.parseInt(seconds) <= 60, seconds);
            // The refused claim leaves the code active.
            assertEquals("active", server.query("SELECT status FROM ir_reward_codes WHERE code = ?", code));
        }
    }

    @Test
    void topShowsTheBoardAfterAClaim(@TempDir File root) throws Exception {
        try (ServerHarness server = ServerHarness.start(root, false)) {
            // With no rows the board shows only the empty message.
            server.ask("console: /ir top", "\\[console\\] No invites to show\\.");
            server.ask("Steve: /ir claim " + server.generateCode(), "\\[Steve\\] Link your account");
            server.type("Steve: /ir top");
            // Unlinked, the inviter's name shows as "---" followed by the Discord ID. awaitLines
            // collects Steve's lines up to the footer.
            assertEquals(List.of("[Steve] Invite leaderboard (page 1/1)", "[Steve] #1 --- (admin) - 1",
                            "[Steve] Use /invitesrewards top [page] [valid|fake|unclaimed]"),
                    server.awaitLines("Steve", "Use /invitesrewards top"));
            // Once linked, the player's name shows, also while offline.
            server.ask("Steve: /ir link confirm", "\\[Steve\\] Your account is now linked");
            // After linking and leaving, the row shows the player's name even though Steve is
            // offline.
            server.ask("console: /kick Steve", "^Steve left the game$");
            server.ask("console: /ir top", "^\\[console\\] #1 Steve \\(admin\\) - 1$");
        }
    }

    @Test
    void topOrdersByTypeWithBannedRowsLastAndPages(@TempDir File root) throws Exception {
        try (ServerHarness server = ServerHarness.start(root, false,
                "leaderboard-page-size: 10", "leaderboard-page-size: 2")) {
            String insert = "INSERT INTO ir_invites_count (discord_id, valid_invites, fake_invites, unclaimed_invites, is_banned) VALUES (?, ?, ?, ?, ?)";
            server.update(insert, "111", 5, 0, 0, 0);
            server.update(insert, "222", 3, 7, 0, 0);
            server.update(insert, "333", 9, 1, 0, 1);
            server.update(insert, "444", 0, 0, 2, 0);

            server.type("console: /ir top");
            assertEquals(List.of("[console] Invite leaderboard (page 1/2)", "[console] #1 --- (111) - 5",
                    "[console] #2 --- (222) - 3"), server.awaitLines("console", "Use /invitesrewards top").subList(0, 3));
            server.type("console: /ir top 2");
            assertEquals(List.of("[console] Invite leaderboard (page 2/2)", "[console] #3 --- (444) - 0",
                    "[console] #4 --- (333) - 9 (banned)"), server.awaitLines("console", "Use /invitesrewards top").subList(0, 3));
            server.type("console: /ir top notanumber fake");
            // Sorted by fake invites, 222 (7) leads. The page is 1 because "notanumber" is not a
            // number.
            assertEquals(List.of("[console] Invite leaderboard (page 1/2)", "[console] #1 --- (222) - 7",
                    "[console] #2 --- (111) - 0"), server.awaitLines("console", "Use /invitesrewards top").subList(0, 3));
            server.type("console: /ir top 1 unclaimed");
            // 444 is the only row with unclaimed invites (2), so it ranks first.
            assertEquals("[console] #1 --- (444) - 2", server.awaitLines("console", "Use /invitesrewards top").get(1));
            // Page 3 of 2 is empty.
            server.ask("console: /ir top 3", "\\[console\\] No invites to show\\.");
        }
    }

    @Test
    void linkConfirmStoresTheOfferedLinkAndDenyDropsIt(@TempDir File root) throws Exception {
        try (ServerHarness server = ServerHarness.start(root, false)) {
            // Without a pending offer, a bare "link" shows the usage; it still does after a claim,
            // since confirm or deny is needed.
            server.ask("Steve: /ir link", "\\[Steve\\] Usage: /invitesrewards link");
            server.ask("Steve: /ir claim " + server.generateCode(), "\\[Steve\\] Link your account");
            server.ask("Steve: /ir link", "\\[Steve\\] Usage: /invitesrewards link");
            // Deny drops the pending offer, so a later confirm finds nothing and no link row is
            // stored.
            server.ask("Steve: /ir link deny", "\\[Steve\\] Link request denied\\.");
            server.ask("Steve: /ir link confirm", "\\[Steve\\] You have no pending link request\\.");
            assertNull(server.query("SELECT discord_id FROM ir_account_links"));

            server.ask("Steve: /ir claim " + server.generateCode(), "\\[Steve\\] Link your account");
            // Confirm is matched regardless of case. The stored link records claim_prompt as its
            // source.
            server.ask("Steve: /ir link CONFIRM", "\\[Steve\\] Your account is now linked to admin\\.");
            assertEquals("admin", server.query("SELECT discord_id FROM ir_account_links WHERE link_source = ?", "claim_prompt"));
            // Once linked, the pending offer is gone, link reports the existing link, and later
            // claims offer no new link.
            server.ask("Steve: /ir link confirm", "\\[Steve\\] You have no pending link request\\.");
            server.ask("Steve: /ir link", "\\[Steve\\] Your account is already linked to Discord\\.");
            server.ask("Steve: /ir claim " + server.generateCode(), "\\[Steve\\] Your account is already linked to Discord\\.");
        }
    }

    @Test
    void banRefusesClaimsOfOnlineAndKnownOfflinePlayers(@TempDir File root) throws Exception {
        // A template with legacy colour codes still fills in its placeholders.
        try (ServerHarness server = ServerHarness.start(root, false,
                "\"<green><player> is banned from claiming rewards.</green>\"", "\"&a<player> is banned from claiming rewards.\"")) {
            // Ban needs the admin permission and a player argument. Steve is online when banned.
            server.ask("Steve: /ir ban Alex", "\\[Steve\\] You do not have permission");
            server.ask("console: /ir ban", "\\[console\\] Usage: /invitesrewards ban <player>");
            server.ask("console: /ir ban Steve", "\\[console\\] Steve is banned from claiming rewards\\.");
            String code = server.generateCode();
            // A banned player's claim is refused and the code stays active.
            server.ask("Steve: /ir claim " + code, "\\[Steve\\] You are banned from claiming rewards\\.");
            assertEquals("active", server.query("SELECT status FROM ir_reward_codes WHERE code = ?", code));

            // Running a command makes Alex known to the server. After the kick, Alex can still be
            // banned offline, while a name never seen is not found.
            server.ask("Alex: /ir help", "\\[Alex\\] /invitesrewards help");
            server.ask("console: /kick Alex", "^Alex left the game$");
            server.ask("console: /ir ban Alex", "\\[console\\] Alex is banned from claiming rewards\\.");
            server.ask("console: /ir ban Nobody", "\\[console\\] Player Nobody was not found\\.");
            // Two ban rows: Steve and Alex.
            assertEquals("2", server.query("SELECT COUNT(*) FROM ir_banned_players"));
        }
    }

    @Test
    void unbanLetsAPlayerClaimAgain(@TempDir File root) throws Exception {
        try (ServerHarness server = ServerHarness.start(root, false)) {
            // Unban is checked in the same order as ban: permission, usage, unknown player. An
            // unbanned player gets "is not banned".
            server.ask("Steve: /ir unban Steve", "\\[Steve\\] You do not have permission");
            server.ask("console: /ir unban", "\\[console\\] Usage: /invitesrewards unban <player>");
            server.ask("console: /ir unban Nobody", "\\[console\\] Player Nobody was not found\\.");
            server.ask("console: /ir unban Steve", "\\[console\\] Steve is not banned\\.");
            server.ask("console: /ir ban Steve", "\\[console\\] Steve is banned");
            server.ask("console: /ir unban Steve", "\\[console\\] Steve is unbanned\\.");
            // After unban, claims succeed again.
            server.ask("Steve: /ir claim " + server.generateCode(), CLAIMED);
        }
    }

    @Test
    void reloadReadsEditedSettingsAndWarnsOfTheEmptyToken(@TempDir File root) throws Exception {
        // Steve lacks the permission to reload.
        try (ServerHarness server = ServerHarness.start(root, false)) {
            server.ask("Steve: /ir reload", "\\[Steve\\] You do not have permission");
            // Edits the files on disk: the unknown-code message and the rewards.yml entry
            // invitesrewards.command.claim, which becomes invitesrewards.vip.
            server.edit("config.yml", "That code does not exist.", "No such code.");
            server.edit("rewards.yml", "invitesrewards.command.claim", "invitesrewards.vip");
            server.type("console: /ir reload");
            server.await("\\[console\\] Configuration reloaded\\.");
            // Reload also warns the sender when bot-token is empty.
            server.await("\\[console\\] bot-token is empty: Discord names will show as IDs\\.");

            // The reloaded message text is used at once.
            server.ask("Steve: /ir claim WRONG", "\\[Steve\\] No such code\\.");
            String code = server.generateCode();
            // With no reward matching Steve, the claim still goes through and the code is marked
            // claimed.
            server.ask("Steve: /ir claim " + code, "\\[Steve\\] No reward is set up for you\\.");
            assertEquals("claimed", server.query("SELECT status FROM ir_reward_codes WHERE code = ?", code));
        }
    }
}
