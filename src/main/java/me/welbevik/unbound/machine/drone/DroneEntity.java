/*
 * Moves a delivery drone along a timed waypoint path that the server encodes as a string in synced
 * entity data. Each side decodes that string in read() and evaluates Flight.at against a clock.
 * The server measures that clock as game time minus the flight's start. Each client seeds it from
 * the same difference at decode time and then counts ticks on its own, while an interpolation
 * handler that never moves the entity keeps synced positions out of the way. Home, mark number and
 * cargo are synced too, and GeckoLib controllers choose rotor and claw loops from flying() and the
 * cargo.
 */
package me.welbevik.unbound.machine.drone;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import java.util.List;
import java.util.Locale;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.machine.Mark;
import me.welbevik.unbound.model.Motion;

import net.minecraft.core.BlockPos;
import net.minecraft.core.PositionAndRotation;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.PositionPath;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A delivery drone. A flight is a list of waypoints and timings synced to every
 * client, which eases between them on its own clock. Its cargo rides in a
 * data-synced stack so the claw can show what it carries.
 */
public final class DroneEntity extends Entity implements GeoEntity {
    /**
     * Holds the text from Flight.write, or an empty string for no flight; each change reaches
     * read() through onSyncedDataUpdated.
     */
    private static final EntityDataAccessor<String> FLIGHT = SynchedEntityData.defineId(
        DroneEntity.class,
        EntityDataSerializers.STRING
    );
    private static final EntityDataAccessor<ItemStack> CARGO = SynchedEntityData.defineId(
        DroneEntity.class,
        EntityDataSerializers.ITEM_STACK
    );
    /**
     * The server tick looks up a DroneNestBlockEntity at this position to decide whether the drone
     * may live.
     */
    private static final EntityDataAccessor<BlockPos> HOME = SynchedEntityData.defineId(
        DroneEntity.class,
        EntityDataSerializers.BLOCK_POS
    );
    /**
     * This is the mark number fed to Mark.byNumber; it reads 1 until setHome runs.
     */
    private static final EntityDataAccessor<Integer> LOOK = SynchedEntityData.defineId(
        DroneEntity.class,
        EntityDataSerializers.INT
    );

    /**
     * The rotors controller picks between FLY and DOCKED, and the claw controller picks between
     * CARRY and EMPTY.
     */
    private static final RawAnimation FLY = RawAnimation.begin().thenLoop("fly");
    private static final RawAnimation DOCKED = RawAnimation.begin().thenLoop("docked");
    private static final RawAnimation CARRY = RawAnimation.begin().thenLoop("carry");
    private static final RawAnimation EMPTY = RawAnimation.begin().thenLoop("empty");

    /** A timed path: waypoint {@code i} is reached at tick {@code ticks[i]}. */
    public record Flight(long start, double[] xs, double[] ys, double[] zs, double[] ticks) {
        /**
         * Its arrays are empty, so none() is true and length() is zero.
         */
        public static final Flight NONE = new Flight(0L, new double[0], new double[0], new double[0], new double[0]);

        /**
         * Copies each waypoint and its tick into parallel arrays. timing must have at least as
         * many entries as path, and each value is the tick after start at which that point is
         * reached.
         */
        public static Flight of(long start, List<Vec3> path, List<Double> timing) {
            int n = path.size();
            Flight flight = new Flight(start, new double[n], new double[n], new double[n], new double[n]);
            for (int i = 0; i < n; i++) {
                flight.xs[i] = path.get(i).x;
                flight.ys[i] = path.get(i).y;
                flight.zs[i] = path.get(i).z;
                flight.ticks[i] = timing.get(i);
            }
            return flight;
        }

        /**
         * A path needs two or more points to move; a single point counts as no flight.
         */
        public boolean none() {
            return xs.length < 2;
        }

        /**
         * The duration is the last waypoint's tick; for example, ticks {0, 20, 50} give a length
         * of 50.
         */
        public double length() {
            return none() ? 0 : ticks[ticks.length - 1];
        }

        public boolean done(double clock) {
            return clock >= length();
        }

