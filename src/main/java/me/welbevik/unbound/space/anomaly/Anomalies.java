/*
 * Runs the server-side anomaly work each tick. In the overworld it only notices the supernova
 * event. In the solar system it walks each living, non-spectator player, keeps a Pass keyed by the
 * UUID of the ship that player pilots, hands that Pass to the per-anomaly workers in a fixed
 * order, and then pushes a compact state payload to the pilot. Rewards go through notice, visit,
 * record and deed; each grants a progress key and pays items only when that grant returns true.
 * Time taken is summed across dimensions and read out by cost, and profiling adds per-part laps
 * and a trail of notes.
 */
package me.welbevik.unbound.space.anomaly;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.network.AnomalyActionPayload;
import me.welbevik.unbound.network.AnomalyCuePayload;
import me.welbevik.unbound.network.AnomalyStatePayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.scan.ScanMark;
import me.welbevik.unbound.space.scan.ScanSources;
import me.welbevik.unbound.space.ship.ShipKit;
import me.welbevik.unbound.space.ship.ShipStats;
import me.welbevik.unbound.space.ship.ShipUpkeep;
import me.welbevik.unbound.space.small.Wanderer;
import me.welbevik.unbound.space.stellar.CygnusWork;
import me.welbevik.unbound.space.stellar.StarPlace;
import me.welbevik.unbound.spectral.Analyst;
import me.welbevik.unbound.util.Buckets;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The anomaly director: notices, visits and data for anomalies, the per-ship pass state while a
 * ship is flown through the solar system, and the state sent to the pilot's client.
 */
public final class Anomalies {

	private Anomalies() {
	}

	/**
	 * Item counts paid out. NOTICE_REWARD is paid on a first notice, VISIT_REWARD on a first
	 * visit, DATA_REWARD per data sector and STUDY_REWARD once all of an anomaly's data is in.
	 */
	public static final int NOTICE_REWARD = 4;
	public static final int VISIT_REWARD = 12;
	public static final int DATA_REWARD = 1;
	public static final int STUDY_REWARD = 4;

	private static final String KEY = "anomaly.unbound.";

	/**
	 * Mutable per-ship state that the workers read and write during a pass; state() only reads it
	 * and sends it on. The sent* fields hold what the client last received, and they start at -1
	 * so the first state() call always differs and sends. nearest starts at Double.MAX_VALUE so
	 * any real distance counts as nearer.
	 */
	static final class Pass {
		boolean assist;
		@Nullable Vec3 entry;
		double nearest = Double.MAX_VALUE;
		double speedAtNearest;
		long assistStart;
		int plasma;
		long plasmaAt;
		long spaghettiAt;
		long strainAt;
		float heat;
		long scoopAt;
		long burnAt;
		boolean burnWarned;
		/**
		 * Long.MIN_VALUE / 2 is far in the past, yet tick minus it is still a large positive
		 * number without overflowing a long.
		 */
		long penroseAt = Long.MIN_VALUE / 2;
		int jetTicks;
		long jetBurnAt;
		long jetRode = Long.MIN_VALUE;
		boolean inWell;
		boolean wellStepped;
		Vec3 flingTo;
		Vec3 flingHeading;
		long flingAt;
		int surfNext;
		long surfStart;
		long safeUntil;
		long wormStart;
		@Nullable Vec3 wormExit;
		@Nullable StarPlace wormStar;
		long wormSeed;
		float wormYaw;
		float wormPitch;
		int wormIndex;
		boolean wormBubble;
		boolean wormMissNoted;
		boolean wormAlt;
		boolean cloudIn;
		boolean cloudClean;
		long cloudHitAt;
		int cloudBite;
		int cloudLump = -1;
		int flags;
		long flagsAt;
		long ballastUntil;
		float sentHeat = -1f;
		int sentPlasma = -1;
		float sentFeed = -1f;
		int sentFlags = -1;
		long sentAt;
		/**
		 * The game tick at which this pass was last touched. The sweep in work drops passes unseen
		 * for more than 200 ticks.
		 */
		long seen;
	}

	/**
	 * Keyed by ship UUID, not player, so forget(player) leaves these entries to the sweep.
	 */
	private static final Map<UUID, Pass> PASSES = new HashMap<>();

