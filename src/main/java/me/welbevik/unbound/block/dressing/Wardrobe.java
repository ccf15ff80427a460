/*
 * Presents a player's four suit layer slots as a four-row panel container. Each row maps through
 * SuitLayer.SLOTS to an equipment slot, and every read and write goes straight to the player, so
 * this object keeps no items of its own. Opening tells the table it is in use, while closing
 * leaves that to the table's own tick. value() works out panel figures from the worn torso on each
 * call, and pressed() handles the wear-all and take-all buttons.
 */
package me.welbevik.unbound.block.dressing;

import me.welbevik.unbound.item.SuitItem;
import me.welbevik.unbound.life.Suit;
import me.welbevik.unbound.life.SuitLayer;
import me.welbevik.unbound.menu.Panel;
import me.welbevik.unbound.menu.PanelHost;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * A {@link PanelHost} that exposes the player's four suit layer slots through a
 * dressing table. Slots are read from and written to the player directly.
 */
public final class Wardrobe implements PanelHost {

    /**
     * The wearer; also the only viewer stillValid accepts and the only player whose button presses
     * count.
     */
    private final ServerPlayer player;
    /**
     * The table checks each player's open menu and compares table() with itself to tell whether it
     * is in use.
     */
    private final DressingTableBlockEntity table;

    public Wardrobe(ServerPlayer player, DressingTableBlockEntity table) {
        this.player = player;
        this.table = table;
    }

    public DressingTableBlockEntity table() {
        return table;
    }

    private static EquipmentSlot slot(int row) {
        return SuitLayer.SLOTS.get(row);
    }

    @Override
    public int getContainerSize() {
        return 4;
    }

    @Override
    public boolean isEmpty() {
        return !SuitLayer.any(player);
    }

    @Override
    public ItemStack getItem(int row) {
        return SuitLayer.get(player, slot(row));
    }

