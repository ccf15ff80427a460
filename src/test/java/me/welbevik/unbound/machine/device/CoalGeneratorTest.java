/*
 * Checks that coal shift-clicked from the coal generator's panel fills the generator's fuel slot,
 * and that one level tick burns one lump and charges the generator. The test places an MK1
 * generator and gives the player two coal. An empty-handed right click opens the panel, then a
 * quick move sends the hotbar stack across. One tick is run only after that move, so the fuel
 * count can be checked before and after burning.
 */
package me.welbevik.unbound.machine.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.welbevik.unbound.machine.Kind;
import me.welbevik.unbound.machine.Mark;
import me.welbevik.unbound.menu.PanelMenu;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class CoalGeneratorTest {

    /**
     * J34 energy: the host's coal, shift-clicked in from the coal generator's panel, takes the fuel slot; one lump is
     * lit and the generator charges.
     */
    @Test
    void j34_hostCoalBurnsInTheCoalGenerator() {
        ServerBench stage = new ServerBench();
        BlockPos pos = new BlockPos(1, 0, 1);
        stage.level.setBlockAndUpdate(pos, ModBlocks.device(Kind.COAL_GENERATOR, Mark.MK1).get().defaultBlockState());
        // setBlockAndUpdate above creates the block entity read here, and the cast relies on the
        // MK1 coal generator block making a CoalGeneratorBlockEntity.
        CoalGeneratorBlockEntity generator = (CoalGeneratorBlockEntity) stage.level.getBlockEntity(pos);
        // Inventory slot 0 is the first hotbar slot, which the quick move below targets.
        stage.player.getInventory().setItem(0, new ItemStack(Items.COAL, 2));
        stage.player.gameMode.useItemOn(stage.player, stage.level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        PanelMenu panel = assertInstanceOf(PanelMenu.class, stage.player.containerMenu);
        // the hotbar follows the panel's slots and the inventory's 27
        panel.clicked(panel.panel().spots().size() + 27, 0, ContainerInput.QUICK_MOVE, stage.player);
        // Both lumps must sit in slot 0 before any tick, or the burn check below would not hold.
        assertEquals(2, generator.getItem(0).getCount());

        stage.level.tick(() -> true);
        // A single tick lights exactly one lump, taking the count from 2 to 1.
        assertEquals(1, generator.getItem(0).getCount());
        assertTrue(generator.energy() > 0);
    }
}
