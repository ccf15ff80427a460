package me.welbevik.unbound.client.observe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.client.gui.SkyNotes;
import me.welbevik.unbound.client.gui.Texts;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.network.ObservationPayload;
import me.welbevik.unbound.progress.VoidShards;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.sky.Rift;
import me.welbevik.unbound.sky.SkyFrame;
import me.welbevik.unbound.sky.SkyMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * The hunting game on top of the raw {@link Observation}: the drifting sparks, the seams
 * found near hidden rifts and dragged along to tear them open, the cracks to catch, and the
 * call that pulls every spark toward the nearest unfound rift.
 */
public final class RiftHunt implements Hunt {
	/** Threads alive at once. */
	static final int SPARKS = 110;
	private static final float SPARK_SPEED = 2.6F; // degrees a second at leisure
	/** How far from the aim an unfound rift is felt, in degrees. */
	static final float SENSE = 9.0F;
	private static final float SEAM_REACH = 3.4F; // degrees from a hidden rift at which its seam is found
	private static final float GRIP = 2.2F; // degrees to hold a seam point, smaller when zoomed in
	/** Crack lifetime in seconds. */
	static final float CRACK_SECONDS = 2.6F;
	private static final float CRACK_AIM = 4.5F; // sky degrees from the crack point
	/** How long a call stays heard. */
	static final float CALL_SECONDS = 8.0F;
	static final float OPENING = 1.8F;
	static final float SEAM_FADE = 0.7F;
	/** Seconds of fruitless searching before the hunt offers to answer for you. */
	private static final float STUCK_AFTER = 40.0F;
	/** Slips before the hunt offers to call for you. */
	private static final int SLIPS = 3;
	private static final float SPARK_LIFE = 45.0F; // seconds; a lost thread fades and is reborn
	private final Observation observation;
	private final RandomSource random = RandomSource.create();
	final List<Spark> sparks = new ArrayList<>();
	/** The seam you are holding, whichever it is. */
	public @Nullable Rift gripped;
	/** Whether a gripped seam is being dragged. */
	private boolean dragging;
	/** When the grip last slipped off a seam: -1 when nothing slipped. */
	long slipAt = -1L;
	/** The ends of the segment the grip slipped off. */
	final Vector3f slipFrom = new Vector3f();
	final Vector3f slipTo = new Vector3f();
	/** Rifts opened this session and when. */
	final Map<String, Long> openedAt = new HashMap<>();
	/** When each seam was found. */
	final Map<String, Long> seamAt = new HashMap<>();
	/** Segments torn recently, kept briefly for drawing. */
	final List<Tear> tears = new ArrayList<>();
	/** The live crack, if any. */
	@Nullable Crack crack;
	/** When you caught the last crack: -1 when none lately. */
	long caughtAt = -1L;
	/** Where the last crack broke. */
	final Vector3f caughtWhere = new Vector3f();
	/**
	 * When the next crack launches, in milliseconds; -1 when none is scheduled.
	 */
	private long crackDue = -1L;
	/** The slot of the last crack launched, shared across hunts. */
	private static long crackSlot = Long.MIN_VALUE;
	/** The rift your call is pulling toward. */
	@Nullable Rift called;
	long calledAt = -1L;
	/**
	 * Seconds of searching without progress; reset by finding, tearing, opening or calling.
	 */
	private float idle;
	/** Slips since the last progress. */
	private int slips;
	private float promptShown;
	/**
	 * Milliseconds of the last proximity pulse.
	 */
	private long lastPulse;
	private boolean held;
	/** The two lenses' signs, created on first use. */
	@Nullable VoidSigns signs;
	@Nullable WeaveSigns weave;

	/**
	 * One drifting thread. previous is its position a frame earlier, for drawing the trail.
	 */
	static final class Spark {
		final Vector3f direction = new Vector3f();
		final Vector3f previous = new Vector3f();
		@Nullable Rift target;
		float age;
		float curl; // radians a second, the arc it swims in
		float speed;
	}

	record Crack(long slot, long start, Vector3f direction) {
		float progress(long now) {
			// Fraction of the crack's life used: 0 at launch and 1 after 2.6 s, so 1300 ms in
			// gives 0.5. It is negative if now is before start.
			return (now - start) / 1000.0F / CRACK_SECONDS;
		}
	}

	record Tear(Rift rift, int segment, long start) {}