	/** How much the anomaly work has cost, summed over every tick since the last read. */
	private static long spent;
	/**
	 * Number of overworld ticks since the last read; cost divides spent by it to get a mean per
	 * game tick.
	 */
	private static long counted;
	private static long peak;
	/**
	 * Time summed over every dimension since the last overworld call. At the next overworld call
	 * it holds one whole game tick's total, which feeds peak.
	 */
	private static long thisTick;

	/** Per-part timing of the work. It costs a clock read per part, so it is off until asked for. */
	public static boolean profile;

	/**
	 * Slot names for laps; index n is filled by lap(n) in work.
	 */
	private static final String[] LAPS = {"codex", "hole", "corona", "state", "events", "sweep"};
	private static final long[] laps = new long[LAPS.length];
	private static long lapMark;

	static {
		ScanSources.register(SpaceMap.SOLAR_SYSTEM, Anomalies::scan);
	}

	/**
	 * Charges the time since the previous lap, or since the reset in the player loop, to this slot
	 * and moves the mark. Each slot therefore gets the stretch of work just before the call.
	 */
	private static void lap(int slot) {
		if (profile) {
			long now = System.nanoTime();
			laps[slot] += now - lapMark;
			lapMark = now;
		}
	}

	/** Time spent giving items and granting progress, measured only while profiling. */
	private static long giveNs, grantNs;

	/** What this tick did, in order. */
	private static final StringBuilder notes = new StringBuilder();

	/**
	 * The length is checked before appending, so the trail can run a little past 400 characters
	 * but stops growing after that.
	 */
	static void note(String what) {
		if (profile && notes.length() < 400) notes.append(' ').append(what);
	}

	/**
	 * Prefix of map body ids that belong to anomalies; knows rejects any other id at once.
	 */
	private static final String MARK = "mark:anomaly:";

	public static void tick(ServerLevel level) {
		long mark = System.nanoTime();

		if (profile) {
			// CPU time as well as wall time.
			ThreadMXBean threads = ManagementFactory.getThreadMXBean();
			// -1 marks a JVM without thread CPU timing, and the log then prints -1 for cpu.
			long cpuMark = threads.isCurrentThreadCpuTimeSupported() ? threads.getCurrentThreadCpuTime() : -1;
			Arrays.fill(laps, 0);
			giveNs = grantNs = 0;
			notes.setLength(0);
			lapMark = mark;
			work(level);

			long wall = System.nanoTime() - mark;
			// Only ticks over one millisecond (1,000,000 ns) are logged, with lap and reward times
			// shown in microseconds.
			if (wall > 1_000_000) {
				long cpu = cpuMark < 0 ? -1 : threads.getCurrentThreadCpuTime() - cpuMark;
				var part = new StringBuilder();
				for (int i = 0; i < LAPS.length; i++) part.append(' ').append(LAPS[i]).append('=').append(laps[i] / 1000);
				ModCommon.LOGGER.debug("UI anomaly slow tick {} in {}: wall={} us, thread cpu={} us |{} | give={} grant={} |{}",
						level.getGameTime(),
						level.dimension().identifier().getPath(),
						wall / 1000,
						cpu < 0 ? -1 : cpu / 1000,
						part, giveNs / 1000, grantNs / 1000, notes);
			}
		} else work(level);
		// Measured after the profiling branch, so took includes the profiling and logging
		// overhead.
		long took = System.nanoTime() - mark;
		spent += took;
		thisTick += took;
		// The overworld call closes a game tick. thisTick - took is what all dimensions spent
		// since the previous overworld call; then thisTick restarts from the overworld's own time.
		if (Level.OVERWORLD.equals(level.dimension())) {
			peak = Math.max(peak, thisTick - took);
			thisTick = took;
			counted++;
		}
	}

	/** Drops what is kept for a player. */
	public static void forget(ServerPlayer player) {
		HoleDive.forget(player.getUUID());
		HoleClock.forget(player);
		MergerWork.forget(player);
		VisitorWork.forget(player);
	}

