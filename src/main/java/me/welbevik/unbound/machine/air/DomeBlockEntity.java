/*
 * Keeps a breathable sphere around the block for as long as it has oxygen and energy. Each working
 * tick, work turns the field's volume into an oxygen cost, cuts that cost with SEAL upgrades
 * through sealed, and spends energy scaled by the radius. It then debits the oxygen through the
 * inherited air flow and asks AirZones to hold the sphere. Removal closes the zone at this
 * position before the superclass leaves the pipe network.
 */
package me.welbevik.unbound.machine.air;

import me.welbevik.unbound.life.AirZones;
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

/**
 * A sphere that holds air.
 *
 * <p>Each working tick it spends energy and oxygen to keep its {@link Field} breathable.
 */
public final class DomeBlockEntity extends AirDeviceBlockEntity implements Field.Host {
    public static final int VALUE_FIELD = 8;

    /** Field volume per unit of oxygen used each tick. */
    private static final double BLOCKS_PER_UNIT = 400;
    /** Energy per tick, times the radius: the dome's size is its cost. */
    private static final float DRAW = 1.5f;

    private final Field field = new Field(this, 6);

    public DomeBlockEntity(BlockPos worldPosition, BlockState blockState) {
        super(worldPosition, blockState, 0);
    }

    @Override public Field field() { return field; }
    @Override public int fieldColor() { return 0x58d8f0; }
    @Override public EnergyNode.Role role() { return EnergyNode.Role.SINK; }
    @Override protected EnergyNode.Role airRole() { return EnergyNode.Role.SINK; }
    @Override protected int baseCapacity() { return 4000; }
    @Override protected int baseRate() { return 60; }
    @Override protected int baseTank() { return 2000; }

    /** Oxygen one tick costs: one unit per 400 blocks of field volume, at least one. */
    private int need() {
        // A volume of 1000 blocks gives 1000 / 400 = 2.5, which rounds to 3 units; any volume
        // under 200 blocks still costs 1.
        return Math.max(1, (int) Math.round(field.volume() / BLOCKS_PER_UNIT));
    }

    @Override
    protected boolean work(ServerLevel level) {
        int cost = sealed(need());
        // The oxygen check comes before spend, so no energy is burnt on a tick that cannot pay for
        // the air.
        if (oxygen() < cost) return false;
        // At radius 6 with an appetite of 1 this is 1.5 * 6 = 9 energy.
        if (!spend(Math.max(1, Math.round(DRAW * field.radius() * appetite())))) return false;
        // take leaves a Creative dome's oxygen untouched, so it holds the zone for free.
        air().take(cost);
        // The zone is refreshed only on ticks that reach this line.
        AirZones.of(level).hold(level, worldPosition, new AirZones.Sphere(field.center(), field.radius()));
        return true;
    }

    @Override
    public void pressed(ServerPlayer player, int button) {
        if (field.pressed(button)) changed();
    }

    @Override
    public void setRemoved() {
        if (level instanceof ServerLevel level) AirZones.of(level).close(worldPosition);
        super.setRemoved();
    }

    @Override public Panel panel() { return DevicePanels.of(kind); }

    @Override
    public int value(int index) {
        // Shows the same SEAL-cut cost that work debits.
        if (index == VALUE_AIR_OWN) return sealed(need());
        // Indexes from VALUE_FIELD onward go to the field, counted from zero.
        if (index >= VALUE_FIELD && index < VALUE_FIELD + Field.VALUES) return field.value(index - VALUE_FIELD);
        return super.value(index);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider levelRegistries) {
        CompoundTag tag = super.getUpdateTag(levelRegistries);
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
