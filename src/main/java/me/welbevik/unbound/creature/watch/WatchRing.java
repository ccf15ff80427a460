/*
 * Drives a hovering hostile mob through a four-phase attack cycle held in a synced byte: idle
 * (roam near its home or orbit a target), charge, fire a tracking beam, then cool while taking
 * boosted damage. customServerAiStep runs once per server tick. It validates the target, throttles
 * line-of-sight checks and dispatches to exactly one phase method. Phases switch through state(),
 * which zeroes stateTicks, and the client zeroes its own counter when the synced state arrives.
 * The BossBeam visual is held by the ring and is faded when firing ends, when a charge is aborted,
 * on death and on removal; the static helpers free, offPath and clear vet roaming waypoints.
 */
package me.welbevik.unbound.creature.watch;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;

import java.util.Optional;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.creature.HostileCreature;
import me.welbevik.unbound.creature.boss.BossBeam;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jspecify.annotations.Nullable;

/**
 * WATCH RING. A floating sentinel that circles its post, charges a beam at a target in sight and fires it for a short
 * window, then cools down, taking extra damage while cooling.
 */
public final class WatchRing extends HostileCreature {

    /**
     * Phase values stored in the synced STATE byte; the server dispatch treats any value other
     * than CHARGE, FIRE or COOL as idle.
     */
    public static final byte IDLE = 0;
    public static final byte CHARGE = 1;
    public static final byte FIRE = 2;
    public static final byte COOL = 3;

    /**
     * Phase lengths in ticks, compared against stateTicks, which restarts at zero on each phase
     * change; a full charge, fire and cool cycle takes 90 ticks.
     */
    public static final int CHARGE_TICKS = 20;
    public static final int FIRE_TICKS = 30;
    public static final int COOL_TICKS = 40;

    public static final int COLOR = 9236724;
    /** How far above its position the core sits. */
    private static final double CORE_LIFT = 1.0625;
    /**
     * SIGHT is the farthest range, in blocks, at which idle may begin a charge; LEASH caps how far
     * from home steer lets any goal sit.
     */
    public static final double SIGHT = 20.0;
    public static final double LEASH = 26.0;

    /**
     * Contact ticks between beam hits. The countdown starts at zero when firing begins, so the
     * first contact tick hurts, then every eleventh contact tick: over 30 ticks of steady contact,
     * hits land on ticks 1, 12 and 23.
     */
    private static final int SCORCH_EVERY = 10;
    /** Fraction of the remaining distance the beam aim moves toward the target each tick. */
    private static final double TRACK = 0.16;
    /**
     * Damage multiplier while cooling, applied in hurtServer: 8 incoming damage becomes 12.
     */
    private static final float EXPOSED = 1.5F;

    /**
     * Looked up at hit time; beamDamage falls back to plain mob attack damage when the registry
     * lacks this entry.
     */
    private static final ResourceKey<DamageType> BEAM = ResourceKey.create(Registries.DAMAGE_TYPE, ModCommon.id("watch_beam"));

    /**
     * Synced phase, so clients can read state() and reset their own stateTicks in
     * onSyncedDataUpdated.
     */
    private static final EntityDataAccessor<Byte> STATE =
            SynchedEntityData.defineId(WatchRing.class, EntityDataSerializers.BYTE);
    /**
     * Synced entity id of the current aim target, -1 when none; set when a charge starts and
     * cleared by idle, stop and the end of firing.
     */
    private static final EntityDataAccessor<Integer> AIMED =
            SynchedEntityData.defineId(WatchRing.class, EntityDataSerializers.INT);

    private static final RawAnimation IDLE_MOTION = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation MOVE_MOTION = RawAnimation.begin().thenLoop("move");
    private static final RawAnimation VOLLEY = RawAnimation.begin().thenPlay("attack");
    private static final RawAnimation COOLING = RawAnimation.begin().thenPlay("cool");
    private static final RawAnimation DYING = RawAnimation.begin().thenPlayAndHold("death");

