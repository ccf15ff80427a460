/*
 * Called on each device tick, it acts only for assemblers in a loaded level. A phase built from
 * the game time and the block position staggers them. Sparks come on every fourth phase and a
 * scale particle with a copper-bulb click on every twentieth, all at the weld point, with each
 * spark and each scale particle gated by the quality setting.
 */
package me.welbevik.unbound.client;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.machine.DeviceBlockEntity;
import me.welbevik.unbound.machine.assembly.AssemblerBlockEntity;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Sparks off an assembler's weld point, with an occasional scale particle and a
 * quiet click. Client-side decoration only.
 */
public final class LogisticsFx {

    /** Sparks every this many game ticks. */
    private static final int EVERY = 4;

    private LogisticsFx() {}

    public static void tick(DeviceBlockEntity be) {
        Level level = be.getLevel();
        if (level == null || !(be instanceof AssemblerBlockEntity assembler)) return;
        BlockPos pos = be.getBlockPos();
        // Position offsets the game time so neighbouring assemblers fire on different ticks: at
        // (1, 64, 2) and game time 100 the phase is 100 + 7 + 6 + 64 = 177, and 177 mod 4 is 1, so
        // this tick is skipped.
        long phase = level.getGameTime() + pos.getX() * 7L + pos.getZ() * 3L + pos.getY();
        // floorMod keeps the remainder non-negative for negative coordinates, so the check works
        // at any position.
        if (Math.floorMod(phase, EVERY) != 0) return;
        RandomSource random = level.getRandom();
        Vec3 weld = assembler.weld();
        if (Quality.particle(random)) {
            level.addParticle(new BossParticle(BossParticle.Kind.SPARK, 0xFFE0A0, 0.6F),
                    weld.x + random.nextGaussian() * 0.04,
                    weld.y,
                    weld.z + random.nextGaussian() * 0.04,
                    random.nextGaussian() * 0.05,
                    0.06 + random.nextFloat() * 0.06,
                    random.nextGaussian() * 0.05);
        }
        // Once a second: a scale particle and a click.
        if (Math.floorMod(phase, 20) == 0 && Quality.particle(random)) {
            // Since 20 is a multiple of EVERY, a phase reaching this point has already passed the
            // four-tick check.
            level.addParticle(new BossParticle(BossParticle.Kind.SCALE, 0xFFB060, 0.5F),
                    weld.x, weld.y, weld.z,
                    random.nextGaussian() * 0.04,
                    0.08,
                    random.nextGaussian() * 0.04);
            level.playLocalSound(weld.x, weld.y, weld.z, ModSounds.layer(SoundEvents.COPPER_BULB_TURN_ON),
                    SoundSource.BLOCKS, 0.12F, 1.8F + random.nextFloat() * 0.3F, false);
        }
    }
}
