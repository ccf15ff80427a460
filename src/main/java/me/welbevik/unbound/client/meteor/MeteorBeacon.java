package me.welbevik.unbound.client.meteor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.moment.Stage;
import me.welbevik.unbound.network.MeteorSitesPayload;
import me.welbevik.unbound.util.Num;
import me.welbevik.unbound.util.Rgb;
import me.welbevik.unbound.worldgen.Hashing;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

// Renders meteor landing sites pushed by the server (MeteorSitesPayload) into the stage pass:
// smoke, flames, light, beam and scorched ground.
public final class MeteorBeacon {
	/**
	 * Off only skips drawing; sites still expire and are cleared on a level change.
	 */
	public static boolean enabled = true;

	// Age after which the glow starts dimming.
	private static final float HOT = 1200f;
	// Ticks before the end of life over which a site fades out.
	private static final float COOL = 600f;
	// Ticks a site takes to fade once the server stops listing it.
	private static final float GONE = 40f;
	// Radius of the crack pattern.
	private static final float PATTERN = 13f;
	// Sites beyond this distance are not drawn.
	private static final double REACH = 900.;
	// Only this many nearest sites get the beam, ground and embers.
	private static final int FULL = 3;

	private static final class Site {
		final BlockPos pos;
		final boolean airless;
		final int seed;
		// Game time at which the site began.
		double start;
		// Lifetime in ticks from the last push.
		int life;
		// Game time the server stopped listing the site, or NaN while it is listed.
		double gone = Double.NaN;
		// Camera distance, measured once per frame.
		double distance;

		Site(final BlockPos pos, final boolean airless, final double start, final int life) {
			this.pos = pos;
			this.airless = airless;
			this.start = start;
			this.life = life;
			// Folds both halves of the packed position into the int seed, so each site gets a
			// fixed pattern.
			seed = (int) (pos.asLong() ^ pos.asLong() >>> 32);
		}
	}

	private static final List<Site> SITES = new ArrayList<>();
	/**
	 * Weak, so holding the last level does not keep it reachable after it is left.
	 */
	private static WeakReference<ClientLevel> levelRef = new WeakReference<>(null);

	static {
		// Registers feed with the stage pass once, when this class is first loaded.
		Stage.source(MeteorBeacon::feed);
	}

	private MeteorBeacon() {
	}

	public static void receive(final MeteorSitesPayload payload) {
		final var level = Minecraft.getInstance().level;
		if (level == null) {
			return;
		}
		// Sites from another level are dropped before merging.
		if (levelRef.get() != level) {
			SITES.clear();
			levelRef = new WeakReference<>(level);
		}
		final double now = level.getGameTime();
		// Sites the server no longer lists start fading out.
		for (final var site : SITES) {
			boolean present = false;
			for (final var wire : payload.sites()) {
				present |= wire.pos().equals(site.pos);
			}
			// Only the first miss sets gone, so the fade keeps running across later pushes that
			// still omit the site.
			if (!present && Double.isNaN(site.gone)) {
				site.gone = now;
			}
		}
		for (final var wire : payload.sites()) {
			Site site = null;
			// Sites are matched by position; with duplicates the last match wins.
			for (final var candidate : SITES) {
				if (candidate.pos.equals(wire.pos())) {
					site = candidate;
				}
			}
			// Start time on this client's clock; an existing site re-anchors only on noticeable drift.
			final double start = now - wire.age();
			if (site == null) {
				SITES.add(new Site(wire.pos(), wire.airless(), start, wire.life()));
				continue;
			}
			// Jitter of up to 40 ticks is ignored so running animations do not jump on each push.
			if (Math.abs(site.start - start) > 40.) {
				site.start = start;
			}
			site.life = wire.life();
			// A relisted site stops fading.
			site.gone = Double.NaN;
		}
	}

