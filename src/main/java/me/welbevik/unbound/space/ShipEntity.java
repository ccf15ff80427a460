package me.welbevik.unbound.space;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.addon.TravelHooks;
import me.welbevik.unbound.api.travel.TravelEvents;
import me.welbevik.unbound.entity.SealedCabin;
import me.welbevik.unbound.life.ZeroG;
import me.welbevik.unbound.model.Motion;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.space.aboard.Boarding;
import me.welbevik.unbound.space.anomaly.Anomalies;
import me.welbevik.unbound.space.anomaly.Supernova;
import me.welbevik.unbound.space.anomaly.Visitor;
import me.welbevik.unbound.space.autopilot.Autopilot;
import me.welbevik.unbound.space.autopilot.Voyages;
import me.welbevik.unbound.space.belt.BeltFlight;
import me.welbevik.unbound.space.belt.Perch;
import me.welbevik.unbound.space.far.FarBounds;
import me.welbevik.unbound.space.far.FarDrive;
import me.welbevik.unbound.space.far.FarPlaces;
import me.welbevik.unbound.space.realm.RealmTravel;
import me.welbevik.unbound.space.rescue.Rescue;
import me.welbevik.unbound.space.ship.Berths;
import me.welbevik.unbound.space.ship.CourseTickets;
import me.welbevik.unbound.space.ship.Curbs;
import me.welbevik.unbound.space.ship.ShipKit;
import me.welbevik.unbound.space.ship.ShipMenu;
import me.welbevik.unbound.space.ship.ShipRecords;
import me.welbevik.unbound.space.ship.ShipUpkeep;
import me.welbevik.unbound.space.station.Stations;
import me.welbevik.unbound.space.stellar.StarBounds;
import me.welbevik.unbound.space.stellar.StarDrive;
import me.welbevik.unbound.space.stellar.StarPlaces;
import me.welbevik.unbound.util.Loaded;
import me.welbevik.unbound.world.Gravity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HasCustomInventoryScreen;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LinearInterpolationHandler;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * The pilotable craft.
 */
