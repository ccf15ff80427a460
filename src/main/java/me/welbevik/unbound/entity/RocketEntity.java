/*
 * A rocket that follows a scripted flight path instead of physics. Its flight state (tier, phase,
 * phase start time, base pad, fuel, charge, origin and destination ids, outfit code, capsule flag)
 * lives in synched entity data, so clients see the same values as the server. `prepare` puts it on
 * a pad in countdown. Each server tick, `advance` moves to the next phase once `phaseTicks`
 * reaches the phase length and calls the `Flight` helpers. Then both sides rebuild the position
 * from `FlightPath.altitude` above the base. Seating goes through the `Berths` hooks and is capped
 * by the outfit's seats, and the animation controllers read the capsule, burning and tier state.
 */
package me.welbevik.unbound.entity;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;

import java.util.List;
import java.util.Set;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.model.Motion;
import me.welbevik.unbound.rocket.Flight;
import me.welbevik.unbound.rocket.FlightPath;
import me.welbevik.unbound.rocket.Outfit;
import me.welbevik.unbound.rocket.RocketGauges;
import me.welbevik.unbound.rocket.RocketStructure;
import me.welbevik.unbound.rocket.RocketTier;
import me.welbevik.unbound.rocket.RocketView;
import me.welbevik.unbound.rocket.Route;
import me.welbevik.unbound.rocket.World;
import me.welbevik.unbound.rocket.Worlds;
import me.welbevik.unbound.space.ship.Berths;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class RocketEntity extends Entity implements GeoEntity, RocketView, SealedCabin, Berths.Craft {
	private static final EntityDataAccessor<Integer> TIER = SynchedEntityData.defineId(RocketEntity.class, EntityDataSerializers.INT);

	private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(RocketEntity.class, EntityDataSerializers.INT);

	/**
	 * Server game time at which the current phase began; clients derive their own `phaseTicks`
	 * from it.
	 */
	private static final EntityDataAccessor<Long> PHASE_START = SynchedEntityData.defineId(RocketEntity.class, EntityDataSerializers.LONG);

	private static final EntityDataAccessor<BlockPos> BASE = SynchedEntityData.defineId(RocketEntity.class, EntityDataSerializers.BLOCK_POS);

	private static final EntityDataAccessor<Integer> FUEL = SynchedEntityData.defineId(RocketEntity.class, EntityDataSerializers.INT);

	private static final EntityDataAccessor<Integer> CHARGE = SynchedEntityData.defineId(RocketEntity.class, EntityDataSerializers.INT);

	/**
	 * Origin and destination are stored as world id strings and resolved through `Worlds.byId` on
	 * each read, which may yield null.
	 */
	private static final EntityDataAccessor<String> ORIGIN = SynchedEntityData.defineId(RocketEntity.class, EntityDataSerializers.STRING);

	private static final EntityDataAccessor<String> DESTINATION = SynchedEntityData.defineId(RocketEntity.class, EntityDataSerializers.STRING);

	/**
	 * Outfit held as its encoded int and decoded again on every `outfit()` call.
	 */
	private static final EntityDataAccessor<Integer> OUTFIT = SynchedEntityData.defineId(RocketEntity.class, EntityDataSerializers.INT);

	/**
	 * Set by `shed`; once true the hitbox becomes 1 by 1 and the tether, burning and most gauge
	 * controllers switch off.
	 */
	private static final EntityDataAccessor<Boolean> CAPSULE = SynchedEntityData.defineId(RocketEntity.class, EntityDataSerializers.BOOLEAN);

	private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
	private static final RawAnimation RUMBLE = RawAnimation.begin().thenLoop("rumble");
	private static final RawAnimation CHUTE = RawAnimation.begin().thenLoop("chute");


	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Fixed 19 slots of cargo, saved and loaded with the entity.
	 */
	private final NonNullList<ItemStack> contents = NonNullList.withSize(19, ItemStack.EMPTY);

	/**
	 * Not synced: each side counts its own ticks, and clients re-seed it whenever `PHASE_START`
	 * arrives.
	 */
	private int phaseTicks;

	public RocketEntity(EntityType<? extends RocketEntity> type, Level level) {
		super(type, level);
		// Position is set directly each tick by `place`, so physics and gravity are turned off.
		this.noPhysics = true;
		this.setNoGravity(true);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(TIER, 0);
		builder.define(PHASE, 0);
		builder.define(PHASE_START, 0L);
		builder.define(BASE, BlockPos.ZERO);
		builder.define(FUEL, 0);
		builder.define(CHARGE, 0);
		builder.define(ORIGIN, "");
		builder.define(DESTINATION, "");
		builder.define(OUTFIT, 0);
		builder.define(CAPSULE, false);
	}

	/**
	 * Loads the full launch state, centres the rocket on the pad block (+0.5 on x and z), starts
	 * the countdown and refreshes dimensions, because height depends on tier.
	 */
	public void prepare(RocketTier tier, BlockPos pad, float facing, int fuel, int charge, World origin, World destination, Outfit outfit, List<ItemStack> items) {
		this.entityData.set(OUTFIT, outfit.encode());
		// Copies at most 19 stacks; extra items are ignored, and slots past `items.size()` keep
		// whatever they held.
		for (int i = 0; i < Math.min(this.contents.size(), items.size()); i++) this.contents.set(i, items.get(i).copy());
		this.entityData.set(TIER, tier.ordinal());
		this.entityData.set(BASE, pad);
		this.entityData.set(FUEL, fuel);
		this.entityData.set(CHARGE, charge);
		this.entityData.set(ORIGIN, origin.id());
		this.entityData.set(DESTINATION, destination.id());
		this.setYRot(facing);
		this.setPos(pad.getX() + 0.5D, pad.getY(), pad.getZ() + 0.5D);
		this.setPhase(FlightPath.Phase.COUNTDOWN);
		this.refreshDimensions();
	}

	@Override
	public RocketTier tier() {
		// Clamps the stored ordinal, so a bad value such as 99 maps to the last tier instead of
		// throwing.
		return RocketTier.values()[Math.clamp(this.entityData.get(TIER), 0, RocketTier.values().length - 1)];
	}

	@Override
	public boolean whole() {
		return !this.capsule();
	}

	@Override
	public Outfit outfit() {
		return Outfit.decode(this.entityData.get(OUTFIT));
	}

	public boolean capsule() {
		return this.entityData.get(CAPSULE);
	}

	/**
	 * Turns the rocket into a capsule and empties its fuel; the refresh shrinks the height to 1.
	 */
	public void shed() {
		this.entityData.set(CAPSULE, true);
		this.entityData.set(FUEL, 0);
		this.refreshDimensions();
	}

	/**
	 * Returns the live backing list, so changes made by callers go straight into the rocket's
	 * cargo.
	 */
	public List<ItemStack> contents() {
		return this.contents;
	}

	public FlightPath.Phase phase() {
		return FlightPath.Phase.of(this.entityData.get(PHASE));
	}

	/**
	 * Ticks into the current phase.
	 *
	 * <p>Client-side this is client ticks since the server started the phase (see {@link
	 * #onSyncedDataUpdated}); server-side it's ticks since {@link #setPhase} last ran there.
	 */
	public int phaseTicks() {
		return this.phaseTicks;
	}

	public BlockPos base() {
		return this.entityData.get(BASE);
	}

	public int fuel() {
		return this.entityData.get(FUEL);
	}

	public int charge() {
		return this.entityData.get(CHARGE);
	}

	public @Nullable World origin() {
		return Worlds.byId(this.entityData.get(ORIGIN));
	}

	public @Nullable World destination() {
		return Worlds.byId(this.entityData.get(DESTINATION));
	}

	public RocketStructure structure() {
		return RocketStructure.of(this.tier());
	}

	/**
	 * Every route except VENT uses SKYWARD. VENT builds its course from whether each end is a hub,
	 * and a world that doesn't resolve counts as not a hub.
	 */
	public FlightPath.Course course() {
		if (this.tier().route() != Route.VENT) return FlightPath.Course.SKYWARD;
		var origin = this.origin();
		var destination = this.destination();
		return new FlightPath.Course(origin != null && origin.hub(), destination != null && destination.hub());
	}

	/**
	 * Adds `partialTick` to the tick count so that rendering between ticks gets a smooth altitude.
	 */
	public double altitude(float partialTick) {
		return FlightPath.altitude(this.phase(), this.phaseTicks + partialTick, this.course());
	}

	public double speed(float partialTick) {
		return FlightPath.speed(this.phase(), this.phaseTicks + partialTick, this.course());
	}

	/**
	 * How a tethered route draws itself, or `null` when it doesn't tether at all.
	 */
	@Override
	public RocketView.@Nullable Tether tether() {
		var route = this.tier().route();
		// No tether for untethered routes or once the rocket has become a capsule.
		if (!route.tethered() || this.capsule()) return null;
		var altitude = this.altitude(0f);
		var span = this.structure().height();
		var origin = this.origin();
		var destination = this.destination();
		// Countdown, ascent and departing count as ascending, so the hub check looks at the
		// origin; any other phase looks at the destination.
		var ascending = this.phase() == FlightPath.Phase.COUNTDOWN || this.phase() == FlightPath.Phase.ASCENT || this.phase() == FlightPath.Phase.DEPARTING;
		var hub = (ascending ? origin : destination) != null && (ascending ? origin : destination).hub();

		// Example: with span 10 and altitude 50 at a hub, RIFT gives Tether(0, -50) and other
		// routes give Tether(10, -49); without a hub both give Tether(10, 410).
		if (route == Route.RIFT) {
			return hub ? new Tether(0, -altitude) : new Tether(span, span + 400.0D);
		}
		return hub ? new Tether(span, -altitude + 1) : new Tether(span, span + 400.0D);
	}

	/**
	 * Changing `PHASE_START` also triggers the client-side recompute in `onSyncedDataUpdated`.
	 */
	private void setPhase(FlightPath.Phase phase) {
		this.entityData.set(PHASE, phase.ordinal());
		this.entityData.set(PHASE_START, this.level().getGameTime());
		this.phaseTicks = 0;
	}

	/**
	 * Moves the base to the station, so the altitude for `ARRIVING` and later phases is measured
	 * from there.
	 */
	public void arrive(BlockPos station) {
		this.entityData.set(BASE, station);
		this.setPhase(FlightPath.Phase.ARRIVING);
	}

	@Override
	public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
		super.onSyncedDataUpdated(key);
		// Height depends on tier and on the capsule flag, so a sync of either must resize the
		// hitbox.
		if (TIER.equals(key) || CAPSULE.equals(key)) this.refreshDimensions();
		if (PHASE_START.equals(key) && this.level().isClientSide()) {
			// Example: phase started at 1000 and client time is 1005, so `phaseTicks` is 5; if the
			// client clock is behind, the value is clamped to 0.
			this.phaseTicks = (int) Math.max(0, this.level().getGameTime() - this.entityData.get(PHASE_START));
		}
	}

	@Override
	public EntityDimensions getDimensions(Pose pose) {
		// Width is always 1; height is 1 for a capsule, otherwise the structure height for the
		// tier.
		return EntityDimensions.fixed(1f, this.capsule() ? 1f : this.structure().height());
	}

	@Override
	public void tick() {
		super.tick();
		// Increment first, so that `advance` and `place` both see this tick's count.
		this.phaseTicks++;
		var phase = this.phase();

		if (this.level() instanceof ServerLevel level) {
			// Because of the increment above, this fires on phase ticks 1, 21, 41 and so on during
			// ascent and departure.
			if ((phase == FlightPath.Phase.ASCENT || phase == FlightPath.Phase.DEPARTING) && this.phaseTicks % 20 == 1) {
				Flight.prepare(this, level);
			}
			// Runs every 20 ticks of the entity's lifetime, independent of phase.
			if (this.tickCount % 20 == 0) Berths.keep(level, this);
			this.advance(level, phase);
			// If the entity was removed during `advance`, stop here so it isn't placed again or
			// passed to the client hook.
			if (this.isRemoved()) return;
		}

		this.place();
		if (this.level().isClientSide()) ModCommon.client().rocketTick(this);
	}

	/**
	 * Derives the position purely from base plus altitude. The old-position fields are set to the
	 * previous tick's altitude so that interpolation moves smoothly from there to the new spot.
	 */
	private void place() {
		var pad = this.base();
		var phase = this.phase();
		var x = pad.getX() + 0.5D;
		var z = pad.getZ() + 0.5D;
		var course = this.course();

		var previous = pad.getY() + FlightPath.altitude(phase, this.phaseTicks - 1, course);
		var now = pad.getY() + FlightPath.altitude(phase, this.phaseTicks, course);
		this.setPos(x, now, z);
		this.xo = x;
		this.yo = previous;
		this.zo = z;
		this.xOld = x;
		this.yOld = previous;
		this.zOld = z;
		this.setDeltaMovement(Vec3.ZERO);
	}

	private void advance(ServerLevel level, FlightPath.Phase phase) {
		// Nothing happens until the phase has run its full length.
		if (this.phaseTicks < phase.ticks()) return;
		switch (phase) {
			case COUNTDOWN -> this.setPhase(FlightPath.Phase.ASCENT);
			case ASCENT -> {
				Flight.leave(this);
				this.setPhase(FlightPath.Phase.DEPARTING);
			}
			// Departing calls `transfer` without changing phase here.
			case DEPARTING -> Flight.transfer(this, level);
			case ARRIVING -> {
				// Arrival waits, and rechecks each tick, until `Flight.passengersReady` allows the
				// descent.
				if (Flight.passengersReady(this)) {
					Flight.approach(this);
					this.setPhase(FlightPath.Phase.DESCENT);
				}
			}
			// Once due, these two phases call `land` on every tick.
			case DESCENT, LANDED -> Flight.land(this, level);
		}
	}

	@Override
	protected boolean canAddPassenger(Entity passenger) {
		// Passenger count is capped by the outfit's seat count; `interact` and `isPickable` use
		// the same cap.
		return this.getPassengers().size() < this.outfit().seats();
	}

	@Override
	protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float partialTick) {
		// Seats sit 0.1 above the cabin height, or 0.1 above the base for a capsule.
		return new Vec3(0D, this.capsule() ? 0.1D : this.structure().cabin() + 0.1D, 0D);
	}

	@Override
	public int berthSeats() {
		return this.outfit().seats();
	}

	@Override
	public String berthTaken(ServerPlayer player) {
		var pad = this.base();
		// Moves the player to 2.5 blocks on the negative-z side of the pad centre, the same spot
		// used for dismounting, and returns the key "taken_pad".
		player.teleportTo((ServerLevel) this.level(), pad.getX() + 0.5D, pad.getY(), pad.getZ() - 2.5D, Set.of(), player.getYRot(), 0.0F, true);
		return "taken_pad";
	}

	@Override
	public boolean hasExactlyOnePlayerPassenger() {
		// Reports false while `Berths.held` is true for this craft, even with one player aboard.
		return super.hasExactlyOnePlayerPassenger() && !Berths.held(this);
	}

	@Override
	protected void addPassenger(Entity passenger) {
		super.addPassenger(passenger);
		if (passenger instanceof ServerPlayer player) Berths.seated(this, player);
	}

	@Override
	protected void removePassenger(Entity passenger) {
		// The seat index has to be read before `super` removes the passenger; afterwards `indexOf`
		// would return -1.
		var seat = this.getPassengers().indexOf(passenger);
		super.removePassenger(passenger);
		if (passenger instanceof ServerPlayer player) Berths.left(this, player, seat);
	}

	@Override
	public void onRemoval(RemovalReason reason) {
		super.onRemoval(reason);
		Berths.removed(this, reason);
	}

	@Override
	public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
		// Boarding is only possible during the countdown, with a free seat, by a player who isn't
		// already riding.
		if (this.phase() != FlightPath.Phase.COUNTDOWN) return InteractionResult.PASS;
		if (!this.canAddPassenger(player) || player.isPassenger()) return InteractionResult.PASS;
		// Only the server starts riding; the client still returns `SUCCESS`.
		if (!this.level().isClientSide()) player.startRiding(this);
		return InteractionResult.SUCCESS;
	}

	@Override
	public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
		var pad = this.base();
		return new Vec3(pad.getX() + 0.5D, pad.getY(), pad.getZ() - 2.5D);
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
		// Cannot be damaged.
		return false;
	}

	@Override
	public boolean isPickable() {
		// Pickable under the same conditions that `interact` accepts.
		return this.phase() == FlightPath.Phase.COUNTDOWN && this.getPassengers().size() < this.outfit().seats();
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
	protected Entity.MovementEmission getMovementEmission() {
		return Entity.MovementEmission.NONE;
	}

	@Override
	public boolean shouldRenderAtSqrDistance(double distance) {
		// Renders up to 512 blocks away.
		return distance < 512D * 512D;
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		output.putInt("tier", this.entityData.get(TIER));
		output.putInt("phase", this.entityData.get(PHASE));
		// Saves elapsed ticks rather than `PHASE_START`, since game time differs once the entity
		// is loaded again.
		output.putInt("phase_ticks", this.phaseTicks);
		output.store("base", BlockPos.CODEC, this.base());
		output.putInt("fuel", this.fuel());
		output.putInt("charge", this.charge());
		output.putString("origin", this.entityData.get(ORIGIN));
		output.putString("destination", this.entityData.get(DESTINATION));
		output.putInt("outfit", this.entityData.get(OUTFIT));
		output.putBoolean("capsule", this.capsule());
		ContainerHelper.saveAllItems(output, this.contents, true);
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		this.entityData.set(TIER, input.getIntOr("tier", 0));
		// A save without a phase resumes in `DESCENT`.
		this.entityData.set(PHASE, input.getIntOr("phase", FlightPath.Phase.DESCENT.ordinal()));
		this.phaseTicks = input.getIntOr("phase_ticks", 0);
		// Rebuilds the phase start from the current game time so that clients compute the same
		// elapsed ticks.
		this.entityData.set(PHASE_START, this.level().getGameTime() - this.phaseTicks);
		// A missing base falls back to the entity's current block position.
		this.entityData.set(BASE, input.read("base", BlockPos.CODEC).orElse(this.blockPosition()));
		this.entityData.set(FUEL, input.getIntOr("fuel", 0));
		this.entityData.set(CHARGE, input.getIntOr("charge", 0));
		this.entityData.set(ORIGIN, input.getStringOr("origin", ""));
		this.entityData.set(DESTINATION, input.getStringOr("destination", ""));
		this.entityData.set(OUTFIT, input.getIntOr("outfit", 0));
		this.entityData.set(CAPSULE, input.getBooleanOr("capsule", false));
		// Clearing first leaves slots missing from the save as empty stacks.
		this.contents.clear();
		ContainerHelper.loadAllItems(input, this.contents);
		this.refreshDimensions();
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// Capsules play the chute; otherwise rumble while burning and idle when not.
		controllers.add(new AnimationController<RocketEntity>("main", 6, state -> {
			var rocket = state.animatable();
			if (rocket.capsule()) return Motion.start(state, CHUTE);
			return Motion.play(state, rocket.burning() ? RUMBLE : IDLE, 6);
		}));
		controllers.add(new AnimationController<RocketEntity>("fuel", 8, state -> {
			var rocket = state.animatable();
			if (rocket.capsule()) return PlayState.STOP;
			// The fuel gauge compares fuel against the tank size the outfit gives for this tier.
			return Motion.play(state, RocketGauges.fuel(rocket.fuel(), rocket.outfit().tank(rocket.tier())), 8);
		}));
		controllers.add(new AnimationController<RocketEntity>("power", 8, state -> {
			return Motion.start(state, state.animatable().capsule() ? RocketGauges.CABIN_ON : RocketGauges.power(true));
		}));
		controllers.add(new AnimationController<RocketEntity>("engine", 4, state -> {
			var rocket = state.animatable();
			if (rocket.capsule()) return PlayState.STOP;
			return Motion.play(state, rocket.burning() ? RocketGauges.ENGINE_ON : RocketGauges.ENGINE_OFF, 4);
		}));
		controllers.add(new AnimationController<RocketEntity>("ring", 30, state -> {
			var rocket = state.animatable();
			// The ring animation runs only on an intact `DEEP_SPACE` rocket.
			if (rocket.tier() != RocketTier.DEEP_SPACE || rocket.capsule()) return PlayState.STOP;
			return Motion.start(state, RocketGauges.ring(true));
		}));
		// Six mount controllers are always registered; those at an index at or above the tier's
		// `mounts()` stop.
		for (int i = 0; i < 6; i++) {
			var index = i;
			controllers.add(new AnimationController<RocketEntity>("mount" + i, 0, state -> {
				var rocket = state.animatable();
				if (index >= rocket.tier().mounts() || rocket.capsule()) return PlayState.STOP;
				return Motion.start(state, RocketGauges.mount(index, rocket.outfit().at(index)));
			}));
		}
	}

	/**
	 * Burning covers any engine-on phase plus the last `IGNITION` ticks of the countdown. For
	 * example, with a 200-tick countdown and an `IGNITION` of 40, it burns from tick 160 on.
	 */
	public boolean burning() {
		if (this.capsule()) return false;
		var phase = this.phase();
		return phase.engineOn() || (phase == FlightPath.Phase.COUNTDOWN && this.phaseTicks >= FlightPath.Phase.COUNTDOWN.ticks() - FlightPath.IGNITION);
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}
}