	private static void feed(final Stage.Frame frame) {
		if (SITES.isEmpty()) {
			return;
		}
		if (frame.level != levelRef.get()) {
			// The level changed: the old sites belong to another level.
			SITES.clear();
			return;
		}
		if (!enabled) {
			return;
		}

		final double now = frame.time;

		// Walks backwards so remove(i) does not skip the next site.
		for (int i = SITES.size() - 1; i >= 0; i--) {
			final var site = SITES.get(i);
			// Drops a site one tick past its life, or GONE ticks after the server stopped listing
			// it.
			if (now - site.start > site.life + 1. || !Double.isNaN(site.gone) && now - site.gone > GONE) {
				SITES.remove(i);
			} else {
				final var camera = frame.camera;
				// Distance is to the block centre two blocks up, the same point the effects are
				// drawn around.
				site.distance = Math.sqrt(camera.distanceToSqr(site.pos.getX() + 0.5, site.pos.getY() + 2.0, site.pos.getZ() + 0.5));
			}
		}
		// Sky darken 0 gives day 1; 11 or more gives day 0.
		final float day = Mth.clamp(1f - frame.level.getSkyDarken() / 11f, 0f, 1f);

		for (final var site : SITES) {
			if (site.distance > REACH) {
				continue;
			}
			// Counts only strictly nearer sites, so ties can let more than FULL sites be treated
			// as nearest.
			int nearer = 0;
			for (final var other : SITES) {
				if (other != site && other.distance < site.distance) {
					nearer++;
				}
			}
			final float age = (float) (now - site.start);
			// The clamp fades over the last COOL ticks: life 3000 at age 2700 gives 300 / 600 =
			// 0.5.
			final float strength = Num.rise(0f, 3f, age) * Mth.clamp((site.life - age) / COOL, 0f, 1f);
			final float fade = Double.isNaN(site.gone) ? 1f : 1f - Mth.clamp((float) (now - site.gone) / GONE, 0f, 1f);
			if (strength * fade <= 0.004f) {
				continue;
			}

			// Past HOT the glow dims toward half over the rest of the life.
			final float rise = age < HOT ? 1f : Mth.lerp(Mth.clamp((age - HOT) / Math.max(1f, site.life - HOT), 0f, 1f), 1f, .5f);

			if (site.airless) {
				airless(frame, site, age, rise, strength * fade, nearer < FULL);
			} else {
				earth(frame, site, age, rise, strength * fade, day, nearer < FULL);
			}
		}
	}