public final class ShipEntity extends Entity implements GeoEntity, SealedCabin, FxCraft, HasCustomInventoryScreen,
        Berths.Craft {

    private static final EntityDataAccessor<String> FORM = SynchedEntityData.defineId(ShipEntity.class,
            EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> LANDED = SynchedEntityData.defineId(ShipEntity.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Byte> ENGINE = SynchedEntityData.defineId(ShipEntity.class,
            EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Float> HULL = SynchedEntityData.defineId(ShipEntity.class,
            EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<String> JUMP_TARGET = SynchedEntityData.defineId(ShipEntity.class,
            EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Long> JUMP_START = SynchedEntityData.defineId(ShipEntity.class,
            EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Vector3fc> JUMP_FROM = SynchedEntityData.defineId(ShipEntity.class,
            EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<String> KIT = SynchedEntityData.defineId(ShipEntity.class,
            EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Float> FUEL = SynchedEntityData.defineId(ShipEntity.class,
            EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<String> VOYAGE = SynchedEntityData.defineId(ShipEntity.class,
            EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Byte> RIBBON = SynchedEntityData.defineId(ShipEntity.class,
            EntityDataSerializers.BYTE);
    /**
     * Which rock the hull is perched on, {@code -1} for none.
     */
    private static final EntityDataAccessor<Integer> PERCH = SynchedEntityData.defineId(ShipEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Vector3fc> PERCH_AT = SynchedEntityData.defineId(ShipEntity.class,
            EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Float> PERCH_YAW = SynchedEntityData.defineId(ShipEntity.class,
            EntityDataSerializers.FLOAT);
    
    private static final RawAnimation GEAR_DOWN = RawAnimation.begin().thenLoop("gear_down");
    private static final RawAnimation GEAR_UP = RawAnimation.begin().thenLoop("gear_up");
    private static final RawAnimation ENGINE_OFF = RawAnimation.begin().thenLoop("engine_off");
    private static final RawAnimation ENGINE_ON = RawAnimation.begin().thenLoop("engine_on");
    private static final RawAnimation ENGINE_BOOST = RawAnimation.begin().thenLoop("engine_boost");
    private static final RawAnimation LIGHTS = RawAnimation.begin().thenLoop("lights");

    /** Ticks settled before {@link #canLeave} opens. */
    private static final int SETTLE = 10;

    /**
     * Speed a craft creeps at toward chunks that are not loaded yet.
     */
    private static final double BLIND = 0.5;

    /**
     * Ticks for held cruise thrust in space to build up to full.
     */
    private static final int THRUST_RAMP = 30;

    /** Speed under which a craft counts as still. */
    private static final double STILL = 0.06;
    /** Looser than {@link #STILL}: how far a landed craft may shift and still count as held. */
    private static final double HOLD = 0.35;
    /** Height past which a craft is pushed back. */
    public static final double PLANE = 1500.0;
    /**
     * Distance kept off a star's surface.
     */
    public static final double SCORCH = 350.0;
    /** Height over the floor under which a craft not pushing forward levels its pitch. */
    private static final double LOW = 6.0;
    /** Speed from which a crouch never leaves the craft. */
    private static final double ADRIFT = 0.15;
    private static final int SHORE = 8;

    /** Ticks a repeat crouch has to confirm a warned departure. */
    private static final int CONFIRM = 60;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    private float roll;
    private float rollO;
    private float lastYaw;

    /** Yaw and pitch eased in per tick toward the pilot's look. */
    private float yawRate;
    private float pitchRate;
    /** Roll from strafing; {@link #roll} adds the turn roll to it. */
    private float banking;

    /** Ticks of held cruise thrust in space; see {@link #THRUST_RAMP}. */
    private int thrust;
    /** Ticks resting. Decides when {@link #canLeave} is allowed to open. */
    private int settled;
    private @Nullable Vec3 touchdown;
    private @Nullable Vec3 lastPosition;

    private final Curbs curbs = new Curbs();

    /** Server only: per-tick move budget accounting. */
    private long moveTick = Long.MIN_VALUE;
    private int moves;
    /** Server only: ticks in a row an autopilot steered craft did not actually move, so the server places it itself. */
    private int stalled;
    /** Server only: this craft is placed by the server while its autopilot stays active. */
    private boolean serverSteers;

    /** Server only: ticks before travel checks resume. */
    private int travelPause;

    /** Crouch presses already handled, so one long crouch is read as a single press. */
    private final Set<UUID> crouching = new HashSet<>();
    /** Who was last warned about leaving and until when a repeat confirms it. */
    private @Nullable UUID warned;
    private long warnedUntil;

    private final ShipKit kit = new ShipKit();

    /** Bit of the ribbon byte read by {@link #freeLift}. */
    public static final int FREE_LIFT = 4;

    /** Entity event telling the client the screen was struck. */
    public static final byte SCREEN_EVENT = 101;

    public ShipEntity(EntityType<? extends ShipEntity> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
    }
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The default is the first catalogue form, or an empty id when the catalogue is empty.
        builder.define(FORM, ShipCatalog.FORMS.isEmpty() ? "" : ShipCatalog.FORMS.getFirst().id());
        builder.define(LANDED, true);
        builder.define(ENGINE, (byte) 0);
        builder.define(HULL, 1f);
        builder.define(JUMP_TARGET, "");
        builder.define(JUMP_START, 0L);
        builder.define(JUMP_FROM, new Vector3f());
        builder.define(KIT, ShipKit.empty());
        builder.define(FUEL, 0f);
        builder.define(VOYAGE, "");
        builder.define(RIBBON, (byte) 0);
        builder.define(PERCH, -1);
        builder.define(PERCH_AT, new Vector3f());
        builder.define(PERCH_YAW, 0f);
    }

    public int perchRock() {
        return entityData.get(PERCH);
    }

    public Vector3fc perchAt() {
        return entityData.get(PERCH_AT);
    }

    public float perchYaw() {
        return entityData.get(PERCH_YAW);
    }

    public void setPerch(int rock, Vector3fc at, float yaw) {
        entityData.set(PERCH, rock);
        // The perch point is copied so later changes to the caller's vector do not reach the
        // synced value.
        entityData.set(PERCH_AT, new org.joml.Vector3f(at));
        entityData.set(PERCH_YAW, yaw);
    }

    /** The ribbon, the low two bits of the markings. */
    public int ribbon() {
        return entityData.get(RIBBON) & 3;
    }

    /** The {@link #FREE_LIFT} bit of the markings. */
    public boolean freeLift() {
        return (entityData.get(RIBBON) & 4) != 0;
    }

    /** The banner, four bits above the ribbon and free lift. */
    public int banner() {
        // Bits 3 to 6. For example, a mark of 45 (0b0101101) gives ribbon 1, free lift on and
        // banner 5. The mask discards the sign extension of a negative byte.
        return (entityData.get(RIBBON) >> 3) & 0xF;
    }

    /** Markings are a synced write, so only write when they differ. */
    public void marks(int mark) {
        // The comparison is done as bytes, so a mark above 127 matches its stored negative byte.
        if (entityData.get(RIBBON) != (byte) mark) {
            entityData.set(RIBBON, (byte) mark);
        }
    }

    public String voyageLine() {
        return entityData.get(VOYAGE);
    }

    public void setVoyageLine(String line) {
        entityData.set(VOYAGE, line);
    }

    public void setForm(ShipForm form) {
        this.entityData.set(FORM, form.id());
        // The hull and a full tank come from the form as modified by the kit, not from the
        // catalogue entry.
        this.entityData.set(HULL, (float) kit.form(form).hull());
        // The tank size is multiplied by 1000 to get the fuel amount.
        this.kit.setFuel(kit.form(form).tank() * 1000f);
        syncKit(true);
        this.refreshDimensions();
    }

    /** The hull as modified, which is what is actually standing here. */
    public ShipForm form() {
        // Entity's constructor calls into this class before the field initializers run, so kit can
        // still be null here.
        return kit == null ? base() : kit.form(base());
    }

    /** The untouched catalogue hull. */
    public ShipForm base() {
        return ShipCatalog.formOr(entityData.get(FORM));
    }

    /** What is fitted. Mutate it and call {@link #syncKit(boolean)}. */
    public ShipKit kit() {
        return kit;
    }

    public float fuel() {
        // Only the server holds the true fuel figure. Clients read the copy synced by
        // syncKit(true).
        return level().isClientSide() ? entityData.get(FUEL) : kit.fuel();
    }

    /**
     * Sets the hull, clamped to the form's maximum.
     */
    public void setHull(float hull) {
        entityData.set(HULL, Math.max(0f, Math.min(hull, form().hull())));
    }

    /**
     * Pushes the kit to watchers if it changed, and the fuel when asked.
     *
     * @return whether the kit was dirty
     */
    public boolean syncKit(boolean spending) {
        final var damaged = this.kit.takeDirty();
        if (damaged) {
            this.entityData.set(KIT, this.kit.sync());
        }
        if (spending) {
            this.entityData.set(FUEL, this.kit.fuel());
        }
        return damaged;
    }

    @Override
    public void onRemoval(RemovalReason reason) {
        super.onRemoval(reason);
        ShipRecords.removed(this, reason);
        Berths.removed(this, reason);
        Boarding.removed(this, reason);
        Rescue.removed(this, reason);
    }

    /** An adopted craft is carried by its voyage and is not saved here. */
    @Override
    public boolean shouldBeSaved() {
        // An adopted craft is left out of chunk saves.
        return !Voyages.adopted(this) && super.shouldBeSaved();
    }

    /** Not while berths hold the craft. */
    @Override
    public boolean hasExactlyOnePlayerPassenger() {
        // A craft held by berths never reports a single player passenger.
        return super.hasExactlyOnePlayerPassenger() && !Berths.held(this);
    }

    @Override
    public int berthSeats() {
        return form().seats();
    }

    @Override
    public String berthTaken(ServerPlayer player) {
        // An occupied craft puts the player on its deck.
        Boarding.transfer(player, this);
        return "taken_deck";
    }

    @Override
    public boolean berthOrdered() {
        return true;
    }

    /** Sitting on the ground. */
    public boolean landed() {
        return entityData.get(LANDED);
    }

    public int engine() {
        return entityData.get(ENGINE);
    }

    public void showFlight(int engine, boolean landed) {
        entityData.set(ENGINE, (byte) engine);
        entityData.set(LANDED, landed);
    }

    public float hull() {
        return entityData.get(HULL);
    }

    public boolean inSpace() {
        return SpaceMap.isSpace(level());
    }

    /**
     * The start value sits far in the past, yet game time minus it cannot overflow a long.
     */
    private long screenStruck = Long.MIN_VALUE / 2;

    /**
     * Game time the last {@link #SCREEN_EVENT} arrived.
     */
    public long screenStruck() {
        return screenStruck;
    }

    @Override
    public void handleEntityEvent(byte id) {
        if (id == SCREEN_EVENT) {
            screenStruck = level().getGameTime();
        } else {
            super.handleEntityEvent(id);
        }
    }

    /** Roll interpolated for rendering. */
    public float roll(float partialTicks) {
        return Mth.lerp(partialTicks, rollO, roll);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // A new form resizes the box; a new kit is read on the client.
        if (FORM.equals(key)) {
            refreshDimensions();
        }
        // The same null guard applies here: synced data can arrive before the kit field is
        // initialised.
        if (KIT.equals(key) && level().isClientSide() && kit != null) {
            kit.read(entityData.get(KIT));
        }
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        final var form = form();
        return EntityDimensions.fixed(form.width(), form.height());
    }

    @Override
    protected InterpolationHandler createInterpolationHandler() {
        return LinearInterpolationHandler.create(this, 3);
    }

    public boolean jumping() {
        return !entityData.get(JUMP_TARGET).isEmpty();
    }

    public SpaceMap.@Nullable Body jumpTarget() {
        return jumping() ? SpaceMap.byId(entityData.get(JUMP_TARGET)) : null;
    }

    /** 0 to 1 along the jump. */
    public float jumpProgress(float partialTick) {
        if (!jumping()) {
            return 0f;
        }
        final var elapsed = level().getGameTime() - entityData.get(JUMP_START) + partialTick;
        return Mth.clamp(elapsed / FarDrive.ticks(entityData.get(JUMP_TARGET)), 0f, 1f);
    }

    /** Where the jump leaves from. */
    public Vec3 jumpFrom() {
        final var from = entityData.get(JUMP_FROM);
        return new Vec3(from.x(), from.y(), from.z());
    }

    /**
     * Where the jump will drop this craft, worked out from the stored start point.
     */
    public @org.jspecify.annotations.Nullable Vec3 jumpArrival() {
        final var target = jumpTarget();
        if (target == null) {
            return null;
        }

        if (StarPlaces.isTarget(target)) {
            return StarDrive.cinema(jumpFrom(), target);
        }

        if (FarPlaces.isTarget(target)) {
            return FarDrive.cinema(jumpFrom(), target);
        }

        final var range = Anomalies.jumpRange(this.level(), this.jumpFrom(), target, this.form().jump());

        final var wake = Visitor.wake(this.level(), target, this.jumpFrom(), range, this.entityData.get(JUMP_START) + 80L);

        if (wake != null) {
            return wake;
        }

        // A station harbour takes the arrival when there is one.
        final var harbour = Stations.harbourExit(this.level().dimension(), target, this.jumpFrom(), range);

        if (harbour != null) {
            return harbour;
        }

        return RealmTravel.clear(
                this.level(), ShipJump.arrival(this.jumpFrom(), target, range), target.center());
    }

    public void startJump(SpaceMap.Body body) {
        entityData.set(JUMP_FROM, new org.joml.Vector3f((float) this.getX(), (float) this.getY(), (float) this.getZ()));
        entityData.set(JUMP_START, level().getGameTime());
        entityData.set(JUMP_TARGET, body.id());
    }

    private void finishJump(ServerLevel level) {
        final var target = jumpTarget();
        var on = jumpArrival();
        // The target is cleared before any early return, so every path ends the jump. The arrival
        // point is read first because it depends on that target.
        this.entityData.set(JUMP_TARGET, "");

        if (target == null || on == null) {
            return;
        }

        // Star and far lanes deliver the craft themselves.
        if (StarDrive.finish(this, level, target) || FarDrive.finish(this, level, target)) {
            return;
        }

        var facing = target.center().subtract(on).normalize();
        var motion = facing.scale(this.form().space().cruisePerTick());

        // A visitor mark sends the craft out on its drift, facing along it.
        final var drift = Visitor.isMark(level, target) ? Visitor.drift(level) : null;

        if (drift != null) {
            facing = drift.normalize();
            motion = drift;
        }

        final var harbour = Stations.harbourExit(level.dimension(), target, this.jumpFrom(), Double.MAX_VALUE);

        final var dropAt = harbour == null ? null : Stations.byMark(level.dimension(), target.id());

        // The craft is docking only when the arrival lies within one block of this station's
        // harbour exit.
        final var docking = dropAt != null && on.distanceToSqr(Stations.harbourExit(dropAt)) < 1d;

        if (docking) {
            // Leave the harbour toward the station's approach, looking at the harbour.
            final var approach = Stations.approach(dropAt).subtract(on).normalize();
            on = Stations.freeExit(level, this, on, approach);
            motion = approach.scale(0.25);
            facing = Stations.harbourLook(dropAt).subtract(on).normalize();
        }

        final var look = Orbit.rotation(facing);

        // The pilot is turned to the new heading when docking or drifting.
        if ((docking || drift != null) && pilot() instanceof ServerPlayer player) {
            player.forceSetRotation(look[0], false, look[1], false);
        }

        // A light jump earns its deed for everyone aboard.
        if (Supernova.lightJump(level, this.jumpFrom(), target)) {
            for (final var rider : getPassengers()) {
                if (rider instanceof ServerPlayer player) {
                    Supernova.arrived(player);
                }
            }
        }

        ModCommon.LOGGER.debug("Ship {} leaves the jump at {} near {}", this.form().id(), on, target.id());

        this.teleport(new TeleportTransition(
                level,
                on,
                motion,
                look[0],
                look[1],
                TeleportTransition.DO_NOTHING));
        // The velocity is set again after the teleport.
        this.setDeltaMovement(motion);

        // Travel checks are paused so the arrival does not immediately trigger another transfer.
        this.pauseTravel();
        TravelHooks.ship(this, level, TravelEvents.ShipLeg.JUMP);
    }

    @Override
    public void tick() {
        super.tick();
        rollO = this.roll;
        
        final var pilot = pilot();

        // Towed, autopiloted and perched craft are moved elsewhere.
        if (!Rescue.towed(this) && !Autopilot.steer(this) && !Perch.steer(this) && isLocalInstanceAuthoritative()) {
        final var client = level().isClientSide();

        if (client && pilot != null && ShipUpkeep.flies(this)) {
            fly(pilot, ShipUpkeep.input(this,ModCommon.client().pilotInput(pilot)));
        } else if (client && pilot != null && ShipUpkeep.limps(this)) {
            // The limp: movement only, capped to a crawl.
            fly(pilot, ShipUpkeep.limpInput(ModCommon.client().pilotInput(pilot)));
            final var drift = getDeltaMovement();
            // Hard speed cap for the limp.
            if (drift.lengthSqr() > 0.4 * 0.4) {
                setDeltaMovement(drift.normalize().scale(0.4));
            }
        } else if (!level().isClientSide() || pilot != null) {
            drift();
        }
        }

        // On the first ticks lastYaw is set to the current yaw, so the spawn yaw does not read as
        // a turn.
        if (tickCount <= 1) {
            lastYaw = getYRot();
        }

        final var spin = Mth.wrapDegrees(getYRot() - lastYaw);
        lastYaw = getYRot();

        // Roll eases toward the turn rate plus the strafe banking.
        roll = Mth.lerp(0.18f, roll, Mth.clamp(-spin * 5f, -40f, 40f) + banking);
        resetFallDistance();

        if (level() instanceof ServerLevel server) {
            serverTick(server, pilot);
            ShipUpkeep.serverTick(server, this, pilot);
        } else {
            ModCommon.client().shipTick(this);
        }
    }

    private void fly(Player pilot, Input input) {
        final var handling = form().flight(inSpace());

        if (jumping()) {
            // Slow down and point at the target: the jump does the rest.
            setDeltaMovement(getDeltaMovement().scale(0.8));

            final var target = jumpTarget();

            if (target != null) {
                var yRot = Orbit.rotation(target.center().subtract(this.position()));

                setYRot(Mth.approachDegrees(getYRot(),yRot[0], 3f));

                setXRot(Mth.approach(getXRot(),yRot[1], 3f));
            }

            move(MoverType.SELF, getDeltaMovement());

            return;
        }

        // Height over the floor; low over it without pushing forward, the pitch levels out.
        final var ground = inSpace() ? null : SpaceMap.floor(level(),position());

        // In space, or with no floor below, the height is treated as unlimited, so the low-level
        // pitch levelling never applies.
        final var highY = ground == null ? Double.MAX_VALUE : getY() - ground.y();
        final var airborne = highY < LOW && !input.forward();

        final var grounded = onGround() && !input.jump() && !input.forward();
        final var xReach = inSpace() ? 80 : 55;
        // A grounded or low craft not pushing forward aims for zero pitch. Otherwise it aims for
        // the pilot's pitch within ±55, or ±80 in space.
        final var mxRot = grounded || airborne ? 0 : Mth.clamp(pilot.getXRot(),-xReach,xReach);

        // Ease yaw and pitch toward the pilot's look, capped by the turn rate.
        final var turnRate = handling.turnPerTick();
        final var turnStep = Mth.wrapDegrees(pilot.getYRot() - getYRot());

        // The step toward the look is 30% of the gap, capped at the turn rate, and the rate itself
        // eases 30% toward that step each tick.
        yawRate = Mth.lerp(0.3f, yawRate, Mth.clamp(turnStep * 0.3f, -turnRate, turnRate));

        var climbStep = mxRot - getXRot();

        pitchRate = Mth.lerp(0.3f, pitchRate, Mth.clamp(climbStep * 0.3f, -turnRate, turnRate));
        setYRot(getYRot() + yawRate);

        setXRot(Mth.clamp(getXRot() + pitchRate,-xReach,xReach));

        final var look = Vec3.directionFromRotation(getXRot(),getYRot());

        // In space, the motion of the frame the craft moves in is taken out, so braking and
        // turning act on the craft's own motion.
        final var carried = inSpace() ? ModCommon.client().shipFrame(this) : Vec3.ZERO;
        final var local = getDeltaMovement().subtract(carried);

        double forward;
        // In space, held cruise thrust ramps up without bleeding speed already carried.
        thrust = inSpace() && input.forward() && !input.sprint() ? Math.min(THRUST_RAMP, thrust + 1) : 0;
        if (input.forward()) {
            forward = input.sprint() ? handling.boostPerTick() : handling.cruisePerTick();

            if (thrust > 0) {
                // The forward push never drops below the speed already carried along the look, up
                // to cruise. At tick 15 of 30 with cruise 1.0 the floor is 0.5, but a craft
                // already doing 0.8 keeps 0.8.
                forward = Math.max(
                        Mth.clamp(local.dot(look), 0, forward),
                        forward * ((double) thrust / THRUST_RAMP));
            }
        } else if (input.backward()) {
            // Reverse only brakes in space. In atmosphere it backs at a quarter of cruise.
            forward = inSpace() ? 0 : -handling.cruisePerTick() * 0.25;
        } else if (inSpace() && !grounded) {
            // Coasting in space keeps forward speed up to cruise.
            forward = Mth.clamp(local.dot(look), 0, handling.cruisePerTick());
        } else {
            forward = 0;
        }

        final var lift = (input.jump() ? 1 : 0) - (input.shift() ? 1 : 0);
        final var strafe = (input.left() ? 1 : 0) - (input.right() ? 1 : 0);

        final var sideways = Vec3.directionFromRotation(0, getYRot());
        // This is the horizontal vector at a right angle to the heading, pointing left for
        // positive strafe.
        final var strafeLook = new Vec3(sideways.z, 0, -sideways.x);

        var course = look.scale(forward)
                .add(0, lift * handling.lift() / 20.0, 0)
                .add(strafeLook.scale(strafe * handling.strafe() / 20.0));

        double kill = handling.accel();

        // When the commanded motion is shorter than the current motion, the craft is slowing.
        // Braking is then 1.6 times accel (at most 1) on the ground, in atmosphere or on reverse,
        // and 0.6 times when coasting in space.
        if (course.lengthSqr() < local.lengthSqr()) {
            // Slowing down: gentler when coasting in space, harder otherwise.
            kill = !inSpace() || input.backward() || grounded
                    ? Math.min(1.0, kill * 1.6)
                    : kill * 0.6;

            // A grounded craft in space stops quickly.
            if (inSpace() && grounded) {
                kill = Math.max(kill, 0.35);
            }
        }

        // The craft eases from its own motion toward the course by the kill factor, then the
        // carried frame is added back.
        final var blended = local.lerp(course, kill).add(carried);
        course = ModCommon.client().shipPull(this, blended, handling.accel());

        // Close to the ground and not climbing or pushing forward, the descent is held to a crawl.
        if ((ground != null ? highY < 1.2 || onGround() : onGround()) && lift <= 0 && !input.forward()) {
            // Over water the floor eases off with the distance to the surface.
            final var brakeFloor = ground != null && ground.fluid()
                    ? Math.max(-0.08, -Math.max(0, highY) * 0.5)
                    : -0.08;

            course = new Vec3(course.x, Math.min(course.y, brakeFloor), course.z);
        }

        if (ground != null) {
            final var result = settle(blind(course), highY);

            // Below the floor's surface, rise back up unless descending.
            if (ground.under(this.getY()) && !input.shift()) {
                course = new Vec3(
                        result.x,
                        Math.max(result.y, Math.min(0.3, (ground.y() - this.getY()) * 0.3 + 0.02)),
                        result.z);
            } else {
                course = result;
            }
        } else {
            // The limits apply from the innermost call outward: the height cap, then body walls,
            // realm, belt, star and far bounds.
            course = FarBounds.limit(
                    this,
                    StarBounds.limit(
                            this,
                            BeltFlight.limit(
                                    this,
                                    RealmTravel.limit(this,keepOff(plane(course))))));

            // Descending over terrain: settle against the highest floor under the hull's corners.
            if (course.y < 0 && this.getY() > level().getMinY() && this.getY() < level().getMaxY() + 16) {
                // The floor is sampled under the centre and four points a third of the width off
                // it, and the highest one is used.
                final var half = getBbWidth() * 0.33;
                var ahead = SpaceMap.floor(level(), this.position()).y();

                for (var corner = 0; corner < 4; corner++) {
                    final var side = (corner & 1) == 0 ? half : -half;
                    final var rise = corner < 2 ? half : -half;

                    ahead = Math.max(
                            ahead,
                            SpaceMap.floor(level(), this.position().add(side, 0, rise)).y());
                }

                final var free = this.getY() - ahead;

                course = settle(course, free);

                // Descending close to the ground damps the horizontal drift.
                if (input.shift() && !input.forward() && free < 12) {
                    final var rise = course.subtract(carried);
                    // Near the ground a held descent keeps 80% of the horizontal motion, measured
                    // relative to the carried frame.
                    course = carried.add(rise.x * 0.8, rise.y, rise.z * 0.8);
                }
            }
        }

        // Bank with strafing.
        banking = Mth.lerp(0.2f, banking, (float) (-strafe * 20));

        final var intended = course;

        setDeltaMovement(course);
        move(MoverType.SELF, getDeltaMovement());

        // Collisions eat speed; a hard one is felt as an impact.
        if (horizontalCollision || verticalCollision) {
            final var drift = getDeltaMovement();

            // A side hit keeps 40% of the horizontal motion. A top or bottom hit zeroes the
            // vertical motion.
            setDeltaMovement(
                    horizontalCollision ? drift.multiply(0.4, 1, 0.4) : drift.multiply(1, 0, 1));

            // The impact is the speed the collision removed. Above 0.35 it is felt at strength
            // crash / 2, capped at 1.
            final var crash = intended.subtract(getDeltaMovement()).length();

            if (crash > 0.35) {
                ModCommon.client().shipImpact(this, (float) Math.min(1, crash / 2));
            }
        }
    }

    /** Limits the descent rate close to the ground. */
    private static Vec3 settle(Vec3 course, double clearance) {
        // Climbing, or more than 12 blocks up, the course is left alone. Below that the sink rate
        // is capped at 5% of the clearance, never under 0.06: 0.2 at 4 blocks and 0.06 at 1 block.
        if (course.y >= 0 || clearance > 12) {
            return course;
        }

        final var brake = Math.max(0.06, clearance * 0.05);

        return course.y < -brake ? new Vec3(course.x, -brake, course.z) : course;
    }

    /** Creep rather than fly into a chunk that is not loaded yet. */
    private Vec3 blind(Vec3 course) {
        // The check looks 30 ticks of travel ahead. Courses of 0.5 per tick or slower are left
        // alone, so the cap never speeds a craft up.
        final var ahead = BlockPos.containing(this.position().add(course.scale(30)));

        if (level().getChunkSource().hasChunk(SectionPos.blockToSectionCoord(ahead.getX()),SectionPos.blockToSectionCoord(ahead.getZ()))
                || course.lengthSqr() <= 0.25) {
            return course;
        }

        return course.normalize().scale(BLIND);
    }

    private Vec3 plane(Vec3 course) {
        // Above +PLANE while climbing, or below -PLANE while sinking, the vertical motion becomes
        // 0.2 back toward zero height.
        return getY() > PLANE && course.y > 0 || getY() < -PLANE && course.y < 0
                ? new Vec3(course.x, -Math.signum(getY()) * 0.2, course.z)
                : course;
    }

    /**
     * Strips motion toward bodies the craft may not land on once it nears their walls.
     */
    private Vec3 keepOff(Vec3 course) {
        for (final var body : SpaceMap.bodies(level().dimension())) {
            final var wall = wall(body);

            if (wall < 0) {
                continue;
            }

            final var offset = body.center().subtract(this.position());
            final var gap = offset.length();

            // Only bodies within 30 of their wall are considered, and only motion pointing toward
            // them is removed.
            if (gap >= wall + 30) {
                continue;
            }

            final var toward = offset.scale(1 / gap);
            final var gain = course.dot(toward);

            if (gain <= 0) {
                continue;
            }

            // Inside the wall the approach is over-braked, pushing the craft back out.
            final var outside = gap >= wall;

            // Outside the wall the approaching part is removed. Inside, 1.4 times it is removed,
            // which leaves a push outward.
            course = course.subtract(toward.scale(gain * (outside ? 1 : 1.4)));
        }

        return course;
    }

    /** How close the craft may come to a body; negative for one it may land on. */
    private double wall(SpaceMap.Body body) {
        // Stars are kept SCORCH past their radius. Bodies the pilot may land on return -1, so
        // every wall check skips them.
        return body.star()
                ? body.radius() + SCORCH
                : SpaceMap.landable(body,this.pilot()) ? -1 : body.entry() + 20;
    }

    /** The body whose wall the craft is near, if any. */
    public SpaceMap.@Nullable Body barred() {
        for (final var body : SpaceMap.bodies(level().dimension())) {
            final var wall = wall(body);

            // The reach is 60 past the wall, wider than the 30 at which keepOff starts braking, so
            // a body is reported before the push begins.
            if (wall > 0 && this.position().distanceTo(body.center()) < wall + 60) {
                return body;
            }
        }

        return null;
    }

    /**
     * Unpiloted motion: damping, gravity in atmosphere, and floating up on fluids.
     */
    private void drift() {
        // Unpiloted motion keeps 90% a tick in space and 80% elsewhere. Gravity in atmosphere adds
        // 0.04 times the local factor, kept between 0.02 and 0.08.
        var drift = getDeltaMovement().scale(this.inSpace() ? 0.9 : 0.8);

        if (!inSpace() && !onGround()) {
            drift = drift.add(0, -Math.min(0.08, Math.max(0.02, Gravity.factor(this.level(),this.position()) * 0.04)), 0);

            final var ground = SpaceMap.floor(level(),this.position());

            // Within 0.05 of a fluid surface or under it, the craft bobs up by 30% of the depth,
            // at most 0.2, and horizontal motion is damped further.
            if (ground.fluid() && this.getY() < ground.y() + 0.05) {
                drift = new Vec3(
                        drift.x * 0.8,
                        Math.max(drift.y, Math.min(0.2, (ground.y() - this.getY()) * 0.3)),
                        drift.z * 0.8);
            }
        }

        // Tiny motion on the ground or in space snaps to rest without a move call.
        if (drift.lengthSqr() < 1e-6 && (onGround() || this.inSpace())) {
            this.setDeltaMovement(Vec3.ZERO);

            return;
        }

        setDeltaMovement(drift);

        move(MoverType.SELF, getDeltaMovement());

        if (onGround()) {
            // Ground contact halves horizontal motion and drops vertical motion.
            setDeltaMovement(getDeltaMovement().multiply(0.5, 0, 0.5));
        }
    }

    /** Distance a move may shift the craft this tick. */
    public double allowedShift() {
        final var now = this.level().getGameTime();

        // The counter resets on the first call of each game tick.
        if (now != moveTick) {
            moveTick = now;

            moves = 0;
        }

        moves++;

        // Three ticks of boost, plus a block.
        double allowed = form().flight(inSpace()).boostPerTick() * 3 + 1;

        // An autopilot voyage may move the craft faster than its flight model.
        final var voyage = Autopilot.voyage(this);

        if (voyage != null) {
            allowed = Math.max(allowed, voyage.velocity(now).length() * 1.5 + 1);
        }

        // Each further move in the same tick widens the budget, up to four times.
        return allowed * Math.min(moves, 4);
    }

    public Curbs curbs() {
        return curbs;
    }

    /** Whether this craft is server-steered. */
    public boolean steersOnServer() {
        return serverSteers;
    }

    private void serverTick(ServerLevel level, @Nullable Player pilot) {
        // Berths are checked once every 20 ticks.
        if (tickCount % 20 == 0) {
            Berths.keep(level,this);
        }

        Perch.watch(level, this, pilot);

        if (!isLocalInstanceAuthoritative()) {
            // The client places this craft: its velocity is read from the position change, capped.
            final var at = position();

            if (lastPosition != null) {
                final var moved = at.subtract(lastPosition);

                final var allowed = form().flight(inSpace()).boostPerTick() * 3 + 1;

                // The server accepts the client's position but caps the velocity it infers from it
                // to the same base budget as allowedShift.
                setDeltaMovement(moved.lengthSqr() > allowed * allowed ? moved.normalize().scale(allowed) : moved);

                // An autopilot voyage asking for motion the craft does not make gets placed by the server.
                final var voyage = Autopilot.voyage(this);

                if (voyage != null && moved.lengthSqr() < 1e-6
                        && voyage.velocity(level.getGameTime()).lengthSqr() > 1e-4) {
                    // Ten stalled ticks in a row while the voyage asks for motion hand the craft
                    // to the server. That lasts until the autopilot goes inactive.
                    if (++stalled >= 10 && !serverSteers) {
                        serverSteers = true;

                        ModCommon.LOGGER.debug("Autopilot: ship {} stalled on the server, the server places it now", form().id());
                    }
                } else {
                    stalled = 0;
                }
            }

            lastPosition = at;

            CourseTickets.ahead(level, this);
        } else {
            // Cleared while this side is authoritative, so the first client-placed tick afterwards
            // does not read the whole gap as one tick's motion.
            lastPosition = null;
        }

        // Without an active autopilot the stall state is cleared.
        if (!Autopilot.active(this)) {
            stalled = 0;
            serverSteers = false;
        }

        ShipUpkeep.sped(this, getDeltaMovement());

        final var speed = getDeltaMovement().length();
        final var pilotInput = pilot instanceof ServerPlayer sp ? sp.getLastClientInput() : Input.EMPTY;

        // A landed, piloted craft stays landed while near its touchdown point and on or just above the ground.
        var grounded = false;
        if (pilot != null && landed()) {
            if (this.touchdown == null) {
                this.touchdown = this.position();
            }

            // Held as landed only within 0.35 of the touchdown anchor, not while the pilot jumps
            // in the air, and only when touching the ground or with a collision within 0.75 below
            // the box.
            grounded = this.position().distanceToSqr(this.touchdown) < HOLD * HOLD
                    && !(pilotInput.jump() && !this.onGround())
                    && (this.onGround() || !this.level().noCollision(this, this.getBoundingBox().move(0, -0.75, 0)));
        }

        final var held = Perch.perched(this);

        // Resting: on the ground, held or perched, and either perched or slower than STILL.
        final var rested = (onGround() || grounded || held) && (held || speed < STILL);

        // Any tick that is not resting drops the count to zero, so canLeave needs SETTLE unbroken
        // resting ticks.
        settled = rested ? settled + 1 : 0;

        final boolean landing;

        if (pilot == null) {
            landing = onGround() || held;
        } else {
            // A piloted craft counts as landing when it is held near its touchdown, or after at
            // least four resting ticks in a row (settled above 3).
            landing = grounded || rested && (settled > 3);
        }

        // The touchdown anchor is kept only while the craft hovers or still moves. Once it rests
        // on the ground at under STILL, or is perched, the anchor moves to the current position.
        // It becomes null whenever the craft is not landing or has no pilot, so the next landing
        // picks a fresh anchor.
        touchdown = landing && pilot != null ? (touchdown != null && !held && (!onGround() || speed >= STILL)
                ? touchdown
                : position()) : null;

        entityData.set(LANDED, landing);

        // Boost while jumping; lit while flying or pushing off the ground.
        final var engine = jumping()
                ? (byte) 2
                : pilot == null || kit.wrecked() || landed() && !pilotInput.forward() && !pilotInput.jump()
                ? 0
                        : pilotInput.forward() && pilotInput.sprint() ? (byte) 2 : (byte) 1;

        // The engine state passes through Autopilot.engine before it is synced.
        entityData.set(ENGINE, Autopilot.engine(this, engine));

        if (jumping()) {
            // A jump needs a pilot and space; otherwise it is dropped.
            if (pilot == null || !inSpace()) {
                // A jump left without a pilot, or outside space, is dropped rather than finished.
                this.entityData.set(JUMP_TARGET, "");

                return;
            }

            if (jumpProgress(0) >= 1f) {
                finishJump(level);
            } else if (level.getGameTime() % 10 == 0) {

                final var target = jumpArrival();

                if (target != null) {
                    ShipTravel.ticket(level,target.x, target.z);
                }
            }

            return;
        }

        if (this.travelPause > 0) {
            this.travelPause--;
        } else if (pilot != null && !Autopilot.active(this) && !Rescue.towed(this)) {
            // Travel checks run only for a piloted craft that is neither on autopilot nor towed.
            ShipTravel.check(level,this);
        }
    }

    /** Pauses the travel checks for a short while. */
    public void pauseTravel() {
        this.travelPause = 40;
    }

    public boolean canLeave() {
        // With no pilot the craft can always be left. A piloted craft must be landed and have
        // rested at least SETTLE ticks.
        return landed() && settled >= SETTLE || pilot() == null;
    }

    private enum Leave {
        /** A crouch does not leave. */
        NO,
        /** Depart now. */
        NOW,
        /** Warn once, and a repeat within the confirm window goes through. */
        ASK
    }

    /** Whether this crouch is the one that leaves the craft. */
    public boolean releases(Player player) {
        final var who = player.getUUID();

        if (!player.isShiftKeyDown()) {
            // Not crouching: the next crouch is a new press.
            this.crouching.remove(who);
            // Clearing on release lets the next crouch count as a new press.
            return false;
        }

        // A craft that may be left releases on any crouch and forgets the press.
        if (canLeave()) {
            this.crouching.remove(who);
            return true;
        }

        // Set.add returns false when this UUID is already held, so a crouch that stays down is
        // handled only once.
        if (!this.crouching.add(who)) {
            return false;
        }

        var leave = leave();

        if (leave == Leave.ASK) {
            final var when = level().getGameTime();

            // A second crouch from the same player within CONFIRM ticks of the warning (60, so
            // three seconds at 20 ticks a second) goes through. Any other crouch starts a new
            // warning.
            if (who.equals(this.warned) && when <= this.warnedUntil) {
                leave = Leave.NOW;
            } else {
                this.warned = who;
                this.warnedUntil = when + CONFIRM;

                if (player instanceof ServerPlayer sp) {
                    Notice.send(sp, Notice.Kind.WARN, ShipUpkeep.message( inSpace() ? "leave_void" : "leave_lava", Component.keybind("key.sneak"), Component.keybind("key.use")));
                }
            }
        }

        if (leave == Leave.NOW) {
            this.crouching.remove(who);
            // Departing clears the warning, so a later departure warns again.
            this.warned = null;
            return true;
        }

        return false;
    }

    /**
     * Whether a crouch leaves a craft that has not settled: now, after a warning, or not at all.
     */
    private Leave leave() {
        // Moving at ADRIFT or faster, or mid-jump, a crouch never leaves, wrecked or not.
        if (jumping() || getDeltaMovement().length() >= ADRIFT) {
            return Leave.NO;
        }

        final var under = afloat();
        final var floats = !under.isEmpty() && !under.is(FluidTags.LAVA);

        if (!this.kit.wrecked()) {
            // An intact craft that has not settled can be left only when floating on a fluid other
            // than lava, and never in space.
            return floats && !this.inSpace() ? Leave.NOW : Leave.NO;
        }

        // A wreck off the ground with no shore near: over lava or in space it warns first, in plain air it keeps you.
        if (!onGround() && !floats && shore() == null) {
            // No fluid under a wreck in plain air means staying aboard. Lava under it, or being in
            // space, asks for confirmation first.
            return under.isEmpty() && !this.inSpace() ? Leave.NO : Leave.ASK;
        }

        return Leave.NOW;
    }

    /**
     * The fluid the craft sits in, or the one just below it.
     */
    private FluidState afloat() {
        // The fluid is sampled just above the craft's base, then one block down when that cell
        // holds none.
        final var well = BlockPos.containing(getX(),getY() + 0.1,getZ());

        // Unloaded chunks count as no fluid.
        if (!Loaded.chunkAt(this.level(),well)) {
            return Fluids.EMPTY.defaultFluidState();
        }

        final var inside = level().getFluidState(well);

        return inside.isEmpty() ? level().getFluidState(well.below()) : inside;
    }

    /**
     * The nearest standable cell in rings around the craft, or null.
     */
    private @Nullable Vec3 shore() {
        // The first ring clears the hull. For a width of 3 that gives ceil(1.5) + 1 = 3, so rings
        // 3 to 11 are scanned.
        final var width = Mth.ceil(form().width() * 0.5) + 1;
        final var at = BlockPos.containing(getX(), getY() + 0.1, getZ());
        final var cell = new BlockPos.MutableBlockPos();

        for (var ring = width; ring <= width + SHORE; ring++) {
            // Scan the whole ring and keep the nearest cell.
            Vec3 best = null;
            var bestGap = Double.MAX_VALUE;

            for (var along = 0; along < ring * 8; along++) {
                // Ring r is the outline of a square 2r+1 wide, 8r cells long, walked as four sides
                // of 2r cells each. For r = 2, along runs 0 to 15, side is along / 4, and
                // widthwise runs from -2 to 1 on each side, so the 16 cells cover the 5 by 5
                // outline once.
                final var side = along / (ring * 2);
                final var widthwise = along % (ring * 2) - ring;

                final var dx = side == 0 ? widthwise : side == 1 ? ring : side == 2 ? -widthwise : -ring;
                final var dz = side == 0 ? -ring : side == 1 ? widthwise : side == 2 ? ring : -widthwise;

                // Heights are tried nearest first. The first standable height ends this column,
                // and so does an unloaded chunk.
                for (final var dy : new int[] {0, 1, -1, 2, -2, 3, -3}) {
                    cell.set(at.getX() + dx, at.getY() + dy, at.getZ() + dz);

                    // Stop at unloaded chunks.
                    if (!Loaded.chunkAt(this.level(), cell)) {
                        break;
                    }

                    if (stands(cell)) {
                        final var gap = dx * dx + dz * dz + dy * dy;

                        if (gap < bestGap) {
                            bestGap = gap;
                            best = new Vec3(cell.getX() + 0.5, cell.getY(), cell.getZ() + 0.5);
                        }

                        break;
                    }
                }
            }

            // The first ring with any standable cell wins, even if a later ring has a cell that is
            // closer in height.
            if (best != null) {
                return best;
            }
        }

        return null;
    }

    @Override
    public void lerpMotion(Vec3 motion) {
        // A craft flown locally ignores velocity sent from elsewhere, which would otherwise
        // overwrite its own flight.
        if (!isLocalInstanceAuthoritative()) {
            super.lerpMotion(motion);
        }
    }

    @Override
    public boolean isAlwaysTicking() {
        return true;
    }

    /**
     * Whether every chunk around the hull and its step is loaded. Always true off the server.
     */
    public boolean groundReady(Vec3 step) {
        if (!(this.level() instanceof ServerLevel server)) {
            return true;
        }

        final var area = this.getBoundingBox().expandTowards(step).inflate(1);

        final var chunks = server.getChunkSource();

        // Box coordinates are floored before the shift, so negative coordinates fall in the right
        // chunk.
        for (var x = Mth.floor(area.minX) >> 4; x <= Mth.floor(area.maxX) >> 4; x++) {
            for (var z = Mth.floor(area.minZ) >> 4; z <= Mth.floor(area.maxZ) >> 4; z++) {
                if (chunks.getChunkNow(x, z) == null) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    protected boolean updateFluidInteraction() {
        // Fluid checks need the chunks around the hull loaded.
        return this.groundReady(Vec3.ZERO) && super.updateFluidInteraction();
    }

    /**
     * Whether both entities ride the same craft.
     */
    public static boolean aboard(Entity first, Entity second) {
        return first.getRootVehicle() instanceof ShipEntity ship
                && second.getRootVehicle() == ship;
    }

    @Override
    public boolean causeFallDamage(double distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public boolean isFlyingVehicle() {
        return true;
    }

    public @Nullable Player pilot() {
        for (final var passenger : getPassengers()) {
            // The pilot is the first passenger allowed to pilot, not necessarily the first seat.
            if (passenger instanceof Player player && ShipUpkeep.mayPilot(this,player)) {
                return player;
            }
        }

        return null;
    }

    @Override
    public @Nullable LivingEntity getControllingPassenger() {
        // A towed craft is not controlled by its rider.
        return Rescue.towed(this) ? null : pilot();
    }

    @Override
    protected void addPassenger(Entity passenger) {
        super.addPassenger(passenger);

        if (passenger instanceof ServerPlayer player) {
            Berths.seated(this, player);
        }

        if (level().isClientSide()) {
            // Face the rider along the craft, level unless the craft is in the air.
            final var pitch = onGround() ? 0f : getXRot();

            passenger.setYRot(getYRot());
            passenger.setYHeadRot(getYRot());
            passenger.setXRot(pitch);
            passenger.yRotO = getYRot();
            passenger.xRotO = pitch;
        }
    }

    @Override
    protected void removePassenger(Entity passenger) {
        // Seat index, taken before the passenger is removed.
        final var was = getPassengers().indexOf(passenger);
        super.removePassenger(passenger);
        if (passenger instanceof ServerPlayer player) {
            Berths.left(this, player, was);
        }
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return getPassengers().size() < form().seats();
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float partialTick) {
        final var form = form();
        // A passenger not yet in the list gets seat 0.
        final var seat = Math.max(0, getPassengers().indexOf(passenger));
        // Each later seat sits one block further back along the nose. Seat 2 is at seatForward -
        // 2.
        final var forward = form.seatForward() - seat * 1.0;

        // Seats follow the craft's pitch and yaw, one block apart.
        final var nose = Vec3.directionFromRotation(getXRot(), getYRot());

        // The seat offset follows the nose, pitch included, so seats rise and sink as the nose
        // tilts.
        return new Vec3(nose.x * forward, form.seatUp() + nose.y * forward, nose.z * forward);
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 point) {
        // Using the hatch with the boarding hand boards from the ground.
        if (!player.isPassenger() && !player.isSecondaryUseActive()
                && !kit().assembling(level().getGameTime()) && Boarding.hatchHand(this, player.getItemInHand(hand))
                && Boarding.hatch(this, point)) {

	        if (player instanceof ServerPlayer board && Boarding.fromGround(board, this)) {
		        return InteractionResult.SUCCESS;
            }

            // The client only swings the arm.
            if (level().isClientSide()) {
                return InteractionResult.SUCCESS;
            }
        }

        final var special = ShipUpkeep.interact(this, player, hand);

        if (special != null) {
            return special;
        }

        if (player.isSecondaryUseActive()) {
            return InteractionResult.PASS;
        }

        if (player.isPassenger()) {
            return InteractionResult.PASS;
        }

        if (!canAddPassenger(player)) {
            if (player instanceof ServerPlayer sp) {
                Notice.send(sp, Notice.Kind.DENY, ShipUpkeep.message("seats_taken", form().seats()));
            }

            return InteractionResult.SUCCESS;
        }

        if (!level().isClientSide()) {
            // Riding starts on the server.
            player.startRiding(this);
        }

        return InteractionResult.SUCCESS;
    }

    /**
     * Where a rider is set down: the perch spot, standable ground around the hull, the shore, or beside the hull.
     */
    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity dismounting) {
        final var perch = Perch.dismount(this);

        if (perch != null) {
            return perch;
        }

        final var nose = Vec3.directionFromRotation(0, getYRot());
        final var across = new Vec3(nose.z, 0, -nose.x);

        // For a width of 4, shell is 3.2 and reach is 5. The extras then try distances 5, 6, 3.2
        // and 4.2 from the centre.
        final var shell = form().width() * 0.5 + 1.2;
        final var reach = Math.max(shell, form().width() + 1);

        final var bearings = new Vec3[] { across, across.scale(-1), nose.scale(-1), nose };

        // Try past the wider reach first, then just past the hull.
        for (final var extra : new double[] { reach - shell, reach - shell + 1, 0, 1 }) {
            for (final var bearing : bearings) {
                final var ahead = position().add(bearing.scale(shell + extra));

                // Each spot tries the level of the craft first, then one and two blocks above and
                // below.
                for (final var drop : new int[] { 0, 1, -1, 2, -2 }) {
                    final var spot = BlockPos.containing(ahead.x, getY() + 0.1 + drop, ahead.z);

                    if (stands(spot)) {
                        return new Vec3(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5);
                    }
                }
            }
        }

        final var shore = shore();

        if (shore != null) {
            return shore;
        }

        // Nothing to stand on: beside the hull.
        final var clear = position().add(across.scale(shell));

        // If nothing is standable, the rider is placed beside the hull at its height anyway.
        return new Vec3(clear.x, getY() + 0.1, clear.z);
    }

    /** Whether a player can stand in this cell: a sturdy floor and two clear, dry blocks. */
    private boolean stands(BlockPos spot) {
        final var under = spot.below();

        // A spot is standable with a sturdy top face below and two collision-free, fluid-free
        // blocks above it.
        return level().getBlockState(under).isFaceSturdy(level(),under, Direction.UP)
                && level().getBlockState(spot).getCollisionShape(level(),spot).isEmpty()
                && level().getBlockState(spot.above()).getCollisionShape(level(),spot.above()).isEmpty()
                && level().getFluidState(spot).isEmpty()
                && level().getFluidState(spot.above()).isEmpty();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPickable() {
        return !this.isRemoved();
    }

    @Override
    public boolean canBeCollidedWith(@Nullable Entity by) {
        // Only weightless players on mag boots collide with the hull.
        return by instanceof Player player && ZeroG.magBoots(player) && ZeroG.weightless(player);
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    public boolean canUsePortal(boolean backwards) {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        return distance < 512 * 512;
    }

    @Override
    protected MovementEmission getMovementEmission() {
        return MovementEmission.NONE;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putString("form", this.entityData.get(FORM));
        output.putFloat("hull", hull());
        output.putBoolean("landed", landed());
        kit.save(output);
        output.putString("voyage", voyageLine());

        // A jump in progress is saved so it resumes on load.
        if (this.jumping()) {

            final var from = this.entityData.get(JUMP_FROM);

            output.putString("jump", this.entityData.get(JUMP_TARGET));
            output.putLong("jump_start", this.entityData.get(JUMP_START));

            output.putFloat("jump_x", from.x());
            output.putFloat("jump_y", from.y());
            output.putFloat("jump_z", from.z());
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        this.entityData.set(FORM, input.getStringOr("form", this.entityData.get(FORM)));
        this.kit.load(input);
        // The kit is loaded first because the default hull comes from the modified form.
        this.entityData.set(HULL, input.getFloatOr("hull", this.form().hull()));
        this.entityData.set(LANDED, input.getBooleanOr("landed", true));
        this.entityData.set(VOYAGE, input.getStringOr("voyage", ""));

        // Resume a jump the save caught mid-way.
        final var jump = input.getStringOr("jump", "");

        // A jump is restored only when a target was saved. The start point defaults to 0 per axis
        // when missing.
        if (!jump.isEmpty()) {
            this.entityData.set(JUMP_FROM, new org.joml.Vector3f(
                    input.getFloatOr("jump_x", 0),
                    input.getFloatOr("jump_y", 0),
                    input.getFloatOr("jump_z", 0)));

            this.entityData.set(JUMP_START, input.getLongOr("jump_start", 0));
            this.entityData.set(JUMP_TARGET, jump);
        }

        // This pushes the loaded kit and fuel to watchers, and refreshDimensions then applies the
        // saved form's box.
        this.syncKit(true);
        this.refreshDimensions();
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Gear follows the landed flag.
        controllers.add(new AnimationController<ShipEntity>("gear", 8,
                state -> Motion.play(state, state.animatable().landed() ? GEAR_DOWN : GEAR_UP, 8)));

        controllers.add(new AnimationController<ShipEntity>("engine", 4, state -> Motion.play(state,switch (state.animatable().engine()) {
                    case 1 -> ENGINE_ON;
                    case 2 -> ENGINE_BOOST;
                    default -> ENGINE_OFF;
                }, 4)));

        // A transition of 0 starts the lights loop without blending.
        controllers.add(new AnimationController<ShipEntity>("lights", 0, state -> Motion.start(state,LIGHTS)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public int fxEngine() {
        return engine();
    }

    @Override
    public List<Vec3> fxNozzles() {
        // Pixel space to entity-local metres: X and Y scale, Z flips.
        return form().nozzles().stream()
                .map(n -> new Vec3(n.x / 16D, n.y / 16D, -n.z / 16D))
                .toList();
    }

    @Override
    public Quaternionf fxOrientation(float partialTick, Quaternionf scratch) {
        // Hull yaw, pitch and roll as one rotation.
        return scratch.rotationY(-getYRot(partialTick) * Mth.DEG_TO_RAD)
                .rotateX(getXRot(partialTick) * Mth.DEG_TO_RAD)
                .rotateZ(-roll(partialTick) * Mth.DEG_TO_RAD);
    }

    @Override
    public float fxPivot() {
        // The pivot sits at half the hull's height.
        return form().height() * 0.5f;
    }

    @Override
    public List<Vec3> fxLights() {
        final var lit = form().extras().lights().stream()
                .map(l -> new Vec3(l.x / 16D, l.y / 16D, -l.z / 16D))
                .toList();

        return level().isClientSide() ? ModCommon.client().shipLights(this,lit) : lit;
    }

    @Override
    public void openCustomInventoryScreen(Player player) {
        if (player instanceof ServerPlayer sp) {
            if (!ShipUpkeep.mayPilot(this,sp)) {
                Notice.send(sp, Notice.Kind.DENY, ShipUpkeep.notYours(this));

                return;
            }
            ShipMenu.open(sp, this);
        }
    }

    @Override
    public int fxFlameColor() {
        return form().engine();
    }

    @Override
    public float fxSize() {
        return form().width() / 3f;
    }
}
