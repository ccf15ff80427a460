package me.welbevik.unbound.space.focus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import me.welbevik.unbound.block.focus.FocusDockBlock;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.network.SewnChoosePayload;
import me.welbevik.unbound.registry.ModFocus;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class SewnChooseTest {

    /** J36 deep space: the captain's pick at an open focus dock lays the course to that cosmos; a closed dock lays none. */
    @Test
    void j36_pickAtAnOpenDockLaysTheCourse() {
        ServerBench stage = new ServerBench();
        stage.player.getAbilities().instabuild = true;
        stage.player.snapTo(0.5, 64.0, 0.5);
        BlockPos pos = new BlockPos(0, 64, 2);
        stage.level.setBlockAndUpdate(pos, ModFocus.FOCUS_DOCK.get().defaultBlockState());
        stage.send(new SewnChoosePayload(pos, "dark"));
        assertNull(SewnCourses.get(stage.player));
        stage.level.setBlockAndUpdate(pos, ModFocus.FOCUS_DOCK.get().defaultBlockState().setValue(FocusDockBlock.OPEN, true));
        stage.send(new SewnChoosePayload(pos, "dark"));
        assertEquals("dark", SewnCourses.get(stage.player));
        assertEquals(Focus.text("sewn.how").getString(), stage.player.getSystemMessages().getLast().getString());
    }
}
