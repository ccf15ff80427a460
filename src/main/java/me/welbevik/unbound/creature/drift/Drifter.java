package me.welbevik.unbound.creature.drift;

import me.welbevik.unbound.creature.Ability;
import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.creature.CreatureKind;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.combat.Combat;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Swims a living creature. On the server it steers and moves the creature and
 * keeps it in a shoal; on the client it keeps the purely visual state: the bank
 * into turns, the offset toward a ship station, the trail, the mood flash.
 */
public final class Drifter {

    /** Mood ids. */
    public static final byte CALM = 0, ROAM = 1, DISPLAY = 2, ALARM = 3,
            ESCORT = 4, HUNT = 5, CLING = 6, SPENT = 7;

    /** Entity event ids. */
    public static final byte GLANCE = 91, SHED = 92;

    /** Beyond this distance from every player an unpersisted creature is discarded. */
    private static final double GONE = 208.0;

    private final Creature creature;

    /** Id of the shoal this creature swims with, or -1 until it has one. */
    int shoal = -1;

    /** Ticks of charging left. */
    int charge;
    /** Ticks of recovery still owed. */
    int rest;
    /** Ticks of biting left. */
    int bite;

    @Nullable Vec3 grip;

    // --- Server intent. -----------------------------------------------------

    private boolean driven;
    private @Nullable Vec3 goal;
    private Vec3 pace = Vec3.ZERO;
    private double top = 0.2;
    private @Nullable Vec3 face;
    private double agility = 0.12;

    /** How hard the creature is drawn toward its goal. */
    private double pull = 0.14;

    private int stuck;

    // --- Visual state, client side. -----------------------------------------

    private float bank, bankOld;
    private float yawOld = Float.NaN;
    private byte moodOld;
    private int flash;
    private int burstOld = -1;
    private int wave;

    /** Ticks left of the display pose. */
    private int showing;

    /** Set when the show has just begun, so the pose can be started from zero. */
    private boolean restart;

    // --- Attached to a ship. ------------------------------------------------

    /** Number of trail points kept. */
    private static final int WAKE = 28;

    /** Ship speed at which the escort offset starts to blend in. */
    static final double SLOW = 0.4;

    /** Ship speed at which the escort offset is fully blended in. */
    private static final double FAST = 1.2;

    /** Radius searched for a ship to escort. */
    private static final double SEEK = 140.0;

    private int guest = -1;

    /** Default goal pull. */
    private static final double PULL = 0.14;

    private float blend;
    private double drag;
    private float lean, leanOld;

    // --- The trail, in absolute space so a shoal can move through it. -------

    private final double[] wake = new double[WAKE * 3];
    private int wakeCount;

    /** Length of the wave cue a cast puts out, in ticks. */
    public static final int WAVE = 12;

    public Drifter(Creature creature) {
        this.creature = creature;
    }

    // ---------------------------------------------------------------------
    // Server side
    // ---------------------------------------------------------------------

    /** Hand movement to an outside driver; the creature leaves its shoal. */
    public void drive() {
        driven = true;
        shoal = -2;
    }

    public boolean driven() {
        return driven;
    }

    /**
     * Set the creature's orders: {@code goal} is where it would like to be,
     * {@code pace} the velocity it would like to hold, {@code top} its speed
     * cap, {@code face} where to look and {@code agility} how quickly its
     * velocity follows. Uses the default goal pull.
     */
    void steer(@Nullable Vec3 goal, Vec3 pace, double top, @Nullable Vec3 face, double agility) {
        steer(goal, pace, top, face, agility, PULL);
    }

    void steer(@Nullable Vec3 goal, Vec3 pace, double top, @Nullable Vec3 face, double agility,
               double pull) {
        this.goal = goal;
        this.pace = pace;
        this.top = top;
        this.face = face;
        this.agility = agility;
        this.pull = pull;
    }