	RiftHunt(Observation observation) {
		this.observation = observation;

		for (int index = 0; index < SPARKS; index++) {
			Spark spark = new Spark();

			this.spawn(spark, true);
			this.sparks.add(spark);
		}
	}

	/** Rifts still open to hunt. */
	List<Rift> hidden() {
		List<Rift> out = new ArrayList<>();

		for (Rift rift : SkyMap.RIFTS) {
			if (this.observation.stage(rift) == Observation.Stage.OPEN) {
				out.add(rift);
			}
		}

		return out;
	}

	/**
	 * Null on an empty list; on a tie the first rift listed wins.
	 */
	private @Nullable Rift nearest(List<Rift> rifts, Vector3f point) {
		@Nullable Rift best = null;
		float distance = Float.MAX_VALUE;

		for (Rift rift : rifts) {
			float between = SkyFrame.between(rift.direction(), point);

			if (between < distance) {
				distance = between;
				best = rift;
			}
		}

		return best;
	}

	/** Whether the rift has been torn open. */
	boolean opened(Rift rift) {
		return this.observation.stage(rift) == Observation.Stage.DONE;
	}

	/** Whether the rift's seam has been found and is still to tear. */
	boolean seamShown(Rift rift) {
		return SkyNotes.found(rift) && this.observation.stage(rift) == Observation.Stage.OPEN;
	}

	/** The seam vertex the tear has reached, counted from whichever end it started. */
	int currentVertex(Rift rift) {
		int torn = SkyNotes.torn(rift);

		// Forward with 5 segments and 2 torn, the tear stands at vertex 2. Reversed, it stands at
		// vertex 5 - 2 = 3.
		return SkyNotes.reversed(rift) ? rift.segments() - torn : torn;
	}

	private int nextVertex(Rift rift) {
		// One step further in the tearing direction. This is -1 or segments() + 1 once the seam is
		// fully torn, which drag() rejects.
		return currentVertex(rift) + (SkyNotes.reversed(rift) ? -1 : 1);
	}

	/** Whether a segment is already torn, respecting the direction of tearing. */
	boolean torn(Rift rift, int vertex) {
		int torn = SkyNotes.torn(rift);

		// A segment is numbered by its lower vertex. With 5 segments and 2 torn, segments 0 and 1
		// are torn forward, and segments 3 and 4 reversed.
		return SkyNotes.reversed(rift) ? vertex >= rift.segments() - torn : vertex < torn;
	}

	/** Distances on the sky that should feel the same shrink and grow with the zoom. */
	private float scale() {
		// Zoom 4 gives a scale of 2, so the grip becomes 2.2 / 2 = 1.1 degrees.
		return (float) Math.sqrt(this.observation.zoom);
	}

	/** What it takes to hold a seam point, in the sky you see rather than the sky you hold. */
	private float grip() {
		return GRIP / this.scale();
	}

	/** How strongly the nearest unfound rift calls to you, for the pulse and the ambience. */
	float closeness() {
		Rift target = this.sensed();

		// 1 with the aim on the rift, 0 at SENSE / scale degrees or beyond. At zoom 1, a rift 4.5
		// degrees away gives 0.5.
		return target == null ? 0.0F : Mth.clamp(1.0F - SkyFrame.between(target.direction(), this.observation.aim()) / (SENSE / this.scale()), 0.0F, 1.0F);
	}

	// the nearest hidden rift whose seam is not found yet
	@Nullable Rift sensed() {
		List<Rift> open = new ArrayList<>();

		for (Rift rift : this.hidden()) {
			if (!SkyNotes.found(rift)) {
				open.add(rift);
			}
		}

		return this.nearest(open, this.observation.aim());
	}

	/** The opened rift the aim is holding right now, if it is reachable. */
	@Nullable Rift riftAtAim() {
		for (Rift rift : SkyMap.RIFTS) {
			Vector3f direction = rift.direction();

			// Held within whichever is larger, the observation's tolerance or half the rift's
			// size.
			if (this.opened(rift) && SkyFrame.between(direction, this.observation.aim()) < Math.max(this.observation.tolerance(), rift.degrees() * 0.5F) && this.observation.reachable(direction)) {
				return rift;
			}
		}

		return null;
	}

