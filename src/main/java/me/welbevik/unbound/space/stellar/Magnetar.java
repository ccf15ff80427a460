package me.welbevik.unbound.space.stellar;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.gear.perk.MagneticPerk;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.sky.Constellation;
import me.welbevik.unbound.sky.SkyMap;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.anomaly.Anomalies;
import me.welbevik.unbound.space.anomaly.Anomaly;
import me.welbevik.unbound.space.research.ResearchModules;
import me.welbevik.unbound.space.scan.ScanMark;
import me.welbevik.unbound.space.scan.ScanSources;
import me.welbevik.unbound.space.ship.ShipUpkeep;
import me.welbevik.unbound.worldgen.Hashing;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * The Cygnus magnetar: a neutron star with an extreme magnetic field, surrounded by a ring of
 * iron-bearing shards and rocks strung along its field lines. Its system has periodic quakes whose
 * front runs outward from the star, a beam along the spin axis, a hot core, a field that jams
 * unshielded ships and pulls loose iron toward the star.
 */
public final class Magnetar {

    /** Matter id of the star's crust. */
    public static final int CRUST = 60;
    /** Matter id of the iron-bearing slag the shards and rocks are made of. */
    public static final int SLAG = 61;
    /** Matter id of the veins of scale in shards and rocks. */
    public static final int SCALE = 62;
    /** Matter id of the glassed inner face of the shards. */
    public static final int GLASS = 63;

    // ---- geometry ------------------------------------------------------------

    /** Radius of the star body. */
    public static final double STAR = 6.0;
    /** Spin axis; the beam runs along it. */
    public static final Vec3 AXIS = new Vec3(0.16D, 0.97D, 0.18D).normalize();
    /**
     * With AXIS_V, an orthonormal pair perpendicular to AXIS, set in the static block. The
     * field-line rocks use them to sweep planes around the spin axis.
     */
    public static final Vec3 AXIS_U;
    public static final Vec3 AXIS_V;

    /** Inner and outer radius of the shard ring. */
    public static final double SHELL_IN = 360.0D;
    public static final double SHELL_OUT = 780.0D;
    /** Direction and half-angle of the thinned rift in the ring. */
    public static final Vec3 RIFT = new Vec3(-0.6D, 0.0D, -0.8D).normalize();
    public static final double RIFT_HALF = Math.toRadians(36.0D);

    /** Radius of the field that jams unshielded ships and pulls iron. */
    public static final double FIELD = 820.0D;
    /** Distance from the star's surface within which the core does damage. */
    public static final double CORE = 70.0D;
    /** Reach of the beam. */
    public static final double EDGE = 1700.0D;
    /** Beam half-angle off the spin axis. */
    public static final double BEAM = Math.toRadians(5.0D);
    /** Surface field in gauss. */
    public static final double GAUSS = 2.2e14D;

    /** Ticks between quakes. */
    public static final int PERIOD = 2400;
    /** Ticks of warning before a quake. */
    public static final int WARN = 200;
    /** Spread of the quake front in blocks per tick. */
    public static final double SPEED = 3.0D;
    /** Offset of the quake cycle in ticks. */
    private static final long SHIFT = 900L;

    // ---- narrative -----------------------------------------------------------

    public static final float LONGITUDE = 57.25F;

    /** Research module that shields a ship from the field. */
    public static final String SHIELD = "magnetic_shield";
    /** Data points the record needs. */
    public static final int SERIES = 3;

    /** Progress keys for being hit by a quake and for sheltering from one. */
    public static final String QUAKE_KEY = "interstellar/magnetar/quake";
    public static final String SHELTER_KEY = "interstellar/magnetar/shelter";

    /** Most shards placed in the ring. */
    private static final int SHARDS = 150;

    private static final String KEY = "space.unbound.magnetar.";
    private static final String MARK = "space.unbound.stellar.mark.";

