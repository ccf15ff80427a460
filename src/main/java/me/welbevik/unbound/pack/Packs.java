package me.welbevik.unbound.pack;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import me.welbevik.unbound.life.Suit;
import me.welbevik.unbound.life.SuitModule;
import me.welbevik.unbound.machine.Mark;
import me.welbevik.unbound.menu.BackpackMenu;
import me.welbevik.unbound.menu.Panel;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModComfort;
import me.welbevik.unbound.registry.ModComponents;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

/**
 * Server-side backpack logic: storage, the open screen, magnet pickup, feeder refill, and the
 * oxygen and charge reserve shared with the fitted suit.
 */
public final class Packs {

    private Packs() {}

    /** Whether anything can be carried in a backpack at all - the filter both sides of the wire share. */
    public static boolean fits(ItemStack stack) {
        return stack.getItem().canFitInsideContainerItems();
    }

    /** Whether this belongs in the upgrades column rather than the cargo grid. */
    public static boolean card(ItemStack stack) {
        return stack.is(ModComfort.PACK_MAGNET.get())
                || stack.is(ModComfort.PACK_FEEDER.get())
                || SuitModule.of(stack) == SuitModule.TANK
                || SuitModule.of(stack) == SuitModule.CELL;
    }

    /** How many cards of the given module are fitted in the upgrade column of a list of cells
     *  (see {@link #cells}). */
    static int count(List<ItemStack> cells, BackpackItem item, SuitModule want) {
        int fitted = 0;
        // Only the first mark().slots() upgrade cells count. For example, with 27 cargo slots and
        // mark slots 2, only indices 27 and 28 are checked.
        for (int i = item.slots(); i < item.slots() + item.mark().slots() && i < cells.size(); i++) {
            if (SuitModule.of(cells.get(i)) == want) {
                fitted++;
            }
        }
        return fitted;
    }

    private static boolean has(List<ItemStack> cells, BackpackItem item, Item card) {
        for (int i = item.slots(); i < item.slots() + item.mark().slots() && i < cells.size(); i++) {
            if (cells.get(i).is(card)) {
                return true;
            }
        }
        return false;
    }

    // --- storage ---

