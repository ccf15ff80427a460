package me.welbevik.unbound.menu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import me.welbevik.unbound.machine.mail.Mail;
import me.welbevik.unbound.machine.mail.MailStationBlockEntity;
import me.welbevik.unbound.machine.storage.Depot;
import me.welbevik.unbound.machine.storage.ItemKey;
import me.welbevik.unbound.machine.storage.StorageTerminalBlockEntity;
import me.welbevik.unbound.network.StorageActionPayload;
import me.welbevik.unbound.network.StoragePayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModMenus;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The storage terminal's screen. Its only slots are the player's own inventory; the depot's contents are
 * pushed to the client as {@link StoragePayload}s, and every gesture on the screen comes back as a
 * {@link StorageActionPayload}.
 */
public final class StorageMenu extends AbstractContainerMenu {
    /** Ticks between pushes; a gesture makes the next tick push at once. */
    private static final int EVERY = 4;
    /** Pushes between re-finds of the neighbouring stations. */
    private static final int STATIONS_EVERY = 5;
    /** Most items a single order may ask for. */
    private static final int LARGEST_ORDER = 576;

    private final @Nullable StorageTerminalBlockEntity terminal;
    /** The player updates are pushed to; null on the client. */
    private final @Nullable ServerPlayer viewer;

    /** What the player was last <em>told</em>. */
    private @Nullable Depot sentDepot;
    private long sentVersion;
    private long[] sentInfo = new long[0];
    /** The neighbours last told. */
    private @Nullable List<StoragePayload.Station> sentStations;
    /** Starts at {@link #EVERY} so the first tick after opening already pushes. */
    private int clock = EVERY;
    /** Beat counter for the station re-find, started low so the first tick already looks. */
    private int round;

    public StorageMenu(MenuType<?> type, int containerId, Inventory inventory) {
        // Client-side constructor: with no terminal the menu never pushes or acts, and stillValid
        // is always true.
        this(type, containerId, inventory, null);
    }

    private StorageMenu(MenuType<?> type, int containerId, Inventory inventory, @Nullable StorageTerminalBlockEntity blockEntity) {
        super(type, containerId);
        this.terminal = blockEntity;
        // Set only on the server side; the client's copy of the menu never pushes.
        this.viewer = inventory.player instanceof ServerPlayer serverPlayer ? serverPlayer : null;
        addStandardInventorySlots(inventory, 0, 0);
    }

    public static void open(ServerPlayer player, StorageTerminalBlockEntity blockEntity) {
        // The sound plays only when the menu actually opened.
        boolean opened = player.openMenu(new SimpleMenuProvider(
            (id, inventory, p) -> new StorageMenu(ModMenus.STORAGE.get(), id, inventory, blockEntity),
            blockEntity.title()
        )).isPresent();
        if (opened) {
            player.level().playSound(null, blockEntity.getBlockPos(), ModSounds.of("act.storage.open"), SoundSource.BLOCKS, 0.5f, 1.3f);
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // The client copy has no terminal and always stays open; the server copy closes once the
        // player is out of reach of the terminal's block.
        return terminal == null || Container.stillValidBlockEntity(terminal, player);
    }

    /** Shift-click: the slots only ever hold the player's own items, so "quick move" is "put into storage". */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        var depot = depot();
        Slot slot = slots.get(index);
        // Nothing happens while the terminal is offline; the slot keeps its items.
        if (depot != null && slot.hasItem() && slot.mayPickup(player)) {
            ItemStack stack = slot.getItem();
            // Only what the depot accepts leaves the slot; the rest stays put.
            int inserted = depot.insert(ItemKey.of(stack), stack.getCount(), false);
            if (inserted > 0) {
                stack.shrink(inserted);
                slot.setChanged();
                clock = EVERY;
            }
        }
        // Returning EMPTY ends the shift-click after this one insert, so the quick-move loop does
        // not repeat.
        return ItemStack.EMPTY;
    }

