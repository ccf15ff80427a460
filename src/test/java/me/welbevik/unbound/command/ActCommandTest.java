package me.welbevik.unbound.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.UUID;

import me.welbevik.unbound.registry.ModBlocks;
import me.welbevik.unbound.registry.ModRoadMarks;
import me.welbevik.unbound.rocket.Worlds;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.station.Stations;
import me.welbevik.unbound.space.station.own.OwnStation;
import me.welbevik.unbound.space.station.own.OwnStations;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class ActCommandTest {

    /** J6 {@code act near <block> [radius]}: finds the nearest such block and stands the operator on footing beside it. */
    @Test
    void j6_actNearStandsTheOperatorBesideTheBlock() {
        CommandHost host = new CommandHost();
        BlockPos thread = new BlockPos(6, 1, 0);
        host.level.setBlockAndUpdate(thread, ModBlocks.GLOW_THREAD.get().defaultBlockState());
        for (int x = 3; x <= 9; x++) {
            for (int z = -3; z <= 3; z++) host.level.setBlockAndUpdate(new BlockPos(x, 0, z), Blocks.STONE.defaultBlockState());
        }

        CommandHost.Ran ran = host.run("act near glow_thread 16");
        assertEquals(1, ran.result());
        assertTrue(ran.first().startsWith("near: glow_thread"), ran.first());
        assertTrue(host.player.blockPosition().distManhattan(thread) <= 2, host.player.blockPosition().toString());
        assertEquals(1, host.player.blockPosition().getY());

    }

    /** J6 {@code act read} (J32): nothing to read away from a mark; beside the Sargasso knot, once opened, its phrase is read. */
    @Test
    void j6_actReadBesideAKnotReadsItsPhrase() {
        CommandHost host = new CommandHost();
        assertEquals(0, host.run("act read").result());
        BlockPos knot = new BlockPos(2, 0, 0);
        host.level.setBlockAndUpdate(knot, ModRoadMarks.KNOT.get().defaultBlockState());
        // an operator in creative sees the knot without a lens
        host.player.getAbilities().instabuild = true;
        host.level.getBlockState(knot).useWithoutItem(host.level, host.player,
                new BlockHitResult(Vec3.atCenterOf(knot), Direction.UP, knot, false));

        CommandHost.Ran ran = host.run("act read");
        assertEquals(1, ran.result());
        assertEquals("read: knot_sargasso read", ran.first());
    }

    /** J6 {@code act station}: another player's station, however near, is not the operator's own. */
    @Test
    void j6_actStationSkipsAnotherPlayersStation() {
        CommandHost host = new CommandHost();
        ServerLevel space = new ServerLevel(host.server, SpaceMap.SOLAR_SYSTEM);
        OwnStations stations = OwnStations.of(host.server);
        OwnStation theirs = stations.reserve(host.server, UUID.randomUUID(), "Other", SpaceMap.MOON,
                GlobalPos.of(Worlds.MOON.dimension(), BlockPos.ZERO), 0);
        stations.put(theirs.withBuilt());
        Vec3 near = Stations.byId(theirs.id()).toWorld(0, 0, 0);
        host.player.teleportTo(space, near.x, near.y, near.z, Set.of(), 0F, 0F, false);

        CommandHost.Ran ran = host.run("act station");
        assertEquals(0, ran.result());
        assertTrue(ran.first().startsWith("station: none"), ran.first());
    }
}
