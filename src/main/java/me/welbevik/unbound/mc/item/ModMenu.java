package me.welbevik.unbound.mc.item;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;

import org.jspecify.annotations.Nullable;

/** Base menu with a helper for laying out the player inventory. */
public abstract class ModMenu extends AbstractContainerMenu {

    protected ModMenu(@Nullable MenuType<?> type, int id) {
        super(type, id);
    }

    /** Three main inventory rows, then the hotbar 58 pixels below the top row; slots are 18 pixels apart. */
    protected void addStandardInventorySlots(Container inventory, int leftX, int topY) {
        // Main rows use inventory indices 9 to 35. For example, row 1, column 0 is index 18, drawn
        // at (leftX, topY + 18).
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                this.addSlot(
                        new Slot(inventory, column + (row + 1) * 9, leftX + column * 9 * 2, topY + row * 9 * 2));
            }
        }

        // Hotbar indices 0 to 8 are added after the main rows, so menu slot order runs main rows
        // first, then hotbar.
        for (int column = 0; column < 9; column++) {
            this.addSlot(new Slot(inventory, column, leftX + column * 9 * 2, topY + 58));
        }
    }
}
