/*
 * Refines coal, charcoal, regolith and haze feed into fuel. The fuel fills empty canisters, or,
 * when canister output is blocked, goes into an internal liquid tank that a pipe network drains.
 * Each server tick joins the network for the current fuel, then prepare() checks that an outlet
 * exists. It also switches fuel when the buffer is short and different feed sits in the slot, and
 * pulls feed until one canister's worth is buffered. Progress then counts to TIME, and finish()
 * spends the buffer and delivers the output. The out Flow hands the tank to the network at most
 * PIPE at a time, while value, signal and the animations read the same fields.
 */
package me.welbevik.unbound.block.machine;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;

import me.welbevik.unbound.machine.Kind;
import me.welbevik.unbound.machine.air.Pipes;
import me.welbevik.unbound.machine.energy.EnergyNode;
import me.welbevik.unbound.machine.energy.Flow;
import me.welbevik.unbound.machine.fluid.FluidPort;
import me.welbevik.unbound.menu.Panel;
import me.welbevik.unbound.menu.PanelMenu;
import me.welbevik.unbound.model.Motion;
import me.welbevik.unbound.registry.ModBlockEntities;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.registry.ModMenus;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.rocket.Fuel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class RefineryBlockEntity extends MachineBlockEntity implements FluidPort {

    /**
     * Slot indices: feed input, empty-canister input and filled-canister output.
     */
    public static final int FEED = 0;
    public static final int EMPTY = 1;
    public static final int READY = 2;
    /**
     * Limit for both the empty-canister input and the filled output stack, and the scale for
     * signal.
     */
    public static final int CANISTERS = 16;
    public static final int TIME = 200;

    private static final int RACK = 4;
    private static final Vec3 SMOKE = Kind.knob(5.0, 20.5, 1.0);
    /**
     * The top reaches only the feed slot, the sides take empties or feed, and the bottom exposes
     * only the output.
     */
    private static final int[] FROM_ABOVE = {FEED};
    private static final int[] FROM_SIDE = {EMPTY, FEED};
    private static final int[] FROM_BELOW = {READY};

    private static final RawAnimation WORK_ON = RawAnimation.begin().thenLoop("work_on");
    private static final RawAnimation WORK_OFF = RawAnimation.begin().thenLoop("work_off");
    /**
     * Indexed by fuel ordinal, then by a rack count from 0 to RACK.
     */
    private static final RawAnimation[][] RACKS = new RawAnimation[Fuel.values().length][RACK + 1];

    /**
     * The tank holds LIQUID_CAP; one batch sent to the pipe adds PIPE * 10 = 1000, so the tank
     * fits four batches.
     */
    private static final int LIQUID_CAP = 4000;
    private static final int PIPE = 100;

    public RefineryBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.REFINERY.get(), pos, state, 3);
    }

    static {
        for (Fuel fuel : Fuel.values()) {
            for (int i = 0; i <= RACK; i++) {
                RACKS[fuel.ordinal()][i] = RawAnimation.begin()
                        .thenLoop("rack_" + (fuel == Fuel.CHEMICAL ? "fuel" : "helium") + "_" + i);
            }
        }
    }

    /**
     * Feed units not yet spent; these can exceed one canister's need, as a coal block adds 9.
     */
    private int buffer;
    private int liquid;
    /**
     * The fuel being made, which decides both the canister item and the pipe network joined.
     */
    private Fuel making = Fuel.CHEMICAL;
    private int progress;
    private boolean working;
    /**
     * Recomputed by prepare() on every working tick right before finish() reads it, so it is not
     * saved.
     */
    private boolean toPipe;

    /**
     * Records which network this entity is registered with, so it can leave the right one later.
     */
    private boolean joined;
    private Pipes.Fluid joinedAs = Pipes.Fluid.CHEMICAL;

    private final Flow out = new Flow() {
        @Override
        public EnergyNode.Role role() {
            return EnergyNode.Role.SOURCE;
        }

        @Override
        public int canGive() {
            // Offers at most PIPE per call: 250 stored gives 100, 40 stored gives 40.
            return Math.min(liquid, PIPE);
        }

        @Override
        public int canTake() {
            return 0;
        }

        @Override
        public void give(int amount) {
        }

        @Override
        public void take(int amount) {
            // Clamped at zero so an oversized take cannot make the tank negative.
            liquid = Math.max(0, liquid - amount);
            setChanged();
        }
    };

    public boolean working() {
        return working;
    }

    public Vec3 chimney() {
        // World position of the smoke outlet: the block's lower corner plus SMOKE rotated to the
        // block's facing.
        return Vec3.atLowerCornerOf(worldPosition).add(turned(SMOKE));
    }

    @Override
    public BlockPos nodePos() {
        return worldPosition;
    }

    @Override
    public Flow air() {
        return out;
    }

    @Override
    public int held() {
        return liquid;
    }

    @Override
    public int tank() {
        return LIQUID_CAP;
    }

    @Override
    public void setHeld(int amount) {
        // Clamps any amount into the range 0 to LIQUID_CAP.
        liquid = Math.clamp(amount, 0, LIQUID_CAP);
        setChanged();
    }

    @Override
    public Pipes.Fluid fluid() {
        // Follows making, so a fuel switch moves the entity to another network on the next join.
        return Pipes.Fluid.of(making);
    }

    private void join(ServerLevel level) {
        // Leaves the old network first; without this the entity would stay registered under the
        // old fluid.
        if (joined && joinedAs != fluid()) {
            Pipes.of(level, joinedAs).leave(this);
            joined = false;
        }
        if (!joined) {
            joined = true;
            joinedAs = fluid();
            Pipes.of(level, joinedAs).join(this);
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Leaves only on the server and only if registered, but clears the flag either way.
        if (level instanceof ServerLevel server && joined) {
            Pipes.of(server, joinedAs).leave(this);
        }
        joined = false;
    }

    @Override
    public void serverTick() {
        if (level instanceof ServerLevel server) {
            // Runs every tick, but after the first call it does nothing until the fuel changes.
            join(server);
        }

        boolean prepare = prepare();
        if (prepare != working) {
            working = prepare;
            changed();
        }
        // Any stall restarts the batch from zero, while feed already moved into the buffer is
        // kept.
        if (!prepare) {
            progress = 0;
            return;
        }

        progress++;
        if (progress >= TIME) {
            finish();
        }
    }

    private boolean prepare() {
        Feedstock feedstock = Feedstock.of(items.get(FEED));
        // Switches fuel only when the buffer cannot fill a canister, and drops the leftover units;
        // for example, chemical with buffer 1 and regolith in the slot becomes helium with buffer
        // 0.
        if (buffer < Feedstock.perCanister(making) && feedstock != null && feedstock.fuel() != making) {
            buffer = 0;
            making = feedstock.fuel();
            progress = 0;
        }

        ItemStack slot = items.get(READY);
        // Needs an empty canister, and an output slot that is empty or holds the same canister
        // below 16.
        boolean canCanister = !items.get(EMPTY).isEmpty()
                && (slot.isEmpty() || (slot.is(making.canister()) && slot.getCount() < CANISTERS));
        // Needs room for a whole 1000-unit batch and a link to a network for this fluid.
        boolean canPipe = level instanceof ServerLevel server
                && liquid + PIPE * 10 <= LIQUID_CAP && Pipes.of(server, fluid()).linked(this);
        if (!canCanister && !canPipe) {
            return false;
        }
        // Canisters take priority; the pipe is used only when canister output is impossible.
        toPipe = !canCanister;

        // Consumes one item at a time until a canister's worth is buffered: helium takes 4
        // regolith or 2 haze. If feed runs out partway, the added units stay in the buffer.
        while (buffer < Feedstock.perCanister(making)) {
            if (feedstock == null || items.get(FEED).isEmpty()) {
                return false;
            }
            buffer += feedstock.units();
            items.get(FEED).shrink(1);
            setChanged();
        }

        return true;
    }

    private void finish() {
        progress = 0;
        // Spends one canister's units, and any surplus carries into the next batch.
        buffer -= Feedstock.perCanister(making);

        if (toPipe) {
            // prepare() already checked that these 1000 units fit in the tank.
            liquid += PIPE * 10;
        } else {
            items.get(EMPTY).shrink(1);
            ItemStack slot = items.get(READY);
            if (slot.isEmpty()) {
                // prepare() in this same tick ensured the output is empty or matching and below
                // the cap.
                items.set(READY, new ItemStack(making.canister()));
            } else {
                slot.grow(1);
            }
        }

        if (level != null) {
            level.playSound(null, worldPosition, ModSounds.of("act.refinery.done"),
                    SoundSource.BLOCKS, 0.7F, 1.3F);
        }
        changed();
    }

    /**
     * Missing empties outrank everything, so NEED_CANISTERS shows even while output goes to the
     * pipe.
     */
    private int state() {
        if (items.get(EMPTY).isEmpty()) {
            return MachinePanels.NEED_CANISTERS;
        }
        if (working) {
            return MachinePanels.WORKING;
        }
        ItemStack slot = items.get(READY);
        if (!slot.isEmpty() && (!slot.is(making.canister()) || slot.getCount() >= CANISTERS)) {
            return MachinePanels.BLOCKED;
        }
        return MachinePanels.NEED_FEED;
    }

    @Override
    public Panel panel() {
        return MachinePanels.REFINERY;
    }

    @Override
    public MenuType<PanelMenu> menu() {
        return ModMenus.REFINERY.get();
    }

    @Override
    public int value(int index) {
        return switch (index) {
            case MachinePanels.PROGRESS -> progress;
            case MachinePanels.TIME -> TIME;
            case MachinePanels.STATE -> state();
            // Capped at the need so the ring never overfills: a buffer of 9 while making chemical
            // shows 2.
            case MachinePanels.BUFFER -> Math.min(buffer, Feedstock.perCanister(making));
            case MachinePanels.NEEDED -> Feedstock.perCanister(making);
            case MachinePanels.MAKING -> making.ordinal();
            default -> 0;
        };
    }

    @Override
    public int signal() {
        // count * 15 / 16, plus 1 for any non-empty stack, capped at 15: 1 gives 1, 8 gives 8, 16
        // gives 15.
        return Math.min(15, items.get(READY).getCount() * 15 / CANISTERS + (items.get(READY).isEmpty() ? 0 : 1));
    }

    @Override
    public int[] getSlotsForFace(Direction direction) {
        return direction == Direction.DOWN ? FROM_BELOW : direction == Direction.UP ? FROM_ABOVE : FROM_SIDE;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return switch (slot) {
            // Feed must be valid and match the stack already in the slot, so the slot never mixes
            // items.
            case FEED -> Feedstock.of(stack) != null
                    && (items.get(FEED).isEmpty() || ItemStack.isSameItemSameComponents(items.get(FEED), stack));
            case EMPTY -> stack.is(ModItems.EMPTY_CANISTER.get()) && items.get(EMPTY).getCount() < CANISTERS;
            default -> false;
        };
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction direction) {
        return canPlaceItem(slot, stack);
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction direction) {
        // Anything in the output slot may leave; getSlotsForFace decides which faces reach it.
        return slot == READY;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putInt("buffer", buffer);
        output.putInt("liquid", liquid);
        output.putInt("making", making.ordinal());
        output.putInt("progress", progress);
        output.putBoolean("working", working);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        buffer = input.getIntOr("buffer", 0);
        liquid = input.getIntOr("liquid", 0);
        // The ordinal is clamped so an out-of-range saved value cannot index past the enum.
        making = Fuel.values()[Math.clamp(input.getIntOr("making", 0), 0, Fuel.values().length - 1)];
        progress = input.getIntOr("progress", 0);
        working = input.getBooleanOr("working", false);
    }

    // Rotates a north-facing offset around the block centre to match the block's facing.
    private Vec3 turned(Vec3 vec) {
        // dx and dz are offsets from the centre; for example, (0.2, y, 0.1) facing south becomes
        // (0.8, y, 0.9).
        double dx = vec.x - 0.5;
        double dz = vec.z - 0.5;
        return switch (getBlockState().getValue(MachineBlock.FACING)) {
            case NORTH -> vec;
            case SOUTH -> new Vec3(0.5 - dx, vec.y, 0.5 - dz);
            case WEST -> new Vec3(0.5 + dz, vec.y, 0.5 - dx);
            case EAST -> new Vec3(0.5 - dz, vec.y, 0.5 + dx);
            default -> vec;
        };
    }

    private RawAnimation rack() {
        ItemStack slot = items.get(READY);
        // Any stack that is not a helium canister, including an empty one, shows the chemical
        // rack; the count is clamped to RACK so fuller stacks show the full rack.
        Fuel fuel = slot.is(Fuel.HELIUM.canister()) ? Fuel.HELIUM : Fuel.CHEMICAL;
        return RACKS[fuel.ordinal()][Math.min(RACK, slot.getCount())];
    }

    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // Swaps between the on and off loops as working flips; the cast assumes the controller
        // belongs to a refinery.
        registrar.add(new AnimationController<>("work", 8, test ->
                Motion.play(test, ((RefineryBlockEntity) test.animatable()).working ? WORK_ON : WORK_OFF, 8)));

        registrar.add(new AnimationController<>("rack", 0, test ->
                Motion.start(test, ((RefineryBlockEntity) test.animatable()).rack())));
    }
}
