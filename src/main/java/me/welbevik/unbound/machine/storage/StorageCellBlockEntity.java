package me.welbevik.unbound.machine.storage;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.machine.DeviceBlockEntity;
import me.welbevik.unbound.machine.DevicePanels;
import me.welbevik.unbound.machine.Upgrade;
import me.welbevik.unbound.machine.energy.EnergyNode;
import me.welbevik.unbound.menu.Panel;
import me.welbevik.unbound.model.Motion;
import me.welbevik.unbound.registry.ModComponents;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * one drawer of a depot: holds items up to a volume and a type limit set by
 * mark and upgrades, and files whatever lands in its one input slot
 */
public class StorageCellBlockEntity extends DeviceBlockEntity implements StorageNode {

    /** how many fill lights answer the fill level */
    public static final int BARS = 4;

    // the one input slot that files whatever is dropped on the block
    private static final int INPUT = 0;

    // panel values past the shared device ones
    public static final int VALUE_TOTAL = 5;
    /**
     * indices 5 to 9 follow the shared device values
     */
    public static final int VALUE_VOLUME = 6;
    public static final int VALUE_TYPES = 7;
    public static final int VALUE_MAX_TYPES = 8;
    public static final int VALUE_LINKED = 9;
    /** number of cell-specific values */
    public static final int VALUES = 5;

    /** the volume one drawer meters before any mark or upgrade scales it */
    private static final int VOLUME = 4096;

    /** distinct items per mark step */
    private static final int TYPES = 12;

    // one looping animation per fill level
    private static final String LEVEL = "level";
    /**
     * one entry for each lit bar count, 0 through BARS
     */
    private static final RawAnimation[] LEVELS = new RawAnimation[BARS + 1];

    static {
        for (int level = 0; level <= BARS; level++) {
            LEVELS[level] = RawAnimation.begin().thenLoop("level_" + level);
        }
    }

    // the drawer's contents, the one identity a cell holds
    private final Map<ItemKey, Integer> contents = new LinkedHashMap<>();
    /**
     * always the sum of the contents' counts, kept so volume checks need no re-sum
     */
    private int total;
    // the depot this cell belongs to, if any
    private @Nullable Depot depot;
    /**
     * whether this cell has joined the depots since it was last removed
     */
    private boolean listed;
    // the fill level the synced render state answers, repaints only when it moves
    private int shown;

