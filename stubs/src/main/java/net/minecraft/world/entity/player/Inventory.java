// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory: a player's 36 slots, with armour and offhand kept on the player.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    private static final EquipmentSlot[] EQUIPMENT = {
        EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD, EquipmentSlot.OFFHAND
    };

    public final Player player;
    private final List<ItemStack> items = new ArrayList<>();
    /**
     * Nothing here changes this, so the selected slot stays 0, unlike Minecraft, where the player
     * picks any hotbar slot from 0 to 8.
     */
    private int selected;

    public Inventory(Player player) {
        this.player = player;
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            items.add(ItemStack.EMPTY);
        }
    }

    public ClientboundContainerSetSlotPacket createInventoryUpdatePacket(int slot) {
        return new ClientboundContainerSetSlotPacket(-2, 0, slot, getItem(slot).copy());
    }

    public int getSelectedSlot() {
        return selected;
    }

    public ItemStack getSelectedItem() {
        return items.get(selected);
    }

    @Override
    public int getContainerSize() {
        return INVENTORY_SIZE + EQUIPMENT.length;
    }

    @Override
    public boolean isEmpty() {
        for (int i = 0; i < getContainerSize(); i++) {
            if (!getItem(i).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        if (slot >= 0 && slot < INVENTORY_SIZE) {
            return items.get(slot);
        }
        if (slot >= INVENTORY_SIZE && slot < getContainerSize()) {
            return player.getItemBySlot(EQUIPMENT[slot - INVENTORY_SIZE]);
        }
        return ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < INVENTORY_SIZE) {
            items.set(slot, stack);
        } else if (slot >= INVENTORY_SIZE && slot < getContainerSize()) {
            player.setItemSlot(EQUIPMENT[slot - INVENTORY_SIZE], stack);
        }
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack here = getItem(slot);
        if (here.isEmpty() || amount <= 0) {
            return ItemStack.EMPTY;
        }
        ItemStack taken = here.split(amount);
        if (here.isEmpty()) {
            setItem(slot, ItemStack.EMPTY);
        }
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack here = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return here;
    }

    public int getFreeSlot() {
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            if (items.get(i).isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * This scans slots 0 to 35 in order, while Minecraft first tries the selected slot and then
     * the offhand.
     */
    public int getSlotWithRemainingSpace(ItemStack stack) {
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            ItemStack here = items.get(i);
            if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)
                    && here.getCount() < Math.min(here.getMaxStackSize(), getMaxStackSize())) {
                return i;
            }
        }
        return -1;
    }

    /// Merges into stacks of the same item, then fills free slots; shrinks `stack` by what went in.
    public boolean add(ItemStack stack) {
        return add(-1, stack);
    }

    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        if (slot >= 0 && slot < INVENTORY_SIZE && items.get(slot).isEmpty()) {
            items.set(slot, stack.copyAndClear());
            return true;
        }
        int before = stack.getCount();
        while (!stack.isEmpty()) {
            int target = getSlotWithRemainingSpace(stack);
            if (target >= 0) {
                ItemStack here = items.get(target);
                int move = Math.min(stack.getCount(), here.getMaxStackSize() - here.getCount());
                here.grow(move);
                stack.shrink(move);
                continue;
            }
            int free = getFreeSlot();
            if (free < 0) {
                break;
            }
            int move = Math.min(stack.getCount(), stack.getMaxStackSize());
            items.set(free, stack.copyWithCount(move));
            stack.shrink(move);
        }
        // When nothing fits, Minecraft clears the stack and reports success for a player with
        // infinite materials; here the call returns false and leaves the stack as it was.
        return stack.getCount() < before;
    }

    public void placeItemBackInInventory(ItemStack stack) {
        placeItemBackInInventory(stack, null);
    }

    /// What does not fit is dropped at the player's feet.
    public void placeItemBackInInventory(ItemStack stack, Prediction prediction) {
        add(stack);
        if (!stack.isEmpty()) {
            player.drop(stack.copyAndClear(), false);
        }
    }

    public boolean contains(ItemStack stack) {
        return hasAnyMatching(here -> ItemStack.isSameItemSameComponents(here, stack));
    }

    public boolean contains(Predicate<ItemStack> test) {
        return hasAnyMatching(test);
    }

    public boolean hasAnyMatching(Predicate<ItemStack> test) {
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack here = getItem(i);
            if (!here.isEmpty() && test.test(here)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setChanged() {
    }

    @Override
    public boolean stillValid(Player viewer) {
        return viewer == player && player.isAlive();
    }

    @Override
    public void clearContent() {
        for (int i = 0; i < getContainerSize(); i++) {
            setItem(i, ItemStack.EMPTY);
        }
    }
}
