// Stand-in for Trinkets' eu.pb4.trinkets.api.TrinketAttachment: the stacks an entity wears in its trinket slots.
package eu.pb4.trinkets.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.world.item.ItemStack;

public class TrinketAttachment {
    private final Map<SlotReference, ItemStack> stacks = new LinkedHashMap<>();

    public void forEach(BiConsumer<SlotReference, ItemStack> consumer) {
        stacks.forEach(consumer);
    }
}