    /** Move and turn by our own hand, without gravity. */
    public void travel() {
        // Movement is server-side only, and a driven creature is moved by its driver, so neither
        // the client nor this method may move it here.
        if (creature.level().isClientSide() || driven) {
            return;
        }
        Vec3 velocity = creature.getDeltaMovement();
        // A dead creature keeps 94% of its velocity each tick. For example, 0.2 blocks/tick falls
        // to about 0.11 after ten ticks.
        if (!creature.isAlive()) {
            // Coast to a stop.
            Vec3 settling = velocity.scale(0.94);
            creature.setDeltaMovement(settling);
            // 1.0E-5 is a squared length, about 0.003 blocks per tick; anything slower is not
            // moved at all.
            if (settling.lengthSqr() > 1.0E-5) {
                creature.move(MoverType.SELF, settling);
            }
            return;
        }

        // Desired velocity: the pace plus a pull toward the goal, capped at the
        // top speed. The actual velocity eases toward it by the agility.
        Vec3 want = pace;
        if (goal != null) {
            // The pull is proportional to distance. A goal 5 blocks away at pull 0.14 asks for
            // 0.7, which the top speed then caps.
            want = want.add(goal.subtract(creature.position()).scale(pull));
        }
        double length = want.length();
        if (length > top) {
            want = want.scale(top / length);
        }
        // Each tick closes this fraction of the gap to the wanted velocity; at agility 0.12 about
        // 12% of the difference is made up.
        velocity = velocity.add(want.subtract(velocity).scale(agility));
        if (stuck > 0) {
            // Nudge up and sideways to get free of what we are stuck on.
            velocity = velocity
                    .add(0, 0.03, 0)
                    .add(Vec3.directionFromRotation(0, creature.getYRot() + 90).scale(0.02));
        }

        creature.setDeltaMovement(velocity);
        double moved = velocity.lengthSqr();
        if (moved > 1.0E-5) {
            creature.move(MoverType.SELF, velocity);
            if (creature.horizontalCollision || creature.verticalCollision) {
                // Stuck rises twice as fast as it falls and is capped at 40, so after long contact
                // the nudge lasts up to 40 clear ticks.
                stuck = Math.min(40, stuck + 2);
            } else {
                stuck = Math.max(0, stuck - 1);
            }
        }
        // Turning uses the velocity that was asked for, not the distance actually covered after
        // collisions.
        turn(velocity, Math.sqrt(moved));
    }

    private void turn(Vec3 velocity, double speed) {
        // An explicit facing wins. Otherwise the creature looks along its motion, but only above
        // 0.02 blocks/tick, so a near-still creature keeps its heading.
        Vec3 aim = face != null ? face : (speed > 0.02 ? velocity : null);
        boolean upright = creature.kind().drift() != null
                && creature.kind().drift().upright();
        if (aim != null) {
            double horizontal = Math.sqrt(aim.x * aim.x + aim.z * aim.z);
            // Moving almost straight up or down gives no usable yaw, so the current yaw is kept.
            if (horizontal > 1.0e-4) {
                // The minus 90 converts the atan2 angle into Minecraft's yaw, where 0 faces +Z.
                // Yaw turns at most 9 degrees per tick.
                float yaw = (float) (Mth.atan2(aim.z, aim.x) * Mth.RAD_TO_DEG) - 90.0F;
                creature.setYRot(Mth.approachDegrees(creature.getYRot(), yaw, 9.0F));
            }
            if (!upright) {
                // Minecraft pitch is negative when looking up, hence the sign. It is clamped to
                // ±80 and turns at most 6 degrees per tick.
                float pitch = (float) -(Mth.atan2(aim.y, horizontal) * Mth.RAD_TO_DEG);
                creature.setXRot(Mth.approachDegrees(creature.getXRot(),
                        Mth.clamp(pitch, -80.0F, 80.0F), 6.0F));
            }
        }
        if (upright) {
            // Tilt toward the direction of travel, scaled down at low speed.
            double horizontal = Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
            // The angle from vertical is 0 when rising straight up, 90 when moving level and up to
            // 180 when sinking. The clamp limits it to 110.
            float lean = speed < 0.01 ? 0.0F
                    : (float) (Mth.atan2(horizontal, velocity.y) * Mth.RAD_TO_DEG);
            float pitch = Mth.clamp(lean, 0.0F, 110.0F);
            // Full tilt is reached at 0.12 blocks/tick and scaled by 0.7, so level travel at speed
            // settles near 63 degrees.
            float depth = (float) Mth.clamp(speed / 0.12, 0.0, 1.0);
            creature.setXRot(Mth.approachDegrees(creature.getXRot(), pitch * depth * 0.7F, 4.0F));
        }
        creature.yBodyRot = creature.getYRot();
        creature.yHeadRot = creature.getYRot();
    }

