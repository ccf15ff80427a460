package me.welbevik.unbound.space.combat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModShips;
import me.welbevik.unbound.space.ShipCatalog;
import me.welbevik.unbound.space.ShipEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Ship-mounted weapons: reads the fitted modules into {@link Arms}, ticks reloads, the shield and
 * the flare charges, and fires the driver, lance, flak, torpedoes and flares.
 *
 * <p> The state clients see is published as bits in the kit's combat value, above its low
 * {@code SHIFT} bits.
 */
public final class ShipArsenal {
	/** Fuel per shot, scaled by the form's boost cost. */
	private static final float
			SLUG_COST = 2f,
			LANCE_COST = 1.2f,
			FLAK_COST = 1f;
	/** Ticks of being unhit before the shield starts drawing its charge back in. */
	private static final int QUIET = 60;
	/**
	 * Shield charge regained per tick once the quiet time has run out.
	 */
	private static final float REGEN = 0.2f;
	/** Blocks per tick a torpedo is taken to travel, for its flight time. */
	public static final double TORPEDO_SPEED = 4;
	/** Ticks between the shots of one salvo. */
	public static final int TORPEDO_GAP = 4;
	/** Blocks travelled per tick by a flak shell. */
	public static final double FLAK_SPEED = 6;
	/** Minimum ticks between two flare drops. */
	private static final int FLARE_GAP = 10;
	/** The salvo target id that means dropping flares instead. */
	public static final int FLARES_TARGET = -2;
	/**
	 * The kit's combat value keeps its own data in the low 6 bits; this class's bits sit above
	 * them, from bit 6 to bit 21.
	 */
	private static final int SHIFT = 6;

	/**
	 * Progress ids granted each time the matching weapon is used.
	 */
	public static final String DRIVER = "combat/driver",
			TORPEDO = "combat/torpedo",
			LANCE = "combat/lance",
			FLAK = "combat/flak",
			DECOYED = "combat/decoyed";
	/** Kind names of the lance, flak and flares modules. */
	public static final String LANCE_KIND = "lance", FLAK_KIND = "flak", FLARES_KIND = "flares";

	/** The weapons a ship's modules provide. {@code shield} is the full charge, {@code 0} for
	 * none; of each gun only the first one fitted counts, of shields the strongest. */
	public record Arms(@Nullable Heavy driver, @Nullable Heavy torpedo, float shield,
		@Nullable Heavy lance, @Nullable Heavy flak,
		/** Fitted flare charges and their recharge time in ticks; 0 for no flares. */
		int flares, int flareRecharge) {
		/**
		 * True when nothing is fitted; tick keeps no state for such ships.
		 */
		public boolean none() {
			return driver == null && torpedo == null && shield <= 0f
				&& lance == null && flak == null && flares <= 0;
		}

		/** Whether any gun fired by the trigger is fitted. */
		public boolean trigger() {
			// Torpedoes and flares are not fired by the trigger; they go through salvo instead.
			return driver != null || lance != null || flak != null;
		}
	}

	/**
	 * The shared result for a ship with no weapons fitted.
	 */
	private static final Arms NONE = new Arms(null, null, 0f, null, null, 0, 0);

	private ShipArsenal() {
	}

	/** One fitted gun's stats; {@code hard} is its hardpoint index, -1 outside the hardpoints. */
	public record Heavy(int hard, int tier, float damage, float range, int reload,
		/** Shots per round; 1 except for torpedoes. */
		int salvo,
		/** The burst's lethal radius in blocks (flak), 0 for the rest. */
		float radius) {
	}

	/** A torpedo due to land on its target at tick {@code due}. */
	private record Pending(int target, long due, float damage, java.util.UUID pilot) {
	}