    /** Null when the terminal is offline. */
    private @Nullable Depot depot() {
        return terminal != null && terminal.online() ? terminal.depot() : null;
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // Pre-increment: from clock = EVERY the next tick reaches 5, which is at least 4, so it
        // pushes and restarts the count at 0.
        if (terminal != null && ++clock >= EVERY) {
            clock = 0;
            if (viewer != null) sync(viewer);
        }
    }

    /** Push what the player has not yet been told: the diff for the listing, the rest in full. */
    private void sync(ServerPlayer player) {
        if (terminal == null || !(terminal.getLevel() instanceof ServerLevel level)
            || !Services.NETWORK.canSend(player, StoragePayload.TYPE)) return;
        Depot depot = depot();
        // A different depot, including going offline (null), starts over from version 0, so the
        // client gets the full listing and is told to drop its old one.
        boolean rebase = depot != sentDepot;
        if (rebase) {
            sentDepot = depot;
            sentVersion = 0;
        }
        var lines = new ArrayList<StoragePayload.Line>();
        if (depot != null && depot.version() != sentVersion) {
            // Only keys changed since the version last sent; from version 0 that is every key.
            depot.changes(sentVersion, (key, count) -> lines.add(new StoragePayload.Line(key.proto(), count)));
            sentVersion = depot.version();
        }
        var mail = Mail.of(level);
        MailStationBlockEntity station = depot == null ? null : mail.serving(depot);
        // Layout: [0] online, [1] total, [2] volume, [3] types, [4] max types, [5] cells, [6] cell
        // reach, [7] beyond, [8] has a serving mail station. When offline only [0] and [6] are
        // filled.
        long[] info = {terminal.online() ? 1 : 0, 0, 0, 0, 0, 0, terminal.cellReach(), 0, 0};
        if (depot != null) {
            info[StoragePayload.TOTAL] = depot.total();
            info[StoragePayload.VOLUME] = depot.volume();
            info[StoragePayload.TYPES] = depot.types();
            info[StoragePayload.MAX_TYPES] = depot.maxTypes();
            info[StoragePayload.CELLS] = depot.cells();
            info[StoragePayload.BEYOND] = depot.beyond();
            info[StoragePayload.MAIL] = station != null ? 1 : 0;
        }
        // The neighbouring stations are only looked up every few pushes, or when the depot changed.
        List<StoragePayload.Station> stations = null;
        // round starts at 0, so the first call looks, then every fifth call. A rebase looks too,
        // without advancing round.
        if (rebase || round++ % STATIONS_EVERY == 0) {
            var found = new ArrayList<StoragePayload.Station>();
            if (station != null) {
                for (var other : mail.peers(level, station.getBlockPos())) {
                    // At most 32 stations, kept in the order peers() yields them; the sort comes
                    // after the cap, so they need not be the 32 nearest.
                    if (!other.takesOrders() || found.size() >= 32) continue;
                    found.add(new StoragePayload.Station(other.getBlockPos(), other.label(),
                        mail.distance(level, station.getBlockPos(), other.getBlockPos())));
                }
                // Nearest first.
                found.sort(Comparator.comparingInt(StoragePayload.Station::distance));
            }
            // Resent only when the list changed.
            if (!found.equals(sentStations)) {
                // stations stays null when the list is unchanged, which leaves the client's list
                // as it was.
                sentStations = found;
                stations = found;
            }
        }
        // Nothing new means no packet. A rebase always sends, even with no lines, so the client
        // drops its stale listing.
        if (!rebase && lines.isEmpty() && stations == null && Arrays.equals(info, sentInfo)) return;
        sentInfo = info;
        // The lines go out in pages of 192; only the first page carries the rebase flag and the stations.
        int start = 0;
        // do-while, so one packet still goes out with no lines when only info or stations changed.
        // 500 lines go out as 192, 192 and 116; every page repeats info.
        do {
            int end = Math.min(lines.size(), start + StoragePayload.MAX_LINES);
            Services.NETWORK.sendToPlayer(player, new StoragePayload(
                containerId,
                rebase && start == 0,
                List.copyOf(lines.subList(start, end)),
                info,
                start == 0 ? stations : null));
            start = end;
        } while (start < lines.size());
    }

