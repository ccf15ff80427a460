package me.welbevik.unbound.space.station.order;

import com.mojang.math.Transformation;

import java.util.UUID;
import java.util.function.Supplier;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.mixin.DisplayAccessor;
import me.welbevik.unbound.network.ConvoyPointPayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModEntities;
import me.welbevik.unbound.registry.ModOrbital;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.combat.Raiders;
import me.welbevik.unbound.space.station.Station;
import me.welbevik.unbound.space.station.Stations;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * One hauler of a convoy, marching from the departure point along its leg while its
 * owner escorts it. Raid waves are sent along the way and raiders can damage its hull.
 * Chunks under it are ticket-held so it keeps moving. Reaching the end completes the
 * order and the drone leaps away; losing the hull or its owner fails the order.
 */
public class ConvoyDrone extends Display.ItemDisplay {
	public static final float SIZE = 5.0f;
	/** Ground speed while escorted, blocks per tick. */
	private static final double PACE = 1.0;
	/** Farther than this from its owner's ship the drone makes no progress. */
	public static final double NEAR = 160.0;
	/** The same range while a wave is being fought. */
	public static final double FIGHT_NEAR = 400.0;

	/** Beyond this distance the owner is sent the drone's position. */
	static final double POINT = 140.0;
	/** Ticks the owner may stay away after departing before the convoy is lost. */
	public static final int AWAY = 60 * 20;
	/** Starting hull; zero = lost with its cargo. */
	public static final float HULL = 120.0f;
	/** Distance of the departure point from the station center. */
	static final double MEET = 350.0;
	/** Height of the lane above the space's ceiling. */
	static final double LIFT = 70.0;
	/** Leap duration (ticks) before the drone is gone for good. */
	public static final int LEAP = 30;

	/**
	 * Synced as a byte in DATA_STAGE; the position payload uses the same numbers for the first
	 * four.
	 */
	public static final int WAIT = 0;
	public static final int MOVE = 1;
	public static final int FIGHT = 2;
	public static final int HOLD = 3;
	public static final int JUMP = 4;