	/** Per-ship combat state, kept in memory only. */
	private static final class State {
		/** The pilot holds the trigger; cleared when nobody pilots the ship. */
		boolean wanted;
		/**
		 * Ticks until each gun is ready again; 0 means ready.
		 */
		int driverWait, torpedoWait;
		/** The lance and the flak each reload on their own clock. */
		int lanceWait, flakWait;
		/** Torpedo packs at hand, re-counted on a beat from the ship's hold and the pilot's
		 * inventory. */
		int packs;
		/**
		 * Current shield charge, between 0 and the fitted full charge.
		 */
		float shield;
		/** Ticks left after a hit before the shield recharges again. */
		int quiet;
		/**
		 * Flare charges ready to drop.
		 */
		int flares;
		/** Ticks banked toward the next flare charge. */
		int flareClock;
		/** The tick of the last drop, to space drops by {@link #FLARE_GAP}. */
		long flaredAt = -100L;
		/** The torpedoes still in the air. */
		final List<Pending> pending = new ArrayList<>();
	}

	/**
	 * Weakly keyed, so a ship that is collected takes its state with it.
	 */
	private static final Map<ShipEntity, State> STATES = new WeakHashMap<>();
	/** The {@link Arms} last read per ship, with the module id list they came from; read again
	 * when the kit hands out a different list. */
	private static final Map<ShipEntity, Object[]> SEEN = new WeakHashMap<>();

	/**
	 * Cached per ship and read again only when the module list object changes.
	 */
	public static Arms arms(ShipEntity ship) {
		var moduleIds = ship.kit().moduleIds();
		// WeakHashMap is not thread-safe; the lock keeps the lookup and the replacement together.
		synchronized (SEEN) {
			Object[] seen = SEEN.get(ship);
			// Compared by identity, not contents, so only a different list object from the kit
			// triggers a new read.
			if (seen == null || seen[0] != moduleIds)
				SEEN.put(ship, seen = new Object[] { moduleIds, read(moduleIds) });
			return (Arms) seen[1];
		}
	}

	private static Arms read(java.util.List<String> moduleIds) {
		Heavy driver = null, torpedo = null, lance = null, flak = null;
		float shield = 0f;
		int flares = 0, flareRecharge = 0;
		for (int i = 0; i < moduleIds.size(); i++) {
			var id = moduleIds.get(i);
			// Empty ids mark empty slots; ids the catalogue does not know are skipped.
			var module = id.isEmpty() ? null : ShipCatalog.module(id);
			if (module == null)
				continue;
			// Slots from 7 on are the hardpoints.
			int hard = i >= 7 ? i - 7 : -1;
			// Modules are scanned in slot order, so the lowest slot of each gun kind wins.
			switch (module.kind()) {
				case "driver" -> {
					if (driver == null)
						driver = new Heavy(hard, module.tier(), module.value("damage", 16), module.value("range", 160),
							(int) module.value("reload", 30), 1, 0f);
				}
				case "torpedo" -> {
					if (torpedo == null)
						torpedo = new Heavy(hard, module.tier(), module.value("damage", 30), module.value("range", 200),
							(int) module.value("reload", 60), (int) module.value("salvo", 2), 0f);
				}
				case "lance" -> {
					if (lance == null)
						lance = new Heavy(hard, module.tier(), module.value("damage", 10), module.value("range", 120),
							(int) module.value("reload", 20), 1, 0f);
				}
				case "flak" -> {
					if (flak == null)
						flak = new Heavy(hard, module.tier(), module.value("damage", 6), module.value("range", 64),
							(int) module.value("reload", 20), 1, module.value("radius", 3));
				}
				case "flares" -> {
					// The module with the most charges wins, and its recharge comes with it; on a
					// tie the earlier slot is kept.
					if ((int) module.value("charges", 2) > flares) {
						flares = (int) module.value("charges", 2);
						flareRecharge = (int) module.value("recharge", 400);
					}
				}
				// Shields do not stack; only the strongest counts.
				case "shield" -> shield = Math.max(shield, module.value("shield", 30));
				default -> {
				}
			}
		}
		var arms = new Arms(driver, torpedo, shield, lance, flak, flares, flareRecharge);
		// A ship without weapons always gets the shared NONE.
		return arms.none() ? NONE : arms;
	}

	// flags