	// the found rift whose seam lies within half again the grip of the aim
	@Nullable Rift seamAtAim() {
		for (Rift rift : SkyMap.RIFTS) {
			if (!this.seamShown(rift)) {
				continue;
			}

			for (int step = 0; step < rift.segments(); step++) {
				// The seam holds segments() + 1 vertices; segment n runs from vertex n to n + 1.
				float near = offSeam(this.observation.aim(), rift.seam().get(step), rift.seam().get(step + 1));

				if (near < this.grip() * 1.5F) {
					return rift;
				}
			}
		}

		return null;
	}

	/** Whether the aim is on a live crack. */
	boolean crackAtAim() {
		// caughtAt must be negative, so nothing can be caught again while the last catch is still
		// showing.
		return this.crack != null && this.caughtAt < 0L && SkyFrame.between(this.crack.direction, this.observation.aim()) < CRACK_AIM / this.scale();
	}

	/** How far a point is from a seam segment, sampled along it. */
	private static float offSeam(Vector3f aim, Vector3f from, Vector3f to) {
		float nearest = Float.MAX_VALUE;
		Vector3f sample = new Vector3f();

		for (int step = 0; step <= 8; step++) {
			// Nine samples including both ends. Normalising puts the interpolated chord back on
			// the unit sphere, so the result is only as fine as the sample spacing.
			sample.set(from).lerp(to, step / 8.0F).normalize();
			nearest = Math.min(nearest, SkyFrame.between(aim, sample));
		}

		return nearest;
	}

	private void spawn(Spark spark, boolean anywhere) {
		// Prefer the rifts still hidden, fall back to the opened ones, and let a call
		// outrank both.
		List<Rift> pool = this.hidden();

		if (pool.isEmpty()) {
			for (Rift rift : SkyMap.RIFTS) {
				if (this.opened(rift)) {
					pool.add(rift);
				}
			}
		}

		spark.target = this.called != null ? this.called : (pool.isEmpty() ? null : pool.get(this.random.nextInt(pool.size())));
		spark.age = 0.0F;
		// Either turning sense, 0.35 to 0.95 radians a second.
		spark.curl = (this.random.nextBoolean() ? 1.0F : -1.0F) * (0.35F + this.random.nextFloat() * 0.6F);
		// 1.82 to 3.38 degrees a second, tripled while a call stands.
		spark.speed = SPARK_SPEED * (0.7F + this.random.nextFloat() * 0.6F) * (this.called != null ? 3.0F : 1.0F);

		for (int attempt = 0; attempt < 12; attempt++) {
			// Pick a point mostly above the horizon, far enough from the target.
			float y = -0.05F + this.random.nextFloat() * 1.05F;
			float azimuth = this.random.nextFloat() * (float) (Math.PI * 2);
			float ring = Mth.sqrt(Math.max(0.0F, 1.0F - y * y));

			spark.direction.set(Mth.cos(azimuth) * ring, y, Mth.sin(azimuth) * ring);

			float angular = spark.target == null ? 90.0F : SkyFrame.between(spark.direction, spark.target.direction());

			// At birth 4 degrees of clearance is enough. A reborn spark needs 22, so it has a way
			// to swim. After 12 misses the last point is kept.
			if (anywhere ? angular > 4.0F : angular > 22.0F) {
				break;
			}
		}

		// Without this, the first frame would draw a streak from where the spark died.
		spark.previous.set(spark.direction);
	}

	private void moveSparks(float seconds) {
		Vector3f around = new Vector3f();
		Quaternionf step = new Quaternionf();

		for (Spark spark : this.sparks) {
			// previous keeps last frame's position for the trail.
			spark.previous.set(spark.direction);
			spark.age += seconds;

			if (spark.target == null) {
				// Drifting turns at a twentieth of the curl.
				step.identity().rotateAxis(spark.curl * seconds * 0.05F, 0.0F, 1.0F, 0.0F).transform(spark.direction); // nothing to home on; drift around the vertical axis

				if (spark.age > SPARK_LIFE) {
					this.spawn(spark, true);
				}
			} else {
				Vector3f target = spark.target.direction();
				float angular = SkyFrame.between(spark.direction, target);

				// Arriving within 0.6 degrees, or growing too old, sends the spark back out away
				// from its target.
				if (angular < 0.6F || spark.age > SPARK_LIFE) {
					this.spawn(spark, false);
				} else {
					// Home on the target while twisting around the axis to it.
					float pull = Math.min(1.0F, spark.speed * seconds / angular);

					spark.direction.lerp(target, pull).normalize();

					// The twist is full beyond 25 degrees and eases to 35% within 8.75 degrees, so
					// the spark settles in rather than orbiting.
					float turn = spark.curl * seconds * Mth.clamp(angular / 25.0F, 0.35F, 1.0F);

					around.set(target);
					step.identity().rotateAxis(turn, around).transform(spark.direction);
					spark.direction.normalize();
				}
			}
		}
	}

