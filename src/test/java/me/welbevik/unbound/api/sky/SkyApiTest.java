/*
 * Checks that the test addon's constellation, moon and nebula are in the sky map, then charts the
 * constellation by sending an observation payload during an observing session and checks both the
 * event and the granted key. It finishes by using the observatory hook at DESK.
 */
package me.welbevik.unbound.api.sky;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.addon.TestAddons;
import me.welbevik.unbound.block.telescope.ObservingSession;
import me.welbevik.unbound.network.ObservationPayload;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.sky.SkyMap;
import me.welbevik.unbound.sky.SkySight;
import me.welbevik.unbound.sky.TelescopeTier;
import me.welbevik.unbound.space.research.Observatory;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J21 sky API: an addon's constellation, body, sight and observatory hook join the sky; charting it is told. */
class SkyApiTest {

    @BeforeAll
    static void load() {
        TestAddons.load();
    }

    @Test
    void j21_addonSkyIsChartedThroughAnObservationAndItsHookRunsAtTheConsole() {
        assertEquals(Identifier.fromNamespaceAndPath(TestAddons.A, "lyre"), TestAddons.result("sky"));
        assertEquals("testaddon:lyre", SkyMap.body("testaddon:harp_moon").requires());
        // orElseThrow fails the test if the nebula is missing.
        SkySight nebula = SkyMap.SIGHTS.stream().filter(s -> s.id().equals("testaddon:ring_nebula")).findFirst().orElseThrow();
        assertEquals(SkySight.Kind.NEBULA, nebula.kind());

        ServerBench bench = new ServerBench();
        List<String> told = new ArrayList<>();
        SkyEvents.CONSTELLATION_COMPLETED.register((player, id, telescope) -> { if (player == bench.player) told.add(id + " " + telescope); });
        // The session's REFRACTOR tier matches the telescope the constellation was registered
        // with, and that tier is reported to the listener.
        ProgressManager.startObserving(bench.player,
                new ObservingSession(bench.level.dimension(), new BlockPos(1, 64, 1), TelescopeTier.REFRACTOR));
        bench.send(new ObservationPayload(ObservationPayload.Kind.CONSTELLATION, "testaddon:lyre"));
        assertEquals(List.of("testaddon:lyre REFRACTOR"), told);
        assertTrue(ProgressManager.of(bench.player).has("testaddon:lyre_charted"));

        // Runs the hook at DESK, which claims the use and records the bench player's name.
        assertTrue(Observatory.hooked(bench.player, bench.level, TestAddons.DESK));
        assertEquals(List.of("Player"), TestAddons.OBSERVATORY_USES);
    }
}
