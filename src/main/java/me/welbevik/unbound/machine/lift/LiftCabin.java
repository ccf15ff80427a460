package me.welbevik.unbound.machine.lift;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import me.welbevik.unbound.machine.Mark;
import me.welbevik.unbound.model.Motion;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.PositionAndRotation;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.PositionPath;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** The moving lift platform, a non-rotating entity animated with GeckoLib. */
public final class LiftCabin extends Entity implements GeoEntity {

    /**
     * Holds the motion in the form LiftMotion.write produces. read() turns it back into a curve
     * only when the text changes.
     */
    private static final EntityDataAccessor<String> MOTION =
            SynchedEntityData.defineId(LiftCabin.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<BlockPos> HOME =
            SynchedEntityData.defineId(LiftCabin.class, EntityDataSerializers.BLOCK_POS);
    /**
     * Packs mark in bits 0-3, facing in bits 4-5 and state in bits 8-11. For example, mark 2,
     * facing 3 and state 1 give 2 | 48 | 256 = 306.
     */
    private static final EntityDataAccessor<Integer> LOOK =
            SynchedEntityData.defineId(LiftCabin.class, EntityDataSerializers.INT);

    /** Half the outer footprint of the cab. */
    public static final double HALF = 1.5;
    /** Deck thickness. */
    public static final double THICK = 0.125;

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation MOVE_UP = RawAnimation.begin().thenLoop("move_up");
    private static final RawAnimation MOVE_DOWN = RawAnimation.begin().thenLoop("move_down");
    private static final RawAnimation BRAKE = RawAnimation.begin().thenLoop("brake");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * A parsed copy of MOTION. parsed holds the string it came from, so read() only parses again
     * when the synced text changes.
     */
    private LiftMotion motion = LiftMotion.still(0);
    private String parsed = "";

    /** The motion clock, advanced one tick per {@link #advance()} call while moving. */
    private double clock;

    public LiftCabin(EntityType<? extends LiftCabin> type, Level level) {
        super(type, level);
        setNoGravity(true);
        noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(MOTION, "");
        builder.define(HOME, BlockPos.ZERO);
        builder.define(LOOK, 1);
    }

    // -- What we look like --------------------------------------------------------------------

    /** Stamps the cab with its home, mark and facing, keeping the current state. */
    public void setHome(BlockPos home, Mark mark, Direction facing) {
        entityData.set(HOME, home);
        // mark.number() has to fit in four bits. A larger value would spill into the facing bits.
        entityData.set(LOOK, mark.number() | (facing.get2DDataValue() << 4) | (state() << 8));
    }

    public BlockPos home() {
        return entityData.get(HOME);
    }

    public Mark mark() {
        return Mark.byNumber(entityData.get(LOOK) & 0xF);
    }

    public Direction facing() {
        return Direction.from2DDataValue((entityData.get(LOOK) >> 4) & 0x3);
    }

    /** The cab's state, stored in bits 8-11 of the look value. */
    public int state() {
        return (entityData.get(LOOK) >> 8) & 0xF;
    }

    /**
     * State must be 0-15. A larger value is kept in LOOK, but state() masks it back to four bits.
     */
    public void setState(int state) {
        // Keep the low byte (mark and facing) and replace the state above it.
        entityData.set(LOOK, (entityData.get(LOOK) & 0xFF) | (state << 8));
    }

    // -- The motion ---------------------------------------------------------------------------

    public void setMotion(LiftMotion lift) {
        entityData.set(MOTION, lift.write());
        read();
    }

    public LiftMotion motion() {
        read();
        return motion;
    }

    /** Re-reads the synced motion string, and on every new motion also catches the clock up to it. */
    private void read() {
        String raw = entityData.get(MOTION);
        if (raw.equals(parsed)) {
            return;
        }
        parsed = raw;
        motion = LiftMotion.read(raw, getY());
        // Starts the clock at the time since departure. With game time 1000 and start 990 it
        // becomes 10. A start in the future clamps to 0.
        clock = Math.max(0.0, level().getGameTime() - motion.start());
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (MOTION.equals(key)) {
            read();
        }
    }

    /** The height the cab would be at {@code ahead} ticks past the current clock. */
    public double floor(double ahead) {
        read();
        // A cab that is standing still always reports its target height, whatever the look-ahead.
        return motion.moving() ? motion.at(clock + ahead) : motion.to();
    }

    /** The cab's speed right now, blocks per tick, signed with the direction of travel. */
    public double velocity() {
        read();
        // The server measures time from game time. The client uses its own clock, which only
        // advance() moves forward.
        double now = level().isClientSide() ? clock : level().getGameTime() - motion.start();
        return motion.moving() && !motion.done(now) ? motion.velocity(now) : 0;
    }

    /** Steps the clock one tick, moves the cab along its curve and returns how far it moved. */
    public double advance() {
        read();
        if (motion.moving()) {
            // The clock only runs during a leg. Once the leg is past its duration, at() stays
            // clamped at the target.
            clock += 1;
        }
        double before = getY();
        double after = motion.moving() ? motion.at(clock) : motion.to();
        setPos(getX(), after, getZ());
        return after - before;
    }

    @Override
    public void tick() {
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }
        read();
        long now = serverLevel.getGameTime();

        // The position follows the synced motion curve directly, by time since departure.
        double prev = getY();
        // The server ignores the clock and places the cab by game time, so it cannot drift from
        // the synced curve.
        setPos(getX(), motion.moving() ? motion.at(now - motion.start()) : motion.to(), getZ());
        double moved = getY() - prev;

        if (moved != 0) {
            carry(serverLevel, moved);
        }

        // Now and then, drop the cab if its drive is gone or no longer owns it.
        if ((now + getId()) % 40 == 0) {
            // Also removes a cab whose drive now points at another cabin, so a leftover duplicate
            // goes away.
            if (!(serverLevel.getBlockEntity(home()) instanceof LiftBlockEntity lift) || lift.cabin() != this) {
                discard();
            }
        }
    }

