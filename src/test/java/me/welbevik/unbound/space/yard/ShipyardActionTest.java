package me.welbevik.unbound.space.yard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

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

import org.junit.jupiter.api.Test;

class ShipyardActionTest {

    /** J39 shipyard: BUILD at an assembled berth frames the hull on the slip for its builder and answers the screen. */
    @Test
    void j39_buildFramesAHullOnTheSlip() {
        ServerBench stage = new ServerBench();
        BlockPos pos = new BlockPos(0, 0, 3);
        stage.level.setBlockAndUpdate(pos, ModYard.CONSOLE.get().defaultBlockState()
                .setValue(ShipyardBlock.FACING, Direction.NORTH).setValue(ShipyardBlock.ASSEMBLED, true));
        stage.player.getAbilities().instabuild = true;
        stage.send(new ShipyardActionPayload(pos, ShipyardActionPayload.BUILD, "swift"));
        ShipEntity hull = ShipyardWork.onSlip(stage.level, pos, Direction.NORTH);
        assertNotNull(hull);
        assertEquals("swift", hull.form().id());
        assertEquals(stage.player.getUUID(), hull.kit().owner());
        assertTrue(((ShipyardBlockEntity) stage.level.getBlockEntity(pos)).busy());
        assertFalse(stage.sent(ShipyardPayload.class).isEmpty());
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