	/** The combat bits above the low {@code SHIFT} bits of the kit's combat value. */
	private static int flags(ShipEntity ship) {
		// A non-negative combat value keeps the shift free of sign bits.
		return ship.kit().combat() >> SHIFT;
	}

	public static boolean driverReady(ShipEntity ship) {
		return (flags(ship) & 1) != 0;
	}

	public static boolean torpedoReady(ShipEntity ship) {
		return (flags(ship) & 2) != 0;
	}

	/** Whether any torpedo packs are at hand. */
	public static boolean packs(ShipEntity ship) {
		return (flags(ship) & 4) != 0;
	}

	/** Torpedo packs at hand, capped at 7. */
	public static int packCount(ShipEntity ship) {
		return (flags(ship) >> 8) & 7;
	}

	/** Shield charge as published to clients: 0..1. */
	public static float shield(ShipEntity ship) {
		// Five bits at 3..7 hold 0..20 in steps of two. For example, a charge of 15 out of 30 is
		// published as round(5) * 2 = 10, which reads back as 0.5.
		return Math.min(20, flags(ship) >> 3 & 0x1F) / 20f;
	}

	/** Whether the lance has reloaded; {@link #flakReady} the same for the flak. */
	public static boolean lanceReady(ShipEntity ship) {
		return ((flags(ship) >> 11) & 1) != 0;
	}

	public static boolean flakReady(ShipEntity ship) {
		return ((flags(ship) >> 12) & 1) != 0;
	}

	/** Flare charges ready right now, capped at 7. */
	public static int flares(ShipEntity ship) {
		return (flags(ship) >> 13) & 7;
	}

	// the trigger

	/** Trigger pulled or released: {@code wanted} is the pilot's intent. Ignored on ships without
	 * a trigger-fired gun. */
	static void trigger(ShipEntity ship, boolean wanted) {
		if (!arms(ship).trigger())
			return;
		// The first pull creates the state, with a full shield and full flares.
		STATES.computeIfAbsent(ship, s -> fresh(s)).wanted = wanted;
	}

	/**
	 * New state starts with a full shield and every flare charge.
	 */
	private static State fresh(ShipEntity ship) {
		var state = new State();
		var arms = arms(ship);
		state.shield = arms.shield();
		state.flares = arms.flares();
		return state;
	}