	// Burning landfall: smoke column, flames, char plumes, light, beam and scorched ground.
	private static void earth(final Stage.Frame frame, final Site site, final float age, final float rise, final float strength, final float day, final boolean watched) {
		final double cx = site.pos.getX() + 0.5;
		final double cy = site.pos.getY() + 2.0;
		final double cz = site.pos.getZ() + 0.5;
		final float night = 1f - day;

		// Flicker on a wrapped clock to keep float precision.
		final float t2 = (float) (frame.time % 100000.);
		final float flicker = .86f + .14f * Mth.sin(t2 * 0.37f + site.seed) * Mth.sin(t2 * 0.13f);

		// Smoke column: puffs cycle upward, each re-seeded per cycle.
		final float lift = 70f + 50f * rise;
		// One rise cycle of a puff takes lift / 0.6 ticks: at rise 1, lift 120 gives 200 ticks.
		final double period = lift / .6;
		final int total = Quality.count(44);
		final float base = Hashing.unit(site.seed, 0, 1) * Mth.TWO_PI;
		// Far sites get thinner smoke and larger puffs.
		final float farFade = 1f - .3f * Num.rise(200f, 520f, (float) site.distance);
		// Puffs keep size 1 up to distance 140 and reach the 1.9 cap at 266.
		final float grow = Mth.clamp((float) site.distance / 140f, 1f, 1.9f);

		for (int i = 0; i < total; i++) {
			// Each puff is offset by its slot i / total plus up to half a slot of jitter, so puffs
			// are staggered through the cycle.
			final double cycles = (frame.time - site.start) / period + (i + .5 * Hashing.unit(site.seed, i, 2)) / total;
			final int cycle = (int) Math.floor(cycles);
			final float w = (float) (cycles - cycle);
			final float wobble = w * w * lift * .28f;
			// Adding cycle to the seed gives each pass of a puff a new direction and spread.
			final float spin = Hashing.unit(site.seed + cycle, i, 3) * Mth.TWO_PI;
			// Sqrt for an area-uniform disc (soot should fill the ring, not drift to the centre).
			final float grit = (.6f + 3.6f * w) * (float) Math.sqrt(Hashing.unit(site.seed + cycle, i, 4));
			final double px = cx + Mth.cos(base) * wobble + Mth.cos(spin) * grit;
			final double py = cy + .5 + w * lift;
			final double pz = cz + Mth.sin(base) * wobble + Mth.sin(spin) * grit;

			float scale = (3.6f + 12f * w) * (.8f + .4f * Hashing.unit(site.seed + cycle, i, 5));
			scale *= .75f + .25f * rise;
			scale *= grow;
			final float alpha = Num.rise(0f, .05f, w) * (1f - Num.rise(.6f, 1f, w)) * (.62f + .33f * rise) * strength * farFade;
			// Night tints the soot red from inside.
			final int hot = Rgb.mix(0x2A2420, 0x6E6862, w);
			final int cold = Rgb.mix(0x9A4C22, 0x221E1C, Num.rise(0f, .35f, w));
			frame.puff(new Stage.Puff(new Vec3(px, py, pz), "smoke_" + i % 3, Rgb.mix(cold, hot, day), scale, alpha * (.55f + .45f * day + .3f * night * (1f - w))));
		}

		// The burn itself: short-lived flames around the crater.
		if (site.distance < Quality.far(200.)) {
			final int flamesTotal = Quality.count(9);
			for (int i = 0; i < flamesTotal; i++) {
				final double cycles = frame.time / 22. + (i + .5 * Hashing.unit(site.seed, i, 6)) / flamesTotal;
				final int cycle = (int) Math.floor(cycles);
				final float w = (float) (cycles - cycle);
				final float spin = Hashing.unit(site.seed + cycle, i, 7) * Mth.TWO_PI;
				// Sqrt keeps flames evenly spread over the disc of radius 1.4.
				final float dist = 1.4f * (float) Math.sqrt(Hashing.unit(site.seed + cycle, i, 8));
				final float scale = (3.f + 2.8f * Hashing.unit(site.seed + cycle, i, 9)) * (1f - .3f * dist / 1.4f) * (.7f + .3f * rise)
						* (.55f + .45f * Mth.sin(Mth.PI * Math.min(1f, w * 1.25f)));

				float alpha = Num.rise(0f, .12f, w) * (1f - Num.rise(.62f, 1f, w)) * .95f * strength * (.6f + .4f * rise);
				final int tint = Rgb.mix(0xFFFFFF, 0xB0502C, Num.rise(.45f, 1f, w));
				frame.puff(new Stage.Puff(new Vec3(cx + Mth.cos(spin) * dist, cy - 1.1 + scale * .5 + w * 1.6, cz + Mth.sin(spin) * dist), "flame_" + (i + cycle) % 3, tint, scale, alpha));
			}

			// Wide plumes of char rising above the fire.
			final int smokeTotal = Quality.count(8);
			for (int i = 0; i < smokeTotal; i++) {
				final double cycles = frame.time / 60. + (i + .5 * Hashing.unit(site.seed, i, 10)) / smokeTotal;
				final int cycle = (int) Math.floor(cycles);
				final float w = (float) (cycles - cycle);
				final float spin = Hashing.unit(site.seed + cycle, i, 11) * Mth.TWO_PI;
				final float dist = (.4f + 1.4f * w) * (float) Math.sqrt(Hashing.unit(site.seed + cycle, i, 12));
				final float scale = (1.8f + 3.4f * w) * (.8f + .4f * Hashing.unit(site.seed + cycle, i, 13));
				final float alpha = Num.rise(0f, .18f, w) * (1f - Num.rise(.5f, 1f, w)) * .8f * strength;

				// Char tint blends between the night and day shades.
				final int dark = Rgb.mix(Rgb.mix(0x7A3A18, 0x2A2220, w), Rgb.mix(0x1E1A18, 0x3A3430, w), day);
				frame.puff(new Stage.Puff(new Vec3(cx + Mth.cos(spin) * dist, cy + 2.6 + w * 9., cz + Mth.sin(spin) * dist), "smoke_" + i % 3, dark, scale, alpha));
			}
		}

		// Light: ray, soft sign and star, all stronger at night.
		final float lit = rise * strength;
		final float scale = wide(site);
		// Squaring keeps the light low through dusk and strong only in full night.
		final float intense = night * night;
		frame.ray(new Stage.Ray(new Vec3(cx, cy + 14. + 46. * rise, cz), new Vec3(cx, cy + .3, cz), 0xFF6A20, .9f * scale, 4.2f * scale, (.04f + .85f * intense) * lit * flicker));
		frame.sign(new Stage.Sign(new Vec3(cx, cy + 4., cz), "soft", 0xFF5A18, 11f * scale, .75f * intense * lit * flicker * Num.rise(12f, 40f, (float) site.distance), 0f, false));
		star(frame, site, cx, cy + 1., cz, 0xFFB060, (.1f + .8f * intense) * lit * flicker);

		// Only the nearest sites get the beam, ground and embers.
		if (!watched) {
			return;
		}
		final float anger = Num.rise(.15f, .6f, intense);
		// Example: render distance 12 chunks gives a beam cut-off of 12 * 16 + 32 = 224 blocks.
		if (anger > .004f && site.distance < Minecraft.getInstance().options.getEffectiveRenderDistance() * 16. + 32.) {
			frame.beam(new Stage.Beam(new Vec3(cx, cy - .5, cz), new Vec3(cx, cy + 22. + 22. * rise, cz), "column_vent", 0xFF6A20, .4f + .45f * rise, strength * flicker * anger, age, false, 0f, true, site.seed));
		}

		// Scorched ground: cracks and impact mark, hotter at night.
		ground(frame, site, age, rise, strength, Rgb.mix(0xFF3A0C, 0xFF6A00, intense), Rgb.mix(0xFF6A18, 0xFFA828, intense), flicker, .4f + .6f * intense, .04f + .18f * intense, .25f + .75f * intense);

		// Embers lifting from the crater.
		if (site.distance < Quality.far(96.)) {
			frame.embers(new Stage.Embers(new Vec3(cx, cy - .5, cz), "ember", 0xFF7A30, 0xFFD080, Math.round(14f + 36f * rise), 5.5f, 7f, .11f, .22f, strength, site.seed));
		}
	}

