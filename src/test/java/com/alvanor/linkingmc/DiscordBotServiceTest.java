/*
 * End-to-end tests of the bot side, each starting the server with Discord in a fresh temporary
 * folder. start() joins Steve and Alex, creates the guild roles "VIP Role" and "MVP" and members
 * 500 (steve_dc) and 600 (alex_dc), and maps vip and mvp to those roles. link() gets a code with
 * /verify in game and enters it as the given member. Role changes arrive asynchronously, so
 * expectations await console lines such as "steve_dc gained role VIP Role", while fixed sleeps
 * check that something did not happen.
 */
package com.alvanor.linkingmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.scheduler.BukkitScheduler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiscordBotServiceTest {
    @TempDir
    Path folder;

    private Console start() throws Exception {
        return new Console(folder, true).run("join Steve", "join Alex", "discord role VIP Role", "discord role MVP",
                "discord member 500 steve_dc", "discord member 600 alex_dc", "/link roles vip VIP Role", "/link roles mvp MVP");
    }

    private void link(Console console, String player, String memberId) throws InterruptedException {
        String code = console.run(player + " /verify").code();
        console.run("discord verify " + memberId + " " + code).await("the bot replied: Linked to Minecraft player " + player + ".");
    }

    @Test
    void verifyLinksByACodeThatIsUsedOnceAndExpires() throws Exception {
        Files.createDirectories(folder.resolve("plugins/LinkingMC"));
        // A one-second code lifetime lets the test wait out expiry with a 1.1 s sleep.
        Files.writeString(folder.resolve("plugins/LinkingMC/config.yml"), "link-code-ttl-seconds: 1\n");
        try (Console console = start()) {
            String code = console.run("Steve /verify").code();
            assertTrue(console.printed().contains("In Discord, run: /verify and enter code: " + code));
            console.run("discord verify 500 WRONG1").await("the bot replied: That code is invalid or expired.");
            console.run("discord verify 500 " + code).await("the bot replied: Linked to Minecraft player Steve.");
            // A used code stays spent, even for a different member.
            console.run("discord verify 600 " + code).await("the bot replied: That code is invalid or expired.");
            console.expect("Steve /verify status", "Linked Discord ID: 500");
            assertTrue(Files.readString(folder.resolve("plugins/LinkingMC/links.yml")).contains("'500'"));

            String expired = console.run("Alex /verify").code();
            Thread.sleep(1100);
            console.run("discord verify 600 " + expired).await("the bot replied: That code is invalid or expired.");
            // Linking Alex to 500 takes that ID from Steve, as the status line below confirms.
            link(console, "Alex", "500");
            console.expect("Steve /verify status", "Your Minecraft account is not linked.");
        }
    }

    @Test
    void linkingGivesTheMemberTheRolesOfTheMappedGroups() throws Exception {
        try (Console console = start()) {
            // Before linking, steve_dc holds MVP while Steve is in vip, so linking must swap the
            // two roles.
            console.run("discord addrole 500 MVP", "lp user Steve parent add vip");
            link(console, "Steve", "500");
            console.await("steve_dc lost role MVP");
            console.await("steve_dc gained role VIP Role");
        }
    }

    @Test
    void luckPermsChangesReachDiscord() throws Exception {
        try (Console console = start()) {
            link(console, "Steve", "500");
            console.run("/rank Steve vip").await("steve_dc gained role VIP Role");
            console.run("/rank Steve mvp").await("steve_dc lost role VIP Role");
            console.await("steve_dc gained role MVP");
            console.run("lp user Steve parent add vip").await("steve_dc gained role VIP Role");
            console.run("lp user Steve parent remove mvp").await("steve_dc lost role MVP");
        }
    }

    @Test
    void theFiveMinuteTaskSyncsOnlineLinkedPlayers() throws Exception {
        // Shortens the server's tick so periodic tasks come round within await's ten seconds; the
        // finally block restores 50 ms, which is 20 ticks per second.
        BukkitScheduler.tickMillis = 1;
        try (Console console = start()) {
            link(console, "Steve", "500");
            console.run("lp user Steve parent add vip").await("steve_dc gained role VIP Role");
            // Gold is mapped after Steve is already in vip, so no group change triggers a sync;
            // only the periodic task can give Gold.
            console.run("discord role Gold", "/link roles vip Gold").await("steve_dc gained role Gold");
        } finally {
            BukkitScheduler.tickMillis = 50;
        }
    }

    @Test
    void discordRoleChangesSetTheLuckPermsGroupAndSettle() throws Exception {
        try (Console console = start()) {
            link(console, "Steve", "500");
            console.run("lp user Steve parent add vip").await("steve_dc gained role VIP Role");
            // The Discord addition sets the group to mvp, which costs VIP Role. The sleep then
            // checks that VIP Role does not come back, so the two directions settle.
            console.run("discord addrole 500 MVP").await("steve_dc lost role VIP Role");
            Thread.sleep(500);
            assertFalse(console.printed().contains("gained role VIP Role"), console.printed());
            console.expect("lp user Steve info", "Steve's parents: [mvp]");

            // Removing the last mapped role drops Steve to default, and the bot re-adds no role.
            console.run("discord removerole 500 MVP");
            Thread.sleep(500);
            assertFalse(console.printed().contains("gained role"), console.printed());
            console.expect("lp user Steve info", "Steve's parents: [default]");

            // An unmapped role on Steve and a mapped role on unlinked member 600 must leave both
            // players' groups alone.
            console.run("discord role Other", "discord addrole 500 Other", "discord addrole 600 VIP Role");
            Thread.sleep(500);
            console.expect("lp user Steve info", "Steve's parents: [default]");
            console.expect("lp user Alex info", "Alex's parents: [default]");
        }
    }

    @Test
    void unverifyStopsTheSyncAndReloadReconnects() throws Exception {
        try (Console console = start()) {
            link(console, "Steve", "500");
            // After unverify, group changes no longer reach Discord. /link reload brings the bot
            // back, and it registers /verify again.
            console.run("/link unverify Steve", "lp user Steve parent add vip");
            Thread.sleep(500);
            assertFalse(console.printed().contains("gained role"), console.printed());
            console.run("/link reload").await("the bot registered the slash command /verify");
            link(console, "Steve", "500");
            console.await("steve_dc gained role VIP Role");
        }
    }

    @Test
    void tabCompletionOffersTheGuildRoles() throws Exception {
        try (Console console = start()) {
            link(console, "Steve", "500");
            // Completions are the live guild roles filtered by the typed prefix ignoring case, so
            // "v" keeps "VIP Role" but not "MVP".
            assertEquals("[MVP, VIP Role]\n", console.run("tab /link roles vip ").printed());
            assertEquals("[VIP Role]\n", console.run("tab /linkroles vip v").printed());
        }
    }
}