    /** Remembered contact per pilot: {wasJammed(0/1), accumulator}. Weak-keyed, dies with the player. */
    private static final Map<ServerPlayer, int[]> STATE = new WeakHashMap<>();
    /** Last quake front this pilot was struck by - one hit per quake, not one per tick inside it. */
    private static final Map<ServerPlayer, Long> STRUCK = new WeakHashMap<>();
    /** How strongly shards and rocks curve along their first axis. */
    private static final double BEND = 0.0008928571428571428D;

    static {
        // AXIS.y is about 0.97, so (1, 0, 0) is chosen. Crossing with a nearly parallel vector
        // would give a near-zero, unstable basis.
        Vec3 helper = Math.abs(AXIS.y) > 0.9D ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        AXIS_U = AXIS.cross(helper).normalize();
        AXIS_V = AXIS.cross(AXIS_U).normalize();
    }

    private Magnetar() {}

    // ---- sky -----------------------------------------------------------------

    /** Direction of the magnetar in the sky, placed inside Cygnus when that constellation is known. */
    public static Vec3 direction() {
        Constellation cygnus = SkyMap.constellation("cygnus");
        if (cygnus == null) return new Vec3(0.2D, 0.5D, -0.84D).normalize();
        Vector3f d = cygnus.frame().at(112.0F, 158.0F);
        return new Vec3(d.x(), d.y(), d.z()).normalize();
    }

    // ---- the body, seen by the render -----------------------------------------

