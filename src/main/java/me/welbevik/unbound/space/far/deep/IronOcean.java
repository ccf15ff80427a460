/*
 * Builds a molten-iron deep place and runs its flight rules. column, terrain, rock and span shape
 * a sea floor that rises to a rim. lay places one central column, six ring columns and up to 90
 * floes, and columns, nearest and spot read what it stored, so lay must run before them. Each tick
 * for a piloted ship works on a State kept per ship in a weak map: it handles sea contact, then
 * column contact, then wind for lap counting and snow for build-up and shake-off. The static
 * touches counter is shared by every ship.
 */
package me.welbevik.unbound.space.far.deep;

import com.google.common.collect.MapMaker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.network.FarCuePayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModDeepLands;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.far.FarPlace;
import me.welbevik.unbound.space.far.FarRoads;
import me.welbevik.unbound.space.ship.ShipUpkeep;
import me.welbevik.unbound.worldgen.Hashing;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The Iron Ocean: a molten iron sea at {@value #SEA} with seven columns standing in it.
 * Circling a column three times yields a charged coil. Snow gathers on the hull and is
 * shaken off as {@link ModDeepLands#IRON_SNOW} when flying fast. Touching the sea damages
 * the hull and clears the snow.
 */
public final class IronOcean extends DeepLand {
    /* ---------------- geometry ---------------- */

    /** Iron sea level — {@value}. */
    public static final double SEA = -120.0;

    /**
     * index is also the slot in State.wound, base sits at sea level, and radius is horizontal
     * only.
     */
    public record Column(int index, Vec3 base, double radius) {
    }

    /**
     * Compared with the absolute number of turns swept, so laps in either direction count.
     */
    public static final int LAPS = 3;

    /** Inner edge of the ring around a column where laps count. */
    public static final double RING_IN = 30.0;

    /** Outer edge of the ring around a column where laps count. */
    public static final double RING_OUT = 120.0;

    public static final double PULL = 110.0;

    public static final float SHAKE = 0.2F;

    /** Block id for iron. */
    public static final int IRON = 30;

    /** Block id for crust. */
    public static final int CRUST = 31;

    /** Block id for snow on the floes. */
    public static final int SNOW = 32;

    /* ---------------- trophy ids ---------------- */

    public static final String SNOWED = "underdeep/iron_ocean/snow";
    public static final String COIL = "underdeep/iron_ocean/coil";
    public static final String TOUCHED = "underdeep/iron_ocean/sea";

    /* ---------------- state ---------------- */

    /** Per-ship progress, dropped once the ship is gone. */
    private static final Map<ShipEntity, State> STATES = new MapMaker().weakKeys().makeMap();

    /** Sea touches counted across all ships. */
    private static int touches;

    /**
     * sentSnow and sentLaps start at -1 so the first comparison always sends a cue. seaAt and
     * toldAt start at -1000 so the first contact passes the 60-tick gap. angle holds signed turns,
     * and lastAngle holds radians from atan2.
     */
    private static final class State {
        float snow;
        float sentSnow = -1f;
        int shaken;
        int column = -1;
        double angle;
        double lastAngle;
        int sentLaps = -1;
        /**
         * Indexed by Column.index; lay makes indexes 0 to 6, so slot 7 stays false.
         */
        boolean[] wound = new boolean[8];
        long seaAt = -1_000;
        long toldAt = -1_000;
        boolean warned;
        Vec3 last;
    }

    /**
     * Filled only by lay; nearest calls getFirst, which throws on an empty list.
     */
    private final List<Column> columns = new ArrayList<>();
    private final List<Vec3> floes = new ArrayList<>();

    IronOcean(FarPlace place) {
        super(place);
    }

    public List<Column> columns() {
        return columns;
    }

    @Override
    public String describe() {
        return place.id() + ": columns " + columns.size() + ", floes " + floes.size();
    }

    @Override
    void column(double x, double z, double[] out) {
        double dx = x - cx;
        // The centre is at x = cx, z = 0. out[1] keeps this horizontal distance for terrain and
        // other callers.
        double d = Math.sqrt(dx * dx + z * z);
        // smooth rise from the sea level out at the rim
        out[0] = SEA + smooth(1380.0, 1490.0, d) * 300.0;
        out[1] = d;
    }

    @Override
    double terrain(double x, double y, double z, double[] col) {
        // Beyond 60 blocks past the place radius the value is -1, so nothing is solid. Inside, the
        // value is the smaller gap to the surface or the floor. For example, with the surface at
        // -120 the floor is -150, and y = -130 gives min(10, 20) = 10.
        if (col[1] > place.radius() + 60.0) return -1.0;
        return Math.min(col[0] - y, y - Math.min(-128.0, col[0] - 30.0));
    }

    @Override
    int rock(double x, double y, double z, double t, double[] col, int blockX, int blockY, int blockZ) {
        // A surface above -119.5 means the ground has risen out of the sea. The band index is y,
        // shifted by five times the noise, taken mod 17; 3 of every 17 rows get id 13 and the rest
        // get 10.
        if (col[0] > -119.5) {
            // banded rock above the sea
            int hoop = Math.floorMod((int) Math.floor(y + 5.0 * Hashing.noise(x / 60.0, 2.5, z / 60.0)), 17);
            return hoop < 3 ? 13 : 10;
        }
        // in the molten sea
        return y > SEA - 5 ? IRON : CRUST;
    }

    @Override
    void span(double[] col, double[] out) {
        // Uses the same floor formula as terrain, padded 2 below the floor and 3 above the
        // surface.
        out[0] = Math.min(-128.0, col[0] - 30.0) - 2.0;
        out[1] = col[0] + 3.0;
    }

    @Override
    void lay(Random r, List<DeepField.Feature> solid, List<DeepField.Feature> glow) {
        // The central column has index 0 at z = 300 with radius 24. The six ring columns get
        // indexes 1 to 6 at fixed angles and distances, each with a random radius of 18 to 30.
        columns.add(new Column(0, new Vec3(cx, SEA, 300), 24));
        var ring = new double[][]{
                {Math.toRadians(200), 620}, {Math.toRadians(245), 800}, {Math.toRadians(290), 640},
                {Math.toRadians(335), 860}, {Math.toRadians(20), 700}, {Math.toRadians(155), 760},
        };
        for (int i = 0; i < ring.length; i++) {
            columns.add(new Column(i + 1,
                    new Vec3(cx + Math.cos(ring[i][0]) * ring[i][1], SEA, Math.sin(ring[i][0]) * ring[i][1]),
                    18 + r.nextDouble() * 12));
        }

        Vec3 land = place.center().add(place.arrival());
        for (int i = 0; i < 90; i++) {
            // a few floes in a strip behind the landing point, the rest scattered across the open sea
            double x, z;
            // The first 8 candidates fall in a strip 220 wide, 30 to 230 blocks toward lower z
            // from the landing point.
            if (i < 8) {
                x = land.x + (r.nextDouble() - 0.5) * 220;
                z = land.z - 30 - r.nextDouble() * 200;
            } else {
                double a = r.nextDouble() * Math.PI * 2;
                // The square root spreads candidates evenly by area over the annulus from 100 to
                // 1300 blocks.
                double d = 100 + Math.sqrt(r.nextDouble()) * 1_200;
                x = cx + Math.cos(a) * d;
                z = Math.sin(a) * d;
            }
            double rad = 7 + r.nextDouble() * 17;
            boolean clear = true;
            for (Column c : columns) {
                // A floe needs a 26-block gap beyond both radii, so a column of radius 24 and a
                // floe of radius 10 must be more than 60 apart. Rejected candidates are simply
                // skipped, so fewer than 90 floes can result.
                if (!(Math.hypot(x - c.base.x, z - c.base.z) > c.radius + rad + 26)) {
                    clear = false;
                    break;
                }
            }
            if (!clear) continue;

            // The top lies between -118.8 and -117.4, just above the sea at -120. The crust prism
            // reaches from 3 below the sea up to it.
            double top = -118.8 + r.nextDouble() * 1.4;
            solid.add(new DeepField.Prism(new Vec3(x, SEA - 3, z), new Vec3(x, top, z),
                    rad, 0, CRUST, true, false));
            if (r.nextDouble() < 0.65) {
                // snow has already drifted in
                solid.add(new DeepField.Prism(new Vec3(x + (r.nextDouble() - 0.5) * rad * 0.4, top + 0.5,
                        z + (r.nextDouble() - 0.5) * rad * 0.4), new Vec3(x, top + 1.6 + r.nextDouble() * 1.6, z),
                        rad * (0.35 + r.nextDouble() * 0.3), 0, SNOW, true, false));
            }
            // The stored floe point is 1 above its top and is returned by spot("floe").
            floes.add(new Vec3(x, top + 1.0, z));
        }
    }

    @Override
    public @Nullable Vec3 spot(String key, int index) {
        return switch (key) {
            // floorMod wraps any index, including negatives, onto the lists that lay filled.
            case "column" -> columns.get(Math.floorMod(index, columns.size())).base.add(0, 60, 0);
            case "floe" -> floes.get(Math.floorMod(index, floes.size()));
            case "sea" -> new Vec3(cx, SEA, 520);
            default -> null;
        };
    }

    /* ---------------- flying it ---------------- */

    /** The column nearest to the given x/z. */
    public Column nearest(double x, double z) {
        // Ties keep the earlier column because the comparison is strict.
        Column best = columns.getFirst();
        double bd = Double.MAX_VALUE;
        for (Column c : columns) {
            double d = Math.hypot(x - c.base.x, z - c.base.z);
            if (d < bd) {
                bd = d;
                best = c;
            }
        }
        return best;
    }

    @Override
    void tick(ServerLevel level, ServerPlayer pilot, @Nullable ShipEntity ship) {
        // Only the ship's current pilot drives the state, so ticks from other riders do nothing.
        if (ship == null || ship.pilot() != pilot) return;
        State s = STATES.computeIfAbsent(ship, k -> new State());
        Vec3 p = ship.position();

        // The first run after the state is created reads 0. For example, 3 blocks moved since the
        // last run, 10 ticks ago, gives 0.3.
        double speed = s.last == null ? 0 : p.distanceTo(s.last) / 10.0;
        s.last = p;
        long now = level.getGameTime();
        // Players with infinite materials take no hull damage but still get every effect, notice
        // and grant.
        boolean live = !pilot.hasInfiniteMaterials();

        // -118.4 is 1.6 above the sea. The 60-tick gap stops damage and effects repeating every
        // run. touches is shared by all ships.
        if (p.y < -118.4 && now - s.seaAt > 60) {
            s.seaAt = now;
            if (live) ShipUpkeep.damage(level, ship, ship.form().hull() * 0.5f);
            touches++;
            // Touching the sea also wipes the snow, before snow() runs later in this tick.
            s.snow = 0;
            Services.NETWORK.sendToPlayer(pilot, new FarCuePayload(5, "sea", touches, 0));
            Notice.send(pilot, Notice.Kind.WARN, FarRoads.DEEP.text("place.ocean.sea"));
            ProgressManager.grant(pilot, TOUCHED);
            Vec3 at = new Vec3(p.x, SEA + 1.0, p.z);
            far(level, BossParticle.Kind.MOLTEN_DROP, 0xFFD890, 2.6f, false, at, 90, 2.5, 0.7);
            far(level, BossParticle.Kind.MOLTEN_GLINT, 0xFFF4D0, 3.0f, false, at, 40, 3.0, 0.3);
            far(level, BossParticle.Kind.RING, 0xFFE0A0, 9.0f, true, at, 1, 0, 0);
            far(level, BossParticle.Kind.RING, 0xFF9040, 16.0f, true, at, 1, 0, 0);
            level.playSound(null, p.x, p.y, p.z, ModSounds.of("act.deep.ocean.touch"), SoundSource.BLOCKS, 2.4f, 0.5f);
            level.playSound(null, p.x, p.y, p.z, ModSounds.layer(SoundEvents.BUCKET_EMPTY_LAVA), SoundSource.BLOCKS, 2.0f, 0.5f);
        }

        // touching a column scorches the hull
        Column c = nearest(p.x, p.z);
        // This is horizontal only, so any height counts. Damage lands every run inside the
        // column; only the notice and sound wait 60 ticks.
        double dist = Math.hypot(p.x - c.base.x, p.z - c.base.z);
        // Half the ship width is added so contact counts from the hull edge. For example, radius
        // 24 and width 4 trigger below 26.
        if (dist < c.radius + ship.getBbWidth() * 0.5) {
            if (live) ShipUpkeep.damage(level, ship, 4f);
            far(level, BossParticle.Kind.MOLTEN_GLINT, 0xFFE8B0, 2.6f, false, p, 16, 2.5, 0.3);
            if (now - s.toldAt > 60) {
                s.toldAt = now;
                Notice.send(pilot, Notice.Kind.WARN, FarRoads.DEEP.text("place.ocean.column", 4));
                level.playSound(null, p.x, p.y, p.z, ModSounds.layer(SoundEvents.FIRECHARGE_USE), SoundSource.BLOCKS, 1.6f, 0.5f);
            }
        }

        // wind and snow both reuse the distance to the nearest column computed above.
        wind(level, pilot, ship, s, c, dist, p, speed);
        snow(level, pilot, ship, s, dist, p, speed);
    }

    private void wind(ServerLevel level, ServerPlayer pilot, ShipEntity ship, State s,
                      Column c, double dist, Vec3 p, double speed) {
        // Outside the 30 to 120 annulus, the reset and the zero coil cue happen only once, while a
        // column is still being tracked.
        if (dist < RING_IN || dist > RING_OUT) {
            if (s.column >= 0) {
                // clear the ring so a re-approach cannot count the old sweep
                s.column = -1;
                s.angle = 0;
                s.sentLaps = -1;
                Services.NETWORK.sendToPlayer(pilot, new FarCuePayload(5, "coil", 0, 0));
            }
            return;
        }

        double a = Math.atan2(p.z - c.base.z, p.x - c.base.x);
        // When the nearest column changes, the count restarts at zero. lastAngle is updated on
        // every path, so the next delta is measured from here.
        if (s.column != c.index) {
            s.column = c.index;
            s.angle = 0;
        } else if (speed >= 0.2) {
            // wrapDegrees keeps each step within ±180 so crossing the atan2 seam does not add a
            // full turn. For example, 170° to -170° gives -340, which wraps to +20, or 0.056
            // turns. Below 0.2 speed the angle moves without counting, so slow drift is lost.
            s.angle += Mth.wrapDegrees(Math.toDegrees(a - s.lastAngle)) / 360.0;
        }
        s.lastAngle = a;
        // Taking the absolute value lets either direction count, but sweeping back and forth
        // cancels out.
        double laps = Math.abs(s.angle);

        // A column already wound gives no more cues or coils, though its angle keeps being
        // tracked.
        if (s.wound[c.index]) return;
        // A cue goes out each twelfth of a lap; for example, 1.26 laps gives step 15. The value is
        // capped at LAPS, and column index + 1 keeps zero meaning no column.
        if ((int) (laps * 12) != s.sentLaps) {
            s.sentLaps = (int) (laps * 12);
            Services.NETWORK.sendToPlayer(pilot, new FarCuePayload(5, "coil", (float) Math.min(LAPS, laps), c.index + 1));
        }
        if (laps < LAPS) return;

        // The negative column number in the final cue marks the coil as done.
        s.wound[c.index] = true;
        s.angle = 0;
        give(level, pilot, ship, BlockPos.containing(p), new ItemStack(ModDeepLands.CHARGED_COIL.get()));
        ProgressManager.grant(pilot, COIL);
        Notice.send(pilot, Notice.Kind.DONE, FarRoads.DEEP.text("place.ocean.coil"));
        Services.NETWORK.sendToPlayer(pilot, new FarCuePayload(5, "coil", LAPS, -(c.index + 1)));

        Vec3 at = new Vec3(c.base.x, p.y, c.base.z);
        // The ring sizes follow the ship's current distance from the column.
        far(level, BossParticle.Kind.RING, 0x9CFFE0, (float) (dist * 0.5), true, at, 1, 0, 0);
        far(level, BossParticle.Kind.RING, 0xC0A0FF, (float) dist, true, at, 1, 0, 0);
        far(level, BossParticle.Kind.SPARK, 0xB8FFF0, 4.0f, false, p, 60, 3.0, 0.4);
        far(level, BossParticle.Kind.GLEAM, 0xE0D0FF, 3.0f, false, p, 40, 4.0, 0.1);
        level.playSound(null, p.x, p.y, p.z, ModSounds.of("act.deep.ocean.discharge"), SoundSource.PLAYERS, 1.4f, 1.4f);
        level.playSound(null, p.x, p.y, p.z, ModSounds.layer(SoundEvents.BEACON_POWER_SELECT), SoundSource.PLAYERS, 2.0f, 0.7f);
    }

    private void snow(ServerLevel level, ServerPlayer pilot, ShipEntity ship, State s,
                      double dist, Vec3 p, double speed) {
        // Near a column snow fills in about 63 runs (1 / 0.016); elsewhere it takes about 125.
        s.snow = Math.min(1.0f, s.snow + (float) (dist < 220 ? 0.016 : 0.008));
        // The warning resets below 0.3 and fires once at 0.5, so snow hovering near one value does
        // not repeat it.
        if (s.snow < 0.3f) s.warned = false;
        else if (s.snow >= 0.5f && !s.warned) {
            s.warned = true;
            Notice.send(pilot, Notice.Kind.WARN, FarRoads.DEEP.text("place.ocean.snow_warn"));
            level.playSound(null, p.x, p.y, p.z, ModSounds.of("act.deep.ocean.snow"), SoundSource.PLAYERS, 1.8f, 0.5f);
            level.playSound(null, p.x, p.y, p.z, ModSounds.layer(SoundEvents.CHAIN_PLACE), SoundSource.PLAYERS, 1.2f, 0.5f);
        }

        // flying fast enough shakes the snow off the hull
        boolean bumpy = speed > ship.form().flight(true).cruisePerTick() * 1.25;
        if (bumpy && s.snow >= 0.2f) {
            // For example, snow at 0.2 gives 2 cakes and at 0.47 gives 5; the clamp keeps at least
            // 2.
            int cakes = Mth.clamp(Math.round(s.snow * 10), 2, 12);
            give(level, pilot, ship, BlockPos.containing(p), new ItemStack(ModDeepLands.IRON_SNOW.get(), cakes));
            s.snow = 0;
            s.shaken++;
            ProgressManager.grant(pilot, SNOWED);
            Notice.send(pilot, Notice.Kind.DONE, FarRoads.DEEP.text("place.ocean.shaken", cakes));
            far(level, BossParticle.Kind.GLEAM, 0xFFF0D0, 3.0f, false, p, 70, 4.0, 0.3);
            far(level, BossParticle.Kind.FROST, 0xFFE0B0, 2.6f, false, p, 50, 3.5, 0.2);
            level.playSound(null, p.x, p.y, p.z, ModSounds.of("act.deep.ocean.shed"), SoundSource.PLAYERS, 1.6f, 0.6f);
            level.playSound(null, p.x, p.y, p.z, ModSounds.layer(SoundEvents.POWDER_SNOW_BREAK), SoundSource.PLAYERS, 1.8f, 0.5f);
        }

        // Sends when snow has moved by 0.04 or more, or has just reset to zero. That way a clear
        // hull reaches the client even from a sent value such as 0.03.
        if (Math.abs(s.snow - s.sentSnow) >= 0.04f || (s.snow == 0f && s.sentSnow != 0f)) {
            s.sentSnow = s.snow;
            Services.NETWORK.sendToPlayer(pilot, new FarCuePayload(5, "snow", s.snow, s.shaken));
        }
    }
}
