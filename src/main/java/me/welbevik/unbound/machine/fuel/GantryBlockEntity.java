package me.welbevik.unbound.machine.fuel;

import me.welbevik.unbound.block.rocket.RocketBlockEntity;
import me.welbevik.unbound.machine.DevicePanels;
import me.welbevik.unbound.machine.Kind;
import me.welbevik.unbound.machine.air.AirDeviceBlockEntity;
import me.welbevik.unbound.machine.air.Pipes;
import me.welbevik.unbound.machine.energy.EnergyNode;
import me.welbevik.unbound.menu.Panel;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.rocket.Fuel;
import me.welbevik.unbound.rocket.RocketStructure;
import me.welbevik.unbound.rocket.Route;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The gantry beside a rocket: it finds the nearest assembled rocket within reach and pumps fuel
 * from its tank into the rocket's. A charging gantry moves power instead, and only for rockets
 * bound for space.
 */
public class GantryBlockEntity extends AirDeviceBlockEntity {

    public static final int VALUE_ROCKET = 7;
    public static final int VALUE_ROCKET_FUEL = 8;
    public static final int VALUE_ROCKET_TANK = 9;
    public static final int VALUE_ROCKET_CHARGE = 10;
    public static final int VALUE_ROCKET_CELLS = 11;

    /** The fuel kind this gantry carries, as its ordinal. */
    public static final int VALUE_KIND = 12;

    /** What the rocket on the pad is bound for, 0 for none, else 1 + Route ordinal. */
    public static final int VALUE_CRAFT = 13;

    /** What one refuel moves into the rocket, and what one charge costs. */
    public static final int CANISTER = 1000, BATTERY = 8000;

    /**
     * Horizontal reach; the scan also covers 6 blocks below and 12 above.
     */
    private static final int REACH = 5;

    // Base ticks between transfers, divided by the gantry's speed.
    private static final int PAUSE = 20;

    // Where the hose leaves the arm, relative to the block before turning.
    private static final Vec3 ARM = new Vec3(0.5, 1.675, -0.375);

    // Ticks between scans for a rocket.
    private static final int SEARCH = 40;

    /** The rocket this gantry serves. */
    private @Nullable BlockPos rocketPos;

    private int search, pause;
    private Fuel held = Fuel.CHEMICAL;

    public GantryBlockEntity(BlockPos pos, BlockState state) {
        // No inventory slots.
        super(pos, state, 0);
    }

    private boolean charges() {
        return kind == Kind.CHARGING_GANTRY;
    }

    @Override
    public EnergyNode.Role role() {
        // A charging gantry takes in power and passes fuel through; a fuel gantry does the
        // reverse.
        return charges() ? EnergyNode.Role.SINK : EnergyNode.Role.RELAY;
    }

    @Override
    protected EnergyNode.Role airRole() {
        return charges() ? EnergyNode.Role.RELAY : EnergyNode.Role.SINK;
    }

    @Override
    public Pipes.Fluid fluid() {
        return Pipes.Fluid.of(held);
    }

    @Override
    protected int baseCapacity() {
        return charges() ? 16000 : 0;
    }

    @Override
    protected int baseRate() {
        return charges() ? 400 : 0;
    }

    @Override
    protected int baseTank() {
        return charges() ? 0 : 4000;
    }

    @Override
    protected boolean work(ServerLevel level) {
        // search starts at 0, so the first tick scans at once, then every SEARCH ticks.
        if (--search <= 0) {
            search = SEARCH;
            BlockPos found = find(level);
            // Null-aware comparison, so changed() only fires when the served rocket actually
            // changes.
            if (found == null ? rocketPos != null : !found.equals(rocketPos)) {
                rocketPos = found;
                changed();
            }
        }
        RocketBlockEntity rocket = rocket(level);
        // A charging gantry only serves rockets bound for space.
        if (rocket == null || charges() && rocket.tier().route() != Route.SPACE) return false;
        // A fuel gantry takes the rocket's fuel kind; switching kind empties its tank.
        Fuel carry = rocket.tier().fuel();
        if (!charges() && carry != held) {
            held = carry;
            // The stock of the old kind is dropped, not converted.
            oxygen = 0;
            changed();
        }
        if (pause > 0) pause--;
        else {
            // Faster gantries pause less, but never under 4 ticks.
            int beat = Math.max(4, Math.round(PAUSE / speed()));
            // One refuel costs one canister's worth from the tank and adds one unit to the rocket.
            if (!charges() && !rocket.fuelFull() && oxygen() >= CANISTER) {
                air().take(CANISTER);
                rocket.setFuel(rocket.fuel() + 1);
                level.playSound(null, rocket.getBlockPos(), ModSounds.of("act.rocket.refuel"),
                        SoundSource.BLOCKS, 0.6F, 0.8F + 0.4F * rocket.fuel() / rocket.tank());
                pause = beat;
            }
            else if (charges() && !rocket.chargeFull() && energy() >= BATTERY && spend(BATTERY)) {
                rocket.setCharge(rocket.charge() + 1);
                level.playSound(null, rocket.getBlockPos(), ModSounds.of("act.rocket.recharge"),
                        SoundSource.BLOCKS, 0.4F, 1.4F);
                pause = beat;
            }
        }
        // True while another transfer could still happen for this rocket.
        return charges() ? !rocket.chargeFull() && energy() >= BATTERY : !rocket.fuelFull() && oxygen() >= CANISTER;
    }