	/**
	 * The cost since the last read, as {mean, worst} in microseconds. Reading it clears it.
	 */
	public static double[] cost() {
		// Mean is spent / counted in microseconds. For example, 3,000,000 ns over 1000 ticks gives
		// 3.0. Worst is the largest whole-game-tick total seen. All three values are cleared, so
		// the next read covers a fresh window.
		double[] out = {counted == 0 ? 0 : spent / 1000.0 / counted, peak / 1000.0};
		spent = 0;
		counted = 0;
		peak = 0;
		return out;
	}

	private static void work(ServerLevel level) {
		if (Level.OVERWORLD.equals(level.dimension())) {
			// Every 40 ticks while the supernova event runs, each non-spectator overworld player
			// is noticed for it; notice pays only the first time.
			if (level.getGameTime() % 40 == 0 && Events.isActive(level, "supernova")) {
				for (ServerPlayer player : level.players()) {
					if (!player.isSpectator()) Anomalies.notice(player, Anomaly.SUPERNOVA);
				}
			}
			return;
		}
		if (!SpaceMap.SOLAR_SYSTEM.equals(level.dimension())) return;

		long tick = level.getGameTime();
		List<ServerPlayer> players = level.players();
		// With nobody in the solar system, passes are dropped every 200 ticks and the merger is
		// still mirrored every 20 ticks.
		if (players.isEmpty()) {
			if (!PASSES.isEmpty() && tick % 200 == 0) PASSES.clear();
			if (tick % 20 == 0) Merger.mirror(level, Merger.start(level), tick);
			return;
		}

		for (ServerPlayer player : players) {
			if (player.isSpectator() || !player.isAlive()) continue;
			if (profile) lapMark = System.nanoTime();

			// Adding the entity id staggers players over the second. For example, a player with id
			// 7 runs on ticks where tick % 20 == 13.
			if ((tick + player.getId()) % 20 == 0) {
				PlanetNineWork.codex(level, player);
				CoronaWork.codex(level, player);
				for (Anomaly anomaly : Anomaly.ALL) {
					if (anomaly.kind() == Anomaly.Kind.EVENT && anomaly.event() != null
							&& Events.isActive(level, anomaly.event())) Anomalies.notice(player, anomaly);
				}
			}

			// Passengers and players on foot are still noticed above, but only the pilot of a ship
			// gets a pass and the per-ship work.
			if (!(player.getVehicle() instanceof ShipEntity ship) || ship.pilot() != player) {
				lap(0);
				continue;
			}
			Pass pass = PASSES.computeIfAbsent(ship.getUUID(), id -> new Pass());
			pass.seen = tick;

			// The workers run in this order and share the same Pass, and state() runs last so it
			// sends what they set this tick.
			lap(0);
			PlanetNineWork.tick(level, ship, player, pass, tick);
			lap(1);
			CoronaWork.tick(level, ship, player, pass, tick);
			Wormhole.tick(level, ship, player, pass, tick);
			DarkCloudWork.tick(level, ship, player, pass, tick);
			lap(2);
			state(level, player, ship, pass, tick);
			lap(3);
		}

		// World-wide anomalies advance once per tick, after all players, whether or not anyone is
		// piloting.
		SolarStorm.tick(level, tick);
		Supernova.tick(level, tick);
		GammaBurst.tick(level, tick);
		Merger.tick(level, tick);
		VisitorWork.tick(level, tick);
		lap(4);

		// Every 100 ticks, passes unseen for more than 200 ticks are dropped, so an idle pass
		// lives at most about 300 ticks.
		if (tick % 100 == 0) {
			PASSES.values().removeIf(pass -> tick - pass.seen > 200);
			PlanetNineWork.forget(level, tick);
		}
		lap(5);
	}

