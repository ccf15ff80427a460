/*
 * Builds two redstone-powered crafters and checks that the recipe gate blocks only the gated
 * recipe. The iron block recipe is added to the server's recipe manager first, so the control
 * crafter has a recipe it can make. Both crafters are filled through the crafter helper and placed
 * on either side of one redstone block. A few level ticks let both crafters fire. The test then
 * reads the gated crafter's slots and every item entity in the level.
 */
package me.welbevik.unbound.spectral;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.CrafterBlockEntity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class CrafterGateTest {

    /**
     * J31: two crafters powered by one redstone block: the one holding the grid of the mod's solar cell recipe, which
     * spectral.json gates behind the sun, crafts nothing (SpectralCrafterMixin); the one holding the grid of the host's
     * iron block recipe crafts it.
     */
    @Test
    void j31_aPoweredCrafterSkipsTheGatedRecipe() {
        ServerBench bench = new ServerBench();
        // The stand-in server reads none of the host's own recipes: the iron block's is added.
        bench.server.getRecipeManager().add(new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, Identifier.withDefaultNamespace("iron_block")),
                new ShapedRecipe(Map.of("#", Ingredient.of(Items.IRON_INGOT)), List.of("###", "###", "###"), new ItemStackTemplate(Items.IRON_BLOCK))));
        Item glass = ModItems.OPTICAL_GLASS.get(), wiring = ModItems.WIRING.get(), sheet = ModItems.COPPER_SHEET.get();
        // The gated crafter sits at x=100, and its nine items fill slots 0 to 8 in the order they
        // are passed.
        CrafterBlockEntity gated = crafter(bench, new BlockPos(100, 64, 0), glass, glass, glass, wiring, wiring, wiring, sheet, sheet, sheet);
        // Confirms that the lookup really matches the solar cell recipe, so the later failure to
        // craft comes from the gate and not from a grid that matches nothing.
        assertEquals(ModCommon.id("solar_cell"), bench.level.recipeAccess().getRecipeFor(RecipeType.CRAFTING, gated.asCraftInput(), bench.level)
                .orElseThrow().id().identifier());
        // nCopies gives nine iron ingots, one per slot, which fills every cell of the three "###"
        // rows.
        crafter(bench, new BlockPos(102, 64, 0), Collections.nCopies(9, Items.IRON_INGOT).toArray(Item[]::new));
        // At x=101 the redstone block touches both crafters (x=100 and x=102), so one block powers
        // the two of them at once.
        bench.level.setBlockAndUpdate(new BlockPos(101, 64, 0), Blocks.REDSTONE_BLOCK.defaultBlockState());
        for (int tick = 0; tick < 5; tick++) bench.level.tick(() -> true);
        // Each slot started with one item, so a count still at 1 in slot 0 shows that the gated
        // crafter used up nothing.
        assertEquals(1, gated.getItems().getFirst().getCount());
        // The level's only item entity is one iron block, which means the gated crafter dropped
        // nothing at all.
        assertEquals(List.of(Items.IRON_BLOCK), bench.level.getEntitiesOfClass(ItemEntity.class, AABB.INFINITE)
                .stream().map(item -> item.getItem().getItem()).toList());
    }

    /**
     * Places a crafter and puts a single item into each slot in index order; a grid shorter than
     * nine leaves the remaining slots empty.
     */
    private static CrafterBlockEntity crafter(ServerBench bench, BlockPos pos, Item... grid) {
        bench.level.setBlockAndUpdate(pos, Blocks.CRAFTER.defaultBlockState());
        CrafterBlockEntity crafter = (CrafterBlockEntity) bench.level.getBlockEntity(pos);
        for (int slot = 0; slot < grid.length; slot++) crafter.setItem(slot, new ItemStack(grid[slot]));
        return crafter;
    }
}
