package me.welbevik.unbound.space.yard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import me.welbevik.unbound.client.space.ShipyardScreen;
import me.welbevik.unbound.network.ClientBench;
import me.welbevik.unbound.network.NoticePayload;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.network.ShipyardActionPayload;
import me.welbevik.unbound.network.ShipyardPayload;
import me.welbevik.unbound.registry.ModYard;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.ship.ShipUpkeep;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class ShipyardActionTest {

    /**
     * J39 shipyard: a right click on an assembled berth opens its screen on the client; the build button frames the
     * selected hull on the slip for its builder, where it rests on the deck. While the berth works the button is shut: a
     * second click sends nothing.
     */
    @Test
    void j39_buildButtonFramesAHullOnTheSlip() {
        ServerBench stage = new ServerBench();
        ClientBench client = new ClientBench(stage);
        BlockPos pos = new BlockPos(0, 0, 3);
        stage.level.setBlockAndUpdate(pos, ModYard.CONSOLE.get().defaultBlockState()
                .setValue(ShipyardBlock.FACING, Direction.NORTH).setValue(ShipyardBlock.ASSEMBLED, true));
        ShipyardStructure.assemble(stage.level, pos, Direction.NORTH);
        stage.player.getAbilities().instabuild = true;
        client.player.getAbilities().instabuild = true;
        stage.player.gameMode.useItemOn(stage.player, stage.level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        client.receive(ShipyardPayload.class);
        assertInstanceOf(ShipyardScreen.class, client.mc.gui.screen());

        // in the 800x450 frame: the list's second space form (bumblebee) under its heading, then the build button
        int[] origin = ClientBench.origin(800, 450);
        client.click(origin[0] + 26 + 126, origin[1] + 72 + 18 + 22 + 11);
        client.click(origin[0] + 572 + 98, origin[1] + 384 + 14);
        ShipyardActionPayload build = (ShipyardActionPayload) client.relay().getFirst();
        assertEquals(new ShipyardActionPayload(pos, ShipyardActionPayload.BUILD, "bumblebee"), build);
        ShipEntity hull = ShipyardWork.onSlip(stage.level, pos, Direction.NORTH);
        assertNotNull(hull);
        assertEquals("bumblebee", hull.form().id());
        assertEquals(stage.player.getUUID(), hull.kit().owner());
        assertTrue(((ShipyardBlockEntity) stage.level.getBlockEntity(pos)).busy());
        for (int tick = 0; tick < 100; tick++) stage.level.tick(() -> true);
        assertSame(hull, ShipyardWork.onSlip(stage.level, pos, Direction.NORTH));
        assertEquals(1.0, hull.getY(), 1.0E-6);

        client.receive(ShipyardPayload.class);
        client.click(origin[0] + 572 + 98, origin[1] + 384 + 14);
        assertEquals(List.of(), client.relay());
    }

    /** While the berth's timer runs every order is refused with the busy notice: a second BUILD frames no second hull. */
    @Test
    void ordersWhileTheBerthWorksAreRefused() {
        ServerBench stage = new ServerBench();
        BlockPos pos = new BlockPos(0, 0, 3);
        stage.level.setBlockAndUpdate(pos, ModYard.CONSOLE.get().defaultBlockState()
                .setValue(ShipyardBlock.FACING, Direction.NORTH).setValue(ShipyardBlock.ASSEMBLED, true));
        stage.player.getAbilities().instabuild = true;
        stage.send(new ShipyardActionPayload(pos, ShipyardActionPayload.BUILD, "swift"));
        stage.send(new ShipyardActionPayload(pos, ShipyardActionPayload.BUILD, "moth"));
        assertEquals(1, stage.level.getEntitiesOfClass(ShipEntity.class, ShipyardStructure.bed(pos, Direction.NORTH)).size());
        List<NoticePayload> notices = stage.sent(NoticePayload.class);
        assertEquals(ShipUpkeep.message("yard_busy").getString(), notices.getLast().text().getString());
        assertEquals(Notice.Kind.DENY, notices.getLast().kind());
    }
}