    /** Carries out one gesture from the screen. */
    public void act(ServerPlayer player, StorageActionPayload payload) {
        // With an item on the cursor or the terminal out of reach, this falls through and ends in
        // the empty default branch.
        if (payload.action() == StorageActionPayload.CONSOLE) {
            // Opening the panel only needs the terminal to be in reach, not online.
            if (terminal != null && stillValid(player) && getCarried().isEmpty()) {
                PanelMenu.open(player, terminal.host(player), ModMenus.device(terminal.kind()).get());
                return;
            }
        }
        var depot = depot();
        // Every other action needs an online depot and the terminal in reach.
        if (terminal == null || depot == null || !stillValid(player) || !(terminal.getLevel() instanceof ServerLevel level)) return;
        clock = EVERY; // a gesture is an edge: the answer goes now, not in up to EVERY ticks
        ItemStack icon = payload.item();
        switch (payload.action()) {
            case StorageActionPayload.TAKE -> {
                if (icon.isEmpty()) return;
                var key = ItemKey.of(icon);
                ItemStack carried = getCarried();
                int stack = icon.getMaxStackSize();
                if (carried.isEmpty()) {
                    // Take to the cursor: the amount is clamped to 1..max stack size, so asking
                    // 100 of a 64-stack item takes at most 64.
                    int taken = depot.extract(key, Math.clamp(payload.amount(), 1, stack), false);
                    if (taken > 0) setCarried(key.stack(taken));
                } else if (key.matches(carried) && carried.getCount() < stack) {
                    int taken = depot.extract(key, Math.clamp(payload.amount(), 1, stack - carried.getCount()), false);
                    if (taken > 0) carried.grow(taken);
                }
            }
            case StorageActionPayload.POCKET -> {
                if (icon.isEmpty()) return;
                var key = ItemKey.of(icon);
                // Take into the inventory, at most one stack per gesture.
                int taken = depot.extract(key, Math.clamp(payload.amount(), 1, icon.getMaxStackSize()), false);
                if (taken <= 0) return;
                ItemStack stack = key.stack(taken);
                player.getInventory().add(stack);
                // What did not fit goes back into the depot; whatever the depot refuses is handed back to
                // the player.
                if (!stack.isEmpty()) {
                    stack.shrink(depot.insert(key, stack.getCount(), false));
                    if (!stack.isEmpty()) player.getInventory().placeItemBackInInventory(stack, Prediction.SERVER_ONLY);
                }
            }
            case StorageActionPayload.PUT -> {
                ItemStack carried = getCarried();
                if (carried.isEmpty()) return;
                // An amount of 0 or less means the whole carried stack; otherwise at most what is
                // carried.
                int count = payload.amount() <= 0 ? carried.getCount() : Math.min(payload.amount(), carried.getCount());
                int inserted = depot.insert(ItemKey.of(carried), count, false);
                if (inserted > 0) {
                    carried.shrink(inserted);
                    if (carried.isEmpty()) setCarried(ItemStack.EMPTY);
                }
            }
            case StorageActionPayload.ORDER -> {
                if (icon.isEmpty()) return;
                var key = ItemKey.of(icon);
                var mail = Mail.of(level);
                var origin = mail.serving(depot);
                var destination = mail.station(payload.station());
                // Order size is clamped to 1..576, then capped at what the depot holds: asking
                // 1000 with 300 stored orders 300; with none stored it is 0 and the order stops.
                int wanted = (int) Math.min(Math.clamp(payload.amount(), 1, LARGEST_ORDER), depot.count(key));
                if (origin == null || destination == null || !destination.takesOrders() || wanted <= 0) return;
                // Only stations the mail network can actually reach.
                if (mail.distance(level, origin.getBlockPos(), destination.getBlockPos()) < 0) return;
                origin.order(key.proto(), wanted, destination.getBlockPos());
                Notice.send(player, Notice.Kind.DONE,
                    Component.translatable("gui.unbound.storage.ordered", wanted, icon.getHoverName(), destination.label()));
                level.playSound(null, terminal.getBlockPos(), ModSounds.of("act.storage.order"), SoundSource.BLOCKS, 0.6f, 1.5f);
            }
            default -> {
            }
        }
    }
}
