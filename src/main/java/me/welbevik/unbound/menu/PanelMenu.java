package me.welbevik.unbound.menu;

import java.util.List;
import java.util.Locale;

import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/// Generic `AbstractContainerMenu` for Console-style panel GUIs — one menu, many panels.
///
/// On the client the menu has no [PanelHost]: its items and values live in a [SimpleContainer]
/// and a [SimpleContainerData] sized from the [Panel].
public class PanelMenu extends AbstractContainerMenu {

    /// Lang prefix for the console-wide slot keys.
    public static final String SLOT = "gui.unbound.slot.";

    private final Panel panel;
    private final Container items;
    private final ContainerData data;
    private final @Nullable PanelHost host; // null on the client (puppet) side

    // Client side: no PanelHost — storage is sized from `panel`.
    public PanelMenu(MenuType<?> type, int containerId, Inventory inventory, Panel panel) {
        // Each value crosses as two 16-bit halves, so 3 values need 6 data slots.
        this(type, containerId, inventory, panel, new SimpleContainer(panel.slotCount()),
                new SimpleContainerData(panel.valueCount() * 2), null);
    }


    private PanelMenu(MenuType<?> type, int containerId, Inventory inventory, Panel panel,
                      Container items, ContainerData data, @Nullable PanelHost host) {
        super(type, containerId);
        this.panel = panel;
        this.items = items;
        this.data = data;
        this.host = host;

        // This throws when the container holds fewer than `slotCount()` items, because a
        // [Panel.Spot] index would fall outside it.
        checkContainerSize(items, panel.slotCount());
        items.startOpen(inventory.player);

        // Panel slots go first, so menu indices below `spots().size()` are panel slots.
        // [#quickMoveStack] relies on that order, with the player inventory after them.
        for (Panel.Spot spot : panel.spots())
            addSlot(new PanelSlot(spot));

        addStandardInventorySlots(inventory, 0, 0);
        addDataSlots(data);
    }

    // Server side: pull items + data from the host.
    protected PanelMenu(MenuType<?> type, int containerId, Inventory inventory, PanelHost host) {
        // The host is both the item container and the value source.
        this(type, containerId, inventory, host.panel(), host, new Halves(host, inventory.player), host);
    }

    /// Opens `host`'s panel for `player`. When it opened and the host names an opening sound, the
    /// sound plays at the block, or at the player when the host isn't a block entity.
    public static void open(ServerPlayer player, PanelHost host, MenuType<PanelMenu> type) {
        // Each opening builds a fresh [Halves] bound to the player who opened it. `isPresent()` is
        // false when the menu did not open.
        boolean opened = player.openMenu(new SimpleMenuProvider((id, inv, p) -> new PanelMenu(
                type, id, inv, host.panel(), host, new Halves(host, inv.player), host), host.title())).isPresent();
        String sound = host.opening();
        if (opened && sound != null) {
            Vec3 at = host instanceof BlockEntity be ? Vec3.atCenterOf(be.getBlockPos()) : player.position();
            // A null player means the sound goes to everyone nearby, including the opener.
            player.level().playSound(null, at.x, at.y, at.z, ModSounds.of(sound), SoundSource.BLOCKS, 0.5f, 1.5f);
        }
    }

    public Panel panel() { return panel; }
    @Nullable public PanelHost host() { return host; }

    /// Read a synced value, reassembled from its two ContainerData halves (low, then high).
    /// Returns 0 for `index < 0 || index >= panel.valueCount()`.
    public int value(int index) {
        if (index < 0 || index >= panel.valueCount()) return 0;
        // The mask undoes the sign extension from the `(short)` in [Halves]. For example, 70000
        // arrives as 4464 and 1, and 4464 | 1 << 16 gives back 70000. -1 arrives as two -1 halves
        // and reassembles to -1.
        int low = data.get(index * 2) & 0xFFFF;
        int high = data.get(index * 2 + 1) & 0xFFFF;
        return low | (high << 16);
    }

    /// Whether `gate` is open: always for [Panel#ALWAYS], otherwise once its value reaches `whenZero`.
    public boolean passes(int gate, int whenZero) {
        // The gate index is looked up through [#value], so an out-of-range gate reads 0.
        return gate == Panel.ALWAYS || value(gate) >= whenZero;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Only the server acts, because the client has no host. The id must match a declared pill
        // whose gate value reads at least 1.
        if (host != null && player instanceof ServerPlayer sp
                && panel.presses().stream().anyMatch(p -> p.id() == id && passes(p.gate(), 1))) {
            host.pressed(sp, id);
            return true;
        }
        return false;
    }

