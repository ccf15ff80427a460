/*
 * Checks that the test addon's chapter and node are in the guide tree under the expected ids and
 * parents, then grants two keys through JournalHooks and records the journal events they fire. The
 * node's address comes from the "journal" step's result, and the chapter comes from the extra
 * "chapter" entry.
 */
package me.welbevik.unbound.api.journal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.addon.JournalHooks;
import me.welbevik.unbound.addon.TestAddons;
import me.welbevik.unbound.progress.Guide;
import me.welbevik.unbound.progress.GuideNode;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J16 journal API: an addon's chapter and node join the guide tree; a grant tells the journal events. */
class JournalApiTest {

    @BeforeAll
    static void load() {
        TestAddons.load();
    }

    @Test
    void j16_addonNodeJoinsTheGuideAndGrantsFireTheEvents() {
        // The address is the addon namespace joined to the node's path, here testaddon:first_step.
        String address = (String) TestAddons.result("journal");
        JournalChapter chapter = (JournalChapter) TestAddons.RESULTS.get("chapter");
        assertEquals("testaddon:first_step", address);
        assertEquals("testaddon:stars", chapter.id());
        assertTrue(chapter.isAddon());
        GuideNode node = Guide.node(address);
        assertNotNull(node, "the addon's node is in the guide");
        assertEquals("testaddon:stars", node.chapter().id());
        // The node keeps the parent given at registration.
        assertEquals(List.of("journal"), node.parents());

        List<String> seen = new ArrayList<>();
        ServerPlayer player = new ServerPlayer(new MinecraftServer(), new ServerLevel(new MinecraftServer(), Level.OVERWORLD), "Reader");
        JournalEvents.KEY_GRANTED.register((who, key) -> { if (who == player) seen.add("key " + key); });
        JournalEvents.NODE_COMPLETED.register((who, key) -> { if (who == player) seen.add("node " + key); });
        // what ProgressManager.grant tells once a key is newly held; a key without a node completes none
        JournalHooks.granted(player, address);
        // This key is only the node's goal, so only KEY_GRANTED fires.
        JournalHooks.granted(player, "testaddon:seen");
        assertEquals(List.of("key testaddon:first_step", "node testaddon:first_step", "key testaddon:seen"), seen);
    }
}