    /**
     * The star and its ring, as {@link StarField} bodies: the star, the shards of the ring (thinned
     * in the rift) and the rocks strung along field lines around the spin axis.
     */
    static void layout(Vec3 center, List<StarField.Body> out) {
        // Fixed seed, so every call yields the same layout. Any added, removed or reordered draw
        // moves every later shard and rock.
        Random rng = new Random(98965813L);

        // The neutron star itself.
        out.add(new StarField.Body(StarField.Kind.MAGNETAR, center, STAR * 1.25D, STAR,
                AXIS, 0.0D, 0.0D, CRUST, 1935L));

        // A spot off to the side that the shards keep clear of.
        Vec3 frag = center.add(new Vec3(0.0D, 30.0D, 1150.0D));
        // A bounded number of attempts; the ring may end up with fewer than SHARDS shards.
        List<StarField.Body> shards = new ArrayList<>();
        double riftCos = Math.cos(RIFT_HALF);
        for (int i = 0; i < 1400 && shards.size() < SHARDS; i++) {
            // The vertical part is scaled by 0.24, which flattens the ring toward a disc.
            Vec3 dir = new Vec3(rng.nextGaussian(), rng.nextGaussian() * 0.24D,
                    rng.nextGaussian()).normalize();
            // sqrt of a uniform draw spreads shards evenly by area across the 360 to 780 annulus
            // instead of crowding the inner edge.
            Vec3 c = center.add(dir.scale(SHELL_IN + Math.sqrt(rng.nextDouble()) * (SHELL_OUT - SHELL_IN)));
            if (Math.abs(c.y - center.y) > 150.0D || c.distanceTo(frag) < 120.0D) continue;
            // Only the horizontal direction counts. A dot above cos 36°, about 0.81, means within
            // 36° of RIFT.
            boolean inRift = new Vec3(dir.x, 0.0D, dir.z).normalize().dot(RIFT) > riftCos;
            // Inside the rift only one candidate in six survives.
            if (inRift && rng.nextInt(6) != 0) continue;
            // Rift shards are 3.5 to 6.5. Others are 5 to 28, with the power 2.2 skewing them
            // toward the small end.
            double size = inRift ? 3.5D + rng.nextDouble() * 3.0D
                    : 5.0D + Math.pow(rng.nextDouble(), 2.2D) * 23.0D;
            // Skip shards that would overlap one already placed.
            boolean clear = true;
            for (StarField.Body other : shards) {
                // Sizes 10 and 5 need a gap of at least 15 * 0.95 + 6 = 20.25.
                if (other.center().distanceTo(c) < (other.size + size) * 0.95D + 6.0D) { clear = false; break; }
            }
            if (clear) {
                // Oriented roughly outward, with some random jitter.
                Vec3 a = dir.add(new Vec3(rng.nextGaussian(), rng.nextGaussian(),
                        rng.nextGaussian()).scale(0.18D)).normalize();
                // m ranges 0.26 to 0.46 and k ranges 0.55 to 1.0.
                double m = 0.26D + rng.nextDouble() * 0.2D;
                double k = 0.55D + rng.nextDouble() * 0.45D;
                shards.add(new StarField.Body(StarField.Kind.SHARD, c,
                        size * 1.45D, size, a, m, k,
                        SLAG, rng.nextLong()));
            }
        }
        // Rocks are checked only against shards, not against each other, so two rocks may overlap.
        out.addAll(shards);

        // Rocks along dipole field lines (r = rho * sin²s) in planes around the spin axis.
        int ringCount = 8;
        for (int r = 0; r < ringCount; r++) {
            // On the line r = rho * sin²s the widest point is rho, at s = π/2, so each loop
            // reaches 200 to 430 blocks out.
            double rho = 200.0D + rng.nextDouble() * 230.0D;
            // Eight planes 45° apart, each turned by up to 0.5 rad more.
            double omega = r * Math.PI * 2.0D / ringCount + rng.nextDouble() * 0.5D;
            Vec3 u = AXIS_U.scale(Math.cos(omega)).add(AXIS_V.scale(Math.sin(omega)));

            double cool = 0.0D;
            // The ends near the poles are left out, where the line falls back into the star.
            for (double s = 0.32D; s < Math.PI - 0.32D; s += 0.012D) {
                double rc = rho * Math.sin(s) * Math.sin(s);
                Vec3 pt = center.add(u.scale(rc * Math.sin(s))).add(AXIS.scale(rc * Math.cos(s)));
                // The cooldown drops by rho * 0.012 each step. With rho 300 that is 3.6 per step,
                // so a cooldown of 30 places the next rock about 8 steps later. Skipped steps
                // still count down.
                cool -= rho * 0.012D;
                // Points inside 40 blocks or more than 160 blocks off the star's plane are
                // skipped.
                if (cool > 0.0D || rc < 40.0D || Math.abs(pt.y - center.y) > 160.0D) continue;
                // The cooldown resets before the overlap test, so a rock refused for overlap still
                // holds back the next one and still uses up the same random draws.
                cool = 22.0D + rng.nextDouble() * 16.0D;

                double size = 2.0D + rng.nextDouble() * 2.6D;
                boolean overlap = false;
                for (StarField.Body other : shards) {
                    if (other.center().distanceTo(pt) < other.size * 1.3D + size + 3.0D) {
                        overlap = true; break;
                    }
                }
                if (!overlap) {
                    Vec3 a = new Vec3(rng.nextGaussian(), rng.nextGaussian(), rng.nextGaussian());
                    out.add(new StarField.Body(StarField.Kind.ROCK, pt, size * 1.25D, size, a,
                            0.4D + rng.nextDouble() * 0.45D, 0.45D + rng.nextDouble() * 0.45D,
                            rng.nextInt(3) == 0 ? SCALE : SLAG, rng.nextLong()));
                }
            }
        }
    }

    // ---- the fields (evaluated by StarField and mirrored by the raymarch) -----------------

