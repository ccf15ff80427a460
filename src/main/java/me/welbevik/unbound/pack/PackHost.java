/*
 * An open pack as a container with the room slots followed by CARDS card slots. It is filled from
 * the pack stack through Packs.read, and every later change is written back through Packs.write,
 * but only while the same stack is still in the place it was opened from. Once the pack has moved,
 * removals are refused. It also feeds a panel with numeric values and handles a sort intent that
 * rebuilds the room slots. The loading flag keeps writes from happening during bulk fills.
 */
package me.welbevik.unbound.pack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import me.welbevik.unbound.life.SuitModule;
import me.welbevik.unbound.menu.Panel;
import me.welbevik.unbound.menu.PanelHost;
import me.welbevik.unbound.registry.ModComponents;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

/** The open pack as a container: room slots followed by card slots. */
public final class PackHost extends SimpleContainer implements PanelHost {

    // indices for value(int)
    public static final int VALUE_LOCK = 0;       // inventory index of the pack, +1; 0 = not in the inventory
    public static final int VALUE_MARK = 1;
    public static final int VALUE_OXYGEN = 2;
    public static final int VALUE_OXYGEN_MAX = 3;
    public static final int VALUE_CHARGE = 4;
    public static final int VALUE_CHARGE_MAX = 5;
    public static final int VALUE_HAS_OXYGEN = 6;
    public static final int VALUE_HAS_CHARGE = 7;
    /**
     * VALUES is the number of value indices, 0 through 7.
     */
    public static final int VALUES = 8;

    // intents for pressed(ServerPlayer, int)
    /** Merge the room slots into full stacks and sort them. */
    public static final int PRESS_SORT = 1;

    private final ServerPlayer player;
    /** The pack itself. */
    private final ItemStack stack;
    private final BackpackItem item;
    /** Inventory slot the pack sat in when opened, or negative when it is in the pack slot. */
    private final int place;
    /**
     * True while slots are filled in bulk, so that setChanged does not write the pack once per
     * slot.
     */
    private boolean loading;

    PackHost(ServerPlayer player, ItemStack stack, int place) {
        // The container size is room slots plus CARDS, so a 27-slot pack gets 31 slots. The stack
        // must hold a BackpackItem, or the cast throws.
        super(((BackpackItem) stack.getItem()).slots() + BackpackItem.CARDS);
        this.player = player;
        this.stack = stack;
        this.item = (BackpackItem) stack.getItem();
        this.place = place;

        loading = true;
        NonNullList<ItemStack> items = Packs.read(stack);
        // Only stored entries that fit are copied. Extra stored items are ignored, and if fewer
        // are stored, the remaining slots stay empty.
        for (int i = 0; i < items.size() && i < getContainerSize(); i++) {
            setItem(i, items.get(i));
        }
        loading = false;
    }

    public ItemStack stack() {
        return stack;
    }

    /** The pack must still be where it was opened. */
    public boolean valid() {
        if (stack.isEmpty()) {
            return false;
        }

        // The pack is compared by identity, so an equal copy in the same slot does not count. A
        // negative place checks the pack slot instead.
        return place >= 0
                ? player.getInventory().getItem(place) == stack
                : Packs.inSlot(player) == stack;
    }

    @Override
    public void setChanged() {
        super.setChanged();
        // Edits made after the pack has moved are never written onto it.
        if (!loading && valid()) {
            Packs.write(stack, getItems());
        }
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        // nothing can be taken once the pack has moved
        return valid() ? super.removeItem(slot, count) : ItemStack.EMPTY;
    }

