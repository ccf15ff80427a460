package me.welbevik.unbound.client.space.combat;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.moment.Stage;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.combat.RaiderEntity;
import me.welbevik.unbound.space.combat.ShipArsenal;
import me.welbevik.unbound.space.combat.ShipGuns;
import me.welbevik.unbound.space.combat.Torpedoes;
import me.welbevik.unbound.space.combat.WeaponSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client-side weapon effects: heavy-gun lances and flak shells, flares, drain bubbles on raiders and
 * torpedoes in flight. Everything is timed on the game clock. Lances, shells, flares and bubbles are
 * records stamped with their birth and painted every frame by {@link #submit}; {@link #feed} expires
 * them and hands stars, embers and lights to the {@link Stage}. Torpedoes are stepped once per game
 * tick with the same steering law as the server ({@link Torpedoes#steer}) and interpolated between
 * ticks.
 */
public final class WeaponFx {
    private WeaponFx() {
    }

    /** A beam's lifetime on the game clock. */
    private static final double LANCE_LIFE = 10.0;

    /** Its width in world units. */
    private static final float LANCE_WIDTH = 1.9f;

    /** A flak shell's slag colour. */
    private static final int SLAG = 0xFF4A12;

    /** A flare's fire colour. */
    private static final int FLARE = 0xFFC060;

    /** A drain bubble's colour. */
    private static final int VOID = 0xB070FF;

    /** The torpedo's warhead colour. */
    private static final int FOE = 0xFF3A2A;

    /** A flare's lifetime. */
    private static final double FLARE_LIFE = 60.0;

    /** Drag on a flare's push: it must bloom, never fly off. */
    private static final double DRAG = 0.06;

    /** A ship's beam: where it came from and where it landed. */
    private record Lance(WeakReference<ShipEntity> ship, int hard, Vec3 from, Vec3 to, int colour, double born,
            boolean hit) {
    }

    /** A flak shell in flight: it occupies the line between muzzle and burst. */
    private record Shell(WeakReference<ShipEntity> ship, int hard, Vec3 from, Vec3 to, int colour, double born,
                         double flight, float radius, boolean[] burst) {
    }

    /** A flare body drifting on its own push, slowed by drag. */
    private record Flare(Vec3 origin, Vec3 speed, double born, int seed) {
        Vec3 at(double time) {
            double t = Math.max(0.0, time - born);
            // Closed form of motion whose speed decays as exp(-DRAG*t). For a push of 0.5 per tick
            // the flare has moved 0.5*(1-e^-0.6)/0.06 ≈ 3.76 units after 10 ticks, and never more
            // than 0.5/0.06 ≈ 8.33. Before its birth it sits at the origin.
            return origin.add(speed.scale((1.0 - Math.exp(-DRAG * t)) / DRAG));
        }

        Vec3 velocity(double time) {
            // The derivative of at(): the push shrinks by e^-0.06 ≈ 0.94 each tick and is clamped
            // to the full push before birth.
            return speed.scale(Math.exp(-DRAG * Math.max(0.0, time - born)));
        }
    }

    /** A drain bubble: anchored weakly so it vanishes with its raider. */
    private record Bubble(WeakReference<RaiderEntity> raider, double born, double life, boolean pierced) {
    }

    /**
     * A torpedo as the client sees it: mirrored from the server's messages and stepped locally, for
     * drawing and warnings only.
     */
    static final class Foe {
        final int serial;
        final int target;
        final double born;
        Vec3 at;
        Vec3 prev;
        Vec3 heading;
        @Nullable Vec3 decoy;
        /** The game-clock tick through which this foe's motion has been stepped. */
        long stepped;

        Foe(int serial, int target, double born, Vec3 at, Vec3 heading) {
            this.serial = serial;
            this.target = target;
            this.born = born;
            this.at = at;
            this.prev = at;
            this.heading = heading;
            // Truncated, so a foe born at 100.7 is first stepped for tick 101. prev starts equal
            // to at so the first frame does not interpolate from elsewhere.
            this.stepped = (long) born;
        }

        Vec3 shown(float partial) {
            return prev.lerp(at, partial);
        }
    }

    private static final List<Lance> LANCES = new ArrayList<>();
    private static final List<Shell> SHELLS = new ArrayList<>();
    private static final List<Flare> FLARES = new ArrayList<>();
    private static final List<Bubble> BUBBLES = new ArrayList<>();
    private static final Map<Integer, Foe> FOES = new HashMap<>();
    /** Last-seen raider shields, to catch the downward edge. */
    private static final Map<RaiderEntity, Float> SHIELDS = new WeakHashMap<>();
    private static final RandomSource RANDOM = RandomSource.create();
    private static int seeds;

    static {
        // Registered once, when the class loads; from then on every stage frame calls feed.
        Stage.source(WeaponFx::feed);
    }

    /* ---------------------------------------------------------------------- emitters */

    /** A ship's lance reaching {@code to}. {@code born} is in game-clock ticks. */
    public static void lance(ShipEntity ship, Vec3 to, int colour, double born, boolean hit) {
        ShipArsenal.Heavy mount = ShipArsenal.arms(ship).lance();
        // -1 stands for no lance mount.
        int hard = mount == null ? -1 : mount.hard();
        // Checked before adding, so at most 13 lances are held, oldest dropped first.
        if (LANCES.size() > 12) {
            LANCES.removeFirst();
        }
        Vec3 from = ShipGuns.hardpoint(ship, hard, 1.0f);
        LANCES.add(new Lance(new WeakReference<>(ship), hard, from, to, colour, born, hit));
        GunFx.recoil(ship, hard, born);

        // Shards scattered along the beam, then the impact burst if it hit.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        Vec3 away = to.subtract(from);
        double length = away.length();
        // Shards land between 10% and 100% of the way along the beam. Beams of 2 units or less get
        // none.
        for (int i = 0; i < Quality.cues(10) && length > 2.0; i++) {
            Vec3 along = from.add(away.scale(0.1 + 0.9 * RANDOM.nextDouble()));
            level.addParticle(new BossParticle(BossParticle.Kind.SHARD,
                    i % 3 == 0 ? 0xFFFFFF : colour, 0.7f + RANDOM.nextFloat() * 0.5f), along.x, along.y, along.z,
                    RANDOM.nextGaussian() * 0.06, RANDOM.nextGaussian() * 0.06, RANDOM.nextGaussian() * 0.06);
        }
        if (hit) {
            // Unit vector pointing back toward the muzzle, guarded so a zero-length beam does not
            // divide by zero.
            Vec3 back = length < 1.0E-3 ? Vec3.ZERO : away.scale(-1.0 / length);
            for (int i = 0; i < Quality.particles(12); i++) {
                level.addParticle(new BossParticle(
                        i % 2 == 0 ? BossParticle.Kind.SLIVER : BossParticle.Kind.CRACK,
                        i % 3 == 0 ? 0xFFFFFF : colour, 0.9f + RANDOM.nextFloat() * 0.6f), to.x, to.y, to.z,
                        back.x * 0.35 + RANDOM.nextGaussian() * 0.25, back.y * 0.35 + RANDOM.nextGaussian() * 0.25,
                        back.z * 0.35 + RANDOM.nextGaussian() * 0.25);
            }
            level.addParticle(new BossParticle(BossParticle.Kind.RING, colour, 2.4f), to.x, to.y, to.z, 0.0, 0.0, 0.0);
        }
    }

    /** A flak shell leaving a barrel for {@code bang}, launched at {@code launched} on the game clock. */
    public static void flak(ShipEntity ship, Vec3 bang, double launched) {
        ShipArsenal.Heavy mount = ShipArsenal.arms(ship).flak();
        int hard = mount == null ? -1 : mount.hard();
        // Same bound as lances: at most 13 shells.
        if (SHELLS.size() > 12) {
            SHELLS.removeFirst();
        }
        Vec3 from = ShipGuns.hardpoint(ship, hard, 1.0f);
        double range = bang.distanceTo(from);
        SHELLS.add(new Shell(new WeakReference<>(ship), hard, from, bang, SLAG, launched,
                Math.max(1.0, range / 6.0), mount == null ? 3.0f : mount.radius(), new boolean[1]));
        GunFx.recoil(ship, hard, launched);

        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            // Aims the muzzle smoke along the shot toward the burst point.
            Vec3 fwd = bang.subtract(from).normalize();
            for (int i = 0; i < Quality.cues(6); i++) {
                level.addParticle(new BossParticle(
                        i % 2 == 0 ? BossParticle.Kind.CINDER : BossParticle.Kind.FUME,
                        i % 2 == 0 ? SLAG : 0x4A3A34, 0.8f + RANDOM.nextFloat() * 0.6f), from.x, from.y, from.z,
                        fwd.x * 0.3 + RANDOM.nextGaussian() * 0.12, fwd.y * 0.3 + RANDOM.nextGaussian() * 0.12,
                        fwd.z * 0.3 + RANDOM.nextGaussian() * 0.12);
            }
        }
    }

    /** The whole salvo: flares kicked out in pairs to both sides of the tail. */
    public static void flares(ShipEntity ship, double born) {
        Vec3 hull = ship.position().add(0.0, ship.getBbHeight() * 0.5, 0.0);
        Vec3 fwd = Vec3.directionFromRotation(0.0f, ship.getYRot());
        // Forward crossed with up gives the ship's flat sideways axis, so pairs kick out left and
        // right.
        Vec3 side = fwd.cross(new Vec3(0.0, 1.0, 0.0)).normalize();
        Vec3 tail = hull.subtract(fwd.scale(ship.getBbWidth() * 0.4)); // out the rear, not the nose
        // At least two pairs however low the quality.
        int packs = Math.max(2, Quality.cues(4));
        // The cap on flares can cut a salvo short partway through a pair.
        for (int i = 0; i < packs * 2 && FLARES.size() < 48; i++) {
            // Each later pair is born 2 ticks after the one before. Pair 0 is pushed 0.35 back,
            // 0.55 out and 0.42 up; pair 2 is pushed 0.55 back, 0.91 out and only 0.02 up.
            int seat = i / 2; // later pairs go slower, wider and lower, and are born later
            double out = i % 2 == 0 ? 1.0 : -1.0;
            Vec3 push = fwd.scale(-0.35 - 0.1 * seat).add(side.scale(out * (0.55 + 0.18 * seat)))
                    .add(0.0, 0.42 - 0.20 * seat, 0.0);
            // Flares inherit 40% of the ship's motion so they do not lag straight off the tail.
            FLARES.add(new Flare(tail, push.add(ship.getDeltaMovement().scale(0.4)), born + seat * 2.0, seeds++));
        }
        // A white pop under the tail, then the flares' wider glow.
        GunFx.flash(tail, 0xFFFFFF, 2.4f, born, 5.0);
        GunFx.flash(tail, FLARE, 4.0f, born, 10.0);
    }

    /** A drain bubble settling on a raider; a repeat of the same kind within three ticks is dropped. */
    public static void bubble(RaiderEntity raider, double born, boolean pierced) {
        for (Bubble existing : BUBBLES) {
            // Only the same raider with the same pierced flag less than three ticks apart counts
            // as a repeat.
            if (existing.raider().get() == raider && born - existing.born() < 3.0
                    && existing.pierced() == pierced) {
                return;
            }
        }
        // Checked before adding, so the list holds at most 17 bubbles.
        if (BUBBLES.size() > 16) {
            BUBBLES.removeFirst();
        }
        // Pierced bubbles last 12 ticks, others 8.
        BUBBLES.add(new Bubble(new WeakReference<>(raider), born, pierced ? 12.0 : 8.0, pierced));
    }

    /**
     * The shield-down hit: noticed by comparing a raider's shield against the value last seen, and
     * marked with flashes, shards and a sound.
     */
    public static void watch(RaiderEntity raider, Vec3 where, double born) {
        float shield = raider.shield();
        Float before = SHIELDS.put(raider, shield);
        // Fires only on the step from a positive reading to exactly zero. The weak map lets
        // raiders drop out once they are collected.
        if (before == null || before <= 0.0f || shield != 0.0f) {
            return; // no earlier reading, a shield already down, or one that did not just break
        }
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        // The flashes and shards scale with the raider's reach.
        float radius = (float) raider.reach();
        GunFx.flash(where, 0xFFFFFF, radius * 0.8f, born, 6.0);
        GunFx.flash(where, VOID, radius * 1.6f, born, 14.0);
        for (int i = 0; i < Quality.particles(18); i++) {
            Vec3 dir = new Vec3(RANDOM.nextGaussian(), RANDOM.nextGaussian(), RANDOM.nextGaussian()).normalize();
            Vec3 at = where.add(dir.scale(radius * 0.9));
            level.addParticle(new BossParticle(
                    i % 2 == 0 ? BossParticle.Kind.SHARD : BossParticle.Kind.SLIVER,
                    i % 4 == 0 ? 0xFFFFFF : VOID, 1.0f + RANDOM.nextFloat() * 0.6f),
                    at.x, at.y, at.z, dir.x * 0.4, dir.y * 0.4, dir.z * 0.4);
        }
        WeaponSounds.local(level, where, SoundSource.HOSTILE, WeaponSounds.SHIELD_BREAK, 1.5f, 1.0f);
    }

    /* ---------------------------------------------------------------------- the sky foe */

    /** The server's word on a launch: the foe flies from here. */
    public static void foe(int serial, int shooter, int target, Vec3 at, double born) {
        ClientLevel level = Minecraft.getInstance().level;
        // A launch is dropped once more than 24 foes are up. A repeated serial replaces the
        // earlier foe.
        if (level == null || FOES.size() > 24) {
            return;
        }
        Entity aim = level.getEntity(target);
        // A raider shooter gives its own nose; otherwise aim at the target, or straight ahead when it
        // is unknown.
        Vec3 heading = level.getEntity(shooter) instanceof RaiderEntity raider
                ? raider.nose(born)
                : (aim == null ? new Vec3(0.0, 0.0, 1.0) : middle(aim, 1.0f).subtract(at).normalize());
        FOES.put(serial, new Foe(serial, target, born, at, heading));
        // Launch smoke.
        for (int i = 0; i < Quality.cues(6); i++) {
            level.addParticle(new BossParticle(BossParticle.Kind.FUME, 0x3A3438, 1.4f), at.x, at.y, at.z,
                    RANDOM.nextGaussian() * 0.1, RANDOM.nextGaussian() * 0.1, RANDOM.nextGaussian() * 0.1);
        }
        GunFx.flash(at, FOE, 3.0f, born, 8.0);
    }

    /** A flare's good trade: the warhead turns toward its decoy. */
    public static void lured(int serial, Vec3 drawnTo) {
        Foe foe = FOES.get(serial);
        if (foe != null) {
            // Unknown serials are ignored. Once a decoy is set the foe steers for it, drops out of
            // incoming() and eta(), and its thread turns flare-coloured.
            foe.decoy = drawnTo;
        }
    }

    /** The foe's end, in whatever colour the server's kind names. */
    public static void foeEnd(int serial, int kind, Vec3 at, double time) {
        FOES.remove(serial);
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        // Kind 0 gets the larger, hit-sized flashes and a warhead-red ring. Kind 3 paints slag,
        // kind 1 flare, and any other kind warhead red.
        boolean hit = kind == 0;
        GunFx.flash(at, 0xFFFFFF, hit ? 4.5f : 3.0f, time, 7.0);
        GunFx.flash(at, kind == 3 ? SLAG : (kind == 1 ? FLARE : FOE),
                hit ? 8.0f : 5.5f, time, 16.0);
        level.addParticle(new BossParticle(BossParticle.Kind.RING, hit ? FOE : FLARE, hit ? 3.0f : 2.2f),
                at.x, at.y, at.z, 0.0, 0.0, 0.0);
        for (int i = 0; i < Quality.cues(hit ? 12 : 8); i++) {
            level.addParticle(new BossParticle(
                    i % 2 == 0 ? BossParticle.Kind.SPARK : BossParticle.Kind.CINDER,
                    i % 3 == 0 ? 0xFFFFFF : FOE, 1.1f), at.x, at.y, at.z,
                    RANDOM.nextGaussian() * 0.45, RANDOM.nextGaussian() * 0.45, RANDOM.nextGaussian() * 0.45);
        }
        for (int i = 0; i < Quality.cues(4); i++) {
            level.addParticle(new BossParticle(BossParticle.Kind.FUME, 0x2A2428, 2.2f), at.x, at.y, at.z,
                    RANDOM.nextGaussian() * 0.08, RANDOM.nextGaussian() * 0.08, RANDOM.nextGaussian() * 0.08);
        }
    }

    /** The foes still running for a vessel; decoyed ones are left out. */
    static List<Foe> incoming(ShipEntity vessel) {
        List<Foe> runners = new ArrayList<>();
        for (Foe foe : FOES.values()) {
            if (foe.target == vessel.getId() && foe.decoy == null) {
                runners.add(foe);
            }
        }
        return runners;
    }

    /** The nearest foe holding on {@code vessel}: ETA in seconds, for the bell's pace. -1 when quiet. */
    public static float eta(ShipEntity vessel) {
        double shortest = -1.0;
        Vec3 hull = middle(vessel, 1.0f);
        for (Foe foe : FOES.values()) {
            if (foe.target != vessel.getId() || foe.decoy != null) {
                continue;
            }
            // Foes move 2 units per tick at 20 ticks a second, so 100 units away gives 100/2/20 =
            // 2.5 seconds.
            double left = foe.at.distanceTo(hull) / 2.0 / 20.0;
            shortest = shortest < 0 ? left : Math.min(shortest, left);
        }
        return (float) shortest;
    }

    /** How many foes are up, for the readout. */
    public static int foes() {
        return FOES.size();
    }

    /** The centre of a target wherever it stands. */
    private static Vec3 middle(Entity entity, float partial) {
        if (entity instanceof RaiderEntity raider) {
            // A raider is asked for its position at the game time plus the partial tick. Other
            // entities give the midpoint of their box.
            return raider.at((double) raider.level().getGameTime() + partial);
        }
        return entity.getPosition(partial).add(0.0, entity.getBbHeight() * 0.5, 0.0);
    }

    /* ---------------------------------------------------------------------- the frame */

    /** Paints every live effect for this frame. */
    static void submit(SubmitNodeCollector collector, PoseStack pose, CameraRenderState camera,
            ClientLevel level, float partial, double time, float limb) {
        Vec3 eye = camera.pos;
        ArkFx.ghost(collector, pose, camera, level, partial, limb);

        // Lances: anchored to the live ship when it is still there, to the recorded muzzle otherwise.
        for (Lance lance : LANCES) {
            double age = time - lance.born();
            // Skips lances stamped later than this frame's time as well as expired ones.
            if (age < 0.0 || age >= LANCE_LIFE) {
                continue;
            }
            ShipEntity owner = lance.ship().get();
            // Follows the live ship's hardpoint each frame, falling back to the recorded muzzle
            // once the ship is gone or dead.
            Vec3 from = owner != null && owner.isAlive()
                    ? ShipGuns.hardpoint(owner, lance.hard(), partial) : lance.from();
            Vec3 span = lance.to().subtract(from);
            // Beams shorter than one unit are not drawn.
            if (span.lengthSqr() < 1.0) {
                continue;
            }
            float fade = (float) (1.0 - age / LANCE_LIFE);
            // Starts at half width and reaches full width one tick later.
            float ramp = (float) Math.min(1.0, (age + 1.0) / 2.0);
            // Glow runs from 2.2 at birth down to 0.6 at expiry.
            float breath = 0.6f + 1.6f * fade;
            // The beam's glow.
            GunFx.paint(collector, pose, camera, level, "pulse", from, span, lance.colour(), breath * ramp
                    * near(from, eye, 6.0), fade, 8f, 0f, 16, (int) lance.born() + 4, limb);
            // The beam's body at lance width.
            float fill = 0.35f + 0.65f * fade;
            GunFx.paint(collector, pose, camera, level, "column_rift", from, span, lance.colour(),
                    LANCE_WIDTH * fill * ramp * near(from, eye, 5.0), fade, (float) age + 2.0f, 0f,
                    lance.hit() ? 2 : 1, (int) lance.born(), limb);
            // The hot core.
            GunFx.paint(collector, pose, camera, level, "pulse", from, span, 0xFFFFFF,
                    0.38f * near(from, eye, 4.0), fade * fade, 8f, 0f, 16, (int) lance.born() + 1, limb);
            // The muzzle flash, gone after the first few ticks.
            if (age < 3.0) {
                GunFx.paint(collector, pose, camera, level, "pulse_muzzle", from, span.normalize().scale(4.0),
                        lance.colour(), 1.5f * near(from, eye, 6.0), (float) (1.0 - age / 3.0), 8f, 0f, 0,
                        (int) lance.born() + 2, limb);
            }
            if (lance.hit() && age < 7.0) {
                // The impact, facing back along the beam.
                float impact = (float) (age / 7.0);
                GunFx.paint(collector, pose, camera, level, "pulse_hit", lance.to(), span.normalize().scale(-1.0),
                        lance.colour(), 3.75f * near(lance.to(), eye, 26.0), 1.0f - impact * impact, 0f,
                        12.0f * (0.35f + 0.65f * impact), 4, (int) lance.born() + 3, limb);
            }
        }

        // Shells: a core in straight flight, then the burst.
        for (Shell shell : SHELLS) {
            double age = time - shell.born();
            if (age < 0.0 || age >= shell.flight() + 10.0) {
                continue;
            }
            Vec3 span = shell.to().subtract(shell.from());
            double range = span.length();
            if (range < 1.0) {
                continue;
            }
            Vec3 axis = span.scale(1.0 / range);
            if (age < shell.flight()) {
                // Capped at the range so the head stops at the burst point.
                double z = Math.min(range, age * 6.0);
                Vec3 head = shell.from().add(axis.scale(z));
                // The head with its streak trailing behind.
                GunFx.paint(collector, pose, camera, level, "pulse", head, axis.scale(-Math.min(7.0, z)),
                        SLAG, 2.6f * near(head, eye, 8.0), 1.0f, 8f, 0f, 0, (int) shell.born(), limb);
                GunFx.paint(collector, pose, camera, level, "pulse_heat", head, axis, 0xFFFFFF,
                        1.25f * near(head, eye, 6.0), 1.0f, 0f, 12f, 4, (int) shell.born() + 7, limb);
            } else {
                // The burst, fading over ten ticks.
                float fold = (float) ((age - shell.flight()) / 10.0);
                GunFx.paint(collector, pose, camera, level, "pulse_hit", shell.to(), axis.scale(-1.0), SLAG,
                        2.5f * shell.radius() * 1.1f * near(shell.to(), eye, 20.0), 1.0f - fold * fold, 0f,
                        12.0f * (0.4f + 0.6f * fold), 4, (int) shell.born() + 5, limb);
                // A bubble growing out of the blast point.
                GunFx.paint(collector, pose, camera, level, "pulse_shield", shell.to(), new Vec3(0.0, 1.0, 0.0),
                        SLAG, 2.5f * shell.radius() * 0.5f * (0.4f + 0.6f * Math.min(1.0f, fold * 2.0f))
                        * near(shell.to(), eye, 6.0), 1.0f - fold, 0f, 12f, 4, (int) shell.born() + 6, limb);
            }
            if (age < 2.5) {
                ShipEntity owner = shell.ship().get();
                Vec3 from = owner != null && owner.isAlive()
                        ? ShipGuns.hardpoint(owner, shell.hard(), partial) : shell.from();
                // The muzzle flash.
                GunFx.paint(collector, pose, camera, level, "pulse_muzzle", from, axis.scale(3.0), SLAG,
                        1.6f * near(from, eye, 6.0), (float) (1.0 - age / 2.5), 8f, 0f, 0, (int) shell.born() + 6, limb);
            }
        }

        // Flares: a flickering ember and its trail, skipped right at the eye.
        for (Flare flare : FLARES) {
            double age = time - flare.born();
            if (age < 0.0 || age >= FLARE_LIFE) {
                continue;
            }
            Vec3 head = flare.at(time);
            float fade = (float) (1.0 - age / FLARE_LIFE);
            float flicker = 0.75f + 0.25f * Mth.sin((float) (time * 2.7 + flare.seed() * 1.3));
            // Flares within 3 units of the eye are skipped entirely.
            if (head.distanceToSqr(eye) > 9.0) {
                GunFx.ember(collector, pose, camera, head, FLARE, 0.45f + 0.35f * fade, flicker * (0.4f + 0.6f * fade),
                        flare.seed(), limb);
                Vec3 streak = flare.velocity(time).scale(-6.0);
                // No trail once the flare has all but stopped.
                if (streak.lengthSqr() > 0.25) {
                    GunFx.wake(collector, pose, camera, head, streak, FLARE, 0.8f * fade, flare.seed(), limb);
                }
            }
        }

        // Bubbles: anchored to the live raider; pierced ones are paler and fainter.
        for (Bubble bubble : BUBBLES) {
            double age = time - bubble.born();
            RaiderEntity raider = bubble.raider().get();
            // A bubble whose raider has been collected is not drawn.
            if (age < 0.0 || age >= bubble.life() || raider == null) {
                continue;
            }
            // Despite the name, this grows from 0 to 1 over the bubble's life.
            float fade = (float) (age / bubble.life());
            Vec3 hull = raider.at(time);
            GunFx.paint(collector, pose, camera, level, "pulse_shield", hull, new Vec3(0.0, 1.0, 0.0),
                    bubble.pierced() ? 0xFFFFFF : VOID, 2.5f * (float) raider.reach()
                            * 0.62f * near(hull, eye, 3.0), (bubble.pierced() ? 0.6f : 1.0f) * (1.0f - fade),
                    0f, 12f * (0.6f + 0.4f * fade), 4, raider.getId(), limb);
        }

        // Sky foes: a blinking ember head, its flame, and a thread to whatever it is chasing.
        for (Foe foe : FOES.values()) {
            Vec3 head = foe.shown(partial);
            // Foes within 3 units of the eye are not drawn.
            if (head.distanceToSqr(eye) < 9.0) {
                continue;
            }
            // Flips every three ticks; adding the serial puts neighbouring foes out of step with
            // each other.
            boolean bright = ((long) time / 3L + foe.serial) % 2L == 0L;
            GunFx.ember(collector, pose, camera, head, bright ? 0xFFFFFF : FOE, 1.2f, 1.0f, foe.serial, limb);
            GunFx.flame(collector, pose, camera, head, foe.heading.scale(-5.0), FOE, 1.3f, 1.0f, foe.serial + 1,
                    limb);
            Vec3 goal = foe.decoy;
            if (goal == null) {
                Entity aim = level.getEntity(foe.target);
                if (aim != null) {
                    goal = middle(aim, partial);
                }
            }
            if (goal != null) {
                GunFx.thread(collector, pose, camera, head, goal.subtract(head),
                        foe.decoy != null ? FLARE : FOE, 0.35f, foe.serial + 2, limb);
            }
        }
    }

    /** A fade with distance from the eye: 0 at the eye, 1 from {@code within} onward. */
    private static float near(Vec3 at, Vec3 eye, double within) {
        // With within 6, a point 3 units from the eye gives 0.5. Effects fade out as they reach
        // the camera.
        return (float) Mth.clamp(at.distanceTo(eye) / within, 0.0, 1.0);
    }

    /* ---------------------------------------------------------------------- the feed */

    /**
     * Steps foes on the game clock, expires old effects and hands stars, embers and lights to the
     * stage.
     */
    private static void feed(Stage.Frame frame) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        double time = frame.time;
        // Foes step on whole game ticks, while the other effects below age on the frame's time.
        long tick = level.getGameTime();

        // A foe whose end never arrived must not hang forever: 240 ticks from its launch, either
        // way (left from a world whose clock was ahead), it is presumed gone.
        FOES.values().removeIf(gone -> Math.abs(tick - gone.born) > 240.0);

        // Sky foes: one step per game tick, steering toward the decoy or the target.
        for (Foe foe : FOES.values()) {
            // Catches up every tick missed since the last frame, so motion stays on the game clock
            // however slowly frames arrive. Each step is 2 units along the heading, using the
            // server's steering law.
            while (foe.stepped < tick) {
                foe.stepped++;
                Vec3 goal = foe.decoy;
                if (goal == null) {
                    Entity aim = level.getEntity(foe.target);
                    if (aim != null) {
                        goal = middle(aim, 1.0f);
                    }
                }
                if (goal != null) {
                    foe.heading = Torpedoes.steer(foe.heading, goal.subtract(foe.at));
                }
                // prev must be saved before moving at, or shown() would have nothing to
                // interpolate from.
                foe.prev = foe.at;
                foe.at = foe.at.add(foe.heading.scale(2.0));
                if (Quality.cue(RANDOM)) {
                    level.addParticle(new BossParticle(BossParticle.Kind.FUME, 0x3A3438, 0.9f),
                            foe.prev.x, foe.prev.y, foe.prev.z, 0.0, 0.0, 0.0);
                }
            }
        }

        // Each foe blinks between white and warhead red every three ticks.
        for (Foe foe : FOES.values()) {
            Vec3 head = foe.shown(frame.partial);
            boolean bright = ((long) time / 3L + foe.serial) % 2L == 0L;
            frame.star(new Stage.Star(head, bright ? 0xFFFFFF : FOE, bright ? 1.4f : 2.6f, 0.9f));
        }

        // Expires a tick after submit stops drawing, so the last frame is never cut off.
        LANCES.removeIf(lance -> time - lance.born() > LANCE_LIFE + 1.0);
        // Also drops bubbles whose raider has been collected.
        BUBBLES.removeIf(bubble -> time - bubble.born() > bubble.life() + 1.0 || bubble.raider().get() == null);
        boolean glows = Quality.glow();
        for (Lance lance : LANCES) {
            double age = time - lance.born();
            // Hit lances leave a star at the impact that fades out over four ticks.
            if (age >= 0.0 && age < 4.0 && lance.hit()) {
                frame.star(new Stage.Star(lance.to(), 0xFFFFFF, 3.0f, (float) (1.0 - age / 4.0)));
                frame.star(new Stage.Star(lance.to(), lance.colour(), 7.0f, (float) (1.0 - age / 4.0)));
            }
        }

        // Walks backward so removing by index does not skip the next shell.
        for (int i = SHELLS.size() - 1; i >= 0; i--) {
            Shell shell = SHELLS.get(i);
            double age = time - shell.born();
            // Kept two ticks past the ten-tick burst that submit paints, so the shell outlives its
            // drawing.
            if (age > shell.flight() + 12.0) {
                SHELLS.remove(i);
                continue;
            }
            // The one-element array is the only mutable part of the record, so the burst fires
            // exactly once per shell however many frames pass.
            if (age >= shell.flight() && !shell.burst()[0]) {
                shell.burst()[0] = true;
                burst(level, shell, time);
            }
            // Stars, embers and light last eight ticks after the burst, while submit paints the
            // burst for ten.
            if (age >= shell.flight() && age < shell.flight() + 8.0) {
                float fade = (float) (1.0 - (age - shell.flight()) / 8.0);
                frame.star(new Stage.Star(shell.to(), 0xFFFFFF, shell.radius() * 1.2f, fade * fade));
                frame.star(new Stage.Star(shell.to(), SLAG, shell.radius() * 2.6f, fade));
                frame.embers(new Stage.Embers(shell.to(), "spark", SLAG, 0xFFE0A0, Quality.cues(16),
                        shell.radius() * (1.0f + (1.0f - fade)), shell.radius(), 0.02f, 0.32f, fade,
                        (int) shell.born()));
                if (glows) {
                    frame.light(new Stage.Light(shell.to(), shell.radius() * 2.5f, SLAG, 0.8f * fade));
                }
            }
        }

        for (int i = FLARES.size() - 1; i >= 0; i--) {
            Flare flare = FLARES.get(i);
            double age = time - flare.born();
            if (age > FLARE_LIFE + 1.0) {
                FLARES.remove(i);
                continue;
            }
            // Flares of a later pair are already listed but not yet born.
            if (age < 0.0) {
                continue;
            }
            float fade = (float) (1.0 - age / FLARE_LIFE);
            Vec3 at = flare.at(time);
            frame.star(new Stage.Star(at, FLARE, 1.1f + 0.8f * fade, 0.7f * fade));
            // The light lasts only the first 30 ticks of a flare's 60.
            if (glows && age < 30.0) {
                frame.light(new Stage.Light(at, 5.0f, FLARE, 0.5f * fade));
            }
            // Sparks come at most every third tick, offset by seed so flares do not spark
            // together, and stop ten ticks before the flare expires.
            if ((tick + flare.seed()) % 3 == 0 && Quality.cue(RANDOM) && age < 50.0) {
                level.addParticle(new BossParticle(BossParticle.Kind.SPARK,
                        RANDOM.nextBoolean() ? 0xFFFFFF : FLARE, 0.7f), at.x, at.y, at.z,
                        RANDOM.nextGaussian() * 0.05, -0.02, RANDOM.nextGaussian() * 0.05);
            }
        }
    }

    /** A shell opens: a ring first, then the flak, the smoke and the sound. */
    private static void burst(ClientLevel level, Shell shell, double time) {
        Vec3 at = shell.to();
        float radius = shell.radius();
        level.addParticle(new BossParticle(BossParticle.Kind.RING, SLAG, radius * 0.9f), at.x, at.y, at.z,
                0.0, 0.0, 0.0);
        for (int i = 0; i < Quality.particles(16); i++) {
            Vec3 scatter = new Vec3(RANDOM.nextGaussian(), RANDOM.nextGaussian(), RANDOM.nextGaussian())
                    .normalize().scale(radius * 0.12);
            level.addParticle(new BossParticle(
                    i % 3 == 0 ? BossParticle.Kind.MOLTEN_DROP : (i % 3 == 1 ? BossParticle.Kind.CINDER : BossParticle.Kind.ASH),
                    i % 3 == 2 ? 0x5A4A44 : SLAG, 1.0f + RANDOM.nextFloat() * 0.6f),
                    at.x, at.y, at.z, scatter.x, scatter.y, scatter.z);
        }
        for (int i = 0; i < Quality.cues(4); i++) {
            level.addParticle(new BossParticle(BossParticle.Kind.FUME, 0x2E2624, radius * 0.8f), at.x, at.y, at.z,
                    RANDOM.nextGaussian() * 0.06, RANDOM.nextGaussian() * 0.06, RANDOM.nextGaussian() * 0.06);
        }
        WeaponSounds.local(level, at, SoundSource.NEUTRAL, WeaponSounds.FLAK_BURST, 1.5f, 1.0f);
    }

    /** The torpedo warning bell for {@code vessel}, rung from the tick. */
    static void warn(ShipEntity vessel, long tick) {
        float eta = eta(vessel);
        // eta() returns -1 when no undecoyed foe is after this vessel.
        if (eta < 0.0f) {
            return;
        }
        // The bell rings faster and higher as the nearest foe closes.
        if (tick % (eta < 1.0f ? 4 : (eta < 2.5f ? 8 : 16)) == 0) {
            WeaponSounds.local(vessel.level(), vessel.position(), SoundSource.HOSTILE,
                    WeaponSounds.TORPEDO_WARN, 1.0f, eta < 1.0f ? 1.25f : 1.0f);
        }
    }

    /** What is live, for the readout. */
    public static String state() {
        return "lances=" + LANCES.size() + " shells=" + SHELLS.size() + " flares=" + FLARES.size()
                + " bubbles=" + BUBBLES.size() + " foes=" + FOES.size()
                + " ark ghost: " + ArkFx.ghostState + " " + HullCollide.state();
    }
}
