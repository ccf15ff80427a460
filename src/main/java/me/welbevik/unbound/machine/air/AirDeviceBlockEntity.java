package me.welbevik.unbound.machine.air;

import me.welbevik.unbound.machine.DeviceBlockEntity;
import me.welbevik.unbound.machine.Mark;
import me.welbevik.unbound.machine.Upgrade;
import me.welbevik.unbound.machine.energy.EnergyNode;
import me.welbevik.unbound.machine.energy.Flow;
import me.welbevik.unbound.machine.fluid.FluidPort;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A {@link DeviceBlockEntity} that trades oxygen.
 *
 * <p>Sources emit it, sinks consume it, stores do both, and all of them share it through the
 * pipe network of their {@link #fluid()}.
 */
public abstract class AirDeviceBlockEntity extends DeviceBlockEntity implements FluidPort {
    /**
     * These are indexes for value(int). Subclasses number their own values from VALUE_AIR_OWN on,
     * and may reuse indexes from 7 up.
     */
    public static final int VALUE_OXYGEN = 5;
    public static final int VALUE_TANK = 6;
    public static final int VALUE_AIR_OWN = 7;

    /** Units per tick through the pipe, before the Mark multiplies it. */
    private static final int PIPE = 100;

    protected int oxygen;

    /** The pipe network has been joined: dropped by removal, rejoined on the next join. */
    private boolean piped;
    /** The fluid in hand when it joined, so a change of fluid leaves the old network. */
    private Pipes.Fluid joinedAs = Pipes.Fluid.OXYGEN;

    /**
     * This is the node's side of every pipe exchange. Every amount is capped by pipe() per tick.
     */
    private final Flow air = new Flow() {
        @Override
        public EnergyNode.Role role() {
            return airRole();
        }

        @Override
        public int canGive() {
            // Only sources and stores give. A Creative one offers a full pipe without holding
            // anything.
            if (airRole() != EnergyNode.Role.SOURCE && airRole() != EnergyNode.Role.STORE) return 0;
            // Creative machines make oxygen on demand.
            return mark == Mark.CREATIVE ? pipe() : Math.min(oxygen, pipe());
        }

        @Override
        public int canTake() {
            // Only sinks and stores take. A Creative one offers no room, so it never fills.
            if (airRole() != EnergyNode.Role.SINK && airRole() != EnergyNode.Role.STORE) return 0;
            // Creative machines take nothing.
            return mark == Mark.CREATIVE ? 0 : Math.min(tank() - oxygen, pipe());
        }

        @Override
        public void give(int amount) {
            // Anything beyond the tank is dropped, not kept as overflow.
            oxygen = Math.min(tank(), oxygen + amount);
            setChanged();
        }

        @Override
        public void take(int amount) {
            // Creative machines are never drained, so their air never runs out.
            if (mark != Mark.CREATIVE) {
                oxygen = Math.max(0, oxygen - amount);
                setChanged();
            }
        }
    };

    protected AirDeviceBlockEntity(BlockPos worldPosition, BlockState blockState, int slots) {
        super(worldPosition, blockState, slots);
    }

    /** Whether oxygen is made, used or both. */
    protected abstract EnergyNode.Role airRole();

    /** The oxygen this machine holds before capacity upgrades and Mark. */
    protected abstract int baseTank();

    /** The oxygen in hand, for the UI and {@link #air()} alike; Creative non-sinks report a full tank. */
    public int oxygen() {
        // Creative sinks still report what they really hold, so they can run dry.
        return mark == Mark.CREATIVE && airRole() != EnergyNode.Role.SINK ? tank() : oxygen;
    }

    @Override public BlockPos nodePos() { return worldPosition; }

    /**
     * With baseTank 4000, power 1 and two CAPACITY upgrades, the tank is 4000 × 1 × 2.0 = 8000.
     */
    @Override public int tank() { return Math.round(baseTank() * mark.power() * (1f + 0.5f * count(Upgrade.CAPACITY))); }

    @Override public int held() { return oxygen(); }
    /**
     * The cap is the larger of tank() and the current oxygen. A tank that shrank below its
     * contents is not cut down here, but it cannot be raised above them.
     */
    @Override public void setHeld(int amount) { oxygen = Math.clamp(amount, 0, Math.max(tank(), oxygen)); setChanged(); }

    /** What a draw costs once SEAL upgrades have cut it; never below one unit. */
    protected int sealed(int amount) {
        // With a cost of 10 and two SEAL upgrades, 10 × 0.64 = 6.4 rounds to 6.
        return Math.max(1, Math.round(amount * (float) Math.pow(0.8, count(Upgrade.SEAL))));
    }

    private int pipe() {
        // With power 2, the pipe moves 200 units a tick.
        return PIPE * mark.power();
    }

    @Override public Flow air() { return air; }

    /** Joins the fluid's network, and leaves the one it used to be in if the fluid changed since. */
    @Override
    protected void join(ServerLevel level) {
        // The parent joins first, and the pipe network is handled after it.
        super.join(level);
        // The old network has to be left before the new one is joined, or the node would sit in
        // both.
        if (piped && joinedAs != fluid()) {
            Pipes.of(level, joinedAs).leave(this);
            piped = false;
        }
        if (!piped) {
            piped = true;
            joinedAs = fluid();
            Pipes.of(level, joinedAs).join(this);
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // This leaves the network it joined under, which may not be the current fluid().
        if (level instanceof ServerLevel level) Pipes.of(level, joinedAs).leave(this);
        piped = false;
    }

    /** A restored block entity has to rejoin its network. */
    @Override
    public void clearRemoved() {
        super.clearRemoved();
        piped = false;
    }

    @Override
    public int value(int index) {
        return switch (index) {
            case VALUE_OXYGEN -> oxygen();
            case VALUE_TANK -> tank();
            default -> super.value(index);
        };
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // The raw count is saved, not the Creative full-tank view. piped is not saved, so a loaded
        // entity rejoins on its next join.
        output.putInt("oxygen", oxygen);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A missing key loads as an empty tank.
        oxygen = input.getIntOr("oxygen", 0);
    }
}
