package me.welbevik.unbound.weather;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.event.WorldEvent;
import me.welbevik.unbound.util.Loaded;
import me.welbevik.unbound.worldgen.Hashing;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Whirlwinds during weather that carries them.
 *
 * Each grid cell may hold one whirl per life cycle; it fades in, drifts, and fades out.
 */
public final class Whirlwinds {
    /** Size of a grid cell, in blocks. */
    private static final int CELL = 72;
    /**
     * Ticks in one whirl's life cycle per cell (1800 = 90 s).
     */
    private static final int LIFE = 1800;
    /**
     * Ticks of fading at each end of a life.
     */
    private static final int FADE = 200;
    /** Share of cells holding a whirl at full strength. */
    private static final float SHARE = 0.5f;

    /** One whirlwind: where it stands, its size, how hard it pushes, and which way it turns. */
    public record Whirl(double x, double z, double ground, float radius, float height, float strength, float spin) {

        /** Radius at a height: narrow at the ground, wider toward the top. */
        public float radiusAt(double y) {
            float fit = Mth.clamp((float) ((y - ground) / height), 0f, 1f);
            // Goes from 0.55x the radius at the ground to 1.45x at the top. A radius of 2 gives
            // 1.1 up to 2.9.
            return radius * (0.55f + 0.9f * fit);
        }
    }

    private Whirlwinds() {}

    /** Whirlwinds within the given range of this spot. */
    public static List<Whirl> near(Level level, double x, double z, double range) {
        List<Whirl> result = new ArrayList<>(2);
        long now = level.getGameTime();

        for (Weathers.Acting<WorldEvent.Whirls> event : Weathers.acting(level, WorldEvent.Whirls.class))
            collect(level, event.active(), event.strength(), x, z, range, now, result);

        return result;
    }

    private static void collect(Level level, Events.Active event, float strength, double x, double z, double range, long now, List<Whirl> out) {
        // The scan reaches two cells past the range on each side, since a whirl drifts up to
        // 144 blocks (two cells) over its life.
        int minX = Mth.floor((x - range) / CELL) - 2, maxX = Mth.floor((x + range) / CELL) + 2;
        int minZ = Mth.floor((z - range) / CELL) - 2, maxZ = Mth.floor((z + range) / CELL) + 2;
        // Whirls are derived from the spell start, the cell and the cycle alone. Nothing is
        // stored, and every call for the same tick agrees.
        long salt = event.start() * 31 + 977;

        for (int cx = minX; cx <= maxX; cx++)
            for (int cz = minZ; cz <= maxZ; cz++) {
                long hash = Hashing.fmix(salt ^ (cx * 341873128712L + cz * 132897987541L));
                // each cell gets its own offset, so the cells do not all turn over at once
                long rolled = Math.floorMod(hash, (long) LIFE);
                // The seed changes each time now + rolled crosses a multiple of LIFE, so each
                // cycle gets a new whirl.
                long seed = Hashing.fmix(hash + Math.floorDiv(now + rolled, (long) LIFE) * -7046029254386353131L);

                // a cell that rolls above the share has no whirl this cycle; strength scales the share
                if (unit(seed, 0) >= SHARE * strength) continue;

                long life = Math.floorMod(now + rolled, (long) LIFE);
                // Rises from 0 to 1 over the first FADE ticks of the life and falls back over the
                // last FADE ticks.
                float fade = Math.min(1f, Math.min(life / (float) FADE, (LIFE - life) / (float) FADE));
                float heading = unit(seed, 1) * Mth.TWO_PI;
                // 0.03 to 0.08 blocks per tick, which is up to 144 blocks over one life.
                float speed = 0.03f + unit(seed, 2) * 0.05f;

                // starts at a seeded spot in the cell and drifts along its heading over its life
                double px = cx * CELL + unit(seed, 3) * CELL + Mth.cos(heading) * speed * life;
                double pz = cz * CELL + unit(seed, 4) * CELL + Mth.sin(heading) * speed * life;
                // This is a square range check, not a circle.
                if (Math.abs(px - x) > range || Math.abs(pz - z) > range) continue;
                // only where the chunk is loaded
                if (!Loaded.chunkAt(level, Mth.floor(px), Mth.floor(pz))) continue;

                // Radius 1.6..3.2 and height 14..28. The strength is the smoothstep of fade: 0.25
                // gives 0.156 and 0.5 gives 0.5. The spin is +1 or -1.
                out.add(new Whirl(
                        px, pz,
                        level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(px), Mth.floor(pz)),
                        1.6f + 1.6f * unit(seed, 5),
                        14f + 14f * unit(seed, 6),
                        fade * fade * (3f - 2f * fade),
                        unit(seed, 7) < 0.5f ? 1f : -1f
                ));
            }
    }

    /** Push an entity by every whirl it stands in. */
    public static void push(LivingEntity entity, List<Whirl> whirls, float power) {
        float hold = Gusts.hold(entity);
        if (hold <= 0f) return;

        for (Whirl whirl : whirls) {
            double above = entity.getY() - whirl.ground();
            // Acts from one block below the ground up to the whirl's height.
            if (above < -1.0 || above > whirl.height()) continue;

            double dx = entity.getX() - whirl.x(), dz = entity.getZ() - whirl.z();
            double range = Math.sqrt(dx * dx + dz * dz);
            float radius = whirl.radiusAt(entity.getY()) * 1.3f;
            // Reaches to 1.3x the radius. The exact center is skipped because the push divides by
            // the distance.
            if (range >= radius || range < 1.0e-3) continue;

            // Falls linearly to zero at the edge.
            float scale = power * hold * whirl.strength() * (1f - (float) (range / radius));
            // A unit vector at right angles to the offset. Its sign follows the spin.
            double tx = -dz / range * whirl.spin(), tz = dx / range * whirl.spin();

            // lift near the ground unless already rising fast
            Vec3 move = entity.getDeltaMovement();
            // Lift applies only within 5 blocks of the ground.
            double lift = (above < 5.0 && move.y < 0.42) ? scale * 1.6 : 0.0;

            // spin around the center and pull slightly inward
            entity.addDeltaMovement(new Vec3(tx * scale - dx / range * scale * 0.35, lift, tz * scale - dz / range * scale * 0.35));
        }
    }

    /** Pushes mobs near non-spectating players. Players themselves are not moved here. */
    public static void tick(ServerLevel level) {
        List<Weathers.Acting<WorldEvent.Whirls>> active = Weathers.acting(level, WorldEvent.Whirls.class);
        if (active.isEmpty()) return;

        float power = 0f;
        // Several whirl effects do not add up. The strongest power is used.
        for (Weathers.Acting<WorldEvent.Whirls> it : active) power = Math.max(power, it.effect().power());

        // Each mob is pushed at most once per tick, even when it is near several players.
        Set<Mob> hit = new HashSet<>();

        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;

            List<Whirl> whirls = near(level, player.getX(), player.getZ(), 64);
            if (whirls.isEmpty()) continue;

            AABB box = player.getBoundingBox().inflate(64, 32, 64);
            for (Mob mob : level.getEntitiesOfClass(Mob.class, box, LivingEntity::isAlive))
                if (hit.add(mob) && !mob.isNoAi()) push(mob, whirls, power);
        }
    }

    /** A value in [0, 1) derived from the seed and an index. */
    private static float unit(long seed, int index) {
        // The top 24 bits over 2^24 give an evenly spread value that a float holds exactly. The
        // index is mixed in first, so each index reads a different value from the same seed.
        return (Hashing.fmix(seed + index * 7146057691288625177L) >>> 40) / (float) (1 << 24);
    }
}
