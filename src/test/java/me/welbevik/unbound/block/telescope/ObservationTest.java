/*
 * Exercises the observing flow across server and client benches. A telescope block is expected to
 * open a session only at night. The client's view is expected to close the session when left.
 * Reports sent while a session is open grant progress and pay stardust once, and count for nothing
 * after it closes. On an own station, a kit on a socket wakes the observatory desk, whose screen
 * starts research. The two use helpers send every click through the player's game mode. status
 * reads the newest ObservatoryPayload sent to the player, so each check follows the last press.
 */
package me.welbevik.unbound.block.telescope;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Set;

import me.welbevik.unbound.client.observe.Observation;
import me.welbevik.unbound.client.space.research.ObservatoryScreen;
import me.welbevik.unbound.network.ClientBench;
import me.welbevik.unbound.network.ObservationPayload;
import me.welbevik.unbound.network.ObservatoryPayload;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.progress.Stardust;
import me.welbevik.unbound.registry.ModBlocks;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.registry.ModOrbital;
import me.welbevik.unbound.rocket.Worlds;
import me.welbevik.unbound.sky.SkyMap;
import me.welbevik.unbound.sky.TelescopeTier;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.research.Research;
import me.welbevik.unbound.space.research.ResearchCatalog;
import me.welbevik.unbound.space.station.Stations;
import me.welbevik.unbound.space.station.own.OwnStation;
import me.welbevik.unbound.space.station.own.OwnStations;
import me.welbevik.unbound.space.station.own.OwnWorks;
import me.welbevik.unbound.space.station.own.StationDeskBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ObservationTest {

    /**
     * J25: an assembled refractor under the open sky refuses the player's right click while the sun is up and takes
     * one at night: the player's client opens the observation view at it.
     */
    @Test
    void j25_refractorObservesAtNightOnly(@TempDir Path game) {
        ServerBench bench = new ServerBench();
        ClientBench client = new ClientBench(bench, game.toFile());
        BlockPos pos = new BlockPos(3, 64, 3);
        TelescopeBlock scope = ModBlocks.telescope(TelescopeTier.REFRACTOR).get();
        // The block is placed already assembled in both the server and client levels, so the click
        // tests only the time of day.
        BlockState assembled = scope.defaultBlockState().setValue(TelescopeBlock.ASSEMBLED, true);
        bench.level.setBlock(pos, assembled, Block.UPDATE_ALL);
        client.mc.level.setBlock(pos, assembled, Block.UPDATE_ALL);
        // Day time 6000 is noon and 18000 is midnight in the game's 24000-tick day.
        bench.level.setDayTime(6_000);
        use(bench, pos);
        // A refused click leaves no session at all, not an inactive one.
        assertNull(ProgressManager.session(bench.player));
        bench.level.setDayTime(18_000);
        use(bench, pos);
        assertNotNull(ProgressManager.session(bench.player));
        client.receive();
        assertTrue(Observation.active());
        // Observation holds static client state, so it is reset here to keep it from leaking into
        // later tests.
        Observation.reset();
    }

    /** J25: leaving the view closes it once its turn back has run (the client's frames), and the server's session ends. */
    @Test
    void j25_leavingTheViewEndsTheSession(@TempDir Path game) throws InterruptedException {
        ServerBench bench = new ServerBench();
        ClientBench client = new ClientBench(bench, game.toFile());
        BlockPos pos = new BlockPos(1, 64, 1);
        // The server session and the client view are started directly, without a telescope block,
        // so only the leaving path is tested.
        ProgressManager.startObserving(bench.player, new ObservingSession(bench.level.dimension(), pos, TelescopeTier.REFRACTOR));
        Observation.start(pos, TelescopeTier.REFRACTOR);
        Observation.current().leave();
        // This gives the turn back 800 ms of wall-clock time before the frame is drawn; the frame
        // then closes the view, and relay delivers the close to the server.
        Thread.sleep(800);
        client.frame();
        client.relay();
        assertNull(ProgressManager.session(bench.player));
    }

    private static void use(ServerBench bench, BlockPos pos) {
        // The short form clicks empty-handed in the bench's own level.
        use(bench, bench.level, pos, ItemStack.EMPTY);
    }

    private static void use(ServerBench bench, ServerLevel level, BlockPos pos, ItemStack held) {
        bench.player.gameMode.useItemOn(bench.player, level, held, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /**
     * J25: at a refractor (the session the telescope block opens), the observation screen reports a traced
     * constellation: its progress is granted and stardust paid once; closing the screen ends the session, after
     * which reports count for nothing.
     */
    @Test
    void j25_constellationObservedThenClosed() {
        ServerBench bench = new ServerBench();
        ProgressManager.startObserving(bench.player,
                new ObservingSession(bench.level.dimension(), new BlockPos(1, 64, 1), TelescopeTier.REFRACTOR));
        var ursa = SkyMap.constellation("ursa_major");

        bench.send(new ObservationPayload(ObservationPayload.Kind.CONSTELLATION, "ursa_major"));
        // The same constellation is reported twice; the inventory count equal to one reward shows
        // the second report paid nothing.
        bench.send(new ObservationPayload(ObservationPayload.Kind.CONSTELLATION, "ursa_major"));
        assertTrue(ProgressManager.of(bench.player).has(ursa.progressId()));
        assertEquals(Stardust.reward(ursa), bench.player.getInventory().countItem(ModItems.STARDUST.get()), "paid once");

        // CLOSED carries an empty name and only ends the session.
        bench.send(new ObservationPayload(ObservationPayload.Kind.CLOSED, ""));
        assertNull(ProgressManager.session(bench.player));
        // With no session open, this report must grant nothing.
        bench.send(new ObservationPayload(ObservationPayload.Kind.CONSTELLATION, "scorpius"));
        assertFalse(ProgressManager.of(bench.player).has(SkyMap.constellation("scorpius").progressId()));
    }

    /**
     * J25 observatory: on the player's own station an observatory kit set on a socket wakes the observatory desk, whose
     * right click opens the observatory screen; starting the magnetic shield (research.json) without its magnetar scale
     * is refused, with it the scale is taken and the project runs.
     */
    @Test
    void j25_observatoryDeskStartsResearch(@TempDir Path game) {
        ServerBench bench = new ServerBench();
        // A fresh solar system level is made for the station, apart from the bench level.
        ServerLevel space = new ServerLevel(bench.server, SpaceMap.SOLAR_SYSTEM);
        OwnStations stations = OwnStations.of(bench.server);
        // The station is reserved under the bench player's UUID, so it counts as the player's own;
        // put with withBuilt then stores it as built.
        OwnStation own = stations.reserve(bench.server, bench.player.getUUID(), "Player", SpaceMap.MOON,
                GlobalPos.of(Worlds.MOON.dimension(), BlockPos.ZERO), 0);
        stations.put(own.withBuilt());
        // (0, 1, -8) is a station-local spot, turned into a world block by the station's
        // placement, and the desk sits directly on the socket.
        BlockPos socket = Stations.byId(own.id()).toWorldBlock(0, 1, -8);
        BlockPos desk = socket.above();
        space.setBlockAndUpdate(socket, ModOrbital.SOCKET.get().defaultBlockState());
        space.setBlockAndUpdate(desk, ModOrbital.DESK.get().defaultBlockState().setValue(StationDeskBlock.WORK, OwnWorks.Work.OBSERVATORY));
        bench.player.teleportTo(space, socket.getX() + 0.5, socket.getY(), socket.getZ() + 2.5, Set.of(), 0F, 0F, false);
        ClientBench client = new ClientBench(bench, game.toFile());
        ItemStack kit = new ItemStack(ModOrbital.KIT_ITEMS.get("observatory").get());
        bench.player.setItemInHand(InteractionHand.MAIN_HAND, kit);
        // The kit used on the socket wakes the desk; the desk is then clicked empty-handed to open
        // the screen.
        use(bench, space, socket, kit);
        use(bench, space, desk, ItemStack.EMPTY);
        client.receive();
        ObservatoryScreen screen = assertInstanceOf(ObservatoryScreen.class, client.mc.gui.screen());

        screen.press("magnetic_shield", 0);
        client.handOn();
        // The first press, with no scale in the inventory, is answered with MISSING.
        assertEquals(Research.Status.MISSING.ordinal(), status(bench));
        // The scale is the first item the magnetic_shield entry requires.
        Item scale = ResearchCatalog.get("magnetic_shield").items().getFirst().item();
        bench.player.getInventory().add(new ItemStack(scale));
        screen.press("magnetic_shield", 0);
        client.handOn();
        assertEquals(Research.Status.ACTIVE.ordinal(), status(bench));
        // ACTIVE and a zero count together show that starting took the scale.
        assertEquals(0, bench.player.getInventory().countItem(scale));
    }

    /**
     * status compares ordinals, since the payload entries carry the status as a number.
     */
    private static int status(ServerBench bench) {
        return ServerBench.sent(bench.player, ObservatoryPayload.class).getLast().entries().getFirst().status();
    }
}