    /**
     * Density of a body at a local offset; positive inside. The star is a plain sphere, shards and
     * rocks are bent, noise-roughened ellipsoids.
     */
    static float density(StarField.Body b, double lx, double ly, double lz, double r2) {
        if (b.kind == StarField.Kind.MAGNETAR) {
            return (float) (1.0D - r2 / (b.size * b.size));
        }
        double nA = lx * b.ax + ly * b.ay + lz * b.az;
        double nB = lx * b.bx + ly * b.by + lz * b.bz;
        double nC = lx * b.cx + ly * b.cy + lz * b.cz;
        double sB = b.size * b.second;
        double sC = b.size * b.third;
        // Bends the first coordinate by the squared offset across it. At nB = 20 and nC = 0 it
        // moves by 400 / 1120, about 0.36.
        double home = nA + BEND * (nB * nB + nC * nC);
        double cross = nB * nB / (b.size * b.size) + nC * nC / (sC * sC);
        double along = home * home / (sB * sB);
        // Points far outside the ellipsoid skip the noise and return a flat -1, not the continued
        // falloff.
        if (cross > 2.0D) return -1.0F;
        if (along > 3.0D) return -1.0F;
        // Noise frequency scales with body size, so small and large bodies get the same roughness
        // relative to their size.
        double s = 1.7D / b.size;
        return (float) (1.0D - cross - along
                + (Hashing.noise(nB * s + b.sx, nC * s + b.sy, b.sz) - 0.5D) * 0.95D
                + (Hashing.noise(lx * 0.32D + b.sz, ly * 0.32D + b.sx, lz * 0.32D + b.sy) - 0.5D) * 0.4D);
    }

    /**
     * What a body is made of at a local offset - one function so the surface column and the volume
     * voxel can never disagree.
     */
    static int matter(StarField.Body b, double lx, double ly, double lz, double r2) {
        if (b.kind == StarField.Kind.MAGNETAR) return CRUST;
        double nA = lx * b.ax + ly * b.ay + lz * b.az;
        double nB = lx * b.bx + ly * b.by + lz * b.bz;
        double nC = lx * b.cx + ly * b.cy + lz * b.cz;
        double home = nA + BEND * (nB * nB + nC * nC);
        // Glass forms where the bent first coordinate is well negative. For shards, whose first
        // axis points roughly away from the star, that is the side facing the star.
        if (home < -b.size * b.second * 0.42D
                && Hashing.noise(lx * 0.4D + b.sy, ly * 0.4D + b.sz, lz * 0.4D + b.sx) > 0.36D) {
            return GLASS;
        }
        // Three bodies in four carry thin veins of scale.
        if ((b.seed & 3L) != 0L) {
            // Peaks at 1 where the noise is 0.5. The 0.972 cut-off leaves only thin bands.
            double vein = 1.0D - Math.abs(2.0D * Hashing.noise(
                    lx * 0.16D + b.sx, ly * 0.16D + b.sy, lz * 0.16D + b.sz) - 1.0D);
            if (vein > 0.972D) return SCALE;
        }
        return SLAG;
    }

    // ---- quakes ---------------------------------------------------------------

    /** The most recent quake start at or before {@code time}. */
    public static long quakeStart(long time) {
        // floorDiv keeps times before SHIFT in the right cycle. Quakes fall at 900, 3300, 5700 and
        // so on. Time 500 gives floorDiv(-400, 2400) = -1, so the start is -1500.
        return Math.floorDiv(time - SHIFT, PERIOD) * (long) PERIOD + SHIFT;
    }

    /** Ticks until the next quake. */
    public static long untilQuake(long time) {
        // At the exact start of a quake this returns PERIOD, not 0. The range is 1 to 2400.
        return quakeStart(time) + PERIOD - time;
    }

    /**
     * The quake front's distance from the star, in blocks, or -1 once the front has run out.
     */
    public static double front(double time) {
        // The front grows 3 blocks per tick and lasts about 587 ticks, reaching 1760, a little
        // past EDGE.
        double f = (time - quakeStart((long) Math.floor(time))) * SPEED;
        return f > 1760.0D ? -1.0D : f;
    }