    /**
     * home is the point the ring guards and is leashed to, set by guard or else to the position on
     * the first server tick; post is handed to WatchRings.fallen on death and stays Long.MIN_VALUE
     * unless guard sets it.
     */
    private @Nullable Vec3 home;
    private long post = Long.MIN_VALUE;
    /**
     * Current roaming goal and the ticks spent chasing it; idle picks a new one after 120 ticks,
     * on arriving within about 1.22 blocks (squared distance 1.5), or when there is none.
     */
    private @Nullable Vec3 waypoint;
    private int waypointAge;
    /**
     * Ticks in the current phase; the server advances it in customServerAiStep, the client in
     * tick.
     */
    private int stateTicks;
    /**
     * Cooldown before the first charge may begin, a random 30 to 69 ticks; it counts down only in
     * idle.
     */
    private int rest = 30 + (int) (Math.random() * 40);
    /**
     * sightCheck limits the line-of-sight test to every fifth tick with a target; seen holds the
     * last result and can be up to four ticks stale.
     */
    private int sightCheck;
    private boolean seen;
    /**
     * beam is the visual entity, null while no beam is shown; aim is the point it is pointed at,
     * eased toward the target while firing.
     */
    private @Nullable BossBeam beam;
    private @Nullable Vec3 aim;
    /**
     * scorch counts contact ticks until the next damage tick; lonely counts ticks since a player
     * was last seen within 72 blocks.
     */
    private int scorch;
    private int lonely;

    public WatchRing(EntityType<? extends Creature> type, Level level) {
        super(type, level);
        // Noclip flight without gravity; tick re-applies noPhysics each tick.
        noPhysics = true;
        setNoGravity(true);
    }

    /**
     * Calling this before the first server tick keeps customServerAiStep from defaulting home to
     * the current position.
     */
    public void guard(Vec3 home, long post) {
        this.home = home;
        this.post = post;
    }

    public byte state() {
        return entityData.get(STATE);
    }

    /** The entity the ring is aiming at, or null. */
    public @Nullable Entity aimed() {
        // Resolves the synced id against the current level, so it works on client and server; an
        // id whose entity is not loaded also yields null.
        int id = entityData.get(AIMED);
        return id < 0 ? null : level().getEntity(id);
    }

    public int stateTicks() {
        return stateTicks;
    }

    /**
     * Debug text with home rounded to whole blocks plus the straight-line distance to it, e.g.
     * home 10, 64, -3 at 2.5 blocks gives "10 64 -3 (2.5 away)".
     */
    public String postInfo() {
        if (home == null) return "-";
        return String.format("%.0f %.0f %.0f (%.1f away)", home.x, home.y, home.z, Math.sqrt(position().distanceToSqr(home)));
    }

    /**
     * Beam origin and particle centre for every effect: the position lifted by CORE_LIFT.
     */
    public Vec3 core() {
        return position().add(0, CORE_LIFT, 0);
    }

    @Override
    public void tick() {
        // Re-applied before the base tick so movement stays free of block collision.
        noPhysics = true;
        super.tick();
        // The client runs no AI step, so it advances stateTicks here to time phase visuals; the
        // synced state change zeroes it.
        if (level().isClientSide()) stateTicks++;
    }

    @Override
    public boolean canBreatheUnderwater() {
        return true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(STATE, IDLE);
        builder.define(AIMED, -1);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        // Keeps the client counter aligned with the server's: both restart at zero when the phase
        // changes.
        if (STATE.equals(accessor)) stateTicks = 0;
    }

    @Override
    protected void registerGoals() {
        // Retaliates against whatever hurts it, except that damage from other WatchRing instances
        // is ignored by this goal; otherwise it targets the nearest player it can see.
        targetSelector.addGoal(1, new HurtByTargetGoal(this, WatchRing.class));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // Every phase method reads the counter after this increment, so the first tick of a phase
        // sees 1.
        stateTicks++;
        if (home == null) home = position();
        // A target that fails fit is ignored this tick and cleared from the mob, so the target
        // goals can choose again.
        LivingEntity target = fit(getTarget()) ? getTarget() : null;
        if (target == null && getTarget() != null) setTarget(null);
        // The sight test runs every fifth tick only while a valid target exists; otherwise seen
        // keeps its old value, even after the target is lost.
        if (target != null && ++sightCheck >= 5) {
            sightCheck = 0;
            seen = hasLineOfSight(target);
        }
        // Exactly one phase runs per tick; a phase switched inside one takes effect on the next
        // tick.
        switch (state()) {
            case CHARGE -> charge(level, target);
            case FIRE -> fire(level, target);
            case COOL -> cool();
            default -> idle(level, target);
        }
        // Checked once a second: any player within 72 blocks resets the counter; after 600 ticks
        // with none the ring discards itself.
        if (++lonely % 20 == 0) {
            if (level.getNearestPlayer(this, 72) != null) {
                lonely = 0;
            } else if (lonely >= 600) {
                discard();
            }
        }
    }