	/**
	 * Sends the pilot the ship's anomaly state when it changed, and once a second while the ship
	 * is hot. Flags are refreshed once a second: bit 4 is a running ballast window, bit 8 an open
	 * wormhole nearby with matter on board.
	 */
	private static void state(ServerLevel level, ServerPlayer player, ShipEntity ship, Pass pass, long tick) {
		// feed defaults to the last value sent, or 0 before anything was sent, and is only
		// recomputed on a flag refresh.
		float feed = Math.max(0f, pass.sentFeed);
		// A refresh runs once 20 ticks have passed; ballast sets flagsAt to 0 so the next call
		// refreshes at once.
		if (tick - pass.flagsAt >= 20) {
			pass.flagsAt = tick;
			// 9,000,000 is a squared distance, meaning within 3000 blocks of Planet Nine.
			if (ship.position().distanceToSqr(PlanetNine.CENTER) < 9_000_000.0) {
				pass.flags = PlanetNineWork.flags(ship, player);
				feed = HoleFeed.share(level);
			} else pass.flags = 0;
			if (tick < pass.ballastUntil) pass.flags |= 4;
			var wormhole = Wormhole.open(level);
			if (wormhole != null && ship.position().distanceToSqr(Wormhole.mouth(wormhole)) < 9_000_000.0
					&& Wormhole.hasMatter(player)) pass.flags |= 8;
		}
		// A send happens when heat moves by 0.02, plasma or flags change, feed moves by 0.004,
		// heat drops to zero, or once a second while hot. All the sent* fields are then updated
		// together.
		if (Math.abs(pass.heat - pass.sentHeat) >= 0.02f || pass.plasma != pass.sentPlasma
				|| (pass.heat > 0f && tick - pass.sentAt >= 20 /* keepalive while hot */)
				|| (pass.heat == 0f && pass.sentHeat > 0f)
				|| Math.abs(feed - pass.sentFeed) >= 0.004f
				|| pass.flags != pass.sentFlags) {
			pass.sentHeat = pass.heat;
			pass.sentPlasma = pass.plasma;
			pass.sentFeed = feed;
			pass.sentFlags = pass.flags;
			pass.sentAt = tick;
			send(player, new AnomalyStatePayload(pass.heat, pass.plasma, feed, pass.flags));
		}
	}

	/**
	 * Returns 0 for a ship that has no pass.
	 */
	public static float heat(ShipEntity ship) {
		Pass pass = PASSES.get(ship.getUUID());
		return pass == null ? 0f : pass.heat;
	}

	/**
	 * Creates the pass if needed, so heat set on an untracked ship is kept until the sweep.
	 */
	public static void setHeat(ShipEntity ship, float heat) {
		PASSES.computeIfAbsent(ship.getUUID(), id -> new Pass()).heat = heat;
	}

	/**
	 * OBSERVE is accepted for any known anomaly in any dimension. PENROSE first tries the Cygnus
	 * handler anywhere, and falls through to the Planet Nine case below only when that returns
	 * false. Every other kind needs a known anomaly and a player in the solar system.
	 */
	public static void action(ServerPlayer player, AnomalyActionPayload payload) {
		Anomaly anomaly = Anomaly.byId(payload.anomaly());
		if (anomaly != null && payload.kind() == AnomalyActionPayload.Kind.OBSERVE) {
			SkySigns.observe(player, anomaly);
			return;
		}

		if (payload.kind() == AnomalyActionPayload.Kind.PENROSE
				&& player.level() instanceof ServerLevel level && CygnusWork.penrose(level, player)) return;

		if (anomaly == null || !(player.level() instanceof ServerLevel level)
				|| !SpaceMap.SOLAR_SYSTEM.equals(level.dimension())) return;

		switch (payload.kind()) {
			case NOTICE -> {
				Vec3 source = Anomalies.sight(level, anomaly);
				if (source == null) return;
				Vec3 toward = source.subtract(player.getEyePosition()).normalize();
				// The look direction must be within 6 degrees of the source, meaning a dot product
				// above cos 6° (about 0.9945).
				if (toward.dot(player.getViewVector(1f)) > Math.cos(Math.toRadians(6))) {
					Anomalies.notice(player, anomaly);
					Analyst.anomaly(player, anomaly.id());
				}
			}
			case PENROSE -> {
				// The ship-bound actions require the player to be the pilot of the ship they ride.
				if (anomaly == Anomaly.PLANET_NINE && player.getVehicle() instanceof ShipEntity ship && ship.pilot() == player) {
					PlanetNineWork.penrose(level, ship, player,
							PASSES.computeIfAbsent(ship.getUUID(), id -> new Pass()));
				}
			}
			case LENS -> {
				if (anomaly == Anomaly.PLANET_NINE && player.getVehicle() instanceof ShipEntity ship && ship.pilot() == player) {
					HoleLens.look(level, ship, player, payload.value());
				}
			}
			case DIVE_CATCH -> {
				if (anomaly == Anomaly.PLANET_NINE && player.getVehicle() instanceof ShipEntity ship && ship.pilot() == player) {
					HoleDive.aim(level, ship, player, payload.value());
				}
			}
			case WORM_BUBBLE -> {
				if (player.getVehicle() instanceof ShipEntity ship && ship.pilot() == player) {
					Wormhole.bubble(level, ship, player);
				} else ModCommon.LOGGER.debug("The wormhole bubble of {} was not accepted: not the pilot of a ship",
						player.getScoreboardName());
			}
			case WORM_EXIT -> {
				if (!(player.getVehicle() instanceof ShipEntity ship) || ship.pilot() != player) return;
				Wormhole.choose(ship, player, payload.value());
			}
			case CLOUD_CACHE -> { if (player.getVehicle() instanceof ShipEntity ship && ship.pilot() == player) DarkCloudWork.cache(level, ship, player); }
			default -> {}
		}
	}

