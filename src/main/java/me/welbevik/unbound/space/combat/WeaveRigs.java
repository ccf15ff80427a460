package me.welbevik.unbound.space.combat;

import com.google.common.collect.MapMaker;

import java.util.List;
import java.util.Map;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.network.WeaveRigPayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipCatalog;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.ship.ShipUpkeep;
import me.welbevik.unbound.util.Since;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The Far rigs.
 *
 * <p>Two modules: the {@code darning_rig} mends the hull on its own once the ship has not been
 * struck for a while, and the {@code twin_image} projects a decoy image beside the ship.
 *
 * <p>State is stored per ship rather than per module instance.
 */
public final class WeaveRigs {
	private WeaveRigs() {
	}

	/**
	 * Module kind names as returned by module.kind(); read() and kind() match against these.
	 */
	public static final String DARNING = "darning_rig";
	public static final String TWIN = "twin_image";

	public static final int TWIN_TARGET = -3;

	/**
	 * Progress ids granted to the pilot: DARNED after the first repair, TWINNED when the image is
	 * struck.
	 */
	public static final String DARNED = "far/darned";
	public static final String TWINNED = "far/twinned";

	/**
	 * Prefix for translation keys, e.g. KEY + "twin_rest" for the cooldown notice.
	 */
	private static final String KEY = "ship.unbound.rig.";

	/** How long the image takes to reach full offset, ticks. */
	public static final int SPLIT = 14;
	public static final int MELT = 12;

	/** The fitted rig values read from a ship's modules. */
	public record Rig(float mend, int every, int quiet, int ticks, int rest) {

		/** True when a darning rig is fitted. */
		public boolean darning() {
			return mend > 0f;
		}

		/**
		 * True when a twin image module is fitted.
		 */
		public boolean twin() {
			return ticks > 0;
		}
	}

	/**
	 * Shared empty rig. tick() and state() compare against it by reference, so read() must return
	 * this instance when nothing is fitted.
	 */
	private static final Rig NONE = new Rig(0, 0, 0, 0, 0);

	private static final class State {
		/** Game tick the ship was last struck. */
		long struckAt = Long.MIN_VALUE;
		/** Game tick the loom last repaired, seeding the cadence. */
		long mendAt = Long.MIN_VALUE;
		/** Game tick the current image snapped on, or {@link Long#MIN_VALUE} if no image. */
		long twinAt = Long.MIN_VALUE;
		/** Which way the duplicate sits off the wing. Alternates on every use. */
		int side = 1;
		/** Whether the first repair has already been rewarded. */
		boolean told;
	}

	/**
	 * Weak keys drop a ship's state once the ship is collected, and compare ships by identity.
	 */
	private static final Map<ShipEntity, State> STATES = new MapMaker().weakKeys().makeMap();

	/** Per-ship read of the module list, keyed on the list object so a refit re-reads it. */
	private static final Map<ShipEntity, Object[]> SEEN = new MapMaker().weakKeys().makeMap();

	/** True when {@code kind} is one this class performs. */
	public static boolean kind(String kind) {
		return DARNING.equals(kind) || TWIN.equals(kind);
	}

	/**
	 * The cached list is compared by reference, so only a new list object causes a re-read;
	 * changes made in place to the same list are not seen.
	 */
	public static Rig rig(ShipEntity ship) {
		List<String> ids = ship.kit().moduleIds();
		Object[] cached = SEEN.get(ship);
		if (cached == null || cached[0] != ids) {
			cached = new Object[]{ids, read(ids)};
			SEEN.put(ship, cached);
		}
		return (Rig) cached[1];
	}

	/**
	 * A later module of the same kind overwrites an earlier one, so the last fitted wins. Empty
	 * ids and ids with no catalogue entry are skipped.
	 */
	private static Rig read(List<String> ids) {
		float mend = 0, every = 0, quiet = 0;
		int ticks = 0, rest = 0;
		for (String id : ids) {
			ShipCatalog.Module module = id.isEmpty() ? null : ShipCatalog.module(id);
			if (module == null) {
				continue;
			}
			if (DARNING.equals(module.kind())) {
				mend = module.value("mend", 1f);
				every = module.value("every", 80f);
				quiet = module.value("quiet", 200f);
			} else if (TWIN.equals(module.kind())) {
				ticks = (int) module.value("ticks", 160f);
				rest = (int) module.value("rest", 1200f);
			}
		}
		// The cadence is floored at one tick. A darning rig with mend <= 0 reads as not fitted.
		return mend <= 0 && ticks <= 0 ? NONE : new Rig(mend, Math.max(1, (int) every), (int) quiet, ticks, rest);
	}

	// --- darning --------------------------------------------------------------------------------

	/** True if the ship's form belongs to the road the rigs work on. */
	private static boolean fits(ShipEntity ship) {
		// Both rigs are gated on the road looked up for the twin_image key.
		return ShipGuns.road("twin_image").equals(ship.form().road());
	}