        /** The point at a given tick, with ease-in/out between waypoints. */
        public Vec3 at(double clock) {
            // Callers reach this only with two or more points, because tick() returns early on a
            // none flight. A clock at or before zero gives the first waypoint.
            int last = xs.length - 1;
            if (clock <= 0) {
                return new Vec3(xs[0], ys[0], zs[0]);
            }

            // Takes the first segment whose end tick lies past clock, which is the segment that
            // contains clock.
            for (int i = 0; i < last; i++) {
                if (clock < ticks[i + 1]) {
                    double span = ticks[i + 1] - ticks[i];
                    // A span of zero or less jumps straight to the segment's end point instead of
                    // dividing by zero.
                    double t = span <= 0 ? 1 : (clock - ticks[i]) / span;
                    // This is smoothstep, 3t²−2t³, which has zero speed at both ends of each
                    // segment. For ticks 0 and 20 at clock 5, t = 0.25 and eased = 0.0625 × 2.5 =
                    // 0.15625, so the drone has covered about 16% of the hop.
                    double eased = t * t * (3 - 2 * t);
                    return new Vec3(
                        Mth.lerp(eased, xs[i], xs[i + 1]),
                        Mth.lerp(eased, ys[i], ys[i + 1]),
                        Mth.lerp(eased, zs[i], zs[i + 1])
                    );
                }
            }

            // A clock at or past the last tick holds the final waypoint.
            return new Vec3(xs[last], ys[last], zs[last]);
        }

        /**
         * Writes the start, then one |x,y,z,tick group per waypoint, with Locale.ROOT so the
         * decimal mark is always a dot, which read's comma split depends on. Positions keep two
         * decimals and ticks one. Because setFlight re-reads this string on the server as well,
         * both sides fly the same rounded path.
         */
        String write() {
            StringBuilder out = new StringBuilder().append(start);
            for (int i = 0; i < xs.length; i++) {
                out.append(
                    String.format(
                        Locale.ROOT,
                        "|%.2f,%.2f,%.2f,%.1f",
                        xs[i],
                        ys[i],
                        zs[i],
                        ticks[i]
                    )
                );
            }

            return out.toString();
        }

        /**
         * Fewer than three parts means fewer than two waypoints, and an empty string lands here
         * too; both give NONE. A malformed number or a missing field is logged and also gives
         * NONE.
         */
        static Flight read(String text) {
            String[] parts = text.split("\\|");
            if (parts.length < 3) {
                return NONE;
            }

            try {
                int n = parts.length - 1;
                // parts[0] is the start tick, and each later part is one waypoint.
                Flight flight = new Flight(Long.parseLong(parts[0]), new double[n], new double[n], new double[n], new double[n]);
                for (int i = 0; i < n; i++) {
                    String[] value = parts[i + 1].split(",");
                    flight.xs[i] = Double.parseDouble(value[0]);
                    flight.ys[i] = Double.parseDouble(value[1]);
                    flight.zs[i] = Double.parseDouble(value[2]);
                    flight.ticks[i] = Double.parseDouble(value[3]);
                }

                return flight;
            } catch (RuntimeException e) {
                ModCommon.LOGGER.warn("Drone with a broken flight {}", text);
                return NONE;
            }
        }
    }

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private Flight flight = Flight.NONE;
    /**
     * parsed is the string that flight was decoded from, so read() decodes again only when the
     * synced value changes.
     */
    private String parsed = "";
    /**
     * This is the client's tick count into the flight; flying() and tick() on the server use game
     * time instead.
     */
    private double clock;
    public float tilt;
    public float tiltOld;

    /**
     * No gravity and noPhysics mean the position comes only from the flight path, never from
     * movement or collisions.
     */
    public DroneEntity(EntityType<? extends DroneEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
        noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(FLIGHT, "");
        builder.define(CARGO, ItemStack.EMPTY);
        builder.define(HOME, BlockPos.ZERO);
        builder.define(LOOK, 1);
    }

    /** Which nest owns this drone and which mark it shows — both synced. */
    public void setHome(BlockPos pos, Mark mark) {
        entityData.set(HOME, pos);
        entityData.set(LOOK, mark.number());
    }

    public BlockPos home() {
        return entityData.get(HOME);
    }

    public Mark mark() {
        return Mark.byNumber(entityData.get(LOOK));
    }

    /** The chip currently riding (or being delivered), shown by the claw. */
    public void setCargo(ItemStack cargo) {
        // A copy is stored so that later changes to the caller's stack leave the synced cargo
        // alone.
        entityData.set(CARGO, cargo.copy());
    }

    public ItemStack cargo() {
        return entityData.get(CARGO);
    }

    /** Takes off along this flight. The same path flies on every client. */
    public void setFlight(Flight next) {
        // A none flight is stored as an empty string, which read() turns back into NONE.
        entityData.set(FLIGHT, next.none() ? "" : next.write());
        // Decoding here updates the server's flight and clock within the same call.
        read();
    }

