package me.welbevik.unbound.space.epilogue;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import me.welbevik.unbound.block.epilogue.PrismThresholdBlock;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModEpilogue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

class OverlookTest {

    /**
     * A player who carries the light comes near a prism gate's threshold in the facet world: the prism opens and the
     * overlook's platform is raised band by band from its template, up to the light basin; stepping onto the
     * threshold then takes the player to the overlook.
     */
    @Test
    void prismRaisesTheOverlookPlatform() {
        ServerBench bench = new ServerBench();
        ServerLevel facet = bench.server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("unbound", "facet")));
        ServerLevel overlook = bench.server.getLevel(Overlook.DIMENSION);
        BlockPos sill = new BlockPos(0, 70, 0);
        facet.setBlock(sill, ModEpilogue.PRISM_THRESHOLD.get().defaultBlockState().setValue(PrismThresholdBlock.CORE, true), 3);
        bench.player.teleportTo(facet, 0.5, 71, 6.5, Set.of(), 0F, 0F, false);
        ProgressManager.grant(bench.player, "epilogue/light");

        for (int i = 0; i < 20; i++) facet.tick(() -> true);
        for (int i = 0; i < 10; i++) overlook.tick(() -> true);
        assertTrue(ProgressManager.of(bench.player).has("epilogue/prism"));
        assertTrue(overlook.getBlockState(Overlook.BASIN).is(ModEpilogue.LIGHT_BASIN.get()), "the platform stands");

        bench.player.teleportTo(facet, 0.5, 71, 0.5, Set.of(), 0F, 0F, false);
        facet.tick(() -> true);
        bench.server.tickServer();
        assertSame(overlook, bench.player.level());
    }
}
