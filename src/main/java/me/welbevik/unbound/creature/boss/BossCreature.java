/*
 * Runs a boss fight on the server and mirrors the parts the client needs through synced data:
 * phase, guard state, stare, illusion tint and the lash. Each server tick updates the boss bar,
 * lets an elite's guard take over, raises the phase from the health share, runs scheduled tasks,
 * cools attacks down, advances hazards, the shockwave ring, the divide, the lash and most attack
 * controllers, and then either advances the current attack or picks a new one. An attack runs
 * through start, a windup with per-kind warnings, perform on the last windup tick, and an active
 * span in tickAttack. Incoming damage goes through hurtServer, which can refuse it, reflect it, or
 * let controllers temper it. Death and removal release each controller field; death also clears
 * summons, hands out hearts and progress, and tickDeath opens the altar's group before the boss
 * shatters.
 */
package me.welbevik.unbound.creature.boss;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.mojang.math.Transformation;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.addon.CreatureHooks;
import me.welbevik.unbound.block.dungeon.DeepVictories;
import me.welbevik.unbound.block.dungeon.DungeonWard;
import me.welbevik.unbound.block.dungeon.Puzzles;
import me.welbevik.unbound.creature.Ability;
import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.creature.CreatureKind;
import me.welbevik.unbound.creature.HostileCreature;
import me.welbevik.unbound.creature.Spit;
import me.welbevik.unbound.model.Motion;
import me.welbevik.unbound.moment.Moments;
import me.welbevik.unbound.network.ParticleBatch;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModEntities;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.Prediction;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/// A boss driven by its kind's [BossKind]: phases, the boss bar, the attacks it
/// chooses and performs, and the arena around its altar. Each larger power lives
/// in its own controller field and is ticked and released from here.
public class BossCreature extends HostileCreature {
    /**
     * Phase index, synced so the client can choose the look and time the reveal flash. The server
     * writes it in enterPhase, forcePhase, resumePhase, rest, on load, and when a copy takes its
     * master's phase in becomeIllusion.
     */
    private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(BossCreature.class, EntityDataSerializers.INT);
    /**
     * Integer state owned by the guard, written through setGuardState and read through guardState;
     * kept in synced data so both sides see the same value.
     */
    private static final EntityDataAccessor<Integer> GUARD = SynchedEntityData.defineId(BossCreature.class, EntityDataSerializers.INT);
    /**
     * True while the boss is under the stare: isImmobile reports true, only Stare.REMOTE attack
     * kinds are chosen or advanced, start skips the attack animation, and the client sets every
     * animation controller's speed to zero.
     */
    private static final EntityDataAccessor<Boolean> STARED = SynchedEntityData.defineId(BossCreature.class, EntityDataSerializers.BOOLEAN);

    /** How far away a player sees the boss bar from. */
    private static final double BAR_REACH = 64;
    /** Horizontal reach of the arena around the altar. */
    private static final double ARENA_REACH = 32.0;
    /** Vertical reach of the arena around the altar. */
    private static final double ARENA_RISE = 16.0;
    /** How long the arena must stay empty before the boss rests. */
    private static final long LONELY_TICKS = 1200L;

    /**
     * Shortest hold after a phase change, in ticks, and the margin settle adds after an arrival.
     * While transitionTicks is above zero, navigation stops, no new attack is chosen and
     * hurtServer refuses damage that does not bypass invulnerability.
     */
    private static final int TRANSITION = 40;

    /**
     * The bar shown to nearby players. Players join from startSeenByPlayer, awaken, the ten-tick
     * sweep in tick and the end of arrival, and leave when out of range; its name carries barName
     * and its progress follows health each tick.
     */
    private final ServerBossEvent event;
    /**
     * Animation held after death: the kind's death animation name, or "death" when the kind has no
     * boss data.
     */
    private final RawAnimation death;
    /**
     * Ticks left per attack name. A missing name counts as zero, meaning ready. start sets the
     * attack's own cooldown, settle and bindAltar only raise values, and tick lowers each by one
     * down to zero.
     */
    private final Map<String, Integer> cooldowns = new HashMap<>();
    /**
     * Controllers for the larger attack kinds, each built around this boss. Both remove and die
     * release all of them; tick advances most of them in one fixed block, while stare is ticked
     * later and only outside a transition, and pulls is advanced from tickAttack during a PULL.
     */
    private final Weight weight = new Weight(this);
    private final Cast cast = new Cast(this);
    private final Pools pools = new Pools(this);
    private final Burrow burrow = new Burrow(this);
    private final Inhale inhale = new Inhale(this);
    private final Arcs arcs = new Arcs(this);
    private final Drain drain = new Drain(this);
    private final DustDevils devils = new DustDevils(this);
    private final Gulp gulp = new Gulp(this);
    private final Cyclone cyclone = new Cyclone(this);
    private final Dive dive = new Dive(this);
    private final Spectrum spectrum = new Spectrum(this);
    private final Sorting sorting = new Sorting(this);
    private final Halo halo = new Halo(this);
    private final Hexagon hexagon = new Hexagon(this);
    private final Gather gather = new Gather(this);
    private final Squall squall = new Squall(this);
    private final Bullets bullets = new Bullets(this);
    private final Comb comb = new Comb(this);
    private final Forging forging = new Forging(this);
    private final Embers embers = new Embers(this);
    private final Tethers tethers = new Tethers(this);
    private final Cocoon cocoon = new Cocoon(this);
    private final Spinning spinning = new Spinning(this);
    private final Starless starless = new Starless(this);
    private final Stare stare = new Stare(this);
    private final Pulls pulls = new Pulls(this);
    /// Lingering ground effects; they outlive the attack that set them.
    private final List<Hazard> hazards = new ArrayList<>();

    /**
     * The attack in progress, or null when the boss is free to choose. busy() is true while it is
     * set; cancelAttack, the end of the active span, a stopped charge and a leap's landing clear
     * it.
     */
    private @Nullable BossAttack current;
    /**
     * Ticks since the current attack started. Values up to the attack's windup are the windup;
     * after that the active tick is attackTick minus windup, starting at 1.
     */
    private int attackTick;
    /**
     * Ticks left of the phase transition; counted down in tick while the boss stands still.
     */
    private int transitionTicks;
    /**
     * Ticks left on the shield. When it reaches zero in tick, the shield drops and reflect is
     * reset to zero.
     */
    private int shieldTicks;

    /**
     * Flat unit direction of a running charge, set when CHARGE is performed and cleared when the
     * charge ends; rushing() reports it.
     */
    private @Nullable Vec3 chargeDirection;
    /**
     * Set when a leap launches; travel reads it together with leapRadius, leapDamage and
     * leapEffect to slam on landing.
     */
    private boolean leaping;
    private double leapRadius;
    private double leapDamage;
    private @Nullable Ability leapEffect;
    /// The attack whose landing turns into a shockwave ring.
    private @Nullable BossAttack leapWave;
    /// Age of the running shockwave ring, or `-1` when none runs.
    private int ringTicks = -1;
    /**
     * Height at which the ring is drawn and tested. It is fixed when the ring starts, so a boss
     * that moves up or down does not carry the ring with it.
     */
    private double ringY;
    /**
     * The attack whose range, duration, damage and effect drive the running ring; set by a RING
     * attack or by a leap with the "wave" pattern.
     */
    private @Nullable BossAttack ringAttack;

    /**
     * Altar the boss is bound to, or null. A bound boss watches its arena, opens the altar's
     * puzzle group after death, grants hearts and records the dungeon win.
     */
    private @Nullable BlockPos altar;

    /// Players who fought this boss.
    private final Set<UUID> fighters = new HashSet<>();
    /**
     * Group name handed to Puzzles.open when the death animation ends; empty until bindAltar or a
     * load sets it.
     */
    private String altarGroup = "";
    /// Creatures the boss has summoned.
    private final Set<UUID> brood = new HashSet<>();

    /// Game time when the arena went empty, or `-1` while someone is in it.
    private long lonely = -1L;
    /// Ticks spent without a target.
    private int targetless;
    /**
     * Ticks without a living target before reacquire starts looking for a player in the arena.
     */
    private static final int LOST = 60;
    /// Ticks left during which the boss does not melee.
    private int calm;

    /// `radius` and `left` are one-element arrays so the record can change in place.
    private record Hazard(Vec3 at, double[] radius, double grow, double max, @Nullable Ability effect, int[] left) {
        /**
         * Current radius, read from the one-element array that tickHazards grows in place.
         */
        double size() {
            return radius[0];
        }
    }

    /**
     * Zero on the real boss. On a copy it holds alpha 0x9C above the tint's RGB, so the value is
     * nonzero even for a black tint (0x000000 gives 0x9C000000) and illusion() stays true.
     */
    private static final EntityDataAccessor<Integer> ILLUSION = SynchedEntityData.defineId(BossCreature.class, EntityDataSerializers.INT);
    /**
     * Lash tip position as floats, sent to the client for drawing.
     */
    private static final EntityDataAccessor<Vector3fc> LASH_TIP = SynchedEntityData.defineId(BossCreature.class, EntityDataSerializers.VECTOR3);
    /**
     * Lash stage mirrored from Lash.stage: 0 means no lash, 1 flying out, 2 holding, 3 pulling
     * back.
     */
    private static final EntityDataAccessor<Integer> LASH_STATE = SynchedEntityData.defineId(BossCreature.class, EntityDataSerializers.INT);
    /**
     * Network id of the entity the lash holds in stage 2, or -1; the client looks it up to pin the
     * drawn tip to that entity.
     */
    private static final EntityDataAccessor<Integer> LASH_HOLD = SynchedEntityData.defineId(BossCreature.class, EntityDataSerializers.INT);

    private static final double LASH_FROM = 6.0;
    /**
     * Distance in blocks the target must have gained over fifteen ticks for retreating to report
     * true.
     */
    private static final double LASH_RETREAT = 1.2;
    /// Ticks the target must stay far away before the lash is tried.
    private static final int LASH_KITING = 60;
    public static final float GROW = 12.0f, SHRINK = 8.0f;
    /**
     * Delayed tasks from schedule, each with a one-element tick counter; tickPending counts them
     * down and runs the due ones.
     */
    private final List<Pending> pending = new ArrayList<>();
    /// Ticks until the new phase is revealed, or `-1`.
    private int revealIn = -1;

    /**
     * Share of an incoming hit sent back while shielded. Above zero it also makes deflection
     * reverse projectiles.
     */
    private double reflect;
    /**
     * Damage taken during the windup of a HEAL attack; reset by start and cancelAttack, and
     * compared with HEAL_BREAK in hurtServer.
     */
    private float healHurt;
    /**
     * The running divide, or null; only one runs at a time because startDivide ends any earlier
     * one first.
     */
    private @Nullable Divide divide;
    /**
     * Ticks a copy has left before it vanishes; set by becomeIllusion to at least 40.
     */
    private int illusionLife;
    /**
     * Damage multiplier of a copy; 1 on the real boss. perform and strength apply it.
     */
    private double illusionDamage = 1.0;
    /**
     * UUID of the boss that spawned this copy; tickIllusion looks it up every twenty ticks.
     */
    private @Nullable UUID master;
    /// Client side: the phase still shown while a new one is being revealed.
    private int lookFrom;
    /**
     * Client tick at which the shown phase last rose. It starts at Integer.MIN_VALUE / 2 so a
     * reveal reads as long past, and tickCount minus it cannot overflow an int the way MIN_VALUE
     * itself would.
     */
    private int lookSince = Integer.MIN_VALUE / 2;
    /**
     * Last phase value the client received; compared with each new value to tell a rise from a
     * drop.
     */
    private int lookPhase;
    /**
     * Server state of the tongue; null when no lash is out.
     */
    private @Nullable Lash lash;
    /**
     * The beam display currently in use, or null; beamOf spawns a new one when it is missing,
     * removed or fading.
     */
    private @Nullable BossBeam beamRay;

    /**
     * Server state of one lash. Stage 1 moves the tip along direction up to reach, stage 2 reels
     * in held, stage 3 pulls the tip back to the mouth; holding counts stage-2 ticks.
     */
    private static final class Lash {
        final BossAttack attack;
        final Vec3 direction;
        final double reach;
        Vec3 tip;
        int stage = 1;
        int holding;
        @Nullable LivingEntity held;

        Lash(BossAttack attack, Vec3 tip, Vec3 direction, double reach) {
            this.attack = attack;
            this.tip = tip;
            this.direction = direction;
            this.reach = reach;
        }
    }

    /// Distance to the target over the last sixteen ticks, as a ring buffer.
    private final double[] targetDistance = new double[16];
    /**
     * Consecutive ticks the target stayed at least eight blocks away; reset to zero on any closer
     * tick.
     */
    private int farTicks;
    /**
     * Client-side lash tip from the previous update; lashTip lerps from it to lashNow by the
     * partial tick.
     */
    private @Nullable Vec3 lashBefore;
    private @Nullable Vec3 lashNow;
    /**
     * Guard behaviour, present only when the kind's boss data names an elite; final, so it never
     * changes over the entity's life.
     */
    private final @Nullable Guard guard;

    /**
     * State of one divide: the ground centre stays fixed, angle in degrees turns by the attack's
     * speed each tick, age counts ticks, and lines holds the display strips.
     */
    private static final class Divide {
        final BossAttack attack;
        final Vec3 center;
        float angle;
        int age;
        final List<BossFx> lines = new ArrayList<>();

        Divide(BossAttack attack, Vec3 center, float angle) {
            this.attack = attack;
            this.center = center;
            this.angle = angle;
        }
    }

    /**
     * Builds the bar, the death animation and the optional guard from the kind's boss data. The
     * bar starts white with the phase-0 name, and persistence is required so the boss is not
     * despawned with ordinary mobs.
     */
    public BossCreature(final EntityType<? extends Creature> type, final Level level) {
        super(type, level);
        final BossKind kind = kind().boss();
        this.death = RawAnimation.begin().thenPlayAndHold(kind == null ? "death" : kind.death());
        this.event = new ServerBossEvent(UUID.randomUUID(), barName(0), BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.PROGRESS);
        setPersistenceRequired();
        this.guard = kind != null && kind.elite() != null ? new Guard(this, kind.elite()) : null;
    }

    /// The guard behaviour of an elite, or `null` for a regular boss.
    @Nullable
    public Guard guard() {
        return guard;
    }

    int guardState() {
        return entityData.get(GUARD);
    }

    void setGuardState(int state) {
        entityData.set(GUARD, state);
    }

    /// Whether the boss is still arriving or its guard is asleep.
    private boolean sleeping() {
        // True during arrival, or while a real elite's guard is asleep. While sleeping,
        // startSeenByPlayer and the ten-tick sweep do not add players to the bar.
        return arriving > 0 || guard != null && !illusion() && guard.asleep();
    }

    /**
     * Ticks left of the arrival. While above zero the boss cannot move and hurtServer refuses
     * damage that does not bypass invulnerability.
     */
    private int arriving;

    /// Holds the boss still for `delay` ticks and keeps its attacks cooling a little longer.
    public void arrive(int delay) {
        // A negative delay clamps to zero, but settle still gets delay plus TRANSITION. For
        // example, arrive(60) sets arriving to 60 and raises every cooldown and calm to at least
        // 100.
        arriving = Math.max(0, delay);
        settle(delay + TRANSITION);
    }

    @Override
    protected boolean isImmobile() {
        // Also immobile while arriving, while a real elite's guard keeps it still, and while
        // stared.
        return super.isImmobile() || arriving > 0 || guard != null && !illusion() && guard.still() || stared();
    }

    @Override
    public boolean canAttack(LivingEntity entity) {
        // A real elite only attacks entities its guard accepts through within; regular bosses and
        // copies keep the parent's rule.
        return super.canAttack(entity) && (guard == null || illusion() || guard.within(entity));
    }

    /**
     * Plays the wake effects and moment, then adds each watcher in this level within bar reach,
     * since those players were skipped while the boss was sleeping.
     */
    void awaken(final ServerLevel level) {
        final double mid = getY() + getBbHeight() * 0.5;
        emit(level, fx(BossParticle.Kind.RING, getBbWidth() * 1.4f), getX(), mid, getZ(), 1, 0, 0, 0, 0);
        emit(level, fx(BossParticle.Kind.SPARK, 1.4f), getX(), mid, getZ(), 24, getBbWidth() * 0.4, getBbHeight() * 0.3, getBbWidth() * 0.4, 0.15);
        emit(level, fx(signature(), 1.2f), getX(), mid, getZ(), 16, getBbWidth() * 0.4, getBbHeight() * 0.3, getBbWidth() * 0.4, 0.1);
        playSound(ModSounds.creature(kind(), "ambient"), 2.5f, 0.6f);
        playSound(ModSounds.layer(SoundEvents.BEACON_ACTIVATE), 1.2f, 0.6f);
        Moments.play(level, "wake/" + kind().world(), position(), phaseColor(), getYRot(), null, null, 0);
        for (final ServerPlayer player : watchers)
            if (player.level() == level && player.distanceToSqr(this) <= barReach() * barReach())
                event.addPlayer(player);
    }

    /// Resets the fight: full health, first phase, no target and no bar.
    void rest() {
        // Cancelling first drops the beam and sends the lash back before the rest of the fight
        // state is cleared.
        cancelAttack();
        starless.release();
        event.removeAllPlayers();
        fighters.clear();
        transitionTicks = 0;
        revealIn = -1;
        // The shield is only touched when up, so setShielded is not called needlessly; reflect
        // goes back to zero with it.
        if (shieldTicks > 0) {
            shieldTicks = 0;
            setShielded(false);
            reflect = 0;
        }
        // Dropping the target and stopping navigation leaves the boss where it stands; cooldowns
        // are not reset here.
        setTarget(null);
        getNavigation().stop();
        setHealth(getMaxHealth());
        // Phase goes back to zero directly, with no transition or reveal, and the bar name and
        // full progress follow.
        entityData.set(PHASE, 0);
        event.setName(barName(0));
        event.setProgress(1);
    }

    /// Puts every attack on a cooldown of at least `ticks` and keeps the boss calm as long.
    void settle(final int ticks) {
        // Only raises values, so a longer cooldown already running is kept. Example: a cooldown of
        // 80 stays 80 under settle(50); a cooldown of 10 becomes 50.
        for (final String attackName : boss().attacks().keySet())
            cooldowns.put(attackName, Math.max(cooldowns.getOrDefault(attackName, 0), ticks));
        this.calm = Math.max(calm, ticks);
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        // An airborne boss hovers through a priority-2 goal; an airborne elite also gets
        // GuardFlight.Steer at priority 1, which the goal selector tries ahead of it.
        if (kind().move().airborne()) {
            goalSelector.addGoal(2, new Hover(this));
            if (kind().boss() != null && kind().boss().elite() != null)
                goalSelector.addGoal(1, new GuardFlight.Steer(this));
        }
    }

    /**
     * Floor height under the boss from ground, or the boss's own height when no floor is found.
     */
    private double floorBelow(final ServerLevel level) {
        final Vec3 vec = ground(level, getX(), getY(), getZ());
        return vec == null ? getY() : vec.y;
    }

