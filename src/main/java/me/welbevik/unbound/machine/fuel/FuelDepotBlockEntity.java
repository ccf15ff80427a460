/*
 * Keeps a fuel tank that full canisters empty into and empty canisters are filled from, one
 * canister per move. work() counts a pause down; once it reaches zero, it tries a drain and, only
 * if none happened, a fill, and either move resets the pause to 10 ticks. The held kind is shared
 * by draining, filling, the panel switch, fluid(), the panel values and saving. shown caches the
 * bar count, so changed() fires only when the bar count moves; it reaches the client through the
 * update tag and drives the level animation.
 */
package me.welbevik.unbound.machine.fuel;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;

import me.welbevik.unbound.machine.DevicePanels;
import me.welbevik.unbound.machine.air.AirDeviceBlockEntity;
import me.welbevik.unbound.machine.air.Pipes;
import me.welbevik.unbound.machine.energy.EnergyNode;
import me.welbevik.unbound.menu.Panel;
import me.welbevik.unbound.model.Motion;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.rocket.Fuel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * A fuel store. Full canisters drained into it fill its tank, empty canisters put in are filled
 * from it. While the tank is empty its switch cycles the fuel kind; once fuel is inside, the kind
 * is locked.
 */
public class FuelDepotBlockEntity extends AirDeviceBlockEntity {

    // Inventory slots.
    public static final int DRAIN_IN = 0, DRAIN_OUT = 1, FILL_IN = 2, FILL_OUT = 3;

    /** The held fuel kind, as its ordinal. */
    public static final int VALUE_KIND = 7;

    /** 1 while the tank is empty, else 0. */
    public static final int VALUE_EMPTY = 8;

    /** The panel button that cycles the fuel kind. */
    public static final int SWITCH = 0;

    /** What one canister holds. */
    public static final int CANISTER = 1000;

    /** The tank's fill shown in up to four bars. */
    public static final int BARS = 4;

    // Ticks between two canister moves.
    private static final int PAUSE = 10;

    /**
     * One looping animation per bar count, indexed 0 to BARS, named level_0 to level_4.
     */
    private static final RawAnimation[] LEVELS = new RawAnimation[BARS + 1];

    static {
        for (int i = 0; i <= BARS; i++) LEVELS[i] = RawAnimation.begin().thenLoop("level_" + i);
    }

    /** The fuel kind in the tank. */
    private Fuel held = Fuel.CHEMICAL;

    /**
     * pause counts ticks until the next canister move; shown is the last bar count announced,
     * compared in work().
     */
    private int pause, shown;

    public FuelDepotBlockEntity(BlockPos pos, BlockState state) {
        // Four slots, addressed by DRAIN_IN, DRAIN_OUT, FILL_IN and FILL_OUT.
        super(pos, state, 4);
    }

    /** The kind a canister in the slot is filled for, or none at all. */
    public static @Nullable Fuel fuelOf(ItemStack stack) {
        // The first kind whose canister matches wins; a kind with a null canister never matches,
        // so it can never be drained in.
        for (Fuel fuel : Fuel.values()) {
            Item canister = fuel.canister();
            if (canister != null && stack.is(canister)) return fuel;
        }
        return null;
    }

    @Override
    public EnergyNode.Role role() {
        return EnergyNode.Role.RELAY;
    }

    @Override
    protected EnergyNode.Role airRole() {
        return EnergyNode.Role.STORE;
    }

    @Override
    public Pipes.Fluid fluid() {
        return Pipes.Fluid.of(held);
    }

    @Override
    protected int baseCapacity() {
        return 0;
    }

    @Override
    protected int baseRate() {
        return 0;
    }

    @Override
    protected int baseTank() {
        // 16000 holds sixteen canisters of 1000.
        return 16000;
    }