    private void read() {
        String synced = entityData.get(FLIGHT);
        // The clock restarts from game time minus start, clamped at 0, so a start that lies in the
        // future holds the drone at the first waypoint.
        if (!synced.equals(parsed)) {
            parsed = synced;
            flight = Flight.read(synced);
            // Each client runs its own flight clock off the game time it just received.
            clock = Math.max(0, level().getGameTime() - flight.start());
        }
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        // Clients decode a new flight as soon as it arrives instead of waiting for the next tick.
        if (FLIGHT.equals(accessor)) {
            read();
        }
    }

    /**
     * Calls read() first so that a freshly synced flight counts. The client then judges by its own
     * clock and the server by game time.
     */
    public boolean flying() {
        read();
        return !flight.none()
            && !flight.done(level().isClientSide() ? clock : level().getGameTime() - flight.start());
    }

    @Override
    public void tick() {
        read();
        // Saves last tick's lean before tilt is recomputed below.
        tiltOld = tilt;

        // The nest owns the drone's life: a drone whose nest is gone or no
        // longer points at it removes itself.
        if (level() instanceof ServerLevel server
            && (server.getGameTime() + getId()) % 40 == 0
            && (!(server.getBlockEntity(home()) instanceof DroneNestBlockEntity nest)
                || nest.drone() != this)) {
            // The check runs once every 40 ticks, staggered by entity id; for example, id 7 checks
            // when game time mod 40 is 33.
            discard();
            return;
        }

        if (flight.none()) {
            // With no flight, the lean shrinks by 30% each tick toward level.
            tilt *= 0.7f;
            return;
        }

        double now;
        if (level().isClientSide()) {
            // The client adds one per tick to the value set at decode, so it keeps pace with the
            // server's offset without further syncing.
            clock += 1;
            now = clock;
        } else {
            now = level().getGameTime() - flight.start();
        }

        // The step from the old to the new position serves as this tick's velocity for yaw and
        // tilt.
        Vec3 from = position();
        Vec3 to = flight.at(now);
        setPos(to);

        // Face the way of travel and lean into it.
        Vec3 velocity = to.subtract(from);
        double planar = Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
        // Below 0.01 blocks of horizontal movement the heading is kept, so hovering or vertical
        // travel holds its facing.
        if (planar > 0.01) {
            // atan2(z, x) gives the travel heading, and subtracting 90 degrees turns it into
            // Minecraft yaw; rotLerp then turns the drone 35% of the way there each tick.
            float yaw = (float) (Mth.atan2(velocity.z, velocity.x) * Mth.RAD_TO_DEG) - 90f;
            setYRot(Mth.rotLerp(0.35f, getYRot(), yaw));
        }

        // The target lean is 70 times the horizontal step, capped at 24. For example, a step of
        // 0.2 gives 14, and tilt closes 30% of the gap each tick.
        tilt = Mth.lerp(0.3f, tilt, (float) Math.min(planar * 70, 24));

        // Only a client still on an unfinished flight calls the client hook.
        if (level().isClientSide() && !flight.done(now)) {
            ModCommon.client().droneTick(this);
        }
    }

    @Override
    protected InterpolationHandler createInterpolationHandler() {
        // The drone flies on its waypoints; never let the client snap it back
        // to a synced position.
        return new InterpolationHandler() {
            @Override
            public @Nullable PositionAndRotation target() {
                return null;
            }

            // Nothing from the incoming path is stored, so synced positions never move the drone.
            @Override
            public boolean interpolateTo(@Nullable PositionPath path, float steps, float yaw, boolean single) {
                return !flight.none();
            }

            @Override
            public void interpolate() {}

            @Override
            public void applyPredictedMovement(Vec3 delta) {}

            @Override
            public boolean hasActiveInterpolation() {
                return false;
            }

            @Override
            public void cancel() {}
        };
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /**
     * Every damage source is ignored.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    /**
     * The drone is never written with its chunk, so none survives unloading or a restart; the
     * empty save methods below match this.
     */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {}

    @Override
    protected void readAdditionalSaveData(ValueInput input) {}

    /**
     * The rotors loop fly while flying() is true and docked otherwise, and the claw shows carry
     * whenever there is cargo. 6 and 4 are each controller's transition ticks and are passed again
     * to Motion.play.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        registrar.add(new AnimationController<>(
            "rotors",
            6,
            state -> Motion.play(state, ((DroneEntity) state.animatable()).flying() ? FLY : DOCKED, 6)
        ));

        registrar.add(new AnimationController<>(
            "claw",
            4,
            state -> Motion.play(state, ((DroneEntity) state.animatable()).cargo().isEmpty() ? EMPTY : CARRY, 4)
        ));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
