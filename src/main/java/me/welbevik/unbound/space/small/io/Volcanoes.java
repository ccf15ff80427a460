package me.welbevik.unbound.space.small.io;

import java.util.List;

import me.welbevik.unbound.space.Orbit;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The volcanoes of Io. Each has a place in the world and its own pulse: a steady breath and a
 * burst once per period. All activity is a function of the tick.
 */
public final class Volcanoes {
    /** The span the volcanoes are placed across. */
    private static final double SPAN = 5000;
    public static final int LAKE = 82;
    /** Ticks a burst lasts at the start of each period. */
    public static final int BURST = 3000;
    /** Ticks the burst takes to rise; it falls over twice as many. */
    private static final int RAMP = 400;

    /**
     * One volcano, with its longitude and latitude in degrees, its block position and its
     * surface normal.
     */
    public record Volcano(String id, double longitude, double latitude, int radius, float height, int period, int shift, int tint, int x, int z, Vec3 normal) {
        /** The glow of the moment: the breath, raised by the burst. */
        public float power(long tick) {
            // A breath of 2400 ticks under everything, then the burst on top.
            return (0.78F + 0.22F * Mth.sin((tick + shift) * (float) (2 * Math.PI) / 2400)) * (1 + burst(tick));
        }

        /** The burst alone, 0..1, smoothed at both ends. */
        public float burst(long tick) {
            // floorMod keeps the epoch in [0, period) even when tick plus shift is negative.
            long epoch = Math.floorMod(tick + shift, (long) period);
            // Outside the first 3000 ticks of each period there is no burst.
            if (epoch >= BURST) return 0;
            // The burst rises over 400 ticks and falls over the last 800, holding full from epoch
            // 400 to 2200. Epoch 200 and epoch 2600 both give a ramp of 0.5 before smoothing.
            return Mth.smoothstep(Math.min(Mth.clamp(epoch / (float) RAMP, 0, 1), Mth.clamp((BURST - epoch) / (float) (RAMP * 2), 0, 1)));
        }

        /** Ticks to the next burst; zero during one. */
        public int until(long tick) {
            long epoch = Math.floorMod(tick + shift, (long) period);
            // With period 21600 at epoch 5000, the next burst is 16600 ticks away.
            return epoch < BURST ? 0 : (int) (period - epoch);
        }

        /**
         * The vent's block x. Loki's sits off its centre, towards its rim.
         */
        public int ventX() {
            // Loki's radius of 124 puts its vent round(76.88) = 77 blocks east of centre.
            return id.equals("loki") ? x + Math.round(radius * 0.62F) : x;
        }

        public int ventZ() {
            return z;
        }

        public double distance(double blockX, double blockZ) {
            return Math.sqrt((blockX - x) * (blockX - x) + (blockZ - z) * (blockZ - z));
        }
    }

    /**
     * The volcanoes (lon, lat in degrees), mapped onto the world.
     */
    public static final List<Volcano> ALL = List.of(
            volcano("loki", 51, 13, 124, 190, 21600, 0, 0xCFE4FF),
            volcano("pele", 104.7, -18.7, 64, 300, 26400, 7000, 0xFFD9B0),
            volcano("prometheus", -153.9, -1.5, 52, 170, 16800, 3100, 0xD8ECFF),
            volcano("tvashtar", -123.5, 62.8, 70, 260, 24000, 11500, 0xE8E4FF),
            volcano("amirani", -114.7, 24.5, 46, 140, 18000, 5200, 0xD8ECFF),
            volcano("masubi", -53.7, -44.1, 44, 150, 19200, 9300, 0xD8ECFF),
            volcano("marduk", 150.1, -27.3, 48, 130, 17400, 1400, 0xE4E8FF),
            volcano("thor", -133.1, 39.2, 50, 210, 22800, 15000, 0xE8E4FF),
            volcano("zamama", -173, 18, 40, 120, 16200, 6600, 0xD8ECFF),
            volcano("ra", 35, -8.6, 46, 130, 17000, 12100, 0xFFE4C0),
            volcano("kanehekili", -33.6, -18.2, 44, 125, 18600, 2700, 0xD8ECFF),
            volcano("surt", 24, 45, 50, 200, 23400, 17800, 0xE8E4FF),
            volcano("dazhbog", 58.5, 55.1, 56, 180, 20400, 8400, 0xE8E4FF),
            volcano("culann", -160, -20, 42, 120, 16600, 13700, 0xE0F0D8)
    );

    private Volcanoes() {}

    private static Volcano volcano(String id, double longitude, double latitude, int radius, float height, int period, int shift, int tint) {
        // The unit normal for the longitude and latitude.
        double lon = Math.toRadians(longitude);
        double lat = Math.toRadians(latitude);
        // Longitude 0 and latitude 0 give (0, 0, 1), and latitude 90 gives (0, 1, 0).
        double nx = Math.cos(lat) * Math.sin(lon);
        double ny = Math.sin(lat);
        double nz = Math.cos(lat) * Math.cos(lon);
        Vec3 normal = new Vec3(nx, ny, nz);
        // The block x and z come from the first and second entries of this result.
        double[] placed = Orbit.world(normal, SPAN);
        return new Volcano(id, longitude, latitude, radius, height, period, shift, tint, (int) Math.round(placed[0]), (int) Math.round(placed[1]), normal);
    }

    /** The nearest volcano closer than the given reach to a column, if any is. */
    public static @Nullable Volcano nearest(double blockX, double blockZ, double reach) {
        Volcano best = null;
        // Starting at the reach leaves out anything at or beyond it; on a tie, the earlier volcano
        // in ALL wins.
        double bestDistance = reach;
        for (Volcano volcano : ALL) {
            double distance = volcano.distance(blockX, blockZ);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = volcano;
            }
        }
        return best;
    }

    public static @Nullable Volcano byId(String id) {
        // Ids are matched exactly, and an unknown id gives null.
        for (Volcano volcano : ALL) if (volcano.id().equals(id)) return volcano;
        return null;
    }

}
