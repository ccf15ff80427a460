package me.welbevik.unbound.machine.device;

import me.welbevik.unbound.life.AcidZones;
import me.welbevik.unbound.life.AirZones;
import me.welbevik.unbound.machine.DeviceBlockEntity;
import me.welbevik.unbound.machine.DevicePanels;
import me.welbevik.unbound.machine.Field;
import me.welbevik.unbound.machine.energy.EnergyNode;
import me.welbevik.unbound.menu.Panel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** The acid scrubber's machine: it holds an acid-free sphere open, paying energy for its radius. */
public final class AcidScrubberBlockEntity extends DeviceBlockEntity implements Field.Host {
    /** Live readouts: what the scrubber is drawing, and its field. */
    public static final int VALUE_DRAW = 5;

    /**
     * Ids VALUE_FIELD through VALUE_FIELD + 5 are the field's six readouts.
     */
    public static final int VALUE_FIELD = 6;

    /** Energy per block of field radius. */
    private static final float DRAW = 1.2F;

    private final Field field = new Field(this, 6);

    public AcidScrubberBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, 0);
    }

    @Override
    public Field field() {
        return field;
    }

    @Override
    public int fieldColor() {
        return 13166664;
    }

    @Override
    public EnergyNode.Role role() {
        return EnergyNode.Role.SINK;
    }

    @Override
    protected int baseCapacity() {
        return 4000;
    }

    @Override
    protected int baseRate() {
        return 60;
    }

    /** The draw of the current field: scaled by its radius and the device's appetite, at least 1. */
    private int draw() {
        // Example: radius 5 at appetite 1.0 gives round(6.0) = 6 per tick. The floor of 1 keeps
        // even a zero radius from running for free.
        return Math.max(1, Math.round(DRAW * field.radius() * appetite()));
    }

    /** No power, no sphere: without energy the zone is not held this tick. */
    @Override
    protected boolean work(ServerLevel level) {
        if (!spend(draw())) {
            return false;
        }
        // The zone is keyed by worldPosition, the same key setRemoved closes.
        AcidZones.of(level)
                .hold(
                        level,
                        worldPosition,
                        new AirZones.Sphere(field.center(), field.radius()));
        return true;
    }

    @Override
    public void pressed(ServerPlayer player, int id) {
        if (field.pressed(id)) {
            changed();
        }
    }

    /** Releases the held zone when the block entity goes away. */
    @Override
    public void setRemoved() {
        // Only a server level holds zones, so there is nothing to release client-side.
        if (level instanceof ServerLevel server) {
            AcidZones.of(server).close(worldPosition);
        }
        super.setRemoved();
    }

    @Override
    public Panel panel() {
        return DevicePanels.of(kind);
    }

    @Override
    public int signal() {
        return working() ? 15 : 0;
    }

    @Override
    public int value(int id) {
        if (id == VALUE_DRAW) {
            return draw();
        }
        // Ids 6..11 are forwarded as the field's 0..5.
        if (id >= VALUE_FIELD && id < VALUE_FIELD + Field.VALUES) {
            return field.value(id - VALUE_FIELD);
        }
        return super.value(id);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // The radius goes out with the update tag along with the base device data.
        tag.putInt("radius", field.radius());
        return tag;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        field.save(output);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        field.load(input);
    }
}
