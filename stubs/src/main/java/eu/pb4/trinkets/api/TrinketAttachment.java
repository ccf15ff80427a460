// Stand-in for Trinkets' eu.pb4.trinkets.api.TrinketAttachment: the stacks an entity wears in its trinket slots.
package eu.pb4.trinkets.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;

public class TrinketAttachment {
    private final Map<SlotReference, ItemStack> stacks = new LinkedHashMap<>();

    public void forEach(BiConsumer<SlotReference, ItemStack> consumer) {
        stacks.forEach(consumer);
    }

    // As the slot's screen does: a slot takes only what its tag (trinkets:<group>/<slot>) lists; false when refused.
    public boolean setStack(SlotReference slot, ItemStack stack) {
        if (!stack.isEmpty() && !stack.is(TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("trinkets", slot.group() + "/" + slot.name())))) {
            return false;
        }
        stacks.put(slot, stack);
        return true;
    }
}
