package me.welbevik.unbound.client;

import me.welbevik.unbound.block.machine.RefineryBlockEntity;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.machine.DeviceBlockEntity;
import me.welbevik.unbound.machine.device.CoalGeneratorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Chimney smoke: a little drift of smoke at the chimney of a coal generator or a
 * refinery. Client-side and decorative only.
 */
public final class MachineSmoke {

    /** One puff per this many game ticks: a slow rise, not a chimney fire. */
    private static final int EVERY = 10;
    /** The refinery's slower puff rate. */
    private static final int REFINERY_EVERY = 12;

    private MachineSmoke() {}

    public static void tick(DeviceBlockEntity be) {
        Level level = be.getLevel();
        // Only coal generators smoke here; the refinery has its own method.
        if (level == null || !(be instanceof CoalGeneratorBlockEntity)) return;
        BlockPos pos = be.getBlockPos();
        // The same offset scheme as the assembler. For example, pos (-1, 64, 0) shifts the phase
        // by -7 + 64 = 57.
        long phase = level.getGameTime() + pos.getX() * 7L + pos.getZ() * 3L + pos.getY();
        // floorMod keeps negative phases non-negative, so this passes one tick in 10, twice a
        // second at 20 ticks per second.
        if (Math.floorMod(phase, EVERY) != 0) return;
        RandomSource random = level.getRandom();
        Vec3 port = ((CoalGeneratorBlockEntity) be).chimney();
        // Unlike the assembler sparks, puffs are not thinned by Quality.
        level.addParticle(new BossParticle(BossParticle.Kind.SMOKE, 0x3A3632, 0.45F),
                port.x + random.nextGaussian() * 0.03,
                port.y + random.nextGaussian() * 0.02,
                port.z + random.nextGaussian() * 0.03,
                random.nextGaussian() * 0.005,
                0.02 + random.nextGaussian() * 0.005,
                random.nextGaussian() * 0.005);
    }

    /**
     * The refinery's variant of {@link #tick}: slower, lighter grey and larger
     * puffs from its chimney.
     */
    public static void refinery(RefineryBlockEntity be) {
        Level level = be.getLevel();
        if (level == null) return;
        BlockPos pos = be.getBlockPos();
        long phase = level.getGameTime() + pos.getX() * 7L + pos.getZ() * 3L + pos.getY();
        // One puff per 12 ticks, 0.6 seconds at 20 ticks per second.
        if (Math.floorMod(phase, REFINERY_EVERY) != 0) return;
        RandomSource random = level.getRandom();
        Vec3 port = be.chimney();
        // Size 0.7 against 0.45 for the generator, with slightly wider jitter.
        level.addParticle(new BossParticle(BossParticle.Kind.SMOKE, 0x6A6058, 0.7F),
                port.x + random.nextGaussian() * 0.04,
                port.y + random.nextGaussian() * 0.03,
                port.z + random.nextGaussian() * 0.04,
                random.nextGaussian() * 0.005,
                0.02 + random.nextGaussian() * 0.005,
                random.nextGaussian() * 0.005);
    }
}