	/** Brightness includes the fade-in, so birth and rebirth glow instead of popping. */
	static float light(Spark spark) {
		// Fades in over 0.6 s. Near the target it dims: full beyond 2 degrees, never below 15%
		// inside 0.3 degrees.
		return Mth.clamp(spark.age / 0.6F, 0.0F, 1.0F) * (spark.target == null ? 1.0F : Mth.clamp(SkyFrame.between(spark.direction, spark.target.direction()) / 2.0F, 0.15F, 1.0F));
	}

	private void watchCracks(ClientLevel level, long now) {
		if (this.crack != null && this.crack.progress(now) > 1.0F) {
			this.crack = null;
		}

		// The catch flash lasts 700 ms.
		if (this.caughtAt >= 0L && now - this.caughtAt > 700.0F) {
			this.caughtAt = -1L;
		}

		long slot = VoidShards.slot(level.getGameTime());

		// The world clock went back: forget the last slot.
		if (crackSlot != Long.MIN_VALUE && slot < crackSlot - 1L) {
			crackSlot = Long.MIN_VALUE;
		}

		// At most one crack per slot of 320 ticks, while the scope is open.
		if (this.observation.open() && this.crack == null && slot > crackSlot) {
			// Only schedule when the crack can run its course before the slot ends.
			long left = (VoidShards.CRACK_PERIOD - Math.floorMod(level.getGameTime(), VoidShards.CRACK_PERIOD)) * 50L;
			// The crack's lifetime, CRACK_SECONDS, in milliseconds.
			long reach = 2600L;

			if (this.crackDue < 0L && left > reach + 1500L) {
				// The crack is due 1 to 6 s from now, and never so late that it would outlast the
				// slot. With 11000 ms left, the random part is at most min(5000, 6900) = 5000.
				this.crackDue = now + 1000L + (long) (this.random.nextFloat() * Math.min(5000L, left - reach - 1500L));
			}

			if (this.crackDue >= 0L && now >= this.crackDue) {
				this.crackDue = -1L;
				this.launchCrack(slot, now);
			}
		} else {
			// Closing the scope, a live crack or a used slot drops any scheduled crack.
			this.crackDue = -1L;
		}
	}

	/** Launches a crack near the aim; false when it would fall below the horizon. */
	public boolean launchCrack(long slot, long now) {
		// 8 to 17 degrees from the aim, divided by the full zoom rather than its square root.
		float offset = (8.0F + this.random.nextFloat() * 9.0F) / this.observation.zoom;
		Vector3f at = Rift.offset(this.observation.aim(), this.random.nextFloat() * (float) (Math.PI * 2), offset);

		// crackSlot is left untouched on refusal, so the next frame schedules another try in the
		// same slot.
		if (at.y < 0.06F) {
			return false;
		}

		this.crack = new Crack(slot, now, at);
		// Static, so another hunt in the same slot cannot launch a second crack.
		crackSlot = slot;
		this.caughtAt = -1L;
		Ui.play(ModSounds.of("scope.crack"), 1.7F, 0.2F);

		return true;
	}

