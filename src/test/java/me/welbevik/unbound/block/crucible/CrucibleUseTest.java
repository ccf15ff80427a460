/*
 * Drives the crucible blocks through the server bench. At the anvil, a bare-hand use sends a price
 * card that the client turns into a CrucibleScreen, and a worthy player with the full price wakes
 * the anvil. The hearth drops a billet at a player whose inventory is full, and a gate swing pours
 * its own line without another line's spout undoing it.
 */
package me.welbevik.unbound.block.crucible;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import me.welbevik.unbound.client.gui.CrucibleScreen;
import me.welbevik.unbound.network.ClientBench;
import me.welbevik.unbound.network.CruciblePayload;
import me.welbevik.unbound.network.GateWakePayload;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModCrucible;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class CrucibleUseTest {

    /**
     * J40 crucible: a bare hand on the sleeping anvil is answered with the card the client's CrucibleScreen shows (nothing met yet);
     * a worthy player holding the whole price pays it with the first priced item and wakes the forge.
     */
    @Test
    void j40_cardThenPaidWake() {
        ServerBench stage = new ServerBench();
        BlockPos pos = new BlockPos(1, 0, 0);
        stage.level.setBlockAndUpdate(pos, ModCrucible.ANVIL.get().defaultBlockState());
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        // A use with an empty hand before any progress only asks for the card.
        stage.player.gameMode.useItemOn(stage.player, stage.level, ItemStack.EMPTY, InteractionHand.MAIN_HAND, hit);
        // The client bench takes the card from the bench and opens the screen it describes.
        ClientBench client = new ClientBench(stage);
        client.receive(CruciblePayload.class);
        assertInstanceOf(CrucibleScreen.class, client.mc.gui.screen());
        List<CruciblePayload> cards = stage.sent(CruciblePayload.class);
        assertEquals(1, cards.size());
        assertEquals(pos, cards.getFirst().anvil());
        // One line for each priced item plus two more; with a price of three items that makes five
        // lines.
        assertEquals(2 + Crucible.price().size(), cards.getFirst().lines().size());
        // No progress has been granted yet, so no line is met.
        assertTrue(cards.getFirst().lines().stream().noneMatch(GateWakePayload.Line::met));

        // These two keys make the player worthy; the items still have to be paid.
        ProgressManager.grant(stage.player, Crucible.TRACKED);
        ProgressManager.grant(stage.player, Crucible.TABLET);
        int slot = 0;
        for (ItemStack cost : Crucible.price()) {
            // Each cost is split into stacks no larger than its maximum size: 100 of a 64-stack
            // item gives 64 in one slot and 36 in the next.
            for (int left = cost.getCount(); left > 0; left -= cost.getMaxStackSize()) {
                stage.player.getInventory().setItem(slot++, cost.copyWithCount(Math.min(left, cost.getMaxStackSize())));
            }
        }
        ItemStack first = Crucible.price().getFirst();
        // Slot 0 holds the first priced item, so the use is made with that item in hand.
        stage.player.gameMode.useItemOn(stage.player, stage.level, stage.player.getInventory().getItem(0), InteractionHand.MAIN_HAND, hit);
        CrucibleAnvilBlockEntity anvil = (CrucibleAnvilBlockEntity) stage.level.getBlockEntity(pos);
        assertTrue(anvil.awake());
        // The whole stack of the first cost has left the inventory, so the price was taken.
        assertFalse(stage.player.getInventory().contains(first));
        assertTrue(stage.level.getBlockState(pos).getValue(CrucibleAnvilBlock.LIT));
    }

    /** J40 crucible: the hearth hands a player whose inventory is full the billet at their feet. */
    @Test
    void j40_fullInventoryGetsTheBilletDropped() {
        ServerBench stage = new ServerBench();
        BlockPos pos = new BlockPos(1, 0, 0);
        stage.level.setBlockAndUpdate(pos, ModCrucible.HEARTH.get().defaultBlockState());
        // Every slot is filled with 64 books, leaving no room for the billet.
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) stage.player.getInventory().setItem(slot, new ItemStack(Items.BOOK, 64));
        stage.player.gameMode.useItemOn(stage.player, stage.level, stage.player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        // Searches the whole level for a dropped item entity holding the hot billet.
        assertTrue(stage.level.getEntitiesOfClass(ItemEntity.class, AABB.INFINITE).stream()
                .anyMatch(drop -> drop.getItem().is(ModCrucible.HOT_BILLET.get())));
    }

    /**
     * J40 crucible: a gate swing re-pours every spout near it; a second spout (its own runnel, its gate shut) whose box
     * covers the first's leaves the first's runnel molten and its mould filled.
     */
    @Test
    void j40_aSecondSpoutLeavesTheFirstsPour() {
        ServerBench stage = new ServerBench();
        // Two identical lines, spout, chute, gate and mould along x, at z 0 and z 18; the second
        // spout's box covers the first line.
        for (int z : new int[] {0, 18}) {
            stage.level.setBlockAndUpdate(new BlockPos(0, 0, z), ModCrucible.SPOUT.get().defaultBlockState());
            stage.level.setBlockAndUpdate(new BlockPos(1, 0, z), ModCrucible.CHUTE.get().defaultBlockState());
            stage.level.setBlockAndUpdate(new BlockPos(2, 0, z), ModCrucible.GATE.get().defaultBlockState());
            stage.level.setBlockAndUpdate(new BlockPos(3, 0, z), ModCrucible.MOLD.get().defaultBlockState());
        }
        // Only the first line's gate is swung, so the second line's gate stays shut.
        BlockPos gate = new BlockPos(2, 0, 0);
        stage.player.gameMode.useItemOn(stage.player, stage.level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(gate), Direction.UP, gate, false));
        // The first line's chute is molten and its mould is filled, so the second spout has not
        // undone the first's pour.
        assertTrue(stage.level.getBlockState(new BlockPos(1, 0, 0)).getValue(Casting.MOLTEN));
        assertTrue(stage.level.getBlockState(new BlockPos(3, 0, 0)).getValue(Casting.FILLED));
    }
}
