/*
 * Tracks depth-sky anomalies on the client while observing, gated by free observation or the
 * "space/depths" progress key. Vent-hunt pings reach anomalies through spread: a close ping
 * locates one, the fifth echo gathers bearings from separate ping origins, and others leave a
 * blurred answer. The cold spot is found instead when swallows catches a direction near it. Once
 * an anomaly is located and aimed at, frame plays its beats via listen, and primary turns clicks
 * into strikes that record it after enough on-beat hits. A separate blind spot per sign pass is
 * found by lighting all five of its ring embers within five seconds.
 */
package me.welbevik.unbound.client.observe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.gui.Texts;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.space.BlindFx;
import me.welbevik.unbound.network.ObservationPayload;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.sky.MagmaAnomaly;
import me.welbevik.unbound.sky.Rift;
import me.welbevik.unbound.sky.SkyFrame;
import me.welbevik.unbound.space.anomaly.BlindSpots;
import me.welbevik.unbound.space.anomaly.PlanetNine;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Util;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

public final class MagmaAnomalies {

	/**
	 * Angle between ping origin and anomaly under which a ping locates it outright; spread divides
	 * it by lockScale.
	 */
	private static final float LOCK = 5;

	/**
	 * Largest angle from the cold spot at which a direction is swallowed.
	 */
	static final float COLD_REACH = 9;
	/**
	 * Distinct bearings needed before the fifth echo is located.
	 */
	static final int BEARINGS = 3;

	/**
	 * Bearing origins closer than this angle count as the same spot and are refused.
	 */
	private static final float APART = 9;
	/**
	 * Bearings expire after this many seconds; frame compares against millisecond timestamps,
	 * hence the factor 1000.
	 */
	static final float BEARING_SECONDS = 16;

	/**
	 * Frame delta that must build up while aiming away from wandering heat before it sheds one
	 * hit.
	 */
	private static final float SLIP = 1.2f;

	static final float RECORDED = 3;


	private final VentHunt hunt;
	private final Observation observation;

	/**
	 * Timed effects: radius holds the ping's miss angle, blur is the answer's spread, and hollow
	 * marks fifth-echo answers placed at the ping origin.
	 */
	record Bearing(Vector3f origin, float radius, long start) {}
	record Answer(MagmaAnomaly anomaly, long start, Vector3f where, float blur, boolean hollow) {}
	record Strike(MagmaAnomaly anomaly, long start, boolean hit) {}
	record Thud(Vector3f where, long start) {}
	
	/**
	 * Transient effect lists, pruned by age in frame.
	 */
	final List<Bearing> bearings = new ArrayList<>();
	final List<Answer> answers = new ArrayList<>();
	final List<Strike> strikes = new ArrayList<>();
	final List<Thud> thuds = new ArrayList<>();

	/**
	 * Millisecond timestamps and hit counts, all keyed by anomaly id.
	 */
	final Map<String, Long> foundAt = new HashMap<>();
	final Map<String, Long> recordedAt = new HashMap<>();
	private final Map<String, Integer> hits = new HashMap<>();

	/**
	 * Last beat index struck or heard per anomaly, so a beat counts or sounds only once; decoy
	 * keys append the decoy index to the id.
	 */
	private final Map<String, Long> struckBeat = new HashMap<>();
	private final Map<String, Long> heardBeat = new HashMap<>();
	private final Map<String, Long> heardDecoy = new HashMap<>();

	private float slip;


	MagmaAnomalies(VentHunt hunt, Observation observation) {
		this.hunt = hunt;
		this.observation = observation;
	}


	
	boolean active() {
		return observation.free() || ClientProgress.get().has("space/depths");
	}

	/**
	 * Falls back to 0 when no level is loaded.
	 */
	private static long gameTime() {
		ClientLevel level = Minecraft.getInstance().level;
		return level == null ? 0L : level.getGameTime();
	}

	/**
	 * Uses the partial tick so moving anomalies are placed smoothly between game ticks.
	 */
	Vector3f where(MagmaAnomaly a) {
		float partial = Minecraft.getInstance().getDeltaTracker()
				.getGameTimeDeltaPartialTick(false);
		return a.direction(gameTime(), partial);
	}

	/**
	 * Recorded this session, recorded for the current night in progress, or permanently tracked.
	 */
	boolean recorded(MagmaAnomaly a) {
		return recordedAt.containsKey(a.id()) || ClientProgress.get().has(a.nightKey(gameTime()))
				|| tracked(a);
	}

