package me.welbevik.unbound.block.telescope;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.welbevik.unbound.network.ObservationPayload;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.progress.Stardust;
import me.welbevik.unbound.registry.ModBlocks;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.sky.SkyMap;
import me.welbevik.unbound.sky.TelescopeTier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class ObservationTest {

    /** J25: an assembled refractor under the open sky refuses an observer while the sun is up and takes one at night. */
    @Test
    void j25_refractorObservesAtNightOnly() {
        ServerBench bench = new ServerBench();
        BlockPos pos = new BlockPos(3, 64, 3);
        TelescopeBlock scope = ModBlocks.telescope(TelescopeTier.REFRACTOR).get();
        BlockState assembled = scope.defaultBlockState().setValue(TelescopeBlock.ASSEMBLED, true);
        bench.level.setBlock(pos, assembled, Block.UPDATE_ALL);
        bench.level.setDayTime(6_000);
        scope.use(assembled, bench.level, pos, bench.player);
        assertNull(ProgressManager.session(bench.player));
        bench.level.setDayTime(18_000);
        scope.use(assembled, bench.level, pos, bench.player);
        assertNotNull(ProgressManager.session(bench.player));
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
        bench.send(new ObservationPayload(ObservationPayload.Kind.CONSTELLATION, "ursa_major"));
        assertTrue(ProgressManager.of(bench.player).has(ursa.progressId()));
        assertEquals(Stardust.reward(ursa), bench.player.getInventory().countItem(ModItems.STARDUST.get()), "paid once");

        bench.send(new ObservationPayload(ObservationPayload.Kind.CLOSED, ""));
        assertNull(ProgressManager.session(bench.player));
        bench.send(new ObservationPayload(ObservationPayload.Kind.CONSTELLATION, "scorpius"));
        assertFalse(ProgressManager.of(bench.player).has(SkyMap.constellation("scorpius").progressId()));
    }
}
