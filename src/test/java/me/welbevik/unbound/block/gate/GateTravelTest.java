package me.welbevik.unbound.block.gate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.welbevik.unbound.network.GateTravelPayload;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModBlocks;
import me.welbevik.unbound.rocket.Worlds;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

class GateTravelTest {

    /**
     * J27: two woken gates (earth and moon) are in the gate network; the gate screen's GateTravel from the earth
     * gate carries the player out of the moon gate's front and records the visit. A target the network does not
     * remember carries nobody.
     */
    @Test
    void j27_travelBetweenWokenGates() {
        ServerBench bench = new ServerBench();
        ServerLevel moon = new ServerLevel(bench.server, Worlds.MOON.dimension());
        BlockPos here = new BlockPos(4, 70, 4);
        BlockPos there = new BlockPos(-20, 80, 30);
        bench.level.setBlock(here, ModBlocks.GATE_CORE.get().defaultBlockState(), 3);
        moon.setBlock(there, ModBlocks.GATE_CORE.get().defaultBlockState(), 3);
        ((GateBlockEntity) bench.level.getBlockEntity(here)).awaken(bench.level);
        ((GateBlockEntity) moon.getBlockEntity(there)).awaken(moon);
        bench.player.getAbilities().instabuild = true; // no toll
        bench.player.setPos(4.5, 70, 6.5);

        bench.send(new GateTravelPayload(here, moon.dimension().identifier().toString(), there.east(5)));
        assertSame(bench.level, bench.player.level(), "an unknown target is refused");

        bench.send(new GateTravelPayload(here, moon.dimension().identifier().toString(), there));
        assertSame(moon, bench.player.level());
        assertEquals(there.getY(), bench.player.getY(), 1e-9);
        assertTrue(ProgressManager.of(bench.player).has(GateTravel.VISIT + "moon"));
    }
}
