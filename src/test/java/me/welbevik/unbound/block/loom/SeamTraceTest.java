package me.welbevik.unbound.block.loom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import me.welbevik.unbound.network.ClientBench;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.registry.ModLoom;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class SeamTraceTest {

    /**
     * J35 seams: with the use key held, the client's aim drawn from vertex to vertex traces two segments on the
     * server's seam; the aim slipping off the figure takes the newest back.
     */
    @Test
    void j35_aimDrawnAlongTheFigureTracesItsSegments() {
        ServerBench stage = new ServerBench();
        ClientBench client = new ClientBench(stage);
        // aim at the figure's first point and hold use
        SeamBlockEntity seam = standBeforeASeam(stage, client);
        for (int point = 0; point <= 2; point++) {
            client.player.lookAt(EntityAnchorArgument.Anchor.EYES, seam.shape().point(point));
            client.mc.tick();
            client.relay();
            stage.level.tick(() -> true);
            stage.level.tick(() -> true);
            stage.level.tick(() -> true);
        }
        assertEquals(0b11, seam.mask());
        client.player.lookAt(EntityAnchorArgument.Anchor.EYES, new Vec3(0.5, 63.0, -10));
        client.mc.tick();
        client.relay();
        assertEquals(0b01, seam.mask());
        client.mc.options.keyUse.setDown(false);
        client.mc.tick();
    }

    /** J35 seams: a stroke held partway along an arc past its patience is dropped, and the server takes its edge back. */
    @Test
    void j35_strokeHeldShortPastPatienceTakesItsEdgeBack() {
        ServerBench stage = new ServerBench();
        ClientBench client = new ClientBench(stage);
        SeamBlockEntity seam = standBeforeASeam(stage, client);
        for (int point = 0; point <= 1; point++) {
            client.player.lookAt(EntityAnchorArgument.Anchor.EYES, seam.shape().point(point));
            client.mc.tick();
            client.relay();
            stage.level.tick(() -> true);
        }
        assertEquals(0b01, seam.mask());
        // halfway to the next point, held there for 201 ticks (patience is 200)
        client.player.lookAt(EntityAnchorArgument.Anchor.EYES, seam.shape().point(1).add(seam.shape().point(2)).scale(0.5));
        for (int tick = 0; tick < 201; tick++) client.mc.tick();
        client.relay();
        assertEquals(0b00, seam.mask());
        client.mc.options.keyUse.setDown(false);
        client.mc.tick();
    }

    /** A seam at the origin on both sides, facing north; the client's player stands three blocks north of it (on a block of the client's level) and holds use. */
    private static SeamBlockEntity standBeforeASeam(ServerBench stage, ClientBench client) {
        BlockPos pos = new BlockPos(0, 64, 0);
        stage.level.setBlockAndUpdate(pos, ModLoom.SEAM.get().defaultBlockState());
        client.mc.level.setBlockAndUpdate(pos, ModLoom.SEAM.get().defaultBlockState());
        client.mc.level.setBlockAndUpdate(new BlockPos(0, 62, -3), Blocks.STONE.defaultBlockState());
        client.player.snapTo(0.5, 63.0, -3.0);
        client.mc.options.keyUse.setDown(true);
        return (SeamBlockEntity) stage.level.getBlockEntity(pos);
    }
}
