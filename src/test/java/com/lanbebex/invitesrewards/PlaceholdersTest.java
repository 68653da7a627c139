/*
 * Checks PlaceholderAPI placeholders through /papi parse after Steve claims a code and links to
 * the Discord ID admin. It covers the player's own counts, link and ban state and the top
 * placeholders. The top placeholders take an optional type, a rank and an optional suffix.
 */
package com.lanbebex.invitesrewards;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlaceholdersTest {

    @Test
    void placeholdersShowTheLinkedPlayersCounts(@TempDir File root) throws Exception {
        try (ServerHarness server = ServerHarness.start(root, false)) {
            server.ask("Steve: /ir claim " + server.generateCode(), "\\[Steve\\] Link your account");
            server.ask("Steve: /ir link confirm", "\\[Steve\\] Your account is now linked");
            // Steve's linked ID has one valid invite, and the top valid rank 1 count is also 1.
            server.ask("console: /papi parse Steve %invitesrewards_invites% %invitesrewards_is_linked% "
                    + "%invitesrewards_invites_top_valid_1_count%", "^\\[console\\] 1 true 1$");
            server.ask("console: /papi parse Steve %invitesrewards_invites_fake% %invitesrewards_invites_unclaimed% "
                    + "%invitesrewards_is_banned% %invitesrewards_discord_name%", "^\\[console\\] 0 0 false admin$");
            server.ask("console: /papi parse Alex %invitesrewards_invites% %invitesrewards_is_linked%",
                    "^\\[console\\] 0 false$");
        }
    }

    @Test
    void topPlaceholdersParseTypeRankAndSuffix(@TempDir File root) throws Exception {
        try (ServerHarness server = ServerHarness.start(root, false)) {
            server.ask("Steve: /ir claim " + server.generateCode(), "\\[Steve\\] Link your account");
            server.ask("Steve: /ir link confirm", "\\[Steve\\] Your account is now linked");
            // A row for 999 with only fake invites set.
            server.update("INSERT INTO ir_invites_count (discord_id, fake_invites) VALUES (?, ?)", "999", 4);

            // Without a type, valid is used and the rank 1 entry is linked Steve. Rank 2 is 999
            // with 0 valid invites.
            server.ask("console: /papi parse Steve %invitesrewards_invites_top_1% %invitesrewards_invites_top_1_name% "
                    + "%invitesrewards_invites_top_valid_1_discord% %invitesrewards_invites_top_2_count%",
                    "^\\[console\\] Steve Steve admin 0$");
            // By fake invites, 999 leads with 4. Unclaimed rank 3 is past the two rows and shows
            // "---".
            server.ask("console: /papi parse Steve %invitesrewards_invites_top_fake_1_discord% "
                    + "%invitesrewards_invites_top_fake_1_count% %invitesrewards_invites_top_unclaimed_3%",
                    "^\\[console\\] 999 4 ---$");
            // Rank 0, an unknown type and an unknown key are left as typed.
            server.ask("console: /papi parse Steve %invitesrewards_invites_top_0% %invitesrewards_invites_top_bogus_1% "
                    + "%invitesrewards_unknown%", "^\\[console\\] %invitesrewards_invites_top_0% "
                    + "%invitesrewards_invites_top_bogus_1% %invitesrewards_unknown%$");
            server.ask("console: /kick Steve", "^Steve left the game$");
            // The name at rank 1 still resolves while Steve is offline.
            server.ask("console: /papi parse Alex %invitesrewards_invites_top_1_name%", "^\\[console\\] Steve$");
        }
    }
}