    /** Precursor intensity: 0 early, ramping to 1 for the last {@link #WARN} ticks. */
    public static float precursor(double time) {
        double remaining = quakeStart((long) Math.floor(time)) + PERIOD - time;
        if (remaining > WARN) return 0.0F;
        // 50 ticks left gives 0.75.
        return (float) Mth.clamp(1.0D - remaining / (double) WARN, 0.0D, 1.0D);
    }

    // ---- the field strength ----------------------------------------------------------

    /**
     * Field in gauss at {@code d} blocks from the star, falling off with the cube of the distance
     * from the surface value.
     */
    public static double gauss(double d) {
        // The distance is clamped to STAR, so inside the star the value stays at the surface
        // field. At d = 60 it is 2.2e14 * 0.001 = 2.2e11.
        return GAUSS * Math.pow(STAR / Math.max(STAR, d), 3.0D);
    }

    /** {@link #gauss} as scientific text with a superscript exponent. */
    public static String gaussText(double d) {
        double v = gauss(d);
        // m falls in [1, 10). 2.2e11 prints as "2.2·10¹¹".
        int e = (int) Math.floor(Math.log10(v));
        double m = v / Math.pow(10.0D, e);
        StringBuilder sup = new StringBuilder();
        for (char c : Integer.toString(e).toCharArray()) {
            sup.append(c == '-' ? '⁻' : "⁰¹²³⁴⁵⁶⁷⁸⁹".charAt(c - '0'));
        }
        // Locale.ROOT keeps '.' as the decimal mark whatever the server locale.
        return String.format(Locale.ROOT, "%.1f·10%s", m, sup);
    }

    // ---- the field (server-authored; the client reads the ship through entity-data) --------

    /** True inside the magnetar's field. */
    public static boolean inField(Level level, Vec3 position) {
        if (!StarPlaces.is(level)) return false;
        StarPlace place = StarPlaces.at(position.x, position.z);
        return place == StarPlaces.MAGNETAR && position.distanceTo(place.center()) < FIELD;
    }

    /** @return true when {@code ship} is inside the unshielded field and must be refused. */
    public static boolean jammed(@Nullable ShipEntity ship) {
        return ship != null && inField(ship.level(), ship.position())
                && !ResearchModules.has(ship, SHIELD);
    }

    /** Refuses a ship subsystem while jammed, with a notice, a log line and a sound. */
    public static boolean jams(ServerPlayer pilot, @Nullable ShipEntity ship, String subsystem) {
        // jammed() has already checked that ship is not null.
        if (!jammed(ship)) return false;
        double d = ship.position().distanceTo(StarPlaces.MAGNETAR.center());
        Notice.send(pilot, Notice.Kind.DENY, message("jam." + subsystem, gaussText(d), Math.round(FIELD)));
        ModCommon.LOGGER.debug("Magnetar field jams the {} of {} ({} blocks from the star)",
                subsystem, pilot.getScoreboardName(), Math.round(d));
        pilot.level().playSound(null, ship.blockPosition(), ModSounds.of("act.magnetar.jam"),
                SoundSource.PLAYERS, 0.8F, 0.6F);
        return true;
    }

    // ---- hazards ----------------------------------------------------------------

