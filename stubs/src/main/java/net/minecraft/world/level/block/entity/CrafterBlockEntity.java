// Stand-in for Minecraft's net.minecraft.world.level.block.entity.CrafterBlockEntity: the crafter's 3x3 grid of items.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Minecraft's, this is no container and has no disabled slots or triggered state.
 */
public class CrafterBlockEntity extends BlockEntity {
    private final NonNullList<ItemStack> items = NonNullList.withSize(9, ItemStack.EMPTY);

    public CrafterBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.CRAFTER, pos, state);
    }

    public NonNullList<ItemStack> getItems() {
        return items;
    }

    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        setChanged();
    }

    public CraftingInput asCraftInput() {
        return CraftingInput.of(3, 3, items);
    }
}