	/** Where to look to notice an anomaly, or null if it cannot be noticed by looking. */
	static @Nullable Vec3 sight(Level level, Anomaly anomaly) {
		if (anomaly == Anomaly.PLANET_NINE) return PlanetNine.CENTER;
		return null;
	}

	/** A place on the galaxy map that a ship can jump to. */
	public record JumpPoint(Anomaly anomaly, Vec3 center, double size) {
		public SpaceMap.Body body() {
			return SpaceMap.mark("anomaly", center.x, center.y, center.z, size, anomaly.text("name"));
		}
	}

	/**
	 * The blind spot is listed in any dimension that reports one. The other points only exist in
	 * the solar system, and the wormhole, visitor, wanderer and supernova points appear only while
	 * each is open or running.
	 */
	public static List<JumpPoint> jumpPoints(Level level) {
		var result = new ArrayList<JumpPoint>();
		BlindSpots.Spot spot = BlindSpots.current(level);
		if (spot != null) result.add(new JumpPoint(Anomaly.BLIND_SPOT, spot.centre(), 210));
		if (!SpaceMap.SOLAR_SYSTEM.equals(level.dimension())) return result;

		result.add(new JumpPoint(Anomaly.PLANET_NINE, PlanetNine.CENTER, 600));
		Passes.Pass wormhole = Wormhole.open(level);
		if (wormhole != null) result.add(new JumpPoint(Anomaly.WORMHOLE, Wormhole.mouth(wormhole), 60));
		result.add(new JumpPoint(Anomaly.DARK_CLOUD, DarkCloud.CENTER, 480));
		Passes.Pass visitor = Visitor.open(level);
		if (visitor != null) result.add(new JumpPoint(Anomaly.VISITOR, Visitor.position(visitor, Passes.time(level)), 40));
		Passes.Pass wanderer = Wanderer.pass(level);
		if (wanderer != null) result.add(new JumpPoint(Anomaly.WANDERER, Wanderer.place(wanderer), 240));
		// Only while the supernova is running.
		if (Supernova.start(level) != null) result.add(new JumpPoint(Anomaly.SUPERNOVA, Supernova.CENTER, 600));
		return result;
	}

	/**
	 * Whether the player knows the anomaly behind a map mark: in creative, or once the anomaly has
	 * been noticed and marked.
	 */
	public static boolean knows(ServerPlayer player, SpaceMap.Body body) {
		if (!body.id().startsWith(MARK)) return false;

		// Visitor marks are matched by their own test first, because the visitor moves and its
		// mark may lag its position.
		if (Visitor.isMark(player.level(), body)) {
			var progress = ProgressManager.of(player);
			return player.isCreative() || progress.has(Anomaly.VISITOR.key())
					&& SkySigns.marked(progress, Anomaly.VISITOR, player.level());
		}

		var progress = ProgressManager.of(player);
		for (JumpPoint point : jumpPoints(player.level())) {
			// A moving visitor is matched much more loosely than a fixed point.
			double reach = point.anomaly() == Anomaly.VISITOR ? 800 * 800 : 4.0 * 4;
			if (point.center().distanceToSqr(body.center()) < reach && (player.isCreative()
					|| progress.has(point.anomaly().key())
					&& SkySigns.marked(progress, point.anomaly(), player.level()))) {
				return true;
			}
		}
		return false;
	}

