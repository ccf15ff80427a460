package me.welbevik.unbound.spectral;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.network.ServerBench;
import me.welbevik.unbound.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.CrafterBlockEntity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class CrafterGateTest {

    /**
     * J31: two crafters powered by one redstone block: the one holding the grid of the recipe spectral.json gates behind
     * the sun (solar_cell) crafts nothing (SpectralCrafterMixin); the one holding an ungated recipe's grid crafts it.
     */
    @Test
    void j31_aPoweredCrafterSkipsTheGatedRecipe() {
        ServerBench bench = new ServerBench();
        // The mod ships no crafting recipe: the server gets two, the gated one under the id spectral.json names.
        bench.server.getRecipeManager().add(recipe("solar_cell", ModItems.OPTICAL_GLASS.get(), ModItems.SOLAR_CELL.get()));
        bench.server.getRecipeManager().add(recipe("lens_blank", ModItems.GLASS_BLEND.get(), ModItems.LENS_BLANK.get()));
        CrafterBlockEntity gated = crafter(bench, new BlockPos(100, 64, 0), ModItems.OPTICAL_GLASS.get());
        crafter(bench, new BlockPos(102, 64, 0), ModItems.GLASS_BLEND.get());
        bench.level.setBlockAndUpdate(new BlockPos(101, 64, 0), Blocks.REDSTONE_BLOCK.defaultBlockState());
        for (int tick = 0; tick < 5; tick++) bench.level.tick(() -> true);
        assertEquals(1, gated.getItems().getFirst().getCount());
        assertEquals(List.of(ModItems.LENS_BLANK.get()), bench.level.getEntitiesOfClass(ItemEntity.class, AABB.INFINITE)
                .stream().map(item -> item.getItem().getItem()).toList());
    }

    private static RecipeHolder<ShapedRecipe> recipe(String id, Item from, Item result) {
        List<Optional<Ingredient>> grid = new ArrayList<>(Collections.nCopies(9, Optional.<Ingredient>empty()));
        grid.set(0, Optional.of(Ingredient.of(from)));
        return new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, ModCommon.id(id)), new ShapedRecipe(3, 3, grid, new ItemStackTemplate(result)));
    }

    private static CrafterBlockEntity crafter(ServerBench bench, BlockPos pos, Item item) {
        bench.level.setBlockAndUpdate(pos, Blocks.CRAFTER.defaultBlockState());
        CrafterBlockEntity crafter = (CrafterBlockEntity) bench.level.getBlockEntity(pos);
        crafter.setItem(0, new ItemStack(item));
        return crafter;
    }
}
