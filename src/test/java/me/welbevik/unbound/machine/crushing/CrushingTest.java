package me.welbevik.unbound.machine.crushing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.machine.Kind;
import me.welbevik.unbound.machine.Mark;
import me.welbevik.unbound.machine.device.CrusherBlockEntity;
import me.welbevik.unbound.menu.PanelMenu;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.registry.ModBlocks;
import me.welbevik.unbound.registry.ModOrbital;
import me.welbevik.unbound.space.station.own.Forging;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class CrushingTest {

    /**
     * J34 crushing and J40 forge on a server with no client in it: the server's own recipes (its data pack,
     * data/unbound/recipe) give its crusher the lens crystal, shift-clicked in from its panel and ground to optical
     * glass, while a seed stays in the pocket; and its zero-g forge the osmiridium plate.
     */
    @Test
    void j34_theServersRecipesFeedItsCrusherAndForge() {
        ServerBench stage = new ServerBench();
        BlockPos pos = new BlockPos(1, 0, 1);
        stage.level.setBlockAndUpdate(pos, ModBlocks.device(Kind.CRUSHER, Mark.MK1).get().defaultBlockState());
        CrusherBlockEntity crusher = (CrusherBlockEntity) stage.level.getBlockEntity(pos);
        stage.player.getInventory().setItem(0, new ItemStack(item("lens_crystal"), 2));
        stage.player.getInventory().setItem(1, new ItemStack(ModOrbital.SEED.get()));
        stage.player.gameMode.useItemOn(stage.player, stage.level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        PanelMenu panel = assertInstanceOf(PanelMenu.class, stage.player.containerMenu);
        // the hotbar follows the panel's slots and the inventory's 27
        int hotbar = panel.panel().spots().size() + 27;
        panel.clicked(hotbar, 0, ContainerInput.QUICK_MOVE, stage.player);
        panel.clicked(hotbar + 1, 0, ContainerInput.QUICK_MOVE, stage.player);
        assertEquals(2, crusher.getItem(0).getCount());
        assertEquals(ModOrbital.SEED.get(), stage.player.getInventory().getItem(1).getItem());

        crusher.give(crusher.capacity());
        for (int tick = 0; tick < Crushing.TIME; tick++) stage.level.tick(() -> true);
        assertEquals(new ItemStack(item("optical_glass")).getItem(), crusher.getItem(1).getItem());
        assertEquals(1, crusher.getItem(0).getCount());
        assertEquals(ModOrbital.GOODS.get("osmiridium_plate").get(), Forging.all().getFirst().recipe().output().getItem());
    }

    private static Item item(String id) {
        return BuiltInRegistries.ITEM.getValue(ModCommon.id(id));
    }
}
