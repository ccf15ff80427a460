/*
 * Bridges the mod's energy and foreign energy in one direction at a time, chosen by a button. With
 * giving false it takes foreign energy and acts as a network SOURCE. With giving true it is a
 * network SINK, and work() pushes its charge out to foreign neighbours. store() and work() share
 * counted, which work() turns into passed once per tick for the gauge.
 */
package me.welbevik.unbound.machine.device;

import me.welbevik.unbound.machine.DeviceBlockEntity;
import me.welbevik.unbound.machine.DevicePanels;
import me.welbevik.unbound.machine.energy.EnergyNode;
import me.welbevik.unbound.menu.Panel;
import me.welbevik.unbound.platform.Services;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Foreign energy in and Unbound energy out, or the other way round; the
 * switch is a button.
 */
public class ConverterBlockEntity extends DeviceBlockEntity {
    /**
     * Action id that pressed() accepts; other ids are ignored.
     */
    public static final int TURN = 0;

    private boolean giving;
    /** Moved last tick, either way, for the gauge. */
    private int passed;
    /** Moved so far this tick. */
    private int counted;

    public ConverterBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, 0);
    }

    @Override public EnergyNode.Role role() { return giving ? EnergyNode.Role.SINK : EnergyNode.Role.SOURCE; }

    @Override protected int baseCapacity() { return 100 * 80; }
    @Override protected int baseRate() { return 100; }

    /** {@link #giving} picks which way foreign energy crosses. */
    @Override public boolean takesForeign() { return !giving; }
    @Override public boolean givesForeign() { return giving; }

    /* Any change in charge, up or down, counts as energy moved. */
    @Override
    public void store(int amount) {
        // Counts the size of each change in either direction: at energy 200, both store(350) and
        // store(50) add 150.
        counted += Math.abs(amount - energy);
        super.store(amount);
    }

    /** When giving, pushes held charge into foreign neighbours on every side. */
    @Override
    protected boolean work(ServerLevel level) {
        if (giving && energy > 0) {
            // Offers each of the six sides at most min(energy, rate()), reading energy again after
            // every push. With 150 held and rate 100, a side that takes 100 leaves 50 for the
            // next, and the loop stops once nothing is left.
            for (Direction side : Direction.values()) {
                int offer = Math.min(energy, rate());
                if (offer <= 0) break;
                int moved = Services.ENERGY.push(level, worldPosition.relative(side), side.getOpposite(), offer);
                if (moved > 0) {
                    energy -= moved;
                    counted += moved;
                    setChanged();
                }
            }
        }
        // Hands this tick's total to the gauge and starts counting afresh.
        passed = counted;
        counted = 0;
        return passed > 0;
    }

    /** The switch. */
    @Override
    public void pressed(ServerPlayer by, int action) {
        if (action != TURN) return;
        giving = !giving;
        if (level != null) {
            // Pitch marks the new direction: 0.9 when switched to giving, 1.2 when switched back
            // to taking.
            level.playSound(null, worldPosition, SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.BLOCKS, 0.4f, giving ? 0.9f : 1.2f);
        }
        changed();
    }

    @Override public Panel panel() { return DevicePanels.of(kind); }

    @Override
    public int value(int id) {
        // Ids from 5 up belong to this converter. 5 and 6 are the two direction flags, 7 is last
        // tick's flow, and 8 is whether Services.ENERGY reports present. Lower ids go to the
        // parent.
        return switch (id - 5) {
            case 0 -> giving ? 1 : 0;
            case 1 -> giving ? 0 : 1;
            case 2 -> passed;
            case 3 -> Services.ENERGY.present() ? 1 : 0;
            default -> super.value(id);
        };
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putBoolean("giving", giving);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Missing data loads as taking foreign energy.
        giving = input.getBooleanOr("giving", false);
    }
}
