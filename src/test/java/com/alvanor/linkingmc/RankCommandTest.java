/*
 * Tests /rank with no bot: it swaps a player's mapped groups for one rank and leaves unmapped
 * groups alone, checks permission, completes names and ranks, and offers a chest menu. Each opened
 * chest is printed as its title followed by "slot: [material] name | lore" lines. "click n" clicks
 * slot n as that player; a click on an empty slot prints nothing.
 */
package com.alvanor.linkingmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RankCommandTest {
    @TempDir
    Path folder;

    @Test
    void rankCommandReplacesTheManagedGroupsOnly() throws Exception {
        try (Console console = new Console(folder, false)) {
            // builder has no mapping, so it must survive; mvp is mapped and must be replaced.
            console.run("/link roles vip VIP", "/link roles mvp MVP", "lp user Steve parent add builder", "lp user Steve parent add mvp");
            assertTrue(console.run("/rank Steve vip").await("Set rank for Steve to vip").contains("Set rank for Steve to vip"));
            console.expect("lp user Steve info", "Steve's parents: [builder, vip]");
            // The rank is matched ignoring case, so VIP resolves to vip, which Steve already has.
            assertTrue(console.run("/rank Steve VIP").await("Steve already has rank vip.").length() > 0);
            assertTrue(console.run("join Alex", "Alex /rank Steve mvp").printed().contains("[Alex] You don't have permission."));
            assertTrue(console.run("op Alex", "Alex /rank Steve default").await("[Alex] Set rank for Steve to default").length() > 0);
            console.expect("/rank Steve", "Console usage: /rank <user> <rank>");
        }
    }

    @Test
    void tabCompletion() throws Exception {
        try (Console console = new Console(folder, false)) {
            console.run("join Steve", "join Alex", "/link roles vip VIP");
            assertEquals("[Steve]\n", console.run("tab /rank s").printed());
            // Offered ranks are default plus the mapped groups.
            assertEquals("[default, vip]\n", console.run("tab /rank Steve ").printed());
        }
    }

    @Test
    void guiChoosesUserAndRankThenExecutes() throws Exception {
        try (Console console = new Console(folder, false)) {
            console.run("/link roles vip VIP", "/link roles staff Staff", "join Steve", "join Alex", "op Steve");
            console.expect("Steve /rank", "\"Select Player\"\n  0: [PLAYER_HEAD] Alex | Click to select");
            // Ranks list default first, then the mapped groups, each shown with its own material.
            console.expect("Steve click 0",
                    "\"Select Rank\"\n  0: [OAK_SIGN] default | Target: Alex\n  1: [PAPER] staff | Target: Alex\n  2: [GOLD_INGOT] vip");
            assertTrue(console.run("Steve click 30").printed().isEmpty());
            // On the confirm screen, slot 11 reopens the player choice and slot 13 the rank
            // choice; slot 15 runs the shown command and slot 22 cancels.
            console.expect("Steve click 2", "\"Confirm Rank\"\n  11: [PLAYER_HEAD] User | Alex");
            console.run("Steve click 11", "Steve click 1");
            assertTrue(console.printed().endsWith("15: [EMERALD_BLOCK] Execute | /rank Steve vip\n  22: [BARRIER] Cancel | Close\n"));
            console.run("Steve click 13", "Steve click 1");
            assertTrue(console.printed().contains("15: [EMERALD_BLOCK] Execute | /rank Steve staff"));
            assertTrue(console.run("Steve click 15").await("[Steve] Set rank for Steve to staff").contains("closed the chest"));
            // Slot 49 closes the player list without choosing.
            assertTrue(console.run("Steve /rank Alex", "Steve click 49").printed().endsWith("[Steve] closed the chest\n"));
            assertTrue(console.run("Steve /rank Alex", "Steve click 0", "Steve click 22").printed().endsWith("[Steve] closed the chest\n"));
            // Once the chest is closed, further clicks are refused.
            console.expect("Steve click 0", "Steve has no chest open");
        }
    }

    @Test
    void listsOfMoreThan45EntriesArePaged() throws Exception {
        try (Console console = new Console(folder, false)) {
            // Joins 46 players, Player10 to Player55.
            for (int i = 10; i < 56; i++) {
                console.run("join Player" + i);
            }
            console.run("op Player10", "Player10 /rank", "Player10 click 45");
            // Page 1 holds the 45 players Player10 to Player54 in slots 0 to 44, with Next at slot
            // 53; slot 45, empty on page 1, does nothing.
            assertTrue(console.printed().contains("44: [PLAYER_HEAD] Player54") && console.printed().contains("53: [ARROW] Next | Page 2"));
            console.expect("Player10 click 53", "  0: [PLAYER_HEAD] Player55");
            // Page 2 holds only Player55, has Previous at slot 45 and no Next.
            assertTrue(console.printed().contains("45: [ARROW] Previous | Page 1") && !console.printed().contains("Next"));
            // Slots 53 and 1 are empty on page 2.
            assertTrue(console.run("Player10 click 53", "Player10 click 1").printed().isEmpty());
            console.expect("Player10 click 45", "  0: [PLAYER_HEAD] Player10");
        }
    }
}
