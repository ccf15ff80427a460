package me.welbevik.unbound.space.emitter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import me.welbevik.unbound.network.EmitterActionPayload;
import me.welbevik.unbound.network.EmitterPayload;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.registry.ModOrbital;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class EmitterActionTest {

    /** J37 emitter: a deposit at an emitter whose structure is not whole is answered with the emitter's screen state. */
    @Test
    void j37_depositAtAnIdleEmitterReopensItsScreen() {
        ServerBench stage = new ServerBench();
        BlockPos pos = new BlockPos(2, 0, 0);
        stage.level.setBlockAndUpdate(pos, ModOrbital.HEART.get().defaultBlockState());
        stage.send(new EmitterActionPayload(pos, EmitterActionPayload.DEPOSIT));
        List<EmitterPayload> answers = stage.sent(EmitterPayload.class);
        assertEquals(1, answers.size());
        assertEquals(pos, answers.getFirst().pos());
        assertEquals(OrbitalHeartBlock.Stage.IDLE.ordinal(), answers.getFirst().stage());
        assertEquals("", answers.getFirst().owner());
    }
}
