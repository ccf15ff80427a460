package me.welbevik.unbound.machine.device;

import me.welbevik.unbound.machine.DeviceBlockEntity;
import me.welbevik.unbound.machine.DevicePanels;
import me.welbevik.unbound.machine.Upgrade;
import me.welbevik.unbound.machine.energy.EnergyNode;
import me.welbevik.unbound.menu.Panel;
import me.welbevik.unbound.rocket.World;
import me.welbevik.unbound.rocket.Worlds;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

// Generates energy from daylight under open sky; worlds closer to their star
// give more light
public class SolarPanelBlockEntity extends DeviceBlockEntity {

    // output per tick at full sun, before upgrades
    private static final int NOON = 4;

    // cap on the light of worlds close to their star
    private static final float BRIGHTEST = 2.6F;

    /**
     * Energy made on the last tick.
     */
    private int output;
    // daylight and weather in percent, refreshed every 20 ticks
    private int sun;

    public SolarPanelBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, 0);
    }

    @Override
    public EnergyNode.Role role() { return EnergyNode.Role.SOURCE; }

    @Override
    protected int baseCapacity() { return 2000; }

    @Override
    protected int baseRate() { return 20; }

    @Override
    protected boolean work(ServerLevel level) {
        // Also refreshed on any tick where sun is above 0 but the last output was 0.
        if (level.getGameTime() % 20 == 0 || output == 0 && sun > 0) {
            sun = Math.round(light(level) * 100);
        }

        // At speed 1, sun 50 and one reflector this is 4 × 0.5 × 1.3 = 2.6.
        float target = NOON * speed() * sun / 100F * (1F + 0.3F * count(Upgrade.REFLECTOR));
        // The fraction is paid out at random, so 2.6 gives 3 with 60% chance and 2 otherwise. The
        // average equals the target.
        output = Mth.floor(target)
                + (level.getRandom().nextFloat() < target - Mth.floor(target) ? 1 : 0);
        if (output > 0) charge(output);
        return sun > 0 && target > 0;
    }

    private float light(ServerLevel level) {
        // the row above, not our own block — open top is required
        BlockPos above = worldPosition.above();
        if (!level.dimensionType().hasSkyLight() || !level.canSeeSky(above)
                || !level.isBrightOutside()) return 0F;
        World world = Worlds.of(level.dimension());
        // An orbit of 0.5 gives 2.0, and anything closer is capped at 2.6. Rain halves it. Worlds
        // that Worlds does not know use 1, so sun can reach 260.
        return (world == null ? 1F : Math.min(BRIGHTEST, 1F / world.orbit()))
                * (level.isRainingAt(above) ? 0.5F : 1F);
    }

    @Override
    public Panel panel() {
        return DevicePanels.of(kind);
    }

    @Override
    public int value(int index) {
        return switch (index - 5) {
            case 0 -> output;
            case 1 -> sun;
            // Full sun on an ordinary world, the reference for sun. sun can go above it.
            case 2 -> 100;
            default -> super.value(index);
        };
    }
}
