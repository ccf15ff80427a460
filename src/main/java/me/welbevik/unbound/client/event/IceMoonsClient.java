package me.welbevik.unbound.client.event;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.event.hook.ice.FluxTube;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * The flux_tube event's curtains: shafts and wave rings along the tube's front near the
 * camera, with a hum as it comes close.
 */
public final class IceMoonsClient {

    /** Curtain tints, one per band. */
    private static final int[] AURORA = {0xFF6AB8, 0x5CF0C8, 0x9A7CFF};

    private static final double REACH = 60.0;
    private static final double STEP = 5.0;

    /**
     * Long.MIN_VALUE lets the first call run. After that, extra calls within the same game tick do
     * nothing.
     */
    private static long ticked = Long.MIN_VALUE;
    /** Master switch for the curtain particles and the hum. */
    public static boolean enabled = true;

    private IceMoonsClient() {}

    /** Client tick: runs the curtain once per game tick while flux_tube is active. */
    public static void tick(ClientLevel level) {
        long now = level.getGameTime();
        // While disabled, ticked is not updated.
        if (now == ticked || !enabled) return;
        ticked = now;
        Events.Active active = Events.find(level, "flux_tube");
        if (active == null) return;
        float strength = active.strength(now);
        // Very weak strength draws nothing and plays no hum.
        if (strength <= 0.02f) return;
        Vec3 cam = Minecraft.getInstance().gameRenderer.mainCamera().position();
        curtain(level, active.start(), now, cam, strength);
    }

    /** Rays fanned across the tube's front near the camera, standing on the ground below. */
    private static void curtain(ClientLevel level, long start, long now, Vec3 cam, float strength) {
        Vec3 dir = FluxTube.direction(start);
        double s = FluxTube.ahead(start, now, cam.x, cam.z);
        RandomSource random = level.getRandom();
        hum(level, cam, s, now, strength, random);
        // A second curtain 480 blocks behind the first.
        for (double along : new double[]{s, s - 480.0}) {
            // Only a curtain within 160 blocks along the tube is drawn.
            if (Math.abs(along) > 160.0) continue;
            // Particles spawn every 8th tick, while the hum keeps its own 20-tick cadence.
            if (now % 8 != 0) continue;
            int rays = Quality.count(24);
            for (int i = 0; i < rays; i++) {
                // Each ray is jittered inside its own equal slice of the 120-block span. With 24
                // rays, each slice is 5 blocks wide.
                double a = -REACH + (i + random.nextDouble()) * (REACH * 2 / rays);
                // (-dir.z, dir.x) is perpendicular to the tube direction, so a spreads rays
                // sideways along the front.
                double x = cam.x - dir.x * along - dir.z * a;
                double z = cam.z - dir.z * along + dir.x * a;
                int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(x), Mth.floor(z));
                if (top <= level.getMinY()) continue; // no ground to stand the ray on
                int bands = Quality.layers(3);
                for (int band = 0; band < bands; band++) {
                    // The strength factor caps at 1 once strength reaches about 0.77.
                    float radius = (5f + band * 3f + random.nextFloat() * 2f) * Math.min(1f, strength * 1.3f);
                    // Bands beyond the three tints reuse the last one.
                    level.addParticle(new BossParticle(BossParticle.Kind.SHAFT, AURORA[Math.min(band, AURORA.length - 1)], radius),
                            true, true, x, top + radius * (0.6 + band * 0.55), z, dir.x * 0.6, 0.0, dir.z * 0.6);
                }
                if (random.nextInt(2) == 0) {
                    level.addParticle(new BossParticle(BossParticle.Kind.WAVE, AURORA[0], 2.2f),
                            true, true, x, top + 0.2, z, dir.x * 0.6, 0.0, dir.z * 0.6);
                }
            }
        }
    }

    /** The tube's hum, louder and higher the closer it is; played once a second within
     * 90 blocks. */
    private static void hum(ClientLevel level, Vec3 cam, double s, long now, float strength, RandomSource ignored) {
        if (s > 90.0 || now % 20 != 0) return;
        // At s = 0, volume is 1.2 times strength and pitch is 1.0. At s = 90, volume is 0.4 and
        // pitch 0.6.
        float near = (float) (0.4 + 0.8 * (1.0 - s / 90.0));
        level.playLocalSound(cam.x, cam.y, cam.z, ModSounds.of("act.event.flux.hum"), SoundSource.AMBIENT,
                near * strength, 0.6f + (float) (1.0 - s / 90.0) * 0.4f, false);
    }
}
