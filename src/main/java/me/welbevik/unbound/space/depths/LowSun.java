package me.welbevik.unbound.space.depths;

import me.welbevik.unbound.rocket.Worlds;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

/**
 * The Low Sun rhythm: the star flares on a fixed period, computed from the
 * world's game-time plus {@link #shift}.
 */
public final class LowSun {
    /** Ticks per cycle: the star flares, then rests, exactly every PERIOD. */
    public static final int PERIOD = 4800;

    /** Warning window before an onset, in ticks. */
    public static final int WARN = 240;

    /** Ticks a flare burns. */
    public static final int BURN = 360;

    /** Offset added to the raw world clock to re-anchor the rhythm. */
    public static volatile long shift;

    private LowSun() {}

    /** True when {@code level} is the Low Sun cavern. */
    public static boolean is(Level level) {
        return Worlds.LOW_SUN.dimension().equals(level.dimension());
    }

    /** Ticks until the next onset; zero or negative while the flare burns. */
    public static int untilFlare(long gameTime) {
        // Phase = (gameTime + shift) mod 4800; onset is at phase 4440. Phase 4000 gives 440. The
        // burn runs through phases 4440..4799 (0 to -359), and floorMod keeps a negative shift in
        // range.
        return (PERIOD - BURN) - (int) Math.floorMod(gameTime + shift, (long) PERIOD);
    }

    /** Which cycle this is. */
    public static long flareNumber(long gameTime) {
        // The count steps at phase 0, as a burn ends, so each flare belongs to the cycle it
        // started in.
        return Math.floorDiv(gameTime + shift, (long) PERIOD);
    }

    /**
     * Flare intensity 0..1: fades in over 40 ticks after the onset and out
     * over the last 60 ticks of BURN.
     */
    public static float flare(long gameTime, float partial) {
        // Ticks since onset. The flare reaches full strength at t = 40 and fades over t 300..360.
        float t = -untilFlare(gameTime) + partial;
        if (t <= 0) return 0F;
        return Mth.clamp(t / 40F, 0F, 1F) * Mth.clamp((BURN - t) / 60F, 0F, 1F);
    }

    /** Warning intensity 0..1, rising over the warning window; 1 once the flare starts. */
    public static float warning(long gameTime, float partial) {
        float t = untilFlare(gameTime) - partial;
        // 120 ticks before onset gives 0.5; more than 240 ticks out gives 0.
        return t <= 0 ? 1F : Mth.clamp(1F - t / WARN, 0F, 1F);
    }

    /** 1 in open sky (sky light 15), 0 under roof (0..14). */
    public static float exposure(Player player) {
        int sky = player.level().getBrightness(LightLayer.SKY,
                BlockPos.containing(player.getEyePosition()));
        return sky >= 15 ? 1F : sky <= 14 ? 0F : (sky - 14) / 1F;
    }
}