    /**
     * Applies the magnetar's hazards to a player in its system: quake warning and front, core,
     * beam, jamming notice and the pull on iron.
     */
    public static void hazards(ServerLevel level, ServerPlayer pilot, @Nullable ShipEntity ship, StarField field) {
        if (field.place() != StarPlaces.MAGNETAR || pilot.isSpectator()) return;
        // Creative players take no harm.
        boolean settler = !pilot.isCreative();

        Vec3 center = field.place().center();
        // Distances are measured from mid-body height, not the feet.
        Vec3 here = pilot.position().add(0.0D, pilot.getBbHeight() * 0.5D, 0.0D);
        double d = here.distanceTo(center);

        if (!ProgressManager.of(pilot).has(Anomaly.MAGNETAR.visitedKey())) {
            Anomalies.visit(pilot, Anomaly.MAGNETAR);
        }

        // --- quake warning, then the front: a player is struck when the front has passed them
        // since the last check.
        long t = level.getGameTime();
        long until = untilQuake(t);
        // The window is 10 ticks wide, matching the 10-tick look-back of the front. (until + 19) /
        // 20 rounds up to seconds, so 200 ticks reads as 10.
        if (until <= WARN && until > WARN - 10L) {
            Notice.send(pilot, Notice.Kind.WARN, message("quake_warn", (until + 19L) / 20L));
        }
        double f = front(t);
        double fPrev = front(t - 10L);
        // Struck when the front has reached d now but had not reached it 10 ticks ago. It also
        // counts when there was no front then, or when that front was larger and so belonged to an
        // earlier cycle.
        if (f >= 0.0D && d <= f && (fPrev < 0.0D || fPrev > f || d > fPrev)) {
            // Boxed so equals() can compare it with put()'s return value, which is null on the
            // first quake.
            Long start = quakeStart(t);
            // put() returns the earlier start, so the quake lands only once per cycle even when
            // the test above passes on several checks.
            if (!start.equals(STRUCK.put(pilot, start))) quake(level, pilot, ship, field, center, here, d, settler);
        }

        // --- the core.
        if (d - STAR < CORE && settler) {
            if (ship != null) {
                // Only the pilot's own check damages the ship, so passengers do not add damage.
                // Passengers take nothing here.
                if (ship.pilot() == pilot) ShipUpkeep.damage(level, ship, 6.0F);
            } else {
                pilot.hurtServer(level, level.damageSources().magic(), 4.0F);
            }
            Notice.hold(pilot, Notice.Kind.WARN, message("core"));
        }

        // --- the beam along the spin axis burns.
        if (d > STAR + 4.0D && d < EDGE && inBeam(center, here) && settler) {
            if (ship != null) {
                if (ship.pilot() == pilot) ShipUpkeep.damage(level, ship, 5.0F);
            } else {
                pilot.hurtServer(level, level.damageSources().inFire(), 4.0F);
                pilot.igniteForSeconds(3.0F);
            }
            Notice.hold(pilot, Notice.Kind.WARN, message("beam"));
        }

        // --- jamming: one notice on entering the field.
        int[] state = STATE.computeIfAbsent(pilot, p -> new int[2]);
        // Only the ship's pilot counts as jammed, so passengers get no notice.
        boolean jamming = ship != null && ship.pilot() == pilot && jammed(ship);
        // The notice is sent only on the change from not jammed to jammed.
        if (jamming && state[0] == 0) {
            Notice.send(pilot, Notice.Kind.WARN, message("jam.enter", gaussText(d), Math.round(FIELD)));
        }
        state[0] = jamming ? 1 : 0;

        // --- and everything ferrous loose here is pulled toward the star.
        if (d < FIELD) pullIron(level, pilot, ship, center, here, d, state, settler);
    }

    /** True within {@link #BEAM} of either end of the spin axis. */
    public static boolean inBeam(Vec3 center, Vec3 here) {
        Vec3 off = here.subtract(center);
        double len = off.length();
        if (len < 1.0e-6D) return false;
        // abs() covers both poles. cos 5° is about 0.9962.
        return Math.abs(off.dot(AXIS)) / len > Math.cos(BEAM);
    }