    /** Carries non-player entities standing on the deck along with it. */
    private void carry(ServerLevel level, double moved) {
        AABB box = getBoundingBox();
        // From just below the old or new top of the deck up to a little above it.
        AABB here = new AABB(box.minX, Math.min(box.maxY, box.maxY - moved) - 0.1, box.minZ,
                box.maxX, box.maxY + 0.6, box.maxZ);
        for (Entity rider : level.getEntities(this, here, e -> !(e instanceof Player)
                && !(e instanceof LiftCabin) && !e.isPassenger())) {
            // Snaps riders onto the deck top and clears fall distance and vertical speed, so each
            // step does not count as a fall.
            rider.setPos(rider.getX(), box.maxY, rider.getZ());
            rider.resetFallDistance();
            Vec3 velocity = rider.getDeltaMovement();
            rider.setDeltaMovement(velocity.x, 0, velocity.z);
        }
    }

    /** Whether a rider stands close enough to the deck that the drive should carry them. */
    public boolean holds(Entity rider, double margin) {
        // Horizontal reach is HALF + 0.3 = 1.8 blocks from the centre on each axis. Vertical reach
        // runs from margin below the deck to 2.6 + margin above it.
        double dx = Math.abs(rider.getX() - getX());
        double dz = Math.abs(rider.getZ() - getZ());
        double top = getY() + 2.6;
        return dx <= HALF + 0.3 && dz <= HALF + 0.3
                && rider.getY() >= getY() - margin && rider.getY() <= top + margin;
    }

    // -- Model --------------------------------------------------------------------------------

    @Override
    protected InterpolationHandler createInterpolationHandler() {
        // No client interpolation; the position is set straight from the motion curve.
        return new InterpolationHandler() {
            @Override
            public @Nullable PositionAndRotation target() {
                return null;
            }

            @Override
            public boolean interpolateTo(@Nullable PositionPath path, float weight, float blend, boolean fast) {
                return true;
            }

            @Override
            public void interpolate() {
            }

            @Override
            public void applyPredictedMovement(Vec3 movement) {
            }

            @Override
            public boolean hasActiveInterpolation() {
                return false;
            }

            @Override
            public void cancel() {
            }
        };
    }

    @Override
    public boolean canBeCollidedWith(@Nullable Entity other) {
        // On the server, players pass through the cab. On the client, everything collides with it.
        return level().isClientSide() || !(other instanceof Player);
    }

    @Override
    public boolean isPickable() {
        // Stays pickable until removed, so players can click it to interact.
        return !isRemoved();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE_ENTITY;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 at) {
        // Floors open only for a server player whose cab still has a lift drive at home. The hand
        // is always reported as used.
        if (player instanceof ServerPlayer sp && level().getBlockEntity(home()) instanceof LiftBlockEntity lift) {
            lift.openFloors(sp);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public boolean shouldBeSaved() {
        // The cab is never written to disk, so both save methods have nothing to do.
        return false;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Blends animations over 6 ticks. State 3 plays the brake animation whatever the speed.
        // Speeds within ±0.001 count as idle.
        controllers.add(new AnimationController<>("main", 6, state -> {
            LiftCabin me = (LiftCabin) state.animatable();
            int cab = me.state();
            double velocity = me.velocity();
            RawAnimation animation;
            if (cab == 3) {
                animation = BRAKE;
            } else if (velocity > 0.001) {
                animation = MOVE_UP;
            } else if (velocity < -0.001) {
                animation = MOVE_DOWN;
            } else {
                animation = IDLE;
            }
            return Motion.play(state, animation, 6);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