	// A crack caught while it is live pays one shard.
	private boolean catchCrack(long now) {
		if (!this.crackAtAim() || this.observation.sightBlocked()) {
			return false;
		}

		// Read once into a local so the checks below and the report all see the same crack.
		Crack crack = this.crack;

		if (crack == null) {
			return false;
		}

		float progress = crack.progress(now);

		if (progress < 0.0F || progress > 1.0F) {
			return false;
		}

		this.caughtAt = now;
		this.caughtWhere.set(crack.direction);
		this.observation.report(ObservationPayload.Kind.CRACK, String.valueOf(crack.slot()));
		this.crack = null;
		this.observation.toast(Texts.sky("shards.gained", 1), Ui.GOLD, now, 2.4F);
		Ui.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_BREAK), 1.3F, 0.9F);
		Ui.play(ModSounds.of("scope.reward"), 0.9F, 0.5F);

		return true;
	}

	// The nearest hidden rift not yet found, while the scope is open.
	@Nullable Rift callTarget() {
		if (!this.observation.open()) {
			return null;
		}

		List<Rift> open = new ArrayList<>();

		for (Rift rift : this.hidden()) {
			if (!SkyNotes.found(rift)) {
				open.add(rift);
			}
		}

		return this.nearest(open, this.observation.aim());
	}

	/** The volunteered alternative: answer a call at the aim instead of standing there stuck. */
	@Override
	public void hint() {
		this.call();
	}

	void call() {
		// A flipped weave takes the call first.
		if (this.weave != null && this.weave.flipped() && this.weave.call(Util.getMillis())) {
			return;
		}

		@Nullable Rift rift = this.callTarget();

		// Only one call at a time; a standing call must expire first.
		if (rift == null || this.called != null) {
			return;
		}

		long now = Util.getMillis();
		int cost = 3;

		// Unless the monitor is free, a call needs enough shards to spend.
		if (!this.observation.free() && this.observation.currency() < cost) {
			// Earlier warning toasts are removed so they do not stack.
			this.observation.toasts.removeIf(toast -> toast.color() == Ui.RED);
			this.observation.toast(Texts.sky("call.short", cost), Ui.RED, now, 2.4F);
			Ui.play(ModSounds.holder("scope.deny"), 0.6F, 0.8F);

			return;
		}

		this.called = rift;
		this.calledAt = now;
		this.idle = 0.0F;
		this.slips = 0;
		this.observation.report(ObservationPayload.Kind.CALL, "");

		// Turn what is already flying toward the called rift.
		for (Spark spark : this.sparks) {
			// Sparks in flight are retargeted rather than reborn, so the swarm visibly bends
			// toward the rift.
			spark.target = rift;
			spark.speed = SPARK_SPEED * 3.0F;
		}

		this.observation.toast(Texts.sky("call.heard"), Ui.CYAN, now, 3.0F);
		Ui.play(ModSounds.layer(SoundEvents.BEACON_POWER_SELECT), 0.7F, 0.8F);
		Ui.play(ModSounds.of("scope.warp"), 0.6F, 0.7F);
	}

	/** The call prompt's fade, from 0 to 1. */
	@Override
	public float promptShown() {
		return this.promptShown;
	}

	@Override
	public void frame(ClientLevel level, float seconds, long now) {
		this.moveSparks(seconds);
		this.watchCracks(level, now);

		// The call ends after 8 s. Sparks keep the called target until they are reborn.
		if (this.called != null && now - this.calledAt > CALL_SECONDS * 1000) {
			this.called = null;
		}

		// Tears are drawn for 900 ms and openings for 5800 ms.
		this.tears.removeIf(tear -> now - tear.start > 900L);
		this.openedAt.values().removeIf(at -> now - at > 5800.0F);

		if (!this.observation.open()) {
			return;
		}

		Vector3f aim = this.observation.aim();

		if (this.weave == null) {
			this.weave = new WeaveSigns(this.observation);
		}

		// The weave takes precedence; the void signs are created and run only when it gives up the
		// frame.
		if (this.weave.frame(level, aim, this.held, this.grip(), now)) {
			// The weave holds the input: fade the prompt and skip the rest.
			this.promptShown = Mth.clamp(this.promptShown - seconds / 0.35F, 0.0F, 1.0F);

			return;
		}

		if (this.signs == null) {
			this.signs = new VoidSigns(this.observation);
		}

		this.signs.frame(level, aim, this.held, this.grip(), now);

		float closeness = this.closeness();

		// A pulse every 1400 - 1000 × closeness ms, so 400 ms right on the rift.
		if (closeness > 0.0F && now - this.lastPulse > 1400.0F - closeness * 1000.0F) {
			this.lastPulse = now;
			Ui.play(ModSounds.of("scope.pulse"), 0.9F + closeness * 0.5F, 0.15F + closeness * 0.35F); // pulses faster and louder the closer the aim
		}

		Rift rift = this.sensed();

		// Found within 3.4 / scale degrees, and only if reachable. Once found, sensed() no longer
		// returns it.
		if (rift != null && SkyFrame.between(rift.direction(), aim) < SEAM_REACH / this.scale() && this.observation.reachable(rift.direction())) {
			// Close enough to a reachable sensed rift: its seam is found.
			SkyNotes.find(rift);
			this.seamAt.put(rift.id(), now);
			this.idle = 0.0F;
			this.observation.toast(Texts.sky("seam.found"), Ui.CYAN, now, 3.0F);
			Ui.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 0.55F, 1.0F);
			Ui.play(ModSounds.of("scope.shriek"), 1.6F, 0.15F);
		}

		if (this.dragging && this.gripped != null) {
			this.drag(this.gripped, aim, now);
		}

		// Searching is only stuck while there is something left to find. The offer is kept
		// off while a call already stands and while nothing is left to call.
		if (!this.hidden().isEmpty()) {
			this.idle += seconds;
		}

		boolean offer = this.called == null && this.callTarget() != null && (this.idle > STUCK_AFTER || this.slips >= SLIPS);

		// The prompt takes 0.35 s to fade fully in or out.
		this.promptShown = Mth.clamp(this.promptShown + (offer ? seconds : -seconds) / 0.35F, 0.0F, 1.0F);
	}

	private void drag(Rift rift, Vector3f aim, long now) {
		int current = this.currentVertex(rift);
		int next = this.nextVertex(rift);

		if (next < 0 || next > rift.segments()) {
			return; // past either end: nothing left to tear
		}

		Vector3f at = rift.seam().get(current);
		Vector3f to = rift.seam().get(next);

		// The tear advances when the aim comes within the grip of the next vertex. Straying more
		// than 1.4 grips from the current segment slips. Anywhere between, nothing happens.
		if (SkyFrame.between(aim, to) < this.grip()) {
			int torn = SkyNotes.torn(rift) + 1;

			SkyNotes.setTorn(rift, torn);
			// Stored by lower vertex, matching how torn() numbers segments in either direction.
			this.tears.add(new Tear(rift, Math.min(current, next), now));
			this.idle = 0.0F;
			this.slips = 0;
			Ui.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_CHIME), 0.7F + 0.3F * torn, 0.9F);
			Ui.play(torn >= rift.segments() ? ModSounds.layer(SoundEvents.GLASS_BREAK) : ModSounds.of("scope.crack"), 0.5F + 0.15F * torn, 0.35F);

			if (torn >= rift.segments()) {
				this.open(rift, now);
			}
		} else if (offSeam(aim, at, to) > this.grip() * 1.4F) {
			this.slip(rift, at, to, now);
		}
	}

	// Wandering off the seam loses the grip and one torn segment.
	private void slip(Rift rift, Vector3f at, Vector3f to, long now) {
		this.dragging = false;
		this.gripped = null;
		this.slips++;
		this.slipAt = now;
		this.slipFrom.set(at);
		this.slipTo.set(to);

		// A slip costs one torn segment but never goes below zero. At zero, the next grip picks
		// the direction anew.
		int torn = SkyNotes.torn(rift);

		if (torn > 0) {
			SkyNotes.setTorn(rift, torn - 1);
		}

		// Replace any earlier warning toast.
		this.observation.toasts.removeIf(toast -> toast.color() == Ui.RED);
		this.observation.toast(Texts.sky("seam.slip"), Ui.RED, now, 1.8F);
		Ui.play(ModSounds.layer(SoundEvents.NOTE_BLOCK_BASS), 0.6F, 0.8F);
		Ui.play(ModSounds.of("scope.squelch"), 0.7F, 0.5F);
	}

	private void open(Rift rift, long now) {
		this.dragging = false;
		this.gripped = null;
		this.idle = 0.0F;
		this.slips = 0;
		this.openedAt.put(rift.id(), now);
		this.observation.reach(rift.progressId());
		this.observation.report(ObservationPayload.Kind.RIFT, rift.id());
		Ui.play(ModSounds.of("scope.reveal"), 1.3F, 0.45F);
		Ui.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 0.5F, 1.0F);

		// A rising bell arpeggio, one note every 150 ms.
		float[] arpeggio = {0.63F, 0.84F, 1.0F, 1.26F};

		for (int index = 0; index < arpeggio.length; index++) {
			// Bells at 500, 650, 800 and 950 ms after the opening.
			this.observation.note(now + 500 + index * 150L, Holder.direct(ModSounds.layer(SoundEvents.NOTE_BLOCK_BELL)), arpeggio[index], 0.9F);
		}

		// The toasts follow at 600 and 1100 ms, after the bells begin.
		this.observation.toast(Component.empty().append(Texts.sky("rift.opened")).append(": ").append(Texts.name(rift)), Ui.GOLD, now + 600, 3.5F);
		this.observation.toast(Texts.sky("shards.gained", VoidShards.reward(rift)), Ui.GOLD, now + 1100, 3.5F);
	}

	/** Click catches a crack under the aim, or grips a seam to start dragging it. */
	@Override
	public void primary(long now) {
		this.held = true;

		if (this.weave != null && this.weave.flipped()) {
			return; // the weave keeps the input
		}

		if (this.catchCrack(now)) {
			return;
		}

		// The crosshair is the aim the observation tracks, so you grip the very point you
		// are standing on.
		Vector3f aim = this.observation.aim();

		for (Rift rift : SkyMap.RIFTS) {
			if (!this.seamShown(rift)) {
				continue;
			}

			// Only segments still standing can be gripped.
			int torn = SkyNotes.torn(rift);
			boolean fitsStart = false;
			boolean fitsEnd = false;
			boolean onSeam = false;

			for (int segment = 0; segment < rift.segments(); segment++) {
				// Torn segments cannot be gripped, so a fully torn seam offers nothing.
				if (this.torn(rift, segment)) {
					continue;
				}

				if (offSeam(aim, rift.seam().get(segment), rift.seam().get(segment + 1)) < this.grip() * 1.5F) {
					onSeam = true;
				}
			}

			// A fresh seam is torn from whichever end is nearer the aim.
			if (torn == 0 && onSeam) {
				Vector3f hub = rift.seam().getFirst();
				Vector3f rim = rift.seam().getLast();

				// On a tie the first vertex wins and the seam runs forward.
				fitsStart = SkyFrame.between(aim, hub) <= SkyFrame.between(aim, rim);
				fitsEnd = !fitsStart;
			}

			if (onSeam) {
				if (!this.observation.reachable(rift.direction())) {
					this.observation.toasts.removeIf(toast -> toast.color() == Ui.RED);
					this.observation.toast(Texts.sky("seam.blocked"), Ui.RED, now, 2.0F);
					Ui.play(ModSounds.holder("scope.deny"), 0.6F, 0.8F);

					return; // begin nothing: the seam is out of reach
				}

				// Tearing from the last vertex runs the seam backwards.
				if (torn == 0) {
					// The direction is set only while nothing is torn; a part-torn seam keeps its
					// own.
					SkyNotes.setReversed(rift, fitsEnd && !fitsStart);
				}

				// Any standing segment can be gripped, but drag() measures only the segment at the
				// current vertex.
				this.gripped = rift;
				this.dragging = true;
				Ui.play(ModSounds.of("scope.tick"), 0.8F, 0.8F);

				return;
			}
		}
	}

	@Override
	public void holding(boolean held) {
		this.held = held;

		// Letting go drops the grip without the penalty of a slip.
		if (!held) {
			this.dragging = false;
			this.gripped = null;
		}
	}

	/** Flips the weave lens, letting go of any seam. */
	public boolean flip(long now) {
		if (this.weave == null) {
			this.weave = new WeaveSigns(this.observation);
		}

		this.dragging = false;
		this.gripped = null;

		return this.weave.toggle(now);
	}

	public boolean flipped() {
		return this.weave != null && this.weave.flipped();
	}

	/** The weave's path for a sign, empty before the first hunt. */
	public java.util.List<org.joml.Vector3f> weavePath(String id) {
		return this.weave == null ? java.util.List.of() : this.weave.pathOf(id);
	}

	public String weaveState(String id) {
		return this.weave == null ? "no hunt yet" : this.weave.describe(id);
	}

	/** The void signs' path for a sign, empty before the first hunt. */
	public java.util.List<org.joml.Vector3f> signPath(String id) {
		return this.signs == null ? java.util.List.of() : this.signs.path(id);
	}

	/** Describes a sign's state. */
	public String signState(String id) {
		return this.signs == null ? "no hunt yet" : this.signs.describe(id);
	}

	public boolean dragging() {
		return this.dragging && this.gripped != null;
	}

	public @Nullable Vector3f crackWhere() {
		return this.crack == null ? null : this.crack.direction;
	}
}
