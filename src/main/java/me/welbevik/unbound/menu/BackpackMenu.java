package me.welbevik.unbound.menu;

import me.welbevik.unbound.pack.PackHost;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;

/// A [PanelMenu] that can lock one hotbar slot.
///
/// `value(0) - 1` is the locked hotbar index, or negative when nothing is locked. Clicks on that
/// inventory slot are ignored, and so is any `SWAP` that targets it by its hotbar number.
public class BackpackMenu extends PanelMenu {
    public BackpackMenu(MenuType<?> type, int id, Inventory inventory, Panel panel) {
        super(type, id, inventory, panel);
    }

    @SuppressWarnings("unused") public BackpackMenu(MenuType<?> type, int id, Inventory inventory, PackHost host) {
        super(type, id, inventory, host);
    }

    @Override public void clicked(int slotId, int buttonNum, ContainerInput input, Player player) {
        // A stored value of 0 means nothing is locked, so 3 locks hotbar index 2. Any stored value
        // of 0 or below leaves every slot clickable.
        int locked = value(PackHost.VALUE_LOCK) - 1;
        if (locked >= 0) {
            // Click ids outside the slot list, such as clicks outside the window, skip the slot
            // lookup but still reach the SWAP check below.
            if (slotId >= 0 && slotId < slots.size()) {
                Slot slot = slots.get(slotId);
                if (slot.container == player.getInventory() && slot.getContainerSlot() == locked) return;
            }
            // For SWAP, `buttonNum` is the hotbar number pressed. This blocks moving the locked
            // hotbar item into whatever slot is hovered.
            if (input == ContainerInput.SWAP && buttonNum == locked) return;
        }
        super.clicked(slotId, buttonNum, input, player);
    }
}