    /** The pack's full cell list, cargo first then the upgrade column, as stored on the item. */
    public static NonNullList<ItemStack> read(ItemStack pack) {
        // Cargo cells come first, then four upgrade cells, matching the four-slot column built in
        // build(). Contents beyond that length are not read.
        NonNullList<ItemStack> cells = NonNullList.withSize(((BackpackItem) pack.getItem()).slots() + BackpackItem.CARDS, ItemStack.EMPTY);
        pack.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).copyInto(cells);
        return cells;
    }

    /** Writes a cell list back onto the pack. */
    public static void write(ItemStack pack, List<ItemStack> cells) {
        pack.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(cells));
    }

    /** The cells to read or change: the open host's live container while this pack is open,
     *  otherwise a copy read from the stack. */
    private static List<ItemStack> cells(ServerPlayer player, ItemStack pack) {
        PackHost open = OPEN.get(player);
        // The open host is matched by stack identity, not equality. Only the exact stack on screen
        // uses the live container, so reads and edits go to the list the screen shows.
        return open != null && open.stack() == pack && open.valid() ? open.getItems() : Packs.read(pack);
    }

    /** Records a change made to cells from {@link #cells}: marks the open host changed, or writes the
     *  list onto the stack. */
    private static void commit(ServerPlayer player, ItemStack pack, List<ItemStack> cells) {
        PackHost open = OPEN.get(player);
        if (open != null && open.stack() == pack && open.valid()) {
            open.setChanged();
        } else {
            write(pack, cells);
        }
    }

    // --- lookup: the worn pack wins, the inventory is the fallback ---

    /** The first backpack worn in an artifact slot, if any. */
    public static ItemStack inSlot(ServerPlayer player) {
        if (Services.ARTIFACTS.present()) {
            for (ItemStack worn : Services.ARTIFACTS.worn(player)) {
                if (worn.getItem() instanceof BackpackItem) {
                    return worn;
                }
            }
        }
        return ItemStack.EMPTY;
    }

    /** @param place the inventory slot, or {@code -1} when it is worn. */
    public record Active(ItemStack stack, int place) {
        public BackpackItem item() {
            // The cast holds because active() only builds Active from BackpackItem stacks.
            return (BackpackItem) stack.getItem();
        }
    }

    /** The pack in effect - the worn one if fitted, else the first one in the inventory. */
    public static Active active(ServerPlayer player) {
        ItemStack worn = inSlot(player);
        if (!worn.isEmpty()) {
            // A place of -1 marks the worn pack; otherwise place is the inventory index.
            return new Active(worn, -1);
        }
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).getItem() instanceof BackpackItem) {
                return new Active(inv.getItem(i), i);
            }
        }
        // Returns null when there is no pack anywhere; every caller checks for this.
        return null;
    }

    // --- the panel, one per tier ---

    private static final Map<Mark, Panel> PANELS = new EnumMap<>(Mark.class);

    public static Panel panel(Mark mark) {
        // Each tier's panel is built once and then reused.
        return PANELS.computeIfAbsent(mark, Packs::build);
    }

    private static Panel build(Mark mark) {
        BackpackItem pack = (BackpackItem) ModComfort.backpack(mark).get();
        // Rows assume the slot count is a multiple of 9.
        int rows = pack.slots() / 9;
        Panel p = Panel.of("backpack", Panel.Theme.ROCKET).values(PackHost.VALUES).badge(PackHost.VALUE_MARK);
        // Grids with fewer rows are pushed down by 17 per missing row of six. For example, 3 rows
        // start at 72 + 3 * 17 = 123.
        int top = 72 + (6 - rows) * 17;
        for (int i = 0; i < pack.slots(); i++) {
            p.slot(256 + (i % 9) * 36, top + (i / 9) * 34, Panel.Look.CARGO, Packs::fits);
        }
        // the upgrade column
        for (int i = 0; i < BackpackItem.CARDS; i++) {
            p.slot(672, 84 + i * 48, Panel.Look.UPGRADE, Packs::card, 1, 1, 1 + i);
        }
        return p.caption(646, 52, "cards")
            .caption(32, 66, "reserve")
            .readoutLeftWhen(PackHost.VALUE_HAS_OXYGEN, 1, 32, 80, "oxygen", PackHost.VALUE_OXYGEN, PackHost.VALUE_OXYGEN_MAX).noteWhen(PackHost.VALUE_HAS_OXYGEN, 0, 32, 80, "no_oxygen")
            .readoutLeftWhen(PackHost.VALUE_HAS_CHARGE, 1, 32, 98, "charge", PackHost.VALUE_CHARGE, PackHost.VALUE_CHARGE_MAX).noteWhen(PackHost.VALUE_HAS_CHARGE, 0, 32, 98, "no_charge")
            .button(PackHost.PRESS_SORT, 32, 226, 176, "sort", -1);
    }

    // --- opening ---

    /** The tick at which each player last asked to open their pack. */
    private static final Map<ServerPlayer, Integer> ASKED = new WeakHashMap<>();

    /** Ticks within which a repeated open request is ignored. */
    private static final int ASK_PAUSE = 5;

    /** Opens the player's active pack, unless asked again within {@link #ASK_PAUSE} ticks; tells the
     *  player when there is none. */
    public static boolean open(ServerPlayer player) {
        Integer asked = ASKED.get(player);
        // A request is ignored only if it falls within ASK_PAUSE ticks after the recorded one. If
        // tickCount has gone back below the recorded tick, the request is not blocked.
        if (asked != null && player.tickCount >= asked && player.tickCount - asked < ASK_PAUSE) {
            return false;
        }
        ASKED.put(player, player.tickCount);
        Active active = active(player);
        if (active == null) {
            Notice.send(player, Notice.Kind.DENY, Component.translatable("item.unbound.backpack.none"));
            return false;
        }
        return open(player, active.stack(), active.place());
    }

    /** Opens the given pack, where it is. Returns false if it is not a backpack or nothing will hold it. */
    public static boolean open(ServerPlayer player, ItemStack pack, int place) {
        if (!(pack.getItem() instanceof BackpackItem item)) {
            return false;
        }
        PackHost existing = OPEN.get(player);
        if (existing != null && existing.stack() == pack && player.containerMenu instanceof BackpackMenu) {
            return false;   // a second click shall not mint a second menu behind the first
        }
        PackHost host = new PackHost(player, pack, place);
        // The host is registered before openMenu so that cells() and commit() route to it as soon
        // as the menu exists.
        OPEN.put(player, host);
        if (player.openMenu(new SimpleMenuProvider(
            (id, inv, p) -> new BackpackMenu(ModComfort.backpackMenu(item.mark()).get(), id, inv, host),
            host.title())).isEmpty()) {
            // The two-argument remove takes out only this host, never one registered since.
            OPEN.remove(player, host);
            return false;   // the menu did not open
        }
        player.level().playSound(null, player.blockPosition(), ModSounds.of("act.pack.open"), SoundSource.PLAYERS, 0.7f, 1.1f);
        return true;
    }

    /**
     * Weak keys let entries go with the player object; forget() clears them explicitly.
     */
    private static final Map<ServerPlayer, PackHost> OPEN = new WeakHashMap<>();

    /** The screen has gone. Forgets the host only if it is still the one this screen stood at - a stale
     *  close arriving after the next screen has opened must not unhook that one. */
    static void closed(ServerPlayer player, PackHost host) {
        OPEN.remove(player, host);
    }

    // --- the tick ---

    /** Which cards each player's active pack held at the last tick. Pickup and refill check this
     *  first. */
    private static final Map<ServerPlayer, Known> KNOWN = new WeakHashMap<>();

    private record Known(boolean magnet, boolean feeder) {
        static final Known NONE = new Known(false, false);
    }

    public static void tick(ServerPlayer player) {
        // Runs once every 20 ticks per player; adding the entity id spreads players over different
        // ticks. For example, id 7 runs when tickCount % 20 is 13.
        if ((player.tickCount + player.getId()) % 20 != 0) {
            return;
        }
        Active active = active(player);
        PackWearer pw = (PackWearer) player;
        ItemStack shown = pw.unbound$pack();
        if (active == null) {
            if (!shown.isEmpty()) {
                pw.unbound$showPack(ItemStack.EMPTY);
            }
            KNOWN.remove(player);
            return;
        }
        // The shown pack is compared by item only and is a fresh one-item stack without the worn
        // pack's components.
        if (!shown.is(active.stack().getItem())) {
            pw.unbound$showPack(new ItemStack(active.stack().getItem()));
        }
        List<ItemStack> cells = cells(player, active.stack());

        BackpackItem item = active.item();
        // Recorded every 20 ticks so pickup and refill can exit early between scans.
        KNOWN.put(player, new Known(has(cells, item, ModComfort.PACK_MAGNET.get()), has(cells, item, ModComfort.PACK_FEEDER.get())));

        // Capacity is the number of fitted cards times the per-card amount. With no card it is 0,
        // which clamps the reserve away.
        reserve(player, active.stack(), count(cells, item, SuitModule.TANK) * SuitModule.TANK.oxygen(), true);
        reserve(player, active.stack(), count(cells, item, SuitModule.CELL) * SuitModule.CELL.charge(), false);
    }

    private static final int FLOW = 600;

    /** Exchanges the pack's reserve with the suit, at most {@link #FLOW} per call: fills a suit below a
     *  quarter from the reserve, and tops up the reserve from a full suit. */
    private static void reserve(ServerPlayer player, ItemStack pack, int reserve, boolean oxygen) {
        var part = oxygen ? ModComponents.OXYGEN.get() : ModComponents.CHARGE.get();
        int held = pack.getOrDefault(part, 0);
        // The clamp runs before the suit checks, so removing a card shrinks the stored reserve
        // even with no suit worn.
        if (held > reserve) {
            held = reserve;
            set(pack, part, held);   // clamp to what the fitted cards can hold
        }

        ItemStack torso = Suit.torso(player);
        if (reserve <= 0 || torso.isEmpty() || !Suit.hasTank(torso)) {
            return;
        }
        int suit = oxygen ? Suit.oxygen(torso) : Suit.charge(torso);
        int cap = oxygen ? Suit.tank(torso) : Suit.cells(torso);
        if (cap <= 0) {
            return;
        }
        int give = 0;
        // A positive give moves from pack to suit and a negative one moves back. For example, with
        // cap 2000, suit 400 (below 500) and held 1000, give = min(1000, 600, 1600) = 600. With
        // the suit full at 2000, reserve 1200 and held 300, give = -min(900, 600, 2000) = -600,
        // leaving held 900 and the suit at 1400.
        if (suit < cap / 4 && held > 0) {
            give = Math.min(Math.min(held, FLOW), cap - suit);
        } else if (suit >= cap && held < reserve) {
            give = -Math.min(Math.min(reserve - held, FLOW), suit);   // refill the reserve from a full suit
        }
        if (give != 0) {
            set(pack, part, held - give);
            if (oxygen) {
                Suit.setOxygen(torso, suit + give);
            } else {
                Suit.setCharge(torso, suit + give);
            }
        }
    }

    private static void set(ItemStack stack, DataComponentType<Integer> type, int value) {
        // Zero or less removes the component, so an empty reserve leaves none on the stack.
        if (value <= 0) {
            stack.remove(type);
        } else {
            stack.set(type, value);
        }
    }

    // --- collection ---

    /** Pulls a dropped item into the active pack when a magnet card is fitted.
     *  Returns how much went in. */
    public static int pickup(ServerPlayer player, ItemEntity drop) {
        // KNOWN is refreshed only every 20 ticks and may be stale. This is a cheap early exit, and
        // the card is checked again below.
        if (!KNOWN.getOrDefault(player, Known.NONE).magnet()) {
            return 0;
        }
        ItemStack stack = drop.getItem();
        Active active = active(player);
        if (active == null || stack.isEmpty() || !fits(stack)) {
            return 0;
        }
        BackpackItem pack = active.item();
        List<ItemStack> cells = cells(player, active.stack());
        if (!has(cells, pack, ModComfort.PACK_MAGNET.get())) {
            return 0;   // pulled out since the tick
        }
        // The first pass tops up matching stacks already in the pack; the second pass takes empty
        // cells, but only when the player's inventory has no room for the item.
        Inventory inventory = player.getInventory();
        // Decided once, before any cells change. Empty cargo cells are used only when the
        // inventory has neither a free slot nor a partial stack to take the item.
        boolean wantsBag = inventory.getFreeSlot() < 0
            && inventory.getSlotWithRemainingSpace(stack) < 0;

        int before = stack.getCount();
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            // Only cargo cells are filled; the upgrade column is never touched.
            for (int i = 0; i < pack.slots() && !stack.isEmpty(); i++) {
                ItemStack slot = cells.get(i);
                if (pass == 0 && ItemStack.isSameItemSameComponents(slot, stack) && slot.getCount() < slot.getMaxStackSize()) {
                    int move = Math.min(stack.getCount(), slot.getMaxStackSize() - slot.getCount());
                    slot.grow(move);
                    stack.shrink(move);
                } else if (pass == 1 && wantsBag && slot.isEmpty()) {
                    cells.set(i, stack.copy());
                    stack.setCount(0);
                }
            }
        }
        int moved = before - stack.getCount();
        // Nothing is written unless something moved.
        if (moved > 0) {
            commit(player, active.stack(), cells);
        }
        return moved;
    }

    // --- feeder autorefill ---

    /** Puts a stored stack of the given item into the hand once it is empty, when a feeder card is
     *  fitted. */
    public static void refill(ServerPlayer player, InteractionHand hand, Item holding) {
        if (!KNOWN.getOrDefault(player, Known.NONE).feeder()) {
            return;
        }
        // Refill happens only into an empty hand.
        if (!player.getItemInHand(hand).isEmpty()) {
            return;   // still holding something - not the moment to refill
        }
        Active active = active(player);
        if (active == null) {
            return;
        }
        List<ItemStack> cells = cells(player, active.stack());
        if (!has(cells, active.item(), ModComfort.PACK_FEEDER.get())) {
            return;
        }
        Predicate<ItemStack> same = s -> s.is(holding);
        // Only cargo cells are searched, and the first match is moved whole.
        for (int i = 0; i < active.item().slots(); i++) {
            if (same.test(cells.get(i))) {
                ItemStack stack = cells.get(i);
                // The cell is emptied before the stack goes to the hand, so the same stack is
                // never held in both places.
                cells.set(i, ItemStack.EMPTY);
                player.setItemInHand(hand, stack);
                commit(player, active.stack(), cells);
                player.level().playSound(null, player.blockPosition(),
                    ModSounds.of("act.pack.refill"), SoundSource.PLAYERS, 0.5f, 1.3f);
                return;
            }
        }
    }

    // --- lifecycle ---

    /** Drops everything this class keeps for the player. */
    public static void forget(ServerPlayer player) {
        // All three maps are cleared so nothing about this player outlives it.
        KNOWN.remove(player);
        OPEN.remove(player);
        ASKED.remove(player);
    }

}