	private static final EntityDataAccessor<Float> DATA_HULL =
			SynchedEntityData.defineId(ConvoyDrone.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Integer> DATA_OWNER =
			SynchedEntityData.defineId(ConvoyDrone.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Byte> DATA_STAGE =
			SynchedEntityData.defineId(ConvoyDrone.class, EntityDataSerializers.BYTE);
	private static final EntityDataAccessor<Byte> DATA_WAVES =
			SynchedEntityData.defineId(ConvoyDrone.class, EntityDataSerializers.BYTE);
	private static final EntityDataAccessor<Integer> DATA_LEFT =
			SynchedEntityData.defineId(ConvoyDrone.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> DATA_AWAY =
			SynchedEntityData.defineId(ConvoyDrone.class, EntityDataSerializers.INT);

	private @Nullable UUID owner;
	private String station = "";
	private Vec3 start = Vec3.ZERO;
	private Vec3 dir = new Vec3(1, 0, 0);
	private double length;
	private double travelled;
	private double pace;
	private float hull = HULL;
	private int total;
	private int ships;
	private int repelled;
	/**
	 * -1 means no wave is being fought.
	 */
	private long waveAt = -1;
	private long retryAt;
	private int away;
	private boolean departed;
	private int leap;
	private boolean over;
	private long ticketed = Long.MIN_VALUE;

	public ConvoyDrone(final EntityType<?> type, final Level level) {
		super(type, level);
	}

	@Override
	protected void defineSynchedData(final SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		// 1 means a full hull.
		builder.define(DATA_HULL, 1f);
		builder.define(DATA_OWNER, -1);
		builder.define(DATA_STAGE, (byte) 0);
		builder.define(DATA_WAVES, (byte) 0);
		builder.define(DATA_LEFT, 0);
		builder.define(DATA_AWAY, 0);
	}

	/** The leg a convoy marches. */
	public record Leg(Vec3 start, Vec3 dir, double length) {}

	/** Station-surface ceiling of a space. */
	private static double ceiling(final ResourceKey<Level> space) {
		return SpaceMap.SOLAR_SYSTEM.equals(space) ? 192.0 : 128.0;
	}

	/**
	 * A seeded departure leg: the first six bearings stay within 100 degrees of the side
	 * facing away from the home body, the rest may point anywhere. The first leg clear of
	 * every body and station wins, else the one with the most room.
	 */
	static Leg leg(final Station station, final long seed, final OrderCatalog.Numbers numbers) {
		final SpaceMap.Body body = SpaceMap.byId(station.home());
		// With no home body the bearing base is +x.
		final Vec3 outward = body == null ? new Vec3(1, 0, 0) : station.center().subtract(body.center());
		final double base = Math.atan2(outward.z, outward.x);
		// The seed picks a reach in [near, far], e.g. near 1000, far 1500: 1000 plus 0..500; if
		// far is not above near it is near or near + 1.
		final double reach = numbers.near() + (seed >>> 30) % (Math.max(1, numbers.far() - numbers.near()) + 1);
		final double height = ceiling(station.space()) + LIFT;
		Leg best = null;
		double most = -Double.MAX_VALUE;
		for (int attempt = 0; attempt < 12; attempt++) {
			final boolean clear = attempt < 6;
			// Sixteen seed bits, shifted by attempt, map to [-0.5, 0.5]; times 200 degrees that is
			// within 100 degrees of outward for attempts 0-5, and anywhere for attempts 6-11.
			final double angle = base
					+ ((((seed >>> 12) + attempt * 40503L) & 0xffffL) / 65535.0 - 0.5) * Math.toRadians(clear ? 200.0 : 360.0);
			final Vec3 dir = new Vec3(Math.cos(angle), 0, Math.sin(angle));
			final Vec3 spot = new Vec3(
					Math.round(station.center().x + dir.x * MEET), height, Math.round(station.center().z + dir.z * MEET));
			final double room = room(station, spot, dir, reach);
			final Leg candidate = new Leg(spot, dir, reach);
			if (room > 0) return candidate; // clear of every body and station along the whole lane
			if (room > most) {
				most = room;
				best = candidate;
			}
		}
		// No lane was fully clear: the one with the greatest least clearance.
		return best;
	}

	/** Least clearance along the lane to any body (past its radius) or other station. */
	private static double room(final Station station, final Vec3 spot, final Vec3 dir, final double reach) {
		double most = Double.MAX_VALUE;
		// The lane is sampled every 150 blocks, so clearance is only checked at those points.
		for (double along = 0; along <= reach + 1; along += 150) {
			final Vec3 at = spot.add(dir.scale(along));
			for (final SpaceMap.Body body : SpaceMap.bodies(station.space())) {
				// Bodies need 300 blocks past their radius and other stations 500 from their
				// center; a negative result means the lane comes too close.
				most = Math.min(most, at.distanceTo(body.center()) - body.radius() - 300.0);
			}
			for (final Station other : Stations.in(station.space())) {
				if (!other.id().equals(station.id())) most = Math.min(most, at.distanceTo(other.center()) - 500.0);
			}
		}
		return most;
	}

	/**
	 * Finds only a live drone in the player's current level; the first match wins.
	 */
	public static @Nullable ConvoyDrone of(final ServerPlayer player) {
		final UUID id = player.getUUID();
		for (final Entity entity : player.level().getEntities(
				ModEntities.CONVOY_DRONE.get(), drone -> drone.isAlive() && id.equals(drone.owner))) {
			return (ConvoyDrone) entity;
		}
		return null;
	}

	/** Spawns the player's drone at the offer's departure point if they pilot a ship near it. */
	static void attend(final ServerLevel level, final ServerPlayer player, final StationOrders.Offer offer) {
		final Vec3 target = offer.target();
		// Only the pilot of a ship, within 500 blocks of a ticking departure point, gets a drone,
		// and never a second one.
		if (target == null || !(player.getVehicle() instanceof final ShipEntity ship) || ship.pilot() != player) return;
		if (player.position().distanceTo(target) > 500.0) return;
		if (!level.isPositionEntityTicking(BlockPos.containing(target))) return;
		if (of(player) != null) return;
		final Vec3 dir2d = new Vec3(target.x - offer.station().center().x, 0, target.z - offer.station().center().z);
		final Supplier<?> box = ModOrbital.GOODS.get("cargo_drone");
		if (box == null) return;
		final ConvoyDrone drone = new ConvoyDrone(ModEntities.CONVOY_DRONE.get(), level);
		final CompoundTag tag = new CompoundTag();
		tag.putString("item_display", "fixed");
		// Display mode is set through the save-data reader.
		drone.readAdditionalSaveData(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag));
		drone.getSlot(0).set(new ItemStack((ItemLike) box.get()));
		final DisplayAccessor display = (DisplayAccessor) drone;
		display.unbound$setTransformation(new Transformation(null, null, new Vector3f(10f), null));
		display.unbound$setViewRange(6f);
		display.unbound$setPosRotInterpolationDuration(3);
		drone.owner = player.getUUID();
		drone.station = offer.station().id();
		drone.start = target;
		// Falls back to +x when the departure point is within a block horizontally of the station
		// center.
		drone.dir = dir2d.lengthSqr() < 1 ? new Vec3(1, 0, 0) : dir2d.normalize();
		// A lane is never shorter than 600 blocks.
		drone.length = Math.max(600.0, offer.distance());
		// Clamped to 7 because the total is packed into three bits of DATA_WAVES.
		drone.total = Mth.clamp(offer.count(), 0, 7);
		drone.ships = Math.max(1, offer.numbers().count());
		// Entity id of the owner for clients; -1 means none.
		drone.entityData.set(DATA_OWNER, player.getId());
		drone.snapTo(target.x, target.y, target.z, yaw(drone.dir), 0f);
		// departed is still false, so this syncs stage WAIT.
		drone.sync(false, false); // stage WAIT until the captain departs
		level.addFreshEntity(drone);
	}

	/** Removes the player's drone without completing or failing the order. */
	static void recall(final ServerPlayer player) {
		final ConvoyDrone drone = of(player);
		if (drone != null) {
			// Marked over first so onRemoval stays silent.
			drone.over = true;
			drone.discard();
		}
	}

	private static float yaw(final Vec3 dir) {
		// Converts the bearing to degrees; +z gives yaw 0.
		return (float) (net.minecraft.util.Mth.atan2(-dir.x, dir.z) * 57.295776f);
	}

	@Override
	public void tick() {
		super.tick();
		if (!(level() instanceof final ServerLevel level) || over) return;
		final ServerPlayer player = owner == null ? null : level.getServer().getPlayerList().getPlayer(owner);
		// The leap runs before the order lookup, so a drone that has already completed keeps
		// leaping whatever the owner or order state.
		if (leap > 0) {
			leap(level);
			return;
		}
		final OrderLog.Taken taken =
				player == null ? null : StationOrders.log(player).find(station, OrderCatalog.Kind.CONVOY.id());
		if (player == null || taken == null || taken.state() != 0) {
			over = true; // owner offline or the order no longer running: the drone leaves
			discard();
			return;
		}
		final long now = level.getGameTime();
		hold(level, now);
		boolean fighting = waveAt >= 0;
		// While a wave is fought the owner may range farther and still count as escorting.
		final boolean boarded = player.level() == level && player.getVehicle() instanceof final ShipEntity ship
				&& ship.pilot() == player
				&& ship.position().distanceTo(position()) <= (fighting ? FIGHT_NEAR : NEAR);
		// A wave counts as repelled once no raider is left that has the drone marked.
		if (fighting && now % 20 == 0 && now - waveAt > 100 && threats(level) == 0) {
			repelled++;
			waveAt = -1;
			fighting = false;
		}
		// Wave k is due once travelled reaches length*(k+1)/(total+1), e.g. total 3 over 1200
		// blocks: at 300, 600 and 900; a total of 0 sends none.
		if (!fighting && repelled < total && boarded && now >= retryAt
				&& travelled >= length * (repelled + 1.0) / (total + 1.0)) {
			// Waves grow by one ship each and the last has the full count, e.g. ships 4, total 3:
			// 2, then 3, then 4.
			final int sent = Raiders.wave(level, this, player, Math.max(1, ships - (total - 1 - repelled)));
			if (sent > 0) {
				waveAt = now;
				fighting = true;
			} else {
				// Nothing spawned, so try again in 100 ticks rather than every tick.
				retryAt = now + 5 * 20;
			}
		}
		if (boarded) {
			departed = true;
			away = 0;
		} else if (departed && ++away > AWAY) {
			lost(level, player, "convoy_left");
			return;
		}
		// Once a second; status 0..3 follows WAIT, MOVE, FIGHT, HOLD and hull is sent as a 0..100
		// percent.
		if (now % 20 == 11 && player.level() == level && player.distanceToSqr(this) > POINT * POINT) {
			Services.NETWORK.sendToPlayer(player, new ConvoyPointPayload(
					(float) getX(), (float) getY(), (float) getZ(),
					(byte) (!departed ? 0 : boarded ? (fighting ? 2 : 1) : 3),
					(byte) Math.round(Mth.clamp(hull / HULL, 0f, 1f) * 100f)));
		}
		// Ease toward pace (or to a stop when unboarded), then march the lane.
		final double goal = !boarded ? 0 : fighting ? 0.5 : PACE;
		// Speeds up by at most 0.03 per tick and slows by at most 0.05, e.g. 0 to PACE takes about
		// 34 ticks and a full stop from PACE takes 20.
		pace += Mth.clamp(goal - pace, -0.05, 0.03);
		travelled = Math.min(length, travelled + pace);
		// Bobs up and down by up to 0.35 blocks.
		final Vec3 at = start.add(dir.scale(travelled)).add(0, Math.sin(now * 0.07) * 0.35, 0);
		setPos(at.x, at.y, at.z);
		if (travelled >= length) {
			// Arrived: the order completes and the drone leaps away.
			leap = 1;
			StationOrders.convoyDone(player, station);
		}
		sync(boarded, fighting);
	}

	@Override
	public void onRemoval(final RemovalReason reason) {
		super.onRemoval(reason);
		if (!over && level() instanceof ServerLevel) {
			// Removed without a verdict of its own; log it so a vanished convoy can be traced.
			ModCommon.LOGGER.debug("Convoy drone of {} gone: {} at {} after {} of {} blocks",
					owner, reason, blockPosition().toShortString(), (int) travelled, (int) length);
		}
	}

	/** Ticket the chunks around the drone when it changes chunk, else every 20 ticks. */
	private void hold(final ServerLevel level, final long now) {
		final long pack = chunkPosition().pack();
		// Refreshed every 20 ticks even within one chunk so the held area keeps being renewed;
		// ticketed starts at Long.MIN_VALUE so the first tick always tickets.
		if (pack != ticketed || now % 20 == 0) {
			ticketed = pack;
			level.getChunkSource().addTicketWithRadius(TicketType.ENDER_PEARL, chunkPosition(), 3);
		}
	}

	private void leap(final ServerLevel level) {
		// Starts from 1, so the leap runs 29 ticks (leap 2 to 30) before the drone is discarded.
		leap++;
		// Speeds up by 0.5 per tick up to 14; travelled is no longer capped at length.
		pace = Math.min(14.0, pace + 0.5);
		travelled += pace;
		final Vec3 at = start.add(dir.scale(travelled));
		setPos(at.x, at.y, at.z);
		hold(level, level.getGameTime());
		entityData.set(DATA_STAGE, (byte) JUMP);
		if (leap >= LEAP) {
			level.sendParticles(new BossParticle(BossParticle.Kind.SPARK, 0xEAFDFF, 4f), true, true,
					at.x, at.y, at.z, 1, 0, 0, 0, 0.0);
			level.sendParticles(new BossParticle(BossParticle.Kind.SPARK, 0x4FE3FF, 1.6f), true, true,
					at.x, at.y, at.z, 18, 2.0, 2.0, 2.0, 0.5);
			level.playSound(null, at.x, at.y, at.z, ModSounds.of("act.convoy.drone.jump"),
					SoundSource.NEUTRAL, 3f, 1.7f);
			over = true;
			discard();
		}
	}

	/** Live raiders nearby, not in mode 2 or 3, whose brain has the drone marked. */
	private int threats(final ServerLevel level) {
		// Searched within 640 blocks of the drone; modes 2 and 3 do not count.
		return level.getEntities(ModEntities.RAIDER.get(), getBoundingBox().inflate(640.0),
				entity -> entity.isAlive() && !entity.derelict() && entity.mode() != 2
						&& entity.mode() != 3 && entity.brain().marks(this)).size();
	}

	private void sync(final boolean boarded, final boolean fighting) {
		entityData.set(DATA_HULL, Mth.clamp(hull / HULL, 0f, 1f));
		entityData.set(DATA_STAGE, (byte) (!departed ? WAIT : !boarded ? HOLD : fighting ? FIGHT : MOVE));
		// Bits 0-2 hold repelled, bit 3 the fight flag, bits 4-6 the total, e.g. 2 repelled,
		// fighting, 3 total gives 2|8|48 = 58; the most is 127, so the byte never goes negative.
		entityData.set(DATA_WAVES, (byte) (Math.min(7, repelled)
				| (fighting ? 8 : 0) | (Math.min(7, total) << 4)));
		// Rounded up to 10 blocks so the value does not change every tick.
		entityData.set(DATA_LEFT, (int) Math.ceil((length - travelled) / 10.0) * 10);
		// Whole seconds left before the convoy is lost while the owner is away, e.g. away 200
		// ticks gives 50; 0 otherwise.
		entityData.set(DATA_AWAY, departed && !boarded ? Math.max(0, (AWAY - away) / 20) : 0);
	}

	/** A raider's hit on the hull; at zero hull the convoy is lost. */
	public void struck(final ServerLevel level, final float damage) {
		// Hits after a verdict or during the leap are ignored.
		if (over || leap > 0) return;
		hull -= damage;
		final Vec3 at = position();
		level.sendParticles(new BossParticle(BossParticle.Kind.SPARK, 0xFFC860, 1.1f), true, false,
				at.x, at.y, at.z, 3, 1.2, 1.2, 1.2, 0.25);
		entityData.set(DATA_HULL, Mth.clamp(hull / HULL, 0f, 1f));
		if (hull <= 0) {
			// Destroyed: the order fails.
			final ServerPlayer player = owner == null ? null : level.getServer().getPlayerList().getPlayer(owner);
			level.sendParticles(new BossParticle(BossParticle.Kind.SPARK, 0xFF9A3C, 2.4f), true, true,
					at.x, at.y, at.z, 26, 2.5, 2.5, 2.5, 0.45);
			level.sendParticles(new BossParticle(BossParticle.Kind.MOTE, 0x6A6E78, 2f), true, true,
					at.x, at.y, at.z, 16, 2.0, 2.0, 2.0, 0.12);
			level.playSound(null, at.x, at.y, at.z, ModSounds.of("act.convoy.drone.hit"),
					SoundSource.NEUTRAL, 3f, 0.8f);
			// With the owner offline the drone just leaves without failing the order.
			if (player != null) lost(level, player, "convoy_lost");
			else {
				over = true;
				discard();
			}
		}
	}

	private void lost(final ServerLevel level, final ServerPlayer player, final String reason) {
		// Set before discard so onRemoval does not log this as an unexplained removal.
		over = true;
		StationOrders.convoyLost(player, station, reason);
		discard();
	}

	// --- Client-side reads (synced) ---

	/** 1 full .. 0 gone. */
	public float hullShare() {
		return entityData.get(DATA_HULL);
	}

	/** Entity id of the owner. */
	public int ownerId() {
		return entityData.get(DATA_OWNER);
	}

	public int stage() {
		return entityData.get(DATA_STAGE);
	}

	/** Raid waves repelled so far on this lane. */
	public int wavesRepelled() {
		return entityData.get(DATA_WAVES) & 7;
	}

	/** A wave is currently being fought. */
	public boolean waveOn() {
		return (entityData.get(DATA_WAVES) & 8) != 0;
	}

	/** Planned waves of this lane. */
	public int wavesTotal() {
		return entityData.get(DATA_WAVES) >> 4 & 7;
	}

	public int left() {
		return entityData.get(DATA_LEFT);
	}

	public int awaySeconds() {
		return entityData.get(DATA_AWAY);
	}

}
