package me.welbevik.unbound.creature.boss;

import me.welbevik.unbound.registry.ModEntities;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Beam entity whose aim reaches clients as keyframes: start, relative end and bend, plus per-tick
 * motion. Between keyings each client extrapolates from the last keyframe. It has no physics,
 * gravity, damage, collision or saved state.
 */
public final class BossBeam extends Entity {

    /** How far the start may stray from the keyframe's prediction before a new keying is sent. */
    private static final double START_SLACK = 0.1;
    /** How far the end or bend may stray from the keyframe's prediction before a new keying is sent. */
    private static final double END_SLACK = 0.2;
    /**
     * A keying is forced once the last one is 40 game ticks old, so extrapolation error stays
     * bounded even when every aim matches the prediction.
     */
    private static final int KEY_AGE = 40;

    /** Beam endpoint, relative to this entity's position. */
    private static final EntityDataAccessor<Vector3fc> END =
            SynchedEntityData.defineId(BossBeam.class, EntityDataSerializers.VECTOR3);
    /** Bend point, relative to this entity's position. Lerps like the end. */
    private static final EntityDataAccessor<Vector3fc> BEND =
            SynchedEntityData.defineId(BossBeam.class, EntityDataSerializers.VECTOR3);
    /** Which look the beam is drawn with. */
    private static final EntityDataAccessor<String> LOOK =
            SynchedEntityData.defineId(BossBeam.class, EntityDataSerializers.STRING);
    /**
     * 24-bit RGB; every setter masks off the top byte.
     */
    private static final EntityDataAccessor<Integer> COLOR =
            SynchedEntityData.defineId(BossBeam.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> WIDTH =
            SynchedEntityData.defineId(BossBeam.class, EntityDataSerializers.FLOAT);
    /** Target firing intensity, 0–1; the client eases toward it. */
    private static final EntityDataAccessor<Float> POWER =
            SynchedEntityData.defineId(BossBeam.class, EntityDataSerializers.FLOAT);
    /**
     * Stored as a byte, so only the low eight bits of the flags argument survive.
     */
    private static final EntityDataAccessor<Byte> FLAGS =
            SynchedEntityData.defineId(BossBeam.class, EntityDataSerializers.BYTE);
    /** End motion per tick at the last keying, used to extrapolate the end between keyings. */
    private static final EntityDataAccessor<Vector3fc> DRIFT =
            SynchedEntityData.defineId(BossBeam.class, EntityDataSerializers.VECTOR3);
    /** Bend-point motion, tracked alongside the end so an arc eases the same way. */
    private static final EntityDataAccessor<Vector3fc> BEND_DRIFT =
            SynchedEntityData.defineId(BossBeam.class, EntityDataSerializers.VECTOR3);
    /** How fast the beam's origin is moving, per tick. */
    private static final EntityDataAccessor<Vector3fc> GLIDE =
            SynchedEntityData.defineId(BossBeam.class, EntityDataSerializers.VECTOR3);
    /** Server tick of the last keying — together with GLIDE this lets a client extrapolate
     *  the aim, so a keying is worth sending only when reality has diverged from it. */
    private static final EntityDataAccessor<Integer> KEY =
            SynchedEntityData.defineId(BossBeam.class, EntityDataSerializers.INT);

    /**
     * Bits of FLAGS. Only CHARGING and BENT force a keying when they change; the others sync on
     * their own.
     */
    public static final int BLOCKED = 0x1;
    public static final int HIT = 0x2;
    public static final int CHARGING = 0x4;
    /** Set when the beam was aimed through a bend point; see {@link #BEND}. */
    public static final int BENT = 0x8;
    public static final int NO_ORIGIN = 0x10;

    /** Flags whose change always forces a fresh keying. */
    private static final int SHAPE = CHARGING | BENT;

    public static final int FADE = 5;
    /** Ticks a beam lives after its last aim before it starts fading. */
    private static final int FORGOTTEN = 8;
    private static final double VISIBLE = 160.0;

    private int life = FORGOTTEN;
    /** Set by {@link #fade} and never cleared; a fading beam ignores aim, hold and strength. */
    private boolean fading;

    /** A beam that exists only on this side and runs its own lifetime clock here. */
    private boolean local;
    /**
     * Long.MIN_VALUE means never keyed, so the first aim always keys.
     */
    private long keyTime = Long.MIN_VALUE;
    private Vec3 keyStart = Vec3.ZERO;
    private final Vector3f keyEnd = new Vector3f();
    private final Vector3f keyBend = new Vector3f();
    private final Vector3f keyDrift = new Vector3f();
    private final Vector3f keyBendDrift = new Vector3f();
    private final Vector3f keyGlide = new Vector3f();
    /**
     * Long.MIN_VALUE means never aimed, so the first keying is never treated as steady.
     */
    private long aimedAt = Long.MIN_VALUE;
    private Vec3 lastStart = Vec3.ZERO;
    private final Vector3f lastEnd = new Vector3f();
    private final Vector3f lastBend = new Vector3f();

    /** Client ticks spent with {@link #CHARGING} set. 0 means it never charged. */
    private int charged;
    /** Client ticks since the beam first stopped charging. */
    private int fired;
    private boolean firing;

    /** What this client last received, plus a correction offset that eases out the jump
     *  between one keyframe's prediction and the next. */
    private int seenKey;
    private int seenFlags;
    private boolean keyed;
    private Vec3 seenStart = Vec3.ZERO;
    private final Vector3f seenEnd = new Vector3f();
    private final Vector3f seenBend = new Vector3f();
    private final Vector3f seenDrift = new Vector3f();
    private final Vector3f seenBendDrift = new Vector3f();
    private final Vector3f seenGlide = new Vector3f();
    private Vec3 fixStart = Vec3.ZERO;
    private final Vector3f fixEnd = new Vector3f();
    private final Vector3f fixBend = new Vector3f();

    // Previous and current values per client tick, lerped by the partial tick when drawn.
    private @org.jspecify.annotations.Nullable Vec3 startBefore, startNow;
    private final Vector3f endBefore = new Vector3f(), endNow = new Vector3f();
    private final Vector3f bendBefore = new Vector3f(), bendNow = new Vector3f();
    /** Power is eased and lerped the same way. */
    private float powerBefore, powerNow;

    public BossBeam(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Create one, not yet aimed. */
    public static BossBeam spawn(ServerLevel level, Vec3 at, String look, int color, float width) {
        BossBeam beam = new BossBeam(ModEntities.BOSS_BEAM.get(), level);
        beam.setPos(at.x, at.y, at.z);
        beam.entityData.set(LOOK, look);
        beam.entityData.set(COLOR, color & 0xFFFFFF);
        beam.entityData.set(WIDTH, width);
        level.addFreshEntity(beam);
        return beam;
    }

    /** A beam that is not added to the level, aimed and held in place. */
    public static BossBeam local(Level level, Vec3 at, Vec3 end, String look, int color, float width, int life, int flags) {
        BossBeam beam = new BossBeam(ModEntities.BOSS_BEAM.get(), level);
        beam.local = true;
        beam.setPos(at.x, at.y, at.z);
        // The previous position then matches the spawn point, so nothing lerps in from the default
        // position.
        beam.setOldPosAndRot();
        beam.entityData.set(LOOK, look);
        beam.entityData.set(COLOR, color & 0xFFFFFF);
        beam.entityData.set(WIDTH, width);
        beam.aim(at, null, end, flags);
        // Must follow aim, which resets life to FORGOTTEN; otherwise the requested lifetime would
        // be lost.
        beam.hold(life);
        return beam;
    }

    /** Spawn, aim and hold a beam in one call. */
    public static BossBeam strike(ServerLevel level, Vec3 at, Vec3 end, String look, int color, float width, int life, int flags) {
        BossBeam beam = spawn(level, at, look, color, width);
        beam.aim(at, null, end, flags);
        // Same order as in local: hold after aim.
        beam.hold(life);
        return beam;
    }

    /** How many ticks this beam lives before fading out; at least one. */
    public void hold(int gameTicks) {
        // Ignored while fading, so fade's short countdown can't be extended.
        if (!fading) life = Math.max(1, gameTicks);
    }

    /** Aim it from {@code at} to {@code end}, optionally through {@code bend}. A new keying is
     *  sent only when the last one no longer predicts this aim. */
    public void aim(Vec3 at, @org.jspecify.annotations.Nullable Vec3 bend, Vec3 end, int flags) {
        if (fading) return;

        long now = level().getGameTime();
        Vector3f aimedEnd = new Vector3f((float) (end.x - at.x), (float) (end.y - at.y), (float) (end.z - at.z));
        // Without a bend, the last keyed bend is reused and the bend miss check is skipped, so
        // BEND keeps its old value.
        Vector3f aimedBend = bend == null
                ? new Vector3f(keyBend)
                : new Vector3f((float) (bend.x - at.x), (float) (bend.y - at.y), (float) (bend.z - at.z));
        // The caller's BENT bit is ignored. BENT is set exactly when a bend point is given, and
        // since it is in SHAPE, adding or dropping a bend always keys.
        byte newFlags = (byte) ((flags & ~BENT) | (bend != null ? BENT : 0));

        // Skip the keying while the last keyframe still describes the change.
        int oldFlags = entityData.get(FLAGS);
        boolean key = keyTime == Long.MIN_VALUE
                || ((newFlags ^ oldFlags) & SHAPE) != 0
                || now - keyTime >= KEY_AGE
                || now < keyTime; // game time went backwards

        if (!key) {
            float elapsed = now - keyTime;
            Vec3 extrapolated = keyStart.add(keyGlide.x() * elapsed, keyGlide.y() * elapsed, keyGlide.z() * elapsed);
            // Compare the new aim against where the last keyframe extrapolates to.
            key = extrapolated.distanceToSqr(at) > START_SLACK * START_SLACK
                    || miss(extrapolated, keyEnd, keyDrift, elapsed, at, aimedEnd) > END_SLACK * END_SLACK
                    || (bend != null && miss(extrapolated, keyBend, keyBendDrift, elapsed, at, aimedBend) > END_SLACK * END_SLACK);
        }

        if (key) {
            // Carry the last tick's motion into the keyframe, but only when this aim
            // continues the previous tick's aim of the same shape.
            boolean steady = aimedAt == now - 1
                    && ((newFlags ^ oldFlags) & SHAPE) == 0
                    && lastStart.distanceToSqr(at) < 4
                    && lastEnd.distanceSquared(aimedEnd) < 4;
            // The glide is the origin's one-tick step. For example, a start moving from (0,64,0)
            // to (0.5,64,0) gives (0.5,0,0).
            keyGlide.set(steady ? (float) (at.x - lastStart.x) : 0.0F,
                    steady ? (float) (at.y - lastStart.y) : 0.0F,
                    steady ? (float) (at.z - lastStart.z) : 0.0F);
            if (steady) {
                // The drift is measured on the end relative to the origin, so it excludes the
                // origin's own glide.
                aimedEnd.sub(lastEnd, keyDrift);
                aimedBend.sub(lastBend, keyBendDrift);
            } else {
                keyDrift.zero();
                keyBendDrift.zero();
            }

            keyTime = now;
            keyStart = at;
            keyEnd.set(aimedEnd);
            keyBend.set(aimedBend);
            // Move to the new origin before publishing the keyframe.
            if (position().distanceToSqr(at) > 1.0e-6) setPos(at.x, at.y, at.z);
            entityData.set(END, new Vector3f(aimedEnd));
            entityData.set(BEND, new Vector3f(aimedBend));
            entityData.set(DRIFT, new Vector3f(keyDrift));
            entityData.set(BEND_DRIFT, new Vector3f(keyBendDrift));
            entityData.set(GLIDE, new Vector3f(keyGlide));
            entityData.set(FLAGS, newFlags);
            entityData.set(KEY, (int) now); // last, after everything it covers
        } else if (newFlags != oldFlags) {
            // Non-shape bits such as BLOCKED, HIT and NO_ORIGIN update without a new keying.
            entityData.set(FLAGS, newFlags);
        }
        // Recorded on every aim, keyed or not, for the next tick's steady check.
        aimedAt = now;
        lastStart = at;
        lastEnd.set(aimedEnd);
        lastBend.set(aimedBend);

        // Every aim, keyed or not, refreshes the lifetime.
        life = FORGOTTEN;
    }

    /** Squared distance between the point a keyframe extrapolates to and the newly aimed point. */
    private static double miss(Vec3 startAt, Vector3fc keyEnd, Vector3fc keyDrift, float elapsed,
                               Vec3 newStart, Vector3fc newEnd) {
        // Compares absolute points: the extrapolated start plus the keyed end moved by drift,
        // against the new start plus the new end.
        double x = startAt.x + keyEnd.x() + keyDrift.x() * elapsed - (newStart.x + newEnd.x());
        double y = startAt.y + keyEnd.y() + keyDrift.y() * elapsed - (newStart.y + newEnd.y());
        double z = startAt.z + keyEnd.z() + keyDrift.z() * elapsed - (newStart.z + newEnd.z());
        return x * x + y * y + z * z;
    }

    /** Sets the target power, clamped to 0–1. */
    public void strength(float power) {
        if (fading) return;
        entityData.set(POWER, Math.max(0.0F, Math.min(1.0F, power)));
    }

    public void tint(int rgb) {
        entityData.set(COLOR, rgb & 0xFFFFFF);
    }

    /** Begin fading. Idempotent, and irreversible — a beam never comes back from it. */
    public void fade() {
        if (fading) return;
        fading = true;
        entityData.set(POWER, 0.0F);
        // After 6 more ticks of counting down, tick discards the beam.
        life = 6;
    }

    public boolean fading() {
        return fading;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(END, new Vector3f());
        builder.define(BEND, new Vector3f());
        builder.define(LOOK, "plain");
        builder.define(COLOR, 0xFFFFFF);
        builder.define(WIDTH, 1.0F);
        builder.define(POWER, 1.0F);
        builder.define(FLAGS, (byte) 0);
        builder.define(DRIFT, new Vector3f());
        builder.define(BEND_DRIFT, new Vector3f());
        builder.define(GLIDE, new Vector3f());
        builder.define(KEY, 0);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            follow();
            // Only local beams run their lifetime on the client.
            if (!local) return;
        }
        // A beam left unaimed for FORGOTTEN ticks starts fading, then is discarded 6 ticks later.
        if (--life <= 0) {
            if (fading) discard();
            else fade();
        }
    }

    // Client side, once per tick: adopt a new keyframe if one arrived, then advance the
    // extrapolated start, end, bend and power that the render lerps between.
    private void follow() {
        // KEY holds the game time cut to int, and it is compared against the client's game time
        // cut the same way.
        int key = entityData.get(KEY);
        Vector3fc end = entityData.get(END);
        Vector3fc bend = entityData.get(BEND);
        if (!keyed || key != seenKey) {
            // Keep what was being shown and ease out the difference to the new keyframe.
            int elapsed = Math.max(0, (int) level().getGameTime() - key);
            // This is where the previous keyframe would have put the start now. The new keyframe
            // is eased from that point.
            Vec3 was = keyed ? lead(seenStart, seenGlide, (int) level().getGameTime() - seenKey) : null;
            Vector3f wasEnd = keyed
                    ? new Vector3f(seenDrift).mul(Math.max(0, (int) level().getGameTime() - seenKey)).add(seenEnd) : null;
            Vector3f wasBend = keyed
                    ? new Vector3f(seenBendDrift).mul(Math.max(0, (int) level().getGameTime() - seenKey)).add(seenBend) : null;

            // Only ease between keyframes of the same shape.
            boolean jump = !keyed || ((flags() ^ seenFlags) & SHAPE) != 0 || startNow == null;

            keyed = true;
            seenKey = key;
            seenFlags = flags();
            seenStart = position();
            seenEnd.set(end);
            seenBend.set(bend);
            seenDrift.set(entityData.get(DRIFT));
            seenBendDrift.set(entityData.get(BEND_DRIFT));
            seenGlide.set(entityData.get(GLIDE));

            Vec3 now = lead(seenStart, seenGlide, elapsed);
            Vector3f nowEnd = new Vector3f(seenDrift).mul(elapsed).add(seenEnd);
            Vector3f nowBend = new Vector3f(seenBendDrift).mul(elapsed).add(seenBend);
            // Eases only when the old and new predictions are within 2 blocks (squared 4) of each
            // other; larger gaps snap.
            if (!jump && was != null
                    && was.distanceToSqr(now) < 4
                    && wasEnd.distanceSquared(nowEnd) < 4) {
                // The offset builds on any correction still decaying, so the shown beam continues
                // where it was.
                fixStart = fixStart.add(was.subtract(now));
                fixEnd.add(wasEnd).sub(nowEnd);
                fixBend.add(wasBend).sub(nowBend);
            } else {
                fixStart = Vec3.ZERO;
                fixEnd.zero();
                fixBend.zero();
            }
        }
        int elapsed = Math.max(0, (int) level().getGameTime() - seenKey);
        Vec3 at = lead(seenStart, seenGlide, elapsed).add(fixStart);
        Vector3f aim = new Vector3f(seenDrift).mul(elapsed).add(seenEnd).add(fixEnd);
        Vector3f bent = new Vector3f(seenBendDrift).mul(elapsed).add(seenBend).add(fixBend);
        // Halved each tick after being applied. An offset of 1.0 shows as 1.0, 0.5, 0.25 and so
        // on, so the first frame after a keyframe doesn't jump.
        fixStart = fixStart.scale(0.5);
        fixEnd.mul(0.5F);
        fixBend.mul(0.5F);

        float targetPower = entityData.get(POWER);
        // The first frame seeds both ends of the lerp, so nothing sweeps in from zero.
        if (startNow == null) {
            startNow = at;
            startBefore = at;
            endBefore.set(aim);
            endNow.set(aim);
            bendBefore.set(bent);
            bendNow.set(bent);
        } else {
            startBefore = startNow;
            startNow = at;
            endBefore.set(endNow);
            endNow.set(aim);
            bendBefore.set(bendNow);
            bendNow.set(bent);
        }

        // Power rises faster than it falls.
        powerBefore = powerNow;
        // Rises 0.34 per tick and falls 0.20. Going from 0 to 1 takes 3 ticks and going back down
        // takes 5. Because powerNow starts at 0, a new beam ramps in.
        powerNow = targetPower > powerNow
                ? Math.min(targetPower, powerNow + 0.34F)
                : Math.max(targetPower, powerNow - 0.20F);

        // Count ticks spent charging, and ticks since firing began.
        if ((flags() & CHARGING) != 0) charged++;
        else firing = true;
        if (firing) fired++;
    }

    private static Vec3 lead(Vec3 origin, Vector3fc glide, int ticks) {
        // Negative tick counts extrapolate as zero.
        int t = Math.max(0, ticks);
        return origin.add(glide.x() * t, glide.y() * t, glide.z() * t);
    }

    /** Game time of the last keying. */
    public long keyTime() {
        return keyTime;
    }

    public Vec3 aimedStart() {
        return lastStart;
    }

    public Vector3f aimedEnd() {
        return new Vector3f(lastEnd);
    }

    public Vec3 start(float partialTick) {
        // Until the first client tick has run, this falls back to the entity position.
        return startNow != null && startBefore != null
                ? startBefore.lerp(startNow, partialTick)
                : position();
    }

    public Vector3f end(float partialTick) {
        return new Vector3f(endBefore).lerp(endNow, partialTick);
    }

    public Vector3f bend(float partialTick) {
        return new Vector3f(bendBefore).lerp(bendNow, partialTick);
    }

    public float power(float partialTick) {
        return Mth.lerp(partialTick, powerBefore, powerNow);
    }

    /** Ticks spent charging — 0 if it never did, fractional mid-frame. */
    public float charge(float partialTick) {
        if (charged == 0) return 0.0F;
        // On the first counted tick this runs from 0 to 1 across the frame.
        return charged - 1 + partialTick;
    }

    /** Ticks spent firing, likewise fractional. */
    public float fired(float partialTick) {
        if (fired == 0) return 0.0F;
        return fired - 1 + partialTick;
    }

    public String look() {
        return entityData.get(LOOK);
    }

    public int color() {
        return entityData.get(COLOR);
    }

    public float width() {
        return entityData.get(WIDTH);
    }

    public int flags() {
        return entityData.get(FLAGS);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distanceSqr) {
        // 160 blocks, compared squared.
        return distanceSqr < VISIBLE * VISIBLE;
    }


    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean canUsePortal(boolean allowVehicles) {
        return false;
    }

    @Override
    public boolean isIgnoringBlockTriggers() {
        return true;
    }

    @Override
    protected MovementEmission getMovementEmission() {
        return MovementEmission.NONE;
    }

    /**
     * No beam state is written or read.
     */
    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }
}
