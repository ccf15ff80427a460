package me.welbevik.unbound.block.loom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import me.welbevik.unbound.network.SeamTracePayload;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.registry.ModLoom;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class SeamTraceTest {

    /** J35 seams: a stroke along the segment the player looks at is traced on the seam; one out of the figure is not. */
    @Test
    void j35_strokeOnTheAimedSegmentIsTraced() {
        ServerBench stage = new ServerBench();
        BlockPos pos = new BlockPos(0, 64, 0);
        stage.level.setBlockAndUpdate(pos, ModLoom.SEAM.get().defaultBlockState());
        SeamBlockEntity seam = (SeamBlockEntity) stage.level.getBlockEntity(pos);
        // the seam faces north: stand three blocks north of it and look at the figure's first point
        stage.player.snapTo(0.5, 63.0, -3.0);
        stage.player.lookAt(EntityAnchorArgument.Anchor.EYES, seam.shape().point(0));
        stage.send(new SeamTracePayload(pos, SeamBlockEntity.SEGMENT, seam.shape().segments()));
        assertEquals(0, seam.mask());
        stage.send(new SeamTracePayload(pos, SeamBlockEntity.SEGMENT, 0));
        assertEquals(1, seam.mask());
    }
}