    @Override
    public boolean stillValid(Player player) {
        return items.stillValid(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Indices below `boxCount` are panel slots. Everything after them belongs to the player
        // inventory.
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;

        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();

        int boxCount = panel.spots().size();
        if (index < boxCount) {
            // Container → player inventory.
            if (!moveItemStackTo(stack, boxCount, slots.size(), true)) return ItemStack.EMPTY;
        } else {
            // Player → container.
            if (!moveItemStackTo(stack, 0, boxCount, false)) return ItemStack.EMPTY;
        }

        // A fully moved stack empties the source slot through `setByPlayer`.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        // Returning a non-empty copy lets the vanilla shift-click loop try again with any
        // remainder. EMPTY stops the loop.
        return original;
    }

    /// Moves through [RuledSlot#move], which respects each slot's rule while merging.
    @Override protected boolean moveItemStackTo(ItemStack carried, int start, int end, boolean backward) {
        // Every merge here checks `mayPlace`, so shift-moves cannot slip past a slot rule.
        return RuledSlot.move(slots, carried, start, end, backward);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        items.stopOpen(player);
    }

    /// A slot laid out by a [Panel.Spot], obeying its rule, gate and stack limit.
    public final class PanelSlot extends Slot implements RuledSlot {

        private final Panel.Spot spot;

        private PanelSlot(Panel.Spot spot) {
            super(items, spot.index(), 0, 0);
            this.spot = spot;
        }

        public Panel.Spot spot() { return spot; }

        private boolean witness() { return spot.look() == Panel.Look.MODULE; }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return refusal(stack) == null;
        }

        @Override
        public @Nullable Component refusal(ItemStack stack) {
            // The lower-cased look name, so CARGO becomes "cargo".
            String kind = spot.look().name().toLowerCase(Locale.ROOT);
            // The order matters. MODULE slots refuse everything, even stacks their `accepts` would
            // pass, then output, closed and wrong-item checks follow.
            if (witness())
                return Component.translatable(RuledSlot.first(
                        panel.key("witness"), SLOT + "witness"));
            if (spot.look() == Panel.Look.OUTPUT || spot.accepts() == Panel.TAKE_ONLY)
                return Component.translatable("gui.unbound.slot.output");
            if (!isActive())
                return Component.translatable(RuledSlot.first(
                        panel.key("closed." + spot.index()), panel.key("closed." + kind), SLOT + "closed."
                                + kind, SLOT + "closed"), spot.open());
            if (spot.accepts().test(stack)) return null;
            return Component.translatable(RuledSlot.first(
                    panel.key("wrong." + spot.index()), panel.key("wrong." + kind),
                    SLOT + "wrong"), stack.getHoverName());
        }

        /// The first hint that has a translation: this slot of this panel, this panel's kind of
        /// slot, then the console-wide kind.
        @Override
        public @Nullable Component help() {
            String kind = "hint." + spot.look().name().toLowerCase(Locale.ROOT);
            Language language = Language.getInstance();
            // For panel "reactor" and CARGO spot 2, this tries "gui.unbound.reactor.hint.cargo.2",
            // then "gui.unbound.reactor.hint.cargo", then "gui.unbound.console.hint.cargo".
            for (String candidate : List.of(panel.key(kind + "." + spot.index()), panel.key(kind), Panel.common(kind)))
                if (language.has(candidate)) return Component.translatable(candidate);
            return null;
        }

        // Module slots keep their item in place.
        @Override
        public boolean mayPickup(Player player) {
            // A MODULE slot always refuses placement as well, so the player can neither take from
            // it nor put into it here.
            return !witness();
        }

        @Override public int getMaxStackSize() {
            return spot.limit();
        }

        /// Open once the spot's gate value reaches its `open` value; closed slots refuse items.
        public boolean isActive() {
            // A closed slot makes [#refusal] non-null, so [#mayPlace] refuses.
            return passes(spot.gate(), spot.open());
        }
    }

    /// Splits each int into low / high halves as successive ContainerData slots. The client's
    /// puppet uses its own `SimpleContainerData` directly, so this half-of-an-int encoding only
    /// ever runs server-side.
    private record Halves(PanelHost host, Player viewer) implements ContainerData {
        /**
         * Even indices carry the low half and odd indices the high half of value `index / 2`. For
         * 70000, that is (short) 70000 = 4464 and (short) 1 = 1.
         */
        @Override public int get(int index) {
            int value = host.value(index / 2, viewer);
            return (short) (index % 2 == 0 ? value : value >> 16);
        }
        /**
         * Writes are ignored, because the values always come from the host.
         */
        @Override public void set(int index, int value) { }
        @Override public int getCount() { return host.panel().valueCount() * 2; }
    }
}