	/** Records when a darning-rigged ship was last hit, so the loom waits for quiet. */
	public static void struck(ShipEntity ship) {
		if (!rig(ship).darning()) {
			return;
		}
		if (!(ship.level() instanceof ServerLevel level)) {
			return;
		}
		STATES.computeIfAbsent(ship, s -> new State()).struckAt = level.getGameTime();
	}

	public static void tick(ServerLevel level, ShipEntity ship, @Nullable Player pilot) {
		Rig rig = rig(ship);
		if (rig == NONE) {
			return;
		}
		// State may be null here; it is created only when a repair is due, or by twin() or
		// struck().
		State state = STATES.get(ship);
		long now = level.getGameTime();

		// Adding the entity id staggers ships so each is checked once every ten ticks, not all on
		// the same tick. The 0.01 margin stops a hull a float hair below full from being mended.
		if (rig.darning() && (now + ship.getId()) % 10 == 0
				&& fits(ship) && !ship.kit().wrecked() && ship.kit().assemblyTicks() <= 0
				&& ship.hull() < ship.form().hull() - 0.01f) {
			if (state == null) {
				state = new State();
				STATES.put(ship, state);
			}
			// Quiet needs to have lasted the whole of its time, not merely sit inside it.
			if (Since.passed(now, state.struckAt, rig.quiet()) && Since.passed(now, state.mendAt, rig.every())) {
				// Set before the repair so the next one waits a full every() ticks from now.
				state.mendAt = now;
				ship.setHull(ship.hull() + rig.mend());
				stitch(level, ship);
				// told keeps the grant to one per ship while its state is held.
				if (pilot instanceof ServerPlayer player && !state.told) {
					state.told = true;
					ProgressManager.grant(player, DARNED);
				}
			}
		}

		// Refresh the decoy every ten ticks while the image lasts.
		if (state != null && rig.twin() && Since.within(now, state.twinAt, rig.ticks())
				&& Since.elapsed(now, state.twinAt) % 10 == 5) {
			// Fires 5, 15, 25... ticks after snap-on, e.g. twinAt 1000 gives 1005, 1015. twin()
			// already places one at snap-on.
			Torpedoes.decoy(level, ship, image(ship, state, now), now);
		}
	}

	/** A thread being run through a damaged panel. */
	private static void stitch(ServerLevel level, ShipEntity ship) {
		double r = ship.form().width() * 0.4;
		double y = ship.form().height() * 0.5;
		level.sendParticles(new BossParticle(BossParticle.Kind.SILK, 0xE86AA0, 1f),
				ship.getX(), ship.getY() + y, ship.getZ(), 5, r, y * 0.5, r, 0.01);
		level.sendParticles(new BossParticle(BossParticle.Kind.MOTE, 0xFFD0E0, 0.9f),
				ship.getX(), ship.getY() + y, ship.getZ(), 2, r, y * 0.5, r, 0.01);
		level.playSound(null, ship.getX(), ship.getY(), ship.getZ(), ModSounds.of("act.rig.darn"),
				SoundSource.NEUTRAL, 0.5f, 1.5f);
		// A pair of shears working a seam.
		level.playSound(null, ship.getX(), ship.getY(), ship.getZ(),
				ModSounds.layer(SoundEvents.SHEEP_SHEAR), SoundSource.NEUTRAL, 0.2f, 1.9f);
	}

	// --- twinning -------------------------------------------------------------------------------

	/** Pilot action: snaps a duplicate image onto the wing. */
	public static void twin(ServerPlayer player) {
		if (!(player.getVehicle() instanceof ShipEntity ship) || ship.pilot() != player
				|| !(ship.level() instanceof ServerLevel level)) {
			return;
		}
		Rig rig = rig(ship);
		if (!rig.twin() || !fits(ship) || ship.landed() || ship.jumping() || !ShipUpkeep.flies(ship)
				|| ship.kit().wrecked()) {
			return;
		}
		State state = STATES.computeIfAbsent(ship, s -> new State());
		long now = level.getGameTime();
		// Rest counts from snap-on, so the image's own lifetime is part of the cooldown.
		if (!Since.passed(now, state.twinAt, rig.rest())) {
			// E.g. rest 1200, elapsed 1000: (200 + 19) / 20 = 10 seconds; elapsed 1190: 29 / 20 =
			// 1 rather than 0.
			long left = ((long) rig.rest() - Since.elapsed(now, state.twinAt) + 19) / 20; // Round up, or it reads "0s".
			Notice.send(player, Notice.Kind.DENY, Component.translatable(KEY + "twin_rest", left));
			return;
		}
		state.twinAt = now;
		// Flipped before the payload is built so clients get the new side. The first use lands on
		// side -1, since side starts at 1.
		state.side = -state.side;

		WeaveRigPayload cue = new WeaveRigPayload(ship.getId(), now, rig.ticks(), rig.rest(), state.side);
		for (ServerPlayer near : level.players()) {
			// 512-block radius, compared squared (262144, within int range).
			if (near.distanceToSqr(ship) < 512 * 512) {
				Services.NETWORK.sendToPlayer(near, cue);
			}
		}
		// Place the decoy where the image will sit once it has fully split off.
		Torpedoes.decoy(level, ship, image(ship, state, now + 14), now);

		level.playSound(null, ship.getX(), ship.getY(), ship.getZ(), ModSounds.of("act.rig.twin"),
				SoundSource.PLAYERS, 1.6f, 0.8f);
		level.playSound(null, ship.getX(), ship.getY(), ship.getZ(),
				ModSounds.layer(net.minecraft.sounds.SoundEvents.NOTE_BLOCK_HARP), SoundSource.PLAYERS, 1.2f, 0.75f);
		level.playSound(null, ship.getX(), ship.getY(), ship.getZ(),
				ModSounds.layer(net.minecraft.sounds.SoundEvents.NOTE_BLOCK_HARP), SoundSource.PLAYERS, 1.0f, 1.12f);
	}

