package me.welbevik.unbound.machine.device;

import me.welbevik.unbound.machine.DeviceBlockEntity;
import me.welbevik.unbound.machine.DevicePanels;
import me.welbevik.unbound.machine.energy.EnergyNode;
import me.welbevik.unbound.menu.Panel;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.spectral.Analysis;
import me.welbevik.unbound.spectral.Spectra;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * The analysis rig itself — one slot holding the sample. While a sample is
 * loaded it is exposed for a fixed number of ticks, then the reading is held
 * until the chip is consumed or taken.
 */
public class SpectralLabBlockEntity extends DeviceBlockEntity {
    /** The rig's one input slot. */
    public static final int SAMPLE = 0;

    /** Ticks it takes to expose one sample. */
    public static final int EXPOSURE = 60;
    /** Energy drawn per tick while exposing, before scaling. */
    private static final int DRAW = 8;
    /** Energy a single sweep of the analyst draws, before scaling. */
    private static final int SPARK = 120;

    /**
     * Sync indices answered by value(int); any other index goes to the device block entity.
     */
    public static final int VALUE_PROGRESS = 5;
    public static final int VALUE_EXPOSURE = 6;
    public static final int VALUE_STATE = 7;

    /**
     * Reported under VALUE_STATE.
     */
    public static final int EMPTY = 0;
    public static final int EXPOSING = 1;
    public static final int READY = 2;

    /**
     * Counts up by speed() per paid tick and is clamped to EXPOSURE.
     */
    private float progress;
    private float shift;
    /** The exposed sample, kept apart from the live slot: a changed chip
     *  restarts the exposure by itself. */
    private String exposed = "";

    public SpectralLabBlockEntity(BlockPos pos, BlockState state) {
        // One inventory slot, SAMPLE.
        super(pos, state, 1);
    }

    @Override
    public EnergyNode.Role role() {
        // A pure consumer.
        return EnergyNode.Role.SINK;
    }

    @Override
    protected int baseCapacity() {
        return 4000;
    }

    @Override
    protected int baseRate() {
        return 16;
    }

    public Spectra.@Nullable Source source() {
        return Spectra.sample(items.get(SAMPLE));
    }

    public float shift() {
        return shift;
    }

    /**
     * True only for the very chip that was exposed, fully exposed, while working().
     */
    public boolean ready() {
        return source() != null
            && source().id().equals(exposed)
            && progress >= EXPOSURE
            && working();
    }

    /** What one sweep of the analyst costs, scaled by the appetite. Never free. */
    public int sparkCost() {
        // For example, an appetite of 0.5 costs 60; an appetite small enough to round to 0 still
        // costs 1.
        return Math.max(1, Math.round(SPARK * appetite()));
    }

    /** Try to pay for one sweep; {@code false} means there was not enough energy. */
    public boolean spark() {
        return spend(sparkCost());
    }

    /** Consume the exposed chip and reset the exposure. */
    public void burn() {
        items.get(SAMPLE).shrink(1);
        // Clearing the id forces a fresh exposure and a new shift even if the next chip has the
        // same id.
        exposed = "";
        progress = 0;
        setChanged();
    }

    @Override
    protected boolean work(ServerLevel level) {
        Spectra.Source source = source();
        if (source == null) {
            // Resets only when something is stale, so an empty rig does not mark itself changed
            // every tick.
            if (!exposed.isEmpty() || progress > 0) {
                exposed = "";
                progress = 0;
                setChanged();
            }
            return false;
        }

        // The shift is rolled only here and is saved, so one chip keeps its shift across reloads.
        if (!source.id().equals(exposed)) {
            // A different chip: blank the plate and count again.
            exposed = source.id();
            progress = 0;
            // Each new sample gets a fresh random shift.
            shift = Analysis.shift(level.getRandom().nextFloat(), level.getRandom().nextBoolean());
            setChanged();
        }

        boolean exposing = progress < EXPOSURE;
        // Holding a reading draws a single unit; the exposure draws the full amount.
        if (spend(exposing ? Math.max(1, Math.round(DRAW * mark.power() * appetite())) : 1)) {
            if (exposing) {
                progress = Math.min(EXPOSURE, progress + speed());
                // Progress is clamped and stops exposing after this tick, so the sound plays only
                // once per sample.
                if (progress >= EXPOSURE) {
                    level.playSound(
                        null,
                        worldPosition,
                        ModSounds.of("act.spectrum.exposure"),
                        SoundSource.BLOCKS,
                        0.8f,
                        1.5f
                    );
                }

                setChanged();
            }

            return true;
        }

        return false;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // The sample slot accepts only stacks that read as a sample.
        return slot == SAMPLE ? Spectra.sample(stack) != null : super.canPlaceItem(slot, stack);
    }

    @Override
    public Panel panel() {
        return DevicePanels.of(kind);
    }

    @Override
    public int value(int index) {
        return switch (index) {
            case VALUE_PROGRESS -> Mth.floor(progress);
            case VALUE_EXPOSURE -> EXPOSURE;
            // Depends only on the slot and progress, not on the exposed id or on working().
            case VALUE_STATE -> source() == null ? EMPTY : progress >= EXPOSURE ? READY : EXPOSING;
            default -> super.value(index);
        };
    }

    @Override
    protected int[] inputs() {
        return new int[] { SAMPLE };
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putFloat("progress", progress);
        output.putFloat("shift", shift);
        output.putString("exposed", exposed);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Missing keys load as an empty, unexposed rig.
        progress = input.getFloatOr("progress", 0F);
        shift = input.getFloatOr("shift", 0F);
        exposed = input.getStringOr("exposed", "");
    }
}