	/** Per-tick update: recharges, reloads, due torpedoes, trigger fire and the published combat
	 * bits. A ship without any weapons keeps no state at all. */
	static void tick(ServerLevel level, ShipEntity ship, @Nullable Player player) {
		var arms = arms(ship);
		var kit = ship.kit();
		var state = STATES.get(ship);
		if (arms.none()) {
			// This runs only once after the weapons are removed; after that the state is gone and
			// the bits are zero.
			if (state != null || kit.combat() >> SHIFT != 0) {
				// Dropping the state also drops any torpedoes still in the air for this ship.
				STATES.remove(ship);
				// Clears only the weapon bits; the low SHIFT bits belong to the kit and are kept.
				kit.setCombat(kit.combat() & ((1 << SHIFT) - 1));
			}
			return;
		}
		if (state == null)
			STATES.put(ship, state = fresh(ship));
		long time = level.getGameTime();
		// Clamp the charge to what is fitted, then recharge once the quiet time has run out.
		if (arms.shield() > 0f) {
			// Clamping handles a weaker shield being fitted while charged.
			state.shield = Math.min(state.shield, arms.shield());
			if (state.quiet > 0)
				state.quiet--;
			else if (state.shield < arms.shield())
				state.shield = Math.min(arms.shield(), state.shield + REGEN);
		}
		// Clamp the flare charges to what is fitted and recharge them one at a time.
		state.flares = Math.min(state.flares, arms.flares());
		// The clock only advances while a charge is missing. For example, with a recharge of 400,
		// each missing charge takes 400 ticks.
		if (state.flares < arms.flares() && ++state.flareClock >= arms.flareRecharge()) {
			state.flareClock = 0;
			state.flares++;
		}
		if (!state.pending.isEmpty()) {
			// Walk backwards so removals keep the indices valid.
			for (int i = state.pending.size() - 1; i >= 0; i--) {
				var shot = state.pending.get(i);
				if (time >= shot.due()) {
					state.pending.remove(i);
					land(level, ship, shot);
				}
			}
		}
		// Without a pilot the trigger counts as released, so the guns stop firing.
		if (player == null)
			state.wanted = false;
		if (state.driverWait > 0)
			state.driverWait--;
		if (state.torpedoWait > 0)
			state.torpedoWait--;
		if (state.lanceWait > 0)
			state.lanceWait--;
		if (state.flakWait > 0)
			state.flakWait--;
		// The fire methods cast the player, so only a ServerPlayer can set off the trigger.
		boolean trigger = player instanceof ServerPlayer && state.wanted
			&& me.welbevik.unbound.space.ship.ShipUpkeep.flies(ship) && !ship.landed() && !ship.jumping();
		if (arms.driver() != null && trigger && state.driverWait == 0
			&& me.welbevik.unbound.space.combat.ShipGuns.state(ship) != 2) {
			slug(level, ship, (ServerPlayer) player, arms.driver(), state, time);
		}
		// The lance and the flak fire only while the form's road is theirs.
		if (arms.lance() != null && trigger && state.lanceWait == 0 && me.welbevik.unbound.space.combat.ShipGuns.road("lance").equals(ship.form().road()))
			lance(level, ship, (ServerPlayer) player, arms.lance(), state, time);
		if (arms.flak() != null && trigger && state.flakWait == 0 && me.welbevik.unbound.space.combat.ShipGuns.road("flak").equals(ship.form().road()))
			flak(level, ship, (ServerPlayer) player, arms.flak(), state, time);
		// Recount the torpedo packs once a second.
		if (arms.torpedo() != null && ship.tickCount % 20 == 3)
			state.packs = player == null ? 0 : packs(ship, player);
		// The shield charge in steps of two, out of 20.
		int shield = arms.shield() > 0f ? Math.round(state.shield / arms.shield() * 10f) * 2 : 0;
		// Layout of the bits above SHIFT: 0 driver ready, 1 torpedo ready, 2 any packs, 3..7
		// shield (0..20), 8..10 pack count, 11 lance ready, 12 flak ready, 13..15 flares. The
		// readers above depend on these positions, so move both together.
		final int flags = (arms.driver() != null && state.driverWait == 0 ? 1 : 0)
			| (arms.torpedo() != null && state.torpedoWait == 0 ? 2 : 0)
			| (state.packs > 0 ? 4 : 0)
			| shield << 3
			// The pack count, clamped to three bits.
			| Math.min(7, state.packs) << 8
			| (arms.lance() != null && state.lanceWait == 0 ? 1 << 11 : 0)
			| (arms.flak() != null && state.flakWait == 0 ? 1 << 12 : 0)
			// The flare charges, clamped to three bits.
			| Math.min(7, state.flares) << 13;
		// The kit value is written only when the bits have changed, and its low SHIFT bits are
		// always kept.
		if (kit.combat() >> SHIFT != flags)
			kit.setCombat((kit.combat() & ((1 << SHIFT) - 1)) | flags << SHIFT);
	}

	/** Pays one shot's fuel, scaled by the form's boost cost; false when the tank cannot cover
	 * it. */
	private static boolean pay(ShipEntity ship, float base) {
		var kit = ship.kit();
		float cost = base * ship.form().extras().boostCost();
		// A cost of zero never blocks, so a form with no boost cost fires even on an empty tank.
		if (cost > 0f && kit.fuel() < cost)
			return false;
		kit.setFuel(kit.fuel() - cost);
		return true;
	}

	/** The tick the shooter saw, rewound by their latency, at most 6 ticks. */
	private static double seen(ServerPlayer shooter, long time) {
		// Latency is in milliseconds, and one tick is 50 ms. For example, 100 ms rewinds 1 + 2 = 3
		// ticks, and 300 ms would be 7 but is capped at 6.
		return time - Math.min(6, 1 + shooter.connection.latency() / 50.0);
	}