	/**
	 * Where the image sits at {@code now}: an offset abeam of the ship rather than ahead of it, so
	 * it reads as a second ship.
	 */
	private static Vec3 image(ShipEntity ship, State state, long now) {
		return RaiderBrain.middle(ship).add(offset(ship, ship.getYRot(), Since.elapsed(now, state.twinAt), state.side));
	}

	/**
	 * Where the image sits {@code age} ticks after it snapped on, relative to the ship, with the
	 * ship pointed along {@code yaw}.
	 */
	public static Vec3 offset(ShipEntity ship, float yaw, float age, int side) {
		// At least 11 blocks out. E.g. width 2 gives 8.8, raised to 11; width 5 gives 16.
		double spread = Math.max(11.0, ship.form().width() * 2.4 + 4.0);
		double t = Mth.clamp(age / SPLIT, 0f, 1f);
		// Quadratic ease-out: t = 0.5 gives 0.75, so the image leaves fast and slows into place.
		double eased = 1.0 - (1.0 - t) * (1.0 - t); // Out of the hull, then settle.
		// Horizontal unit vector at right angles to the heading; side's sign picks the wing.
		Vec3 right = Vec3.directionFromRotation(0, yaw + 90);
		// A slow vertical bob, so the image does not sit perfectly still.
		double wander = Math.sin(age * 0.09) * 0.8;
		return right.scale(side * spread * eased).add(0, wander * eased, 0);
	}

	/** Whether the image is currently up. */
	public static boolean lures(ShipEntity ship) {
		State state = STATES.get(ship);
		return state != null && ship.level() instanceof ServerLevel level
				&& Since.within(level.getGameTime(), state.twinAt, rig(ship).ticks());
	}

	/** Offset from the ship to its image while {@link #lures} holds, otherwise zero. */
	public static Vec3 shift(ShipEntity ship) {
		State state = STATES.get(ship);
		if (state == null || !(ship.level() instanceof ServerLevel level)
				|| !Since.within(level.getGameTime(), state.twinAt, rig(ship).ticks())) {
			return Vec3.ZERO;
		}
		return offset(ship, ship.getYRot(), Since.elapsed(level.getGameTime(), state.twinAt), state.side);
	}

	/**
	 * Plays a hit on the image and rewards the pilot. Returns false when no image is up.
	 */
	public static boolean strike(ServerLevel level, ShipEntity ship) {
		State state = STATES.get(ship);
		long now = level.getGameTime();
		if (state == null || !Since.within(now, state.twinAt, rig(ship).ticks())) {
			return false;
		}
		Vec3 at = image(ship, state, now);
		double r = ship.form().width() * 0.3;
		level.sendParticles(new BossParticle(BossParticle.Kind.RING, 0x8FE8F0, 1.6f),
				at.x, at.y, at.z, 1, 0, 0, 0, 0);
		level.sendParticles(new BossParticle(BossParticle.Kind.SPARK, 0xD8FBFF, 1f),
				at.x, at.y, at.z, 6, r, r * 0.5, r, 0.05);
		level.playSound(null, at.x, at.y, at.z, ModSounds.of("act.rig.twin.hit"), SoundSource.NEUTRAL, 1.4f, 1.6f);
		if (ship.pilot() instanceof ServerPlayer player) {
			ProgressManager.grant(player, TWINNED);
		}
		return true;
	}

	// --- dev ------------------------------------------------------------------------------------

	/** Live state and what it reads as once the clocks are applied. */
	public static String state(ShipEntity ship) {
		State state = STATES.get(ship);
		Rig rig = rig(ship);
		if (rig == NONE || !(ship.level() instanceof ServerLevel level)) {
			return "none";
		}
		long now = level.getGameTime();
		return "darning=" + rig.darning() + " twin=" + rig.twin()
				+ " hull=" + ship.hull() + "/" + ship.form().hull()
				// Capped, so a ship that has never been hit does not print a huge number.
				+ " quiet=" + (state == null ? -1 : Math.min(99999, Since.elapsed(now, state.struckAt)))
				+ " lures=" + lures(ship)
				+ " rest=" + (state == null || Since.passed(now, state.twinAt, rig.rest()) ? 0
						: (long) rig.rest() - Since.elapsed(now, state.twinAt));
	}
}
