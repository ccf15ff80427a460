package me.welbevik.unbound.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.addon.TestAddons;
import me.welbevik.unbound.command.CommandHost;
import me.welbevik.unbound.event.hook.OuterMoonsHooks;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.network.WorldEventsPayload;
import me.welbevik.unbound.registry.ModEntities;
import me.welbevik.unbound.rocket.Worlds;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class EventScheduleTest {

    /** J43: every creature a swarm calls and every item a fall drops is one the game has (zombies, skeletons, bone meal...). */
    @Test
    void j43_eventsAndWeathersNameOnlyWhatTheGameHas() {
        new CommandHost();
        assertEquals(List.of(), EventEffects.missing());
    }

    /** Runs the level's clocks on to {@code to} in steps under a day, ticking the schedule as the level tick does. */
    private static void runTo(ServerLevel level, long to) {
        while (level.getDayTime() < to) {
            level.setDayTime(Math.min(to, level.getDayTime() + 20_000L));
            EventSchedule.tick(level);
        }
    }

    /** J43: the level tick dates the solar eclipse at its anchor 6-10 days on, and starts it when the clock gets there. */
    @Test
    void j43_scheduledEclipseStartsWhenDue() {
        CommandHost host = new CommandHost();
        ServerLevel level = host.level;
        ServerPlayer player = host.player;
        EventSchedule.tick(level);
        Long due = EventSchedule.due(level, "solar_eclipse");
        assertNotNull(due);
        assertTrue(due >= 6 * 24_000L + 5_000 && due <= 10 * 24_000L + 5_000, "due " + due);
        assertFalse(Events.isActive(level, "solar_eclipse"));

        runTo(level, due);
        assertNotNull(Events.find(level, "solar_eclipse"));
        // it shows from the tick after its start
        for (int i = 0; i < 100; i++) level.tickTime();
        assertTrue(Events.isActive(level, "solar_eclipse"));
        assertNull(EventSchedule.due(level, "solar_eclipse"));
        assertTrue(ServerPlayNetworking.sent().stream().anyMatch(s -> s.player() == player
                && s.payload() instanceof WorldEventsPayload p
                && p.entries().stream().anyMatch(e -> e.id().equals("solar_eclipse"))));
    }

    /** The rules the schedule rests on: a clock jump past a due date reschedules instead of starting; stop ends a run. */
    @Test
    void clockJumpReschedulesAndStopEnds() {
        ServerLevel level = new CommandHost().level;
        EventSchedule.tick(level);
        long due = EventSchedule.due(level, "solar_eclipse");
        level.setDayTime(due + 2 * 24_000L);
        EventSchedule.tick(level);
        assertFalse(Events.isActive(level, "solar_eclipse"));
        assertTrue(EventSchedule.due(level, "solar_eclipse") > level.getDayTime());

        assertTrue(EventSchedule.force(level, "solar_eclipse"));
        assertNotNull(Events.find(level, "solar_eclipse"));
        assertTrue(EventSchedule.stop(level, "solar_eclipse"));
        assertNull(Events.find(level, "solar_eclipse"));
        assertFalse(EventSchedule.stop(level, "solar_eclipse"));
        // an unknown event is refused
        assertFalse(EventSchedule.force(level, "no_such_event"));
    }

    /**
     * J43 from the level tick: the moon's quake swarms a selenite stalker onto the ground near the player, here a deck of
     * station floor, which blocks motion as the mod's solid blocks do once the tags are bound (clouds do not); the
     * overworld's eclipse is refused there.
     */
    @Test
    void j43_moonquakeSwarmsOntoTheDeck() {
        ServerBench bench = new ServerBench();
        ServerLevel moon = bench.server.getLevel(Worlds.MOON.dimension());
        ServerPlayer walker = bench.join(moon, "Walker");
        walker.getAbilities().invulnerable = true;
        BlockState deck = BuiltInRegistries.BLOCK.getValue(ModCommon.id("station_floor")).defaultBlockState();
        for (int x = -30; x <= 30; x++) {
            for (int z = -30; z <= 30; z++) moon.setBlockAndUpdate(new BlockPos(x, 63, z), deck);
        }
        walker.setPos(0.5, 64, 0.5);
        // the quake runs 400 ticks and swarms when the game time passes a multiple of 900
        for (int i = 0; i < 700; i++) moon.tick(() -> true);
        assertTrue(EventSchedule.force(moon, "moonquake"));
        assertFalse(EventSchedule.force(moon, "solar_eclipse"));
        for (int i = 0; i < 300; i++) moon.tick(() -> true);
        assertEquals(1, moon.getEntities(ModEntities.creature("selenite_stalker"), e -> e.getY() == 64).size());
        // the mod's clouds, left out of the tag, let motion through
        assertFalse(BuiltInRegistries.BLOCK.getValue(ModCommon.id("jupiter_cloud_cream")).defaultBlockState().blocksMotion());
    }

    /** J43 event hooks: a running event's custom effect (an addon's, J19) is ticked by the schedule at its period. */
    @Test
    void customEffectTicksWithItsEvent() {
        TestAddons.load();
        ServerLevel level = new ServerLevel(new MinecraftServer(), TestAddons.GLOW_WORLD);
        new ServerPlayer(level.getServer(), level, "Watcher");
        assertTrue(EventSchedule.force(level, "testaddon:aurora"));
        for (int i = 0; i < 40; i++) {
            level.tickTime();
            EventSchedule.tick(level);
        }
        assertTrue(TestAddons.EFFECT_CALLS.contains("tick testaddon:aurora"), TestAddons.EFFECT_CALLS.toString());
    }

    /** J43 event hooks: in the pale draw a soul fire chills who stands by it once a call, however many players it is near. */
    @Test
    void paleDrawChillsOncePerFlame() {
        ServerBench bench = new ServerBench();
        ServerLevel ash = bench.server.getLevel(Worlds.ASH.dimension());
        ServerPlayer walker = bench.join(ash, "Walker");
        ServerPlayer watcher = bench.join(ash, "Watcher");
        ash.setBlockAndUpdate(BlockPos.ZERO, Blocks.SOUL_FIRE.defaultBlockState());
        walker.setPos(1.5, 0, 0.5);
        watcher.setPos(12.5, 0, 0.5);
        assertTrue(EventSchedule.force(ash, "pale_draw"));
        for (int i = 0; i < 100 && walker.getTicksFrozen() == 0; i++) ash.tick(() -> true);
        // the first chill once the flames are found: 6 ticks at the draw's low start, not 6 for each player near the fire
        assertEquals(6, walker.getTicksFrozen());
    }

    /**
     * J43 event hooks: a rockfall boulder lobbed from beside a player takes nothing that stands on the ground there (a
     * cobweb here, a torch or sign in play), and a level that closes takes its rockfall state, boulders and all, with it.
     */
    @Test
    void rockfallSparesGroundBlocksAndGoesWithItsLevel() {
        CommandHost host = new CommandHost();
        ServerLevel level = host.level;
        for (int x = -40; x <= 40; x++) {
            for (int z = -40; z <= 40; z++) {
                level.setBlockAndUpdate(new BlockPos(x, 64, z), Blocks.STONE.defaultBlockState());
                if (x * x + z * z <= 22 * 22) level.setBlockAndUpdate(new BlockPos(x, 65, z), Blocks.COBWEB.defaultBlockState());
            }
        }
        host.player.setPos(0.5, 65, 0.5);
        for (int i = 0; i < 20; i++) OuterMoonsHooks.force(level, host.player, "verona_rockfall");
        for (int x = -22; x <= 22; x++) {
            for (int z = -22; z <= 22; z++) {
                if (x * x + z * z <= 22 * 22) assertTrue(level.getBlockState(new BlockPos(x, 65, z)).is(Blocks.COBWEB), x + "," + z);
            }
        }
        level.close();
        assertEquals("no state", OuterMoonsHooks.describe(level, host.player, "verona_rockfall"));
    }
}