    /**
     * Join or rejoin a shoal on the server; a creature whose shoal is gone is
     * discarded unless it is persistent or named. On the client, update the
     * visual state.
     */
    public void tick() {
        if (!(creature.level() instanceof ServerLevel level)) {
            tickClient();
            return;
        }
        if (driven) {
            return;
        }
        // Only a creature with no shoal yet gets here with a negative id, because a driven one,
        // marked -2, returns above.
        if (shoal < 0 && creature.isAlive()) {
            Shoals.of(level).adopt(level, creature);
        } else if (creature.isAlive() && (creature.tickCount + creature.getId()) % 20 == 0) {
            Shoal home = Shoals.of(level).byId(shoal);
            // The shoal may be gone, or may still exist but no longer own this creature; either
            // way it has no shoal.
            if (home == null || !home.owns(creature.getId())) {
                if (creature.isPersistenceRequired() || creature.hasCustomName()) {
                    // Keep it, in a shoal of its own.
                    Shoals.of(level).adopt(level, creature);
                } else {
                    creature.discard();
                }
            }
        }
        // Without a shoal there is nothing to charge, rest or bite for.
        if ((charge > 0 || rest > 0 || bite > 0)
                && Shoals.of(level).byId(shoal) == null) {
            charge = 0;
            rest = 0;
            bite = 0;
        }
    }

    // ---------------------------------------------------------------------
    // Client side
    // ---------------------------------------------------------------------

    private void tickClient() {
        bankOld = bank;
        float yaw = creature.getYRot();
        // The first client tick has no previous yaw and gives no turn. wrapDegrees keeps a turn
        // across ±180 small.
        float turn = Float.isNaN(yawOld) ? 0.0F : Mth.wrapDegrees(yaw - yawOld);
        yawOld = yaw;
        // Bank in proportion to the turn rate.
        bank = Mth.lerp(0.2F, bank, Mth.clamp(turn * 5.0F, -38.0F, 38.0F));

        byte now = creature.mood();
        if (now != moodOld) {
            if (now == DISPLAY || now == ALARM) {
                // 14 matches the divisor in flash(partial), so a fresh flash reads 1.
                flash = 14;
            }
            if (now == DISPLAY && creature.kind().drift() != null) {
                showing = creature.kind().drift().ticks("display");
                restart = true;
            }
            moodOld = now;
        }
        if (showing > 0) {
            showing--;
        }

        place(now);
        DriftFx.tick(creature, this);

        CreatureKind.Drift form = creature.kind().drift();
        if (form != null && form.trail() != null && form.trail().ribbon() > 0.0F) {
            // Every point moves back one slot; the oldest falls off the end and index 0 takes the
            // newest.
            System.arraycopy(wake, 0, wake, 3, wake.length - 3);
            Vec3 origin = DriftFx.point(creature, form.trail().x(), form.trail().y(), form.trail().z());
            wake[0] = origin.x;
            wake[1] = origin.y;
            wake[2] = origin.z;
            wakeCount = Math.min(WAKE, wakeCount + 1);
        }

        if (flash > 0) {
            flash--;
        }

        // A cast began: start the wave.
        int burst = creature.burst();
        // The first burst value seen only primes the comparison, so a creature arriving mid-cast
        // does not start a wave.
        if (burstOld >= 0 && burst != burstOld) {
            wave = WAVE;
            DriftFx.burst(creature);
        }
        burstOld = burst;
        if (wave > 0) {
            wave--;
        }

    }