	/** A light jump has unlimited range. */
	public static double jumpRange(Level level, Vec3 from, SpaceMap.Body body, double range) {
		// Returns the given range unchanged when the jump is not a light jump.
		return Supernova.lightJump(level, from, body) ? Double.MAX_VALUE : range;
	}

	/** The scan source for the solar system. */
	private static void scan(ServerLevel level, ServerPlayer player, Vec3 from, double range, Consumer<ScanMark> add) {
		PlanetNineWork.scan(level, player, from, add);
		CoronaWork.scan(level, player, from, add);
		WandererWork.scan(level, player, from, range, add);
	}

	/**
	 * Charges the fuel for a light jump. Returns null when the jump is not a light jump, false
	 * when the fuel does not cover it.
	 */
	public static @Nullable Boolean payJump(ShipEntity ship, SpaceMap.Body target) {
		// A null result tells the caller to handle the jump the usual way.
		if (!Supernova.lightJump(ship.level(), ship.position(), target)) return null;

		float cost = ShipStats.jumpCost(ship.form(), ship.form().jump());
		ShipKit kit = ship.kit();
		// The 0.001 slack keeps float rounding from denying a jump the fuel exactly covers.
		if (kit.fuel() + 0.001f < cost) {
			if (ship.pilot() instanceof ServerPlayer pilot) Notice.send(pilot, Notice.Kind.DENY,
					ShipUpkeep.message("no_jump_fuel", Buckets.of(cost)));
			return false;
		}
		kit.setFuel(kit.fuel() - cost);
		ship.syncKit(true);
		return true;
	}

	/** Records data from one sector of an anomaly, and the study once all data is collected. */
	static boolean record(ServerPlayer player, Anomaly anomaly, int sector) {
		// collected is the count before this sector. A false grant of the sector key, or data that
		// is already complete, ends the call with nothing paid.
		int collected = anomaly.collected(ProgressManager.of(player));
		if (collected >= anomaly.data() || !ProgressManager.grant(player, anomaly.key() + "/sector/" + sector)) return false;

		notice(player, anomaly);
		// Data keys are numbered from one. With 2 of 5 collected, this grants data key 3, and the
		// study follows only when that count reaches anomaly.data().
		ProgressManager.grant(player, anomaly.dataKey(collected + 1));
		give(player, ModItems.STARDUST.get(), DATA_REWARD);
		Vec3 p = player.position();
		send(player, AnomalyCuePayload.of(AnomalyCuePayload.Kind.DATA, anomaly.id(), p.x, p.y, p.z, collected + 1));
		if (collected + 1 >= anomaly.data() && ProgressManager.grant(player, anomaly.studiedKey())) {
			give(player, ModItems.STARDUST.get(), STUDY_REWARD);
			send(player, AnomalyCuePayload.of(AnomalyCuePayload.Kind.STUDY, anomaly.id(), p.x, p.y, p.z, collected + 1));
		}
		return true;
	}

	/** Which of sixteen sectors around the axis a point lies in: eight around it, doubled by the side of it. */
	static int sector(Vec3 centre, Vec3 where, Vec3 axis) {
		Vec3 delta = where.subtract(centre);
		Vec3 across = delta.subtract(axis.scale(delta.dot(axis)));
		Vec3 u = axis.cross(new Vec3(0, 0, 1));
		u = u.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : u.normalize();
		Vec3 v = axis.cross(u);
		int index = Math.floorMod((int) Math.floor((Math.atan2(across.dot(v), across.dot(u)) + Math.PI) / (Math.PI / 4)), 8);
		return index + (delta.dot(axis) >= 0 ? 0 : 8);
	}

	/**
	 * Only a call whose grant returns true pays and cues, so repeated calls are harmless.
	 */
	public static void notice(ServerPlayer player, Anomaly anomaly) {
		if (!ProgressManager.grant(player, anomaly.key())) return;
		give(player, ModItems.STARDUST.get(), NOTICE_REWARD);
		Vec3 p = player.position();
		send(player, AnomalyCuePayload.of(AnomalyCuePayload.Kind.NOTICE, anomaly.id(), p.x, p.y, p.z, 0));
		ModCommon.LOGGER.debug("{} noticed the anomaly {}", player.getScoreboardName(), anomaly.id());
	}

