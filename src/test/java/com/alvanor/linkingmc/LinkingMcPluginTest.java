/*
 * Tests the plug-in with no Discord bot: the files it writes at start, /verify replies and link
 * status read from links.yml, /link permissions and subcommands, mappings kept over reload and
 * restart, tab completion, LuckPerms unsubscription on stop, and LinkCodeService on its own. Each
 * test gets a fresh folder. STEVE is the UUID the test Player gives "Steve", so links.yml entries
 * written before start match him.
 */
package com.alvanor.linkingmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.node.types.InheritanceNode;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinkingMcPluginTest {
    private static final UUID STEVE = new Player("Steve").getUniqueId();

    @TempDir
    Path folder;

    @Test
    void startsWithoutBotAndWritesItsFiles() throws Exception {
        try (Console console = new Console(folder, false)) {
            assertTrue(console.printed().contains("the Discord bot is not started"));
            assertTrue(console.printed().contains("Enabled LinkingMC"));
            for (String file : new String[] {"config.yml", "links.yml", "group-roles.yml"}) {
                assertTrue(Files.exists(folder.resolve("plugins/LinkingMC/" + file)), file);
            }
        }
    }

    @Test
    void verifyAnswersWithoutBotAndShowsTheLinkFromLinksYml() throws Exception {
        Files.createDirectories(folder.resolve("plugins/LinkingMC"));
        // The not-a-uuid key checks that one malformed entry does not stop Steve's entry from
        // loading as 4242.
        Files.writeString(folder.resolve("plugins/LinkingMC/links.yml"), "links:\n  " + STEVE + ": '4242'\n  not-a-uuid: '1'\n");
        try (Console console = new Console(folder, false)) {
            assertTrue(console.run("join Steve", "join Alex", "Alex /verify").printed().contains("Discord bot is not connected"));
            // The console is not a player, so /verify refuses it.
            console.expect("/verify", "Only players can run this command.");
            console.expect("Steve /verify status", "Linked Discord ID: 4242");
            console.expect("Alex /verify status", "Your Minecraft account is not linked.");
        }
    }

    @Test
    void linkAdminCommand() throws Exception {
        Files.createDirectories(folder.resolve("plugins/LinkingMC"));
        Files.writeString(folder.resolve("plugins/LinkingMC/links.yml"), "links:\n  " + STEVE + ": '4242'\n");
        try (Console console = new Console(folder, false)) {
            console.expect("/link", "/link roles <group> <discord-role-name>");
            assertTrue(console.run("join Steve", "Steve /link reload").printed().contains("You don't have permission."));
            assertTrue(console.run("op Steve", "Steve /link reload").printed().contains("LinkingMC reloaded."));
            console.expect("/link unverify Steve", "Unverified Steve.");
            // Unverify removes the link from links.yml at once, and repeating it reports that
            // there is nothing to remove.
            assertFalse(Files.readString(folder.resolve("plugins/LinkingMC/links.yml")).contains("4242"));
            console.expect("/link unverify Steve", "Steve was not verified.");
        }
    }

    @Test
    void groupRoleMappingsAreKeptAcrossReloadAndRestart() throws Exception {
        try (Console console = new Console(folder, false)) {
            console.run("/link roles vip VIP Role", "/linkroles mvp MVP", "/link reload", "/linkroles list");
            // The list shows mvp before vip although they were added in the other order.
            assertTrue(console.printed().contains("mvp -> MVP\n[CONSOLE] vip -> VIP Role"), console.printed());
            console.expect("/link roles remove vip", "Removed the Discord role of group vip.");
            console.expect("/link roles remove vip", "Group vip has no Discord role.");
            console.expect("/link roles vip", "Usage: /link roles");
        }
        // A second Console on the same folder is a restart; only mvp survives, since vip was
        // removed before.
        try (Console console = new Console(folder, false)) {
            assertTrue(console.run("/link roles list").printed().endsWith("[CONSOLE] mvp -> MVP\n"), console.printed());
        }
    }

    @Test
    void tabCompletion() throws Exception {
        try (Console console = new Console(folder, false)) {
            console.run("join Steve", "lp creategroup vip", "/link roles mvp MVP");
            assertEquals("[unverify]\n", console.run("tab /link u").printed());
            assertEquals("[Steve]\n", console.run("tab /link unverify s").printed());
            // Suggestions here are the two subcommands plus LuckPerms groups (default and the vip
            // created above); mvp has a mapping but no group and is absent.
            assertEquals("[default, list, remove, vip]\n", console.run("tab /link roles ").printed());
            assertEquals("[mvp]\n", console.run("tab /linkroles remove ").printed());
            // With no bot there are no guild roles to offer.
            assertEquals("[]\n", console.run("tab /linkroles vip ").printed());
            // Steve is not op, so he gets no suggestions.
            assertEquals("[]\n", console.run("tab Steve /link ").printed());
        }
    }

    @Test
    void stopClosesTheLuckPermsSubscriptions() throws Exception {
        Console console = new Console(folder, false);
        // After close() stops the server, a group added straight through the LuckPerms API must
        // not reach the plug-in, which would print "sync failed".
        console.run("/link roles vip VIP Role").close();
        var steve = LuckPermsProvider.get().getUserManager().loadUser(STEVE).join();
        steve.data().add(InheritanceNode.builder("vip").build());
        assertFalse(console.printed().contains("sync failed"), console.printed());
    }

    @Test
    void codesAreSingleUseAndExpire() {
        LinkCodeService codes = new LinkCodeService(300);
        String code = codes.createCode(STEVE);
        // Matches with spaces and lower case, and the second use returns null.
        assertEquals(STEVE, codes.consumeCode(" " + code.toLowerCase() + " "));
        assertNull(codes.consumeCode(code));
        // A negative lifetime makes a code expire as soon as it is created.
        LinkCodeService expired = new LinkCodeService(-1);
        assertNull(expired.consumeCode(expired.createCode(STEVE)));
    }
}