    private static void quake(ServerLevel level, ServerPlayer pilot, @Nullable ShipEntity ship,
                              StarField field, Vec3 center, Vec3 here, double d, boolean settler) {
        boolean shielded = sheltered(field, center, here);
        // g runs from 1 at the star to 0.45 at EDGE and beyond. At d = 850 it is 0.725.
        float g = (float) (1.0D - 0.55D * Math.min(1.0D, d / EDGE));
        Vec3 out = here.subtract(center).normalize();
        if (settler) {
            if (ship != null) {
                if (ship.pilot() == pilot) ShipUpkeep.damage(level, ship, (shielded ? 2.5F : 10.0F) * g);
            } else {
                pilot.hurtServer(level, level.damageSources().magic(), (shielded ? 1.5F : 6.0F) * g);
                // The sheltered push of 0.25 is not scaled by g; only the unsheltered 1.1 is.
                MagneticPerk.pull(pilot, out.scale(shielded ? 0.25D : 1.1D * g));
            }
        }
        Notice.send(pilot, Notice.Kind.WARN, message(shielded ? "quake_shelter" : "quake_hit"));
        // Granted whether or not the player is sheltered.
        ProgressManager.grant(pilot, QUAKE_KEY);
        // Stardust is given only when this grant reports true.
        if (ProgressManager.grant(pilot, Anomaly.MAGNETAR.deedKey("quake"))) {
            pilot.getInventory().placeItemBackInInventory(
                    new ItemStack(ModItems.STARDUST.get(), 6),
                    Prediction.SERVER_ONLY);
        }
        if (shielded) ProgressManager.grant(pilot, SHELTER_KEY);
    }

    /**
     * Is {@code here} behind a shard or rock on the line toward the star {@code center}? Only bodies
     * within about 70 blocks along that line count.
     */
    public static boolean sheltered(StarField field, Vec3 center, Vec3 here) {
        Vec3 to = center.subtract(here);
        double len = to.length();
        Vec3 axis = to.scale(1.0D / Math.max(1.0e-6D, len));
        for (StarField.Body b : field.bodies()) {
            // Only shards and rocks give cover.
            if (b.kind != StarField.Kind.SHARD && b.kind != StarField.Kind.ROCK) continue;
            Vec3 rel = b.center().subtract(here);
            double t = rel.dot(axis);
            // Only bodies between the player and the star count, no further than 70 + size along
            // the line.
            if (t < 0.0D || t > Math.min(70.0D + b.size, len)) continue;
            // Squared distance of the body's center from the line.
            double off2 = rel.lengthSqr() - t * t;
            // Measured against the body's core, not its full envelope.
            double on = b.size * (b.kind == StarField.Kind.SHARD ? 0.8D : 0.9D);
            if (off2 < on * on) return true;
        }
        return false;
    }