	// Airless landfall: a bright ray and star, plus beam, ground, sparks and embers for near sites.
	private static void airless(final Stage.Frame frame, final Site site, final float age, final float rise, final float fade, final boolean watched) {
		final double cx = site.pos.getX() + 0.5;
		final double cy = site.pos.getY() + 2.0;
		final double cz = site.pos.getZ() + 0.5;

		final float t2 = (float) (frame.time % 100000.);
		final float flicker = .88f + .12f * Mth.sin(t2 * 0.41f + site.seed) * Mth.sin(t2 * 0.17f);
		final float strength = rise * fade;

		final double top = cy + 60. + 60. * rise;
		final float scale = wide(site);
		frame.ray(new Stage.Ray(new Vec3(cx, top, cz), new Vec3(cx, cy + .3, cz), 0xFFE0A8, .6f * scale, 3.3f * scale, .9f * strength * flicker));
		if (Quality.glow()) {
			final float breath = .85f + .15f * Mth.sin(t2 * 0.07f + site.seed);
			frame.ray(new Stage.Ray(new Vec3(cx, top * .7 + cy * .3, cz), new Vec3(cx, cy + .3, cz), 0xFF9A40, 2f * scale, 9f * breath * scale, .4f * strength));
		}
		star(frame, site, cx, cy + 1., cz, 0xFFF0D0, .9f * strength * flicker);

		if (!watched) {
			return;
		}
		if (site.distance < Minecraft.getInstance().options.getEffectiveRenderDistance() * 16. + 32.) {
			frame.beam(new Stage.Beam(new Vec3(cx, cy - .5, cz), new Vec3(cx, cy + 30. + 30. * rise, cz), "column_star", 0xFFC060, .35f + .4f * rise, fade * flicker, age, false, 0f, true, site.seed));
		}

		ground(frame, site, age, rise, fade, 0xE03A08, 0xFF8A30, flicker, .5f, .3f, .5f);

		// Sparks and embers close up.
		if (site.distance < Quality.far(96.)) {
			frame.embers(new Stage.Embers(new Vec3(cx, cy - .5, cz), "spark", 0xFFE8B0, 0xFFFFFF, Math.round(20f + 40f * rise), 3f, 16f, .16f, .18f, fade, site.seed));
			frame.embers(new Stage.Embers(new Vec3(cx, cy - 1., cz), "ember", 0xFFA040, 0xFFD890, Math.round(10f + 20f * rise), 6f, 2.5f, .03f, .2f, fade, site.seed + 1));
		}
	}

