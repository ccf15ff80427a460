package me.welbevik.unbound.space.emitter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import me.welbevik.unbound.block.radio.RadioReceiverBlock;
import me.welbevik.unbound.client.space.stellar.tabby.MaserScreen;
import me.welbevik.unbound.network.ClientBench;
import me.welbevik.unbound.network.EmitterActionPayload;
import me.welbevik.unbound.network.EmitterPayload;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.network.TabbyPayload;
import me.welbevik.unbound.radio.RadioSky;
import me.welbevik.unbound.registry.ModAnomalies;
import me.welbevik.unbound.registry.ModEntities;
import me.welbevik.unbound.registry.ModOrbital;
import me.welbevik.unbound.registry.ModRadio;
import me.welbevik.unbound.registry.ModTabby;
import me.welbevik.unbound.rocket.Worlds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.ship.ShipRecords;
import me.welbevik.unbound.space.station.Stations;
import me.welbevik.unbound.space.stellar.Interferometer;
import me.welbevik.unbound.space.stellar.StarHazards;
import me.welbevik.unbound.space.stellar.StarPlaces;
import me.welbevik.unbound.space.station.own.OwnStation;
import me.welbevik.unbound.space.station.own.OwnStations;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class EmitterActionTest {

    /** J37 emitter: a deposit at an emitter whose structure is not whole is answered with the emitter's screen state. */
    @Test
    void j37_depositAtAnIdleEmitterReopensItsScreen() {
        ServerBench stage = new ServerBench();
        BlockPos pos = new BlockPos(2, 0, 0);
        stage.level.setBlockAndUpdate(pos, ModOrbital.HEART.get().defaultBlockState());
        stage.send(new EmitterActionPayload(pos, EmitterActionPayload.DEPOSIT));
        List<EmitterPayload> answers = stage.sent(EmitterPayload.class);
        assertEquals(1, answers.size());
        assertEquals(pos, answers.getFirst().pos());
        assertEquals(OrbitalHeartBlock.Stage.IDLE.ordinal(), answers.getFirst().stage());
        assertEquals("", answers.getFirst().owner());
    }

    /**
     * J37 maser: in a night's window with Sagittarius A* up, the maser's screen (paired with an assembled dish) sends its
     * held aim from its own ticks by the client level's clock, and the server counts the ticks on the fringe.
     */
    @Test
    void j37_maserScreenSendsItsAimFromItsOwnTick() {
        ServerBench stage = new ServerBench();
        BlockPos maser = new BlockPos(0, 64, 0);
        stage.level.setBlockAndUpdate(maser, ModTabby.HYDROGEN_MASER.get().defaultBlockState());
        stage.level.setBlockAndUpdate(new BlockPos(3, 64, 3), ModRadio.RECEIVER.get().defaultBlockState().setValue(RadioReceiverBlock.ASSEMBLED, true));
        stage.player.setPos(1.5, 64, 1.5);
        ClientBench client = new ClientBench(stage);
        client.mc.level.setBlockAndUpdate(new BlockPos(1, 63, 1), Blocks.STONE.defaultBlockState()); // where it stands
        // both clocks run on to the first night's window with the target up
        while (stage.level.getGameTime() < Interferometer.start(0)
                || !RadioSky.reachable(RadioSky.Site.EARTH, Interferometer.SGR_L, Interferometer.SGR_B, stage.level.getGameTime())) {
            stage.level.tickTime();
            client.mc.level.tickTime();
        }
        stage.player.gameMode.useItemOn(stage.player, stage.level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(maser), Direction.UP, maser, false));
        client.receive();
        MaserScreen screen = MaserScreen.current();
        screen.autoAim = true;
        screen.hold(true);
        for (int tick = 0; tick < 4 * Interferometer.SAMPLE; tick++) {
            client.mc.tick();
            stage.level.tickTime();
            client.relay();
        }
        assertEquals(4 * Interferometer.SAMPLE, stage.sent(TabbyPayload.class).getLast().a(), "ticks on the fringe");
    }

    /**
     * J37: on the Moon (emitter.json serves it) a right click on a whole emitter opens its screen on the client; the
     * deposit button gives its cost, a station seed, and the held launch button launches it; the charge raises the
     * player's own station in the Moon's orbit.
     */
    @Test
    void j37_theMoonsEmitterLaunchesAnOwnStation() throws InterruptedException {
        ServerBench stage = new ServerBench();
        ServerLevel moon = new ServerLevel(stage.server, Worlds.MOON.dimension());
        new ServerLevel(stage.server, SpaceMap.SOLAR_SYSTEM);
        BlockPos heart = new BlockPos(0, 64, 0);
        moon.setBlockAndUpdate(heart, ModOrbital.HEART.get().defaultBlockState());
        for (EmitterStructure.Piece piece : EmitterStructure.pieces(heart)) {
            moon.setBlockAndUpdate(piece.pos(), (piece.pylon() ? ModOrbital.PYLON : ModOrbital.PLATE).get().defaultBlockState());
        }
        stage.player.teleportTo(moon, 2.5, 65, 0.5, Set.of(), 0F, 0F, false);
        ClientBench client = new ClientBench(stage);
        client.player.snapTo(2.5, 65, 0.5);
        stage.player.getInventory().add(new ItemStack(ModOrbital.SEED.get()));

        for (int tick = 0; tick < 20; tick++) moon.tick(() -> true);
        assertEquals(OrbitalHeartBlock.Stage.READY, moon.getBlockState(heart).getValue(OrbitalHeartBlock.STAGE));
        stage.player.gameMode.useItemOn(stage.player, moon, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(heart), Direction.UP, heart, false));
        client.receive(EmitterPayload.class);
        client.frame(0, 0);
        float[] deposit = client.spot("deposit");
        client.click(deposit[0], deposit[1]);
        client.relay();
        assertEquals(1, stage.sent(EmitterPayload.class).getLast().cost().getFirst().given());
        client.receive(EmitterPayload.class);
        float[] launch = client.spot("launch");
        client.click(launch[0], launch[1]);
        Thread.sleep(1300); // the launch button is held
        client.frame(launch[0], launch[1]);
        client.relay();
        assertEquals(OrbitalHeartBlock.Stage.CHARGING, moon.getBlockState(heart).getValue(OrbitalHeartBlock.STAGE));

        // the server ticks every level: the heart's charge on the Moon, the builder on the overworld
        for (int tick = 0; tick < 250; tick++) stage.server.getAllLevels().forEach(level -> level.tick(() -> true));
        OwnStation own = OwnStations.of(stage.server).find(stage.player.getUUID(), "moon");
        assertTrue(own.built());
        assertEquals(List.of(), own.pending(), "the core is laid");
        assertEquals("", Stations.byId(own.id()).people());
    }

    /** J37 at Cygnus X-1: a pilot crossing the event horizon with two sparks in the hold dives, spending one. */
    @Test
    void j37_aDiveThroughTheHorizonSpendsOneSpark() {
        ServerBench stage = new ServerBench();
        ServerLevel deep = new ServerLevel(stage.server, StarPlaces.INTERSTELLAR);
        Vec3 hole = StarPlaces.CYGNUS.center();
        ShipEntity ship = new ShipEntity(ModEntities.SHIP.get(), deep);
        ship.setPos(hole.add(0, 0, 30));
        deep.addFreshEntity(ship);
        stage.player.teleportTo(deep, hole.x, hole.y, hole.z + 30, Set.of(), 0F, 0F, false);
        assertTrue(stage.player.startRiding(ship));
        ShipRecords.hold(ship).setItem(0, new ItemStack(ModAnomalies.HAWKING_SPARK.get(), 2));
        StarHazards.tick(deep, stage.player, ship, StarPlaces.CYGNUS);
        stage.player.setPos(hole);
        StarHazards.tick(deep, stage.player, ship, StarPlaces.CYGNUS);
        assertEquals(1, ShipRecords.hold(ship).getItem(0).getCount());
    }
}