    @Override
    protected boolean work(ServerLevel level) {
        if (pause > 0) pause--;
        else {
            ItemStack canister = items.get(DRAIN_IN);
            Fuel drain = fuelOf(canister);
            // A drain needs a canister of some kind, a tank that is empty or already holds that
            // kind so kinds never mix, room for a whole canister, and space in DRAIN_OUT; with
            // 15500 held, 16500 > 16000, so the canister waits.
            if (drain != null && (oxygen() == 0 || drain == held) &&
                    oxygen() + CANISTER <= tank() && fits(DRAIN_OUT, ModItems.EMPTY_CANISTER.get())) {
                // Taking the canister's kind here lets an empty tank adopt it whatever the switch
                // last showed.
                held = drain;
                air().give(CANISTER);
                canister.shrink(1);
                put(DRAIN_OUT, ModItems.EMPTY_CANISTER.get());
                level.playSound(null, worldPosition, ModSounds.of("act.fuel.drain"),
                        SoundSource.BLOCKS, 0.5F, 0.9F);
                pause = PAUSE;
            } else if (held.canned() && items.get(FILL_IN).is(ModItems.EMPTY_CANISTER.get()) &&
                    oxygen() >= CANISTER && fits(FILL_OUT, held.canister())) {
                // Reached only when no drain happened in this call, so at most one canister moves
                // per pause.
                air().take(CANISTER);
                items.get(FILL_IN).shrink(1);
                put(FILL_OUT, held.canister());
                level.playSound(null, worldPosition, ModSounds.of("act.fuel.fill"),
                        SoundSource.BLOCKS, 0.5F, 1.1F);
                pause = PAUSE;
            }
        }
        // The bars are checked on every call, including paused ones.
        int bars = bars();
        if (bars != shown) {
            shown = bars;
            changed();
        }
        // The result is true while the tank holds any fuel.
        return oxygen() > 0;
    }

    private boolean fits(int slot, Item item) {
        ItemStack in = items.get(slot);
        // && binds before ||: the slot is empty, or holds the same item below its stack limit.
        return in.isEmpty() || in.is(item) && in.getCount() < in.getMaxStackSize();
    }

    private void put(int slot, Item item) {
        ItemStack in = items.get(slot);
        // grow(1) does not check the stack limit itself; both callers check fits() first.
        if (in.isEmpty()) items.set(slot, new ItemStack(item));
        else in.grow(1);
        setChanged();
    }

    /** The tank read off as bars: 0 only when empty, else one to four. */
    private int bars() {
        int oxygen = oxygen();
        if (oxygen <= 0) return 0;
        // With a 16000 tank: 1 gives 0+1 = 1 bar, 8000 gives 2+1 = 3, and 16000 gives 4+1 = 5,
        // clamped to 4. The long product avoids overflow, and max(1, …) avoids dividing by zero.
        return Math.clamp(oxygen * (long) BARS / Math.max(1, tank()) + 1, 1, BARS);
    }

    @Override
    public void pressed(ServerPlayer player, int what) {
        // A tank holding anything locks its kind in; the switch only turns while it is empty.
        if (what == SWITCH && oxygen() == 0) {
            // Steps to the next kind, wrapping from the last one back to the first.
            held = Fuel.values()[(held.ordinal() + 1) % Fuel.values().length];
            changed();
        }
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return switch (slot) {
            // Only canisters of a kind go into the drain input and only empties into the fill
            // input; both output slots refuse placement.
            case DRAIN_IN -> fuelOf(stack) != null;
            case FILL_IN -> stack.is(ModItems.EMPTY_CANISTER.get());
            default -> false;
        };
    }

    @Override
    public Panel panel() {
        return DevicePanels.of(kind);
    }

    @Override
    public int signal() {
        // The fill is scaled to 0–15 and rounded down: 8000 of 16000 gives 7, and only a full tank
        // gives 15.
        return tank() <= 0 ? 0 : (int) (15L * oxygen() / tank());
    }

    @Override
    public int value(int index) {
        return switch (index) {
            case VALUE_KIND -> held.ordinal();
            case VALUE_EMPTY -> oxygen() == 0 ? 1 : 0;
            default -> super.value(index);
        };
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // The live bar count is sent, not the cached field; loadAdditional reads it back under
        // "shown", defaulting to 0.
        tag.putInt("shown", bars());
        return tag;
    }

    @Override
    protected void saveAdditional(ValueOutput tag) {
        super.saveAdditional(tag);
        tag.putString("held", held.id());
    }

    @Override
    protected void loadAdditional(ValueInput tag) {
        super.loadAdditional(tag);
        // A missing kind falls back to CHEMICAL, the same as the field's initial value.
        held = Fuel.byId(tag.getStringOr("held", Fuel.CHEMICAL.id()));
        shown = tag.getIntOr("shown", 0);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The clamp keeps any synced value inside LEVELS' 0–4 range.
        controllers.add(new AnimationController<FuelDepotBlockEntity>("level", 10, test ->
                Motion.play(test, LEVELS[Math.clamp(test.animatable().shown, 0, BARS)], 10)));
    }
}
