package me.welbevik.unbound.machine;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import java.util.List;

import me.welbevik.unbound.machine.energy.EnergyNode;
import me.welbevik.unbound.machine.energy.NodeBlockEntity;
import me.welbevik.unbound.menu.PanelHost;
import me.welbevik.unbound.model.Motion;
import me.welbevik.unbound.platform.ItemSides;
import me.welbevik.unbound.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Shared behaviour for every machine: an energy buffer, upgrade slots, and the
 * {@link EnergyNode} side that joins them to the wire grid.
 */
public abstract class DeviceBlockEntity extends NodeBlockEntity implements GeoBlockEntity, PanelHost, WorldlyContainer {

    /** The upgrade slots every machine carries, after its own. */
    public static final int UPGRADES = 4;

    // sync values — slots / energy / capacity / working / mark / own slots
    public static final int VALUE_SLOTS = 0;
    public static final int VALUE_ENERGY = 1;
    public static final int VALUE_CAPACITY = 2;
    public static final int VALUE_WORKING = 3;
    public static final int VALUE_MARK = 4;
    public static final int VALUE_OWN = 5;

    private static final RawAnimation WORK_ON = RawAnimation.begin().thenLoop("work_on");
    private static final RawAnimation WORK_OFF = RawAnimation.begin().thenLoop("work_off");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    protected final Kind kind;
    protected final Mark mark;
    /** Machine slots, then {@link #UPGRADES} upgrade slots. */
    protected final NonNullList<ItemStack> items;
    private final int own;

    protected int energy;
    public @org.jspecify.annotations.Nullable Object foreignLink;

    protected DeviceBlockEntity(BlockPos pos, BlockState state, int slots) {
        // kindOf runs before the fields are set because the super call already needs the type. A
        // block that is not a DeviceBlock falls back to BATTERY, and its mark falls back to MK1.
        super(ModBlockEntities.device(kindOf(state)).get(), pos, state);
        this.kind = kindOf(state);
        this.mark = state.getBlock() instanceof DeviceBlock device ? device.mark() : Mark.MK1;
        this.own = slots;
        // Machine slots take indices 0 to slots-1, and the upgrade slots start at index own. With
        // 3 own slots, for example, the upgrades sit in 3 to 6.
        this.items = NonNullList.withSize(slots + UPGRADES, ItemStack.EMPTY);
    }

    private static Kind kindOf(BlockState state) {
        return state.getBlock() instanceof DeviceBlock device ? device.kind() : Kind.BATTERY;
    }

    public Kind kind() {
        return kind;
    }

    public Mark mark() {
        return mark;
    }

    // ----- the tick -----

    public final void serverTick() {
        // On a client level the method returns without doing anything.
        if (!(level instanceof ServerLevel server)) return;
        // An inactive device does not join the grid or work, and its WORKING value is left as it
        // was.
        if (!active()) {
            dormant(server);
            return;
        }
        join(server); // keep the grid link alive
        boolean doing = work(server);
        BlockState state = getBlockState();
        // The state is written only when WORKING actually flips. Flag 3 both notifies neighbours
        // and sends the change to clients, which lets the client ticker be chosen again.
        if (state.getValue(DeviceBlock.WORKING) != doing) {
            server.setBlock(worldPosition, state.setValue(DeviceBlock.WORKING, doing), Block.UPDATE_ALL);
        }
    }

    /** Whether this block may do anything this tick. */
    protected boolean active() {
        return true;
    }

    /** Run while {@link #active} is false. */
    protected void dormant(ServerLevel level) {
    }

    /** Do one tick of the machine's job; return whether it is working. */
    protected abstract boolean work(ServerLevel level);

    /** The base buffer size this machine holds, before mark and capacity upgrades. */
    protected abstract int baseCapacity();

    /** The base transfer rate per tick, before mark and upgrades. */
    protected abstract int baseRate();

    // ----- derived values -----

    public boolean working() {
        return getBlockState().getValue(DeviceBlock.WORKING);
    }

    /** Energy in the buffer; a creative source always reads full. */
    public int energy() {
        // A creative source or store reports a full buffer whatever is stored. A creative sink
        // reports its real charge.
        return mark == Mark.CREATIVE && role() != EnergyNode.Role.SINK ? capacity() : energy;
    }

    public int capacity() {
        // For example, base 10000 at mark power 2 with two capacity upgrades gives 10000 * 2 * 2 =
        // 40000.
        return Math.round(baseCapacity() * mark.power() * (1f + 0.5f * count(Upgrade.CAPACITY)));
    }

    /** Maximum transfer per tick — mark power, then speed / conduit upgrades. */
    public int rate() {
        // Here speed upgrades scale the rate by 1 + n, not by the 1 + 0.5n used in speed(). For
        // example, base 100 at power 1 with one speed and one conduit upgrade gives 100 * 2 * 1.5
        // = 300.
        return Math.round(baseRate() * mark.power() * (1 + count(Upgrade.SPEED)) * (1f + 0.5f * count(Upgrade.CONDUIT)));
    }

