package me.welbevik.unbound.creature;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.util.GeckoLibUtil;

import me.welbevik.unbound.block.dungeon.AltarWard;
import me.welbevik.unbound.creature.boss.Ledge;
import me.welbevik.unbound.creature.drift.Drifter;
import me.welbevik.unbound.creature.goal.DriftGoal;
import me.welbevik.unbound.creature.goal.FlockGoal;
import me.welbevik.unbound.creature.goal.SwoopGoal;
import me.welbevik.unbound.life.Climate;
import me.welbevik.unbound.model.Motion;
import me.welbevik.unbound.natives.NativeCreature;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.stellar.HungerLight;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.entity.ai.goal.RangedAttackGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.ResetUniversalAngerTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A bestiary creature. One class, every behavior is data (the {@link CreatureKind ability set}); the
 * few unusual ones ({@link Drifter drifters}, {@link HungerLight light-eaters}) own their own
 * tick. The kind comes from the entity type, so each registered type carries its stats and flags.
 */
public class Creature extends PathfinderMob implements GeoEntity, NeutralMob, RangedAttackMob {
    // Synced so the client knows what the creature is doing.
    private static final EntityDataAccessor<Boolean> BURROWED = SynchedEntityData.defineId(Creature.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> SHIELDED = SynchedEntityData.defineId(Creature.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Long> ANGER_END = SynchedEntityData.defineId(Creature.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Boolean> GLIDING = SynchedEntityData.defineId(Creature.class, EntityDataSerializers.BOOLEAN);
    // 3 mood bits, then a 5-bit burst counter.
    private static final EntityDataAccessor<Byte> MOOD = SynchedEntityData.defineId(Creature.class, EntityDataSerializers.BYTE);
    // Synced slot number (see slot() / setSlot()).
    private static final EntityDataAccessor<Byte> SLOT = SynchedEntityData.defineId(Creature.class, EntityDataSerializers.BYTE);

    // Animations — keys match the model's animation names.
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation MOVE = RawAnimation.begin().thenLoop("move");
    private static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("attack");
    // Self-spinning creatures play this looping on its own controller.
    private static final RawAnimation SPIN = RawAnimation.begin().thenLoop("spin");
    // Drifters: the looping display, the once-through display, the spent pose, the startle,
    // the emergence, and the death (held at its last frame).
    private static final RawAnimation DISPLAY = RawAnimation.begin().thenLoop("display");
    /** The display played once, then back into the move loop. */
    private static final RawAnimation DISPLAY_ONCE = RawAnimation.begin().thenPlay("display").thenLoop("move");
    private static final RawAnimation SPENT = RawAnimation.begin().thenLoop("spent");
    private static final RawAnimation STARTLE = RawAnimation.begin().thenPlay("startle");
    private static final RawAnimation EMERGE = RawAnimation.begin().thenPlay("emerge");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("death");

    /** Gliding creatures: the wings-out loop. */
    protected static final RawAnimation GLIDE = RawAnimation.begin().thenLoop("glide");

    /** Max falling speed while gliding, and the forward drift along the facing. */
    private static final double GLIDE_FALL = 0.09;
    private static final double GLIDE_DRIFT = 0.06;
    /** Blocks of open air below needed to start gliding — a low hop isn't worth it. */
    private static final int GLIDE_CLEARANCE = 3;
    /** Shield bearers: how long the shield is up vs how long it rests. */
    private static final int SHIELD_UP = 60;
    private static final int SHIELD_REST = 200;
    /** How long a burrower must go undisturbed before it sinks underground. */
    private static final double AMBUSH_REACH = 4.0;
    private static final int BURROW_AFTER = 100;
    /** A burrowed creature surfaces when a player comes within {@link #AMBUSH_REACH}; it only
     *  burrows with no player within {@link #HIDE_REACH}. */
    private static final double HIDE_REACH = 9.0;
    /** The surface a {@link Ability#LAVA_SWIM} creature stands on in lava or acid. */
    private static final VoxelShape LAVA_FOOTING = Block.column(16.0, 0.0, 8.0);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * No initializer on purpose. kind() can fill this field while the superclass constructor is
     * still running, and an explicit "= null" here would wipe that value once super() returns.
     */
    private @Nullable CreatureKind kind;

    private @Nullable EntityReference<LivingEntity> angerTarget;
    private int shieldTimer;
    private int quiet; // ticks with nobody near and no target (burrow countdown)
    private int summonCooldown;
    private int teleportCooldown;
    /** Ticks left of a hush: while it lasts this creature can attack nothing. Ticked down in
     *  {@link #tick}. */
    private int hushed;
    /** Ticks until the next shed. Negative = not rolled yet. */
    private int shedTime = -1;

    /** How this entity came into the world: wild, spawned by an event, or called by a summon.
     *  Saved with the entity. */
    public enum Arrival { WILD, EVENT, CALL }
    private Arrival arrival = Arrival.WILD;
    /** The guard post this creature keeps (see {@link GuardPosts}); saved with the entity. */
    private net.minecraft.world.phys.@Nullable Vec3 post;
    private float postYaw;
    private int away = 10;
    /** Movement driver for drifting creatures ({@code null} for every other kind). */
    private final @Nullable Drifter drifter;

    /** Most creatures of one type allowed around a summon point. */
    public static final int SUMMON_CAP = 10;
    /** Range those creatures are counted over. */
    public static final double SUMMON_REACH = 32.0;
    private static final int SUMMON_REST = 400;

    // Census: counted mobs check for crowding on this period.
    private static final int CROWD_EVERY = 100;
    /** Pack-mates within this of a despawning flocker may leave with it. */
    private static final double PACK_LEAVE = 8.0;
    /** Entity tag: a creature carrying it drops no loot. */
    public static final String NO_LOOT = "unbound.no_loot";

    private boolean climbingWall;

    public Creature(EntityType<? extends Creature> type, Level level) {
        super(type, level);
        CreatureKind kind = kind();
        // drifter is assigned only here, after super(). Code reached from the superclass
        // constructor always sees it as null.
        this.drifter = kind.move() == CreatureKind.Move.DRIFT ? new Drifter(this) : null;
        if (drifter != null) {
            setNoGravity(true);
        } else if (kind().move().airborne()) {
            moveControl = new FlyingMoveControl(this, 20, kind().move() == CreatureKind.Move.HOVER);
            setNoGravity(true);
        } else if (seabed(kind)) {
            // Bottom walker: moves through water at full efficiency and paths through it freely.
            AttributeInstance eff = getAttribute(Attributes.WATER_MOVEMENT_EFFICIENCY);
            if (eff != null) {
                eff.setBaseValue(1.0);
            }
            setPathfindingMalus(PathType.WATER, 0.0f);
        } else if (kind.move() == CreatureKind.Move.SWIM) {
            // Turn rate relative to bulk: big bodies turn slower.
            int turn = kind.width() > 3.0f ? 4 : 10;
            // Big swimmers (width above 3) turn 4 degrees a tick, others 10.
            moveControl = new net.minecraft.world.entity.ai.control.SmoothSwimmingMoveControl(this, 85, turn, 0.02f, 0.1f, true);
            lookControl = new net.minecraft.world.entity.ai.control.SmoothSwimmingLookControl(this, turn);
            setPathfindingMalus(PathType.WATER, 0.0f); // may use water as a route
        }
        if (kind().has(Ability.LAVA_SWIM)) {
            setPathfindingMalus(PathType.LAVA, 0.0f);
            setPathfindingMalus(PathType.FIRE, 0.0f);
            setPathfindingMalus(PathType.FIRE_IN_NEIGHBOR, 0.0f);
            setPathfindingMalus(PathType.DAMAGING, 0.0f);
            setPathfindingMalus(PathType.DAMAGING_IN_NEIGHBOR, 0.0f);
        }
        this.xpReward = kind().xp();
    }

    /**
     * Looked up lazily from the entity type because the Mob constructor calls registerGoals() and
     * createNavigation() before this class's constructor body runs. Those overrides need the kind
     * before any field of this class is set.
     */
    public CreatureKind kind() {
        if (kind == null) {
            kind = me.welbevik.unbound.registry.ModEntities.kindOf(getType());
        }
        return kind;
    }

    /**
     * Attack damage is at least 0.5, so a kind with 0 still deals 0.5. Hostiles track over 28
     * blocks and others over 16. Armor above 8 also gives 0.8 knockback resistance.
     */
    public static AttributeSupplier.Builder attributes(CreatureKind kind) {
        // Flyers carry their speed on FLYING_SPEED (the flying nav reads it, not the ground one).
        return net.minecraft.world.entity.Mob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, kind.health())
            .add(Attributes.MOVEMENT_SPEED, kind.speed())
            .add(Attributes.FLYING_SPEED, kind.speed())
            .add(Attributes.ATTACK_DAMAGE, Math.max(0.5, kind.damage()))
            .add(Attributes.ARMOR, kind.armor())
            .add(Attributes.FOLLOW_RANGE, kind.hostile() ? 28.0 : 16.0)
            .add(Attributes.KNOCKBACK_RESISTANCE, kind.armor() > 8.0 ? 0.8 : 0.0);
    }

    @Override
    protected void registerGoals() {
        CreatureKind kind = kind();
        if (kind.move() == CreatureKind.Move.DRIFT) {
            // The drifter field is not assigned yet when the superclass constructor calls this, so
            // drifting is detected from the kind's move, not from drifter.
            return; // drifters move themselves (see Drifter) — no goals
        }
        boolean flies = kind().move().airborne();
        boolean swims = kind.move() == CreatureKind.Move.SWIM;
        boolean seabed = seabed(kind);
        if (!flies && !swims && !seabed) {
            // Water dwellers skip this because surfacing would fight their swimming or bottom
            // walking.
            goalSelector.addGoal(0, new FloatGoal(this)); // in water? surface
        }
        if (kind().temper() == CreatureKind.Temper.PASSIVE || kind().has(Ability.SKITTISH)) {
            goalSelector.addGoal(1, new PanicGoal(this, 1.6));
        }
        if (kind().has(Ability.SKITTISH)) {
            goalSelector.addGoal(2, new AvoidEntityGoal<>(this, Player.class, 6.0F, 1.2, 1.6));
        }
        if (kind().temper() != CreatureKind.Temper.PASSIVE) {
            if (kind().has(Ability.SPIT)) {
                // Moves at speed 1.0 and fires every 40 ticks from up to 12 blocks.
                goalSelector.addGoal(3, new RangedAttackGoal(this, 1.0, 40, 12.0F));
            } else if (flies) {
                goalSelector.addGoal(3, new SwoopGoal(this, 1.2));
            } else {
                goalSelector.addGoal(3, meleeGoal(kind().has(Ability.CHARGE) ? 1.5 : 1.15));
            }
        }
        if (kind().has(Ability.FLOCK)) {
            goalSelector.addGoal(4, new FlockGoal(this));
        }
        if (flies) {
            if (!kind().isBoss()) { // a boss holds its arena, it doesn't drift off
                goalSelector.addGoal(5, new DriftGoal(this, kind().move() == CreatureKind.Move.FLY ? 6 : 12, 0.6));
            }
        } else if (swims) {
            goalSelector.addGoal(5, new RandomSwimmingGoal(this, 1.0, kind.width() > 3.0f ? 20 : 40)); // big bodies wander more often
            if (kind.width() >= 2.5f && kind.temper() == CreatureKind.Temper.PASSIVE) {
                goalSelector.addGoal(4, new me.welbevik.unbound.creature.goal.VisitGoal(this));
            }
        } else if (seabed) {
            goalSelector.addGoal(5, new RandomStrollGoal(this, 0.9));
        } else {
            goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.9));
        }
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));

        // Strikes back when hurt, and alerts other creatures nearby.
        if (kind().temper() != CreatureKind.Temper.PASSIVE) {
            targetSelector.addGoal(1, new HurtByTargetGoal(this, Creature.class).setAlertOthers(Creature.class));
        }
        if (kind().temper() == CreatureKind.Temper.HOSTILE) {
            targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        } else if (kind().temper() == CreatureKind.Temper.NEUTRAL) {
            // Checks every 10 ticks, needs sight but not a path, and only picks a player this
            // creature is angry at.
            targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false, this::isAngryAt));
            targetSelector.addGoal(3, new ResetUniversalAngerTargetGoal<>(this, true));
        }
    }

    protected Goal meleeGoal(double speed) {
        return new MeleeAttackGoal(this, speed, true);
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        CreatureKind kind = kind();
        if (kind().move().airborne()) {
            // Flying creatures path through the air; doors make no sense for them.
            FlyingPathNavigation nav = new FlyingPathNavigation(this, level);
            nav.setCanOpenDoors(false);
            nav.setCanFloat(true);
            return nav;
        }
        if (kind.move() == CreatureKind.Move.SWIM) {
            return new WaterBoundPathNavigation(this, level);
        }
        // CLIMB and the seabed crawlers share the wall-climbing navigation.
        return kind().has(Ability.CLIMB) || seabed(kind)
            ? new WallClimberNavigation(this, level)
            : new net.minecraft.world.entity.ai.navigation.GroundPathNavigation(this, level);
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        if (!super.doHurtTarget(level, target)) {
            return false;
        }
        // Returns before the animation and rider effects when the base hit fails, so a miss plays
        // nothing.
        this.triggerAnim("attack", "attack");
        if (target instanceof LivingEntity living) {
            strike(living);
            // A called creature's hit also holds its target (see Ledge#hold).
            if (called()) {
                Ledge.hold(living);
            }
        }
        return true;
    }

    /** Calms this creature for at least {@code ticks}: it attacks nothing until it wears off. */
    public void hush(int ticks) {
        // Max keeps a longer hush already running from being cut short by a shorter one.
        hushed = Math.max(hushed, ticks);
        // Drop the current target and stop moving.
        setTarget(null);
        getNavigation().stop();
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // A warded player is safe from ordinary hostiles; bosses and called creatures ignore the ward.
        if (target instanceof Player player
                && kind().hostile() && !kind().isBoss() && !called() && AltarWard.warded(player)) {
            return false;
        }
        // The ward only shields players from ordinary hostiles. Bosses and called creatures attack
        // warded players normally.
        return hushed <= 0 && super.canAttack(target);
    }

    /** Rider effects for one strike, per the kind's abilities. */
    public void strike(LivingEntity target) {
        strike(target, kind().abilities());
    }

    /** Rider effects for one strike under an explicit ability set. */
    public void strike(LivingEntity target, java.util.Set<Ability> abilities) {
        if (abilities.contains(Ability.LEVITATE)) {
            target.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 60, 0, false, false, true), this);
        }
        if (abilities.contains(Ability.FREEZE)) {
            // The climate tug scales the bite: a full tug gives a shorter, weaker slow.
            float tug = target instanceof ServerPlayer sp ? Climate.strike(sp, -0.25F) : 0;
            // A full tug (1 or more) gives 40 ticks of Slowness I, otherwise 80 ticks of Slowness
            // II.
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, tug >= 1 ? 40 : 80, tug >= 1 ? 0 : 1, false, false, true), this);
        }
        if (abilities.contains(Ability.SHOCK)) {
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 3, false, false, true), this);
            target.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, 60, 1, false, false, true), this);
        }
        if (abilities.contains(Ability.HEAT)) {
            // Sets the target alight and warms a player's climate.
            target.igniteForSeconds(4);
            if (target instanceof ServerPlayer sp) {
                Climate.strike(sp, 0.25F);
            }
        }
        if (abilities.contains(Ability.ACID) && target instanceof ServerPlayer sp) {
            Climate.setAcid(sp, Climate.acidity(sp) + 0.3F);
        }
        if (abilities.contains(Ability.DRAIN_OXYGEN)) {
            // Drains the oxygen tank of the target's suit, if it wears one.
            ItemStack suit = me.welbevik.unbound.life.Suit.torso(target);
            if (me.welbevik.unbound.life.Suit.hasTank(suit)) {
                // Each bite takes 400 from the tank, clamped at 0.
                me.welbevik.unbound.life.Suit.setOxygen(suit,
                        Math.max(0, me.welbevik.unbound.life.Suit.oxygen(suit) - 400));
                playSound(ModSounds.of("act.creature.choke"), 1.0f, 0.6f);
            }
        }
        if (abilities.contains(Ability.STEAL) && target instanceof Player player
                && !player.getMainHandItem().isEmpty() && getMainHandItem().isEmpty()) {
            // Takes one item off the player's stack, and only into an empty hand, so a held item
            // is never replaced.
            setItemSlot(EquipmentSlot.MAINHAND, player.getMainHandItem().split(1));
            setTarget(null); // it wanders off with it
        }
    }

    @Override
    public void performRangedAttack(LivingEntity target, float power) {
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }
        Spit spit = new Spit(serverLevel, this, spitKind());
        net.minecraft.world.phys.Vec3 dir = target.getEyePosition()
            .subtract(getEyePosition()).add(0, target.getBbHeight() * 0.1, 0);
        // Aims at the target's eyes plus a tenth of its height, at speed 1.2 with spread 2.0. The
        // start position is set afterwards, just under this creature's eyes.
        spit.shoot(dir.x, dir.y, dir.z, 1.2F, 2.0F);
        spit.setPos(getX(), getEyeY() - 0.2, getZ());
        serverLevel.addFreshEntity(spit);
        this.triggerAnim("attack", "attack");
        playSound(ModSounds.of("act.creature.spit"), 1.0f, 0.8f + random.nextFloat() * 0.4f);
    }

    private Spit.Kind spitKind() {
        // Checked in this order: a kind with both HEAT and FREEZE spits fire.
        if (kind().has(Ability.HEAT)) return Spit.Kind.FIRE;
        if (kind().has(Ability.FREEZE)) return Spit.Kind.FROST;
        if (kind().has(Ability.ACID)) return Spit.Kind.ACID;
        return Spit.Kind.LIGHT;
    }

    /**
     * The guard-post check runs before super.tick(). When GuardPosts.leave returns true, nothing
     * else happens this tick: no movement, no abilities, no shedding.
     */
    @Override
    public void tick() {
        // A stationed guard checks its post first; GuardPosts may end this tick.
        if (level() instanceof ServerLevel sl && stationed() && GuardPosts.leave(sl, this)) {
            return;
        }
        super.tick();
        // climbingWall is set only on the server. The client copy stays false.
        if (!level().isClientSide()) {
            // Climbers climb while pressed against a wall, out of water.
            climbingWall = kind().has(Ability.CLIMB) && horizontalCollision && !isInWater();
        }
        if (drifter != null) {
            drifter.tick();
        }
        if (kind().has(Ability.LAVA_SWIM)) {
            floatOnLava();
        }
        if (level() instanceof ServerLevel serverLevel) {
            // A burrowed creature counts as idle.
            if (burrowed()) {
                // Counts the burrowed time as idle time in the mob's inactivity counter.
                noActionTime++;
            }
            if (hushed > 0) {
                hushed--;
            }
            tickAbilities(serverLevel);
            if (kind().has(Ability.DIM)) {
                HungerLight.tick(serverLevel, this);
            }
            // Kinds with a shed item drop one now and then (see tickShed).
            if (kind().shed() != null && drifter == null) {
                tickShed(serverLevel);
            }
            if (kind().has(Ability.GLIDE)) {
                tickGlide();
            }
        }
    }

    /** Glide: spread the wings when falling over open air, fold them when landed, and take no
     *  fall damage while gliding. */
    private void tickGlide() {
        // Airborne kinds always report no gravity, so they never glide.
        boolean inAir = !onGround() && !isInLiquid() && !isPassenger() && !onClimbable() && !isNoGravity();
        if (!inAir) {
            if (gliding()) {
                setGliding(false);
                playSound(me.welbevik.unbound.registry.ModSounds.layer(
                        net.minecraft.sounds.SoundEvents.BREEZE_LAND), 0.5f, 1.4f);
            }
            return;
        }
        // Needs a fall faster than 0.15 blocks per tick over 3 open blocks, so a short step down
        // doesn't open the wings.
        if (!gliding() && getDeltaMovement().y < -0.15 && clearBelow()) {
            setGliding(true);
            playSound(me.welbevik.unbound.registry.ModSounds.layer(
                net.minecraft.sounds.SoundEvents.BREEZE_INHALE), 0.6f, 1.6f);
        }
        if (gliding()) {
            // Fall distance is reset on every gliding tick, so landing from a glide does no fall
            // damage.
            resetFallDistance();
        }
    }

    /** Counts down to the next shed and drops the kind's shed item. First tick rolls the interval. */
    private void tickShed(ServerLevel level) {
        // The interval is rolled before the alive and baby checks. A baby keeps its rolled timer
        // frozen until it grows up.
        if (shedTime < 0) {
            shedTime = nextShed();
        }
        if (!isAlive() || isBaby()) return; // the young shed nothing
        if (--shedTime <= 0) {
            shedTime = nextShed();
            net.minecraft.world.item.Item item = net.minecraft.core.registries.BuiltInRegistries.ITEM
                .getValue(me.welbevik.unbound.ModCommon.id(kind().shed()));
            // An unknown shed id resolves to air in the item registry, so that roll just passes
            // with no drop.
            if (item != net.minecraft.world.item.Items.AIR) {
                spawnAtLocation(level, new ItemStack(item));
                playSound(me.welbevik.unbound.registry.ModSounds.of("act.creature.shed"), 1.0f,
                    (getRandom().nextFloat() - getRandom().nextFloat()) * 0.2f + 1.0f);
                gameEvent(net.minecraft.world.level.gameevent.GameEvent.ENTITY_PLACE);
            }
        }
    }

    /** 5–10 minutes between sheds. */
    private int nextShed() {
        // 6000 to 11999 ticks, which is 5 minutes up to just under 10 at 20 ticks a second.
        return 6000 + getRandom().nextInt(6000);
    }

    /** Open air directly below: no collision and no fluid for {@link #GLIDE_CLEARANCE} blocks. */
    private boolean clearBelow() {
        // Starts 0.01 below the feet so the first block checked is the one just under the
        // creature. The loop then checks it and the two beneath.
        BlockPos ground = BlockPos.containing(getX(), getY() - 0.01, getZ());
        for (int i = 0; i < GLIDE_CLEARANCE; i++) {
            BlockPos p = ground.below(i);
            if (!level().getBlockState(p).getCollisionShape(level(), p).isEmpty()
                    || !level().getFluidState(p).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private void tickAbilities(ServerLevel level) {
        if (kind().has(Ability.SHIELD)) {
            // The timer starts at 0, so a fresh or reloaded shield bearer raises its shield on its
            // first tick.
            if (--shieldTimer <= 0) {
                boolean up = !shielded();
                setShielded(up);
                // Up for 60 ticks, then down for 200–259 ticks.
                shieldTimer = up ? SHIELD_UP : SHIELD_REST + random.nextInt(SHIELD_UP);
                if (up) {
                    playSound(ModSounds.of("act.creature.shield"), 0.6f, 1.5f);
                }
            }
        }
        // One point every 40 ticks, which is half a point a second.
        if (kind().has(Ability.REGENERATE) && tickCount % 40 == 0 && getHealth() < getMaxHealth()) {
            heal(1.0f);
        }
        if (kind().has(Ability.BURROW) || kind().has(Ability.AMBUSH)) {
            tickBurrow(level);
        }
        // The cooldown keeps counting below zero while there is no distant target, so the blink
        // fires on the first tick a target is more than 6 blocks away.
        if (kind().has(Ability.TELEPORT) && --teleportCooldown <= 0) {
            LivingEntity target = getTarget();
            if (target != null && distanceToSqr(target) > 36.0) { // closes a long gap by blinking
                blinkTo(target);
                // Next blink is 100–159 ticks later. A failed blink leaves the cooldown as it was
                // and retries on the next tick.
                teleportCooldown = 100 + random.nextInt(60);
            }
        }
        if (kind().has(Ability.EXPLODE)) {
            LivingEntity target = getTarget();
            // Triggers within 2 blocks. The blast does not break blocks, and discard() removes the
            // creature without a death.
            if (target != null && distanceToSqr(target) < 4.0) {
                level.explode(this, getX(), getY(), getZ(), 2.5f, net.minecraft.world.level.Level.ExplosionInteraction.NONE);
                discard();
            }
        }
        if (kind().has(Ability.GAZE) && tickCount % 10 == 0) {
            // Players within 20 blocks looking straight at it get slowness and mining fatigue.
            for (net.minecraft.server.level.ServerPlayer player : level.players()) {
                if (player.distanceToSqr(this) < 400.0 && lookingAtMe(player)) {
                    // 400 is 20 blocks squared. Checked every 10 ticks, and each effect lasts 30,
                    // so a steady gaze keeps both applied.
                    player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 2, false, false, true), this);
                    player.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, 30, 1, false, false, true), this);
                }
            }
        }
        if (summonCooldown > 0) {
            summonCooldown--;
        }
    }

    private void tickBurrow(ServerLevel level) {
        // A burrowed creature scans for players only when (tickCount + id) is a multiple of 4.
        // This spreads burrowers' lookups across ticks.
        if (burrowed()) {
            // Check for a nearby player every fourth tick.
            if ((tickCount + getId()) % 4 != 0) {
                return;
            }
            Player near = level.getNearestPlayer(this, AMBUSH_REACH);
            if (near != null) {
                setBurrowed(false);
                quiet = 0;
                if (kind().has(Ability.AMBUSH) && kind().temper() != CreatureKind.Temper.PASSIVE) {
                    setTarget(near); // strike the instant it surfaces
                    this.triggerAnim("attack", "attack");
                }
                playSound(ModSounds.of("act.creature.surface"), 1.0f, 0.8f);
            }
            return;
        }
        // Only a grounded creature with nobody near and no target counts toward burrowing.
        quiet = level.getNearestPlayer(this, HIDE_REACH) == null && getTarget() == null && onGround() ? quiet + 1 : 0;
        // Any player within 9 blocks, any target, or being off the ground resets the count.
        // Burrowing happens after 101 quiet ticks in a row.
        if (quiet > BURROW_AFTER) {
            setBurrowed(true);
            getNavigation().stop();
            playSound(ModSounds.of("act.creature.burrow"), 1.0f, 0.7f);
        }
    }

    private boolean lookingAtMe(net.minecraft.world.entity.player.Player player) {
        net.minecraft.world.phys.Vec3 look = player.getViewVector(1.0F).normalize();
        net.minecraft.world.phys.Vec3 to = new net.minecraft.world.phys.Vec3(
            getX() - player.getX(), getEyeY() - player.getEyeY(), getZ() - player.getZ());
        double dist = to.length();
        // The cone narrows with distance. At 10 blocks the dot product must exceed 0.9975 (about 4
        // degrees off centre). At 20 blocks it must exceed 0.99875 (about 3 degrees).
        return look.dot(to.normalize()) > 1.0 - 0.025 / dist && player.hasLineOfSight(this);
    }

    /** Teleport to a random spot 3 blocks from the target; up to 8 tries. */
    protected void blinkTo(LivingEntity target) {
        // Picks a point on a 3-block circle around the target, 1.5 blocks higher for airborne
        // kinds. After 8 failed tries it stays put with no sound.
        for (int i = 0; i < 8; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double dx = target.getX() + Math.cos(angle) * 3.0;
            double dz = target.getZ() + Math.sin(angle) * 3.0;
            double dy = target.getY() + (kind().move().airborne() ? 1.5 : 0.0);
            if (randomTeleport(dx, dy, dz, true, net.minecraft.tags.BlockTags.ENDERMAN_DOES_NOT_TELEPORT_TO)) {
                playSound(ModSounds.of("act.creature.blink"), 1.0f, 1.2f);
                return;
            }
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // The shield is checked first. A blocked hit does no damage, doesn't unearth a burrower,
        // doesn't reach the drifter and can't trigger a summon. Only damage that bypasses
        // invulnerability gets through.
        if (shielded() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            playSound(ModSounds.of("act.creature.block"), 0.8f, 1.4f);
            return false; // the shield blocks it
        }
        if (drifter != null && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && drifter.elusive(level)) {
            // Event 91 is sent to clients, where handleEntityEvent passes it to the drifter
            // instead of the base entity.
            level.broadcastEntityEvent(this, (byte) 91); // it slipped the hit
            return false;
        }
        // Surfaces before the base damage runs, so even a hit the base rejects still unearths the
        // creature.
        if (burrowed()) {
            setBurrowed(false); // discovered — surfaces and fights
        }
        boolean hit = super.hurtServer(level, source, amount);
        if (hit && drifter != null) {
            drifter.hurt(level, source);
        }
        // Only a wild or event creature answers a hit by summoning. Creatures that were themselves
        // called never summon, so reinforcements don't chain. The 400-tick cooldown is checked for
        // exactly 0 and is counted down in tickAbilities.
        if (hit && kind().has(Ability.SUMMON) && !kind().isBoss() && arrival != Arrival.CALL && summonCooldown == 0
            && source.getEntity() instanceof LivingEntity attacker) {
            summonCooldown = SUMMON_REST;
            // At most two per call, and never past SUMMON_CAP around either this creature or the attacker.
            int room = Math.min(2,
                Math.min(summonRoom(level, getType(), position()),
                         summonRoom(level, getType(), attacker.position())));
            // At most two per hit, limited by the tighter of the two spots. With 9 of this type
            // near the creature and 3 near the attacker, room = min(2, min(1, 7)) = 1.
            for (int i = 0; i < room; i++) {
                // This path calls neither finalizeSpawn nor CreatureCensus.arrived for the
                // reinforcements. canSpawn lets REINFORCEMENT through without any checks.
                Creature spawned = (Creature) getType().create(level, EntitySpawnReason.REINFORCEMENT);
                if (spawned != null) {
                    // Offsets of nextInt(5) - 2 put each reinforcement within -2..2 blocks of this
                    // creature on both horizontal axes, at the same height.
                    spawned.snapTo(getX() + random.nextInt(5) - 2.0, getY(), getZ() + random.nextInt(5) - 2.0, getYRot(), 0.0f);
                    spawned.arrive(Arrival.CALL);
                    spawned.setTarget(attacker);
                    level.addFreshEntity(spawned);
                }
            }
        }
        // Rolled after the summon, on every landed hit with a living attacker.
        if (hit && kind().has(Ability.TELEPORT) && random.nextFloat() < 0.5F
                && source.getEntity() instanceof LivingEntity attacker) {
            blinkTo(attacker); // half the time, blinks next to the attacker
        }
        return hit;
    }

    /** A creature tagged {@link #NO_LOOT} drops nothing. */
    @Override
    protected boolean shouldDropLoot(ServerLevel level) {
        return !entityTags().contains(NO_LOOT) && super.shouldDropLoot(level);
    }

    @Override
    public boolean fireImmune() {
        return super.fireImmune() || kind().has(Ability.LAVA_SWIM) || kind().has(Ability.HEAT) || kind().has(Ability.FIREPROOF);
    }

    /** Lava-walkers stand on the fluid's surface. */
    @Override
    public boolean canStandOnFluid(FluidState fluid) {
        return kind().has(Ability.LAVA_SWIM) && footing(fluid);
    }

    /** Fluids a lava-walker can stand on: lava and acid. */
    private static boolean footing(FluidState fluid) {
        return fluid.is(net.minecraft.tags.FluidTags.LAVA)
            || me.welbevik.unbound.liquid.Liquid.of(fluid) == me.welbevik.unbound.liquid.Liquid.ACID;
    }

    @Override
    public net.minecraft.world.phys.shapes.VoxelShape getLiquidCollisionShape() {
        return kind().has(Ability.LAVA_SWIM) ? LAVA_FOOTING : super.getLiquidCollisionShape();
    }

    private void floatOnLava() {
        if (!isInLava()
                && me.welbevik.unbound.liquid.Liquid.of(level().getFluidState(blockPosition())) != me.welbevik.unbound.liquid.Liquid.ACID) {
            return;
        }
        // Standing above the footing with no more such fluid overhead: on ground. Otherwise rise.
        if (CollisionContext.of(this).isAbove(LAVA_FOOTING, blockPosition(), true)
                && !footing(level().getFluidState(blockPosition().above()))) {
            // Counts as on ground only when standing on the half-block footing with no lava or
            // acid in the block above. Otherwise it halves its motion and rises 0.05 a tick.
            setOnGround(true);
        } else {
            setDeltaMovement(getDeltaMovement().scale(0.5).add(0, 0.05, 0));
        }
    }

    @Override
    public boolean isInvisible() {
        return super.isInvisible() || burrowed();
    }

    @Override
    public boolean isPushable() {
        // Burrowed creatures and drifters can't be pushed.
        return !burrowed() && drifter == null && super.isPushable();
    }

    @Override
    protected void pushEntities() {
        if (drifter == null) {
            super.pushEntities();
        }
    }

    /** The drifter driver, or {@code null} for non-drifting kinds. */
    public @Nullable Drifter drifter() {
        return drifter;
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // A bottle may capture the creature (Larvae.bottle); otherwise the base behavior.
        InteractionResult bottled = me.welbevik.unbound.space.far.weave.Larvae.bottle(this, player, hand);
        if (bottled != null) {
            return bottled;
        }
        return super.mobInteract(player, hand);
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (drifter != null && level() instanceof ServerLevel level) {
            drifter.died(level);
        }
    }

    /** Ground creatures die the vanilla way; a drifter with a {@code death} clip plays it out and
     *  then shatters (see {@link Drifter#shatter}). */
    @Override
    protected void tickDeath() {
        // Only a drifter whose kind declares a death clip longer than 0 ticks takes this path. All
        // others die the vanilla way.
        int death = drifter != null && kind().drift() != null ? kind().drift().ticks("death") : 0;
        if (death <= 0) {
            super.tickDeath();
            return;
        }
        deathTime++;
        // isRemoved guards against shattering twice. Shatter runs before removal.
        if (deathTime >= death && level() instanceof ServerLevel level && !isRemoved()) {
            drifter.shatter(level);
            remove(Entity.RemovalReason.KILLED);
        }
    }

    /** Drops from a drifter float, carried along with its motion. */
    @Override
    public @Nullable ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack, net.minecraft.world.phys.Vec3 offset) {
        ItemEntity item = super.spawnAtLocation(level, stack, offset);
        if (item != null && drifter != null) {
            item.setNoGravity(true);
            // The drop keeps 15% of the drifter's current velocity.
            item.setDeltaMovement(getDeltaMovement().scale(0.15));
        }
        return item;
    }

    @Override
    public void handleEntityEvent(byte id) {
        // Drifter-only events 91 and 92 go to the drifter.
        if (drifter != null && (id == 91 || id == 92)) {
            drifter.event(id);
            return;
        }
        super.handleEntityEvent(id);
    }

    @Override
    protected void onBelowWorld() {
        // A drifter in space isn't killed by the void below.
        if (drifter == null || !me.welbevik.unbound.space.SpaceMap.isSpace(level())) {
            super.onBelowWorld();
        }
    }

    @Override
    public boolean shouldBeSaved() {
        // Drifters are saved only when persistent or named; ground creatures save normally.
        return (drifter == null || isPersistenceRequired() || hasCustomName()) && super.shouldBeSaved();
    }

    /**
     * Drifters render out to 176 blocks; 30976 is 176 squared.
     */
    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Drifters render out to 176 blocks.
        return drifter != null ? distance < 30976.0 : super.shouldRenderAtSqrDistance(distance);
    }

    @Override
    protected boolean isImmobile() {
        // Drifters count as immobile for the base mob logic; their movement comes from travel()
        // through the Drifter.
        return super.isImmobile() || burrowed() || drifter != null;
    }

    // Flying creatures float; swimmers don't drown.
    @Override
    public boolean isNoGravity() {
        // Airborne kinds report no gravity whatever setNoGravity says.
        return kind().move().airborne() || super.isNoGravity();
    }

    @Override
    public boolean canBreatheUnderwater() {
        return kind().move() == CreatureKind.Move.SWIM || seabed(kind()) || super.canBreatheUnderwater();
    }

    @Override
    public boolean isPushedByFluid() {
        return kind().move() != CreatureKind.Move.SWIM && !seabed(kind()) && super.isPushedByFluid();
    }

    @Override
    public boolean onClimbable() {
        return climbingWall || super.onClimbable();
    }

    @Override
    protected boolean isAffectedByBlocks() {
        // A swimmer inside water ignores block effects.
        return (kind().move() != CreatureKind.Move.SWIM || !isInWater()) && super.isAffectedByBlocks();
    }

    /** A kind that spawns on the seabed ({@code spawn.on = seabed}): walks the bottom and breathes water. */
    private static boolean seabed(CreatureKind kind) {
        return kind.spawn() != null && kind.spawn().on().equals("seabed");
    }

    @Override
    public boolean checkSpawnObstruction(net.minecraft.world.level.LevelReader level) {
        // Water dwellers only need the spot free of other entities.
        return kind().move() != CreatureKind.Move.SWIM && !seabed(kind())
            ? super.checkSpawnObstruction(level) : level.isUnobstructed(this);
    }

    @Override
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        // A GLIDE kind never takes fall damage, even when it isn't gliding.
        return !kind().move().airborne() && !kind().has(Ability.GLIDE)
            && super.causeFallDamage(fallDistance, multiplier, source);
    }

    @Override
    protected void checkFallDamage(double y, boolean onGround, net.minecraft.world.level.block.state.BlockState state, BlockPos pos) {
        if (!kind().move().airborne()) {
            super.checkFallDamage(y, onGround, state, pos);
        }
    }

    @Override
    public void travel(net.minecraft.world.phys.Vec3 input) {
        // A burrowed creature on the ground stays put.
        if (burrowed() && onGround() && !isInLiquid()) {
            // Checked before the drifter, so a burrowed creature never moves even if it drifts.
            setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            return;
        }
        if (drifter != null) {
            drifter.travel();
            return;
        }
        if (kind().move().airborne()) {
            travelFlying(input, 0.05F); // gravity-free, slow acceleration
            return;
        }
        if (kind().move() == CreatureKind.Move.SWIM && isInWater()) {
            moveRelative(getSpeed(), input);
            move(net.minecraft.world.entity.MoverType.SELF, getDeltaMovement());
            // The swimmer loses 10% of its speed each tick in water, and no gravity is applied on
            // this path.
            setDeltaMovement(getDeltaMovement().scale(0.9));
            return;
        }
        super.travel(input);
        // A bottom walker blocked by a wall underwater hops up over it.
        if (horizontalCollision && isInWater() && seabed(kind())) {
            net.minecraft.world.phys.Vec3 v = getDeltaMovement();
            // Lifts at least 0.12 a tick while pushed against a wall in water.
            setDeltaMovement(v.x, Math.max(v.y, 0.12), v.z);
        }
        if (gliding()) {
            // Cap the fall and drift forward along the facing.
            net.minecraft.world.phys.Vec3 motion = getDeltaMovement();
            net.minecraft.world.phys.Vec3 drift = net.minecraft.world.phys.Vec3.directionFromRotation(0, getYRot())
                .scale(GLIDE_DRIFT);
            // Each tick moves 15% of the way toward a 0.06 drift along the facing. From rest that
            // is 0.009 after one tick. The fall is capped at 0.09.
            setDeltaMovement(Mth.lerp(0.15, motion.x, drift.x),
                Math.max(motion.y, -GLIDE_FALL), Mth.lerp(0.15, motion.z, drift.z));
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(BURROWED, false);
        builder.define(SHIELDED, false);
        // -1 means no anger end time set.
        builder.define(ANGER_END, -1L);
        builder.define(GLIDING, false);
        builder.define(MOOD, (byte) 0);
        builder.define(SLOT, (byte) 0);
    }

    public int slot() {
        return entityData.get(SLOT);
    }

    public void setSlot(int slot) {
        // The slot travels as a signed byte. Values outside -128..127 wrap: 200 is stored and read
        // back as -56.
        if (entityData.get(SLOT) != (byte) slot) entityData.set(SLOT, (byte) slot);
    }

    /** The mood: the low 3 bits of {@link #MOOD}. */
    public byte mood() {
        return (byte) (entityData.get(MOOD) & 0x07);
    }

    public void setMood(byte beat) {
        // Keeps the burst bits and replaces only the low 3 bits. Mood values 8 and up wrap, so 9
        // becomes 1.
        byte update = (byte) ((entityData.get(MOOD) & ~0x07) | (beat & 0x07));
        if (entityData.get(MOOD) != update) entityData.set(MOOD, update);
    }

    /** The 5-bit burst counter ({@link #MOOD} bits 3–7). */
    public int burst() {
        return (entityData.get(MOOD) >> 3) & 0x1F;
    }

    public void setBurst(int charge) {
        // Keeps the mood bits and overwrites only the burst bits. The charge is masked to 5 bits,
        // so 33 is stored as 1 and the range is 0–31.
        entityData.set(MOOD, (byte) ((entityData.get(MOOD) & 0x07) | ((charge & 0x1F) << 3)));
    }

    public boolean burrowed() {
        return entityData.get(BURROWED);
    }

    /** Currently gliding (wings out). */
    public boolean gliding() {
        return entityData.get(GLIDING);
    }

    private void setGliding(boolean on) {
        entityData.set(GLIDING, on);
    }

    private void setBurrowed(boolean burrowed) {
        entityData.set(BURROWED, burrowed);
    }

    public boolean shielded() {
        return entityData.get(SHIELDED);
    }

    protected void setShielded(boolean shielded) {
        entityData.set(SHIELDED, shielded);
    }

    @Override
    public boolean removeWhenFarAway(double distanceSqr) {
        // Event and called creatures always despawn when far away.
        if (arrival != Arrival.WILD) {
            // Event and called creatures despawn at any distance the base rules allow, even when
            // passive.
            return true;
        }
        // Nothing passive and terrestrial despawns far away: pens/farms must survive unloading.
        if (kind().temper() == CreatureKind.Temper.PASSIVE
                && kind().category() == MobCategory.CREATURE && !kind().move().airborne()) {
            // Applies only to WILD passive creatures of the CREATURE category that don't fly.
            return false;
        }
        return super.removeWhenFarAway(distanceSqr);
    }

    @Override
    public void checkDespawn() {
        // A drifter handles its own despawning.
        if (drifter != null) {
            if (level() instanceof ServerLevel level) {
                drifter.checkDespawn(level);
            }
            return;
        }
        super.checkDespawn();
        // Each creature checks for crowding once per 100 ticks. Adding getId() spreads those
        // checks across different ticks instead of running them all together.
        if (!isRemoved() && level() instanceof ServerLevel level
                && (level.getGameTime() + getId()) % CROWD_EVERY == 0 && crowded(level)) {
            discard();
        }
        // A flocker that despawned takes its far-away pack-mates with it.
        if (isRemoved() && kind().has(Ability.FLOCK) && level() instanceof ServerLevel serverLevel) {
            // Runs after any removal during checkDespawn, including the crowding discard above.
            leaveWithPack(serverLevel);
        }
    }

    /** Counted pack-mates of the same kind within {@link #PACK_LEAVE} also go — but only those that
     *  would despawn far away on their own. */
    private void leaveWithPack(ServerLevel level) {
        // Pack-mates must be the same kind, alive and counted by the census.
        int noDespawn = getType().getCategory().getNoDespawnDistance();
        for (Creature peer : level.getEntitiesOfClass(Creature.class,
                getBoundingBox().inflate(PACK_LEAVE),
                p -> p.isAlive() && p.kind() == kind() && CreatureCensus.counted(p))) {
            // A negative range makes the lookup ignore distance, so this finds the nearest player
            // anywhere in the level.
            Player near = level.getNearestPlayer(peer, -1);
            double dist = near == null ? Double.MAX_VALUE : near.distanceToSqr(peer);
            // Compares against the category's no-despawn distance squared. At 128 blocks a
            // pack-mate must be more than 16384 squared blocks from every player, and it must also
            // be one that removeWhenFarAway would let go.
            if (dist > (double) noDespawn * noDespawn && peer.removeWhenFarAway(dist)) {
                peer.discard();
            }
        }
    }

    private boolean crowded(ServerLevel level) {
        if (!CreatureCensus.counted(this) || this instanceof NativeCreature) {
            return false;
        }
        Player near = level.getNearestPlayer(this, 128.0);
        if (near == null) {
            return false;
        }
        // Falls back to a budget of 8 when the kind has no spawn rule.
        int budget = kind().spawn() != null ? kind().spawn().limit() : 8;
        int count = CreatureCensus.around(level, kind(), near.getX(), near.getZ(), 128.0);
        // The crowding threshold is three times the kind's spawn limit, never below 16. A limit of
        // 4 gives 16, a limit of 10 gives 30, and kinds without a spawn rule use 8 and get 24.
        return count > Math.max(16, budget * 3);
    }

    private boolean stationed() {
        // Persistent, unnamed creatures that aren't bosses, shedders or natives keep a post.
        return isPersistenceRequired() && !hasCustomName() && !kind().isBoss()
            && kind().shed() == null
            && !(this instanceof NativeCreature);
    }

    net.minecraft.world.phys.@Nullable Vec3 post() { return post; }
    float postYaw() { return postYaw; }
    int away() { return away; }
    int away(int set) { away = set; return away; }
    void posted(net.minecraft.world.phys.Vec3 at, float yaw) { post = at; postYaw = yaw; }

    /** Burrowers and ambushers go underground. */
    void hide() {
        if (kind().has(Ability.BURROW) || kind().has(Ability.AMBUSH)) {
            setBurrowed(true);
        }
    }

    /** What brought this one here ({@link Arrival}). */
    public void arrive(Arrival arrival) {
        this.arrival = arrival;
    }

    /** Arrived answering a summon. */
    public boolean called() {
        return arrival == Arrival.CALL;
    }

    public Arrival arrival() {
        return arrival;
    }

    /** Room left for creatures of this type around a summon point. */
    public static int summonRoom(ServerLevel level, EntityType<?> type, net.minecraft.world.phys.Vec3 at) {
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(at, at).inflate(SUMMON_REACH);
        // The box is a cube of side 64. The distance filter trims it to a 32-block sphere. The
        // result is never negative: 12 nearby gives 0.
        return Math.max(0, SUMMON_CAP - level.getEntities(type, box,
            e -> e.isAlive() && e.distanceToSqr(at) <= SUMMON_REACH * SUMMON_REACH).size());
    }

    @Override
    public @Nullable SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData data) {
        // Event spawns are marked as such.
        if (reason == EntitySpawnReason.EVENT && arrival == Arrival.WILD) {
            // Only a still-WILD creature becomes EVENT, so a CALL set before spawning is kept. It
            // is set before super so the census sees the final arrival.
            arrival = Arrival.EVENT;
        }
        var result = super.finalizeSpawn(level, difficulty, reason, data);
        if (level instanceof ServerLevel server) {
            // Arrivals are recorded in the census (see CreatureCensus).
            CreatureCensus.arrived(server, this);
        }
        return result;
    }

    // --- NeutralMob anger state ---

    @Override
    public long getPersistentAngerEndTime() {
        return entityData.get(ANGER_END);
    }

    @Override
    public void setPersistentAngerEndTime(long endTime) {
        entityData.set(ANGER_END, endTime);
    }

    @Override
    public @Nullable EntityReference<LivingEntity> getPersistentAngerTarget() {
        return angerTarget;
    }

    @Override
    public void setPersistentAngerTarget(@Nullable EntityReference<LivingEntity> target) {
        angerTarget = target;
    }

    @Override
    public void startPersistentAngerTimer() {
        // Anger lasts 400–799 ticks.
        setTimeToRemainAngry(400 + random.nextInt(400));
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return burrowed() ? null : ModSounds.creature(kind, "ambient");
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return ModSounds.creature(kind, "hurt");
    }

    @Override
    protected SoundEvent getDeathSound() {
        return ModSounds.creature(kind, "death");
    }

    /**
     * Creatures wider than 1.5 play at volume 1.4.
     */
    @Override
    protected float getSoundVolume() {
        // Large creatures sound louder.
        return kind().width() > 1.5f ? 1.4f : 1.0f;
    }

    /** Hostiles take the HOSTILE slider, everything else the NEUTRAL one. */
    @Override
    public net.minecraft.sounds.SoundSource getSoundSource() {
        return kind().hostile() ? net.minecraft.sounds.SoundSource.HOSTILE : net.minecraft.sounds.SoundSource.NEUTRAL;
    }

    public static boolean canSpawn(EntityType<? extends Creature> type, ServerLevelAccessor level, EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        CreatureKind kind = me.welbevik.unbound.registry.ModEntities.kindOf(type);
        // A spawner only asks GuardPosts for room, and only when given a full ServerLevel. Any
        // other accessor lets the spawn through.
        if (reason == EntitySpawnReason.SPAWNER) {
            // Spawners only check for room at the guard post.
            return !(level instanceof ServerLevel sl) || GuardPosts.room(sl, type, kind, pos);
        }
        // Programmatic spawns (spawn items, commands, reinforcements) are exempt.
        if (reason == EntitySpawnReason.SPAWN_ITEM_USE || reason == EntitySpawnReason.COMMAND
                || reason == EntitySpawnReason.REINFORCEMENT) {
            return true;
        }
        // A kind without a spawn rule never spawns by chance.
        if (kind.spawn() == null) {
            return false;
        }
        // Night and dark-loving kinds need light 7 or below.
        if ((kind.has(Ability.NOCTURNAL) || kind.spawn().light().equals("dark"))
                && (level.dimensionType().timelines().size() == 0 ? level.getBrightness(LightLayer.BLOCK, pos) : level.getMaxLocalRawBrightness(pos)) > 7) {
            // Dimensions with no timelines use block light alone. Elsewhere the combined local
            // brightness is used. Above 7 rejects a NOCTURNAL or dark-spawning kind.
            return false;
        }
        boolean fits = switch (kind.spawn().on()) {
            case "air" -> level.getBlockState(pos).isAir() && level.getBlockState(pos.above()).isAir();
            case "lava" -> level.getBlockState(pos).isAir()
                && (level.getFluidState(pos.below()).is(net.minecraft.tags.FluidTags.LAVA)
                    || level.getBlockState(pos.below()).isSolid());
            // Mid-water with water three blocks above and below.
            case "water" -> level.getFluidState(pos).is(net.minecraft.tags.FluidTags.WATER)
                && level.getFluidState(pos.above(3)).is(net.minecraft.tags.FluidTags.WATER)
                && level.getFluidState(pos.below(3)).is(net.minecraft.tags.FluidTags.WATER);
            // In water, on a solid floor.
            case "seabed" -> level.getFluidState(pos).is(net.minecraft.tags.FluidTags.WATER)
                && level.getBlockState(pos.below()).isSolid();
            default -> level.getBlockState(pos.below()).isSolid();
        };
        if (!fits) {
            return false;
        }
        // Natural spawns respect the local census; a flocker starting a new pack needs room for a
        // whole group.
        if (reason == EntitySpawnReason.NATURAL && level instanceof ServerLevel sl) {
            int room = CreatureCensus.space(sl, kind, pos);
            // A flocker with no pack nearby needs room for a whole minimum group. Any other
            // natural spawn needs just one free place in the census.
            return kind.has(Ability.FLOCK) && !CreatureCensus.packNear(sl, kind, pos)
                ? room >= kind.spawn().groupMin() : room > 0;
        }
        return true;
    }

    @Override
    public int getMaxSpawnClusterSize() {
        var spawn = kind().spawn();
        // Flockers allow clusters as large as their largest group.
        return kind().has(Ability.FLOCK) && spawn != null
            ? Math.max(super.getMaxSpawnClusterSize(), spawn.groupMax())
            : super.getMaxSpawnClusterSize();
    }

    @Override
    public float getWalkTargetValue(BlockPos pos, LevelReader level) {
        // Every position scores 0. The vanilla spawn-rule check of a value of at least 0 then
        // always passes, and random strolling has no preferred spot.
        return 0.0f;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("burrowed", burrowed());
        // An unrolled timer (-1) is not written, so on load it reads back as -1 and is rolled
        // again.
        if (shedTime >= 0) {
            output.putInt("shed_time", shedTime);
        }
        // WILD is not written and reads back as the default. Any unknown value also loads as WILD.
        if (arrival != Arrival.WILD) {
            output.putString("arrival", arrival.name().toLowerCase(java.util.Locale.ROOT));
        }
        // The guard post's location and facing.
        if (post != null) {
            output.store("post", net.minecraft.world.phys.Vec3.CODEC, post);
            output.putFloat("post_yaw", postYaw);
        }
        addPersistentAngerSaveData(output);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        setBurrowed(input.getBooleanOr("burrowed", false));
        shedTime = input.getIntOr("shed_time", -1);
        arrival = switch (input.getStringOr("arrival", "")) {
            case "event" -> Arrival.EVENT;
            case "call" -> Arrival.CALL;
            default -> Arrival.WILD;
        };
        post = input.read("post", net.minecraft.world.phys.Vec3.CODEC).orElse(null);
        postYaw = input.getFloatOr("post_yaw", 0.0f);
        readPersistentAngerSaveData(level(), input);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Ground motion in "movement"; gliders and drifters drive the same layer their own way.
        controllers.add(new AnimationController<Creature>("movement", 5, state -> {
            if (state.animatable().burrowed()) {
                return PlayState.STOP; // hidden — no motion
            }
            if (state.animatable().gliding()) {
                return Motion.play(state, GLIDE, 4);
            }
            if (state.animatable().drifter != null) {
                return state.animatable().driftMotion(state);
            }
            return state.setAndContinue(state.isMoving() ? MOVE : IDLE);
        }));
        // This controller always returns STOP, so it plays only clips triggered by name. It has no
        // blend time, so an attack starts at once.
        AnimationController<Creature> attack = new AnimationController<Creature>("attack", 0, state -> PlayState.STOP)
            .triggerableAnim("attack", ATTACK);
        // STARTLE and EMERGE are opt-in clips: only kinds whose drift block declares them get a trigger.
        if (kind().drift() != null && kind().drift().ticks("startle") > 0) {
            attack.triggerableAnim("startle", STARTLE);
        }
        if (kind().drift() != null && kind().drift().ticks("emerge") > 0) {
            attack.triggerableAnim("emerge", EMERGE);
        }
        controllers.add(attack);
        addSpin(controllers);
    }

    /** A drifter's movement layer: death, then the spent pose, then displays, then move or idle. */
    private PlayState driftMotion(AnimationTest<Creature> state) {
        CreatureKind.Drift beats = kind().drift();
        if (beats == null || drifter == null) {
            return state.setAndContinue(IDLE);
        }
        // Death outranks every other read.
        if (!isAlive() && beats.ticks("death") > 0) {
            return Motion.play(state, DEATH, 3);
        }
        byte tide = mood();
        // Mood 7: spent.
        if (tide == 7 && beats.ticks("spent") > 0) {
            return Motion.play(state, SPENT, 10);
        }
        if (beats.ticks("display") > 0) {
            if (kind().has(Ability.ESCORT)) {
                // While showing, the once-through display plays. A restart request rewinds it only
                // when it is already the current clip.
                if (drifter.showing()) {
                    // Restart the once-through display from its start when the drifter asks for it.
                    if (drifter.restart() && DISPLAY_ONCE.equals(state.controller().getCurrentRawAnimation())) {
                        state.controller().setTimelineTime(0.0);
                    }
                    return Motion.play(state, DISPLAY_ONCE, 6);
                }
                // Not showing: a display already playing runs on while the mood isn't at rest.
                if (DISPLAY_ONCE.equals(state.controller().getCurrentRawAnimation()) && mood() != 0) {
                    return state.setAndContinue(DISPLAY_ONCE);
                }
            } else if (tide == 2 || tide == 6) {
                return Motion.play(state, DISPLAY, 8);
            }
        }
        // At rest (mood 0) and not moving: idle. Otherwise the move loop.
        double dx = getX() - xo, dy = getY() - yo, dz = getZ() - zo;
        // Moving means more than 0.02 blocks since the last tick (0.0004 squared). Any mood but 0
        // also counts as moving.
        return Motion.play(state, tide != 0 || dx * dx + dy * dy + dz * dz > 0.0004 ? MOVE : IDLE, 8);
    }

    /** Self-spin for kinds that declare it: a looping {@code spin} clip on its own controller. */
    protected void addSpin(AnimatableManager.ControllerRegistrar controllers) {
        if (kind().spin()) {
            controllers.add(new AnimationController<Creature>("spin", 0,
                state -> state.setAndContinue(SPIN)));
        }
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /** Render scale, from the kind's {@code scale}. */
    public float visualScale() {
        return kind().scale();
    }

    @Override
    public boolean isPickable() {
        return !burrowed() && super.isPickable();
    }

    /** A kind's reach: eight times its width, clamped to 8–24 blocks. */
    public static double reach(CreatureKind kind) {
        // Width 1.5 gives 12 blocks. Width 0.5 is clamped up to 8 and width 4 is clamped down to
        // 24.
        return net.minecraft.util.Mth.clamp(kind.width() * 8.0, 8.0, 24.0);
    }
}
