/*
 * Checks that a lift cabin carries a player upward on the client side. A drive block at the origin
 * has rails up to y 5 and a call post at (1, 5, 0). The lift is charged and ticked so that it has
 * a cabin, and the server player is put above that cabin. A client copy of the cabin takes the
 * server cabin's position and motion. Each pass of the ride loop then ticks the server, copies the
 * cabin's motion again, ticks the client and relays packets, in that order.
 */
package me.welbevik.unbound.machine.lift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.welbevik.unbound.machine.Kind;
import me.welbevik.unbound.machine.Mark;
import me.welbevik.unbound.network.ClientBench;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.registry.ModBlocks;
import me.welbevik.unbound.registry.ModComfort;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class LiftRideTest {

    /**
     * J34 lift: a player dropped into the cabin lands on its deck on the player's own client (the cabin is solid there)
     * and, called to the post five blocks up, the cabin carries that client's player up with it.
     */
    @Test
    void j34_playerOnTheRisingCabinRisesWithItOnItsClient() {
        ServerBench stage = new ServerBench();
        BlockPos drive = BlockPos.ZERO;
        stage.level.setBlockAndUpdate(drive, ModBlocks.device(Kind.LIFT, Mark.MK1).get().defaultBlockState());
        // The rails fill y 1 to 5 above the drive and form the cabin's path.
        for (int y = 1; y <= 5; y++) stage.level.setBlockAndUpdate(drive.above(y), ModComfort.LIFT_RAIL.get().defaultBlockState());
        // The post sits east of the top rail, at y 5, the height the cabin is expected to stop at.
        BlockPos post = drive.above(5).east();
        stage.level.setBlockAndUpdate(post, ModComfort.LIFT_CALL.get().defaultBlockState());
        LiftBlockEntity lift = (LiftBlockEntity) stage.level.getBlockEntity(drive);
        // A full charge lets the lift run its cabin.
        lift.give(lift.capacity());
        // The cabin is read only after this tick.
        stage.level.tick(() -> true);
        LiftCabin cabin = lift.cabin();
        // The player starts one block above the cabin, so on the client it must fall onto the
        // deck.
        stage.player.setPos(cabin.getX(), cabin.getY() + 1, cabin.getZ());

        // the host's spawn of the cabin on the client, with its synced motion
        ClientBench client = new ClientBench(stage);
        LiftCabin seen = new LiftCabin(ModComfort.LIFT_CABIN.get(), client.mc.level);
        seen.setPos(cabin.position());
        // The client's cabin is a separate entity, so it only moves with the server's motion when
        // that motion is copied across, here and on every loop pass.
        seen.setMotion(cabin.motion());
        client.mc.level.addEntity(seen);
        // At most 20 client ticks are allowed for the fall, and the loop stops as soon as the
        // player is on the ground.
        for (int tick = 0; tick < 20 && !client.player.onGround(); tick++) client.mc.tick();
        // Standing on the deck puts the player's feet at the cabin's y plus THICK.
        assertEquals(cabin.getY() + LiftCabin.THICK, client.player.getY(), 1e-9, "landed on the deck");

        stage.player.gameMode.useItemOn(stage.player, stage.level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(post), Direction.UP, post, false));
        // The loop is capped at 200 ticks, and ends early once the client's cabin reaches y 5.
        for (int tick = 0; tick < 200 && seen.getY() < 5; tick++) {
            stage.level.tick(() -> true);
            seen.setMotion(cabin.motion());
            client.mc.tick();
            client.relay();
        }
        assertEquals(5.0, seen.getY(), 1e-9);
        // This tolerance is looser than the cabin's, since the player's height comes from
        // following the cabin's moves step by step.
        assertEquals(5.0 + LiftCabin.THICK, client.player.getY(), 1e-6, "rose with the cabin");
        assertTrue(client.player.onGround());
    }
}