    public StorageCellBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, INPUT + 1);
    }

    @Override
    public EnergyNode.Role role() {
        return EnergyNode.Role.RELAY;
    }

    // a cell takes no beams
    @Override
    public int maxBeams() {
        return 0;
    }

    @Override
    protected int baseCapacity() {
        return 0;
    }

    @Override
    protected int baseRate() {
        return 0;
    }

    /** how much one drawer can hold */
    public int volume() {
        // with mark power 1 and two capacity upgrades, 4096 * 1 * (1 + 0.5 * 2) = 8192
        return Math.round(VOLUME * mark.power() * (1 + 0.5F * count(Upgrade.CAPACITY)));
    }

    /** the most distinct items one drawer files */
    public int maxTypes() {
        // 12 per mark number, capped at four marks, so at most 48
        return TYPES * Math.min(4, mark.number());
    }

    public int total() {
        return total;
    }

    /** the live contents, indexed by the depot */
    Map<ItemKey, Integer> contents() {
        return contents;
    }

    /** set by the depots on rebuild, cleared when the depot retires */
    void depot(@Nullable Depot depot) {
        this.depot = depot;
    }

    public int count(ItemKey key) {
        return contents.getOrDefault(key, 0);
    }

    /** moves into the drawer, stopping at the volume and at the type limit */
    public int insert(ItemKey key, int amount, boolean simulate) {
        // a key already held never hits the type limit; a new key needs a free slot
        if (!contents.containsKey(key) && contents.size() >= maxTypes()) return 0;
        // a total already past the volume, such as after a smaller volume, makes this negative and
        // moves nothing
        int moved = Math.min(amount, volume() - total);
        if (moved <= 0) return 0;
        if (!simulate) {
            contents.merge(key, moved, Integer::sum);
            total += moved;
            setChanged();
            // the depot hears only real moves, which keeps its lines equal to the sum over its
            // cells
            if (depot != null) depot.noted(key, moved);
        }
        return moved;
    }

    /** moves out of the drawer, never past what it holds */
    public int extract(ItemKey key, int amount, boolean simulate) {
        int held = count(key);
        int moved = Math.min(amount, held);
        if (moved <= 0) return 0;
        if (!simulate) {
            // an emptied key is dropped so it frees its type slot and contents.size() stays the
            // type count
            if (moved == held) contents.remove(key);
            else contents.put(key, held - moved);
            total -= moved;
            setChanged();
            if (depot != null) depot.noted(key, -moved);
        }
        return moved;
    }

    @Override
    protected boolean work(ServerLevel level) {
        // joins the depots on its first tick
        if (!listed) {
            listed = true;
            Depots.of(level).join(this);
        }

        // files the input slot into the drawer
        ItemStack incoming = items.get(INPUT);
        if (!incoming.isEmpty()) {
            // whatever does not fit stays in the slot and is tried again on later ticks
            int moved = insert(ItemKey.of(incoming), incoming.getCount(), false);
            if (moved > 0) {
                incoming.shrink(moved);
                setChanged();
            }
        }

        // the fill lights repaint only when the bar count changes
        int bars = bars();
        if (bars != shown) {
            shown = bars;
            shown();
        }
        return false;
    }

    /** the lit bars for the held fraction, one bar the moment anything is filed */
    private int bars() {
        if (total <= 0) return 0;
        // the long product avoids int overflow; with volume 4096, 1 item lights 1 bar, 1024 light
        // 2, 3072 light 4, and a full drawer's 5 is clamped to 4
        return Math.clamp(BARS * (long) total / Math.max(1, volume()) + 1, 1, BARS);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // leaving only on the server, the one side that joins
        if (level instanceof ServerLevel server) Depots.of(server).leave(this);
        // re-joined on its next tick
        listed = false;
    }

    @Override
    public void clearRemoved() {
        super.clearRemoved();
        // a cell brought back re-joins on its next tick
        listed = false;
    }

    @Override
    public Panel panel() {
        return DevicePanels.of(kind);
    }

    @Override
    public int value(int index) {
        return switch (index - VALUE_TOTAL) {
            case VALUE_TOTAL - VALUE_TOTAL -> total;
            case VALUE_VOLUME - VALUE_TOTAL -> volume();
            case VALUE_TYPES - VALUE_TOTAL -> contents.size();
            case VALUE_MAX_TYPES - VALUE_TOTAL -> maxTypes();
            // 1 while pooled with at least one terminal
            case VALUE_LINKED - VALUE_TOTAL -> depot != null && !depot.terminals().isEmpty() ? 1 : 0;
            default -> super.value(index);
        };
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack item) {
        // accepts only what the drawer can still file
        return slot == INPUT ? insert(ItemKey.of(item), 1, true) > 0 : super.canPlaceItem(slot, item);
    }

    @Override
    protected int[] inputs() {
        return new int[]{INPUT};
    }

    /** the redstone step of the held fraction */
    @Override
    public int signal() {
        // with 2048 of 8192 held, 15 * 2048 / 8192 = 3
        return volume() <= 0 ? 0 : (int) (15L * total / volume());
    }

    private Stored snapshot() {
        List<Stored.Entry> entries = new ArrayList<>(contents.size());
        contents.forEach((key, count) -> entries.add(new Stored.Entry(key.proto(), count)));
        return new Stored(entries);
    }

    private void restore(Stored stored) {
        contents.clear();
        total = 0;
        for (Stored.Entry entry : stored.entries()) {
            // empty stacks and non-positive counts are dropped; repeated keys merge into one line
            if (entry.item().isEmpty() || entry.count() <= 0) continue;
            contents.merge(ItemKey.of(entry.item()), entry.count(), Integer::sum);
            total += entry.count();
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.store("contents", Stored.CODEC, snapshot());
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        input.read("contents", Stored.CODEC).ifPresent(this::restore);
        // the sync tag carries shown; saved data without it keeps the current value
        shown = input.getIntOr("shown", shown);
        // reloaded contents invalidate the depots' index
        if (level instanceof ServerLevel server && listed) Depots.of(server).rewire();
    }

    // the fill level rides the sync packet
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("shown", bars());
        return tag;
    }

    // the contents ride along on the block item
    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder builder) {
        super.collectImplicitComponents(builder);
        // an empty drawer puts no STORED component on its item
        if (!contents.isEmpty()) {
            builder.set(ModComponents.STORED.get(), snapshot());
        }
    }

    @Override
    protected void applyImplicitComponents(DataComponentGetter getter) {
        super.applyImplicitComponents(getter);
        Stored stored = getter.get(ModComponents.STORED.get());
        if (stored != null) restore(stored);
    }

    @Override
    public void removeComponentsFromTag(ValueOutput output) {
        super.removeComponentsFromTag(output);
        // the contents travel as the STORED component, so the saved tag drops them rather than
        // carrying them twice
        output.discard("contents");
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // the clamp keeps an out-of-range synced value from indexing past LEVELS
        registrar.add(new AnimationController<>(LEVEL, 10,
                test -> Motion.play(test, LEVELS[Math.clamp(((StorageCellBlockEntity) test.animatable()).shown, 0, BARS)], 10)));
    }
}