	private static float wide(final Site site) {
		// Width stays 1 up to 90 blocks and reaches the 3.6 cap at 324.
		return Mth.clamp((float) site.distance / 90f, 1f, 3.6f);
	}

	// Star marker, sized by distance and faded out up close.
	private static void star(final Stage.Frame frame, final Site site, final double cx, final double cy, final double cz, final int colour, final float power) {
		// Example: distance 100 gives 3.4; the clamp keeps it between 2 and 11.
		final float scale = Mth.clamp((float) site.distance * .034f, 2f, 11f);
		frame.star(new Stage.Star(new Vec3(cx, cy, cz), colour, scale, power * Num.rise(8f, 30f, (float) site.distance)));
	}

	// Cracks and impact mark around the crater; skipped when far, too young, or when the
	// surrounding chunks are not loaded.
	private static void ground(final Stage.Frame frame, final Site site, final float age, final float rise, final float fade, final int line, final int core, final float flicker, final float crust, final float dust, final float lit) {
		if (site.distance > Quality.far(160.) || age < 8f) {
			return;
		}

		final var center = site.pos.above(3);
		final int span = 15;
		// Shift binds looser than minus, so this is (x - span) >> 4: the chunks covering 15 blocks
		// either side of the centre.
		for (int cx = center.getX() - span >> 4; cx <= center.getX() + span >> 4; cx++) {
			for (int cz = center.getZ() - span >> 4; cz <= center.getZ() + span >> 4; cz++) {
				if (!frame.level.getChunkSource().hasChunk(cx, cz)) {
					// A single missing chunk skips the whole ground mark.
					return;
				}
			}
		}

		final float base = rise * fade;
		// Cracks grow 0.45 per tick after age 8 and reach PATTERN 13 at about age 34.7.
		final float length = Math.min(PATTERN, 1f + (age - 8f) * .45f);
		final float cool = (1f - Num.rise(20f, 58f, age)) * fade;
		frame.ground(new Stage.Ground(center, "cracks", line, core, PATTERN, length, 2.6f, .32f * base * crust * flicker, cool, dust * base, 9f, "impact", 28f, .85f * base * lit * flicker, site.seed));
	}
}