    private static void pullIron(ServerLevel level, ServerPlayer pilot, @Nullable ShipEntity ship,
                                 Vec3 center, Vec3 here, double d, int[] state, boolean settler) {
        Vec3 toward = center.subtract(here).normalize();
        // k is 0 at the field's edge (820) and reaches 1 at 120 blocks or closer.
        double k = Mth.clamp((FIELD - d) / 700.0D, 0.0D, 1.0D);

        if (ship == null && settler) {
            int worn = ironArmor(pilot);
            if (worn > 0) {
                // Four pieces pull 0.14 per call at k = 1 and 0.049 at the field's edge.
                MagneticPerk.pull(pilot, toward.scale(0.035D * worn * (0.35D + 0.65D * k)));
                // Notices go out on calls 1, 7, 13 and so on. The count resets once no iron is
                // worn.
                if (++state[1] % 6 == 1) {
                    Notice.send(pilot, Notice.Kind.WARN, message("iron_armor", worn));
                }
            }
            else state[1] = 0;
        }

        // Only items within 20 blocks of the player are pulled, not the whole field.
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class,
                pilot.getBoundingBox().inflate(20.0D), it -> iron(it.getItem()))) {
            Vec3 itemToward = center.subtract(item.position()).normalize();
            // Adds 0.028 to 0.07 per call toward the star.
            item.setDeltaMovement(item.getDeltaMovement().add(itemToward.scale(0.07D * (0.4D + 0.6D * k))));
            item.needsSync = true;
        }
    }

    /** How many worn pieces drag you; the magnetic perk counts as two. */
    public static int ironArmor(Player pilot) {
        int n = 0;
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            if (iron(pilot.getItemBySlot(slot))) n++;
        }
        // The perk counts only for server players.
        if (pilot instanceof ServerPlayer sp && MagneticPerk.worn(sp)) n += 2;
        return n;
    }

    /** Iron-bearing stock, judged by the item's registry name. */
    public static boolean iron(ItemStack stack) {
        if (stack.isEmpty()) return false;
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        // A substring match on the id path, so any id containing these words counts.
        return id.contains("iron") || id.contains("chainmail") || id.contains("tetrataenite");
    }

    // ---- science ------------------------------------------------------------------

    /**
     * Records one data point of the magnetar series; reaching {@link #SERIES} completes the star's
     * record.
     *
     * @return the score earned by this data point.
     */
    public static int series(ServerPlayer pilot) {
        Anomaly site = Anomaly.MAGNETAR;
        Progress progress = ProgressManager.of(pilot);
        Anomalies.notice(pilot, site);

        // site.data() caps the data points stored. SERIES decides when the record completes.
        int observed = site.collected(progress);
        // Once the data is full, this only re-learns the record and scores 0.
        if (observed >= site.data()) {
            StarRecords.learn(pilot, StarPlaces.MAGNETAR);
            return 0;
        }

        ProgressManager.grant(pilot, site.dataKey(observed + 1));
        // 2 per data point, 6 for the point that completes the series.
        int score = 2;
        if (observed + 1 >= SERIES) {
            if (StarRecords.learn(pilot, StarPlaces.MAGNETAR)) {
                // The message is sent only when learn() reports a new record.
                pilot.sendSystemMessage(message("series_done"));
            }
            score += 4;
        } else {
            Notice.send(pilot, Notice.Kind.PROGRESS, message("series", observed + 1, SERIES));
        }
        return score;
    }

    // ---- scanning ----------------------------------------------------------------

    public static void bootstrap() {
        ScanSources.register(StarPlaces.INTERSTELLAR, Magnetar::scan);
    }

    /**
     * Large vein-bearing shards within {@code range} of {@code center}, nearest first.
     */
    public static List<StarField.Body> rich(Vec3 center, double range) {
        List<StarField.Body> found = new ArrayList<>();
        for (StarField.Body b : StarField.of(StarPlaces.MAGNETAR).bodies()) {
            // Size above 9 and the vein test from matter().
            if (b.kind == StarField.Kind.SHARD && b.size > 9.0D && (b.seed & 3L) != 0L
                    && b.center().distanceTo(center) < range) {
                found.add(b);
            }
        }
        // Sorted by squared distance, which gives the same order as distance.
        found.sort(Comparator.comparingDouble(b -> b.center().distanceToSqr(center)));
        return found;
    }

    private static void scan(ServerLevel level, ServerPlayer pilot, Vec3 center, double range,
                             Consumer<ScanMark> out) {
        StarPlace place = StarPlaces.at(level, center);
        if (place != StarPlaces.MAGNETAR) return;

        Vec3 star = place.center();
        // The mark sits 2 blocks above the star's surface.
        out.accept(new ScanMark(ScanMark.Kind.OTHER, star.x, star.y + STAR + 2.0D, star.z,
                MARK + "magnetar", MARK + "magnetar.detail", 18.0F));

        List<StarField.Body> rich = rich(center, range);
        // At most the ten nearest shards are marked.
        for (int i = 0; i < Math.min(10, rich.size()); i++) {
            StarField.Body b = rich.get(i);
            out.accept(new ScanMark(ScanMark.Kind.ORE, b.x, b.y, b.z,
                    MARK + "magnetar_shard", MARK + "magnetar_shard.detail", (float) b.size));
        }
    }

    public static Component message(String key, Object... args) {
        return Component.translatable(KEY + key, args);
    }
}
