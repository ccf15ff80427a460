package me.welbevik.unbound.radio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.welbevik.unbound.block.radio.RadioReceiverBlock;
import me.welbevik.unbound.block.radio.RadioReceiverBlockEntity;
import me.welbevik.unbound.network.RadioActionPayload;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.registry.ModRadio;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class RadioActionTest {

    /**
     * J30: at an assembled receiver the operator holds (the session the block's use opens), the radio screen's
     * AIM turns the dish to a reachable point, an aim below the horizon or at another block is dropped, and CLOSE
     * lets the receiver go.
     */
    @Test
    void j30_aimThenClose() {
        ServerBench bench = new ServerBench();
        BlockPos pos = new BlockPos(3, 64, 3);
        bench.level.setBlock(pos, ModRadio.RECEIVER.get().defaultBlockState().setValue(RadioReceiverBlock.ASSEMBLED, true), 3);
        RadioReceiverBlockEntity rx = (RadioReceiverBlockEntity) bench.level.getBlockEntity(pos);
        bench.player.setPos(3.5, 64, 5.5);
        // the operator's right click on the receiver, handed on as the host does
        bench.player.gameMode.useItemOn(bench.player, bench.level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        assertTrue(rx.active());

        long now = bench.level.getGameTime();
        float up = Float.NaN, down = Float.NaN;
        for (int l = -180; l < 180; l += 10) {
            if (RadioSky.reachable(RadioSky.Site.EARTH, l, 0, now)) up = l;
            else down = l;
        }
        bench.send(new RadioActionPayload(pos, RadioActionPayload.AIM, up, 0F, 0L));
        assertEquals(up, rx.aimL());
        bench.send(new RadioActionPayload(pos, RadioActionPayload.AIM, down, 0F, 0L));
        bench.send(new RadioActionPayload(pos.above(), RadioActionPayload.AIM, up + 5F, 0F, 0L));
        assertEquals(up, rx.aimL());

        bench.send(new RadioActionPayload(pos, RadioActionPayload.CLOSE, 0F, 0F, 0L));
        assertFalse(rx.active());
    }
}
