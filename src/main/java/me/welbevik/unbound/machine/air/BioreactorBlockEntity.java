package me.welbevik.unbound.machine.air;

import me.welbevik.unbound.machine.DevicePanels;
import me.welbevik.unbound.machine.Upgrade;
import me.welbevik.unbound.machine.energy.EnergyNode;
import me.welbevik.unbound.menu.Panel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Grows oxygen out of kelp and seagrass.
 *
 * <p>A sink of energy and a source of oxygen; its product leaves through the pipe network.
 */
public class BioreactorBlockEntity extends AirDeviceBlockEntity {
    /**
     * FEED is the index of the only slot.
     */
    private static final int FEED = 0;

    /** Oxygen made per tick, before speed. */
    private static final int PER_TICK = 4;
    /** Energy spent per working tick, before Mark and appetite. */
    private static final int DRAW = 8;

    /** Oxygen the current unit has left to give. */
    private int feedLeft;
    /** Oxygen the current unit gave when it went in, for the UI. */
    private int feedTotal;
    /** Oxygen produced on the last working tick. */
    private int output;

    public BioreactorBlockEntity(BlockPos worldPosition, BlockState blockState) {
        super(worldPosition, blockState, 1);
    }

    /** Oxygen a kelp-family unit yields, or {@code 0} for things the reactor does not take. */
    public static int oxygenIn(ItemStack item) {
        if (item.is(Items.KELP)) return 1200;
        if (item.is(Items.DRIED_KELP)) return 800;
        // This is nine times the 800 of dried kelp.
        if (item.is(Items.DRIED_KELP_BLOCK)) return 7200;
        if (item.is(Items.SEAGRASS)) return 600;
        return 0;
    }

    @Override public EnergyNode.Role role() { return EnergyNode.Role.SINK; }
    @Override protected EnergyNode.Role airRole() { return EnergyNode.Role.SOURCE; }
    @Override protected int baseCapacity() { return 4000; }
    @Override protected int baseRate() { return 24; }
    @Override protected int baseTank() { return 4000; }

    @Override
    protected boolean work(ServerLevel level) {
        // The value is cleared first, so any tick that stops early reports zero output.
        output = 0;
        // No room, no work: the oxygen has nowhere to go, so it is not made.
        int room = tank() - oxygen;
        // Room is checked before feeding, so a full tank never uses up a unit.
        if (room <= 0) return false;
        // A new unit is taken only after the current one is used up.
        if (feedLeft <= 0 && !feed()) return false;

        // If the spend fails, a unit already fed stays in feedLeft and is used on a later tick.
        // With power 1 and appetite 1, the draw is 8.
        if (!spend(Math.max(1, Math.round(DRAW * mark.power() * appetite())))) return false;
        // With speed 1.5, the output is 6, then cut to feedLeft and room. Since output never
        // exceeds room, oxygen stays within the tank.
        output = Math.min(Math.min(Math.round(PER_TICK * speed()), feedLeft), room);
        feedLeft -= output;
        oxygen += output;
        setChanged();
        return true;
    }

    /** Takes one unit out and charges with the oxygen it holds. */
    private boolean feed() {
        ItemStack item = items.get(FEED);
        int oxygen = oxygenIn(item);
        if (oxygen <= 0) return false;
        // With two YIELD upgrades, kelp gives 1200 × 1.5 = 1800.
        feedTotal = Math.round(oxygen * (1f + 0.25f * count(Upgrade.YIELD)));
        feedLeft = feedTotal;
        // The unit is counted before the stack shrinks. An empty slot yields 0 and returns false
        // before this point.
        item.shrink(1);
        setChanged();
        return true;
    }

    @Override public Panel panel() { return DevicePanels.of(kind); }

    @Override
    public int value(int index) {
        // Index 7 is feedLeft, 8 is feedTotal and 9 is the last output.
        return switch (index - VALUE_AIR_OWN) {
            case 0 -> feedLeft;
            case 1 -> feedTotal;
            case 2 -> output;
            default -> super.value(index);
        };
    }

    @Override protected int[] inputs() { return new int[]{ FEED }; }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // output is not saved, so it reads 0 until the next working tick.
        output.putInt("feed_left", feedLeft);
        output.putInt("feed_total", feedTotal);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        feedLeft = input.getIntOr("feed_left", 0);
        feedTotal = input.getIntOr("feed_total", 0);
    }
}
