/*
 * Checks that pressing the switch button on an empty MK1 fuel depot's panel changes its fuel kind.
 * The test places the depot, then opens its PanelMenu with an empty-handed right click on its top
 * face. It then presses the button through the menu's clickMenuButton with the depot's own SWITCH
 * id and reads the kind back through value.
 */
package me.welbevik.unbound.machine.fuel;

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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class FuelDepotTest {

    /** J34 fluids: an empty depot's panel switch, pressed, turns its fuel kind to the next. */
    @Test
    void j34_theEmptyDepotsSwitchTurnsItsKind() {
        ServerBench stage = new ServerBench();
        BlockPos pos = new BlockPos(1, 0, 1);
        stage.level.setBlockAndUpdate(pos, ModBlocks.device(Kind.FUEL_DEPOT, Mark.MK1).get().defaultBlockState());
        // The cast relies on the MK1 fuel depot block creating a FuelDepotBlockEntity when
        // setBlockAndUpdate places it.
        FuelDepotBlockEntity depot = (FuelDepotBlockEntity) stage.level.getBlockEntity(pos);
        stage.player.gameMode.useItemOn(stage.player, stage.level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        PanelMenu panel = assertInstanceOf(PanelMenu.class, stage.player.containerMenu);

        // clickMenuButton must return true, meaning the menu accepted SWITCH as a button of this
        // host.
        assertTrue(panel.clickMenuButton(stage.player, FuelDepotBlockEntity.SWITCH));
        // After one press on the empty depot, VALUE_KIND reads 1.
        assertEquals(1, depot.value(FuelDepotBlockEntity.VALUE_KIND));
    }
}
