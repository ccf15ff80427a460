package me.welbevik.unbound.client.weather;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.welbevik.unbound.block.CloudBlock;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.event.GasGiantsParticle;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.event.WorldEvent;
import me.welbevik.unbound.network.WeatherPayload;
import me.welbevik.unbound.util.Loaded;
import me.welbevik.unbound.weather.GiantStorms;
import me.welbevik.unbound.weather.Gusts;
import me.welbevik.unbound.weather.Lulls;
import me.welbevik.unbound.weather.Pelting;
import me.welbevik.unbound.weather.Weather;
import me.welbevik.unbound.weather.Weathers;
import me.welbevik.unbound.weather.Whirlwinds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Client side of the synced weather system. The server decides when and how much; this only makes it
 * felt — wind pushing on the player, whirlwinds tugging at them, wind-blown particles and ambient sound,
 * electrical storms striking around you with delayed thunder, storm eyes pulling, needles twisting. */
public final class ClientWeather {

    private ClientWeather() {}

    /** Adopts the server's roster of active weathers and publishes it to the shared store. The effect loop
     * below then reads the store, never the wire. */
    public static void set(WeatherPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        List<Events.Active> weathers = new ArrayList<>();
        for (WeatherPayload.Entry entry : payload.entries()) {
            Weather local = Weathers.get(level.dimension(), entry.id());
            // Ids this dimension does not know are dropped without notice.
            if (local != null) weathers.add(new Events.Active(local.withRamp(entry.ramp()), entry.start(), entry.end()));
        }
        Weathers.publish(level, weathers);
    }

    /** Local ramped strength of one weather id; 0 when no level is loaded. */
    public static float strength(String id) {
        ClientLevel level = Minecraft.getInstance().level;
        return level == null ? 0f : Weathers.strength(level, id);
    }

    private static final List<Thunder> THUNDERS = new ArrayList<>();
    private static float haze;