	public static void visit(ServerPlayer player, Anomaly anomaly) {
		visit(player, anomaly, ModItems.STARDUST.get());
	}

	/**
	 * Notices first, so a visited anomaly is always noticed as well. payment is the item paid
	 * VISIT_REWARD times.
	 */
	public static void visit(ServerPlayer player, Anomaly anomaly, Item payment) {
		notice(player, anomaly);
		long mark = profile ? System.nanoTime() : 0;
		boolean moved = ProgressManager.grant(player, anomaly.visitedKey());
		if (profile) grantNs += System.nanoTime() - mark;
		if (!moved) return;
		note("grant:visited");
		give(player, payment, VISIT_REWARD);
		Vec3 p = player.position();
		send(player, AnomalyCuePayload.of(AnomalyCuePayload.Kind.VISIT, anomaly.id(), p.x, p.y, p.z, 0));
		ModCommon.LOGGER.debug("{} visited the anomaly {}", player.getScoreboardName(), anomaly.id());
	}

	/** Records a deed, pays for it and sends its cue. */
	static boolean deedCue(ServerPlayer player, Anomaly anomaly, String deed, int payment) {
		if (!deed(player, anomaly, deed)) return false;

		give(player, ModItems.STARDUST.get(), payment);
		Vec3 p = player.position();
		send(player, new AnomalyCuePayload(AnomalyCuePayload.Kind.DEED, anomaly.id(), p.x, p.y, p.z, payment, 0f, 0f,
				anomaly.deeds().indexOf(deed), ItemStack.EMPTY));
		return true;
	}

	/** Records a deed without paying for it or sending a cue. */
	static boolean deed(ServerPlayer player, Anomaly anomaly, String deed) {
		notice(player, anomaly);
		long mark = profile ? System.nanoTime() : 0;
		boolean moved = ProgressManager.grant(player, anomaly.deedKey(deed));
		if (profile) {
			grantNs += System.nanoTime() - mark;
			if (moved) note("grant:" + deed);
		}
		return moved;
	}

	/** Skips entirely when nothing is due. */
	static void give(ServerPlayer player, Item item, int amount) {
		if (amount <= 0) return;
		long mark = profile ? System.nanoTime() : 0;
		player.getInventory().placeItemBackInInventory(new ItemStack(item, amount), Prediction.SERVER_ONLY);
		if (profile) {
			giveNs += System.nanoTime() - mark;
			note("give:" + BuiltInRegistries.ITEM.getKey(item).getPath() + "x" + amount);
		}
	}

	static void send(ServerPlayer player, CustomPacketPayload packet) {
		Services.NETWORK.sendIfAccepted(player, packet);
	}

	/** Sends a cue to every player within range of it. */
	static void cue(ServerLevel level, AnomalyCuePayload cue, double range) {
		for (ServerPlayer player : level.players()) {
			if (player.distanceToSqr(cue.x(), cue.y(), cue.z()) < range * range) send(player, cue);
		}
	}

	/** Starts a ballast window for the ship unless one is already running. */
	static boolean ballast(ShipEntity ship, long tick, int ticks) {
		Pass pass = PASSES.computeIfAbsent(ship.getUUID(), id -> new Pass());
		if (tick < pass.ballastUntil) return false;
		pass.ballastUntil = tick + ticks;
		// Makes the next state refresh its flags at once.
		pass.flagsAt = 0;
		pass.seen = tick;
		return true;
	}

	static @Nullable Pass pass(ShipEntity ship) {
		return PASSES.get(ship.getUUID());
	}

	/**
	 * Cues at the ship's mid-height to players within 128 blocks, with 1 for the engine case and 0
	 * otherwise.
	 */
	static void cueEnergy(ServerLevel level, ShipEntity ship, boolean engine) {
		Vec3 p = ship.position().add(0, ship.getBbHeight() * 0.5, 0);
		cue(level, AnomalyCuePayload.of(AnomalyCuePayload.Kind.ENERGY, Anomaly.PLANET_NINE.id(),
				p.x, p.y, p.z, engine ? 1f : 0f), 128);
	}

	/** A translated anomaly message; the key is {@code anomaly.unbound.msg.<id>}. */
	public static Component message(String id, Object... args) {
		return Component.translatable(KEY + "msg." + id, args);
	}
}
