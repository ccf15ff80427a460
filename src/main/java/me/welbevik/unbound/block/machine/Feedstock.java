/*
 * Maps an item stack to the fuel it refines into and how many feed units it is worth, and gives
 * the units one canister of each fuel consumes.
 */
package me.welbevik.unbound.block.machine;

import me.welbevik.unbound.registry.ModBlocks;
import me.welbevik.unbound.rocket.Fuel;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

public record Feedstock(Fuel fuel, int units) {

    public static int perCanister(Fuel fuel) {
        // Chemical needs 2 units per canister and every other fuel 4, so a coal block's 9 units
        // cover four chemical canisters with 1 unit left over.
        return fuel == Fuel.CHEMICAL ? 2 : 4;
    }

    /**
     * Returns null for anything that is not feed; callers treat null as a rejected item.
     */
    public static @Nullable Feedstock of(ItemStack stack) {
        if (stack.is(Items.COAL) || stack.is(Items.CHARCOAL)) {
            return new Feedstock(Fuel.CHEMICAL, 1);
        }
        if (stack.is(Items.COAL_BLOCK)) {
            return new Feedstock(Fuel.CHEMICAL, 9);
        }
        if (stack.is(ModBlocks.MOON_REGOLITH.get().asItem())) {
            return new Feedstock(Fuel.HELIUM, 1);
        }
        if (stack.is(ModBlocks.JUPITER_HAZE.get().asItem())
                || stack.is(ModBlocks.SATURN_HAZE.get().asItem())
                || stack.is(ModBlocks.URANUS_HAZE.get().asItem())
                || stack.is(ModBlocks.NEPTUNE_HAZE.get().asItem())) {
            return new Feedstock(Fuel.HELIUM, 2);
        }
        return null;
    }
}