    /**
     * Full knockback resistance, a 48-block follow range, and a step height of 1.0 for walkers or
     * 0.6 for fliers, on top of the creature's base attributes.
     */
    public static AttributeSupplier.Builder attributes(final CreatureKind kind) {
        return Creature.attributes(kind)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1)
                .add(Attributes.FOLLOW_RANGE, 48)
                .add(Attributes.STEP_HEIGHT, kind.move().airborne() ? 0.6 : 1.0);
    }

    /**
     * The kind's boss data; throws IllegalStateException for a kind without it, so callers may
     * rely on a non-null result.
     */
    private BossKind boss() {
        final BossKind kind = kind().boss();
        if (kind == null) throw new IllegalStateException(kind().id() + " is not a boss");
        return kind;
    }

    /// The bar name; its insertion carries the boss id, the phase and the phase count.
    private Component barName(final int phaseIndex) {
        // Example: a kind with id "mire" in phase 1 of 3 phases gives the insertion
        // "unbound:boss/mire/1/3"; the visible name is the translatable title alone.
        final String s = "unbound:boss/" + kind().id() + "/" + phaseIndex + "/" + boss().phases().size();
        return Component.translatable("creature.unbound." + kind().id() + ".title")
                .withStyle(Style.EMPTY.withInsertion(s));
    }

    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(PHASE, 0);
        builder.define(GUARD, 0);
        builder.define(STARED, false);
        builder.define(ILLUSION, 0);
        builder.define(LASH_TIP, new Vector3f());
        builder.define(LASH_STATE, 0);
        builder.define(LASH_HOLD, -1);
    }

    public Bullets bullets() {
        return bullets;
    }

    /**
     * Adds a creature to the brood so dissolveBrood removes it on death or when the arena resets.
     */
    void adopt(final UUID uuid) {
        brood.add(uuid);
    }

    public int phase() {
        return entityData.get(PHASE);
    }

    /// Whether this is a mirage copy rather than the real boss.
    public boolean illusion() {
        return entityData.get(ILLUSION) != 0;
    }

    public int illusionColor() {
        return entityData.get(ILLUSION);
    }

    @Override
    public void onSyncedDataUpdated(final EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        if (LASH_TIP.equals(accessor) && level().isClientSide()) {
            final Vector3fc tip = entityData.get(LASH_TIP);
            // When there was no previous tip or the lash was off, the start point equals the new
            // tip, so a new lash is not drawn streaking from an old position.
            this.lashBefore = lashNow == null || entityData.get(LASH_STATE) == 0 ? new Vec3(tip.x(), tip.y(), tip.z()) : lashNow;
            this.lashNow = new Vec3(tip.x(), tip.y(), tip.z());
        }
        if (PHASE.equals(accessor) && level().isClientSide()) {
            final int phase = phase();
            /* Phases set on load or going back show at once; only a rising phase is revealed. */
            if (tickCount < 2 || phase < lookPhase) {
                lookFrom = phase;
                lookSince = Integer.MIN_VALUE / 2;
            } else if (phase != lookPhase) {
                lookFrom = tickCount - lookSince >= boss().phase(lookPhase).reveal() ? lookPhase : lookFrom;
                lookSince = tickCount;
            }
            lookPhase = phase;
        }
    }

    /// The phase whose look is shown; the previous one until the new one is revealed.
    public int shownPhase(final float partial) {
        final int phase = phase();
        // Returns the current phase once sinceReveal reaches zero, or when nothing older is
        // pending.
        return phase == lookFrom || sinceReveal(partial) >= 0 ? phase : lookFrom;
    }

    /// Ticks since the current phase was revealed; negative before that.
    public float sinceReveal(final float partial) {
        // Example: tickCount 110, partial 0.5, lookSince 100 and reveal 20 give -9.5, so the
        // reveal is 9.5 ticks away.
        return tickCount + partial - lookSince - boss().phase(phase()).reveal();
    }

    public boolean lashing() {
        return entityData.get(LASH_STATE) != 0;
    }

    public @Nullable BossAttack lashAttack() {
        final BossKind kind = kind().boss();
        // The first LASH attack among the kind's attacks, or null when there is none or the kind
        // has no boss data.
        return kind == null ? null : kind.attacks().values().stream().filter(a -> a.kind() == BossAttack.Kind.LASH).findFirst().orElse(null);
    }

    public Vec3 mouth(final float partial) {
        // Uses the interpolated body yaw so the mouth follows the body between ticks, and places
        // it 0.58 of the width forward and 0.32 of the height up from the feet.
        final Vec3 facing = Vec3.directionFromRotation(0, Mth.rotLerp(partial, yBodyRotO, yBodyRot));
        return getPosition(partial).add(facing.scale(getBbWidth() * 0.58)).add(0, getBbHeight() * 0.32, 0);
    }

    /// Where the lash tip is drawn; it follows the held entity while holding.
    public @Nullable Vec3 lashTip(final float partial) {
        if (!lashing() || lashNow == null) return null;
        // In stage 2 the tip is drawn at 55% of the held entity's height; if that entity is not
        // known on the client, the synced tip is interpolated instead.
        if (entityData.get(LASH_STATE) == 2 && level().getEntity(entityData.get(LASH_HOLD)) instanceof LivingEntity held)
            return held.getPosition(partial).add(0, held.getBbHeight() * 0.55, 0);
        return (lashBefore == null ? lashNow : lashBefore).lerp(lashNow, partial);
    }

    /// Brightness of the reveal flash: rises over 6 ticks before the reveal, fades over 14 after.
    public float flash(final float partial) {
        final float since = sinceReveal(partial);
        // Example: since -3 gives (−3 + 6) / 6 = 0.5 on the rise; since 7 gives 1 − 7 / 14 = 0.5
        // on the fall.
        if (since < -6f || since > 14f) return 0f;
        return since < 0f ? (since + 6f) / 6f : 1f - since / 14f;
    }

    public boolean stared() {
        return entityData.get(STARED);
    }

    void setStared(final boolean stared) {
        entityData.set(STARED, stared);
    }

    boolean calmed() {
        return calm > 0;
    }

    public int phaseColor() {
        return boss().phase(phase()).color();
    }

    /// How far the boss bar carries; an elite's is shorter.
    protected double barReach() {
        // An elite's bar reaches 32 blocks, ARENA_REACH, instead of 64.
        return guard != null ? ARENA_REACH : BAR_REACH;
    }

    /// Damage multiplier; illusions hit with their own share.
    double strength() {
        return illusion() ? illusionDamage : 1;
    }

    public boolean busy() {
        return current != null || transitionTicks > 0;
    }

    public boolean rushing() {
        return chargeDirection != null || leaping;
    }

    public @Nullable BlockPos altarPos() {
        return altar;
    }

    /**
     * Lets controllers in the same package apply the boss's push, including its sync of the
     * player's velocity.
     */
    void shove(final LivingEntity entity, final double power) {
        push(entity, power);
    }

    /**
     * Ends the current attack and stops walking, without touching cooldowns.
     */
    void halt() {
        cancelAttack();
        getNavigation().stop();
    }

    public boolean quietRifts() {
        return starless.quietRifts();
    }

    public void skyFreed(final ServerLevel level, final BlockPos pos, @Nullable final ServerPlayer as) {
        starless.freed(level, pos, as);
    }

    /// Binds the boss to its altar and holds off its attacks for a moment.
    public void bindAltar(final BlockPos altar, final String altarGroup) {
        // Cooldowns only rise to 40 ticks, while calm is set to exactly 40 and so can also shorten
        // a longer calm.
        this.altar = altar;
        this.altarGroup = altarGroup;
        for (final String attackName : boss().attacks().keySet())
            cooldowns.put(attackName, Math.max(cooldowns.getOrDefault(attackName, 0), 40));
        calm = 40;
    }

    @Override
    protected void addAdditionalSaveData(final ValueOutput output) {
        // Stores phase, altar, group, fighters, brood, the empty-arena time and the guard's own
        // data; cooldowns, hazards and any attack in progress are not saved.
        super.addAdditionalSaveData(output);
        output.putInt("phase", phase());
        output.storeNullable("altar", BlockPos.CODEC, altar);
        output.putString("altarGroup", altarGroup);
        output.store("fighters", UUIDUtil.CODEC.listOf(), List.copyOf(fighters));
        output.store("brood", UUIDUtil.CODEC.listOf(), List.copyOf(brood));
        output.putLong("lonely", lonely);
        if (guard != null) guard.save(output);
    }

    @Override
    protected void readAdditionalSaveData(final ValueInput input) {
        super.readAdditionalSaveData(input);
        // Restored fighters and brood are added to the current sets, and the bar is renamed
        // because the constructor built it with the phase-0 name.
        entityData.set(PHASE, input.getIntOr("phase", 0));
        altar = input.read("altar", BlockPos.CODEC).orElse(null);
        altarGroup = input.getStringOr("altarGroup", "");
        input.read("fighters", UUIDUtil.CODEC.listOf()).ifPresent(fighters::addAll);
        input.read("brood", UUIDUtil.CODEC.listOf()).ifPresent(brood::addAll);
        lonely = input.getLongOr("lonely", -1L);
        event.setName(barName(phase()));
        if (guard != null) guard.load(input);
    }

    /**
     * Sets the phase without a transition, reveal, knockback or health change.
     */
    public void resumePhase(final int phaseIndex) {
        entityData.set(PHASE, phaseIndex);
        event.setName(barName(phaseIndex));
    }

    /**
     * Players currently tracking the entity. They are kept even when not on the bar so they can be
     * added later, after sleeping ends or once they come within reach.
     */
    private final Set<ServerPlayer> watchers = new HashSet<>();

    @Override
    public void startSeenByPlayer(final ServerPlayer player) {
        super.startSeenByPlayer(player);
        watchers.add(player);
        // Copies and sleeping bosses never add the player here; others add the player only within
        // bar reach.
        if (!illusion() && !sleeping() && player.distanceToSqr(this) <= barReach() * barReach())
            event.addPlayer(player);
    }

    @Override
    public boolean shouldBeSaved() {
        // Copies are never written to disk, so a reload leaves only the real boss.
        return !illusion() && super.shouldBeSaved();
    }

    @Override
    protected boolean shouldDropLoot(final ServerLevel level) {
        return !illusion() && super.shouldDropLoot(level);
    }

    @Override
    protected int getBaseExperienceReward(final ServerLevel level) {
        return illusion() ? 0 : super.getBaseExperienceReward(level);
    }

    @Override
    public void stopSeenByPlayer(final ServerPlayer player) {
        super.stopSeenByPlayer(player);
        watchers.remove(player);
        event.removePlayer(player);
    }

    @Override
    public void remove(final Entity.RemovalReason reason) {
        super.remove(reason);
        // Everything below is server state; the client side has no bar players or controllers to
        // release.
        if (level().isClientSide()) return;
        event.removeAllPlayers();
        // Ends the divide before the controllers, so its lines get their shrink order while the
        // boss still exists.
        endDivide();
        weight.release();
        cast.release();
        pools.release();
        burrow.release();
        inhale.release();
        arcs.release();
        drain.release();
        devils.release();
        gulp.release();
        cyclone.release();
        dive.release();
        spectrum.release();
        sorting.release();
        halo.release();
        hexagon.release();
        gather.release();
        squall.release();
        bullets.release();
        comb.release();
        forging.release();
        embers.release();
        tethers.release();
        cocoon.release();
        spinning.release();
        starless.release();
        stare.release();
        pulls.release();
        dropBeam();
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) return;
        // Clamped to 0..1, so health above the maximum, or a maximum of zero giving NaN, never
        // leaves the bar's range.
        event.setProgress(Mth.clamp(getHealth() / getMaxHealth(), 0f, 1f));
        // Drops watchers whose entity was removed, so later loops do not add them to the bar.
        watchers.removeIf(Entity::isRemoved);
        /* While the guard handles the tick, the boss's own fight logic is skipped. */
        final boolean guardActing = guard != null && !illusion() && !isDeadOrDying() && guard.tick(level);
        final double barReach = barReach();
        // The players are copied to an array first, so removing one does not change the collection
        // being walked.
        for (final ServerPlayer player : event.getPlayers().toArray(new ServerPlayer[0]))
            if (player.level() != level || player.distanceToSqr(this) > barReach * barReach || player.isRemoved())
                event.removePlayer(player);
        // Every ten ticks, watchers that came within reach and are not yet on the bar are added.
        if (!illusion() && !sleeping() && tickCount % 10 == 0)
            for (final ServerPlayer player : watchers)
                if (player.level() == level && player.distanceToSqr(this) <= barReach * barReach && !event.getPlayers().contains(player))
                    event.addPlayer(player);
        // Anyone the real boss targets counts as a fighter for rewards and progress, even without
        // landing a hit.
        if (getTarget() instanceof ServerPlayer player && !illusion()) fighters.add(player.getUUID());
        // Runs before the dying check, so spikes, falls and other scheduled tasks still fire while
        // the death animation plays.
        tickPending();
        // Only a real, living, non-elite boss bound to an altar watches its arena, and only every
        // twenty ticks.
        if (altar != null && guard == null && !illusion() && !isDeadOrDying() && tickCount % 20 == 0)
            watchArena(level);
        if (!isDeadOrDying() && !guardActing) {
            if (illusion()) tickIllusion(level);
            else tickPhase(level);
            // Post-decrement means reveal runs exactly the reveal length after enterPhase,
            // counting the entering tick as zero. Example: revealIn 2 becomes 1, then 0, and on
            // the third check reveal runs and leaves -1; a reveal length of 0 runs it on the same
            // tick.
            if (revealIn >= 0 && revealIn-- == 0) reveal(level);
            if (transitionTicks > 0) {
                transitionTicks--;
                getNavigation().stop();
            }
            if (shieldTicks > 0 && tickCount % 4 == 0)
                emit(level, fx(BossParticle.Kind.SHIELD, 1.2f), getX(), getY() + getBbHeight() * 0.5, getZ(), 3, getBbWidth() * 0.55, getBbHeight() * 0.45, getBbWidth() * 0.55, 0);
            // Counts the shield down only while up; when it reaches zero the shield drops and
            // reflect is cleared.
            if (shieldTicks > 0 && --shieldTicks == 0) {
                setShielded(false);
                reflect = 0;
            }
            // Every cooldown drops by one per tick, flooring at zero.
            cooldowns.replaceAll((a, left) -> Math.max(0, left - 1));
            if (calm > 0) calm--;
            // Arriving only counts down here, so the bar gets its players on the tick the arrival
            // ends.
            if (arriving > 0 && --arriving == 0)
                /* Arrival is over: show the bar to those already watching. */
                for (final ServerPlayer player : watchers)
                    if (player.level() == level && player.distanceToSqr(this) <= barReach() * barReach())
                        event.addPlayer(player);
            // Ongoing effects advance before any new attack starts, so an attack started this tick
            // is not advanced in the same tick.
            tickHazards(level);
            tickRing(level);
            tickDivide(level);
            tickLash(level);
            weight.tick(level);
            cast.tick(level);
            pools.tick(level);
            burrow.tick(level);
            inhale.tick(level);
            arcs.tick(level);
            drain.tick(level);
            devils.tick(level);
            gulp.tick(level);
            cyclone.tick(level);
            dive.tick(level);
            spectrum.tick(level);
            sorting.tick(level);
            halo.tick(level);
            hexagon.tick(level);
            gather.tick(level);
            squall.tick(level);
            bullets.tick(level);
            comb.tick(level);
            forging.tick(level);
            embers.tick(level);
            tethers.tick(level);
            cocoon.tick(level);
            spinning.tick(level);
            starless.tick(level);

            // Records the target distance before the no-AI return, so the distance history stays
            // filled even while AI is off.
            trackTarget();

            // A boss without AI still runs the bar, cooldowns and ongoing effects above, but does
            // not reacquire, stare or attack.
            if (isNoAi()) return;
            reacquire(level);
            // The stare is held back during a phase transition.
            if (transitionTicks == 0) stare.tick(level);

            /* Closed in the cocoon or stunned: no moving and no new attacks. */
            if (cocoon.closed() || cocoon.dazed() || spinning.stunned() || starless.stunned()) {
                getNavigation().stop();
                setDeltaMovement(getDeltaMovement().scale(0.5));
            } else if (current != null) tickAttack(level);
            else if (transitionTicks == 0 && tickCount % 4 == 0) chooseAttack(level);
        }
    }

    private void tickPhase(final ServerLevel level) {
        // The phase only rises here; healing above a threshold does not lower it.
        final int phaseAt = boss().phaseAt(getHealth() / getMaxHealth());
        if (phaseAt <= phase()) return;
        enterPhase(level, phaseAt);
    }

    private void enterPhase(final ServerLevel level, final int next) {
        // Sets the phase and bar name first, then holds the boss for the longer of TRANSITION or
        // the reveal plus ten. Example: a reveal of 20 gives 40 ticks, a reveal of 45 gives 55.
        entityData.set(PHASE, next);
        event.setName(barName(next));
        transitionTicks = Math.max(TRANSITION, boss().phase(next).reveal() + 10);
        // The running attack, the spectrum and the stare are dropped, so nothing from the old
        // phase keeps acting during the transition.
        cancelAttack();
        spectrum.release();
        stare.release();
        final BossKind.Phase phase = boss().phase(next);
        if (phase.transition() != null) triggerAnim("boss", phase.transition());
        revealIn = phase.reveal();
        playSound(ModSounds.creature(kind(), "ambient"), 2f, 0.5f);
        // Foes within four blocks of the boss's edge are pushed back at the start of the
        // transition.
        for (final LivingEntity entity : victims(level, 4))
            push(entity, 0.8);
    }

    private void reveal(final ServerLevel level) {
        final BossKind.Phase phase = boss().phase(phase());
        final double mid = getY() + getBbHeight() * 0.55;
        emit(level, fx(BossParticle.Kind.RING, getBbWidth() * 1.5f), getX(), mid, getZ(), 1, 0, 0, 0, 0);
        emit(level, fx(BossParticle.Kind.RING, getBbWidth() * 0.9f), getX(), mid, getZ(), 1, 0, 0, 0, 0);
        emit(level, fx(BossParticle.Kind.SPARK, 1.8f), getX(), mid, getZ(), 46, getBbWidth() * 0.45, getBbHeight() * 0.35, getBbWidth() * 0.45, 0.2);
        emit(level, fx(signature(), 1.4f), getX(), mid, getZ(), 28, getBbWidth() * 0.4, getBbHeight() * 0.3, getBbWidth() * 0.4, 0.25);
        final BossParticle dust = fx(BossParticle.Kind.MOTE, 1.6f);
        // Two rings of motes at 0.6 and 1.8 blocks beyond 60% of the width.
        for (final double ringRadius : new double[]{getBbWidth() * 0.6 + 0.6, getBbWidth() * 0.6 + 1.8})
            ringFling(level, dust, getX(), getY() + 0.15, getZ(), ringRadius, 32, 0, 0.2, 0);
        // A phase sound is looked up by its id; when it is absent or unknown, the generic phase
        // sound plays at a lower pitch.
        final SoundEvent sound = phase.sound() == null ? null : BuiltInRegistries.SOUND_EVENT.getOptional(Identifier.parse(phase.sound())).orElse(null);
        playSound(sound != null ? sound : ModSounds.of("act.boss.phase"), 2.5f, sound != null ? 0.8f : 0.55f);
        playSound(ModSounds.layer(SoundEvents.GENERIC_EXPLODE), 1.4f, 0.6f);
        for (final LivingEntity entity : victims(level, 5))
            push(entity, 1);
    }

    private void cancelAttack() {
        // A lash still out switches to retraction and lets go, so the tongue is drawn back instead
        // of vanishing mid-air.
        if (lash != null && lash.stage != 3) { lash.stage = 3; lash.held = null; }
        current = null;
        chargeDirection = null;
        leaping = false;
        healHurt = 0;
        pulls.release();
        dropBeam();
    }

    /// Runs `runnable` after `delay` ticks, or at once when the delay is not positive.
    private void schedule(final int delay, final Runnable runnable) {
        // A delay of zero or less runs the task right away, inside the caller.
        if (delay <= 0) runnable.run();
        else pending.add(new Pending(new int[]{delay}, runnable));
    }

    private void tickPending() {
        if (pending.isEmpty()) return;
        final List<Pending> due = new ArrayList<>();
        pending.removeIf(p -> {
            // The counter drops before the check, so a task scheduled with delay 3 runs on the
            // third call after it was added.
            if (--p.left()[0] > 0) return false;
            due.add(p);
            return true;
        });
        /* Run after the removal, so tasks may schedule new ones. */
        due.forEach(p -> p.task().run());
    }

    private void chooseAttack(final ServerLevel level) {
        final LivingEntity target = getTarget();
        if (target == null || !target.isAlive()) return;
        final double distance = distanceTo(target);
        /* The lash answers a target that retreats or keeps its distance. */
        if (!illusion() && (retreating(target) || farTicks >= LASH_KITING))
            for (final BossAttack attack : boss().attacksOf(phase())) {
                if (attack.kind() != BossAttack.Kind.LASH) continue;
                if (cooldowns.getOrDefault(attack.name(), 0) > 0) continue;
                if (distance <= attack.range() && hasLineOfSight(target)) {
                    start(attack, target);
                    return;
                }
            }
        final List<BossAttack> options = new ArrayList<>();
        for (final BossAttack attack : boss().attacksOf(phase())) {
            // Lash and stare are excluded from the random pick; the lash is handled above and the
            // stare is ticked by its own controller.
            if (attack.kind() == BossAttack.Kind.LASH || attack.kind() == BossAttack.Kind.STARE) continue;
            if (stared() && !Stare.REMOTE.contains(attack.kind())) continue;
            if (cooldowns.getOrDefault(attack.name(), 0) > 0) continue;
            if (distance > attack.range()) continue;
            // A heal is skipped while health is above 90% of the maximum.
            if (attack.kind() == BossAttack.Kind.HEAL && getHealth() > getMaxHealth() * 0.9f) continue;
            /* Illusions only use the plain attacks. */
            if (illusion()) {
                if (switch (attack.kind()) {
                    case SWEEP, CHARGE, SLAM, LEAP, VOLLEY -> false;
                    default -> true;
                }) continue;
            }
            options.add(attack);
        }
        if (options.isEmpty()) return;
        // Picks uniformly among the ready attacks; when none fits, nothing starts and the next try
        // is four ticks later.
        start(options.get(random.nextInt(options.size())), target);
    }

    /// Starts the named attack against `entity`; `false` if there is no such attack or the boss is dying.
    public boolean forceAttack(final String name, final LivingEntity entity) {
        // Returns false for an unknown name or a dying boss; otherwise a still guard is roused,
        // the transition is cut short, and the entity becomes the target.
        final BossAttack attack = boss().attacks().get(name);
        if (attack == null || isDeadOrDying()) return false;
        if (guard != null && guard.still() && level() instanceof ServerLevel level) guard.rouse(level);
        setTarget(entity);
        transitionTicks = 0;
        // A STARE attack goes to the stare controller instead of the normal windup and active
        // path.
        if (attack.kind() == BossAttack.Kind.STARE) stare.force(entity); else start(attack, entity);
        return true;
    }

    /// Moves the boss to the given phase, setting its health to match.
    public void forcePhase(final int target) {
        if (!(level() instanceof ServerLevel level) || illusion()) return;
        if (guard != null && guard.still()) guard.rouse(level);
        // The target phase is clamped to the valid range, so -1 becomes 0 and a value past the
        // last phase becomes the last.
        final int capped = Math.max(0, Math.min(target, boss().phases().size() - 1));
        // Same or lower phase: set directly with no transition, and health set to that phase's
        // share of the maximum, or full for phase 0.
        if (capped <= phase()) {
            entityData.set(PHASE, capped);
            event.setName(barName(capped));
            setHealth(getMaxHealth() * Math.min(1f, capped == 0 ? 1f : boss().phase(capped).health()));
        } else {
            // Higher phase: health is set 0.5 below that phase's share, but at least 1, before
            // entering it. Example: maximum 200 and a share of 0.5 give 99.5.
            setHealth(Math.max(1f, getMaxHealth() * boss().phase(capped).health() - 0.5f));
            enterPhase(level, capped);
        }
    }

    private void start(final BossAttack attack, final LivingEntity entity) {
        // Burrow and dive end first, so a new attack does not start while the boss is still
        // hidden.
        burrow.release();
        dive.release();
        current = attack;
        attackTick = 0;
        healHurt = 0;
        // The cooldown is set at start, so it counts down during the windup and active span as
        // well.
        cooldowns.put(attack.name(), attack.cooldown(phase()));
        if (!stared()) triggerAnim("boss", attack.anim());
        getNavigation().stop();
        getLookControl().setLookAt(entity, 60, 60);
    }

    private void tickAttack(final ServerLevel level) {
        final BossAttack current = this.current;
        if (current == null) return;
        // While stared, a non-remote attack pauses: attackTick does not advance and it resumes
        // once the stare ends.
        if (stared() && !Stare.REMOTE.contains(current.kind())) return;
        final LivingEntity target = getTarget();
        attackTick++;
        // During the windup the boss stands and faces the target, and each kind that has one plays
        // its warning for the current tick.
        if (attackTick <= current.windup()) {
            getNavigation().stop();
            if (target != null) getLookControl().setLookAt(target, 60, 60);
            if (current.kind() == BossAttack.Kind.NOVA && attackTick % 3 == 0)
                warnNova(level, current, (double) attackTick / current.windup());
            if (current.kind() == BossAttack.Kind.GAZE) Visage.warn(this, level, current, attackTick);
            if (current.kind() == BossAttack.Kind.BURROW) Burrow.dig(this, level, current, attackTick);
            if (current.kind() == BossAttack.Kind.INHALE) {
                if (attackTick == 1) inhale.prepare(level, current, target);
                inhale.warn(level, current, attackTick);
            }
            if (current.kind() == BossAttack.Kind.DRAIN) drain.warn(level, current, attackTick);
            if (current.kind() == BossAttack.Kind.DEVILS) devils.warn(level, current, target, attackTick);
            if (current.kind() == BossAttack.Kind.GULP) gulp.warn(level, current, target, attackTick);
            if (current.kind() == BossAttack.Kind.CYCLONE) cyclone.warn(level, current, target, attackTick);
            if (current.kind() == BossAttack.Kind.DIVE) Dive.dig(this, level, current, attackTick);
            if (current.kind() == BossAttack.Kind.HALO) halo.warn(level, current, attackTick);
            if (current.kind() == BossAttack.Kind.FORGE) forging.warn(level, current, attackTick);
            if (current.kind() == BossAttack.Kind.EMBERS) embers.warn(level, current, attackTick);
            if (current.kind() == BossAttack.Kind.TETHER) tethers.warn(level, current, attackTick);
            if (current.kind() == BossAttack.Kind.COCOON) cocoon.warn(level, current, attackTick);
            if (current.kind() == BossAttack.Kind.RIFTS) spinning.warn(level, current, target, attackTick);
            if (current.kind() == BossAttack.Kind.SPECTRUM) spectrum.warn(level, current, target, attackTick);
            if (current.kind() == BossAttack.Kind.SORT) sorting.warn(level, current, attackTick);
            if (current.kind() == BossAttack.Kind.GATHER) gather.warn(level, current, attackTick);
            if (current.kind() == BossAttack.Kind.SQUALL) squall.warn(level, current, target, attackTick);
            if (current.kind() == BossAttack.Kind.BULLETS) bullets.warn(level, current, attackTick);
            if (current.kind() == BossAttack.Kind.WATCH) Watch.warn(this, level, current, target, attackTick);
            if (current.kind() == BossAttack.Kind.BEAM) chargeBeam(level, current);
            if (current.kind() == BossAttack.Kind.PULL) pulls.warn(level, current, attackTick);
            if (current.kind() == BossAttack.Kind.BLINK && Flicker.flicker(current) && target != null)
                Flicker.warn(this, level, target, attackTick);
            if (current.kind() == BossAttack.Kind.HEAL && attackTick % 3 == 0)
                emit(level, fx(BossParticle.Kind.HEAL, 1.3f), getX(), getY() + getBbHeight() * 0.6, getZ(), 2, getBbWidth() * 0.4, getBbHeight() * 0.25, getBbWidth() * 0.4, 0.02);
            // The attack is performed on the last windup tick. Example: a windup of 20 performs at
            // attackTick 20, and the active span counts from 1 at attackTick 21.
            if (attackTick == current.windup()) perform(level, current, target);
            return;
        }
        final int active = attackTick - current.windup();
        // Charge, beam, pull, breath and watch act each active tick; a leap lets travel carry the
        // boss; any other kind only stands still.
        switch (current.kind()) {
            case CHARGE -> tickCharge(level, current);
            case BEAM -> tickBeam(level, current, target, active);
            case PULL -> {
                tickPull(level, current);
                pulls.tick(level, current, active);
            }
            case BREATH -> tickBreath(level, current, target, active);
            case WATCH -> Watch.tick(this, level, current, target, active);
            case LEAP -> {}
            default -> getNavigation().stop();
        }
        /* A leap lasts until it lands, up to 100 ticks. */
        final boolean holdLeap = leaping && current.kind() == BossAttack.Kind.LEAP && active < 100;
        /* A lash that has already been pulled back ends the attack. */
        final boolean lashStuck = current.kind() == BossAttack.Kind.LASH && lash == null && active > 1;
        // The attack ends after its active length, or when a lash has already come back, unless a
        // leap is still airborne within its 100-tick limit.
        if ((active >= current.active() || lashStuck) && !holdLeap) {
            if (current.kind() == BossAttack.Kind.PULL) pulls.end(level, current);
            this.current = null;
            chargeDirection = null;
            leaping = false;
        }
    }

    private void perform(final ServerLevel level, final BossAttack ringAttack, @Nullable final LivingEntity entity) {
        // Example: attack damage 10, attack multiplier 1.5 and an illusion share of 0.5 give 7.5.
        final double damage = getAttributeValue(Attributes.ATTACK_DAMAGE) * ringAttack.damage() * (illusion() ? illusionDamage : 1);
        switch (ringAttack.kind()) {
            case SWEEP -> sweep(level, ringAttack, damage);
            case CHARGE -> {
                if (entity == null) break;
                final Vec3 toTarget = entity.position().subtract(position());
                chargeDirection = new Vec3(toTarget.x, 0, toTarget.z).normalize();
                playSound(ModSounds.of("act.boss.charge"), 1.5f, 0.7f);
            }
            case SLAM -> {
                // The "front" slam lands 0.7 of the attack's range ahead of the boss; any other
                // pattern lands on the boss.
                final Vec3 at = "front".equals(ringAttack.pattern())
                        ? position().add(Vec3.directionFromRotation(0, getYRot()).scale(ringAttack.range() * 0.7))
                        : position();
                slam(level, at, ringAttack.radius(), damage, ringAttack.effect(), 1.1);
            }
            case LEAP -> leap(entity, ringAttack, damage);
            case VOLLEY -> volley(level, entity, ringAttack);
            /* The beam itself runs in tickBeam. */
            case BEAM -> playSound(ModSounds.of("act.boss.beam"), 1.5f, 0.6f);
            case PULL -> playSound(ModSounds.of("act.boss.pull"), 2f, 0.5f);
            case BREATH -> playSound(ModSounds.of("act.boss.breath"), 2f, 0.4f);
            case WATCH -> Watch.start(this, level, ringAttack, entity);
            case RING -> {
                ringTicks = 0;
                this.ringAttack = ringAttack;
                ringY = floorBelow(level);
                playSound(ModSounds.of("act.boss.ring"), 1.2f, 0.6f);
            }
            case SUMMON -> summon(level, ringAttack, entity);
            case ROAR -> roar(level, ringAttack);
            case BLINK -> {
                if (entity == null) break;
                final boolean flicker = Flicker.flicker(ringAttack);
                if (flicker) Flicker.dim(this, level, ringAttack);
                blinkBehind(entity);
                if (flicker) Flicker.arrive(this, level);
            }
            case SHIELD -> {
                // The shield lasts the attack's duration but at least 20 ticks; its damage value
                // becomes the reflect share, floored at zero.
                shieldTicks = Math.max(20, ringAttack.duration());
                reflect = Math.max(0, ringAttack.damage());
                setShielded(true);
                playSound(ModSounds.of("act.boss.shield"), 1f, 1.2f);
                emit(level, fx(BossParticle.Kind.SHIELD, 1.5f), getX(), getY() + getBbHeight() * 0.5, getZ(), reflect > 0 ? 46 : 28, getBbWidth() * 0.55, getBbHeight() * 0.45, getBbWidth() * 0.55, 0);
                if (reflect > 0) playSound(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 2f, 0.6f);
                /* A shield attack may also summon. */
                if (ringAttack.creature() != null) summon(level, ringAttack, entity);
            }
            case HEAL -> {
                // Heals a share of maximum health: a damage value of 0.1 on a maximum of 300
                // restores 30.
                heal((float) (getMaxHealth() * ringAttack.damage()));
                emit(level, fx(BossParticle.Kind.HEAL, 1.6f), getX(), getY() + getBbHeight() * 0.7, getZ(), 16, getBbWidth() * 0.5, 0.5, getBbWidth() * 0.5, 0.03);
                emit(level, fx(BossParticle.Kind.RING, getBbWidth()), getX(), getY() + getBbHeight() * 0.5, getZ(), 1, 0, 0, 0, 0);
                playSound(ModSounds.of("act.boss.heal"), 1f, 0.5f);
            }
            case ERUPT -> erupt(level, ringAttack, entity);
            case SPIKES -> spikes(level, ringAttack, entity);
            case DIVIDE -> startDivide(level, ringAttack, entity);
            case MIRAGE -> mirage(level, ringAttack, entity);
            case LASH -> lash(ringAttack, entity);
            case FALL -> fall(level, ringAttack, entity);
            case NOVA -> nova(level, ringAttack);
            case WEIGHT -> weight.cast(level, ringAttack, entity);
            case CAST -> cast.pour(level, ringAttack, entity);
            case GAZE -> Visage.strike(this, level, ringAttack);
            case BURROW -> burrow.start(level, ringAttack, entity);
            case INHALE -> inhale.cast(level, ringAttack);
            case ARC -> arcs.cast(level, ringAttack, entity);
            case DRAIN -> drain.cast(level, ringAttack, entity);
            case DEVILS -> devils.cast(level, ringAttack);
            case GULP -> gulp.start(level, ringAttack, entity);
            case CYCLONE -> cyclone.cast(level, ringAttack, entity);
            case DIVE -> dive.start(level, ringAttack, entity);
            case SPECTRUM -> spectrum.cast(level, ringAttack, entity);
            case SORT -> sorting.cast(level, ringAttack, entity);
            case HALO -> halo.cast(level, ringAttack, entity);
            case FORGE -> forging.cast(level, ringAttack);
            case EMBERS -> embers.cast(level, ringAttack);
            case TETHER -> tethers.cast(level, ringAttack);
            case COCOON -> cocoon.cast(level, ringAttack);
            case RIFTS -> spinning.cast(level, ringAttack, entity);
            case ECLIPSE -> starless.snuff(level, ringAttack, entity);
            case TEARS -> starless.tear(level, ringAttack, entity);
            case SKY -> starless.sky(level, ringAttack, entity);
            case HEXAGON -> hexagon.cast(level, ringAttack, entity);
            case GATHER -> gather.cast(level, ringAttack);
            case SQUALL -> squall.cast(level, ringAttack, entity);
            case BULLETS -> bullets.cast(level, ringAttack, entity);
            case COMB -> comb.cast(level, ringAttack, entity);
            default -> {}
        }
    }

    /// Living foes within `reach` of the boss's edge.
    private List<LivingEntity> victims(final ServerLevel level, final double reach) {
        // The box finds candidates, then the centre distance must be within reach plus half the
        // boss's width. Example: width 3 and reach 4 allow up to 5.5 blocks. Hostile creatures
        // from the boss's own world are left out.
        return level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(reach),
                entity -> entity != this && entity.isAlive()
                        && (!(entity instanceof Creature creature)
                        || !creature.kind().world().equals(kind().world()) || !creature.kind().hostile())
                        && entity.distanceToSqr(this) <= (reach + getBbWidth() * 0.5) * (reach + getBbWidth() * 0.5));
    }

    private void push(final LivingEntity entity, final double power) {
        // Knockback takes the direction from the entity toward the boss, which pushes the entity
        // away from it.
        entity.knockback(power, getX() - entity.getX(), getZ() - entity.getZ(), damageSources().mobAttack(this), 0);
        Lift.settle(entity);
        Ledge.hold(entity);
        // Player velocity is set on the server, so players are flagged to have it sent to their
        // client.
        if (entity instanceof ServerPlayer player) {
            player.needsSync = true;
            player.syncVelocity = true;
        }
    }

    /// Marks an entity whose motion was set directly so the change reaches the client.
    private static void moved(final LivingEntity entity) {
        Lift.settle(entity);
        Ledge.hold(entity);
        entity.needsSync = true;
        if (entity instanceof ServerPlayer player) player.syncVelocity = true;
    }

    /// Hurts the entity and, if the hit lands, applies the ability's effect.
    private void harm(final LivingEntity entity, final double amount, @Nullable final Ability ability) {
        // When the hit is refused, no ledge hold or ability effect is applied.
        if (!entity.hurtServer((ServerLevel) level(), damageSources().mobAttack(this), (float) amount)) return;
        Ledge.hold(entity);
        if (ability != null) strike(entity, EnumSet.of(ability));
    }

    /* Knockback resistance modifier added while the beam burns, so the beam does not push. */
    private static final Identifier STEADY = Identifier.fromNamespaceAndPath("unbound", "beam_steady");
    /// Ticks before the end of the beam windup at which the beam appears.
    private static final int BEAM_CHARGE = 12;
    /// Share of max health that, dealt during a heal windup, interrupts it.
    private static final float HEAL_BREAK = 0.04f;

    private int hurryUntil;
    private double hurrySpeed;

    private void burn(final LivingEntity entity, final double amount, @Nullable final Ability ability) {
        final AttributeInstance attribute = entity.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        // With no knockback attribute, or a STEADY modifier already present from an outer call,
        // the hit goes through unchanged.
        if (attribute == null || attribute.hasModifier(STEADY)) {
            harm(entity, amount, ability);
            return;
        }
        // Adding 1.0 knockback resistance for the duration of the hit keeps the beam from shoving;
        // the finally block removes it even if the hit throws.
        attribute.addTransientModifier(new AttributeModifier(STEADY, 1.0, AttributeModifier.Operation.ADD_VALUE));
        try {
            harm(entity, amount, ability);
        } finally {
            attribute.removeModifier(STEADY);
        }
    }

    private void slam(final ServerLevel level, final Vec3 center, final double radius, final double damage, @Nullable final Ability ability, final double push) {
        for (final LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(radius),
                other -> foe(other) && other.position().distanceTo(center) <= radius)) {
            harm(entity, damage, ability);
            // Knockback points away from the slam centre, with the damage passed as the final
            // argument.
            entity.knockback(push, center.x - entity.getX(), center.z - entity.getZ(), damageSources().mobAttack(this), (float) damage);
            moved(entity);
        }
        emit(level, fx(BossParticle.Kind.RING, (float) Math.max(1.5, radius * 0.9)), center.x, center.y + 0.4, center.z, 1, 0, 0, 0, 0);
        ringFling(level, fx(BossParticle.Kind.MOTE, 1.4f), center.x, center.y + 0.2, center.z, radius * 0.35, 24, 0, 0.32, 0.02);
        emit(level, fx(signature(), 1.2f), center.x, center.y + 0.5, center.z, 14, radius * 0.3, 0.2, radius * 0.3, 0.22);
        final BlockState blockState = level.getBlockState(BlockPos.containing(center.x, center.y - 0.5, center.z));
        // Block debris is only emitted when there is a block half a block below the centre.
        if (!blockState.isAir())
            emit(level, new BlockParticleOption(ParticleTypes.BLOCK, blockState), center.x, center.y + 0.2, center.z, 24, radius * 0.4, 0.1, radius * 0.4, 0.15);
        playSound(ModSounds.of("act.boss.slam"), 1.0f, 0.8f);
    }

    /// Hits everything in front of the boss within the attack radius.
    private void sweep(final ServerLevel level, final BossAttack attack, final double damage) {
        final Vec3 facing = Vec3.directionFromRotation(0, getYRot());
        for (final LivingEntity entity : victims(level, attack.radius())) {
            final Vec3 offset = entity.position().subtract(position());
            final Vec3 flat = new Vec3(offset.x, 0, offset.z);
            // A dot product of at least 0.5 covers 60 degrees to either side of the facing, a
            // 120-degree arc; a foe almost exactly on the boss's centre is always hit.
            if (flat.length() < 0.01 || flat.normalize().dot(facing) >= 0.5) {
                harm(entity, damage, attack.effect());
                push(entity, 0.9);
            }
        }
        final BossParticle slash = fx(BossParticle.Kind.SLASH, (float) Math.max(1, attack.radius() * 0.3));
        // Three slash particles at -40, 0 and 40 degrees around the facing, at slightly different
        // heights.
        for (int side = -1; side <= 1; side++) {
            final Vec3 spot = facing.yRot((float) Math.toRadians(side * 40));
            emit(level, slash, getX() + spot.x * attack.radius() * 0.55, getY() + getBbHeight() * (0.45 + 0.06 * side),
                    getZ() + spot.z * attack.radius() * 0.55, 1, 0, 0, 0, 0);
        }
        emit(level, fx(BossParticle.Kind.SPARK), getX() + facing.x * attack.radius() * 0.5, getY() + getBbHeight() * 0.5,
                getZ() + facing.z * attack.radius() * 0.5, 12, attack.radius() * 0.3, 0.3, attack.radius() * 0.3, 0.1);
        playSound(ModSounds.of("act.boss.sweep"), 1.5f, 0.6f);
    }

    /// Runs the charge forward; stops at a ledge or a wall.
    private void tickCharge(final ServerLevel level, final BossAttack attack) {
        final Vec3 chargeDirection = this.chargeDirection;
        if (chargeDirection == null) return;
        // Charge speed is three times movement speed, at least 0.5 blocks per tick; movement speed
        // 0.3 gives 0.9.
        final double speed = Math.max(0.5, getAttributeValue(Attributes.MOVEMENT_SPEED) * 3.0);
        final Vec3 ahead = position().add(chargeDirection.scale(getBbWidth() * 0.5 + speed));
        final Vec3 farAhead = position().add(chargeDirection.scale(getBbWidth() * 0.5 + speed + 2));
        // Floor is probed one step ahead and two blocks further; a missing floor at either point
        // stops the charge before the boss runs off a ledge.
        if (!floorAhead(level, ahead) || !floorAhead(level, farAhead)) {
            setDeltaMovement(0, getDeltaMovement().y, 0);
            this.chargeDirection = null;
            this.current = null;
            return;
        }
        setDeltaMovement(chargeDirection.x * speed, getDeltaMovement().y, chargeDirection.z * speed);
        // Yaw from atan2(-x, z) turns the boss and its body to face along the charge.
        setYRot((float) Math.toDegrees(Math.atan2(-chargeDirection.x, chargeDirection.z)));
        yBodyRot = getYRot();
        final double damage = getAttributeValue(Attributes.ATTACK_DAMAGE) * attack.damage() * strength();
        boolean engaged = false;
        for (final LivingEntity entity : victims(level, 1.0)) {
            harm(entity, damage, attack.effect());
            push(entity, 1.4);
            // Hitting a player or the current target marks the charge as engaged.
            if (entity instanceof Player || entity == getTarget()) engaged = true;
        }
        /* A grounded elite stops its charge on hitting a player or its target. */
        if (engaged && guard != null && !kind().move().airborne()) {
            setDeltaMovement(0, getDeltaMovement().y, 0);
            this.chargeDirection = null;
            current = null;
            playSound(ModSounds.of("act.boss.charge.hit"), 0.8f, 0.9f);
            return;
        }
        // Walking into a wall ends the charge without a separate damage step.
        if (horizontalCollision) {
            this.chargeDirection = null;
            current = null;
            playSound(ModSounds.of("act.boss.charge.hit"), 0.8f, 0.9f);
        }
    }

    /// Whether there is floor within eight blocks below the probe.
    private boolean floorAhead(final ServerLevel level, final Vec3 probe) {
        // Starts half a block above the boss's feet, at the probe's column, and checks up to eight
        // blocks downward.
        final BlockPos.MutableBlockPos pos = BlockPos.containing(probe.x, getY() + 0.5, probe.z).mutable();
        for (int step = 0; step < 8; step++) {
            if (Ledge.floorAt(level, pos)) return true;
            pos.move(0, -1, 0);
        }
        return false;
    }

    /// Jumps toward the target; the slam happens on landing in [#travel].
    private void leap(@Nullable final LivingEntity entity, final BossAttack attack, final double damage) {
        if (entity == null) return;
        final Vec3 toward = entity.position().subtract(position());
        // Horizontal distance floored at 1 avoids dividing by zero. Strength is 12% of the
        // distance clamped to 0.6..1.6: 5 blocks give 0.6, 10 give 1.2, 20 give 1.6.
        final double dist = Math.max(1, Math.sqrt(toward.x * toward.x + toward.z * toward.z));
        final double strength = Mth.clamp(dist * 0.12, 0.6, 1.6);
        // The vertical launch uses the attack's speed when positive, otherwise 0.9.
        setDeltaMovement(toward.x / dist * strength, attack.speed() > 0 ? attack.speed() : 0.9, toward.z / dist * strength);
        setOnGround(false);
        needsSync = true;
        leaping = true;
        leapRadius = attack.radius();
        leapDamage = damage;
        leapEffect = attack.effect();
        // Only the "wave" pattern keeps the attack, so a shockwave ring follows the landing.
        leapWave = "wave".equals(attack.pattern()) ? attack : null;
        playSound(ModSounds.of("act.boss.leap"), 1.5f, 0.6f);
    }

    @Override
    public void travel(final Vec3 vec) {
        super.travel(vec);
        // Landing is checked on even ticks only, so the slam can lag touchdown by one tick.
        if (leaping && onGround() && level() instanceof ServerLevel level && tickCount % 2 == 0) {
            leaping = false;
            slam(level, position(), leapRadius, leapDamage, leapEffect, 1.3);
            // A wave leap starts the ring at the landing height, and leapWave is cleared so the
            // wave is used once.
            if (leapWave != null) {
                ringTicks = 0;
                ringAttack = leapWave;
                ringY = getY();
                leapWave = null;
                emit(level, fx(BossParticle.Kind.SPARK, 1.5f), getX(), getY() + 0.3, getZ(), 30, getBbWidth() * 0.8, 0.2, getBbWidth() * 0.8, 0.12);
            }
            // The leap ends with its landing instead of waiting out the active span.
            if (current != null && current.kind() == BossAttack.Kind.LEAP) current = null;
        }
    }

    private void volley(final ServerLevel level, @Nullable final LivingEntity entity, final BossAttack attack) {
        if (entity == null) return;
        final boolean quill = "quill".equals(attack.pattern());
        // Quills ignore the effect; other volleys pick fire, frost or acid spit from the effect,
        // and light spit when there is none or it matches no listed ability.
        final Spit.Kind kind = quill ? Spit.Kind.QUILL : attack.effect() == null ? Spit.Kind.LIGHT : switch (attack.effect()) {
            case HEAT -> Spit.Kind.FIRE;
            case FREEZE -> Spit.Kind.FROST;
            case ACID -> Spit.Kind.ACID;
            default -> Spit.Kind.LIGHT;
        };
        // Quills leave from 80% of the boss's height, spit from just below its eyes; the aim goes
        // toward the target's eyes raised by 10% of its height.
        final double originY = quill ? getY() + getBbHeight() * 0.8 : getEyeY() - 0.2;
        final Vec3 aim = entity.getEyePosition().subtract(getX(), originY, getZ())
                .add(0, entity.getBbHeight() * 0.1, 0).normalize();
        final int count = Math.max(1, attack.count());
        /* Total fan angle in degrees. */
        final float spread = quill ? 56 : 24;
        for (int shot = 0; shot < count; shot++) {
            // Shots spread evenly across the fan. Example: five shots in a 24-degree fan aim at
            // -12, -6, 0, 6 and 12 degrees; a single shot goes straight.
            final Vec3 dir = aim.yRot((float) Math.toRadians(count == 1 ? 0 : -spread / 2 + spread * shot / (count - 1)));
            // Only light spit carries the attack's effect; quills instead get a damage power from
            // the boss's attack.
            final Spit spit = new Spit(level, this, kind).carry(kind == Spit.Kind.LIGHT ? attack.effect() : null);
            if (quill) spit.power((float) (getAttributeValue(Attributes.ATTACK_DAMAGE) * attack.damage() * strength()));
            spit.setPos(getX(), originY, getZ());
            spit.shoot(dir.x, dir.y + (quill ? 0.06 : 0), dir.z, quill ? 1.5f : 1.3f, 1f);
            level.addFreshEntity(spit);
        }
        if (quill) {
            playSound(ModSounds.of("act.boss.volley"), 1.8f, 0.7f);
            playSound(ModSounds.of("act.boss.volley.dart"), 1.4f, 0.6f);
        } else {
            playSound(ModSounds.of("act.boss.volley.spit"), 1.5f, 0.6f);
        }
    }

    /// Expands the shockwave ring along the ground; it hits grounded foes at its edge.
    private void tickRing(final ServerLevel level) {
        final BossAttack attack = ringAttack;
        if (attack == null || ringTicks < 0) return;
        // At least 10 ticks. The radius grows linearly: range 12 over 20 ticks moves 0.6 per tick,
        // reaching 6 at tick 10 and the full range at tick 20.
        final int duration = Math.max(10, attack.duration());
        ringTicks++;
        final double radius = attack.range() * ringTicks / duration;
        final double step = attack.range() / duration;
        final double damage = getAttributeValue(Attributes.ATTACK_DAMAGE) * attack.damage();
        final BossParticle wave = fx(BossParticle.Kind.WAVE, 1.6f);
        final BossParticle effect = effectParticle(attack.effect());
        final BlockState blockState = level.getBlockState(BlockPos.containing(getX(), ringY - 0.5, getZ()));
        // More particles for a wider ring: 36 plus two per block of radius.
        final int count = 36 + (int) Math.round(radius * 2);
        ringFling(level, wave, getX(), ringY + 0.25, getZ(), radius, count, 0, step, 0);
        // The effect ring is drawn on even ticks with about a sixth of the particles.
        if (ringTicks % 2 == 0) ring(level, effect, getX(), ringY + 0.3, getZ(), radius, (count + 5) / 6, 0, 1, 0, 0.1, 0, 0.02);
        if (!blockState.isAir()) ring(level, new BlockParticleOption(ParticleTypes.BLOCK, blockState), getX(), ringY + 0.2, getZ(), radius, (count + 7) / 8, 0, 1, 0.1, 0.1, 0.1, 0.1);
        for (final LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(attack.range() + 1), this::foe)) {
            // Horizontal distance from the boss's current position at the foe's own height, so a
            // jump does not change the measured distance.
            final double dist = Math.sqrt(entity.distanceToSqr(getX(), entity.getY(), getZ()));
            // Only foes below ringY plus 0.9 that are on the ground or not rising faster than 0.05
            // are hit, so jumping over the wave avoids it.
            final boolean grounded = entity.getY() < ringY + 0.9 && (entity.onGround() || entity.getDeltaMovement().y < 0.05);
            // The hit band is 0.9 blocks on either side of the edge; with a step of 0.6 per tick,
            // the same foe can be hit on more than one tick.
            if (Math.abs(dist - radius) <= 0.9 && grounded) {
                harm(entity, damage, attack.effect());
                push(entity, 0.6);
            }
        }
        // Ends after the full duration, resetting ringTicks to -1 and clearing the attack.
        if (ringTicks >= duration) {
            ringTicks = -1;
            ringAttack = null;
        }
    }

    private void summon(final ServerLevel level, final BossAttack attack, @Nullable final LivingEntity entity) {
        // Nothing is summoned when the attack names no creature or the name has no registered
        // type.
        if (attack.creature() == null) return;
        final EntityType<?> type = ModEntities.creature(attack.creature());
        if (type == null) return;
        final boolean mouth = "mouth".equals(attack.pattern());
        final Vec3 facing = Vec3.directionFromRotation(0, getYHeadRot());
        final Vec3 spawnAt = position().add(facing.scale(getBbWidth() * 0.6)).add(0, getBbHeight() * 0.35, 0);
        int summonRoom = Creature.summonRoom(level, type, position());
        if (entity != null) summonRoom = Math.min(summonRoom, Creature.summonRoom(level, type, entity.position()));
        // At least one and at most the attack's count, capped by the room left at the boss and,
        // when there is a target, at the target as well.
        final int count = Math.min(Math.max(1, attack.count()), summonRoom);
        for (int n = 0; n < count; n++) {
            final Creature creature = (Creature) type.create(level, EntitySpawnReason.REINFORCEMENT);
            if (creature == null) continue;
            creature.arrive(Creature.Arrival.CALL);
            if (mouth) {
                // Mouth spawns fan from -50 to 50 degrees. Example: three creatures go out at -50,
                // 0 and 50, and each is tossed forward and up.
                final float spread = count == 1 ? 0 : -50 + 100f * n / (count - 1);
                final Vec3 dir = facing.yRot((float) Math.toRadians(spread));
                creature.snapTo(spawnAt.x + dir.x * 0.5, spawnAt.y, spawnAt.z + dir.z * 0.5, getYHeadRot() - spread, 0);
                creature.setDeltaMovement(dir.x * 0.6, 0.25 + random.nextDouble() * 0.15, dir.z * 0.6);
            } else {
                final double angle = random.nextDouble() * Math.PI * 2;
                final double dist = 2.5 + random.nextDouble() * 2.0;
                // Other spawns land 2.5 to 4.5 blocks away in a random direction, 1.5 blocks
                // higher for fliers.
                creature.snapTo(getX() + Math.cos(angle) * dist, getY() + (creature.kind().move().airborne() ? 1.5 : 0), getZ() + Math.sin(angle) * dist, random.nextFloat() * 360f, 0);
            }
            creature.setTarget(entity);
            level.addFreshEntity(creature);
            // Each summon joins the brood, so dissolveBrood removes it when the boss dies or
            // rests.
            brood.add(creature.getUUID());
            emit(level, fx(BossParticle.Kind.SPARK), creature.getX(), creature.getY() + 0.5, creature.getZ(), 10, 0.3, 0.3, 0.3, 0.06);
        }
        if (mouth) {
            // The mouth burst uses the attack's effect or else the kind's first ability.
            emit(level, effectParticle(attack.effect() != null ? attack.effect() : kind().abilities().stream().findFirst().orElse(null)), spawnAt.x, spawnAt.y, spawnAt.z, 22, 0.6, 0.4, 0.6, 0.08);
            emit(level, fx(signature()), spawnAt.x, spawnAt.y, spawnAt.z, 12, 0.5, 0.3, 0.5, 0.15);
            playSound(ModSounds.layer(SoundEvents.FROG_TONGUE), 2f, 0.5f);
        }
        playSound(ModSounds.of("act.boss.summon"), 1.5f, 0.6f);
    }

    /// The beam from the boss's eyes to the target; blocks stop it.
    private void tickBeam(final ServerLevel level, final BossAttack attack, @Nullable final LivingEntity entity, final int tick) {
        getNavigation().stop();
        if (entity == null) return;
        getLookControl().setLookAt(entity, 30, 30);
        final Vec3 eyePosition = getEyePosition();
        // Aims 30% of the target's height below its eyes; a block in the way ends the beam at the
        // hit point.
        Vec3 end = entity.getEyePosition().subtract(0, entity.getBbHeight() * 0.3, 0);
        final BlockHitResult result = level.clip(new ClipContext(eyePosition,
                end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        final boolean hitBlock = result.getType() == HitResult.Type.BLOCK;
        if (hitBlock) {
            end = result.getLocation();
            if (tick % 3 == 0) {
                emit(level, fx(BossParticle.Kind.SPARK), end.x, end.y, end.z, 3, 0.15, 0.15, 0.15, 0.08);
                emit(level, new BlockParticleOption(ParticleTypes.BLOCK, level.getBlockState(result.getBlockPos())), end.x, end.y, end.z, 2, 0.1, 0.1, 0.1, 0.1);
            }
        }
        final double dist = eyePosition.distanceTo(end);
        /* Aim lower at players when their feet are in clear view. */
        if (!hitBlock && entity instanceof Player) {
            final Vec3 alt = entity.position().add(0, 0.3, 0);
            if (level.clip(new ClipContext(eyePosition, alt,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS)
                end = alt;
        }
        final Vec3 eyeToEnd = end.subtract(eyePosition);
        final double length = eyeToEnd.length();
        final Vec3 dir = eyeToEnd.normalize();
        if (tick % 2 == 0) {
            final Vec3 puff = eyePosition.add(dir.scale(random.nextDouble() * length));
            emitAway(level, attack.effect() != null ? effectParticle(attack.effect()) : fx(signature()), puff.x, puff.y, puff.z, 1, 0.1, 0.1, 0.1, 0.02, 1.3);
        }
        // Burns every fifth active tick for 40% of the attack's damage, only without a block in
        // the way, with line of sight and within range plus two.
        if (tick % 5 == 0 && !hitBlock && hasLineOfSight(entity) && dist <= attack.range() + 2)
            burn(entity, getAttributeValue(Attributes.ATTACK_DAMAGE) * attack.damage() * 0.4, attack.effect());
        ray(level, attack, eyePosition, end, hitBlock, tick);
    }

    /// The live beam entity, spawned anew if missing or fading.
    private BossBeam beamOf(final ServerLevel level, final BossAttack attack, final Vec3 from) {
        // A missing, removed or fading beam is replaced with a new one using the attack's beam
        // style, or "plain".
        if (beamRay == null || beamRay.isRemoved() || beamRay.fading())
            beamRay = BossBeam.spawn(level, from, attack.beam() != null ? attack.beam() : "plain", beamColor(attack), 1);
        return beamRay;
    }

    private int beamColor(final BossAttack attack) {
        // The attack's colour for this phase, defaulting to the phase colour.
        return attack.color(phase(), boss().phase(phase()).color());
    }

    /// Shows the beam at the eyes during the last ticks of the windup.
    private void chargeBeam(final ServerLevel level, final BossAttack attack) {
        // Shows only in the last BEAM_CHARGE ticks of the windup. Example: a 30-tick windup shows
        // the beam from attackTick 19.
        if (attack.windup() - attackTick >= BEAM_CHARGE) return;
        final Vec3 eyePosition = getEyePosition();
        beamOf(level, attack, eyePosition).aim(eyePosition, null, eyePosition, 4);
    }

    private void ray(final ServerLevel level, final BossAttack attack, final Vec3 from, final Vec3 to, final boolean hitBlock, final int tick) {
        // In the last three active ticks a beam that is gone is not respawned, and one still
        // present is aimed one last time and then faded.
        final boolean finishing = tick >= attack.active() - 3;
        if (finishing && (beamRay == null || beamRay.isRemoved())) return;
        final BossBeam beam = beamOf(level, attack, from);
        beam.tint(beamColor(attack));
        beam.aim(from, null, to, hitBlock ? 1 : 2);
        if (finishing) dropBeam();
    }

    private void dropBeam() {
        if (beamRay != null) {
            beamRay.fade();
            beamRay = null;
        }
    }

    /// Pulls players toward the boss.
    private void tickPull(final ServerLevel level, final BossAttack attack) {
        getNavigation().stop();
        // Three pull styles share the code: vortex, lure or tendril, and the plain pull.
        final boolean vortex = "vortex".equals(attack.pattern());
        for (final LivingEntity entity : victims(level, attack.range())) {
            // Only players the pulls controller accepts are pulled; other victims are left alone.
            if (!(entity instanceof Player) || !pulls.affects(level, attack, entity)) continue;
            /* A vortex does not pull through walls. */
            if (vortex && level.clip(new ClipContext(getEyePosition(),
                    entity.getEyePosition().subtract(0, 0.4, 0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                    .getType() == HitResult.Type.BLOCK) continue;
            final Vec3 pullDir = position().subtract(entity.position());
            // A vortex stops pulling 2.5 blocks beyond half the width, lure and tendril at 1.5,
            // and a plain pull at the standoff plus 0.3, but no less than 2 blocks.
            if (vortex || Pulls.lure(attack) || Pulls.tendril(attack)
                    ? pullDir.length() < (vortex ? getBbWidth() * 0.5 + 2.5
                            : getBbWidth() * 0.5 + 1.5)
                    : pullDir.length() < Math.max(2, getBbWidth() * 0.5 + standoff() + 0.3)) {
                /* Close enough: a plain pull only cancels motion toward the boss. */
                if (!vortex && !Pulls.lure(attack) && !Pulls.tendril(attack)) {
                    final Vec3 deltaMovement = entity.getDeltaMovement();
                    final Vec3 side = new Vec3(pullDir.x, 0, pullDir.z).normalize();
                    final double along = deltaMovement.x * side.x + deltaMovement.z * side.z;
                    if (along > 0.01) {
                        entity.setDeltaMovement(deltaMovement.x - side.x * along, deltaMovement.y, deltaMovement.z - side.z * along);
                        if (entity instanceof ServerPlayer player) {
                            player.needsSync = true;
                            player.syncVelocity = true;
                        }
                    }
                }
                continue;
            }
            // Beyond that distance each tick adds 0.12 toward the boss and 0.02 upward to the
            // player's motion.
            final Vec3 pullStep = pullDir.normalize().scale(0.12);
            entity.setDeltaMovement(entity.getDeltaMovement().add(pullStep.x, 0.02, pullStep.z));
            if (entity instanceof ServerPlayer player) {
                player.needsSync = true;
                player.syncVelocity = true;
            }
            // Vortex-pulled players are also held at ledges by Ledge.hold.
            if (vortex) Ledge.hold(entity);
        }
        if (vortex && tickCount % 2 == 0) {
            final BossParticle dust = fx(BossParticle.Kind.GUST, 1.6f);
            final Vec3 eyePosition = getEyePosition();
            for (int n = 0; n < 5; n++) {
                final double angle = random.nextDouble() * Math.PI * 2;
                final double reach = attack.range() * (0.35 + random.nextDouble() * 0.6);
                final Vec3 spot = new Vec3(getX() + Math.cos(angle) * reach, getY() + 0.3 + random.nextDouble() * getBbHeight() * 0.8, getZ() + Math.sin(angle) * reach);
                // Gust particles head toward the eyes with a sideways part, so they swirl as they
                // close in.
                final Vec3 velocity = eyePosition.subtract(spot).normalize().scale(0.32).add(-Math.sin(angle) * 0.22, 0, Math.cos(angle) * 0.22);
                fling(level, dust, spot.x, spot.y, spot.z, velocity.x, velocity.y, velocity.z);
            }
        }
        if (tickCount % 2 == 0) {
            final BossParticle particle = fx(BossParticle.Kind.MOTE, 1.3f);
            for (int n = 0; n < 4; n++) {
                final double angle = random.nextDouble() * Math.PI * 2;
                final double reach = attack.range() * (0.4 + random.nextDouble() * 0.5);
                // Motes start 40% to 90% of the range out and move inward at 8% of their distance
                // per tick.
                fling(level, particle,
                        getX() + Math.cos(angle) * reach, getY() + 0.4 + random.nextDouble() * getBbHeight() * 0.6, getZ() + Math.sin(angle) * reach,
                        -Math.cos(angle) * reach * 0.08, 0, -Math.sin(angle) * reach * 0.08);
            }
        }
    }

    private void roar(final ServerLevel level, final BossAttack attack) {
        for (final LivingEntity entity : victims(level, attack.radius())) {
            entity.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 100, 1, false, false, true), this);
            entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 0, false, false, true), this);
            if (attack.effect() != null) strike(entity, EnumSet.of(attack.effect()));
            push(entity, 1);
        }
        emit(level, fx(BossParticle.Kind.RING, getBbWidth() * 1.8f), getX(), getY() + getBbHeight() * 0.6, getZ(), 1, 0, 0, 0, 0);
        emit(level, fx(BossParticle.Kind.RING, getBbWidth() * 1.1f), getX(), getY() + getBbHeight() * 0.6, getZ(), 1, 0, 0, 0, 0);
        emit(level, fx(BossParticle.Kind.SPARK, 1.4f), getX(), getY() + getBbHeight() * 0.6, getZ(), 24, getBbWidth() * 0.5, getBbHeight() * 0.3, getBbWidth() * 0.5, 0.25);
        playSound(ModSounds.creature(kind(), "ambient"), 2.5f, 0.4f);
    }

    /// Teleports three blocks behind the entity, or toward it if that fails.
    private void blinkBehind(final LivingEntity entity) {
        // Three blocks behind the entity's facing, 1.5 up for a flier, avoiding blocks the
        // enderman tag excludes; a failed teleport falls back to blinkTo.
        final Vec3 behind = Vec3.directionFromRotation(0, entity.getYRot()).scale(-3.0);
        final double bx = entity.getX() + behind.x;
        final double bz = entity.getZ() + behind.z;
        if (!randomTeleport(bx, entity.getY() + (kind().move().airborne() ? 1.5 : 0), bz, true,
                BlockTags.ENDERMAN_DOES_NOT_TELEPORT_TO))
            blinkTo(entity);
        else playSound(ModSounds.of("act.boss.blink"), 1.5f, 0.6f);
        getLookControl().setLookAt(entity, 90, 90);
    }

    /// Opens hazards at and around the target; the first one lies right on it.
    private void erupt(final ServerLevel level, final BossAttack attack, @Nullable final LivingEntity entity) {
        // Centred on the target or on the boss when there is none; the first hazard lies on the
        // centre and the rest 1.5 to 4.5 blocks away.
        final Vec3 center = entity == null ? position() : entity.position();
        for (int n = 0; n < Math.max(1, attack.count()); n++) {
            final double angle = random.nextDouble() * Math.PI * 2;
            final double dist = n == 0 ? 0 : 1.5 + random.nextDouble() * 3.0;
            hazard(new Vec3(center.x + Math.cos(angle) * dist, center.y, center.z + Math.sin(angle) * dist), attack);
        }
        playSound(ModSounds.of("act.boss.erupt"), 0.8f, 1.1f);
    }

    /// Adds a lingering hazard; `speed` is its growth per tick, up to 2.5 times the start radius.
    private void hazard(final Vec3 at, final BossAttack attack) {
        // Start radius at least 1 and growth at least 0. A growing hazard caps at 2.5 times its
        // start, a still one at its start; it lasts at least 40 ticks. Example: radius 2 and speed
        // 0.05 reach 5 after 60 ticks.
        final double size = Math.max(1, attack.radius());
        final double grow = Math.max(0, attack.speed());
        hazards.add(new Hazard(at, new double[]{size}, grow, size * (grow > 0 ? 2.5 : 1), attack.effect(), new int[]{Math.max(40, attack.duration())}));
        // The pools controller gets each hazard spot as well.
        if (level() instanceof ServerLevel level) pools.pour(level, at, attack);
    }

    /// Grows the hazards, draws them, and hurts foes inside every half second.
    private void tickHazards(final ServerLevel level) {
        if (hazards.isEmpty()) return;
        // Life drops before growth, so a hazard is removed on the tick its count reaches zero and
        // is not drawn or applied that tick.
        hazards.removeIf(h -> --h.left()[0] <= 0);
        for (final Hazard hazard : hazards) {
            // Grows by the growth per tick until the cap.
            hazard.radius()[0] = Math.min(hazard.max(), hazard.size() + hazard.grow());
            // Every third tick draws the fill, an edge of at least eight motes with a random start
            // angle, and a splash while still growing.
            if (tickCount % 3 == 0) {
                final int count = 1 + (int) Math.round(hazard.size() * 0.8);
                emit(level, hazard.effect() == null ? fx(signature()) : effectParticle(hazard.effect()), hazard.at().x, hazard.at().y + 0.1, hazard.at().z, count,
                        hazard.size() * 0.45, 0.05, hazard.size() * 0.45, 0.01);
                /* Outline of the hazard's edge. */
                final BossParticle mote = new BossParticle(BossParticle.Kind.MOTE, tint(hazard.effect()), hazard.grow() > 0 ? 1.4f : 1.1f);
                final int points = Math.max(8, (int) Math.round(hazard.size() * 4));
                final double phase = random.nextDouble();
                for (int k = 0; k < points; k++) {
                    final double angle = (k + phase) * Math.PI * 2 / points;
                    emit(level, mote, hazard.at().x + Math.cos(angle) * hazard.size(), hazard.at().y + 0.08, hazard.at().z + Math.sin(angle) * hazard.size(), 1, 0, 0, 0, 0);
                }
                if (hazard.grow() > 0 && hazard.size() < hazard.max()) {
                    final double angle = random.nextDouble() * Math.PI * 2;
                    emit(level, new BossParticle(BossParticle.Kind.SPLASH, tint(hazard.effect()), 1.2f), hazard.at().x + Math.cos(angle) * hazard.size(),
                            hazard.at().y + 0.1, hazard.at().z + Math.sin(angle) * hazard.size(), 1, 0, 0, 0, 0);
                }
            }
            // Damage is applied every ten ticks, to foes within the radius plus 0.3 horizontally
            // and 1.5 blocks vertically.
            if (tickCount % 10 != 0) continue;
            for (final LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(hazard.at(), hazard.at()).inflate(hazard.size(), 1.5, hazard.size()),
                    e -> foe(e) && Math.hypot(e.getX() - hazard.at().x, e.getZ() - hazard.at().z) <= hazard.size() + 0.3)) {
                /* A plain hazard slows and hurts a little. */
                if (hazard.effect() == null) {
                    entity.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 1, false, false, true), this);
                    harm(entity, getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.15, null);
                    continue;
                }
                // Hazards with an effect deal 30% of attack damage with that ability; plain ones
                // deal 15% and add Slowness II for 30 ticks.
                harm(entity, getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.3, hazard.effect());
            }
        }
    }

    /// The phase colour, or the ability's own colour when the ability is not the kind's own.
    private int tint(@Nullable final Ability ability) {
        // The kind's own abilities, and no ability, take the phase colour; foreign abilities use
        // their fixed colour.
        return ability == null || kind().abilities().contains(ability) ? boss().phase(phase()).color() : colorOf(ability);
    }

    private static int colorOf(@Nullable final Ability ability) {
        // Fixed colours for heat, freeze, acid and shock; anything else is light grey.
        if (ability == null) return 0xD8D8D8;
        return switch (ability) {
            case HEAT -> 0xFF7A1A;
            case FREEZE -> 0x8FE0FF;
            case ACID -> 0xA8E020;
            case SHOCK -> 0xFFF060;
            default -> 0xD8D8D8;
        };
    }

    /// The particle that shows an ability.
    private BossParticle effectParticle(@Nullable final Ability ability) {
        // No ability gives a phase-coloured spark; known abilities get their own particle kind in
        // the tint from tint.
        if (ability == null) return fx(BossParticle.Kind.SPARK);
        final BossParticle.Kind kind = switch (ability) {
            case HEAT -> BossParticle.Kind.EMBER;
            case FREEZE -> BossParticle.Kind.FROST;
            case ACID -> BossParticle.Kind.BUBBLE;
            default -> BossParticle.Kind.SPARK;
        };
        return new BossParticle(kind, tint(ability));
    }

    /// A small burst where a hit lands.
    public void splash(final ServerLevel level, final Vec3 vec, @Nullable final Ability ability) {
        // Particles stay 1.8 blocks from each player's eyes, so a hit on a player does not fill
        // that player's view.
        emitAway(level, effectParticle(ability), vec.x, vec.y, vec.z, 6, 0.2, 0.2, 0.2, 0.06, 1.8);
        // Acid splashes drops; other abilities splash sparks.
        final BossParticle.Kind kind = ability == Ability.ACID ? BossParticle.Kind.DROP : BossParticle.Kind.SPARK;
        emitAway(level, new BossParticle(kind, tint(ability)), vec.x, vec.y, vec.z, 5, 0.15, 0.15, 0.15, 0.12, 1.8);
    }

    private BossParticle fx(final BossParticle.Kind kind) {
        return new BossParticle(kind, boss().phase(phase()).color());
    }

    private BossParticle fx(final BossParticle.Kind kind, final float scale) {
        return new BossParticle(kind, boss().phase(phase()).color(), scale);
    }

    /// The particle kind of the current phase.
    private BossParticle.Kind signature() {
        return boss().phase(phase()).particle();
    }

    /// Sends particles to every player within 64 blocks, forced past the particle setting.
    private void emit(final ServerLevel level, final ParticleOptions options,
                      final double x, final double y, final double z, final int count,
                      final double dx, final double dy, final double dz, final double speed) {
        // Particles are sent player by player with the force flag, so each player within 64 blocks
        // of the point receives them.
        for (final ServerPlayer player : level.players())
            if (player.distanceToSqr(x, y, z) <= 64.0 * 64.0)
                level.sendParticles(player, options, true, false, x, y, z, count, dx, dy, dz, speed);
    }

    private void ringFling(final ServerLevel level, final ParticleOptions options,
                           final double x, final double y, final double z, final double radius, final int count,
                           final double spread, final double dx, final double dy) {
        // Passes the spread with mode 0 and speed 1, moving the first two offsets into the batch's
        // dx and dy slots.
        ring(level, options, x, y, z, radius, count, spread, 0, dx, dy, 0, 1);
    }

    /// Sends a ring of particles as one batch to every player in reach.
    private void ring(final ServerLevel level, final ParticleOptions options,
                      final double x, final double y, final double z, final double radius, final int count,
                      final double spread, final int mode, final double dx, final double dy, final double dz, final double speed) {
        // Reach grows with the radius, so players near a wide ring's far edge still receive it.
        final double reach = 64 + radius;
        for (final ServerPlayer player : level.players())
            if (player.distanceToSqr(x, y, z) <= reach * reach)
                ParticleBatch.ring(player, options, x, y, z, radius, count, spread, mode, dx, dy, dz, speed);
    }

    /// A single particle with the given velocity.
    private void fling(final ServerLevel level, final ParticleOptions options,
                       final double x, final double y, final double z,
                       final double dx, final double dy, final double dz) {
        // Count 0 makes the offsets a velocity scaled by speed 1, as sendParticles treats a zero
        // count.
        emit(level, options, x, y, z, 0, dx, dy, dz, 1);
    }

    /// Like [#emit], but skips players whose eyes are within `minDist` of the spot.
    private void emitAway(final ServerLevel level, final ParticleOptions options,
                          final double x, final double y, final double z, final int count,
                          final double dx, final double dy, final double dz, final double speed, final double minDist) {
        // Same 64-block reach as emit, but players whose eyes are within minDist of the point get
        // nothing.
        for (final ServerPlayer player : level.players())
            if (player.distanceToSqr(x, y, z) <= 64.0 * 64.0 && player.getEyePosition().distanceToSqr(x, y, z) > minDist * minDist)
                level.sendParticles(player, options, true, false, x, y, z, count, dx, dy, dz, speed);
    }

    /// A particle rising at `speed`, hidden from players standing right in the column below it.
    private void flingUp(final ServerLevel level, final ParticleOptions options,
                         final Vec3 origin, final double x, final double y, final double z, final double speed) {
        for (final ServerPlayer player : level.players()) {
            final Vec3 eyePosition = player.getEyePosition();
            // Hidden only when the player's eyes are within one block horizontally of the origin
            // and the particle is below eye height plus 0.6.
            if ((Math.hypot(eyePosition.x - origin.x, eyePosition.z - origin.z) < 1 && y < eyePosition.y + 0.6) == false
                    && player.distanceToSqr(x, y, z) <= 64.0 * 64.0)
                level.sendParticles(player, options, true, false, x, y, z, 0, 0, speed, 0, 1);
        }
    }

    /// A moving particle, hidden from players whose eyes are within `reach` of its path.
    private void flingAway(final ServerLevel level, final ParticleOptions options,
                           final Vec3 origin, final Vec3 dir, final double length, final double reach) {
        // The closest point on the path to each player's eyes is found at t clamped to 0..1.
        // Example: a path of 10 blocks along x with eyes at x=4, 1 block off it, gives t = 0.4 and
        // a distance of 1.
        final Vec3 offset = dir.scale(length);
        final double lengthSqr = offset.lengthSqr();
        for (final ServerPlayer player : level.players()) {
            if (player.distanceToSqr(origin) > 64.0 * 64.0) continue;
            final Vec3 eyePosition = player.getEyePosition();
            final double t = lengthSqr < 1.0e-6 ? 0
                    : Mth.clamp(eyePosition.subtract(origin).dot(offset) / lengthSqr, 0, 1);
            if (origin.add(offset.scale(t)).distanceToSqr(eyePosition) >= reach * reach)
                level.sendParticles(player, options, true, false, origin.x, origin.y, origin.z, 0, dir.x, dir.y, dir.z, 1);
        }
    }

    /// Anything alive except the boss and hostile creatures of its own world.
    private boolean foe(final LivingEntity entity) {
        // The same filter victims uses, without the distance limit.
        return entity != this && entity.isAlive()
                && (!(entity instanceof Creature creature)
                || !creature.kind().world().equals(kind().world()) || !creature.kind().hostile());
    }

    private @Nullable Vec3 ground(final ServerLevel level, final double x, final double y, final double z) {
        // Looks for a surface within 10 blocks of the given point; null when none is found.
        return Ledge.surface(level, x, y, z, 10);
    }

    private record Pending(int[] left, Runnable task) {}

    /// Raises spikes from the ground after a warning, in a line, a ring or scattered.
    private void spikes(final ServerLevel level, final BossAttack attack, @Nullable final LivingEntity entity) {
        // The attack's block for this phase; with none, or an unknown id, amethyst is used.
        final String block = attack.block(phase());
        final BlockState state = block == null ? Blocks.AMETHYST_BLOCK.defaultBlockState()
                : BuiltInRegistries.BLOCK.getOptional(Identifier.parse(block)).map(Block::defaultBlockState).orElse(Blocks.AMETHYST_BLOCK.defaultBlockState());
        final int color = boss().phase(phase()).color();
        final int count = Math.max(1, attack.count());
        final Vec3 center = entity != null ? entity.position()
                : position().add(Vec3.directionFromRotation(0, getYRot()).scale(6.0));
        final List<Vec3> spots = new ArrayList<>();
        final List<Integer> delays = new ArrayList<>();
        // With no pattern, the line pattern runs.
        switch (attack.pattern() == null ? "line" : attack.pattern()) {
            case "ring" -> {
                final double radius = 3.0;
                final double start = random.nextDouble() * Math.PI;
                // Ring: count minus one spikes on a 3-block circle all at once, then the centre 14
                // ticks later. Example: count 5 gives four spikes 90 degrees apart.
                for (int k = 0; k < count - 1; k++) {
                    final double angle = start + k * Math.PI * 2 / Math.max(1, count - 1);
                    spots.add(center.add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius));
                    delays.add(0);
                }
                /* The centre spike comes last. */
                spots.add(center);
                delays.add(14);
            }
            case "scatter" -> {
                // Scatter: one spike under each foe in range, so foes can push the total past the
                // count, then random spots 1.5 to 6.5 blocks from the centre with up to 9 ticks of
                // extra delay until the count is reached.
                for (final LivingEntity other : level.getEntitiesOfClass(LivingEntity.class,
                        getBoundingBox().inflate(attack.range()), this::foe)) {
                    spots.add(other.position());
                    delays.add(0);
                }
                while (spots.size() < count) {
                    final double angle = random.nextDouble() * Math.PI * 2;
                    final double dist = 1.5 + random.nextDouble() * 5.0;
                    spots.add(center.add(Math.cos(angle) * dist, 0, Math.sin(angle) * dist));
                    delays.add(random.nextInt(10));
                }
            }
            default -> {
                final Vec3 offset = center.subtract(position());
                final Vec3 flat = new Vec3(offset.x, 0, offset.z);
                // Line: spikes march out toward the centre, or along the facing when it sits on
                // the boss, starting 1.2 blocks past the edge, 1.7 apart, 2 ticks apart, with up
                // to 0.35 of sideways jitter.
                final Vec3 dir = flat.lengthSqr() < 0.01 ? Vec3.directionFromRotation(0, getYRot()) : flat.normalize();
                final Vec3 side = new Vec3(-dir.z, 0, dir.x);
                final double start = getBbWidth() * 0.5 + 1.2;
                for (int k = 0; k < count; k++) {
                    final double jitter = (random.nextDouble() - 0.5) * 0.7;
                    spots.add(position().add(dir.scale(start + k * 1.7)).add(side.scale(jitter)));
                    delays.add(k * 2);
                }
            }
        }
        for (int k = 0; k < spots.size(); k++) {
            final Vec3 spot = spots.get(k);
            // The surface search starts no lower than the boss, so a spot below a ledge falls back
            // to the boss's height.
            final Vec3 at = ground(level, spot.x, Math.max(spot.y, getY()), spot.z);
            if (at == null) continue;
            // Warnings run every two ticks until total, then the spike erupts. Example: delay 10
            // plus 4 gives total 14, warnings at 0, 2 through 12 and the eruption at 14.
            final int total = Math.max(4, attack.delay()) + delays.get(k);
            for (int t = 0; t < total; t += 2)
                schedule(t, () -> warnSpike(level, at, color, attack.radius()));
            schedule(total, () -> eruptSpike(level, attack, at, state, color));
        }
        playSound(ModSounds.of("act.boss.spikes"), 2.0f, 0.5f);
    }

    private void warnSpike(final ServerLevel level, final Vec3 vec, final int color, final double width) {
        // Half of the warnings add a rune; each adds three motes and block dust within the spike's
        // width.
        if (random.nextInt(2) == 0)
            emit(level, new BossParticle(BossParticle.Kind.RUNE, color, 1.5f),
                    vec.x + (random.nextDouble() - 0.5) * width * 0.4, vec.y + 0.25,
                    vec.z + (random.nextDouble() - 0.5) * width * 0.4, 1, 0, 0, 0, 0);
        final BossParticle mote = new BossParticle(BossParticle.Kind.MOTE, color, 1.2f);
        for (int k = 0; k < 3; k++) {
            final double angle = random.nextDouble() * Math.PI * 2;
            final double dist = random.nextDouble() * width * 0.8;
            emit(level, mote, vec.x + Math.cos(angle) * dist, vec.y + 0.06, vec.z + Math.sin(angle) * dist, 1, 0, 0, 0, 0);
        }
        final BlockPos pos = BlockPos.containing(vec.x, vec.y - 0.5, vec.z);
        emit(level, new BlockParticleOption(ParticleTypes.BLOCK, level.getBlockState(pos)), vec.x, vec.y + 0.1, vec.z,
                2, width * 0.3, 0.02, width * 0.3, 0.05);
    }

    private void eruptSpike(final ServerLevel level, final BossAttack attack, final Vec3 vec, final BlockState state, final int color) {
        // Spikes last at least 20 ticks and stand 2.3 to 3.2 blocks tall.
        final int life = Math.max(20, attack.duration());
        float height = 2.3f + random.nextFloat() * 0.9f;
        /* An elite's spike stays low when a player stands right on it. */
        if (guard != null) {
            // An elite checks 1.8 blocks for ring and scatter spikes and 3.4 for line spikes; any
            // player within that distance and 3 blocks of height lowers the spike to 1.1.
            final double near = attack.pattern() != null && !"line".equals(attack.pattern()) ? 1.8 : 3.4;
            for (final ServerPlayer player : level.players())
                if (Math.abs(player.getY() - vec.y) < 3.0 && Math.hypot(player.getX() - vec.x, player.getZ() - vec.z) < near) {
                    height = Math.min(height, 1.1f);
                    break;
                }
        }
        final float yaw = random.nextFloat() * 360f;
        // One main shard and two smaller ones set 120 degrees apart from it, which end four ticks
        // earlier.
        BossFx.shard(level, vec, state, 0.8f, height, yaw, random.nextFloat() * 8f, 45f, life);
        for (int k = 0; k < 2; k++) {
            final double angle = Math.toRadians(yaw + 120f + k * 120f);
            BossFx.shard(level, vec.add(Math.cos(angle) * 0.45, 0, Math.sin(angle) * 0.45), state, 0.45f,
                    height * (0.45f + random.nextFloat() * 0.15f), (float) Math.toDegrees(angle) + 90f,
                    24f + random.nextFloat() * 12f, 20f + k * 40f, life - 4);
        }
        final double damage = getAttributeValue(Attributes.ATTACK_DAMAGE) * attack.damage();
        final double radius = Math.max(0.8, attack.radius());
        for (final LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(vec, vec).inflate(radius, 2.5, radius), this::foe)) {
            // Hits foes whose edge is within the radius (at least 0.8) plus half their width.
            if (Math.hypot(entity.getX() - vec.x, entity.getZ() - vec.z) > radius + entity.getBbWidth() * 0.5) continue;
            harm(entity, damage, attack.effect());
            final Vec3 away = new Vec3(entity.getX() - vec.x, 0, entity.getZ() - vec.z);
            final Vec3 kick = away.lengthSqr() < 0.01 ? Vec3.ZERO : away.normalize().scale(0.35);
            // Launches each hit foe upward at 0.85 and 0.35 outward, or straight up when standing
            // at the centre.
            entity.setDeltaMovement(kick.x, 0.85, kick.z);
            moved(entity);
        }
        emit(level, new BlockParticleOption(ParticleTypes.BLOCK, state), vec.x, vec.y + 0.6, vec.z, 24, 0.35, 0.6, 0.35, 0.15);
        emitAway(level, new BossParticle(signature(), color, 1.2f), vec.x, vec.y + 1.0, vec.z, 10, 0.3, 0.8, 0.3, 0.18, 1.5);
        emitAway(level, new BossParticle(BossParticle.Kind.SPARK, color, 1.3f), vec.x, vec.y + 1.2, vec.z, 8, 0.3, 0.9, 0.3, 0.1, 1.5);
        level.playSound(null, vec.x, vec.y, vec.z, ModSounds.of("act.boss.spikes.erupt"), getSoundSource(), 1.6f,
                0.5f + random.nextFloat() * 0.2f);
        level.playSound(null, vec.x, vec.y, vec.z, ModSounds.layer(SoundEvents.POINTED_DRIPSTONE_LAND), getSoundSource(), 1.2f, 0.6f);
    }

    /// Lays one or two turning lines through the boss that split the ground into hot and cold sides.
    private void startDivide(final ServerLevel level, final BossAttack attack, @Nullable final LivingEntity entity) {
        // Any earlier divide ends first, so at most one runs.
        endDivide();
        Vec3 center = ground(level, getX(), getY(), getZ());
        if (center == null) center = position();
        // The angle from the boss to the target; adding 90 degrees lays the line across that
        // direction, so the target starts on one side, off the line.
        final float facing = entity == null ? getYRot() + 90f
                : (float) Math.toDegrees(Math.atan2(entity.getZ() - getZ(), entity.getX() - getX()));
        final Divide divide = new Divide(attack, center, facing + 90f);
        // Displays live twelve ticks past the divide's span, leaving room for the shrink endDivide
        // starts.
        final int life = Math.max(20, attack.duration()) + 12;
        final float length = (float) Math.max(4.0, attack.radius()) * 2f;
        for (int k = 0; k < lines(attack); k++) {
            final float angle = divide.angle + k * 90f;
            // Each crossed line sits 0.004 higher than the last, so the strips are not at the same
            // height.
            divide.lines.add(BossFx.spawn(level, center.add(0, 0.02 + k * 0.004, 0), vanilla("white_concrete"),
                    strip(length, 0.02f, 0.03f, 0f, angle), life));
            // A single line also gets orange and light blue edge strips, 0.32 blocks to either
            // side.
            if (lines(attack) == 1) {
                divide.lines.add(BossFx.spawn(level, center.add(0, 0.015, 0), vanilla("orange_concrete"),
                        strip(length, 0.02f, 0.03f, 0.32f, angle), life));
                divide.lines.add(BossFx.spawn(level, center.add(0, 0.015, 0), vanilla("light_blue_concrete"),
                        strip(length, 0.02f, 0.03f, -0.32f, angle), life));
            }
        }
        this.divide = divide;
        // The first move has no lead and lasts four ticks, bringing the strips to their first
        // width from the placeholder they were spawned with.
        moveLines(divide, 0, 4);
        playSound(ModSounds.of("act.boss.divide"), 2.5f, 0.5f);
        playSound(ModSounds.layer(SoundEvents.TRIDENT_THUNDER), 1.0f, 1.4f);
    }

    private static BlockState vanilla(final String name) {
        return BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(name)).defaultBlockState();
    }

    /// A flat strip of the given length, width and height, offset sideways and turned by `angle` degrees.
    private static Transformation strip(final float length, final float width, final float height, final float offset, final float angle) {
        // The strip runs along x from -length/2 with its width centred on offset, then everything
        // is turned about y by -angle. Example: length 8 starts at x = -4 before the turn.
        final Quaternionf q = new Quaternionf().rotateY((float) Math.toRadians(-angle));
        final Vector3f pos = new Vector3f(-length / 2f, 0f, offset - width / 2f).rotate(q);
        return new Transformation(pos, q, new Vector3f(length, height, width), null);
    }

    private static int lines(final BossAttack attack) {
        // One or two lines; a count of 0 or more than 2 clamps into that range.
        return Math.max(1, Math.min(2, attack.count()));
    }

    /// Turns the divide's lines to where they will be `step` ticks ahead, over `ticks` ticks.
    private void moveLines(final Divide divide, final int step, final int ticks) {
        final float length = (float) Math.max(4, divide.attack.radius()) * 2;
        // The angle is led by the turn speed times step, so a move over step ticks ends where
        // tickDivide's angle will be then.
        final float angle = divide.angle + (float) divide.attack.speed() * step;
        if (lines(divide.attack) == 1) {
            /* One line: a white centre with an orange and a light blue edge. */
            final float[] offsets = {0f, 0.32f, -0.32f};
            final float[] widths = {0.22f, 0.14f, 0.14f};
            for (int k = 0; k < divide.lines.size() && k < offsets.length; k++)
                divide.lines.get(k).move(strip(length, widths[k], 0.03f, offsets[k], angle), ticks);
            return;
        }
        for (int k = 0; k < divide.lines.size(); k++)
            divide.lines.get(k).move(strip(length, 0.24f, 0.03f, 0, angle + k * 90f), ticks);
    }

    /// Turns the divide, draws its sides, and burns or freezes foes off the lines every half second.
    private void tickDivide(final ServerLevel level) {
        final Divide divide = this.divide;
        if (divide == null) return;
        divide.age++;
        final BossAttack attack = divide.attack;
        // Lasts at least 20 ticks; past that the lines shrink away and nothing more is done.
        if (divide.age > Math.max(20, attack.duration())) {
            endDivide();
            return;
        }
        divide.angle += (float) attack.speed();
        // Every four ticks the strips are sent four ticks ahead, matching the angle that advances
        // each tick.
        if (divide.age % 4 == 0) moveLines(divide, 4, 4);
        final double max = Math.max(4, attack.radius());
        final double toRadians = Math.toRadians(divide.angle);
        final Vec3 dir = new Vec3(Math.cos(toRadians), 0, Math.sin(toRadians));
        final Vec3 side = new Vec3(-dir.z, 0, dir.x);
        final boolean twin = lines(attack) == 2;
        final BossParticle heat = new BossParticle(BossParticle.Kind.EMBER, 0xFF9A30, 1.2f);
        final BossParticle cold = new BossParticle(BossParticle.Kind.FROST, 0x8FE0FF, 1.2f);
        final BossParticle emberEye = new BossParticle(BossParticle.Kind.MOTE, 0xFFC060, 1.1f);
        final BossParticle frostEye = new BossParticle(BossParticle.Kind.MOTE, 0x9CD8FF, 1.1f);
        for (int n = 0; n < 14; n++) {
            final double theta = random.nextDouble() * Math.PI * 2;
            // The square root spreads points evenly over the disc rather than crowding the centre.
            final double r = Math.sqrt(random.nextDouble()) * max;
            final double x = Math.cos(theta) * r;
            final double z = Math.sin(theta) * r;
            // along is the distance across the line; across is the distance along it, which a
            // second line at 90 degrees cuts.
            final double along = x * side.x + z * side.z;
            final double across = x * dir.x + z * dir.z;
            if (Math.abs(along) < 1 || (twin && Math.abs(across) < 1)) continue;
            // One line: the positive side is hot. Two lines: quadrants where along and across
            // share a sign are hot. Example: along 2 with across -3 gives a product of -6, which
            // is cold.
            final boolean hot = twin ? along * across > 0 : along > 0;
            emit(level, hot ? heat : cold, divide.center.x + x, divide.center.y + 0.15, divide.center.z + z, 1, 0.1, 0.05, 0.1, 0.02);
            emit(level, hot ? emberEye : frostEye, divide.center.x + x, divide.center.y + 0.1, divide.center.z + z, 1, 0.2, 0.02, 0.2, 0);
        }
        /* Motes close beside the lines. */
        for (int n = 0; n < (twin ? 10 : 6); n++) {
            // With two lines, motes are placed beside one line or the other at random.
            final boolean swap = twin && random.nextBoolean();
            final Vec3 first = swap ? side : dir;
            final Vec3 second = swap ? dir : side;
            final double u = (random.nextDouble() * 2 - 1) * max;
            final double v = (1.3 + random.nextDouble() * 1.5) * (random.nextBoolean() ? 1 : -1);
            final double x = first.x * u + second.x * v;
            final double z = first.z * u + second.z * v;
            final double along = x * side.x + z * side.z;
            final double across = x * dir.x + z * dir.z;
            if (x * x + z * z > max * max || Math.abs(along) < 1.2
                    || (twin && Math.abs(across) < 1.2)) continue;
            final boolean hot = twin ? along * across > 0 : along > 0;
            emit(level, hot ? emberEye : frostEye, divide.center.x + x, divide.center.y + 0.1, divide.center.z + z, 1, 0.05, 0, 0.05, 0);
        }
        // Damage is applied every tenth tick of the divide's age.
        if (divide.age % 10 != 0) return;
        final double damage = getAttributeValue(Attributes.ATTACK_DAMAGE) * attack.damage();
        for (final LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(divide.center, divide.center).inflate(max, 4, max), this::foe)) {
            final Vec3 rel = entity.position().subtract(divide.center);
            if (rel.x * rel.x + rel.z * rel.z > max * max) continue;
            final double along = rel.x * side.x + rel.z * side.z;
            final double across = rel.x * dir.x + rel.z * dir.z;
            /* Standing on a line is safe. */
            if (Math.abs(along) <= 1.2 || (twin && Math.abs(across) <= 1.2)) {
                emit(level, new BossParticle(BossParticle.Kind.SPARK, 0xFFF4D8), entity.getX(), entity.getY() + 0.2, entity.getZ(), 3, 0.3, 0.1, 0.3, 0.02);
                continue;
            }
            // Example: one line with along 2 applies heat, along -2 applies freeze.
            harm(entity, damage, (twin ? along * across > 0 : along > 0) ? Ability.HEAT : Ability.FREEZE);
        }
    }

    /// Ends the divide, shrinking its lines away.
    private void endDivide() {
        final Divide divide = this.divide;
        this.divide = null;
        // The displays are taken and the field cleared first, so a second call finds nothing to
        // do.
        if (divide == null) return;
        final float length = (float) Math.max(4, divide.attack.radius()) * 2;
        final boolean twin = lines(divide.attack) == 2;
        for (int k = 0; k < divide.lines.size(); k++) {
            final BossFx line = divide.lines.get(k);
            if (line.isRemoved()) continue;
            // Each remaining strip shrinks to zero width over six ticks and ends a tick after
            // that.
            line.move(strip(length, 0, 0.01f, 0, divide.angle + (twin ? k * 90f : 0)), 6);
            line.lifeLeft(7);
        }
    }

    /// Spawns illusion copies in a ring around the boss and moves the boss to a random spot of that ring.
    private void mirage(final ServerLevel level, final BossAttack attack, @Nullable final LivingEntity entity) {
        final int count = Math.max(1, attack.count());
        // Places count copies plus the real boss evenly on a ring of 2.5 plus the width. Example:
        // count 3 gives four spots 90 degrees apart from a random start.
        final double radius = 2.5 + getBbWidth();
        final double start = random.nextDouble() * Math.PI * 2;
        // The real boss takes one of the count plus one spots at random and teleports there
        // instead of spawning a copy.
        final int realIndex = random.nextInt(count + 1);
        int colorIndex = 0;
        for (int k = 0; k <= count; k++) {
            final double angle = start + k * Math.PI * 2 / (count + 1);
            Vec3 spot = ground(level, getX() + Math.cos(angle) * radius, getY(), getZ() + Math.sin(angle) * radius);
            if (spot == null) spot = position();
            else if (kind().move().airborne()) spot = spot.add(0, Math.max(0, getY() - floorBelow(level)), 0);
            if (k == realIndex) {
                emit(level, new BossParticle(BossParticle.Kind.RING, 0xFFFFFF, getBbWidth()), getX(), getY() + getBbHeight() * 0.5, getZ(), 1, 0, 0, 0, 0);
                emit(level, new BossParticle(BossParticle.Kind.SPARK, 0xFFFFFF, 1.3f), getX(), getY() + getBbHeight() * 0.5, getZ(), 20, getBbWidth() * 0.4, getBbHeight() * 0.4, getBbWidth() * 0.4, 0.15);
                teleportTo(spot.x, spot.y, spot.z);
                continue;
            }
            // A copy of the same type; when creation fails, that spot is left empty.
            if (!(getType().create(level, EntitySpawnReason.REINFORCEMENT) instanceof BossCreature copy)) continue;
            // With no colours, copies are white; otherwise they cycle through the list.
            final int tint = attack.colors().isEmpty() ? 0xFFFFFF
                    : attack.colors().get(colorIndex++ % attack.colors().size());
            copy.becomeIllusion(this, tint, attack.duration(), attack.damage());
            copy.snapTo(spot.x, spot.y, spot.z, getYRot(), 0);
            copy.setTarget(entity);
            level.addFreshEntity(copy);
            emit(level, new BossParticle(BossParticle.Kind.RING, tint, getBbWidth()), spot.x, spot.y + getBbHeight() * 0.5, spot.z, 1, 0, 0, 0, 0);
            emit(level, new BossParticle(BossParticle.Kind.SPARK, tint, 1.4f), spot.x, spot.y + getBbHeight() * 0.5, spot.z, 30, getBbWidth() * 0.4, getBbHeight() * 0.4, getBbWidth() * 0.4, 0.12);
        }
        playSound(ModSounds.of("act.boss.mirage"), 2.5f, 0.6f);
    }

    private void becomeIllusion(final BossCreature master, final int tint, final int lasts, final double damage) {
        // Alpha 0x9C is fixed above the tint's RGB so the synced value is never zero.
        entityData.set(ILLUSION, 0x9C000000 | (tint & 0xFFFFFF));
        entityData.set(PHASE, master.phase());
        illusionLife = Math.max(40, lasts);
        // A damage value of zero or less becomes a half share.
        illusionDamage = damage <= 0 ? 0.5 : damage;
        this.master = master.getUUID();
    }

    private void tickIllusion(final ServerLevel level) {
        // A copy's life counts down each tick and it vanishes at zero.
        if (--illusionLife <= 0) {
            vanish(level);
            return;
        }
        /* The illusion vanishes once its master is gone. */
        if (tickCount % 20 == 0) {
            if (!((master == null ? null : level.getEntity(master)) instanceof BossCreature boss) || !boss.isAlive()) {
                vanish(level);
                return;
            }
            // A copy without a target takes its master's.
            if (getTarget() == null && boss.getTarget() != null) setTarget(boss.getTarget());
        }
        if (tickCount % 3 == 0)
            emit(level, new BossParticle(BossParticle.Kind.MOTE, illusionColor() & 0xFFFFFF), getX(), getY() + getBbHeight() * random.nextDouble(), getZ(), 1, getBbWidth() * 0.4, 0.2, getBbWidth() * 0.4, 0.01);
    }

    private void vanish(final ServerLevel level) {
        final int color = illusionColor() & 0xFFFFFF;
        emit(level, new BossParticle(BossParticle.Kind.RING, color, getBbWidth() * 1.2f), getX(), getY() + getBbHeight() * 0.5, getZ(), 1, 0, 0, 0, 0);
        emit(level, new BossParticle(BossParticle.Kind.SPARK, color, 1.5f), getX(), getY() + getBbHeight() * 0.5, getZ(), 34, getBbWidth() * 0.5, getBbHeight() * 0.45, getBbWidth() * 0.5, 0.15);
        emit(level, new BossParticle(BossParticle.Kind.SHARD, color, 1.2f), getX(), getY() + getBbHeight() * 0.5, getZ(), 16, getBbWidth() * 0.4, getBbHeight() * 0.4, getBbWidth() * 0.4, 0.2);
        level.playSound(null, getX(), getY(), getZ(), ModSounds.of("act.boss.mirage.vanish"), getSoundSource(), 2f, 0.7f);
        level.playSound(null, getX(), getY(), getZ(), ModSounds.layer(SoundEvents.ILLUSIONER_MIRROR_MOVE), getSoundSource(), 1.5f, 1.4f);
        // Discard removes the copy without death, so it drops no loot and gives no experience.
        discard();
    }

    /// A widening cone of breath in front of the boss; hurts every ten ticks.
    private void tickBreath(final ServerLevel level, final BossAttack attack, @Nullable final LivingEntity entity, final int tick) {
        getNavigation().stop();
        if (entity != null) getLookControl().setLookAt(entity, 4, 20);
        final Vec3 facing = Vec3.directionFromRotation(0, getYHeadRot());
        final Vec3 side = new Vec3(-facing.z, 0, facing.x);
        final boolean chest = "chest".equals(attack.pattern());
        // The "chest" pattern breathes from 65% of the height and 0.4 of the width forward;
        // otherwise from 30% of the height and 0.55 of the width.
        final Vec3 mouth = position().add(facing.scale(getBbWidth() * (chest ? 0.4 : 0.55))).add(0, getBbHeight() * (chest ? 0.65 : 0.3), 0);
        final double reach = Math.max(3, attack.range());
        final double width = Math.max(1, attack.radius());
        /* Breath from the chest slopes down to the ground over its reach. */
        final double rise = chest ? Math.max(0, mouth.y - getY() - 0.6) / reach : 0;
        final BossParticle fume = fx(BossParticle.Kind.FUME, 1.3f);
        final BossParticle effect = effectParticle(attack.effect());
        for (int p = 0; p < 3; p++) {
            // Fume puffs leave the mouth with a sideways part within the cone's width.
            final Vec3 puff = facing.add(side.scale((random.nextDouble() * 2 - 1) * width / reach)).scale(reach * (0.05 + random.nextDouble() * 0.03));
            fling(level, fume, mouth.x, mouth.y + (random.nextDouble() - 0.5) * 0.4, mouth.z,
                    puff.x, (random.nextDouble() - 0.6) * 0.06 - rise * puff.horizontalDistance(), puff.z);
        }
        for (int p = 0; p < 4; p++) {
            final double t = 0.1 + random.nextDouble() * 0.9;
            final double lateral = (random.nextDouble() * 2 - 1) * width * t;
            final Vec3 spot = mouth.add(facing.scale(t * reach)).add(side.scale(lateral))
                    .add(0, (random.nextDouble() - 0.6) * t * 1.2 - rise * t * reach, 0);
            final Vec3 drift = facing.scale(0.1 + random.nextDouble() * 0.15);
            // Effect motes are hidden from players within 1.6 blocks of their path.
            flingAway(level, effect, spot, new Vec3(drift.x, 0.02, drift.z), 10, 1.6);
        }
        if (tick % 20 == 1) playSound(ModSounds.of("act.boss.breath.blow"), 1.6f, 0.4f);
        // Damage lands on active ticks 1, 11, 21 and so on.
        if (tick % 10 != 1) return;
        final double damage = getAttributeValue(Attributes.ATTACK_DAMAGE) * attack.damage();
        for (final LivingEntity other : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(reach + width), this::foe)) {
            final Vec3 rel = other.position().add(0, other.getBbHeight() * 0.5, 0).subtract(mouth);
            final double forward = rel.x * facing.x + rel.z * facing.z;
            // Only foes ahead of the mouth, within reach, and within 3 blocks of the sloped breath
            // height.
            if (forward < 0 || forward > reach || Math.abs(rel.y + rise * forward) > 3) continue;
            // The allowed sideways distance grows with distance ahead, from 0.8 at the mouth to
            // width plus 0.8 at full reach. Example: width 3, reach 8 and 4 ahead allow 2.3.
            if (Math.abs(rel.x * side.x + rel.z * side.z) > width * forward / reach + 0.8) continue;
            harm(other, damage, attack.effect());
        }
    }

    /// Drops falling blocks or sky columns at and around the target after a warning.
    private void fall(final ServerLevel level, final BossAttack attack, @Nullable final LivingEntity entity) {
        final String block = attack.block(phase());
        // The attack's block for this phase, or stone when none is given or the id is unknown.
        final BlockState state = block == null ? Blocks.STONE.defaultBlockState()
                : BuiltInRegistries.BLOCK.getOptional(Identifier.parse(block)).map(Block::defaultBlockState).orElse(Blocks.STONE.defaultBlockState());
        final int color = boss().phase(phase()).color();
        final Vec3 center = entity != null ? entity.position() : position();
        final boolean column = "column".equals(attack.pattern());
        for (int n = 0; n < Math.max(1, attack.count()); n++) {
            final double angle = random.nextDouble() * Math.PI * 2;
            // The first strike lands on the target; others land 2 to 6.5 blocks away.
            final double dist = n == 0 ? 0 : 2.0 + random.nextDouble() * 4.5;
            final Vec3 spot = ground(level, center.x + Math.cos(angle) * dist, Math.max(center.y, getY()), center.z + Math.sin(angle) * dist);
            if (spot == null) continue;
            // At least 10 ticks of warning, with each later strike four ticks behind the last.
            final int total = Math.max(10, attack.delay()) + n * 4;
            for (int t = 0; t < total; t += 2) {
                final int tNow = t;
                schedule(t, () -> warnFall(level, spot, color, attack.radius(), (double) tNow / total));
            }
            // Blocks start falling six ticks before impact; columns use a three-tick lead and
            // appear through skyColumn.
            final int lead = column ? 3 : 6;
            if (column) skyColumn(level, spot, attack, color, total);
            else schedule(total - lead, () -> dropFall(level, spot, state, attack, false, lead));
            schedule(total, () -> impact(level, spot, state, attack, color, column));
        }
        playSound(column ? ModSounds.of("act.boss.fall") : ModSounds.layer(SoundEvents.TRIDENT_THUNDER), 2.0f, column ? 0.7f : 0.5f);
    }

    /// A shrinking ring of motes and runes where something will fall.
    private void warnFall(final ServerLevel level, final Vec3 vec, final int color, final double width, final double progress) {
        final BossParticle runes = new BossParticle(BossParticle.Kind.MOTE, color, (float) (1.1 + progress * 0.6));
        // The warning ring shrinks from 1.15 to 0.65 of the width as progress runs from 0 to 1,
        // but not below 0.5.
        final double radius = Math.max(0.5, width * (1.15 - 0.5 * progress));
        ring(level, runes, vec.x, vec.y + 0.08, vec.z, radius, 12, progress, 1, 0, 0, 0, 0);
        if (random.nextInt(3) == 0)
            emit(level, new BossParticle(BossParticle.Kind.RUNE, color, 1.6f), vec.x, vec.y + 0.3, vec.z, 1, 0, 0, 0, 0);
    }

    /// A beam striking down from up to 22 blocks above, or from the ceiling.
    private void skyColumn(final ServerLevel level, final Vec3 vec, final BossAttack attack, final int color, final int delay) {
        final Vec3 top = vec.add(0, 22, 0);
        // Looks up to 22 blocks above the spot, from 0.6 blocks up; a ceiling moves the beam's top
        // to just under the hit.
        final BlockHitResult result = level.clip(new ClipContext(vec.add(0, 0.6, 0), top,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        final Vec3 hit = result.getType() == HitResult.Type.MISS ? top : result.getLocation().add(0, -0.3, 0);
        final float width = (float) Math.max(0.5, attack.radius() * 0.42);
        final int duration = Math.max(20, attack.duration());
        // The beam lives through the delay, the duration and four more ticks.
        final BossBeam beam = BossBeam.strike(level, hit, vec, "column_star", color, width,
                delay + duration + 4, 4);
        // Six ticks before impact the beam aims down to the spot and holds for six ticks plus the
        // duration, if it still exists.
        schedule(Math.max(0, delay - 6), () -> {
            if (beam.isAlive()) {
                beam.aim(hit, null, vec, 1);
                beam.hold(6 + duration);
            }
        });
    }

    /// A block display that drops from above onto the spot, rests, and shrinks away.
    private void dropFall(final ServerLevel level, final Vec3 vec, final BlockState state, final BossAttack attack,
                          final boolean column, final int life) {
        final float size = (float) Math.max(0.8, attack.radius() * 0.75);
        final float spin = random.nextFloat() * 360f;
        final float drop = column ? 14f : 16f;
        final Transformation top, lift;
        // The column form is a tall thin shape; the block form is a tilted cube that rests 35% of
        // its size lower.
        if (column) {
            top = BossFx.shape(size * 0.55f, 16f, size * 0.55f, 0f, 0f, spin);
            lift = BossFx.shape(size * 0.7f, 16f, size * 0.7f, 0f, 0f, spin);
        } else {
            top = BossFx.shape(size, size, size, spin, 20f + random.nextFloat() * 20f, spin);
            lift = top;
        }
        final Vector3f above = new Vector3f(0, drop, 0);
        // The display starts its drop height above where it will rest.
        final Transformation hidden = new Transformation(new Vector3f(top.translation()).add(above),
                top.leftRotation(), top.scale(), top.rightRotation());
        final Transformation resting = new Transformation(new Vector3f(lift.translation()).add(0, column ? 0 : -size * 0.35f, 0),
                lift.leftRotation(), lift.scale(), lift.rightRotation());
        final int duration = Math.max(20, attack.duration());
        // The display drops into place from tick 2 over the lead minus two ticks, rests for the
        // duration, then shrinks flat over eight ticks.
        BossFx.spawn(level, vec, state, hidden, life + duration + 12)
                .then(2, resting, Math.max(1, life - 2))
                .then(life + duration, BossFx.shape(size * 0.3f, 0.02f, size * 0.3f, spin, 0f, spin), 8);
    }

    private void impact(final ServerLevel level, final Vec3 vec, final BlockState state, final BossAttack attack, final int color, final boolean column) {
        final double damage = getAttributeValue(Attributes.ATTACK_DAMAGE) * attack.damage();
        final double radius = Math.max(0.8, attack.radius());
        for (final LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(vec, vec).inflate(radius, 3, radius), this::foe)) {
            // Hits foes whose edge is within the radius (at least 0.8) plus half their width,
            // within 3 blocks of height.
            if (Math.hypot(entity.getX() - vec.x, entity.getZ() - vec.z) > radius + entity.getBbWidth() * 0.5) continue;
            harm(entity, damage, attack.effect());
            final Vec3 push = new Vec3(entity.getX() - vec.x, 0, entity.getZ() - vec.z);
            final Vec3 kick = push.lengthSqr() < 0.01 ? Vec3.ZERO : push.normalize().scale(0.6);
            // Throws each hit foe up at 0.45 and 0.6 outward.
            entity.setDeltaMovement(kick.x, 0.45, kick.z);
            moved(entity);
        }
        emit(level, new BlockParticleOption(ParticleTypes.BLOCK, state), vec.x, vec.y + 0.4, vec.z, 30, radius * 0.4, 0.3, radius * 0.4, 0.2);
        emit(level, new BossParticle(BossParticle.Kind.RING, color, (float) Math.max(1.2, radius * 1.1)), vec.x, vec.y + 0.4, vec.z, 1, 0, 0, 0, 0);
        emitAway(level, new BossParticle(BossParticle.Kind.SPARK, color, 1.4f), vec.x, vec.y + 0.6, vec.z, 16, radius * 0.5, 0.5, radius * 0.5, 0.12, 1.5);
        if (column) {
            emitAway(level, effectParticle(attack.effect()), vec.x, vec.y + 0.3, vec.z, 20, radius * 0.4, 0.4, radius * 0.4, 0.06, 1.5);
            final BossParticle tongue = new BossParticle(BossParticle.Kind.MOTE, color, 1.4f);
            // Motes are hidden from a player standing in the column below them.
            for (int k = 0; k < 10; k++)
                flingUp(level, tongue, vec, vec.x + (random.nextDouble() - 0.5) * 0.6, vec.y + random.nextDouble() * 2.0, vec.z + (random.nextDouble() - 0.5) * 0.6, 0.25 + random.nextDouble() * 0.2);
            /* Motes keep rising from the spot for the attack's duration. */
            final BossParticle streak = effectParticle(attack.effect());
            // Rising motes continue every two ticks for the duration, at least 20 ticks, through
            // tasks scheduled from inside this scheduled task.
            for (int k = 2; k < Math.max(20, attack.duration()); k += 2)
                schedule(k, () -> {
                    for (int j = 0; j < 3; j++)
                        flingUp(level, tongue, vec,
                                vec.x + (random.nextDouble() - 0.5) * 0.7, vec.y + random.nextDouble() * 12.0,
                                vec.z + (random.nextDouble() - 0.5) * 0.7, 0.3 + random.nextDouble() * 0.2);
                    emitAway(level, streak, vec.x, vec.y + random.nextDouble() * 6.0, vec.z, 1, 0.3, 0.4, 0.3, 0.02, 1.5);
                });
            level.playSound(null, vec.x, vec.y, vec.z, ModSounds.layer(SoundEvents.FIRECHARGE_USE), getSoundSource(), 1.5f, 0.6f);
            level.playSound(null, vec.x, vec.y, vec.z, ModSounds.layer(SoundEvents.BEACON_DEACTIVATE), getSoundSource(), 1f, 1.6f);
        } else {
            emitAway(level, new BossParticle(signature(), color, 1.3f), vec.x, vec.y + 0.5, vec.z, 14, radius * 0.4, 0.3, radius * 0.4, 0.22, 1.5);
            level.playSound(null, vec.x, vec.y, vec.z, ModSounds.of("act.boss.fall.impact"), getSoundSource(), 1.2f, 0.7f);
        }
    }

    /// Windup of the nova; `charge` runs from 0 to 1.
    private void warnNova(final ServerLevel level, final BossAttack attack, final double charge) {
        // The warning ring sits at the nova's reach, at least 2, beyond the boss's edge, and its
        // motes grow with the charge.
        final double edge = Math.max(2, attack.radius()) + getBbWidth() * 0.5;
        ring(level, fx(BossParticle.Kind.MOTE, (float) (1.0 + charge * 0.9)), getX(), getY() + 0.15, getZ(), edge, 40, charge, 1, 0, 0.02, 0, 0);
        emit(level, effectParticle(attack.effect()), getX(), getY() + getBbHeight() * 0.3, getZ(), 4, getBbWidth() * 0.4, 0.3, getBbWidth() * 0.4, 0.02);
        // Fume appears in the second half of the windup.
        if (charge > 0.5)
            emit(level, fx(BossParticle.Kind.FUME), getX(), getY() + getBbHeight() * 0.4, getZ(), 1, getBbWidth() * 0.3, 0.2, getBbWidth() * 0.3, 0.02);
    }

    /// A burst around the boss that flings foes away and leaves hazards behind.
    private void nova(final ServerLevel level, final BossAttack attack) {
        final double damage = getAttributeValue(Attributes.ATTACK_DAMAGE) * attack.damage();
        final double reach = Math.max(2, attack.radius());
        final int color = boss().phase(phase()).color();
        for (final LivingEntity entity : victims(level, reach)) {
            /* Weaker with distance, down to a quarter. */
            final double clamp = Mth.clamp(1.0 - Math.max(0.5, entity.distanceTo(this) - getBbWidth() * 0.5) / (reach + 1.0), 0.25, 1.0);
            harm(entity, damage * clamp, attack.effect());
            final Vec3 away = new Vec3(entity.getX() - getX(), 0, entity.getZ() - getZ());
            // A foe on the boss's centre is thrown along +x.
            final Vec3 dir = away.lengthSqr() < 0.01 ? new Vec3(1, 0, 0) : away.normalize();
            entity.setDeltaMovement(dir.x * 1.6 * clamp, 0.55 * clamp + 0.2, dir.z * 1.6 * clamp);
            moved(entity);
        }
        // Hazards spread around the boss at even angles with up to 0.6 radians of jitter; a count
        // of zero adds none.
        for (int k = 0; k < Math.max(0, attack.count()); k++) {
            final double angle = k * Math.PI * 2 / Math.max(1, attack.count()) + random.nextDouble() * 0.6;
            final double dist = getBbWidth() * 0.5 + 1.5 + random.nextDouble() * reach * 0.5;
            final Vec3 spot = ground(level, getX() + Math.cos(angle) * dist, getY(), getZ() + Math.sin(angle) * dist);
            if (spot != null) hazard(spot, attack);
        }
        emit(level, new BossParticle(BossParticle.Kind.RING, color, (float) reach * 1.2f), getX(), getY() + getBbHeight() * 0.4, getZ(), 1, 0, 0, 0, 0);
        emit(level, new BossParticle(BossParticle.Kind.RING, color, getBbWidth()), getX(), getY() + getBbHeight() * 0.4, getZ(), 1, 0, 0, 0, 0);
        ringFling(level, new BossParticle(BossParticle.Kind.MOTE, color, 1.6f), getX(), getY() + 0.4, getZ(), getBbWidth() * 0.6, 40, 0, reach * 0.07, 0.03);
        emit(level, effectParticle(attack.effect()), getX(), getY() + getBbHeight() * 0.4, getZ(), 30, getBbWidth() * 0.6, getBbHeight() * 0.3, getBbWidth() * 0.6, 0.15);
        emit(level, new BossParticle(signature(), color, 1.3f), getX(), getY() + getBbHeight() * 0.5, getZ(), 24, getBbWidth() * 0.5, getBbHeight() * 0.3, getBbWidth() * 0.5, 0.3);
        final BossParticle vent = fx(BossParticle.Kind.FUME, 1.6f);
        for (int k = 0; k < 8; k++) {
            final double angle = k * Math.PI / 4.0 + random.nextDouble() * 0.4;
            fling(level, vent,
                    getX() + Math.cos(angle) * getBbWidth() * 0.4, getY() + getBbHeight() * 0.3, getZ() + Math.sin(angle) * getBbWidth() * 0.4,
                    Math.cos(angle) * 0.25, 0.04, Math.sin(angle) * 0.25);
        }
        playSound(ModSounds.of("act.boss.nova"), 2.0f, 0.5f);
        playSound(ModSounds.layer(SoundEvents.SLIME_SQUISH), 2.0f, 0.4f);
    }

    private void trackTarget() {
        final LivingEntity target = getTarget();
        final double dist = target == null || !target.isAlive() ? 0 : distanceTo(target);
        // Sixteen-slot ring buffer by tick; ticks without a living target store 0.
        targetDistance[tickCount & 0xF] = dist;
        farTicks = dist >= 8 ? farTicks + 1 : 0;
    }

    /// Whether the target has moved away by at least [#LASH_RETREAT] over the last fifteen ticks.
    private boolean retreating(final LivingEntity entity) {
        final double now = distanceTo(entity);
        // The next slot holds the value written fifteen ticks ago. Example: 7 then, 9 now gives a
        // gain of 2, past the 1.2 needed.
        final double before = targetDistance[(tickCount + 1) & 0xF];
        // Requires the target to be at least 6 blocks away now; an old value of 0 means no target
        // then and never counts.
        return now >= 6 && before > 0 && now - before >= LASH_RETREAT;
    }

    /// Shoots the tongue from the mouth toward where the target is heading.
    private void lash(final BossAttack attack, @Nullable final LivingEntity entity) {
        if (entity == null) return;
        final Vec3 from = mouth(1);
        final Vec3 to = entity.position().add(0, entity.getBbHeight() * 0.55, 0);
        // Estimated flight ticks at the lash speed, at least 0.2 blocks per tick.
        final double travel = from.distanceTo(to) / Math.max(0.2, attack.speed());
        final Vec3 deltaMovement = entity.getDeltaMovement();
        // Leads the aim by half of the target's horizontal motion over that time.
        final Vec3 lead = to.add(deltaMovement.x * travel * 0.5, 0, deltaMovement.z * travel * 0.5);
        final Vec3 dir = lead.subtract(from).normalize();
        // Reach is the distance to the lead point plus 2.5, capped by the attack's range.
        lash = new Lash(attack, from, dir, Math.min(attack.range(), from.distanceTo(lead) + 2.5));
        syncLash();
        playSound(ModSounds.of("act.boss.lash"), 2.5f, 0.45f);
        playSound(ModSounds.layer(SoundEvents.SLIME_JUMP), 1.5f, 0.5f);
    }

    /// Stage 1 flies out, stage 2 reels in a caught entity, stage 3 retracts.
    private void tickLash(final ServerLevel level) {
        final Lash lash = this.lash;
        if (lash == null) return;
        final BossAttack attack = lash.attack;
        final Vec3 mouth = mouth(1);
        switch (lash.stage) {
            case 1 -> {
                // Stage 1 moves the tip by the speed along its direction each tick.
                final Vec3 next = lash.tip.add(lash.direction.scale(attack.speed()));
                final BlockHitResult hit = level.clip(new ClipContext(lash.tip, next,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
                // Any block in the way ends the flight and starts the pull-back.
                if (hit.getType() != HitResult.Type.MISS) {
                    lash.tip = hit.getLocation();
                    lash.stage = 3;
                    level.playSound(null, lash.tip.x, lash.tip.y, lash.tip.z, ModSounds.layer(SoundEvents.SLIME_SQUISH), getSoundSource(), 1.5f, 0.6f);
                } else {
                    LivingEntity caught = null;
                    for (final LivingEntity other : level.getEntitiesOfClass(LivingEntity.class,
                            new AABB(lash.tip, next).inflate(attack.radius() + 1), this::foe)) {
                        final AABB aabb = other.getBoundingBox().inflate(attack.radius());
                        // A foe is caught if its box, grown by the attack radius, contains the
                        // next tip or crosses the tip's path this tick.
                        if (aabb.contains(next) || aabb.clip(lash.tip, next).isPresent()) {
                            caught = other;
                            break;
                        }
                    }
                    lash.tip = next;
                    if (caught != null) {
                        /* A raised shield facing the boss turns the lash away. */
                        if (shieldFacing(caught, mouth)) {
                            lash.stage = 3;
                            level.playSound(null, caught.getX(), caught.getY(), caught.getZ(), ModSounds.layer(SoundEvents.SHIELD_BLOCK), caught.getSoundSource(), 1.2f, 0.8f);
                            emitAway(level, fx(BossParticle.Kind.SPARK, 1.3f), lash.tip.x, lash.tip.y, lash.tip.z, 10, 0.2, 0.2, 0.2, 0.15, 1.6);
                            emitAway(level, fx(BossParticle.Kind.SHIELD, 1.2f), lash.tip.x, lash.tip.y, lash.tip.z, 5, 0.2, 0.2, 0.2, 0.02, 1.6);
                        } else {
                            lash.held = caught;
                            lash.stage = 2;
                            lash.tip = caught.position().add(0, caught.getBbHeight() * 0.55, 0);
                            level.playSound(null, caught.getX(), caught.getY(), caught.getZ(), ModSounds.of("act.boss.lash.hit"), getSoundSource(), 1.6f, 0.5f);
                            emitAway(level, new BossParticle(BossParticle.Kind.SPLASH, tint(effectOf(attack)), 1.4f), lash.tip.x, lash.tip.y, lash.tip.z, 3, 0.2, 0.2, 0.2, 0, 2);
                            emitAway(level, new BossParticle(signature(), tint(effectOf(attack))), lash.tip.x, lash.tip.y, lash.tip.z, 8, 0.3, 0.3, 0.3, 0.12, 2);
                        }
                    } else if (lash.tip.distanceTo(mouth) >= lash.reach) {
                        lash.stage = 3;
                    }
                }
            }
            case 2 -> {
                final LivingEntity held = lash.held;
                // The hold ends when the entity dies, is removed, changes level, or ends up more
                // than six blocks beyond the attack's range.
                if (held == null || !held.isAlive() || held.isRemoved() || held.level() != level || held.distanceTo(this) > attack.range() + 6) {
                    lash.held = null;
                    lash.stage = 3;
                    break;
                }
                lash.holding++;
                final Vec3 heldAt = held.position().add(0, held.getBbHeight() * 0.55, 0);
                lash.tip = heldAt;
                final Vec3 pull = mouth.subtract(heldAt);
                final double length = pull.length();
                // Hold distance from the mouth: half the width plus 0.8.
                final double hold = getBbWidth() * 0.5 + 0.8;
                final double standoffMin = Math.max(getBbWidth() * 0.2, standoff());
                /* Reeled close enough to be within the boss's reach. */
                final boolean loose = held.getBoundingBox().intersects(getBoundingBox().inflate(standoffMin, 0, standoffMin))
                        || boss().reach() > 0 && Math.hypot(held.getX() - getX(), held.getZ() - getZ()) <= boss().reach() + held.getBbWidth() * 0.5 + 0.25;
                // The hold ends when close, loose, or held past the attack's duration; damage
                // lands only when the entity is within the hold distance plus two.
                if (length <= hold + 0.7 || loose || lash.holding > attack.duration()) {
                    if (length <= hold + 2) {
                        harm(held, getAttributeValue(Attributes.ATTACK_DAMAGE) * attack.damage(), effectOf(attack));
                        emitAway(level, new BossParticle(BossParticle.Kind.SPLASH, tint(effectOf(attack)), 1.6f), heldAt.x, heldAt.y, heldAt.z, 4, 0.3, 0.3, 0.3, 0, 2.2);
                        emitAway(level, effectParticle(effectOf(attack)), heldAt.x, heldAt.y, heldAt.z, 14, 0.4, 0.4, 0.4, 0.08, 2.2);
                        playSound(ModSounds.layer(SoundEvents.FROG_EAT), 2.0f, 0.5f);
                    }
                    // Motion is cut to a fifth on release, so the entity is not flung onward.
                    held.setDeltaMovement(held.getDeltaMovement().scale(0.2));
                    moved(held);
                    lash.held = null;
                    lash.stage = 3;
                    break;
                }
                final Vec3 target = mouth.subtract(pull.normalize().scale(hold)).subtract(heldAt);
                // Step length spreads the remaining gap over the ticks left, clamped to 0.45..1.1.
                // Example: 6 blocks with 8 ticks left give 0.75.
                final double strength = Mth.clamp(target.length() / Math.max(2, attack.duration() - lash.holding), 0.45, 1.1);
                /* Never pull the held entity into the boss's body or reach. */
                double room = Math.max(Math.abs(heldAt.x - getX()), Math.abs(heldAt.z - getZ())) - getBbWidth() * 0.7 - held.getBbWidth() * 0.5;
                if (boss().reach() > 0)
                    room = Math.min(room, Math.hypot(heldAt.x - getX(), heldAt.z - getZ()) - boss().reach() - 0.25 - held.getBbWidth() * 0.5);
                final double min = Math.min(strength, Math.max(0.25, room));
                final Vec3 step = target.normalize().scale(min);
                // Adds 0.22 upward on the ground and 0.05 in the air, never pulling downward.
                held.setDeltaMovement(step.x, Math.max(step.y, 0) + (held.onGround() ? 0.22 : 0.05), step.z);
                moved(held);
                // Fall distance is reset, so being dragged through the air does not count as
                // falling.
                held.fallDistance = 0;
                if (lash.holding % 3 == 0)
                    emitAway(level, new BossParticle(BossParticle.Kind.DROP, tint(effectOf(attack))), heldAt.x, heldAt.y, heldAt.z, 1, 0.1, 0.1, 0.1, 0, 2);
            }
            default -> {
                final Vec3 gap = mouth.subtract(lash.tip);
                // Pulls back at 1.6 times the lash speed, at least 1.6 blocks per tick, and ends
                // once the tip is within one step of the mouth.
                final double speed = Math.max(1.6, attack.speed() * 1.6);
                if (gap.length() <= speed) {
                    this.lash = null;
                    // Clearing the synced state directly, because syncLash returns early once the
                    // lash is null.
                    entityData.set(LASH_STATE, 0);
                    entityData.set(LASH_HOLD, -1);
                    return;
                }
                lash.tip = lash.tip.add(gap.normalize().scale(speed));
            }
        }
        syncLash();
    }

    private void syncLash() {
        final Lash lash = this.lash;
        if (lash == null) return;
        entityData.set(LASH_TIP, new Vector3f((float) lash.tip.x, (float) lash.tip.y, (float) lash.tip.z));
        entityData.set(LASH_STATE, lash.stage);
        // The held id is only sent in stage 2; other stages send -1.
        entityData.set(LASH_HOLD, lash.stage == 2 && lash.held != null ? lash.held.getId() : -1);
    }

    /// The attack's effect, or else the kind's first ability.
    private @Nullable Ability effectOf(final BossAttack attack) {
        // Falls back to the kind's first ability, or null when it has none.
        return attack.effect() != null ? attack.effect() : kind().abilities().stream().findFirst().orElse(null);
    }

    /// Whether the entity is blocking with its head turned toward `mouth`.
    private static boolean shieldFacing(final LivingEntity entity, final Vec3 mouth) {
        if (!entity.isBlocking()) return false;
        final Vec3 facingDir = Vec3.directionFromRotation(0, entity.getYHeadRot());
        final Vec3 toward = new Vec3(mouth.x - entity.getX(), 0, mouth.z - entity.getZ());
        // A positive dot product means the head yaw is within 90 degrees of the mouth; a mouth
        // straight above is ignored.
        return toward.lengthSqr() > 1.0e-4 && facingDir.dot(toward.normalize()) > 0;
    }

    private void interruptHeal(final ServerLevel level, final BossAttack attack) {
        // Stops the heal animation, cancels the attack, and plays a break burst.
        stopTriggeredAnim("boss", attack.anim());
        cancelAttack();
        emit(level, new BossParticle(BossParticle.Kind.ASH, 0x6E6A64, 1.4f), getX(), getY() + getBbHeight() * 0.6, getZ(), 24, getBbWidth() * 0.4, 0.4, getBbWidth() * 0.4, 0.04);
        emit(level, new BossParticle(BossParticle.Kind.SPARK, 0xFFFFFF, 1.5f), getX(), getY() + getBbHeight() * 0.8, getZ(), 16, getBbWidth() * 0.4, 0.3, getBbWidth() * 0.4, 0.2);
        playSound(ModSounds.creature(kind(), "hurt"), 2.5f, 0.5f);
        playSound(ModSounds.of("act.boss.heal.break"), 1.5f, 0.6f);
    }

    @Override
    public boolean hurtServer(final ServerLevel level, final DamageSource source, final float amount) {
        /* Any hit dispels an illusion. */
        if (illusion()) {
            vanish(level);
            return true;
        }
        // The checks below refuse hits in order: arrival, a waking guard, transition, burrow and
        // dive, but never a hit that bypasses invulnerability.
        if (arriving > 0 && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        if (source.getEntity() instanceof ServerPlayer player) fighters.add(player.getUUID());
        // A still guard wakes on the first real hit; a guard already waking refuses the hit.
        if (guard != null && guard.still() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            if (guard.waking()) return false;
            guard.wake(level, source.getEntity() instanceof LivingEntity entity ? entity : null);
        }
        if (transitionTicks > 0 && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        if (burrow.hidden() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        if (dive.hidden() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        /* A reflecting shield hurts the attacker instead. */
        if (shielded() && reflect > 0 && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && source.getDirectEntity() instanceof LivingEntity entity && entity != this) {
            // Sends the attacker at least 1 point of thorns damage, the hit times the reflect
            // share, and reports the hit as refused.
            entity.hurtServer(level, damageSources().thorns(this), (float) Math.max(1, amount * reflect));
            push(entity, 0.9);
            emit(level, fx(BossParticle.Kind.SHIELD, 1.3f), entity.getX(), entity.getY() + entity.getBbHeight() * 0.6, entity.getZ(), 10, 0.3, 0.4, 0.3, 0.02);
            emit(level, fx(BossParticle.Kind.SPARK, 1.4f), entity.getX(), entity.getY() + entity.getBbHeight() * 0.6, entity.getZ(), 12, 0.3, 0.4, 0.3, 0.2);
            playSound(ModSounds.of("act.boss.shield.block"), 2f, 0.5f);
            playSound(ModSounds.layer(SoundEvents.SHIELD_BLOCK), 1f, 0.8f);
            return false;
        }
        float afterSeal = amount;
        if (!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            // A negative result from the cocoon refuses the hit; otherwise it replaces the amount.
            final float temper = cocoon.temper(level, source, afterSeal);
            if (temper < 0) return false;
            afterSeal = temper;
        }
        // The starless and stare controllers temper every hit, including ones that bypass
        // invulnerability.
        afterSeal = starless.temper(level, source, afterSeal);
        afterSeal = stare.temper(level, source, afterSeal);
        // The attack is read before the hit, so a change of attack during the hit is not credited
        // to the heal.
        final BossAttack current = this.current;
        final boolean hurtServer = super.hurtServer(level, source, afterSeal);
        /* Enough damage during a heal windup breaks the heal. */
        if (hurtServer && current != null && current == this.current && current.kind() == BossAttack.Kind.HEAL
                && attackTick < current.windup()) {
            // Damage landing during a heal windup adds up; 4% of maximum health breaks it.
            // Example: a maximum of 500 breaks at 20.
            healHurt += afterSeal;
            if (healHurt >= getMaxHealth() * HEAL_BREAK) interruptHeal(level, current);
        }
        return hurtServer;
    }

    @Override
    public ProjectileDeflection deflection(final Projectile projectile) {
        // A reflecting shield reverses projectiles; a plain shield leaves deflection to the
        // parent.
        return shielded() && reflect > 0 ? ProjectileDeflection.REVERSE : super.deflection(projectile);
    }

    @Override
    protected void customServerAiStep(final ServerLevel level) {
        super.customServerAiStep(level);
        /* A grounded boss stops walking once the target is within its standoff. */
        final LivingEntity target = getTarget();
        // A walker that is not busy stops its move control once the target touches its box grown
        // by the standoff.
        if (target != null && !kind().move().airborne() && !busy()
                && target.getBoundingBox().intersects(getBoundingBox().inflate(standoff(), 0, standoff())))
            getMoveControl().setWantedPosition(getX(), getY(), getZ(), 0);
    }

    /// How far from its hitbox a grounded boss keeps its target; none when airborne.
    double standoff() {
        // Fliers keep no standoff; walkers keep the kind's standoff, but at least 20% of their
        // width.
        return kind().move().airborne() ? 0 : Math.max(getBbWidth() * 0.2, boss().standoff());
    }

    /// How far an airborne boss keeps from its target.
    double swoopGap() {
        // Fliers use the kind's standoff as their gap; walkers have none.
        return kind().move().airborne() ? boss().standoff() : 0;
    }

    /// Whether the entity is within the standoff.
    boolean pressing(final LivingEntity entity) {
        // Uses the same box test as the stop in customServerAiStep.
        return entity.getBoundingBox().intersects(getBoundingBox().inflate(standoff(), 0, standoff()));
    }

    @Override
    protected Goal meleeGoal(final double speed) {
        return new BossChase(this, speed);
    }

    @Override
    protected PathNavigation createNavigation(final Level level) {
        // Walkers without climbing use the boss's own navigation; fliers and climbers keep the
        // creature's.
        return kind().move().airborne() || kind().has(Ability.CLIMB) ? super.createNavigation(level) : new BossNavigation(this, level);
    }

    @Override
    public int getMaxFallDistance() {
        // Walkers accept falls of half their height, clamped to 3..5. Example: height 8 gives 4,
        // height 12 gives 5.
        return kind().move().airborne() ? super.getMaxFallDistance() : Mth.clamp((int) (getBbHeight() * 0.5f), 3, 5);
    }

    @Override
    protected float getJumpPower() {
        return (float) Lift.up(this, super.getJumpPower());
    }

    /// Overrides the movement speed for the next three ticks.
    void hurry(final double speed) {
        // The speed applies for three ticks from now, as read through pace.
        hurrySpeed = speed;
        hurryUntil = tickCount + 3;
    }

    double pace(final double base) {
        return tickCount < hurryUntil ? hurrySpeed : base;
    }

    @Override
    public boolean isWithinMeleeAttackRange(final LivingEntity entity) {
        return super.isWithinMeleeAttackRange(entity)
                || standoff() > 0 && getAttackBoundingBox(Math.sqrt(2.04f) - 0.6f + standoff()).intersects(entity.getBoundingBox());
    }

    @Override
    public boolean doHurtTarget(final ServerLevel level, final Entity entity) {
        // No melee while busy, calmed or held by the stare.
        if (!busy() && calm <= 0 && !stare.owns() && super.doHurtTarget(level, entity)) {
            if (entity instanceof LivingEntity living) Ledge.hold(living);
            return true;
        }
        return false;
    }

    @Override
    public void die(final DamageSource source) {
        // A copy is discarded instead of dying, so it drops nothing.
        if (illusion()) {
            discard();
            return;
        }
        // The lash is cleared before the parent's death, and its synced state is reset so the
        // client stops drawing it.
        lash = null;
        entityData.set(LASH_STATE, 0);
        entityData.set(LASH_HOLD, -1);
        endDivide();
        weight.release();
        cast.release();
        pools.release();
        burrow.release();
        inhale.release();
        arcs.release();
        drain.release();
        devils.release();
        gulp.release();
        cyclone.release();
        dive.release();
        halo.release();
        hexagon.release();
        spectrum.release();
        sorting.release();
        gather.release();
        squall.release();
        bullets.release();
        comb.release();
        stare.release();
        pulls.release();
        forging.release();
        embers.release();
        tethers.release();
        cocoon.release();
        spinning.release();
        starless.release();
        dropBeam();
        // The parent's death runs after the controllers are released.
        super.die(source);
        if (!(level() instanceof ServerLevel level)) return;
        if (source.getEntity() instanceof ServerPlayer player)
            fighters.add(player.getUUID());
        dissolveBrood(level);
        // Nearby players lose levitation and get 100 ticks of slow falling.
        calmLevitation(level);
        // An elite records its own defeat and returns, skipping hearts, farewells, boss progress,
        // hooks and the dungeon record.
        if (guard != null) {
            ProgressManager.defeatElite(level, kind().id(), fighters);
            return;
        }
        if (altar != null) {
            // Hearts are given before defeatBoss records progress, so first-time winners still
            // lack the "boss/" key that giveHearts checks.
            giveHearts(level);
            Farewells.play(level, this, source.getEntity() instanceof ServerPlayer killer ? killer : null);
        }
        ProgressManager.defeatBoss(level, kind().id(), fighters);
        CreatureHooks.defeated(this, level, fighters, source.getEntity() instanceof ServerPlayer killer ? killer : null);
        if (altar != null) remember(level);
    }

    /// Resets the boss once the arena has been empty for [#LONELY_TICKS] and the fight had begun.
    private void watchArena(final ServerLevel level) {
        // The arena is the altar block grown 32 blocks sideways and 16 up and down; only living
        // players not in spectator or creative count.
        final AABB aabb = new AABB(altar).inflate(ARENA_REACH, ARENA_RISE, ARENA_REACH);
        final boolean occupied = !level.getEntitiesOfClass(ServerPlayer.class, aabb,
                      player -> player.isAlive() && !player.isSpectator() && !player.isCreative())
              .isEmpty();
        final long gameTime = level.getGameTime();
        if (occupied) {
            lonely = -1;
            return;
        }
        // The first empty check only notes the time; the reset needs LONELY_TICKS more.
        if (lonely < 0) {
            lonely = gameTime;
            return;
        }
        if (gameTime - lonely < LONELY_TICKS) return;
        // An untouched boss, at full health in phase 0 with no brood, is not reset; lonely stays
        // set, so this check repeats every twenty ticks.
        if (getHealth() >= getMaxHealth() && phase() <= 0 && brood.isEmpty()) return;
        lonely = -1;
        dissolveBrood(level);
        final double mid = getY() + getBbHeight() * 0.5;
        emit(level, fx(BossParticle.Kind.HEAL, 1.4f), getX(), mid, getZ(), 18, getBbWidth() * 0.4, getBbHeight() * 0.3, getBbWidth() * 0.4, 0.05);
        emit(level, fx(BossParticle.Kind.RING, getBbWidth() * 1.2f), getX(), getY() + 0.2, getZ(), 1, 0, 0, 0, 0);
        playSound(ModSounds.of("act.boss.rest"), 1.2f, 0.7f);
        rest();
    }

    /// After [#LOST] ticks without a target, takes the nearest player in the arena, sight or not.
    private void reacquire(final ServerLevel level) {
        final LivingEntity target = getTarget();
        if (target != null && target.isAlive()) {
            targetless = 0;
            return;
        }
        if (illusion() || guard != null) return;
        // Looks only after LOST ticks without a target, then every tenth tick.
        if (++targetless < LOST || tickCount % 10 != 0) return;
        // Searches the altar's arena, or 32 blocks around the boss when unbound, ignoring line of
        // sight.
        final AABB aabb = altar != null ? new AABB(altar).inflate(ARENA_REACH, ARENA_RISE, ARENA_REACH) : getBoundingBox().inflate(ARENA_REACH);
        ServerPlayer nearest = null;
        double best = Double.MAX_VALUE;
        for (final ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, aabb,
                p -> p.isAlive() && !p.isSpectator() && !p.isCreative())) {
            final double dist = player.distanceToSqr(this);
            if (dist < best) {
                best = dist;
                nearest = player;
            }
        }
        if (nearest == null) return;
        ModCommon.LOGGER.debug("Boss {} had no target for {} s, takes {} without sight", kind().id(), targetless / 20, nearest.getName().getString());
        setTarget(nearest);
        targetless = 0;
    }

    /// Removes every summoned creature still alive.
    private void dissolveBrood(final ServerLevel level) {
        for (final UUID uuid : brood) {
            // Summons that are unloaded or dead are skipped, but the set is still cleared after
            // the loop.
            if (!(level.getEntity(uuid) instanceof Creature creature) || !creature.isAlive()) continue;
            final double mid = creature.getY() + creature.getBbHeight() * 0.5;
            emit(level, fx(BossParticle.Kind.SPARK, 1.1f), creature.getX(), mid, creature.getZ(), 10, creature.getBbWidth() * 0.4, creature.getBbHeight() * 0.3, creature.getBbWidth() * 0.4, 0.08);
            emit(level, fx(signature(), 1f), creature.getX(), mid, creature.getZ(), 8, creature.getBbWidth() * 0.4, creature.getBbHeight() * 0.3, creature.getBbWidth() * 0.4, 0.05);
            creature.discard();
        }
        brood.clear();
    }

    /// Replaces levitation of nearby players with slow falling.
    private void calmLevitation(final ServerLevel level) {
        for (final ServerPlayer player : level.players())
            if (player.distanceToSqr(this) <= 64.0 * 64.0 && player.hasEffect(MobEffects.LEVITATION)) {
                player.removeEffect(MobEffects.LEVITATION);
                player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 100, 0, false, false, true));
            }
    }

    /// Gives the boss's heart item to each online fighter who has not defeated it before.
    private void giveHearts(final ServerLevel level) {
        final String heart = boss().heart();
        if (heart == null) return;
        // An id without a namespace gets "unbound".
        final Identifier identifier = heart.contains(":") ? Identifier.parse(heart) : Identifier.fromNamespaceAndPath("unbound", heart);
        final Item item = BuiltInRegistries.ITEM.getOptional(identifier).orElse(null);
        if (item == null) return;
        for (final UUID uuid : fighters) {
            final ServerPlayer player = level.getServer().getPlayerList().getPlayer(uuid);
            if (player == null) continue;
            // Fighters who are offline, or already have the "boss/" progress key, get nothing.
            if (ProgressManager.of(player).has("boss/" + kind().id())) continue;
            // Placed into the inventory, or dropped when full.
            player.getInventory().placeItemBackInInventory(new ItemStack(item), Prediction.SERVER_ONLY);
            if (player.level() == level) {
                emit(level, fx(BossParticle.Kind.RING, 1.2f), player.getX(), player.getY() + 0.1, player.getZ(), 1, 0, 0, 0, 0);
                emit(level, fx(BossParticle.Kind.SPARK, 1.0f), player.getX(), player.getY() + 1.0, player.getZ(), 8, 0.3, 0.4, 0.3, 0.06);
            }
        }
    }

    /// Records the win for the dungeon around the altar and lifts its ward.
    private void remember(final ServerLevel level) {
        final StructureStart start = DungeonWard.dungeonAt(level, altar);
        if (start == null) return;
        // Records the fighters against the dungeon's key, then lifts its ward.
        DeepVictories.of(level).win(DungeonWard.key(start), fighters);
        DungeonWard.lift(level, start);
    }

    @Override
    protected void tickDeath() {
        deathTime++;
        // The death animation runs for the kind's death ticks, at least 20.
        final int total = Math.max(20, boss().deathTicks());
        if (!(level() instanceof ServerLevel level) || isRemoved()) return;
        if (deathTime < total && deathTime % 3 == 0) {
            emit(level, fx(signature(), 1.2f), getX(), getY() + getBbHeight() * 0.6, getZ(), 3, getBbWidth() * 0.35, getBbHeight() * 0.3, getBbWidth() * 0.35, 0.04);
            emit(level, fx(BossParticle.Kind.MOTE, 1.1f), getX(), getY() + getBbHeight() * 0.5, getZ(), 2, getBbWidth() * 0.4, getBbHeight() * 0.35, getBbWidth() * 0.4, 0.01);
        }
        if (deathTime >= total) {
            // After the last tick, the altar's group opens, an elite's guard opens, and the boss
            // shatters before removal.
            if (altar != null) Puzzles.open(level, altar, altarGroup);
            if (guard != null) guard.open(level);
            shatter(level);
            remove(RemovalReason.KILLED);
        }
    }

    private void shatter(final ServerLevel level) {
        final double mid = getY() + getBbHeight() * 0.45;
        emit(level, fx(BossParticle.Kind.RING, getBbWidth() * 1.7f), getX(), mid, getZ(), 1, 0, 0, 0, 0);
        emit(level, fx(BossParticle.Kind.RING, getBbWidth()), getX(), mid, getZ(), 1, 0, 0, 0, 0);
        emit(level, fx(BossParticle.Kind.SPARK, 2.4f), getX(), mid, getZ(), 60, getBbWidth() * 0.45, getBbHeight() * 0.35, getBbWidth() * 0.45, 0.24);
        emit(level, fx(signature(), 1.6f), getX(), mid, getZ(), 40, getBbWidth() * 0.45, getBbHeight() * 0.35, getBbWidth() * 0.45, 0.3);
        ringFling(level, fx(BossParticle.Kind.MOTE, 1.5f), getX(), getY() + 0.2, getZ(), getBbWidth() * 0.5, 28, 0, 0.3, 0.02);
        playSound(ModSounds.of("act.boss.shatter"), 1.6f, 0.5f);
    }

    @Override
    public boolean removeWhenFarAway(final double distance) {
        // Never despawns by distance; checkDespawn is also empty.
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public void checkDespawn() {
    }

    @Override
    public void registerControllers(final AnimatableManager.ControllerRegistrar registrar) {
        registrar.add(new AnimationController<>("movement", 5, test -> {
            /* Under the stare every controller freezes. */
            final boolean stilled = ((BossCreature) test.animatable()).stared() && !((BossCreature) test.animatable()).isDeadOrDying();
            for (final AnimationController<?> other : test.manager().getAnimationControllers().values())
                other.setAnimationSpeed(stilled ? 0 : 1);
            if (stilled) return PlayState.CONTINUE;
            if (((BossCreature) test.animatable()).isDeadOrDying())
                return test.setAndContinue(((BossCreature) test.animatable()).death);
            final Guard guard = ((BossCreature) test.animatable()).guard;
            // A real elite plays its guard's pose, or move and idle.
            if (guard != null && !((BossCreature) test.animatable()).illusion()) {
                final RawAnimation animation = guard.pose();
                return Motion.play(test, animation != null ? animation : test.isMoving() ? MOVE : IDLE, 5);
            }
            // A drifting boss plays the loop for its mood.
            if (((BossCreature) test.animatable()).drifter() != null)
                return Motion.play(test, ((BossCreature) test.animatable()).driftPose(), 6);
            return test.setAndContinue(test.isMoving() ? MOVE : IDLE);
        }));
        // The attack controller only plays the triggered attack once.
        registrar.add(new AnimationController<>("attack", 0, test -> PlayState.STOP).triggerableAnim("attack", ATTACK));
        final AnimationController<BossCreature> boss = new AnimationController<>("boss", 0, test -> PlayState.STOP);
        // Each triggered name of the boss becomes a one-shot animation of the same name on the
        // "boss" controller, which start and enterPhase trigger.
        for (final String triggered : boss().triggered())
            boss.triggerableAnim(triggered, RawAnimation.begin().thenPlay(triggered));
        registrar.add(boss);
        addSpin(registrar);
    }

    private static final RawAnimation DRIFT_DISPLAY = RawAnimation.begin().thenLoop("display");
    private static final RawAnimation DRIFT_CHARGE = RawAnimation.begin().thenLoop("charge");
    private static final RawAnimation DRIFT_SPENT = RawAnimation.begin().thenLoop("spent");

    /// The loop for a drifting boss's current mood.
    private RawAnimation driftPose() {
        // Moods 0, 2, 5 and 7 have their own loops; any other mood plays move.
        return switch (mood()) {
            case 0 -> IDLE;
            case 2 -> DRIFT_DISPLAY;
            case 5 -> DRIFT_CHARGE;
            case 7 -> DRIFT_SPENT;
            default -> MOVE;
        };
    }

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation MOVE = RawAnimation.begin().thenLoop("move");
    private static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("attack");
}