	static boolean tracked(MagmaAnomaly a) {
		return ClientProgress.get().has(a.key() + "/tracked");
	}

	/**
	 * Anomalies with a positive roam count as located without being found.
	 */
	boolean located(MagmaAnomaly a) {
		return a.roam() > 0 || foundAt.containsKey(a.id())
				|| ClientProgress.get().has(a.key());
	}

	boolean listening(MagmaAnomaly a) {
		return active() && located(a) && !recorded(a);
	}

	int hits(MagmaAnomaly a) {
		return hits.getOrDefault(a.id(), 0);
	}

	/**
	 * Silent anomalies give no audible beat, so their timing window is half again as wide.
	 */
	static float window(MagmaAnomaly a) {
		return a.silent() ? 0.255f : 0.17f;
	}

	/**
	 * Returns the first anomaly in ALL order that still needs recording, lies within
	 * max(tolerance, half its angular size) of the aim and is reachable.
	 */
	@Nullable MagmaAnomaly atAim() {
		if (!active()) return null;
		for (MagmaAnomaly anomaly: MagmaAnomaly.ALL) {
			Vector3f at = where(anomaly);
			if (listening(anomaly) && SkyFrame.between(at, observation.aim())
					< Math.max(observation.tolerance(), anomaly.degrees() * 0.5f)
					&& observation.reachable(at)) return anomaly;
		}
		return null;
	}

	/**
	 * Like atAim but counts any located anomaly, including recorded or unreachable ones.
	 */
	@Nullable MagmaAnomaly pointed() {
		if (!active()) return null;
		for (MagmaAnomaly anomaly: MagmaAnomaly.ALL) {
			Vector3f at = where(anomaly);
			if (located(anomaly) && SkyFrame.between(at, observation.aim())
					< Math.max(observation.tolerance(), anomaly.degrees() * 0.5f)) return anomaly;
		}
		return null;
	}

	static Component name(MagmaAnomaly a) {
		return Component.translatable("anomaly.unbound." + a.id() + ".name");
	}


	

	/**
	 * A true result means the direction was absorbed by the blind spot or the cold spot; the blind
	 * spot is tested first and wins.
	 */
	boolean swallows(Vector3f dir, long now, float scale) {
		if (blindSwallows(dir, now)) return true;
		MagmaAnomaly cold = MagmaAnomaly.COLD_SPOT;
		if (!active() || recorded(cold)) return false;
		float gap = SkyFrame.between(dir, where(cold));
		if (gap > COLD_REACH) return false;

		thuds.add(new Thud(new Vector3f(dir), now));
		Ui.play(ModSounds.of("act.scope.cold.swallow"), 0.5f, 0.9f);
		Ui.play(ModSounds.layer(SoundEvents.POWDER_SNOW_STEP), 0.6f, 0.8f);

		if (!located(cold)) {
			// Near the core the cold spot is located; with scale 2 the core is 7/2 = 3.5.
			if (gap < 7 / scale) locate(cold, now);
			else {
				// Removing earlier cyan toasts keeps only one anomaly message on screen.
				observation.toasts.removeIf(toast -> toast.color() == Ui.CYAN);
				observation.toast(Texts.sky("anomaly.cold.muffled"),
						Ui.CYAN, now, 2.6f);
			}
		}
		return true;
	}

	/**
	 * Each anomaly answers a ping at most once; answered() is marked before the located check, so
	 * located anomalies also consume their entry.
	 */
	void spread(VentHunt.Ping ping, float reach, long now, float lockScale) {
		if (!active()) return;
		blindSpread(ping, reach, now);
		for (MagmaAnomaly anomaly: MagmaAnomaly.ALL) {
			if (recorded(anomaly) || anomaly == MagmaAnomaly.COLD_SPOT) continue;
			Vector3f at = where(anomaly);
			float miss = SkyFrame.between(ping.origin(), at);
			if (miss > reach || !ping.answered().add("anomaly/" + anomaly.id())) continue;
			if (located(anomaly)) continue;

			// With lockScale 1 a ping within 5 locates; beyond that the fifth echo gathers a
			// bearing and the rest give a blurred answer.
			if (miss < LOCK / lockScale) locate(anomaly, now);
			else if (anomaly == MagmaAnomaly.FIFTH_ECHO) hollow(ping, miss, now);
			else {
				// Worked example: miss 21 gives faint 0.5, an offset of 2.5 in a random direction,
				// blur 3 + 5.5 = 8.5 and heartbeat volume 0.75.
				float faint = miss / 42;
				float skew = ((float) (Math.random() * (2 * (float) Math.PI)));
				Vector3f blur = Rift.offset(at, skew,
						5 * faint);
				answers.add(new Answer(anomaly, now, blur,
						3 + faint * 11, false));
				Ui.play(ModSounds.of("act.scope.heartbeat"), 0.6f + (1 - faint) * 0.3f, 0.9f);
				// A second heartbeat layer is queued 380 ms later.
				observation.note(now + 380, Holder.direct(ModSounds.layer(SoundEvents.WARDEN_HEARTBEAT)),
						0.55f + (1 - faint) * 0.3f, 0.7f);
			}
		}
	}