    /** The closest assembled rocket within reach of this gantry. */
    private @Nullable BlockPos find(ServerLevel level) {
        BlockPos best = null;
        double bestSq = Double.MAX_VALUE;
        // 11 × 19 × 11 = 2299 positions checked per scan, which is why scans are spaced out.
        for (BlockPos pos : BlockPos.betweenClosed(worldPosition.offset(-REACH, -6, -REACH),
                worldPosition.offset(REACH, 12, REACH))) {
            if (level.getBlockEntity(pos) instanceof RocketBlockEntity r && r.assembled()) {
                double sq = pos.distSqr(worldPosition);
                // Strict comparison: among equal distances, the first one found in iteration order
                // wins.
                if (sq < bestSq) {
                    bestSq = sq;
                    // betweenClosed reuses one mutable position, so the kept one must be copied.
                    best = pos.immutable();
                }
            }
        }
        return best;
    }

    private @Nullable RocketBlockEntity rocket(Level level) {
        // A rocket that is removed or no longer assembled counts as none until the next scan
        // replaces rocketPos.
        return rocketPos != null && level.getBlockEntity(rocketPos) instanceof RocketBlockEntity rocket
                && rocket.assembled() ? rocket : null;
    }

    /** Where the hose leaves the arm, in world space. */
    public Vec3 arm() {
        return Vec3.atLowerCornerOf(worldPosition).add(turned(ARM));
    }

    /** Whether this gantry has a hose; only fuel gantries do. */
    public boolean hose() {
        return !charges();
    }

    /**
     * Where the hose's end meets the rocket, on the rocket's side facing this gantry, or null while
     * there is no rocket.
     */
    public @Nullable Vec3 target() {
        if (level == null) return null;
        RocketBlockEntity rocket = rocket(level);
        if (rocket == null) return null;
        // The rocket's base column, and the horizontal direction from it towards this gantry.
        int cabin = RocketStructure.of(rocket.tier()).cabin();
        BlockPos base = rocket.getBlockPos().below(cabin);
        Vec3 core = new Vec3(base.getX() + 0.5, base.getY(), base.getZ() + 0.5);
        Vec3 out = new Vec3(worldPosition.getX() + 0.5 - core.x, 0, worldPosition.getZ() + 0.5 - core.z);
        // When the gantry sits straight over the base column, there is no horizontal direction, so
        // it falls back to -Z.
        Vec3 dir = out.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, -1) : out.normalize();
        // A charging gantry plugs in at the cabin, a fuel gantry just above the base.
        return charges() ? core.add(dir.scale(0.58)).add(0, cabin + 0.35, 0)
                : core.add(dir.scale(0.62)).add(0, 1.7, 0);
    }

    @Override
    public Panel panel() {
        return DevicePanels.of(kind);
    }

    @Override
    public int signal() {
        return level != null && rocket(level) != null ? 15 : 0;
    }

    @Override
    public int value(int index) {
        RocketBlockEntity rocket = level == null ? null : rocket(level);
        return switch (index) {
            case VALUE_ROCKET -> rocket == null ? 0 : 1;
            case VALUE_ROCKET_FUEL -> rocket == null ? 0 : rocket.fuel();
            // Tank and cells report 1, not 0, with no rocket, so fuel/tank and charge/cells stay
            // defined.
            case VALUE_ROCKET_TANK -> rocket == null ? 1 : rocket.tank();
            case VALUE_ROCKET_CHARGE -> rocket == null ? 0 : rocket.charge();
            case VALUE_ROCKET_CELLS -> rocket == null ? 1 : rocket.cells();
            case VALUE_KIND -> held.ordinal();
            // 0 means no rocket; a route's ordinal is shifted up by one so it never collides with
            // that.
            case VALUE_CRAFT -> rocket == null ? 0 : 1 + rocket.tier().route().ordinal();
            default -> super.value(index);
        };
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // Clients need rocketPos, since target() and signal() resolve the rocket through it.
        if (rocketPos != null) tag.putLong("rocket", rocketPos.asLong());
        return tag;
    }

    @Override
    protected void saveAdditional(ValueOutput tag) {
        super.saveAdditional(tag);
        tag.putString("held", held.id());
        if (rocketPos != null) tag.putLong("rocket", rocketPos.asLong());
    }

    @Override
    protected void loadAdditional(ValueInput tag) {
        super.loadAdditional(tag);
        held = Fuel.byId(tag.getStringOr("held", Fuel.CHEMICAL.id()));
        // A missing key leaves the gantry serving no rocket until the next scan.
        rocketPos = tag.getLong("rocket").map(BlockPos::of).orElse(null);
    }
}
