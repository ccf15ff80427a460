package me.welbevik.unbound.space.far.weave;

import com.google.common.collect.MapMaker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.network.FarCuePayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.registry.ModWeave;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.far.FarPlace;
import me.welbevik.unbound.space.far.FarPlaces;
import me.welbevik.unbound.space.far.FarThreads;
import me.welbevik.unbound.space.scan.ScanMark;
import me.welbevik.unbound.space.ship.ShipBeam;
import me.welbevik.unbound.space.ship.ShipUpkeep;
import me.welbevik.unbound.worldgen.Hashing;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The First Thread. A long string core runs along +x through the place, held by two
 * anchors {@code ±640} out and fraying loose past its far end. Beaming the core at one of
 * its {@link #node(double) tuning points} rings a {@link #HARMONICS harmonic}; three
 * distinct harmonics make a chord, which quiets the thread for {@link #QUIET} ticks and
 * hands out {@link ModWeave#STRING_SINEW}. Beaming it anywhere else sends a damaging wave
 * along the span, and flying into the core {@link #CUT cuts} the ship.
 */
public final class FirstThread {

    /**
     * Matter codes for the thread's bodies.
     */
    public static final int CORE = 45;
    public static final int ANCHOR_CODE = 46;
    public static final int FRAY = 47;
    public static final int BEAD = 48;

    /**
     * The anchors sit this far out on either side of the centre.
     */
    public static final double ANCHOR = 640.0;
    /**
     * Where the core starts, behind the centre.
     */
    public static final double NEAR_END = -1750.0;
    public static final double FRAY_START = 1240.0;
    public static final double FRAY_END = 1340.0;
    private static final double CORE_RADIUS = 1.6;

    /**
     * Inside this, and you are cut.
     */
    public static final double CUT = 5.0;
    /**
     * A tuning point is a band this wide along the span.
     */
    public static final double NODE = 10.0;
    /**
     * How fast a wrong tune travels out along the span, in blocks per second.
     */
    public static final double WAVE_SPEED = 80.0;
    /**
     * How long the thread reads quiet after a chord.
     */
    public static final long QUIET = 24000L;
    private static final int SHADES = 4;
    private static final double SHADE_REACH = 96.0;
    /**
     * The advancement that proves a chord was taken.
     */
    public static final String CHORD = "underweave/first_thread/chord";
    /**
     * The advancement granted the first time a harmonic rings.
     */
    public static final String TONE = "underweave/first_thread/tone";
    private static final int SINEW = 3;
    /**
     * The tuning points as fractions of the anchor-to-anchor span, with the harmonic each
     * one rings.
     */
    public static final float[] NODES = {0.50f, 0.33333334f, 0.6666667f, 0.25f, 0.75f};
    /**
     * Only three distinct values appear here, so a chord always needs harmonics 2, 3 and 4. The
     * two nodes that share a harmonic count as the same tone. This array must stay the same length
     * as NODES, since node() indexes both.
     */
    public static final int[] HARMONICS = {2, 3, 3, 4, 4};

    private FirstThread() {
    }

    /**
     * The span: the core, two anchors, the fray, and beads scattered around them.
     */
    static void layout(Vec3 c, List<WeaveField.Body> out) {
        out.add(new Core(c));
        out.add(new Anchor(c, -ANCHOR));
        out.add(new Anchor(c, ANCHOR));
        out.add(new Fray(c));
        for (int i = 0; i < 18; i++) {
            // The beads depend only on their index, so every centre gets the same 18. For cell
            // values from 0 to 1: x spans 2400 blocks, z lies 90 to 890 blocks off the core on one
            // side, y spans 360, and the radius runs from 4 to 10.
            double x = (Hashing.cell(i, 3, 91) - 0.5) * 2400.0;
            double z = (Hashing.cell(i, 5, 17) < 0.5 ? -1 : 1) * (90 + Hashing.cell(i, 7, 23) * 800);
            double y = (Hashing.cell(i, 9, 41) - 0.5) * 360;
            double r = 4 + Hashing.cell(i, 11, 5) * 6;
            out.add(new Bead(c.add(x, y, z), r, i));
        }
    }

    /**
     * The beads as flat arrays of centre and radius.
     */
    public static List<double[]> beads(FarPlace place) {
        List<double[]> out = new ArrayList<>();
        for (WeaveField.Body body : WeaveField.of(place).bodies()) {
            if (body instanceof Bead b) {
                out.add(new double[]{b.x, b.y, b.z, b.radius});
            }
        }
        return out;
    }

    static final class Core extends WeaveField.Body {
        private final double cy;
        private final double cz;

        Core(Vec3 c) {
            super(c.x + NEAR_END, c.y - 2.0, c.z - 2.0,
                    c.x + FRAY_START, c.y + 2.0, c.z + 2.0);
            cy = c.y + .5;
            cz = c.z + .5;
        }

        @Override
        float density(double x, double y, double z) {
            // Only y and z are tested, since the body's box already limits x to the span, and the
            // ±2 box holds the 1.6 radius.
            return Mth.square(y - cy) + Mth.square(z - cz) < CORE_RADIUS * CORE_RADIUS ? 1 : -1;
        }

        @Override
        int matter(double x, double y, double z) {
            return CORE;
        }
    }

    static final class Anchor extends WeaveField.Body {
        private final double ax;
        private final double ay;
        private final double az;
        private final double out;

        Anchor(Vec3 c, double x) {
            super(c.x + x - 44, c.y - 44, c.z - 44, c.x + x + 44, c.y + 44, c.z + 44);
            ax = c.x + x;
            ay = c.y + .5;
            az = c.z + .5;
            // This is -1 for the anchor behind the centre and +1 for the one ahead.
            out = Math.signum(x);
        }

        @Override
        float density(double x, double y, double z) {
            double dx = x - ax, dy = y - ay, dz = z - az;
            // This is a lumpy ball about 11 blocks in radius; the noise moves its edge by 2.5
            // times the noise's offset from .5.
            if (Math.sqrt(dx * dx + dy * dy + dz * dz) < 11 + 2.5 * (Hashing.noise(x / 5, y / 5, z / 5) - .5)) {
                return 1;
            }
            // two rings around the thread, either side of the anchor
            double rr = Math.hypot(dy, dz);
            for (double along : new double[]{-15, 15}) {
                // Each ring is a torus 7.5 round the thread and 2.2 thick, placed 15 blocks either
                // side of the anchor along x.
                if (Math.hypot(rr - 7.5, dx - along) < 2.2) {
                    return 1;
                }
            }
            // Four guy tethers, one up each diagonal, leaning back toward the centre and
            // thinning as they go.
            double inward = -out;
            for (int i = 0; i < 4; i++) {
                double diag = i * Math.PI / 2 + Math.PI / 4;
                // The x part points back toward the centre. Once normalised, each tether moves
                // about 0.62 per block in y and in z, and 0.48 in x.
                Vec3 dir = new Vec3(inward * .55, Math.cos(diag), Math.sin(diag)).normalize();
                double along = dx * dir.x + dy * dir.y + dz * dir.z;
                if (along < 6 || along > 40) {
                    continue;
                }
                double px = dx - dir.x * along;
                double py = dy - dir.y * along;
                double pz = dz - dir.z * along;
                // Tethers run from 6 to 40 blocks out and taper from 3.4 to .9 in radius. At 40
                // they sit about 25 blocks off the anchor in y and z, inside the ±44 box.
                double r = Mth.lerp((along - 6) / 34.0, 3.4, .9);
                if (px * px + py * py + pz * pz < r * r) {
                    return 1;
                }
            }
            return -1;
        }

        @Override
        int matter(double x, double y, double z) {
            return ANCHOR_CODE;
        }
    }

    /**
     * The fray: fourteen loose fibres fanning out from the end of the core.
     */
    public static final int FIBRES = 14;

    private static double fibreAngle(int i) {
        // Fibres are spaced 2π/14 apart around the core, then nudged by 0.4 times the cell value.
        return Math.PI * 2 * i / FIBRES + Hashing.cell(i, 1, 2) * .4;
    }

    private static double fibreSpread(int i, double t) {
        // Spread grows as t to the 1.4 and reaches 30 blocks at t 1 for a cell value of 1. The
        // fray's ±40 box must keep covering this plus the wiggle.
        return (.5 + Hashing.cell(i, 2, 3) * .5) * 30 * Math.pow(t, 1.4);
    }

    /**
     * A fibre waves as it goes: a frayed end is never straight.
     */
    private static double fibreWiggle(int i, double t) {
        // This is zero at t 0, so every fibre leaves the core on its line, and it grows to at most
        // 2 blocks at t 1.
        return Math.sin(t * 9 + i) * 2 * t;
    }

    /**
     * How far along the fray each fibre reaches.
     */
    public static double fibreEnd(int i) {
        return .55 + Hashing.cell(i, 4, 5) * .45;
    }

    /**
     * The centreline point of one fibre at {@code t} along the fray.
     */
    public static Vec3 fibre(FarPlace place, int i, double t) {
        double ang = fibreAngle(i);
        double r = fibreSpread(i, t);
        double w = fibreWiggle(i, t);
        Vec3 c = place.center();
        // t * 100 here must match FRAY_END - FRAY_START, so these points lie on the same fibres
        // Fray.density builds.
        return c.add(FRAY_START + t * 100, .5 + Math.cos(ang) * r + w, .5 + Math.sin(ang) * r - w * .5);
    }

    static final class Fray extends WeaveField.Body {
        private final double cx;
        private final double cy;
        private final double cz;

        Fray(Vec3 c) {
            super(c.x + FRAY_START - 2, c.y - 40, c.z - 40, c.x + FRAY_END, c.y + 40, c.z + 40);
            cx = c.x;
            cy = c.y + .5;
            cz = c.z + .5;
        }

        @Override
        float density(double x, double y, double z) {
            // t is 0 at FRAY_START and 1 at FRAY_END, 100 blocks on. The 2 blocks of box before
            // the start always read -1.
            double t = (x - cx - FRAY_START) / (FRAY_END - FRAY_START);
            if (t < 0 || t > 1) {
                return -1;
            }
            double thick = .95;
            for (int i = 0; i < FIBRES; i++) {
                double ang = fibreAngle(i);
                double r = fibreSpread(i, t);
                double w = fibreWiggle(i, t);
                double py = cy + Math.cos(ang) * r + w;
                double pz = cz + Math.sin(ang) * r - w * .5;
                // Each fibre stops at its own fibreEnd; a cell value of 0.5 gives .775, so that
                // fibre runs 77.5 blocks.
                if (t > fibreEnd(i)) {
                    continue;
                }
                // A squared distance under .95 gives each fibre a radius just under one block. The
                // noise gate breaks the fibres into pieces along x.
                if (Mth.square(y - py) + Mth.square(z - pz) < thick
                        && Hashing.noise(x / 5, i * 3.0, 1) < .67) {
                    return 1;
                }
            }
            return -1;
        }

        @Override
        int matter(double x, double y, double z) {
            return FRAY;
        }
    }

    static final class Bead extends WeaveField.Body {
        final double x;
        final double y;
        final double z;
        final double radius;

        Bead(Vec3 c, double radius, int seed) {
            // The 3-block margin covers the noise, which moves the surface by up to 1.5 either way
            // for noise from 0 to 1.
            super(c.x - radius - 3, c.y - radius - 3, c.z - radius - 3,
                    c.x + radius + 3, c.y + radius + 3, c.z + radius + 3);
            x = c.x;
            y = c.y;
            z = c.z;
            this.radius = radius;
        }

        @Override
        float density(double px, double py, double pz) {
            double d = Math.sqrt(Mth.square(px - x) + Mth.square(py - y) + Mth.square(pz - z));
            double n = Hashing.noise(px / 4, py / 4, pz / 4);
            return d < radius + 3 * (n - .5) ? 1 : -1;
        }

        @Override
        int matter(double px, double py, double pz) {
            return BEAD;
        }
    }

    /**
     * Distance from the core's line (perpendicular to it), and infinity outside the span.
     */
    public static double distance(FarPlace p, Vec3 v) {
        Vec3 c = p.center();
        double along = v.x - c.x;
        if (along < NEAR_END || along > FRAY_START) {
            return Double.POSITIVE_INFINITY;
        }
        return Math.hypot(v.y - c.y - .5, v.z - c.z - .5);
    }

    /**
     * Which tuning point {@code along} is sitting on, or {@code -1}.
     */
    public static int node(double along) {
        // Only the stretch between the anchors has tuning points.
        if (Math.abs(along) >= ANCHOR) {
            return -1;
        }
        double t = (along + ANCHOR) / (ANCHOR * 2);
        for (int i = 0; i < NODES.length; i++) {
            // Along must lie within NODE blocks of a point on either side. For example, along 0
            // gives t 0.5 and node 0, and along -213 gives t 0.3336 and node 1. The points are at
            // least about 107 blocks apart, so the bands never overlap and the first match is the
            // only one.
            if (Math.abs(t - NODES[i]) * 2 * ANCHOR < NODE) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Where the thread has gone loose.
     */
    public static Vec3 frayed(FarPlace p) {
        // This is the middle of the fray, 50 of its 100 blocks in.
        return p.center().add(FRAY_START + 50, .5, .5);
    }

    /**
     * Update, every 10 ticks, for a player at this place: the quiet cue, the shades, and for the
     * pilot the cut, the wave and the tuning.
     */
    static void tick(ServerLevel level, ServerPlayer player, @Nullable ShipEntity ship, FarPlace place, long now) {
        World w = WORLDS.computeIfAbsent(level, k -> new World());
        Ear ear = EARS.computeIfAbsent(player, k -> new Ear());
        boolean quiet = now < w.quietUntil;
        // Send the quiet state when quiet starts, restarts or ends.
        long quietKey = quiet ? w.quietUntil : -1;
        if (ear.quietSentFor != quietKey) {
            ear.quietSentFor = quietKey;
            Services.NETWORK.sendToPlayer(player,
                    new FarCuePayload(5, "quiet", quiet ? 1f : 0f, 0f));
        }
        // The shades and the quiet cue run before the pilot check, so passengers and players
        // outside a ship get them too.
        shades(level, player, place, w, now, quiet);

        if (ship == null || ship.pilot() != player) {
            return;
        }
        Vec3 hull = ship.position().add(0, ship.getBbHeight() * .5, 0);
        double d = distance(place, hull);
        // The reach grows with the ship: a ship 3 wide is cut within 6.5 blocks of the line.
        // distance() is infinite past FRAY_START, so the fray never cuts.
        if (d < CUT + ship.getBbWidth() * .5 && !player.isCreative()) {
            long[] last = CUTS.computeIfAbsent(ship, s -> new long[]{-1000});
            // There is at most one cut per ship every 60 ticks, and the -1000 start lets the first
            // contact cut at once.
            if (now - last[0] > 60) {
                last[0] = now;
                cut(level, player, ship, hull);
            }
        }
        // waveSeen and wave both start at 0, so nobody is hit before the first wave. Each new wave
        // bumps the count, which lets it hit each pilot once more.
        if (ear.waveSeen != w.wave && now - w.waveAt < 800) {
            // The wave front spreads from where it started; it hits each pilot once, when the
            // front passes the hull.
            Vec3 at = place.center().add(w.waveX, .5, .5);
            // The front moves 80 blocks a second, 4 per tick. For example, 100 ticks after the
            // start it is 400 blocks out, and a hull 340 to 400 blocks from the start is hit. The
            // 60-block shell is thicker than one run's 40-block step, so a slow hull cannot be
            // skipped. After 800 ticks (3200 blocks) the wave is dropped.
            double dist = (now - w.waveAt) / 20.0 * WAVE_SPEED;
            double reach = hull.distanceTo(at);
            if (reach < dist && reach > dist - 60) {
                ear.waveSeen = w.wave;
                if (!player.isCreative()) {
                    ShipUpkeep.damage(level, ship, 4);
                }
                Notice.send(player, Notice.Kind.WARN, WeaveHazards.text("thread.wave_hit"));
            }
        }
        tune(level, player, ship, place, w, ear, now);
    }

    private static void cut(ServerLevel level, ServerPlayer player, ShipEntity ship, Vec3 hull) {
        // Each cut takes 40% of the form's hull value, so a ship kept in the core takes that again
        // about every three seconds.
        ShipUpkeep.damage(level, ship, ship.form().hull() * .4f);
        // The cut marks the ship's thread as cut.
        FarThreads threads = FarThreads.of(level.getServer());
        FarThreads.Thread t = threads.get(ship.getUUID());
        // The thread record is replaced, not changed, and a thread already marked cut is left as
        // it is.
        if (t != null && !t.cut()) {
            threads.put(new FarThreads.Thread(t.ship(), t.road(), t.place(), t.origin(), t.spools(), true));
        }
        Notice.send(player, Notice.Kind.WARN, WeaveHazards.text("thread.cut"));
        level.playSound(null, hull.x, hull.y, hull.z, ModSounds.of("act.weave.thread.cut"), SoundSource.PLAYERS, 3, .4f);
        level.playSound(null, hull.x, hull.y, hull.z, ModSounds.layer(SoundEvents.TRIDENT_THUNDER), SoundSource.PLAYERS, 1.2f, 1.6f);
        // A slash of light and sparks where the thread took the ship.
        level.sendParticles(new BossParticle(BossParticle.Kind.SLASH, 0xFFE0A0, 2.2f), hull.x, hull.y, hull.z, 6, 1.5, 1.5, 1.5, 0);
        level.sendParticles(new BossParticle(BossParticle.Kind.SPARK, 0xFFB070, 1.4f), hull.x, hull.y, hull.z, 40, 2, 2, 2, .4);
        ModCommon.LOGGER.debug("Ship {} cut by the First Thread at {}", ship.form().id(), hull);
    }

    private static void tune(ServerLevel level, ServerPlayer player, ShipEntity ship,
            FarPlace place, World w, Ear ear, long now) {
        BlockHitResult hit = ship.kit().beaming() ? ShipBeam.trace(ship, player, 1f) : null;
        BlockPos at = hit == null ? null : hit.getBlockPos();
        BlockState tuned = at == null ? null : level.getBlockState(at);
        if (tuned == null || !tuned.is(ModWeave.STRING_CORE.get())) {
            ear.heldRuns = 0;
            ear.wrongRuns = 0;
            return;
        }
        // along is taken from the beamed block's centre, so nodes are matched per block.
        double along = at.getX() + .5 - place.center().x;
        if (Math.abs(along) >= ANCHOR) {
            // Beyond the anchors nothing can be tuned.
            ear.heldRuns = 0;
            ear.wrongRuns = 0;
            return;
        }
        int node = node(along);
        Vec3 bead = at.getCenter();
        if (node < 0) {
            ear.heldRuns = 0;
            // The first off-node run is forgiven, and one player starts at most one wave every 80
            // ticks. Inside that gap wrongRuns keeps climbing, so a beam held off-node fires
            // again as soon as the gap has passed.
            if (++ear.wrongRuns < 2 || now - ear.wrongAt <= 80) {
                return;
            }
            ear.wrongRuns = 0;
            ear.wrongAt = now;
            // A wrong tune also throws away this player's partial chord.
            ear.taken = 0;
            w.waveAt = now;
            w.waveX = along;
            w.wave++;
            level.playSound(null, bead.x, bead.y, bead.z, ModSounds.of("act.weave.thread.tune"), SoundSource.PLAYERS, 4, .5f);
            level.playSound(null, bead.x, bead.y, bead.z, ModSounds.layer(SoundEvents.WARDEN_SONIC_BOOM), SoundSource.PLAYERS, 1.2f, 1.4f);
            Notice.send(player, Notice.Kind.WARN, WeaveHazards.text("thread.wrong"));
            // Tell everyone at this place where along the span the wave started.
            for (ServerPlayer p : level.players()) {
                if (FarPlaces.at(level, p.position()) == place) {
                    Services.NETWORK.sendToPlayer(p, new FarCuePayload(5, "wave",
                            (float) ((along + ANCHOR) / (ANCHOR * 2)), w.wave));
                }
            }
            return;
        }
        ear.wrongRuns = 0;
        int harmonic = HARMONICS[node];
        if (ear.held != harmonic) {
            ear.held = harmonic;
            ear.heldRuns = 0;
        }
        // Ring once, on the second run the same harmonic is held, and then stay silent
        // while the beam is kept on it.
        if (++ear.heldRuns != 2) {
            return;
        }
        // The pitch follows the harmonic.
        float p = harmonic * 0.5f;
        level.playSound(null, bead.x, bead.y, bead.z, ModSounds.of("act.weave.thread.harmonic"), SoundSource.PLAYERS, 4, p);
        level.playSound(null, bead.x, bead.y, bead.z, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), SoundSource.PLAYERS, 3, p * .8f);
        level.sendParticles(player, new BossParticle(BossParticle.Kind.GLEAM, 0xFFE8B0, 1.8f), true, false,
                bead.x, bead.y, bead.z, 20, 1, 3, 3, .05);
        Services.NETWORK.sendToPlayer(player, new FarCuePayload(5, "tone", harmonic,
                ear.taken | (1 << harmonic)));
        // The advancement is about having played a harmonic, not about completing the chord.
        if (!ProgressManager.of(player).has(TONE)) {
            ProgressManager.grant(player, TONE);
        }
        int bit = 1 << harmonic;
        if ((ear.taken & bit) != 0) {
            return;
        }
        ear.taken |= bit;
        int have = Integer.bitCount(ear.taken);
        if (have < 3) {
            // Three distinct harmonics make the chord.
            Notice.send(player, Notice.Kind.DONE,
                    WeaveHazards.text("thread.tone", WeaveHazards.text("thread.harmonic." + harmonic), have));
            return;
        }
        chord(level, player, place, w, ear, now);
    }

    private static void chord(ServerLevel level, ServerPlayer player, FarPlace place, World w, Ear ear, long now) {
        // Progress starts over, so the next chord needs three harmonics rung again.
        ear.taken = 0;
        // Quiet lasts 24000 ticks from this chord; a later chord restarts it rather than adding to
        // it.
        w.quietUntil = now + QUIET;
        ProgressManager.grant(player, CHORD);
        // Players with infinite materials get no sinew.
        if (!player.hasInfiniteMaterials()) {
            player.getInventory().placeItemBackInInventory(new ItemStack(ModWeave.STRING_SINEW.get(), SINEW),
                    Prediction.SERVER_ONLY);
        }
        Notice.send(player, Notice.Kind.DONE, WeaveHazards.text("thread.chord", SINEW));
        player.sendSystemMessage(WeaveHazards.text("thread.chord_codex"));

        // The chord goes out to everyone still at this place.
        Vec3 c = place.center();
        for (ServerPlayer p : level.players()) {
            if (FarPlaces.at(level, p.position()) != place) {
                continue;
            }
            Services.NETWORK.sendToPlayer(p, new FarCuePayload(5, "chord", 1f, 0f));
            level.playSound(null, p.getX(), p.getY(), p.getZ(), ModSounds.of("act.weave.thread.chord"),
                    SoundSource.AMBIENT, 2, .6f);
            level.playSound(null, p.getX(), p.getY(), p.getZ(), ModSounds.layer(SoundEvents.NOTE_BLOCK_CHIME),
                    SoundSource.AMBIENT, 2, 1f);
            level.playSound(null, p.getX(), p.getY(), p.getZ(), ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE),
                    SoundSource.AMBIENT, 2, .5f);
        }
        // Light along the span between the anchors.
        for (int i = 0; i <= 32; i++) {
            // This gives 33 points, one every 40 blocks, from one anchor to the other inclusive.
            double x = c.x - ANCHOR + i * (ANCHOR * 2.0 / 32);
            level.sendParticles(new BossParticle(BossParticle.Kind.GLEAM, 0xFFF0C0, 2.4f),
                    x, c.y + .5, c.z + .5, 4, 3, 1.5, 1.5, .05);
        }
        // And the shades around the fray are dispelled.
        Vec3 frayed = frayed(place);
        AABB box = new AABB(frayed, frayed).inflate(220);
        for (Entity e : level.getEntities((Entity) null, box, FirstThread::shade)) {
            level.sendParticles(new BossParticle(BossParticle.Kind.ASH, 0x201028, 1.6f),
                    e.getX(), e.getY() + 1, e.getZ(), 20, .6, 1, .6, .05);
            e.discard();
        }
    }

    /**
     * A living hunger shade, matched by its registry id.
     */
    private static boolean shade(Entity e) {
        return e.isAlive() && BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).equals(ModCommon.id("hunger_shade"));
    }

    private static void shades(ServerLevel level, ServerPlayer player, FarPlace place, World w, long now,
                               boolean quiet) {
        Vec3 frayed = frayed(place);
        // The 200-tick gap is per level and restarts even when the count finds enough shades, so
        // at most one shade arrives every 200 ticks. Quiet, spectators and anyone more than 96
        // blocks from the fray's middle spawn none.
        if (quiet || now - w.shadesAt < 200 || player.isSpectator() || player.position().distanceToSqr(frayed) > SHADE_REACH * SHADE_REACH) {
            return;
        }
        w.shadesAt = now;
        AABB box = new AABB(frayed, frayed).inflate(180);
        // The count uses a box 180 around the fray, while a chord clears 220, so every counted
        // shade is also dispelled.
        if (level.getEntities((Entity) null, box, FirstThread::shade).size() >= SHADES) {
            return;
        }
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(ModCommon.id("hunger_shade"));
        BlockPos at = BlockPos.containing(frayed);
        // An unloaded fray, or a type that yields no Mob, skips the spawn, but the 200-tick gap
        // has already started.
        if (!level.isLoaded(at) || !(type.create(level, EntitySpawnReason.EVENT) instanceof Mob mob)) {
            return;
        }
        // On a ring around the fray, not on the player.
        double a = level.getRandom().nextDouble() * Math.PI * 2;
        // x varies by ±15, and the y–z offset lies on a circle of radius 22 around the span's
        // line.
        Vec3 spawn = frayed.add(level.getRandom().nextDouble() * 30 - 15, Math.cos(a) * 22, Math.sin(a) * 22);
        mob.snapTo(spawn.x, spawn.y, spawn.z, level.getRandom().nextFloat() * 360, 0);
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(spawn)), EntitySpawnReason.EVENT, null);
        level.addFreshEntity(mob);
        level.sendParticles(new BossParticle(BossParticle.Kind.ASH, 0x180A20, 1.8f),
                spawn.x, spawn.y + 1, spawn.z, 24, .8, 1.2, .8, .04);
        level.playSound(null, spawn.x, spawn.y, spawn.z, ModSounds.of("act.shade.arrive"), SoundSource.HOSTILE, 1.6f, .6f);
    }

    static void scan(Vec3 at, double reach, Consumer<ScanMark> found, FarPlace place, String point) {
        Vec3 c = place.center();
        for (double a : new double[]{-ANCHOR, ANCHOR}) {
            Vec3 v = c.add(a, .5, .5);
            if (v.distanceToSqr(at) < reach * reach) {
                found.accept(new ScanMark(ScanMark.Kind.OTHER, v.x, v.y, v.z,
                        point + "anchor", point + "anchor.detail", 12));
            }
        }
        Vec3 frayed = frayed(place);
        if (frayed.distanceToSqr(at) < reach * reach) {
            found.accept(new ScanMark(ScanMark.Kind.ORE, frayed.x, frayed.y, frayed.z,
                    point + "fray", point + "fray.detail", 30));
        }
    }

    public static String state(ServerLevel level, ServerPlayer player) {
        // -1 and 0 stand for a level or player that has no state yet.
        World w = WORLDS.get(level);
        Ear ear = EARS.get(player);
        return "quiet=" + (w == null ? -1L : w.quietUntil) + " wave=" + (w == null ? 0 : w.wave)
                + " taken=" + (ear == null ? 0 : ear.taken);
    }

    /**
     * Guava's weak keys compare by identity and drop an entry once its key is collected. A
     * respawned player is a new object and starts with a fresh Ear. Every player in one level
     * shares one World, so quiet, waves and shade timing are kept per level.
     */
    private static final Map<ServerLevel, World> WORLDS = new MapMaker().weakKeys().makeMap();
    private static final Map<ServerPlayer, Ear> EARS = new MapMaker().weakKeys().makeMap();
    private static final Map<ShipEntity, long[]> CUTS = new MapMaker().weakKeys().makeMap();

    private static final class World {
        /**
         * The game time at which the last chord's quiet ends.
         */
        long quietUntil = -1;
        /**
         * When the last wave started and where along the span; its front is
         * {@code WAVE_SPEED} times the seconds since.
         */
        long waveAt = -1_000_000;
        double waveX;
        int wave;

        /**
         * When the shades were last counted; they are counted at most once every 200 ticks.
         */
        long shadesAt = -1_000;
    }

    private static final class Ear {
        int held;
        int heldRuns;
        int wrongRuns;
        /**
         * One bit, 1 << harmonic, per harmonic rung since the last chord or wrong tune: 4, 8 and
         * 16, so a full chord is 28.
         */
        int taken;
        /**
         * -1000 lets the first wrong beam start a wave straight away.
         */
        long wrongAt = -1000;
        int waveSeen;

        /**
         * The last {@code World.quietUntil} this player was told about, or -1 once told quiet
         * has ended.
         */
        long quietSentFor = -2;
    }
}