    /** Work speed multiplier from mark and speed upgrades. */
    public float speed() {
        return mark.power() * (1f + 0.5f * count(Upgrade.SPEED));
    }

    /**
     * Multiplier on the energy a unit of work costs: speed and range upgrades raise it,
     * each economy upgrade cuts it by 16%.
     */
    public float appetite() {
        // For example, one speed and one economy upgrade give 1.66 * 0.84 ≈ 1.394.
        return (1f + 0.66f * count(Upgrade.SPEED))
            * (1f + 0.33f * count(Upgrade.RANGE)) * (float) Math.pow(0.84, count(Upgrade.ECONOMY));
    }

    /** Range multiplier from range upgrades. */
    public float reach() {
        return 1f + 0.25f * count(Upgrade.RANGE);
    }

    public int count(Upgrade upgrade) {
        int found = 0;
        // Only the first mark.slots() upgrade slots count, and items past them are ignored.
        // mark.slots() must not exceed UPGRADES or the lookup runs off the list.
        for (int slot = 0; slot < mark.slots(); slot++) {
            if (Upgrade.of(items.get(own + slot)) == upgrade) found++;
        }
        return found;
    }

    /** Charge from the grid / a generator work; returns what was accepted. */
    protected int charge(int amount) {
        // A negative amount adds nothing, and a buffer already over capacity accepts nothing. For
        // example, at capacity 1000 holding 900, charging 500 accepts 100.
        int accepted = Math.clamp(amount, 0, Math.max(0, capacity() - energy));
        energy += accepted;
        if (accepted > 0) setChanged();
        return accepted;
    }

    /** Spend energy for work; false (and nothing spent) when the buffer cannot cover it. Creative spends free. */
    protected boolean spend(int amount) {
        // A creative device spends nothing and never refuses, even with an empty buffer.
        if (mark == Mark.CREATIVE) return true;
        if (energy < amount) return false;
        energy -= amount;
        setChanged();
        return true;
    }

    /** Comparator output: buffer fill, 0-15. */
    public int signal() {
        // The zero check avoids dividing by zero. For example, 500 of 1000 gives floor(7.5) = 7,
        // and only a full buffer reads 15.
        return capacity() <= 0 ? 0 : Mth.floor(15f * energy() / capacity());
    }

    // ----- the grid side -----

    @Override
    public int canGive() {
        if (role() != EnergyNode.Role.SOURCE && role() != EnergyNode.Role.STORE) return 0;
        // A creative device offers its full rate without draining, because give and take leave it
        // untouched.
        return mark == Mark.CREATIVE ? rate() : Math.min(energy, rate());
    }

    @Override
    public int canTake() {
        if (role() != EnergyNode.Role.SINK && role() != EnergyNode.Role.STORE) return 0;
        // The clamp keeps the offer at zero when the buffer sits above capacity after an upgrade
        // is removed.
        return mark == Mark.CREATIVE ? rate() : Math.clamp(capacity() - energy, 0, rate());
    }

    @Override
    public void give(int amount) {
        if (mark != Mark.CREATIVE) {
            // The result is capped at capacity even if more arrives than canTake offered.
            energy = Math.min(capacity(), energy + amount);
            setChanged();
        }
    }

    @Override
    public void take(int amount) {
        if (mark != Mark.CREATIVE) {
            energy = Math.max(0, energy - amount);
            setChanged();
        }
    }

    @Override
    public int grade() {
        return mark.number();
    }

    /**
     * The terminal nearest the given point (relative to the block centre), turned to the
     * block's facing; falls back to the default when the kind has none.
     */
    @Override
    public Vec3 terminal(Vec3 cable) {
        // The cable offset is measured from the block centre. Shifting it by 0.5 puts it in the
        // same block-local frame as the terminal points.
        Vec3 target = new Vec3(0.5, 0.5, 0.5).add(cable);
        Vec3 best = null;
        for (Vec3 point : terminals()) {
            Vec3 turned = turned(point);
            if (best == null || turned.distanceToSqr(target) < best.distanceToSqr(target)) best = turned;
        }
        // When the kind has no terminals, the default anchor is used.
        return best == null ? super.terminal(cable) : best;
    }

    /** The kind's pinned wire-anchor points, block-local. */
    protected java.util.List<Vec3> terminals() {
        return kind.terminals();
    }

