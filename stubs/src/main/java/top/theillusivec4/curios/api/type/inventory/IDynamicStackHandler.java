// Stand-in for Curios' top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler: the stacks in a curio slot type.
package top.theillusivec4.curios.api.type.inventory;

import java.util.Arrays;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class IDynamicStackHandler {
    private final TagKey<Item> valid;
    private final ItemStack[] stacks;

    public IDynamicStackHandler(String identifier, int size) {
        valid = TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("curios", identifier));
        stacks = new ItemStack[size];
        Arrays.fill(stacks, ItemStack.EMPTY);
    }

    public int getSlots() {
        return stacks.length;
    }

    public ItemStack getStackInSlot(int slot) {
        return stacks[slot];
    }

    // As the slot's screen does: a slot takes only what its tag (curios:<identifier>) lists.
    public void setStackInSlot(int slot, ItemStack stack) {
        if (stack.isEmpty() || stack.is(valid)) stacks[slot] = stack;
    }
}
