/*
 * Keeps a gravity field around the block going by paying an energy draw on each work tick. The
 * draw grows with the field's radius and with a strength percentage the player sets. The position
 * is added to the level's GravityWells when the entity is attached and removed when it is removed,
 * and covers() tells whether a point lies in the field of a working generator. Panel buttons move
 * strength in steps of 25 between 25 and 200, and all other buttons go to the field. Strength and
 * field settings are saved, and the radius is also sent in the client update tag.
 */
package me.welbevik.unbound.machine.device;

import me.welbevik.unbound.machine.DeviceBlockEntity;
import me.welbevik.unbound.machine.DevicePanels;
import me.welbevik.unbound.machine.Field;
import me.welbevik.unbound.machine.energy.EnergyNode;
import me.welbevik.unbound.menu.Panel;
import me.welbevik.unbound.world.GravityWells;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

// Holds a gravity field over its area while powered; registered with the
// level's gravity wells while loaded.
public final class GravityGeneratorBlockEntity extends DeviceBlockEntity implements Field.Host {

    /**
     * Panel value indices; the field's own values take VALUE_FIELD up to VALUE_FIELD +
     * Field.VALUES - 1.
     */
    public static final int VALUE_DRAW = 5;
    public static final int VALUE_STRENGTH = 6;
    public static final int VALUE_WEAKER = 7;
    public static final int VALUE_STRONGER = 8;
    public static final int VALUE_FIELD = 9;
    /**
     * Button ids handled by pressed(); any other id is handed to the field.
     */
    public static final int WEAKER = 3;
    public static final int STRONGER = 4;

    private final Field field = new Field(this, 6);

    // strength in percent, adjusted in steps between LEAST and MOST
    private int strength = 100;
    /**
     * Steps of 25 from 25 to 200 give eight settings.
     */
    private static final int STEP = 25, LEAST = 25, MOST = 200;
    private static final float DRAW = 2F;

    public GravityGeneratorBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, 0);
    }

    @Override public Field field() { return field; }
    @Override public int fieldColor() { return 0xB088F0; }

    @Override
    public EnergyNode.Role role() { return EnergyNode.Role.SINK; }

    @Override
    protected int baseCapacity() { return 8000; }

    @Override
    protected int baseRate() { return 80; }

    // grows with the field's radius and the set strength
    private int draw() {
        // With radius 6 and appetite 1: strength 100 draws 2 × 6 × 1.5 = 18, strength 25 draws 9,
        // and strength 200 draws 30. The result is never below 1.
        return Math.max(1, Math.round(DRAW * field.radius() * (0.5F + strength / 100F) * appetite()));
    }

    /**
     * Strength as a fraction, e.g. 150 becomes 1.5.
     */
    public float strength() { return strength / 100F; }

    @Override
    protected boolean work(ServerLevel level) {
        // The tick counts as working exactly when spend accepts the draw.
        return spend(draw());
    }

    public boolean covers(Vec3 p) {
        // While not working this returns false, even though the position stays registered in
        // GravityWells.
        return working() && field.covers(p);
    }

    /**
     * Registration is skipped while level is null. setRemoved unregisters before handing on to
     * super.
     */
    @Override public void clearRemoved() { super.clearRemoved(); if (level != null) GravityWells.of(level).add(worldPosition); }
    @Override public void setRemoved() { if (level != null) GravityWells.of(level).remove(worldPosition); super.setRemoved(); }

    @Override
    public void pressed(ServerPlayer player, int id) {
        switch (id) {
            case WEAKER -> strength = Math.max(LEAST, strength - STEP);
            case STRONGER -> strength = Math.min(MOST, strength + STEP);
            // If the field does not handle the id, return skips changed(), so unknown buttons
            // cause no update.
            default -> { if (!field.pressed(id)) return; }
        }
        // Runs after every strength button, even one at its limit, e.g. STRONGER at 200.
        changed();
    }

    @Override
    public Panel panel() {
        return DevicePanels.of(kind);
    }

    // full redstone signal while working
    @Override
    public int signal() { return working() ? 15 : 0; }

    @Override
    public int value(int index) {
        return switch (index) {
            case VALUE_DRAW -> draw();
            case VALUE_STRENGTH -> strength;
            // 1 or 0 flags telling the panel whether each strength button can still move the
            // value.
            case VALUE_WEAKER -> strength > LEAST ? 1 : 0;
            case VALUE_STRONGER -> strength < MOST ? 1 : 0;
            default -> (index >= VALUE_FIELD && index < VALUE_FIELD + Field.VALUES)
                    ? field.value(index - VALUE_FIELD)
                    : super.value(index);
        };
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // Adds the field radius to the client sync data alongside the base tag.
        tag.putInt("radius", field.radius());
        return tag;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        field.save(output);
        output.putInt("strength", strength);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        field.load(input);
        // A missing key gives 100, and a stored value out of range is clamped, e.g. 300 becomes
        // 200.
        strength = Math.clamp(input.getIntOr("strength", 100), LEAST, MOST);
    }
}
