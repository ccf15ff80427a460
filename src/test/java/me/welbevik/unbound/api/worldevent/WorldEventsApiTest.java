package me.welbevik.unbound.api.worldevent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.mojang.brigadier.suggestion.Suggestion;

import me.welbevik.unbound.addon.TestAddons;
import me.welbevik.unbound.command.CommandHost;
import me.welbevik.unbound.event.EventSchedule;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J19 world events API: an addon's event runs in its world with its custom effect; start and end are told. */
class WorldEventsApiTest {
    private static final Identifier AURORA = Identifier.fromNamespaceAndPath(TestAddons.A, "aurora");

    @BeforeAll
    static void load() {
        TestAddons.load();
    }

    @Test
    void j19_addonEventStartsWithItsEffectAndTellsListeners() {
        assertEquals(AURORA, TestAddons.result("worldevent"));
        assertInstanceOf(IllegalArgumentException.class, TestAddons.FAILURES.get("worldevent_foreign_id"));
        assertTrue(WorldEvents.of(TestAddons.GLOW_WORLD).contains(AURORA));

        ServerLevel level = new ServerLevel(new MinecraftServer(), TestAddons.GLOW_WORLD);
        List<String> told = new ArrayList<>();
        WorldEventEvents.EVENT_STARTED.register((where, running) -> { if (where == level) told.add("started " + running.id() + " " + running.kind()); });
        WorldEventEvents.EVENT_ENDED.register((where, running) -> { if (where == level) told.add("ended " + running.id()); });

        assertTrue(WorldEvents.start(level, AURORA));
        // it shows from the first tick after its start, as its ramp begins
        assertFalse(WorldEvents.isRunning(level, AURORA));
        level.tickTime();
        assertTrue(WorldEvents.isRunning(level, AURORA));
        assertTrue(TestAddons.EFFECT_CALLS.contains("start testaddon:aurora"));
        assertEquals(List.of(AURORA), WorldEvents.running(level).stream().map(Running::id).toList());
        assertTrue(WorldEvents.stop(level, AURORA));
        assertFalse(WorldEvents.isRunning(level, AURORA));
        assertEquals(List.of("started testaddon:aurora EVENT", "ended testaddon:aurora"), told);
    }

    /** An addon's condition (when) holds its event back once it falls due, until the condition holds. */
    @Test
    void conditionHoldsTheDueEventBack() {
        ServerLevel level = new ServerLevel(new MinecraftServer(), TestAddons.GLOW_WORLD);
        new ServerPlayer(level.getServer(), level, "Watcher");
        TestAddons.auroraAllowed = false;
        try {
            // eight days in half-day steps: the aurora falls due within 3 to 7 days of the first
            for (int step = 0; step < 16; step++) {
                level.setDayTime(level.getDayTime() + 12000);
                EventSchedule.tick(level);
            }
            assertFalse(WorldEvents.isRunning(level, AURORA));
        } finally {
            TestAddons.auroraAllowed = true;
        }
        // tried again a minute later
        for (int tick = 0; tick < 1300 && !WorldEvents.isRunning(level, AURORA); tick++) {
            level.tickTime();
            EventSchedule.tick(level);
        }
        assertTrue(WorldEvents.isRunning(level, AURORA));
    }

    /** J19: the console starts an addon's event and weather by their namespaced ids, quoted as brigadier reads them. */
    @Test
    void j19_commandsTakeAddonIds() {
        CommandHost host = new CommandHost();
        host.player.teleportTo(new ServerLevel(host.server, TestAddons.GLOW_WORLD), 0, 64, 0, Set.of(), 0F, 0F, false);
        // typed as the console suggests it
        var dispatcher = host.server.getCommands().getDispatcher();
        String aurora = dispatcher.getCompletionSuggestions(dispatcher.parse("unbound event ", host.player.createCommandSourceStack()))
                .join().getList().stream().map(Suggestion::text).filter(id -> id.contains("testaddon:aurora")).findFirst().orElseThrow();
        assertEquals("commands.unbound.event.started", host.run("event " + aurora).first());
        assertEquals("commands.unbound.weather.on", host.run("weather 'testaddon:glow_rain' on").first());
    }
}