    /**
     * Applies the same moved-pack rule to removal without update.
     */
    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return valid() ? super.removeItemNoUpdate(slot) : ItemStack.EMPTY;
    }

    @Override
    public void stopOpen(ContainerUser user) {
        super.stopOpen(user);
        Packs.closed(player, this);
    }

    @Override
    public boolean stillValid(Player player) {
        return player == this.player && valid();
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Card slots are numbered from item.slots(), and only the first mark().slots() of them
        // accept cards. For example, with 27 room slots and a mark allowing 2, slots 27 and 28
        // take cards and slots 29 and 30 take nothing.
        return slot < item.slots()
                ? Packs.fits(stack)
                : slot - item.slots() < item.mark().slots() && Packs.card(stack);
    }

    @Override
    public Panel panel() {
        return Packs.panel(item.mark());
    }

    @Override
    public int value(int index) {
        // Tanks and cells are counted on every call, whatever the index.
        int tanks = Packs.count(getItems(), item, SuitModule.TANK);
        int cells = Packs.count(getItems(), item, SuitModule.CELL);

        return switch (index) {
            // A pack slot place of -1 reports 0, and the off-hand slot 40 reports 41.
            case VALUE_LOCK -> place + 1;
            case VALUE_MARK -> item.mark().number();
            case VALUE_OXYGEN -> stack.getOrDefault(ModComponents.OXYGEN.get(), 0);
            // Capacity is the number of tanks times the oxygen each tank holds.
            case VALUE_OXYGEN_MAX -> tanks * SuitModule.TANK.oxygen();
            case VALUE_CHARGE -> stack.getOrDefault(ModComponents.CHARGE.get(), 0);
            case VALUE_CHARGE_MAX -> cells * SuitModule.CELL.charge();
            case VALUE_HAS_OXYGEN -> tanks > 0 ? 1 : 0;
            case VALUE_HAS_CHARGE -> cells > 0 ? 1 : 0;
            // Unknown indices read as 0.
            default -> 0;
        };
    }

    @Override
    public void pressed(ServerPlayer player, int intent) {
        if (intent != PRESS_SORT || !valid()) {
            return;
        }

        // room slots only: merge into full stacks, then refill from the left sorted by item id,
        // larger stacks first
        List<ItemStack> all = new ArrayList<>();
        for (int slot = 0; slot < item.slots(); slot++) {
            ItemStack held = getItem(slot);
            if (held.isEmpty()) {
                continue;
            }

            // top up earlier stacks of the same item first
            for (ItemStack other : all) {
                if (held.isEmpty()) {
                    break;
                }

                if (ItemStack.isSameItemSameComponents(other, held)
                        && other.getCount() < other.getMaxStackSize()) {
                    int room = Math.min(held.getCount(), other.getMaxStackSize() - other.getCount());
                    other.grow(room);
                    held.shrink(room);
                }
            }

            if (!held.isEmpty()) {
                // A copy is added so that the collected stacks stay independent of the slot
                // stacks, which are shrunk while merging.
                all.add(held.copy());
            }
        }

        // The sort orders stacks by registry id string, and negating the count puts larger stacks
        // first within the same item.
        all.sort(Comparator
                .comparing((ItemStack s) ->
                        BuiltInRegistries.ITEM.getKey(s.getItem()).toString())
                .thenComparing(s -> -s.getCount()));

        // Loading is held during the refill so that setChanged writes the pack once, after every
        // slot is set. Slots past the sorted list are cleared, and card slots are left untouched.
        loading = true;
        for (int slot = 0; slot < item.slots(); slot++) {
            setItem(slot, slot < all.size() ? all.get(slot) : ItemStack.EMPTY);
        }
        loading = false;
        setChanged();
    }

    @Override
    public Component title() {
        // The container title is the pack's hover name.
        return stack.getHoverName();
    }

    /** The given items as container contents. */
    static ItemContainerContents contents(List<ItemStack> items) {
        return ItemContainerContents.fromItems(items);
    }

    /**
     * Stores the items on the pack as its CONTAINER data component.
     */
    static void store(ItemStack pack, List<ItemStack> items) {
        pack.set(DataComponents.CONTAINER, contents(items));
    }
}
