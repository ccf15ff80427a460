package me.welbevik.unbound.machine.jump;

import static org.junit.jupiter.api.Assertions.assertEquals;

import me.welbevik.unbound.client.comfort.RosterScreen;
import me.welbevik.unbound.machine.Kind;
import me.welbevik.unbound.machine.Mark;
import me.welbevik.unbound.network.ClientBench;
import me.welbevik.unbound.network.NoticePayload;
import me.welbevik.unbound.network.RosterPayload;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class JumpRosterTest {

    /**
     * J41 roster (J34's jump pads): two pads the player places are one net; a right click on the first shows its
     * roster on the client, and the row of the second, pressed while standing on the pad, charges the jump that
     * carries the player there. Pressed from beside the pad, the row is refused: step on.
     */
    @Test
    void j41_rosterRowPressedOnThePadJumpsToTheOther() {
        ServerBench stage = new ServerBench();
        ClientBench client = new ClientBench(stage);
        BlockPos here = new BlockPos(0, 64, 0), there = new BlockPos(40, 64, 0);
        stage.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModBlocks.device(Kind.JUMP_PAD, Mark.MK1).get(), 2));
        for (BlockPos pos : new BlockPos[] {here, there}) use(stage, pos);
        JumpPadBlockEntity pad = (JumpPadBlockEntity) stage.level.getBlockEntity(here);
        pad.give(pad.capacity());

        client.player.snapTo(2.5, 64, 0.5);
        use(stage, here);
        client.receive(RosterPayload.class);
        RosterScreen roster = (RosterScreen) client.mc.gui.screen();
        assertEquals(1, roster.payload().rows().size());
        roster.press(0);
        client.relay();
        assertEquals(Component.translatable("jump.unbound.step_on").getString(),
                stage.sent(NoticePayload.class).getLast().text().getString());

        client.player.snapTo(0.5, 64.5, 0.5);
        roster.press(0);
        client.relay();
        for (int tick = 0; tick < 200; tick++) stage.level.tick(() -> true);
        assertEquals(there, stage.player.blockPosition().below());
    }

    private static void use(ServerBench stage, BlockPos pos) {
        stage.player.gameMode.useItemOn(stage.player, stage.level, stage.player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }
}