    /** Turn a north-facing terminal point to the block's facing. */
    protected Vec3 turned(Vec3 point) {
        // Terminals rotate about the block centre. For example, a north-side point (0.5, y, 0)
        // becomes (0.5, y, 1) facing south, (1, y, 0.5) facing east and (0, y, 0.5) facing west.
        double x = point.x - 0.5;
        double z = point.z - 0.5;
        return switch (getBlockState().getValue(DeviceBlock.FACING)) {
            case SOUTH -> new Vec3(0.5 - x, point.y, 0.5 - z);
            case WEST -> new Vec3(0.5 + z, point.y, 0.5 - x);
            case EAST -> new Vec3(0.5 - z, point.y, 0.5 + x);
            // NORTH, and any facing not listed, keeps the point as authored.
            default -> point;
        };
    }

    // ----- foreign energy -----

    /** Whether foreign energy may be pushed into this device — it is active and a sink/store. */
    public boolean takesForeign() {
        return active() && (role() == EnergyNode.Role.SINK || role() == EnergyNode.Role.STORE);
    }

    /** Whether foreign energy may be pulled out of this device — it is active and a source/store. */
    public boolean givesForeign() {
        return active() && (role() == EnergyNode.Role.SOURCE || role() == EnergyNode.Role.STORE);
    }

    /** Raw stored energy. */
    public int stored() {
        // Unlike energy(), this never reports a creative device as full.
        return energy;
    }

    /** Set the stored energy, clamped to the capacity. */
    public void store(int amount) {
        energy = Math.clamp(amount, 0, capacity());
        setChanged();
    }

    @Override
    public int value(int index) {
        return switch (index) {
            case VALUE_SLOTS -> mark.slots();
            case VALUE_ENERGY -> energy();
            case VALUE_CAPACITY -> capacity();
            case VALUE_WORKING -> working() ? 1 : 0;
            case VALUE_MARK -> mark.number();
            // VALUE_OWN and any other index read 0 here.
            default -> 0;
        };
    }

    @Override
    public Component title() {
        return getBlockState().getBlock().getName();
    }

    // ----- PanelHost -----

    public PanelHost host(ServerPlayer player) {
        return this;
    }

    /** The model file (and animation file) this block renders with. */
    public String modelName() {
        // The model and animation files are looked up by the block's registry path.
        return BuiltInRegistries.BLOCK.getKey(getBlockState().getBlock()).getPath();
    }

    /** Whether this device is drawn. */
    public boolean visible() {
        return true;
    }

    // ----- save / load -----

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putInt("energy", energy);
        // true writes the item list even when every slot is empty, so emptied slots are saved as
        // empty.
        ContainerHelper.saveAllItems(output, items, true);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        energy = input.getIntOr("energy", 0);
        // Clearing first means slots absent from the saved data load as empty instead of keeping
        // old stacks.
        items.clear();
        ContainerHelper.loadAllItems(input, items);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // Every slot is dropped on removal, upgrades included.
        if (level != null) Containers.dropContents(level, pos, this);
    }

    // ----- WorldlyContainer -----

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack taken = ContainerHelper.removeItem(items, slot, amount);
        if (!taken.isEmpty()) {
            // Taking out a capacity upgrade can leave the charge above the new capacity, so fit
            // trims it.
            fit();
            setChanged();
        }
        return taken;
    }

    /** Clamp the charge to the capacity after the slots change (server side only). */
    private void fit() {
        // Clients do not trim the charge.
        if (level != null && !level.isClientSide()) energy = Math.min(energy, capacity());
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // Unlike removeItem, this neither trims the charge nor marks the block changed.
        return ContainerHelper.takeItem(items, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        // The stack is trimmed in place after it is stored, so the slot never holds more than the
        // limit.
        stack.limitSize(getMaxStackSize(stack));
        fit();
        setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    public void clearContent() {
        items.clear();
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return panel().accepts(slot, stack);
    }

    /** The machine slots a hopper fills; none by default. */
    protected int[] inputs() {
        return new int[0];
    }

    /** The machine slots a hopper drains; none by default. */
    protected int[] outputs() {
        return new int[0];
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        // The bottom face exposes the outputs, and every other face the inputs.
        return side == Direction.DOWN ? outputs() : inputs();
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction side) {
        // Only input slots accept hopper insertion, whatever the face.
        for (int input : inputs()) {
            // a hopper must never flow a stack past the slot's cap
            if (input == slot) return canPlaceItem(slot, stack) && items.get(slot).getCount() < ItemSides.limit(this, slot);
        }
        return false;
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        // An output slot gives up any stack through any face.
        for (int output : outputs()) if (output == slot) return true;
        return false;
    }

    // ----- animation -----

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // The controller blends over 8 ticks between the looping work_on and work_off animations,
        // chosen each frame from the WORKING state.
        registrar.add(new AnimationController<>("work", 8,
            state -> Motion.play(state, ((DeviceBlockEntity) state.animatable()).working() ? WORK_ON : WORK_OFF, 8)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