	private static void slug(ServerLevel level, ShipEntity ship, ServerPlayer shooter, Heavy driver, State state,
		long time) {
		if (!pay(ship, SLUG_COST))
			return;
		// The reload starts only after the fuel is paid. A shot that cannot be paid leaves the gun
		// ready, so it tries again next tick while the trigger is held.
		state.driverWait = driver.reload();
		Vec3 from = me.welbevik.unbound.space.combat.ShipGuns.aimFrom(ship, 1f);
		// The slug hits everything along its line, out to the module's range.
		var passed = me.welbevik.unbound.space.combat.ShipGuns.pierce(level, ship, from,
			shooter.getViewVector(1f), driver.range(), seen(shooter, time));
		for (var impact : passed)
			me.welbevik.unbound.space.combat.ShipGuns.strike(level, ship, shooter, impact, driver.damage(), true);
		// The tracer ends at the last impact.
		Vec3 tipped = passed.getLast().point();
		Raiders.cue(level, from, 260, me.welbevik.unbound.network.CombatCuePayload
			.at(me.welbevik.unbound.network.CombatCuePayload.Kind.DRIVER, ship.getId(),
				tipped, ship.form().engine() & 0xFFFFFF));
		level.playSound(null, ship.getX(), ship.getY(), ship.getZ(),
			me.welbevik.unbound.registry.ModSounds.of("act.weapon.slug"), SoundSource.NEUTRAL, 1.6f, 0.5f);
		level.playSound(null, ship.getX(), ship.getY(), ship.getZ(),
			me.welbevik.unbound.registry.ModSounds.layer(SoundEvents.ANVIL_LAND), SoundSource.NEUTRAL, 0.5f, 1.9f);
		ProgressManager.grant(shooter, DRIVER);
	}

	private static void lance(ServerLevel level, ShipEntity ship, ServerPlayer shooter, Heavy lance, State state,
		long time) {
		if (!pay(ship, LANCE_COST))
			return;
		state.lanceWait = lance.reload();
		Vec3 from = me.welbevik.unbound.space.combat.ShipGuns.aimFrom(ship, 1f);
		var impact = me.welbevik.unbound.space.combat.ShipGuns.trace(level, ship, from,
			shooter.getViewVector(1f), lance.range(), seen(shooter, time));
		me.welbevik.unbound.space.combat.ShipGuns.strike(level, ship, shooter, impact, lance.damage(), false, true);
		// Bit 24 marks a beam that stopped on an entity.
		Raiders.cue(level, from, 280, me.welbevik.unbound.network.CombatCuePayload
			.at(me.welbevik.unbound.network.CombatCuePayload.Kind.LANCE, ship.getId(), impact.point(),
				(ship.form().engine() & 0xFFFFFF) | (impact.entity() != null ? 1 << 24 : 0)));
		WeaponSounds.play(level, ship.position(), SoundSource.NEUTRAL, WeaponSounds.LANCE, 1.2f);
		if (impact.entity() != null)
			WeaponSounds.play(level, impact.point(), SoundSource.NEUTRAL, WeaponSounds.LANCE_HIT, 1.2f);
		ProgressManager.grant(shooter, LANCE);
	}

	private static void flak(ServerLevel level, ShipEntity ship, ServerPlayer shooter, Heavy flak, State state,
		long time) {
		if (!pay(ship, FLAK_COST))
			return;
		state.flakWait = flak.reload();
		Vec3 from = me.welbevik.unbound.space.combat.ShipGuns.aimFrom(ship, 1f);
		double seen = seen(shooter, time);
		var burst = me.welbevik.unbound.space.combat.ShipGuns.fuse(level, ship, from,
			shooter.getViewVector(1f), flak.range(), flak.radius(), seen);
		// The hit count also takes in torpedoes shot down, and is capped at 255 for the top byte.
		int hit = me.welbevik.unbound.space.combat.ShipGuns.blast(level, ship, shooter, burst, flak.radius(),
			flak.damage(), seen);
		// The burst also shoots down torpedoes near it.
		hit += Torpedoes.shoot(level, burst, flak.radius() + 1.5);
		// The top byte carries how many things the burst hit.
		Raiders.cue(level, from, 280, me.welbevik.unbound.network.CombatCuePayload
			.at(me.welbevik.unbound.network.CombatCuePayload.Kind.FLAK, ship.getId(), burst,
				(ship.form().engine() & 0xFFFFFF) | (Math.min(255, hit) << 24)));
		WeaponSounds.play(level, ship.position(), SoundSource.NEUTRAL, WeaponSounds.FLAK, 1.2f);
		ProgressManager.grant(shooter, FLAK);
	}

