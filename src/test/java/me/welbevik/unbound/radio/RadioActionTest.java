package me.welbevik.unbound.radio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.welbevik.unbound.block.radio.RadioReceiverBlock;
import me.welbevik.unbound.block.radio.RadioReceiverBlockEntity;
import java.nio.file.Path;

import me.welbevik.unbound.client.radio.RadioScreen;
import me.welbevik.unbound.network.ClientBench;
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
import org.junit.jupiter.api.io.TempDir;

class RadioActionTest {

    /**
     * J30: the operator's right click on an assembled receiver opens the radio screen; its aim turns the dish to a
     * reachable point, an aim below the horizon is refused on the client and one at another block by the server, and
     * leaving the screen lets the receiver go.
     */
    @Test
    void j30_aimThenClose(@TempDir Path game) {
        ServerBench bench = new ServerBench();
        ClientBench client = new ClientBench(bench, game.toFile());
        BlockPos pos = new BlockPos(3, 64, 3);
        bench.level.setBlock(pos, ModRadio.RECEIVER.get().defaultBlockState().setValue(RadioReceiverBlock.ASSEMBLED, true), 3);
        RadioReceiverBlockEntity rx = (RadioReceiverBlockEntity) bench.level.getBlockEntity(pos);
        bench.player.setPos(3.5, 64, 5.5);
        // the operator's right click on the receiver, handed on as the host does
        bench.player.gameMode.useItemOn(bench.player, bench.level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        assertTrue(rx.active());
        client.receive();
        RadioScreen screen = assertInstanceOf(RadioScreen.class, client.mc.gui.screen());

        long now = bench.level.getGameTime();
        float up = Float.NaN, down = Float.NaN;
        for (int l = -180; l < 180; l += 10) {
            if (RadioSky.reachable(RadioSky.Site.EARTH, l, 0, now)) up = l;
            else down = l;
        }
        screen.aimAt(up, 0);
        client.handOn();
        assertEquals(up, rx.aimL());
        screen.aimAt(down, 0);
        assertNull(client.handOn());
        bench.send(new RadioActionPayload(pos.above(), RadioActionPayload.AIM, up + 5F, 0F, 0L));
        assertEquals(up, rx.aimL());

        client.mc.gui.setScreen(null);
        client.handOn();
        assertFalse(rx.active());
    }
}