    @Override
    public ItemStack removeItem(int row, int amount) {
        ItemStack taken = getItem(row);
        // An empty row, or an amount of zero or less, takes nothing; otherwise the whole piece
        // comes off, since each row holds one.
        if (taken.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        SuitLayer.set(player, slot(row), ItemStack.EMPTY);
        // Plays the take-off sound; removeItemNoUpdate clears the row without any sound.
        SuitLayer.sound(player, false);
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int row) {
        ItemStack taken = getItem(row);
        SuitLayer.set(player, slot(row), ItemStack.EMPTY);
        return taken;
    }

    @Override
    public void setItem(int row, ItemStack stack) {
        ItemStack previous = getItem(row);
        SuitLayer.set(player, slot(row), stack.isEmpty() ? ItemStack.EMPTY : stack);
        // The put-on sound plays only when the item or its components change, so writing back the
        // same piece is silent.
        if (!stack.isEmpty() && !ItemStack.isSameItemSameComponents(previous, stack)) {
            SuitLayer.sound(player, true);
        } else if (stack.isEmpty() && previous != ItemStack.EMPTY) {
            SuitLayer.sound(player, false);
        }
    }

    @Override
    public int getMaxStackSize() {
        return 1;
    }

    @Override
    public boolean canPlaceItem(int row, ItemStack stack) {
        return SuitLayer.fits(slot(row), stack);
    }

    @Override
    public void setChanged() {
    }

    @Override
    public boolean stillValid(Player viewer) {
        // Needs the wearer as viewer, a table that still exists, and the vanilla block-entity
        // reach check to pass.
        return viewer == player && !table.isRemoved() && Container.stillValidBlockEntity(table, viewer);
    }

    @Override
    public void startOpen(ContainerUser user) {
        table.opened();
    }

    @Override
    public @Nullable String opening() {
        return null;
    }

    @Override
    public void stopOpen(ContainerUser user) {
        // Does nothing here; the table's periodic tick clears its in-use state once no player has
        // its wardrobe open.
        table.closed();
    }

    @Override
    public void clearContent() {}

    @Override
    public Panel panel() {
        return DressingPanel.PANEL;
    }

    @Override
    public Component title() {
        return table.getBlockState().getBlock().getName();
    }

    /**
     * Panel values, read afresh on each call. Oxygen and charge figures come from the
     * worn torso.
     */
    @Override
    public int value(int key) {
        // Without a tank, held oxygen and charge read 0, capacities read 1, and both shares read
        // 0.
        ItemStack torso = Suit.torso(player);
        boolean tank = Suit.hasTank(torso);
        // Keys 1 to 4 report one row each, at key minus 1; for example, key 2 is 1 when row 1
        // holds a piece.
        if (key >= 1 && key < 1 + 4) return getItem(key - 1).isEmpty() ? 0 : 1;
        switch (key) {
            case DressingPanel.OXYGEN -> { return tank ? Suit.oxygen(torso) : 0; }
            case DressingPanel.TANK -> { return tank ? Suit.tank(torso) : 1; }
            case DressingPanel.CHARGE -> { return tank ? Suit.charge(torso) : 0; }
            case DressingPanel.CELLS -> { return tank ? Suit.cells(torso) : 1; }
            case DressingPanel.HAS_TORSO -> { return tank ? 1 : 0; }
            case DressingPanel.CAN_WEAR -> { return wearable() >= 0 ? 1 : 0; }
            case DressingPanel.CAN_TAKE -> { return SuitLayer.any(player) ? 1 : 0; }
            // Integer percentage with the capacity floored at 1; for example, 37 oxygen in a 150
            // tank gives 3700 / 150 = 24.
            case DressingPanel.OXYGEN_SHARE -> { return tank ? Suit.oxygen(torso) * 100 / Math.max(1, Suit.tank(torso)) : 0; }
            case DressingPanel.CHARGE_SHARE -> { return tank ? Suit.charge(torso) * 100 / Math.max(1, Suit.cells(torso)) : 0; }
            case DressingPanel.STATE -> {
                // A whole suit is checked first, so PARTLY means some pieces are worn but not a
                // whole suit.
                if (Suit.worn(player)) return DressingPanel.WHOLE;
                if (SuitLayer.any(player)) return DressingPanel.PARTLY;
                return DressingPanel.BARE;
            }
            default -> { return 0; }
        }
    }

    /** Index of the first inventory slot holding a piece that fits an empty layer slot, or -1. */
    private int wearable() {
        Inventory inventory = player.getInventory();
        // Inventory indices are scanned in order, and each one is tried against every empty row,
        // so the lowest matching index wins.
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) {
            ItemStack held = inventory.getItem(i);
            for (int slot = 0; slot < 4; slot++) {
                if (getItem(slot).isEmpty() && SuitLayer.fits(slot(slot), held)) return i;
            }
        }
        return -1;
    }

    @Override
    public void pressed(ServerPlayer watcher, int button) {
        // Presses from anyone other than the wearer are ignored.
        if (watcher != player) return;
        boolean done = false;
        if (button == DressingPanel.WEAR_ALL) {
            // Repeat until no inventory piece fits an empty layer slot.
            for (int inv = wearable(); inv >= 0; inv = wearable()) {
                // Takes a single item out of the matched inventory slot.
                ItemStack step = player.getInventory().removeItem(inv, 1);
                // The layer comes from the item's own slot rather than from the row that matched
                // in wearable().
                EquipmentSlot slot = ((SuitItem) step.getItem()).slot();
                SuitLayer.set(player, slot, step);
                done = true;
            }
            // One put-on sound for the whole batch, not one per piece.
            if (done) SuitLayer.sound(player, true);
        } else if (button == DressingPanel.TAKE_ALL) {
            for (int row = 0; row < 4; row++) {
                ItemStack loose = getItem(row);
                // A piece stays worn when the inventory can't take all of it.
                if (!loose.isEmpty() && player.getInventory().add(loose)) {
                    SuitLayer.set(player, slot(row), ItemStack.EMPTY);
                    done = true;
                }
            }
            if (done) SuitLayer.sound(player, false);
        }
        // Sends the changed slots to the client straight away, and only if something moved.
        if (done) player.containerMenu.broadcastChanges();
    }
}