    public static void tick(ClientLevel level) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Skips the tick when the player belongs to a different level than the one being ticked.
        if (player == null || player.level() != level) return;
        float shimmerTarget = 0f;
        if (!Weathers.active(level).isEmpty() || !Events.active(level).isEmpty()) {
            Vec3 wind = Gusts.blowing(level);
            Gusts.push(player, wind);
            for (Weathers.Acting whirl : Weathers.acting(level, WorldEvent.Whirls.class)) {
                var near = Whirlwinds.near(level, player.getX(), player.getZ(), 16.0);
                // The nearby whirlwinds are looked up again for each acting whirl effect, each
                // pushing with its own power.
                Whirlwinds.push(player, near, ((WorldEvent.Whirls) whirl.effect()).power());
            }
            // Storm eyes within range pull at the player.
            var cores = GiantStorms.eyes(level, player.getX(), player.getZ(), 64.0);
            if (!cores.isEmpty()) GiantStorms.push(level, player, cores, 1);
            WeatherParticles.tick(level, player.getEyePosition(), wind);
            GiantsWeatherFx.tick(level, player);
            flashes(level, player);
            ambience(level, player);
            if (Pelting.exposed(level, player)) {
                for (Weathers.Acting h : Weathers.acting(level, WorldEvent.Haze.class)) {
                    shimmerTarget = Math.max(shimmerTarget, ((WorldEvent.Haze) h.effect()).amount() * h.strength());
                }
            }
        }
        // Eases 5 percent of the gap each tick, covering about 64 percent in 20 ticks. With no
        // weather the target is 0, so haze fades out rather than snapping off.
        haze = Mth.lerp(0.05f, haze, shimmerTarget);
        // Runs outside the weather check so thunder already queued still plays after the weather
        // ends.
        thunder(level, player);
    }

    private static void flashes(ClientLevel level, LocalPlayer player) {
        RandomSource rand = level.getRandom();
        for (Weathers.Acting act : Weathers.acting(level, WorldEvent.Flash.class)) {
            // Sheet lightning: a distant glimmer with no bolt.
            if (rand.nextFloat() < 5f * ((WorldEvent.Flash) act.effect()).perMinute() * act.strength() / 1200f && Quality.particle(rand)) {
                // Sheets sit 110 to 230 blocks out, mostly past the 60 to 200 block bolt range.
                float a = rand.nextFloat() * (float) (Math.PI * 2), sheetDist = 110f + rand.nextFloat() * 120f;
                Vec3 sheetAt = player.position().add(Mth.cos(a) * sheetDist, 45, Mth.sin(a) * sheetDist);
                WeatherScene.glimmer(level, sheetAt, ((WorldEvent.Flash) act.effect()).color(), 0.3f + 0.25f * rand.nextFloat());
                // Over a cloud deck the sheet also glows inside the clouds.
                if (overClouds(level, sheetAt)) {
                    // For example, a sheet at 200 blocks blooms to size 14 so it stays visible at
                    // range.
                    float bloom = 4f + sheetDist * 0.05f;
                    GasGiantsParticle.weather(level, sheetAt.x, cloudHeight(level, sheetAt, rand), sheetAt.z, "storm_glow", 2)
                            .pick(rand.nextInt(2)).life(6 + rand.nextInt(5)).size(bloom, bloom * 1.15f).alpha(0.7f).fade(0, 4).glow().spawn();
                }
            }
            // Bolts strike far off; their thunder is queued to follow with a delay that grows with distance.
            if (rand.nextFloat() < ((WorldEvent.Flash) act.effect()).perMinute() * act.strength() / 1200f) {
                float angle = rand.nextFloat() * (float) (Math.PI * 2), dist = 60f + rand.nextFloat() * 140f;
                Vec3 strikeAt = player.position().add(Mth.cos(angle) * dist, 40, Mth.sin(angle) * dist);
                strike(level, strikeAt, dist, ((WorldEvent.Flash) act.effect()).color(), rand);
                // Delay is distance over 17 blocks per tick, rounded: 60 blocks gives 4 ticks and
                // 200 blocks gives 12.
                THUNDERS.add(new Thunder(level.getGameTime() + Math.round(dist / 17f), strikeAt,
                        2f + rand.nextFloat() * 2f, 0.6f + rand.nextFloat() * 0.25f));
            }
        }
    }

    /** Strikes {@code dist} blocks out, over column {@code at}. When that ground is loaded and not cloud, the
     * bolt runs from above the cloud height down to the ground; otherwise it hangs aloft. Over a cloud deck
     * the clouds flash as well. */
    private static void strike(ClientLevel level, Vec3 at, float dist, int color, RandomSource rand) {
        int cx = Mth.floor(at.x), cz = Mth.floor(at.z);
        Vec3 ground = null;
        Vec3 top = new Vec3(at.x, at.y + rand.nextDouble() * 30f, at.z);
        // A cloud column gets no ground bolt. The overClouds check before cloudFlash checks it again to flash the clouds
        // instead.
        if (Loaded.chunkAt(level, cx, cz) && !overClouds(level, at)) {
            int gy = level.getHeight(Heightmap.Types.MOTION_BLOCKING, cx, cz);
            // A heightmap at the minimum Y means the column has no motion-blocking block, so the
            // bolt stays aloft.
            if (gy > level.getMinY()) {
                ground = new Vec3(cx + 0.5, gy, cz + 0.5);
                float cloudY = level.environmentAttributes()
                        .getValue(EnvironmentAttributes.CLOUD_HEIGHT, ground).floatValue();
                // Start just above the cloud height, kept between 70 and 190 blocks over the ground.
                double topY = Math.max(gy + 70f, Math.min(gy + 190f, cloudY + 2.0));
                float angle = rand.nextFloat() * (float) (Math.PI * 2);
                // Lean is 8 to 28 percent of the bolt's height, so a 130-block bolt leans 10.4 to
                // 36.4 blocks.
                double lean = (topY - gy) * (0.08 + rand.nextDouble() * 0.2);
                top = new Vec3(ground.x + Mth.cos(angle) * lean, topY, ground.z + Mth.sin(angle) * lean);
            }
        }
        // Brightness falls with distance: 60 blocks gives 1.02, clamped to 1, and 200 blocks gives
        // 0.48, raised to 0.5.
        WeatherScene.strike(level, top, ground, color, Mth.clamp(1.25f - dist / 260f, 0.5f, 1f), rand);
        if (overClouds(level, at)) cloudFlash(level, at, dist, rand);
    }

    /** Forces one bolt in the given direction and distance from the player; false when no flashing weather
     * is active. */
    public static boolean testStrike(ClientLevel level, LocalPlayer player, float yaw, float dist) {
        // Only the first acting flash weather is used, for its colour.
        for (Weathers.Acting act : Weathers.acting(level, WorldEvent.Flash.class)) {
            // Degrees to radians. The +90 turns Minecraft yaw, where 0 faces +Z, into the matching
            // direction for cos on X and sin on Z.
            float angle = (yaw + 90f) * Mth.DEG_TO_RAD;
            strike(level, player.position().add(Mth.cos(angle) * dist, 40, Mth.sin(angle) * dist), dist,
                    ((WorldEvent.Flash) act.effect()).color(), level.getRandom());
            return true;
        }
        return false;
    }

    /** Lights up the cloud deck where a bolt lands in it: a glow, a few short forks, and on higher quality
     * a wider lingering glow. */
    private static void cloudFlash(ClientLevel level, Vec3 at, float dist, RandomSource rand) {
        double y = cloudHeight(level, at, rand);
        float size = 5f + dist * 0.06f;
        GasGiantsParticle.weather(level, at.x, y, at.z, "storm_glow", 2).pick(0).life(7).size(size, size * 1.2f)
                .alpha(0.95f).fade(0, 5).glow().spawn();
        int forks = 1 + Quality.particles(3);
        for (int i = 0; i < forks; i++) {
            GasGiantsParticle.weather(level, at.x + rand.nextGaussian() * size * 0.5,
                    y + rand.nextGaussian() * size * 0.3, at.z + rand.nextGaussian() * size * 0.5,
                    "storm_fork", 3).frames(-1).life(5 + rand.nextInt(3)).size(size * 0.45f).alpha(0.95f).fade(0, 3)
                    .glow().spawn();
        }
        if (Quality.glow()) {
            GasGiantsParticle.weather(level, at.x, y, at.z, "storm_glow", 2).pick(1).life(12)
                    .size(size * 1.8f, size * 2.2f).alpha(0.6f).fade(0, 10).glow().spawn();
        }
    }

    /** Whether the loaded column under {@code at} is topped by a cloud block. */
    private static boolean overClouds(ClientLevel level, Vec3 at) {
        int cx = Mth.floor(at.x), cz = Mth.floor(at.z);
        if (!Loaded.chunkAt(level, cx, cz)) return false;
        int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, cx, cz);
        // WORLD_SURFACE is the first Y above the top block, so the block checked is one below it.
        return level.getBlockState(new BlockPos(cx, top - 1, cz)).getBlock() instanceof CloudBlock;
    }

    /** A height a little above the cloud deck under {@code at} if the column is topped by cloud; otherwise a
     * random height up to 30 blocks above {@code at}. */
    private static double cloudHeight(ClientLevel level, Vec3 at, RandomSource rand) {
        int cx = Mth.floor(at.x), cz = Mth.floor(at.z);
        if (Loaded.chunkAt(level, cx, cz)) {
            int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, cx, cz);
            if (level.getBlockState(new BlockPos(cx, top - 1, cz)).getBlock() instanceof CloudBlock) {
                return top + 2 + rand.nextDouble() * 8;
            }
        }
        return at.y + rand.nextDouble() * 30;
    }

    /** Plays each bolt's thunder from where it struck once its time comes. */
    private static void thunder(ClientLevel level, LocalPlayer player) {
        long now = level.getGameTime();
        // Pending entries wait; due ones are removed and play unless more than 40 ticks late. Entries scheduled
        // over 200 ticks ahead are dropped silently.
        Iterator<Thunder> it = THUNDERS.iterator();
        while (it.hasNext()) {
            Thunder t = it.next();
            // Due entries and those more than 200 ticks ahead both fall through to removal. Bolts
            // queue only 4 to 12 ticks ahead, so the far-ahead case only arises if game time reads
            // lower than when they were queued. The list is static and is not cleared when the
            // level changes.
            if (now < t.at() && now >= t.at() - 200) continue;
            it.remove();
            if (now < t.at() + 40) level.playLocalSound(t.from().x, t.from().y, t.from().z,
                    SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER, t.volume(), t.pitch(), false);
        }
    }

    /**
     * Ambient weather sound: every {@code every()} ticks, each acting {@link WorldEvent.Ambience} weather plays
     * its {@code sound} near the player at {@code volume}/{@code pitch}, while the player is exposed.
     */
    private static void ambience(ClientLevel level, LocalPlayer player) {
        long now = level.getGameTime();
        RandomSource rand = level.getRandom();
        for (Weathers.Acting act : Weathers.acting(level, WorldEvent.Ambience.class)) {
            WorldEvent.Ambience a = (WorldEvent.Ambience) act.effect();
            // The max keeps a zero or negative interval from dividing by zero. It makes such an
            // interval play every tick.
            if (now % Math.max(1, a.every()) != 0) continue;
            if (!Pelting.exposed(level, player)) continue;       // you're under a roof — hear nothing
            // Volume scales with the weather's strength, with a random swell and a pitch wobble.
            float swell = 0.8f + 0.4f * rand.nextFloat();
            // Quieter during lulls in the wind.
            float calm = 0.35f + 0.65f * Lulls.factor(level, player.getX(), player.getY(), player.getZ());
            float volume = a.volume() * act.strength() * swell * calm;
            float pitch = a.pitch() * (0.9f + 0.2f * rand.nextFloat());
            level.playLocalSound(player.getX() + rand.nextGaussian() * 4.0, player.getEyeY() + 2.0,
                    player.getZ() + rand.nextGaussian() * 4.0, a.sound(), SoundSource.WEATHER, volume, pitch, false);
        }
    }

    /** Eased haze strength for the renderer; it only builds while the player is in the open. */
    public static float shimmer() { return haze; }

    /** Needle rotation offset: the summed swing of all acting Compass weathers, scaled by their strength,
     * moved by a smooth wave offset by {@code seed} so needles don't swing in sync. */
    public static float compass(ClientLevel level, int seed) {
        float amt = 0f;
        for (Weathers.Acting act : Weathers.acting(level, WorldEvent.Compass.class)) {
            amt += ((WorldEvent.Compass) act.effect()).swing() * act.strength();
        }
        // A negative summed swing also returns no offset.
        if (amt <= 0f) return 0f;
        // Two incommensurate sines give a wandering but bounded motion.
        float t = level.getGameTime() + (seed & 0xff);
        return amt * (0.7f * Mth.sin(t / 47f) + 0.3f * Mth.sin(t / 7.3f + 1.7f));
    }

    private record Thunder(long at, Vec3 from, float volume, float pitch) {}
}