	/** Drops flares from the pilot's ship to decoy torpedoes, one charge at a time and at most
	 * once per {@link #FLARE_GAP} ticks. */
	public static void flares(ServerPlayer pilot) {
		// Only the seated pilot of a ship may drop flares.
		if (!(pilot.getVehicle() instanceof ShipEntity ship) || ship.pilot() != pilot
			|| !(pilot.level() instanceof ServerLevel level))
			return;
		if (arms(ship).flares() <= 0 || !me.welbevik.unbound.space.ship.ShipUpkeep.flies(ship) || ship.landed() || ship.jumping())
			return;
		var state = STATES.computeIfAbsent(ship, s -> fresh(s));
		long now = level.getGameTime();
		// flaredAt starts at -100, so the first drop is never held back by the gap.
		if (state.flares <= 0 || now - state.flaredAt < FLARE_GAP)
			return;
		state.flares--;
		state.flaredAt = now;
		// The decoy sits ten blocks behind the ship's middle and three above it.
		var at = RaiderBrain.middle(ship);
		// Only yaw is used, so "behind" stays horizontal whatever the pitch.
		var back = Vec3.directionFromRotation(0, ship.getYRot()).scale(10);
		int caught = Torpedoes.decoy(level, ship, at.subtract(back).add(0, 3, 0), now);
		Raiders.cue(level, at, 280, me.welbevik.unbound.network.CombatCuePayload
			.of(me.welbevik.unbound.network.CombatCuePayload.Kind.FLARES, ship.getId(), 0, caught));
		WeaponSounds.play(level, at, SoundSource.NEUTRAL, WeaponSounds.FLARES, 1.2f);
		if (caught > 0)
			ProgressManager.grant(pilot, DECOYED);
	}