    /**
     * Work out the render offset that moves the creature toward its station
     * beside a ship it escorts, or onto the hull it clings to, easing in and out.
     *
     * @param mood the creature's replicated mood
     */
    private void place(byte mood) {
        // During the first four ticks the blend snaps straight to its target instead of easing in.
        boolean first = creature.tickCount < 4;
        leanOld = lean;
        lean *= 0.85F;
        shiftOldX = shiftX;
        shiftOldY = shiftY;
        shiftOldZ = shiftZ;

        ShipEntity ship = (mood == ESCORT) ? guest() : null;
        Vec3 station = null;
        float target = 0.0F;
        if (ship != null) {
            Vec3 boat = new Vec3(ship.getX() - ship.xo, ship.getY() - ship.yo,
                    ship.getZ() - ship.zo);
            double speed = boat.length();
            // The escort offset scales with ship speed between SLOW and FAST. At 0.8 blocks/tick
            // target is 0.5.
            target = (float) Mth.clamp((speed - SLOW) / (FAST - SLOW), 0, 1);
            // A ship moving very fast leaves the school trailing further behind.
            drag = speed > 4.7 ? drag + (speed - 4.7) * 0.6 : drag * 0.9;

            // target > 0 means speed exceeds SLOW, so dividing by speed is safe.
            if (target > 0) {
                Vec3 aft = boat.scale(1.0 / speed);
                // Side is taken against the level horizon; fall back to a fixed
                // axis only if the ship is heading straight up or down.
                Vec3 across = aft.cross(new Vec3(0, 1, 0));
                Vec3 left = across.lengthSqr() >= 1.0E-4 ? across.normalize() : new Vec3(1, 0, 0);
                Vec3 above = left.cross(aft).normalize();

                // Slots pair up into ranks, one on each side, each rank further out.
                int slot = creature.slot();
                // Slots 0 and 1 form rank 0, 2 and 3 rank 1, and so on. Even slots take the
                // positive side.
                int rank = slot / 2;
                double sign = slot % 2 == 0 ? 1.0 : -1.0;
                double time = creature.tickCount + slot * 17.0;
                // For example, a ship 2 wide at rank 1 gives 1 + 2.8 + 3.9 + 0.5 = 8.2 blocks out,
                // swaying ±0.5.
                double side = ship.getBbWidth() * 0.5 + 2.8 + rank * 3.9 + rank * rank * 0.5
                        + Math.sin(time * 0.05) * 0.5;
                double heave = 1.0 + rank * 1.3 + ((slot * 5) % 3 - 1) * 0.5 + Math.sin(time * 0.07) * 0.5;
                // Along is measured along the ship's direction of travel, and the drag is
                // subtracted from it.
                double along = 14.0 + rank * 3.0;
                if (creature.kind().has(Ability.WEAVE)) {
                    // Sweep from side to side across the ship's path.
                    double weaving = creature.level().getGameTime() * 0.085 + rank * 1.25;
                    double reaching = ship.getBbWidth() * 0.5 + 6.0 + rank * 2.6;
                    side = Math.sin(weaving) * reaching;
                    heave = 1.6 + rank * 1.5 + sign * 0.9;
                    along = 12.0 + rank * 3.4 + Math.cos(weaving * 2) * 1.5;
                    // Only weaving creatures set a lean. Otherwise it decays by 15% per tick from
                    // whatever it held.
                    this.lean = (float) (Math.cos(weaving) * sign * 32.0);
                }

                station = ship.position()
                        .add(0, ship.getBbHeight() * 0.5, 0)
                        .add(left.scale(sign * side))
                        .add(aft.scale(along - drag))
                        .add(above.scale(heave));
            }
        }

        // Clinging puts the creature on a point of the hull.
        if (mood == CLING) {
            ShipEntity hull = guest();
            if (hull != null) {
                Vec3 grip = creature.kind().has(Ability.HITCH)
                        ? Shoal.hullSpot(hull, creature.slot(), 1.0F)
                        : Combat.perch(hull, creature.slot(), 1.0F);
                // The station is the body's centre, not its feet.
                station = grip.subtract(0, creature.getBbHeight() * 0.5, 0);
                target = 1.0F;
            }
        }

        // No station: fade the offset back out.
        if (station == null) {
            // The blend drops 0.05 per tick, one to zero in 20 ticks. The offset shrinks 10% per
            // tick and snaps to zero below a length of 0.01.
            blend = Math.max(0, blend - 0.05F);
            drag = 0;
            shiftX *= 0.9;
            shiftY *= 0.9;
            shiftZ *= 0.9;
            if (shiftX * shiftX + shiftY * shiftY + shiftZ * shiftZ < 1.0E-4) {
                shiftX = shiftY = shiftZ = 0;
                blend = 0;
            }
            return;
        }
        // Clinging eases in at 0.34 per tick, about three ticks. Escorting eases in at 0.07, about
        // fifteen.
        blend = first ? target : Mth.approach(blend, target, mood == CLING ? 0.34F : 0.07F);
        // Smoothstep: 0.25 becomes 0.156, 0.5 stays 0.5, and the ends stay at 0 and 1.
        float eased = blend * blend * (3 - 2 * blend);
        // The offset is recomputed from the current position each tick, so it keeps tracking the
        // station as both move.
        shiftX = (station.x - creature.getX()) * eased;
        shiftY = (station.y - creature.getY()) * eased;
        shiftZ = (station.z - creature.getZ()) * eased;
        // On the first ticks start the interpolation where the offset already is.
        if (first) {
            shiftOldX = shiftX;
            shiftOldY = shiftY;
            shiftOldZ = shiftZ;
        }
    }

