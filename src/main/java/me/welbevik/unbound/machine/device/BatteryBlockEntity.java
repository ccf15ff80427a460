/*
 * Keeps charge for the energy network and trades it with portable batteries held in four slots,
 * while one block can also be a cell of a larger bank. When active (any form but PART), work()
 * fills one flat battery from the store or drains one charged battery into it every 20 game ticks,
 * and updates the bar count that drives the charge animation. PART cells hold only a heart
 * position: acting() sends network calls to the heart, and dormant() reverts an orphaned cell to
 * SINGLE. mergeInto() turns a cell into a PART of a new heart, and removal or a failed wholeness
 * check splits the bank through BatteryBank.
 */
package me.welbevik.unbound.machine.device;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.machine.DeviceBlockEntity;
import me.welbevik.unbound.machine.DevicePanels;
import me.welbevik.unbound.machine.energy.EnergyNode;
import me.welbevik.unbound.menu.Panel;
import me.welbevik.unbound.model.Motion;
import me.welbevik.unbound.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class BatteryBlockEntity extends DeviceBlockEntity {
    /**
     * Slot layout: flat batteries go in at 0 and come out charged at 1; charged ones go in at 2
     * and come out flat at 3.
     */
    private static final int FLAT_IN = 0;
    private static final int CHARGED_OUT = 1;
    private static final int CHARGED_IN = 2;
    private static final int FLAT_OUT = 3;
    /**
     * Charge moved per portable battery in one swap. work() needs this much stored to fill one, or
     * this much free room to drain one.
     */
    public static final int PORTABLE = 8000;

    /**
     * Per form, one looping animation per bar count from 0 up to form.bars(). Built once in the
     * static block and indexed by shown.
     */
    private static final Map<BatteryBlock.Form, RawAnimation[]> CHARGE = new EnumMap<>(BatteryBlock.Form.class);
    /**
     * Terminal points exist only for bank forms; other forms fall back to the device default in
     * terminals().
     */
    private static final Map<BatteryBlock.Form, List<Vec3>> TERMINALS = new EnumMap<>(BatteryBlock.Form.class);

    /**
     * Animation name for a bar count: a non-bank form with 3 bars gives charge_3, and a bank form
     * prefixes its serialized name and an underscore.
     */
    public static String animation(final BatteryBlock.Form form, final int bars) {
        return (form.bank() ? form.getSerializedName() + "_" : "") + "charge_" + bars;
    }

    static {
        for (BatteryBlock.Form form : BatteryBlock.Form.values()) {
            RawAnimation[] raw = new RawAnimation[form.bars() + 1];
            for (int bars = 0; bars < raw.length; bars++) {
                raw[bars] = RawAnimation.begin().thenLoop(animation(form, bars));
            }
            CHARGE.put(form, raw);
            // Bank terminals sit on the top face (y = size), at the middle of each edge pulled
            // 0.25 inward. For size 2 that is (1,2,0.25), (1,2,1.75), (0.25,2,1) and (1.75,2,1).
            if (form.bank()) {
                double size = form.size();
                double inset = 0.25;
                TERMINALS.put(form, List.of(
                    new Vec3(size / 2, size, inset),
                    new Vec3(size / 2, size, size - inset),
                    new Vec3(inset, size, size / 2),
                    new Vec3(size - inset, size, size / 2)
                ));
            }
        }
    }

    /**
     * Bar count last published. work() compares it against bars() so that changed() runs only when
     * the count moves.
     */
    private int shown;
    /**
     * For PART cells, the position of the bank's heart; null when unset or released.
     */
    private @Nullable BlockPos heart;

    public BatteryBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, 4);
    }

    public BatteryBlock.Form form() {
        return form(getBlockState());
    }

    private static BatteryBlock.Form form(BlockState state) {
        // Blocks without the FORM property are treated as SINGLE.
        return state.hasProperty(BatteryBlock.FORM) ? state.getValue(BatteryBlock.FORM) : BatteryBlock.Form.SINGLE;
    }

    public BlockPos heart() {
        // Falls back to this block's own position unless it is a PART with a stored heart, so
        // callers always get a position.
        return heart != null && form() == BatteryBlock.Form.PART ? heart : worldPosition;
    }

    void mergeInto(ServerLevel level, BatteryBlockEntity heart, List<BlockPos> cells) {
        // Iterates a copy because unlink() changes links() during the loop. Each link is cut on
        // both sides. A neighbouring node that is outside the merged cells and not already linked
        // to the heart is then reattached to the heart in both directions, so outside connections
        // survive the merge.
        for (BlockPos neighbour : List.copyOf(links())) {
            EnergyNode other = level.getBlockEntity(neighbour) instanceof EnergyNode node ? node : null;
            unlink(neighbour);
            if (other != null) {
                other.unlink(worldPosition);
            }
            if (other != null && !cells.contains(neighbour) && !heart.links().contains(neighbour)) {
                heart.link(neighbour);
                other.link(heart.getBlockPos());
            }
        }
        // Items are dropped two blocks up, or three when more than 8 cells merge. The cell's
        // slots, charge and bar count are then cleared before it records the heart.
        Containers.dropContents(level, worldPosition.above(cells.size() > 8 ? 3 : 2), this);
        clearContent();
        energy = 0;
        shown = 0;
        this.heart = heart.getBlockPos();
        leave(level);
        changed();
    }

    /**
     * Forgets the heart without touching the block state; dormant() sets the form back separately.
     */
    void release() {
        heart = null;
        setChanged();
    }

    void fill(long charge) {
        // Clamps to 0..capacity(), so a charge larger than this form holds is cut down.
        energy = Math.clamp(charge, 0, capacity());
        changed();
    }

    @Override protected boolean active() { return form() != BatteryBlock.Form.PART; }

    @Override
    public EnergyNode acting() {
        // Network calls on a PART go to its heart. If the heart is unset or no longer a battery,
        // the cell answers for itself.
        if (form() == BatteryBlock.Form.PART && heart != null && level != null
                && level.getBlockEntity(heart) instanceof BatteryBlockEntity heart) {
            return heart;
        }
        return this;
    }

    @Override
    public boolean covers(BlockPos pos) {
        // True when pos lies in the size-wide cube whose lowest corner is this block. With size 2
        // at (10,64,10), x, y and z may each be that value or one more.
        BlockPos offset = pos.subtract(worldPosition);
        int size = form().size();
        return offset.getX() >= 0 && offset.getX() < size
                && offset.getY() >= 0 && offset.getY() < size
                && offset.getZ() >= 0 && offset.getZ() < size;
    }

    @Override protected List<Vec3> terminals() { return TERMINALS.getOrDefault(form(), super.terminals()); }

    @Override
    public String modelName() {
        BatteryBlock.Form form = form();
        return super.modelName() + (form.bank() ? "_" + form.getSerializedName() : "");
    }

    @Override public boolean visible() { return form() != BatteryBlock.Form.PART; }

    @Override
    public Component title() {
        BatteryBlock.Form form = form();
        return form.bank() ? Component.translatable(getBlockState().getBlock().getDescriptionId() + "." + form.getSerializedName()) : super.title();
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Uses the state being removed: any non-SINGLE form splits its bank through the heart,
        // passing the removed position.
        if (this.level instanceof ServerLevel server && form(state) != BatteryBlock.Form.SINGLE) {
            BatteryBank.split(server, heart(), pos);
        }
        super.preRemoveSideEffects(pos, state);
    }

    @Override public EnergyNode.Role role() { return EnergyNode.Role.STORE; }

    @Override protected int baseCapacity() { return 100_000; }
    @Override protected int baseRate() { return 200; }

    /**
     * Scales by the form's power in long arithmetic and caps at Integer.MAX_VALUE. For example, a
     * capacity of 100000 at power 4 gives 400000.
     */
    @Override public int capacity() { return (int) Math.min(Integer.MAX_VALUE, (long) super.capacity() * form().power()); }
    @Override public int rate() { return super.rate() * form().power(); }

    @Override
    protected void dormant(ServerLevel level) {
        // Checked once every 20 game ticks. A cell is released and set back to SINGLE with a full
        // block update if its heart is missing, is not a battery, is no longer a bank, or no
        // longer covers this cell.
        if (level.getGameTime() % 20 != 0) return;
        if (heart == null || !(level.getBlockEntity(heart) instanceof BatteryBlockEntity heart)
                || !heart.form().bank() || !heart.covers(worldPosition)) {
            release();
            level.setBlock(worldPosition, getBlockState().setValue(BatteryBlock.FORM, BatteryBlock.Form.SINGLE), Block.UPDATE_ALL);
        }
    }

    @Override
    protected boolean work(ServerLevel level) {
        // Every 20 ticks a bank confirms its cells are all still in place. If they are not, it
        // splits and skips this tick's work.
        if (form().bank() && level.getGameTime() % 20 == 0 && !BatteryBank.whole(level, worldPosition, form())) {
            BatteryBank.split(level, worldPosition, null);
            return false;
        }
        if (level.getGameTime() % 20 == 0) {
            // Filling a flat battery comes first. Draining a charged one is tried only when no
            // fill happened and 8000 room is free.
            if (energy() >= PORTABLE && swap(FLAT_IN, CHARGED_OUT, ModItems.CHARGED_BATTERY.get())) {
                spend(PORTABLE);
            } else if (capacity() - energy() >= PORTABLE && swap(CHARGED_IN, FLAT_OUT, ModItems.BATTERY.get())) {
                charge(PORTABLE);
            }
        }
        // changed() is called only when the displayed bar count moves, not on every change in
        // charge.
        int show = bars();
        if (show != shown) {
            shown = show;
            changed();
        }
        // Reports itself working while any charge is held.
        return energy() > 0;
    }

    private int bars() {
        int charge = energy();
        int bars = form().bars();
        // Integer scale plus one, clamped to 1..bars. With 4 bars and capacity 100000, a charge of
        // 30000 gives 30000*4/100000 + 1 = 2, a charge of 1 gives 1, and a full 100000 gives 5,
        // clamped to 4. Empty storage, or a form with no bars, shows 0. The long product avoids
        // int overflow.
        return charge > 0 && bars != 0 ? Math.clamp((long) charge * bars / Math.max(1, capacity()) + 1, 1, bars) : 0;
    }

    private boolean swap(final int finished, final int waiting, final Item item) {
        ItemStack stack = items.get(finished);
        ItemStack target = items.get(waiting);
        // Refuses when nothing waits in the source slot, or when the target holds a different item
        // or a full stack; otherwise exactly one item moves.
        if (stack.isEmpty() || !target.isEmpty() && (!target.is(item) || target.getCount() >= target.getMaxStackSize())) {
            return false;
        }
        stack.shrink(1);
        if (target.isEmpty()) {
            items.set(waiting, new ItemStack(item));
        } else {
            target.grow(1);
        }
        setChanged();
        return true;
    }

    @Override public Panel panel() { return DevicePanels.of(kind); }

    /**
     * PART cells report no input or output slots, since active() is false for them.
     */
    @Override protected int[] inputs() { return active() ? new int[]{FLAT_IN, CHARGED_IN} : new int[0]; }
    @Override protected int[] outputs() { return active() ? new int[]{CHARGED_OUT, FLAT_OUT} : new int[0]; }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // The client copy gets a freshly computed bar count, which loadAdditional reads back into
        // shown.
        tag.putInt("shown", bars());
        return tag;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        if (heart != null) {
            output.store("heart", BlockPos.CODEC, heart);
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        shown = input.getIntOr("shown", 0);
        heart = input.read("heart", BlockPos.CODEC).orElse(null);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<BatteryBlockEntity>("charge", 10, cycle -> {
            RawAnimation[] frames = CHARGE.get(cycle.animatable().form());
            // Clamps shown into the form's animation array, so a count from a different form
            // cannot index past its end.
            int bars = Math.clamp(cycle.animatable().shown, 0, frames.length - 1);
            return Motion.play(cycle, frames[bars], 10);
        }));
    }
}