	/**
	 * Fires a torpedo salvo at the entity with id {@code target}, or drops flares for
	 * {@link #FLARES_TARGET}. The target has to be a living raider, creature or monster within
	 * range and ahead of the pilot's view; each salvo uses up one pack.
	 */
	public static void salvo(ServerPlayer pilot, int target) {
		// Flares share this entry point, sent as target -2.
		if (target == FLARES_TARGET) {
			flares(pilot);
			return;
		}
		if (!(pilot.getVehicle() instanceof ShipEntity ship) || ship.pilot() != pilot
			|| !(pilot.level() instanceof ServerLevel level))
			return;
		var torpedo = arms(ship).torpedo();
		if (torpedo == null || !me.welbevik.unbound.space.ship.ShipUpkeep.flies(ship) || ship.landed() || ship.jumping())
			return;
		var state = STATES.computeIfAbsent(ship, s -> fresh(s));
		var entity = level.getEntity(target);
		// A reloading launcher is refused before any pack is touched.
		if (state.torpedoWait > 0 || entity == null || !entity.isAlive()
			|| !(entity instanceof RaiderEntity || entity instanceof LivingEntity
				&& (entity instanceof me.welbevik.unbound.creature.Creature || entity instanceof net.minecraft.world.entity.monster.Enemy)))
			return;
		long time = level.getGameTime();
		Vec3 from = me.welbevik.unbound.space.combat.ShipGuns.aimFrom(ship, 1f);
		// Raiders are aimed through at(time); other targets at half their height.
		var impact = entity instanceof RaiderEntity raider ? raider.at(time)
			: entity.position().add(0, entity.getBbHeight() * 0.5, 0);
		double distance = impact.distanceTo(from);
		// The lower bound also keeps the division by distance in the next check away from zero.
		if (distance > torpedo.range() || distance < 1.0)
			return;
		// The target must lie within about 37 degrees of the pilot's view (acos 0.8).
		if (impact.subtract(from).scale(1 / distance).dot(pilot.getViewVector(1f)) < 0.8)
			return;
		// A pack is used up only after every other check has passed. Packs in the hold are always
		// consumed; packs in the inventory are spared for creative players.
		if (!pack(ship, pilot, true)) {
			// No pack at hand: clear the published count.
			state.packs = 0;
			return;
		}
		// The torpedo reload starts only once a pack has been taken. Flight examples: 20 blocks
		// gives 5 ticks, raised to 14; 400 blocks gives 100, cut to 60.
		state.torpedoWait = torpedo.reload();
		// Flight time from the distance, clamped to 14..60 ticks.
		int flight = Mth.clamp((int) Math.ceil(distance / TORPEDO_SPEED), 14, 60);
		// The shots of one salvo land TORPEDO_GAP ticks apart.
		for (int i = 0; i < torpedo.salvo(); i++)
			state.pending.add(new Pending(target, time + flight + i * (long) TORPEDO_GAP,
				torpedo.damage(), pilot.getUUID()));
		// Salvo size in the low byte, flight time from bit 8 up. For example, 2 shots over 100
		// blocks give a flight of ceil(25) = 25 ticks, so 2 | 25 << 8 = 6402.
		Raiders.cue(level, from, 280, me.welbevik.unbound.network.CombatCuePayload
			.of(me.welbevik.unbound.network.CombatCuePayload.Kind.TORPEDO, ship.getId(), target,
				torpedo.salvo() | flight << 8));
		level.playSound(null, ship.getX(), ship.getY(), ship.getZ(),
			me.welbevik.unbound.registry.ModSounds.of("act.weapon.salvo"), SoundSource.NEUTRAL, 1.6f, 0.7f);
		ProgressManager.grant(pilot, TORPEDO);
	}

	/**
	 * Lands a due torpedo where its target is now. Skipped when the target is gone or the pilot
	 * is no longer online.
	 */
	private static void land(ServerLevel level, ShipEntity ship, Pending shot) {
		var entity = level.getEntity(shot.target());
		// The shot goes where the target is at landing time, so a living target is always struck.
		// If the pilot has logged off, the shot is lost.
		if (entity == null || !entity.isAlive() || !(level.getServer().getPlayerList().getPlayer(shot.pilot()) instanceof ServerPlayer shooter))
			return;
		Vec3 to = entity instanceof RaiderEntity raider ? raider.at(level.getGameTime())
			: entity.position().add(0, entity.getBbHeight() * 0.5, 0);
		me.welbevik.unbound.space.combat.ShipGuns.strike(level, ship, shooter,
			new me.welbevik.unbound.space.combat.ShipGuns.Impact(to, 0, entity, null, false), shot.damage(), true);
		level.playSound(null, to.x, to.y, to.z,
			me.welbevik.unbound.registry.ModSounds.of("act.weapon.torpedo.hit"), SoundSource.NEUTRAL, 2f, 1.2f);
	}

	// torpedo packs: the ship's hold first, then the pilot's inventory

	private static int packs(ShipEntity ship, Player shooter) {
		// Packs are counted from both the hold and the inventory, creative or not.
		var item = ModShips.part("torpedo_salvo");
		if (item == null)
			return 0;
		int n = 0;
		var hold = me.welbevik.unbound.space.ship.ShipRecords.hold(ship);
		for (int i = 0; i < hold.getContainerSize(); i++) {
			var stack = hold.getItem(i);
			n += stack.is(item) ? stack.getCount() : 0;
		}
		for (int i = 0; i < shooter.getInventory().getContainerSize(); i++) {
			var stack = shooter.getInventory().getItem(i);
			n += stack.is(item) ? stack.getCount() : 0;
		}
		return n;
	}