    private boolean fit(@Nullable LivingEntity target) {
        // Qualifies only if alive and not a creative or spectator player and, once home is known,
        // within 26 blocks of home and 28 of the ring, compared as squares.
        return target != null && target.isAlive()
                && !(target instanceof Player player && (player.isCreative() || player.isSpectator()))
                && (home == null || target.position().distanceToSqr(home) < 26 * 26 && distanceToSqr(target) < 28 * 28);
    }

    private void idle(ServerLevel level, @Nullable LivingEntity target) {
        // Idle never aims, so any stale aim id is cleared every idle tick.
        entityData.set(AIMED, -1);
        if (rest > 0) rest--;
        if (target != null) {
            getLookControl().setLookAt(target, 30, 30);
            // Spotting and holding faces the threat. The sweep below is for wandering, not for being threatened.
            faceTo(target.getEyePosition());
            // Station point: out from the target's eyes along the horizontal line back to the
            // ring, at the current range clamped to 7..10 blocks, 2.5 blocks up, swayed sideways
            // up to 3 blocks by a sine of tickCount. A ring 15 blocks out settles at 10; one 4
            // blocks out backs off to 7.
            Vec3 eye = target.getEyePosition();
            Vec3 away = position().subtract(eye).multiply(1, 0, 1);
            // Straight above or below the eyes the horizontal offset is zero, so a fixed +X
            // direction stands in before normalising.
            if (away.lengthSqr() < 0.001) away = new Vec3(1, 0, 0);
            double range = Math.sqrt(distanceToSqr(target));
            Vec3 station = eye.add(away.normalize().scale(Mth.clamp(range, 7, 10)))
                    .add(0, 2.5, 0).add(new Vec3(-away.z, 0, away.x).normalize().scale(Mth.sin(tickCount * 0.05f) * 3));
            steer(level, station, 0.18);
            // A charge needs a recent clear sight, the rest cooldown spent and range within SIGHT;
            // the beam spawns now with both ends at the core, so it shows no length until firing.
            if (seen && rest <= 0 && range <= SIGHT) {
                begin(level, CHARGE);
                // First aim point, 0.35 below the eyes; charge refreshes it every tick.
                aim = target.getEyePosition().subtract(0, 0.35, 0);
                entityData.set(AIMED, target.getId());
                triggerAnim("attack", "attack");
                level.playSound(null, getX(), getY() + 1, getZ(), ModSounds.of("act.watch.aim"), SoundSource.HOSTILE, 1.0f, 1.7f);
                level.playSound(null, getX(), getY() + 1, getZ(), ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), SoundSource.HOSTILE, 0.9f, 1.3f);
                Vec3 core = core();
                beam = BossBeam.spawn(level, core, "watch", COLOR, 0.8f);
                beam.aim(core, null, core, 4);
                beam.hold(24);
            }
            // With a target present, roaming is skipped entirely.
            return;
        }
        // If roam returns null, waypoint stays null and a new search runs on the next tick.
        if (waypoint == null || ++waypointAge > 120 || position().distanceToSqr(waypoint) < 1.5) {
            waypoint = roam(level);
            waypointAge = 0;
        }
        if (waypoint != null) {
            steer(level, waypoint, 0.08);
            // Face the direction of travel while roaming.
            Vec3 heading = getDeltaMovement();
            if (heading.horizontalDistanceSqr() > 1.0E-4) faceTo(position().add(heading));
        }
    }

    private void charge(ServerLevel level, @Nullable LivingEntity target) {
        // Near-still hover: lift 0.02 gives a vertical bob of at most 0.001 per tick.
        hover(0.02);
        // Losing the target mid-charge aborts to idle through stop, which fades the beam and sets
        // a 20-tick rest.
        if (target == null) {
            stop(level);
            return;
        }
        // Warn the target while the beam charges.
        warn(target);
        faceTo(target.getEyePosition());
        // While charging, the aim follows the target exactly, so firing starts from where the
        // target was on the last charge tick.
        aim = target.getEyePosition().subtract(0, 0.35, 0);
        Vec3 core = core();
        if (beam != null && !beam.isRemoved()) beam.aim(core, null, core, 4);
        // Every fourth tick one spark appears up to 1.2 blocks from the core on each axis and
        // drifts toward it at 12 percent of its offset; a count of 0 makes the offsets act as
        // velocity.
        if (stateTicks % 4 == 0) {
            Vec3 spark = core.add((random.nextDouble() - 0.5) * 2.4, (random.nextDouble() - 0.5) * 2.4, (random.nextDouble() - 0.5) * 2.4);
            Vec3 flow = core.subtract(spark).scale(0.12);
            level.sendParticles(new BossParticle(BossParticle.Kind.SCRIPT, COLOR, 0.9f), spark.x, spark.y, spark.z, 0, flow.x, flow.y, flow.z, 1);
        }
        // Switches to FIRE with the damage countdown zeroed, so the first contact tick hurts.
        if (stateTicks >= CHARGE_TICKS) {
            begin(level, FIRE);
            scorch = 0;
            level.playSound(null, getX(), getY() + 1, getZ(), ModSounds.of("act.watch.fire"), SoundSource.HOSTILE, 1.2f, 1.9f);
            level.playSound(null, getX(), getY() + 1, getZ(), ModSounds.layer(SoundEvents.AMETHYST_CLUSTER_BREAK), SoundSource.HOSTILE, 1.0f, 1.5f);
            level.sendParticles(new BossParticle(BossParticle.Kind.RING, COLOR, 1.2f), core.x, core.y, core.z, 1, 0, 0, 0, 0);
        }
    }

    private void fire(ServerLevel level, @Nullable LivingEntity target) {
        // Lift 0 only damps velocity by 15 percent a tick, so the ring nearly holds still while
        // firing.
        hover(0);
        warn(target);
        Vec3 core = core();
        // TRACK closes 16 percent of the gap each tick: an aim 5 blocks off is 4.2 blocks off
        // after one tick. Without a target the aim freezes and the beam keeps firing at that last
        // point.
        if (target != null && aim != null) {
            // The aim eases toward the target's torso each tick, so a moving target can outrun it.
            Vec3 want = target.position().add(0, target.getBbHeight() * 0.55, 0);
            aim = aim.add(want.subtract(aim).scale(TRACK));
            faceTo(aim);
        }
        // Without an aim point there is nothing to fire at, so the ring returns to idle.
        if (aim == null) {
            stop(level);
            return;
        }
        Vec3 dir = aim.subtract(core);
        // A degenerate direction falls back to the look vector; the beam reach is a fixed 24
        // blocks.
        if (dir.lengthSqr() < 1.0E-4) dir = getLookAngle();
        Vec3 end = core.add(dir.normalize().scale(24.0));
        // Blocks cut the beam short first.
        HitResult world = level.clip(new ClipContext(core, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        Vec3 hit = world.getType() == HitResult.Type.BLOCK ? world.getLocation() : end;
        // Then the nearest living entity along the beam; anything in the way shields what stands behind it.
        LivingEntity struck = null;
        double nearest = Double.MAX_VALUE;
        // Candidates come from the box spanning core to hit, grown by 1. Each is tested by
        // clipping the segment against its own box grown by 0.25, and the entry point closest to
        // the core wins; other rings and spectators are skipped, so the beam passes through them.
        for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, new AABB(core, hit).inflate(1), candidate ->
                candidate != this && candidate.isAlive() && !(candidate instanceof WatchRing)
                        && !(candidate instanceof Player player && player.isSpectator()))) {
            Optional<Vec3> clipped = candidate.getBoundingBox().inflate(0.25).clip(core, hit);
            if (clipped.isPresent() && clipped.get().distanceToSqr(core) < nearest) {
                nearest = clipped.get().distanceToSqr(core);
                struck = candidate;
            }
        }
        // Mode passed to the beam visual: 0 for open air, 1 for a block end, 2 for an entity hit.
        int mode = world.getType() == HitResult.Type.BLOCK ? 1 : 0;
        if (struck != null) {
            // Shortens the beam to the struck entity: the square root of nearest is the distance
            // to its entry point.
            hit = core.add(hit.subtract(core).normalize().scale(Math.sqrt(nearest)));
            mode = 2;
            // Post-decrement: damage lands when the counter was already at or below zero, then
            // reloads it to SCORCH_EVERY.
            if (scorch-- <= 0) {
                scorch = SCORCH_EVERY;
                float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
                // Damage equals the ATTACK_DAMAGE attribute, with the custom beam source or its
                // fallback.
                struck.hurtServer(level, beamDamage(level), damage);
                // Against players the burst sits a little short of the hit point and is smaller.
                Vec3 mark = struck instanceof Player ? hit.add(core.subtract(hit).normalize().scale(1.5)) : hit;
                level.sendParticles(new BossParticle(BossParticle.Kind.SPARK, COLOR, struck instanceof Player ? 0.7f : 1.1f),
                        mark.x, mark.y, mark.z, struck instanceof Player ? 3 : 6, 0.2, 0.2, 0.2, 0.06);
                level.playSound(null, hit.x, hit.y, hit.z, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_HIT), SoundSource.HOSTILE, 0.8f, 1.8f);
            }
        } else if (mode == 1 && stateTicks % 3 == 0) {
            level.sendParticles(new BossParticle(BossParticle.Kind.SPARK, COLOR, 0.8f), hit.x, hit.y, hit.z, 2, 0.1, 0.1, 0.1, 0.06);
        }
        // Respawns the beam if it is gone, so the aim call below never sees null.
        if (beam == null || beam.isRemoved()) beam = BossBeam.spawn(level, core, "watch", COLOR, 0.8f);
        beam.aim(core, null, hit, mode);
        if (stateTicks % 8 == 0) {
            level.playSound(null, core.x, core.y, core.z, ModSounds.layer(SoundEvents.BEACON_AMBIENT), SoundSource.HOSTILE, 0.7f, 1.9f);
        }
        // Ending the volley fades the beam, starts COOL and clears the aim id so clients stop
        // showing a target.
        if (stateTicks >= FIRE_TICKS) {
            beam.fade();
            beam = null;
            begin(level, COOL);
            triggerAnim("attack", "cool");
            entityData.set(AIMED, -1);
            level.playSound(null, getX(), getY() + 1, getZ(), ModSounds.of("act.watch.rest"), SoundSource.HOSTILE, 0.8f, 1.6f);
            level.playSound(null, getX(), getY() + 1, getZ(), ModSounds.layer(SoundEvents.AMETHYST_BLOCK_CHIME), SoundSource.HOSTILE, 1.0f, 0.8f);
        }
    }

    /**
     * Only server players get the notice; other targets and null are skipped. Charge and fire call
     * this on every tick.
     */
    private static void warn(@Nullable LivingEntity target) {
        if (target instanceof ServerPlayer player) {
            Notice.hold(player, Notice.Kind.WARN, Component.translatable("message.unbound.watch_ring.aimed"));
        }
    }

    private DamageSource beamDamage(ServerLevel level) {
        // Builds a source attributed to the ring, or mob attack damage when the beam type is not
        // registered.
        return level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).get(BEAM)
                .map(entry -> new DamageSource(entry, this))
                .orElseGet(() -> damageSources().mobAttack(this));
    }

    private void cool() {
        // Cooling drifts down: horizontal speed decays 20 percent a tick, and vertical speed eases
        // 20 percent toward -0.06 while more than 1.6 blocks above the ground, or toward 0 nearer.
        // With no ground within 8 blocks, groundBelow reports 8 below, so it keeps sinking.
        double drop = groundBelow();
        Vec3 delta = getDeltaMovement();
        double sink = getY() - drop > 1.6 ? -0.06 : 0;
        setDeltaMovement(delta.x * 0.8, Mth.lerp(0.2, delta.y, sink), delta.z * 0.8);
        if (stateTicks >= COOL_TICKS) {
            state(IDLE);
            // Back to idle with a fresh rest of 20 to 49 ticks before the next charge.
            rest = 20 + random.nextInt(30);
        }
    }

    /**
     * Abort path for charge and fire: beam faded, aim cleared, idle with a 20-tick rest.
     */
    private void stop(ServerLevel level) {
        if (beam != null) {
            beam.fade();
            beam = null;
        }
        entityData.set(AIMED, -1);
        state(IDLE);
        rest = 20;
    }

    private void begin(ServerLevel level, byte target) {
        state(target);
    }

    /**
     * Setting the synced byte and zeroing the server counter together keeps phase timing on both
     * sides consistent.
     */
    private void state(byte target) {
        entityData.set(STATE, target);
        stateTicks = 0;
    }

    /**
     * Scans from the ring's own block down to 7 below and returns the top of the first block with
     * any collision shape; a ring at y 70.3 over stone at y 66 gets 67.
     */
    private double groundBelow() {
        BlockPos.MutableBlockPos probe = blockPosition().mutable();
        for (int i = 0; i < 8; i++) {
            if (!level().getBlockState(probe).getCollisionShape(level(), probe).isEmpty()) return probe.getY() + 1;
            probe.move(0, -1, 0);
        }
        return getY() - 8;
    }

    /** A free, open spot near home with a clear line from here, or null after six tries. */
    private @Nullable Vec3 roam(ServerLevel level) {
        // Each try takes a random bearing 4 to 9 blocks out and 2 to 6 blocks up from home, and
        // keeps the first spot that is loaded and open, not over a narrow walkway, and reachable
        // by a straight line one block above both ends.
        Vec3 anchor = home == null ? position() : home;
        for (int attempt = 0; attempt < 6; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double span = 4 + random.nextDouble() * 5;
            Vec3 candidate = anchor.add(Math.cos(angle) * span, 2 + random.nextDouble() * 4, Math.sin(angle) * span);
            if (free(level, candidate) && offPath(level, candidate)
                    && clear(level, position().add(0, 1, 0), candidate.add(0, 1, 0))) return candidate;
        }
        return null;
    }

    static boolean free(ServerLevel level, Vec3 point) {
        // Unloaded positions count as blocked; the tested box is 1.3 wide and 2.1 tall, standing
        // on the point.
        BlockPos pos = BlockPos.containing(point);
        if (!level.isLoaded(pos)) return false;
        return level.noCollision(new AABB(point.x - 0.65, point.y, point.z - 0.65, point.x + 0.65, point.y + 2.1, point.z + 0.65));
    }

    /**
     * Whether the point is not hovering over a narrow walkway. Within three blocks below, the first standable block
     * is the ground; solid but unstandable blocks or no ground at all pass. Otherwise the ground's neighbours must
     * mostly be standable at the same level, and none may have a step up or down beside it.
     */
    static boolean offPath(ServerLevel level, Vec3 point) {
        BlockPos center = BlockPos.containing(point);
        BlockPos support = null;
        for (int depth = 1; depth <= 3; depth++) {
            BlockPos below = center.below(depth);
            if (standable(level, below)) {
                support = below;
                break;
            }
            // Solid below but nothing to stand on: accepted.
            if (!level.getBlockState(below).getCollisionShape(level, below).isEmpty()) return true;
        }
        // Nothing standable and nothing solid within three blocks below also passes.
        if (support == null) return true;
        // Counts the eight neighbours of the ground block; five must be standable, so a flat
        // 1-wide bridge, with only its two along-path neighbours standable, fails.
        int floored = 0;
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                if (x == 0 && z == 0) continue;
                BlockPos side = support.offset(x, 0, z);
                if (standable(level, side)) {
                    floored++;
                    continue;
                }
                // A step up or down beside the ground marks a path or ledge.
                if (standable(level, side.above()) || standable(level, side.below())) return false;
            }
        }
        return floored >= 5;
    }

    private static boolean standable(ServerLevel level, BlockPos pos) {
        // Sturdy top face with two collision-free blocks above it, room for a player-sized body.
        return level.getBlockState(pos).isFaceSturdy(level, pos, Direction.UP)
                && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()
                && level.getBlockState(pos.above(2)).getCollisionShape(level, pos.above(2)).isEmpty();
    }

    static boolean clear(ServerLevel level, Vec3 from, Vec3 to) {
        // Only a block collider on the segment blocks it; fluids never do.
        return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()))
                .getType() != HitResult.Type.BLOCK;
    }

    private void steer(ServerLevel level, Vec3 goal, double accel) {
        Vec3 target = goal;
        // Goals beyond LEASH are pulled onto the LEASH sphere around home along the same bearing:
        // a goal 40 blocks out becomes one 26 blocks out.
        if (home != null && target.distanceToSqr(home) > LEASH * LEASH) {
            target = home.add(target.subtract(home).normalize().scale(LEASH));
        }
        // Stuck inside blocks: head back to just above home.
        if (stateTicks % 10 == 0 && !free(level, position()) && home != null) target = home.add(0, 3, 0);
        Vec3 toward = target.subtract(position());
        double distance = toward.length();
        // Desired speed is min(accel, a quarter of the distance), so the ring slows within 4 times
        // accel of the goal: accel 0.18 at 0.4 blocks gives 0.1. Velocity blends 12 percent toward
        // it each tick, and within 0.05 blocks the aim is zero.
        Vec3 desired = distance < 0.05 ? Vec3.ZERO : toward.scale(Math.min(accel, distance * 0.25) / distance);
        setDeltaMovement(getDeltaMovement().lerp(desired, 0.12));
    }

    private void hover(double lift) {
        Vec3 delta = getDeltaMovement().scale(0.85);
        // Damps velocity by 15 percent and adds a vertical bob of lift times 0.05, scaled by a
        // sine of tickCount.
        setDeltaMovement(delta.x, delta.y + Mth.sin(tickCount * 0.2f) * lift * 0.05, delta.z);
    }

    private void faceTo(Vec3 point) {
        Vec3 toward = point.subtract(position());
        // Turns toward the point by at most 12 degrees a tick, with body and head snapped to the
        // same yaw so the whole model faces it.
        float yaw = (float) (Mth.atan2(toward.z, toward.x) * 57.2957763671875) - 90;
        setYRot(Mth.approachDegrees(getYRot(), yaw, 12));
        yBodyRot = getYRot();
        yHeadRot = getYRot();
    }

    // Flight: moves by its own velocity, which is damped once it is dead.
    @Override
    public void travel(Vec3 speed) {
        // The speed argument is unused; steering and hovering set delta movement directly, and
        // noPhysics lets the move pass through blocks.
        move(MoverType.SELF, getDeltaMovement());
        if (!isAlive()) setDeltaMovement(getDeltaMovement().scale(0.5));
    }

    /**
     * Neither pushed by nor pushing other entities.
     */
    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void pushEntities() {
    }

    // Passes through blocks, so it never counts as stuck inside one.
    public boolean isInWall() {
        return false;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // While cooling, incoming damage is multiplied by EXPOSED before the base handling; white
        // sparks at the core mark a hit that landed.
        boolean hit = super.hurtServer(level, source, state() == COOL ? amount * EXPOSED : amount);
        if (hit && state() == COOL) {
            Vec3 core = core();
            level.sendParticles(new BossParticle(BossParticle.Kind.SPARK, 0xFFFFFF, 1.2f), core.x, core.y, core.z, 5, 0.3, 0.3, 0.3, 0.1);
        }
        return hit;
    }

    @Override
    public void die(DamageSource source) {
        // Fades the beam on death; remove repeats the check for removals that skip death.
        super.die(source);
        if (beam != null) {
            beam.fade();
            beam = null;
        }
        triggerAnim("attack", "death");
        if (level() instanceof ServerLevel level) {
            // Passes the post id, still Long.MIN_VALUE if guard never set it, to
            // WatchRings.fallen.
            WatchRings.fallen(level, post);
            Vec3 core = core();
            level.sendParticles(new BossParticle(BossParticle.Kind.RING, COLOR, 1.8f), core.x, core.y, core.z, 1, 0, 0, 0, 0);
            level.sendParticles(new BossParticle(BossParticle.Kind.SCRIPT, COLOR, 1.1f), core.x, core.y, core.z, 14, 0.5, 0.5, 0.5, 0.12);
        }
    }

    /** Removes itself with a burst of sparks shortly after death instead of the default death handling. */
    @Override
    protected void tickDeath() {
        // After 12 death ticks the server removes the ring with a final spark burst; the client
        // only counts.
        deathTime++;
        if (deathTime >= 12 && level() instanceof ServerLevel level && !isRemoved()) {
            Vec3 core = core();
            level.sendParticles(new BossParticle(BossParticle.Kind.SPARK, COLOR, 1.4f), core.x, core.y, core.z, 10, 0.4, 0.4, 0.4, 0.18);
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        // Only the server side fades and drops the beam.
        if (beam != null && !level().isClientSide()) {
            beam.fade();
            beam = null;
        }
        super.remove(reason);
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distanceSqr) {
        return true;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The movement controller plays the move loop above a squared speed of 0.004, about 0.063
        // blocks a tick, and the idle loop otherwise, blending over 5 ticks.
        controllers.add(new AnimationController<WatchRing>("movement", 5, test ->
                test.setAndContinue(test.animatable().getDeltaMovement().lengthSqr() > 0.004 ? MOVE_MOTION : IDLE_MOTION)));
        // One-shot animations, started from the server through triggerAnim.
        controllers.add(new AnimationController<>("attack", 0, test -> PlayState.STOP)
                .triggerableAnim("attack", VOLLEY)
                .triggerableAnim("cool", COOLING)
                .triggerableAnim("death", DYING));
        addSpin(controllers);
    }
}
