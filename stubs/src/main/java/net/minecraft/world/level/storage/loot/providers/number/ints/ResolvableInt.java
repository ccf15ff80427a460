// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.providers.number.ints.ResolvableInt: an int worked out for a loot context.
package net.minecraft.world.level.storage.loot.providers.number.ints;

import java.util.function.Function;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

@FunctionalInterface
public interface ResolvableInt {
    int resolve(LootContext context);

    /** The value the item's component gives, or the fallback when the item has no such component. */
    static <T> int getFromItem(ItemStack stack, DataComponentType<T> type, Function<T, ResolvableInt> value,
            LootContext context, int fallback) {
        T component = stack.get(type);
        return component == null ? fallback : value.apply(component).resolve(context);
    }

    record Constant(int value) implements ResolvableInt {
        @Override
        public int resolve(LootContext context) {
            return value;
        }
    }
}