	/**
	 * With consume false this only checks for a pack. The hold is searched before the inventory.
	 */
	private static boolean pack(ShipEntity ship, Player shooter, boolean consume) {
		var item = ModShips.part("torpedo_salvo");
		if (item == null)
			return false;
		var hold = me.welbevik.unbound.space.ship.ShipRecords.hold(ship);
		for (int i = 0; i < hold.getContainerSize(); i++) {
			var stack = hold.getItem(i);
			if (stack.is(item)) {
				if (consume) {
					stack.shrink(1);
					hold.setChanged();
				}
				return true;
			}
		}
		for (int i = 0; i < shooter.getInventory().getContainerSize(); i++) {
			var stack = shooter.getInventory().getItem(i);
			if (stack.is(item)) {
				if (consume && !shooter.isCreative())
					stack.shrink(1);
				return true;
			}
		}
		return false;
	}

	// The shield: a charge that takes damage before the hull does.

	/**
	 * Eats as much of a hit as the charge allows and returns what is left for the hull.
	 */
	public static float absorb(ServerLevel level, ShipEntity ship, float damage) {
		var arms = arms(ship);
		// With no shield or no damage, the hit passes through whole and the quiet time is left as
		// it was.
		if (arms.shield() <= 0f || damage <= 0f)
			return damage;
		var state = STATES.computeIfAbsent(ship, s -> fresh(s));
		// Every hit restarts the quiet time, even one that lands on an empty shield.
		state.quiet = QUIET;
		if (state.shield <= 0f)
			return damage;
		// For example, a charge of 10 against a hit of 25 takes 10 and leaves 15 for the hull; the
		// empty charge then cues SHIELD_DOWN.
		float took = Math.min(state.shield, damage);
		state.shield -= took;
		// Cued at the middle of the hull.
		var at = ship.position().add(0, ship.getBbHeight() * 0.5, 0);
		// The remaining charge rides as permille of the full one.
		Raiders.cue(level, at, 180, me.welbevik.unbound.network.CombatCuePayload.of(state.shield <= 0f
			? me.welbevik.unbound.network.CombatCuePayload.Kind.SHIELD_DOWN
			: me.welbevik.unbound.network.CombatCuePayload.Kind.SHIELD_HIT,
			ship.getId(), 0, Math.round(state.shield / arms.shield() * 1000f)));
		level.playSound(null, at.x, at.y, at.z,
			state.shield <= 0f ? me.welbevik.unbound.registry.ModSounds.of("act.weapon.shield.down")
				: me.welbevik.unbound.registry.ModSounds.of("act.weapon.shield.hit"), SoundSource.NEUTRAL,
			state.shield <= 0f ? 1.2f : 0.9f, state.shield <= 0f ? 0.6f : 1.5f);
		return damage - took;
	}

	/** The flare charges and the recharge clock of a ship as one line. {@code full}: refill the
	 * charges to what is fitted first. */
	public static String flareState(ShipEntity ship, boolean full) {
		// May create state even for a ship without weapons; the next tick drops it again.
		var state = STATES.computeIfAbsent(ship, s -> fresh(s));
		var arms = arms(ship);
		if (full)
			state.flares = arms.flares();
		return "flares=" + state.flares + "/" + arms.flares() + " clock=" + state.flareClock
			+ "/" + arms.flareRecharge();
	}

	/** The ship's fitted weapons and combat state as one line. */
	public static String state(ShipEntity ship) {
		// With no state yet, the fitted full values are shown instead.
		var state = STATES.get(ship);
		var arms = arms(ship);
		return "driver=" + (arms.driver() != null) + " torpedo=" + (arms.torpedo() != null)
			+ " lance=" + (arms.lance() != null) + " flak=" + (arms.flak() != null)
			+ " flares=" + (state == null ? arms.flares() : state.flares) + "/" + arms.flares()
			+ " shield=" + (state == null ? arms.shield() : state.shield) + "/" + arms.shield()
			+ (state == null ? "" : " driverWait=" + state.driverWait + " torpedoWait="
			+ state.torpedoWait + " lanceWait=" + state.lanceWait + " flakWait=" + state.flakWait
			+ " packs=" + state.packs + " pending=" + state.pending.size());
	}
}
