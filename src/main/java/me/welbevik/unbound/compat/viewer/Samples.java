/*
 * Handles a client request to put one sample item into an empty slot of a mail station the player
 * has open. After checking that the open menu matches the payload, the slot is among the first
 * five and it is empty, it gives a fresh copy to players with infinite materials. Otherwise it
 * moves one item from the first matching inventory slot, or sends a denial notice when there is
 * none.
 */
package me.welbevik.unbound.compat.viewer;

import me.welbevik.unbound.machine.mail.MailStationBlockEntity;
import me.welbevik.unbound.menu.PanelMenu;
import me.welbevik.unbound.network.ViewerSamplePayload;
import me.welbevik.unbound.notice.Notice;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class Samples {

    private Samples() {
    }

    public static void place(ServerPlayer sender, ViewerSamplePayload p) {
        if (!(sender.containerMenu instanceof PanelMenu menu) || menu.containerId != p.containerId()
                || !(menu.host() instanceof MailStationBlockEntity station) || !menu.stillValid(sender)) {
            return;
        }
        int slot = p.slot();
        ItemStack wanted = p.sample();
        // Only slots 0 to 4 are accepted, and a filled slot is never replaced.
        if (slot < 0 || slot >= 5 || wanted.isEmpty() || !station.getItem(slot).isEmpty()) {
            return;
        }
        if (sender.hasInfiniteMaterials()) {
            station.setItem(slot, new ItemStack(wanted.getItem()));
            return;
        }
        Inventory inventory = sender.getInventory();
        for (int s = 0; s < inventory.getContainerSize(); s++) {
            ItemStack have = inventory.getItem(s);
            // Matching goes by item only and ignores components; split(1) takes one item out of
            // the inventory stack.
            if (have.is(wanted.getItem())) {
                station.setItem(slot, have.split(1));
                inventory.setChanged();
                return;
            }
        }
        Notice.send(sender, Notice.Kind.DENY, Component.translatable("viewer.unbound.sample.none", wanted.getHoverName()));
    }
}