	/**
	 * The answer sits at the ping origin, not the anomaly, so its direction is hidden until
	 * bearings from separate spots pile up.
	 */
	private void hollow(VentHunt.Ping ping, float miss, long now) {
		answers.add(new Answer(MagmaAnomaly.FIFTH_ECHO, now,
				new Vector3f(ping.origin()), 4, true));
		Ui.play(ModSounds.layer(SoundEvents.NOTE_BLOCK_BELL), 0.5f, 0.55f);
		observation.note(now + 320, Holder.direct(ModSounds.layer(SoundEvents.NOTE_BLOCK_BELL)),
				0.5f, 0.35f);
		Ui.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 0.5f, 0.6f);

		for (Bearing bearing: bearings) {
			if (SkyFrame.between(bearing.origin(), ping.origin()) < APART) {
				observation.toasts.removeIf(toast -> toast.color() == Ui.CYAN);
				observation.toast(Texts.sky("anomaly.echo.same"),
						Ui.CYAN, now, 2.6f);
				return;
			}
		}
		// The bearing keeps the miss angle as its radius; the third one locates the echo, earlier
		// ones show a progress count such as 2 of 3.
		bearings.add(new Bearing(new Vector3f(ping.origin()), miss, now));
		observation.toasts.removeIf(toast -> toast.color() == Ui.CYAN);
		if (bearings.size() >= BEARINGS) locate(MagmaAnomaly.FIFTH_ECHO, now);
		else observation.toast(
				Texts.sky("anomaly.echo.bearing", bearings.size(), BEARINGS),
				Ui.CYAN, now, 3.2f);
	}

	/**
	 * Records the find time, drops pending blurred answers, then shows the found toast and, 500 ms
	 * later, the how-to text.
	 */
	private void locate(MagmaAnomaly anomaly, long now) {
		foundAt.put(anomaly.id(), now);
		answers.removeIf(a -> a.anomaly() == anomaly);
		hunt.heard();
		observation.toasts.removeIf(toast -> toast.color() == Ui.CYAN);
		observation.toast(Component.empty().append(Texts.sky("anomaly.found")).append(": ")
						.append(name(anomaly)),
				Ui.CYAN, now, 3.5f);
		observation.toast(Texts.sky("anomaly." + anomaly.id() + ".how"),
				Ui.TEXT, now + 500, 5);
		Ui.play(ModSounds.of("act.scope.anomaly"), 0.7f, 0.9f);
		Ui.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_CHIME), 0.8f, 1);
	}


	


	/**
	 * toBeat gives the signed offset to the nearest beat; a hit within the window, e.g. 0.17 s for
	 * a sounding anomaly, counts as good.
	 */
	private void strike(MagmaAnomaly anomaly, long now) {
		float seconds = hunt.seconds(now);
		float hit = anomaly.toBeat(seconds);
		long target = anomaly.beatAt(seconds);
		boolean good = Math.abs(hit) <= window(anomaly);
		// A second good strike on an already-scored beat is ignored entirely, leaving no strike
		// effect.
		if (good && Long.valueOf(target).equals(struckBeat.get(anomaly.id()))) return;
		strikes.add(new Strike(anomaly, now, good));

		int had = hits(anomaly);
		if (!good) {
			// Misses cost one hit but never drop the count below zero.
			hits.put(anomaly.id(), Math.max(0, had - 1));
			observation.toasts.removeIf(toast -> toast.color() == Ui.RED);
			observation.toast(Texts.sky("anomaly." + anomaly.id() + ".miss"),
					Ui.RED, now, 2.2f);
			Ui.play(ModSounds.of("act.scope.strike.miss"), 0.6f, 0.8f);
			return;
		}
		struckBeat.put(anomaly.id(), target);
		hits.put(anomaly.id(), ++had);
		hunt.heard();
		// firm grows toward 1 as hits approach the required strikes, raising the strike sounds'
		// volume.
		float firm = ((float) had) / anomaly.strikes();
		Ui.play(ModSounds.of("act.scope.strike"), 0.7f + 0.5f * firm, 0.4f);
		Ui.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 0.7f + 0.6f * firm, 0.9f);

		if (had >= anomaly.strikes()) record(anomaly, now);
	}

	/**
	 * first is read before reach() so it reflects progress from before this record.
	 */
	private void record(MagmaAnomaly anomaly, long now) {
		boolean first = !ClientProgress.get().has(anomaly.key());
		recordedAt.put(anomaly.id(), now);
		hits.remove(anomaly.id());
		observation.reach(anomaly.key());
		observation.report(ObservationPayload.Kind.ANOMALY, anomaly.id());

		Ui.play(ModSounds.of("act.scope.anomaly.record"), 0.6f, 1);
		Ui.play(ModSounds.layer(SoundEvents.BOOK_PAGE_TURN), 1, 0.9f);
		// Four rising bell notes play 160 ms apart, starting 400 ms after the record.
		float[] scale = { 0.5f, 0.6f, 0.75f, 1 };
		for (int i = 0; i < scale.length; i++) {
			observation.note(now + 400 + i * 160L,
					Holder.direct(ModSounds.layer(SoundEvents.NOTE_BLOCK_BELL)),
					scale[i], 0.9f);
		}

		observation.toast(
				Component.empty().append(Texts.sky(
						first ? "anomaly.noticed" : "anomaly.recorded")).append(": ")
						.append(name(anomaly)),
				Ui.GOLD, now + 500, 4);
		observation.toast(Texts.sky("anomaly.seismogram"),
				Ui.GOLD, now + 1000, 3.5f);
	}


	

	static final float BLIND_RING = 7.5f;
	static final float BLIND_DARK = 4.6f;
	static final float BLIND_EMBER = 5f;
	private static final String BLIND = "blind_spot";
	/**
	 * Toast colour for blind-spot messages; removeIf clears earlier ones by this exact value.
	 */
	private static final int BLIND_TINT = 0xFFA89CFF;
	private static final String BLIND_KEY = "anomaly.unbound.magma.blind_spot.";

	/**
	 * Time each of the five ring nodes was lit, 0 meaning unlit.
	 */
	private final long[] blindEmbers = new long[5];
	long blindFoundAt;
	long blindThudAt;
	final Vector3f blindThud = new Vector3f();

	/**
	 * Starts at -1 so the first visible pass always resets the embers.
	 */
	private long blindPass = -1;
	private boolean blindSensed;

	/**
	 * Whenever the sign's pass index changes, embers, the find time and the sensed flag reset for
	 * the new spot.
	 */
	boolean blindShown() {
		if (!active() || !BlindFx.signShown(BlindSpots.Realm.DEPTHS)) return false;
		long pass = BlindFx.signIndex(BlindSpots.Realm.DEPTHS);
		if (pass != blindPass) {
			blindPass = pass;
			Arrays.fill(blindEmbers, 0);
			blindFoundAt = 0;
			blindSensed = false;
		}
		return true;
	}

	boolean blindFound() {
		return blindFoundAt != 0 || BlindFx.signFound(BlindSpots.Realm.DEPTHS);
	}

	/**
	 * Derived from the pass hash: yaw 0 to 360 and pitch between -40 and -60.
	 */
	Vector3f blindCentre() {
		float yaw = (float) (PlanetNine.hash(blindPass, 393) * 360);
		float pitch = (float) (-40 - PlanetNine.hash(blindPass, 394) * 20);
		// Steps yaw by 47 at most seven times while within 26 of the fifth echo's or heartbeat's
		// time-0 direction.
		Vector3f dir = SkyFrame.direction(yaw, pitch);
		// step around the sky until clear of the fixed anomalies
		for (int i = 0; i < 7 && (SkyFrame.between(dir, MagmaAnomaly.FIFTH_ECHO.direction(0, 0)) < 26
				|| SkyFrame.between(dir, MagmaAnomaly.HEARTBEAT.direction(0, 0)) < 26); i++) {
			yaw += 47;
			dir = SkyFrame.direction(yaw, pitch);
		}
		return dir;
	}

	/**
	 * Five nodes 72 degrees apart on the ring, rotated by a pass-dependent phase.
	 */
	Vector3f blindNode(Vector3f centre, int index) {
		float angle = ((float) (PlanetNine.hash(blindPass, 395) * (2 * (float) Math.PI)))
				+ 2 * (float) Math.PI * index / 5;
		return Rift.offset(centre, angle, BLIND_RING);
	}

	/**
	 * Fades linearly over 5000 ms; lit 1250 ms ago gives 0.75.
	 */
	float blindGlow(int index, long now) {
		long elapsed = now - blindEmbers[index];
		return blindEmbers[index] == 0 || elapsed >= 5000f ? 0
				: 1 - ((float) elapsed) / 5000f;
	}

	private int blindGlowing(long now) {
		int lit = 0;
		for (int i = 0; i < 5; i++) lit += blindGlow(i, now) > 0 ? 1 : 0;
		return lit;
	}

	/**
	 * Only while the spot is visible and unfound; directions within BLIND_DARK of the centre are
	 * swallowed.
	 */
	private boolean blindSwallows(Vector3f onto, long now) {
		if (!blindShown() || blindFound()) return false;
		if (SkyFrame.between(onto, blindCentre()) > BLIND_DARK) return false;
		blindThudAt = now;
		blindThud.set(onto);
		Ui.play(ModSounds.of("act.scope.blind.swallow"), 0.5f, 0.6f);
		Ui.play(ModSounds.layer(SoundEvents.SCULK_BLOCK_BREAK), 0.6f, 0.5f);
		observation.toasts.removeIf(toast -> toast.color() == BLIND_TINT);
		observation.toast(Component.translatable(BLIND_KEY + "inside"),
				BLIND_TINT, now, 3.2f);
		return true;
	}

	private void blindSpread(VentHunt.Ping ping, float reach, long now) {
		if (!blindShown() || blindFound()) return;
		Vector3f centre = blindCentre();
		float miss = SkyFrame.between(ping.origin(), centre);
		// Skips pings that cannot reach even the near edge of the ring.
		if (miss - BLIND_RING > reach) return;

		boolean lit = false;
		for (int i = 0; i < 5; i++) {
			float from = SkyFrame.between(ping.origin(), blindNode(centre, i));
			if (from > reach || !ping.answered().add("blind/" + i)) continue;
			// Nodes farther than the centre plus 1 are skipped, so a ping lights only the ring's
			// near side.
			if (from > miss + 1) continue;
			blindEmbers[i] = now;
			lit = true;
			Ui.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_CHIME), 0.7f + i * 0.1f, 0.7f);
		}
		if (!lit) return;
		hunt.heard();

		int glowing = blindGlowing(now);
		observation.toasts.removeIf(toast -> toast.color() == BLIND_TINT);
		// All five must be glowing at once, so the ring has to be lit within the 5000 ms fade.
		if (glowing >= 5) {
			blindFoundAt = now;
			observation.report(ObservationPayload.Kind.ANOMALY, BLIND);
			observation.toast(Component.translatable(BLIND_KEY + "found"),
					Ui.GOLD, now + 300, 5);
			Ui.play(ModSounds.of("act.scope.blind"), 1.2f, 0.8f);
			float[] scale = { 0.5f, 0.63f, 0.75f, 1, 1.26f };
			for (int i = 0; i < scale.length; i++) {
				observation.note(now + 150 + i * 130L,
						Holder.direct(ModSounds.layer(SoundEvents.NOTE_BLOCK_BELL)),
						scale[i], 0.9f);
			}
			return;
		}

		// The first partial lighting in a pass shows the sensed hint; later ones show a count out
		// of 5.
		if (!blindSensed) {
			blindSensed = true;
			observation.toast(Component.translatable(BLIND_KEY + "sensed"),
					BLIND_TINT, now, 6);
			return;
		}
		observation.toast(Component.translatable(BLIND_KEY + "count",
				glowing, 5), BLIND_TINT, now, 2.6f);
	}

	/**
	 * State string with the centre rounded to two decimals.
	 */
	public String blindState() {
		if (!blindShown()) return "shown=false";
		Vector3f centre = blindCentre();
		return "shown=true found=" + blindFound() + " glowing=" + blindGlowing(Util.getMillis())
				+ " centre " + Math.round(centre.x * 100) / 100f + ","
				+ Math.round(centre.y * 100) / 100f + "," + Math.round(centre.z * 100) / 100f;
	}

	/**
	 * Calls blindShown first so blindPass matches the current sign pass before hashing the same
	 * angle as blindNode.
	 */
	public Vector3f blindAim(int index, float degrees) {
		blindShown();
		float angle = ((float) (PlanetNine.hash(blindPass, 395) * (2 * (float) Math.PI)))
				+ 2 * (float) Math.PI * index / 5;
		return Rift.offset(blindCentre(), angle, degrees);
	}

	


	/**
	 * Pruning runs even when inactive: answers last 2200 ms, strikes and thuds 900 ms.
	 */
	void frame(float delta, long now) {
		bearings.removeIf(b -> now - b.start() > BEARING_SECONDS * 1000);
		answers.removeIf(a -> now - a.start() > 2200f);
		strikes.removeIf(s -> now - s.start() > 900);
		thuds.removeIf(s -> now - s.start() > 900);

		if (!active() || !observation.open()) return;
		MagmaAnomaly aimed = atAim();
		MagmaAnomaly wander = MagmaAnomaly.WANDERING_HEAT;
		// Wandering heat loses a hit each time slip passes SLIP while it holds hits and is not
		// aimed at.
		if (hits(wander) > 0 && aimed != wander) {
			slip += delta;
			if (slip > SLIP) {
				slip = 0;
				hits.put(wander.id(), hits(wander) - 1);
			}
		} else slip = 0;
		if (aimed != null) listen(aimed, now);
	}


	/**
	 * A beat sounds once, in the 0.15 s after it falls; anomalies with decoys play only a quieter
	 * drum for the true beat.
	 */
	private void listen(MagmaAnomaly anomaly, long now) {
		float seconds = hunt.seconds(now);
		float near = anomaly.toBeat(seconds);
		long target = anomaly.beatAt(seconds);

		if (!anomaly.silent() && near <= 0 && near > -0.15f
				&& !Long.valueOf(target).equals(heardBeat.get(anomaly.id()))) {
			heardBeat.put(anomaly.id(), target);
			if (anomaly.decoys().length > 0) {
				Ui.play(ModSounds.layer(SoundEvents.NOTE_BLOCK_BASEDRUM), 0.45f, 0.5f);
			} else {
				Ui.play(ModSounds.layer(SoundEvents.NOTE_BLOCK_BASEDRUM), 0.6f, 0.9f);
				Ui.play(ModSounds.layer(SoundEvents.WARDEN_HEARTBEAT),
						anomaly == MagmaAnomaly.HEARTBEAT ? 0.6f : 0.9f, 0.7f);
			}
		}

		// decoy beats, each heard once per cycle
		for (int i = 0; i < anomaly.decoys().length; i++) {
			float planted = anomaly.decoys()[i];
			float near2 = anomaly.upcoming(seconds, 0) - planted;
			// The key combines the decoy's beat time in tenths of a second, times 8, with the
			// decoy index, so each decoy plays once per cycle.
			long key = ((long) Math.floor((seconds + anomaly.upcoming(seconds, 0)) * 10)) * 8 + i;
			if (near2 <= 0 && near2 > -0.15f && !Long.valueOf(key).equals(heardDecoy.get(anomaly.id() + i))) {
				heardDecoy.put(anomaly.id() + i, key);
				Ui.play(ModSounds.layer(SoundEvents.NOTE_BLOCK_BASEDRUM), 0.75f, 1);
				Ui.play(ModSounds.layer(SoundEvents.BASALT_BREAK), 0.7f, 0.6f);
			}
		}
	}

	

	/**
	 * Returns true whenever an anomaly is under the aim, even if strike ignores a repeated beat.
	 */
	boolean primary(long now) {
		MagmaAnomaly anomaly = atAim();
		if (anomaly == null) return false;
		strike(anomaly, now);
		return true;
	}


	/**
	 * Uses wall-clock milliseconds, not a frame's now value.
	 */
	public float toBeat(MagmaAnomaly anomaly) { return anomaly.toBeat(hunt.seconds(Util.getMillis())); }

	public String state(MagmaAnomaly anomaly) {
		return "located=" + located(anomaly) + " hits=" + hits(anomaly) + "/" + anomaly.strikes()
				+ " recorded=" + recorded(anomaly) + " bearings=" + bearings.size();
	}

}