    double shiftX, shiftY, shiftZ;
    double shiftOldX, shiftOldY, shiftOldZ;

    private @Nullable ShipEntity guest() {
        // The cached ship counts only while it is alive and carrying a passenger; otherwise a new
        // search is made.
        if (guest >= 0 && creature.level().getEntity(guest) instanceof ShipEntity s && s.isAlive() && s.isVehicle()) {
            return s;
        }
        guest = -1;
        // Search right away at first, after that only every tenth tick.
        if (creature.tickCount > 3 && (creature.tickCount + creature.getId()) % 10 != 0) {
            return null;
        }
        ShipEntity nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        // The search box is a cube inflated by SEEK; the nearest ship is then chosen by true
        // distance.
        for (ShipEntity candidate : creature.level().getEntitiesOfClass(ShipEntity.class,
                creature.getBoundingBox().inflate(SEEK), s -> s.isAlive() && s.isVehicle())) {
            double distance = candidate.distanceToSqr(creature);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = candidate;
            }
        }
        guest = nearest == null ? -1 : nearest.getId();
        return nearest;
    }

    // ---------------------------------------------------------------------
    // What the eye reads
    // ---------------------------------------------------------------------

    /** The render offset toward the creature's station, interpolated. */
    public Vec3 shift(float partial) {
        // A fully settled offset returns the shared zero vector without building a new one.
        if (shiftX == 0 && shiftOldX == 0 && shiftY == 0 && shiftOldY == 0 && shiftZ == 0 && shiftOldZ == 0) {
            return Vec3.ZERO;
        }
        return new Vec3(Mth.lerp(partial, shiftOldX, shiftX), Mth.lerp(partial, shiftOldY, shiftY),
                Mth.lerp(partial, shiftOldZ, shiftZ));
    }

    public float bank(float partial) {
        // The held lean only counts as far as the creature has blended into its station.
        return Mth.lerp(partial, bankOld, bank) + Mth.lerp(partial, leanOld, lean) * Mth.clamp(blend, 0, 1);
    }

    /** 0 to 1, 1 being freshly lit. */
    public float flash(float partial) {
        return flash <= 0 ? 0 : Mth.clamp((flash - partial) / 14.0F, 0, 1);
    }

    public boolean showing() {
        return showing > 0;
    }

    /**
     * The flag is cleared on read, so only the first caller after a show begins sees true.
     */
    public boolean restart() {
        boolean restart = this.restart;
        this.restart = false;
        return restart;
    }

    /** Points stored, newest first. */
    public int wakeCount() {
        return wakeCount;
    }

    /**
     * Point 0 is the newest. Only points below wakeCount() hold trail positions.
     */
    public double wake(int point, int axis) {
        return wake[point * 3 + axis];
    }

    /** Progress of the current wave from 0 to 1, or -1 when no wave runs. */
    public float wave(float partial) {
        // At wave = 12 and partial 0 this gives 0, and it reaches 1 as the wave runs out.
        return wave <= 0 ? -1 : Mth.clamp(1.0F - (wave - partial) / (float) WAVE, 0, 1);
    }

    /** Whether this creature's shoal is a swift one. */
    public boolean elusive(ServerLevel level) {
        Shoal home = Shoals.of(level).byId(shoal);
        return home != null && home.swift();
    }

    // ---------------------------------------------------------------------
    // Events, damage and death
    // ---------------------------------------------------------------------

    public void event(byte id) {
        if (id == GLANCE) {
            flash = 14;
            DriftFx.glance(creature);
        } else if (id == SHED) {
            DriftFx.shed(creature);
        }
    }

    /**
     * The source entity is null for damage with no causing entity, such as falls or the void.
     */
    public void hurt(ServerLevel level, DamageSource source) {
        Shoal home = Shoals.of(level).byId(shoal);
        if (home != null) {
            home.alarm(level, creature, source.getEntity());
        }
    }

    public void died(ServerLevel level) {
        Shoal home = Shoals.of(level).byId(shoal);
        if (home != null) {
            home.spill(level, creature);
            home.lost(creature.getId());
            if (creature.kind().has(Ability.POP)) {
                home.popped(level, creature);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Keeping the world quiet
    // ---------------------------------------------------------------------

    public void checkDespawn(ServerLevel level) {
        if (driven || creature.isPersistenceRequired()) {
            return;
        }
        // Checked every other second, staggered by id.
        if ((level.getGameTime() + creature.getId()) % 40 != 0) {
            return;
        }
        // A maximum distance of -1 means any distance, so only the squared GONE test (43,264) can
        // discard a creature while a player exists.
        Player watcher = level.getNearestPlayer(creature, -1);
        if (watcher == null || watcher.distanceToSqr(creature) > GONE * GONE) {
            creature.discard();
        }
    }

    public void shatter(ServerLevel level) {
        CreatureKind.Drift form = creature.kind().drift();
        // Without a trail the burst falls back to white motes.
        int color = form != null && form.trail() != null ? form.trail().color() : 0xFFFFFF;
        BossParticle.Kind kind = form != null && form.trail() != null
                ? BossParticle.Kind.byId(form.trail().particle()) : BossParticle.Kind.MOTE;
        double y = creature.getY() + creature.getBbHeight() * 0.5;
        double spread = creature.getBbWidth() * 0.35;
        level.sendParticles(new BossParticle(kind, color, 1.2F), creature.getX(), y, creature.getZ(),
                14, spread, spread * 0.6, spread, 0.05);
        level.sendParticles(new BossParticle(BossParticle.Kind.SPARK, color, 1.0F), creature.getX(), y,
                creature.getZ(), 6, spread, spread * 0.5, spread, 0.08);
    }

    /** The point this creature has been told to hold, if any. */
    public @Nullable Vec3 goal() {
        return goal;
    }

    /**
     * A riding player is represented by what it rides.
     */
    static Entity subject(Player player) {
        Entity mount = player.getVehicle();
        return mount != null ? mount : player;
    }
}
