/*
 * Sweeps a ground-level front outward or inward from the spot where the caster stood when casting.
 * The front is a ring or cone. cast runs one wave and can schedule an echo of it later. A wave is
 * a series of fronts, each queued one step later than the last through GearTasks.later, and each
 * covers a band from inner to out. front draws particles along the band's outer edge and hits foes
 * inside the band. All fronts of one wave share one UUID set, so each foe is hit at most once per
 * wave; the echo builds a fresh set and can hit the same foes again. The whirl helix is scheduled
 * separately and does not touch the wave state.
 */
package me.welbevik.unbound.gear.ability;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.gear.Strike;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

// Sweeps out in an expanding (or, with "inward", shrinking) front across the ground from the caster's feet.
// An optional echo repeats the wave from the same spot, and an optional whirl adds a rising particle helix.
// Knockback, burn, chill, effects and soul-drain all come from config.
public final class WaveAbility implements Ability {
	@Override
	public boolean cast(Cast cast) {
		Params p = cast.params();
		ServerLevel level = cast.level();
		Vec3 origin = cast.player().position();
		Vec3 facing = cast.facing();
		// origin and facing are captured now, so the echo replays from the original spot and
		// direction even if the caster has moved.
		wave(cast, origin, facing, false);

		int echo = p.whole("echo", 0);
		if (echo > 0) {
			// The echo is skipped if the caster is dead when it comes due.
			GearTasks.later(level, echo, () -> { if (cast.player().isAlive()) wave(cast, origin, facing, true); });
		}
		double whirl = p.number("whirl", 0.0);
		if (whirl > 0) whirl(cast, origin, whirl);
		return true;
	}

	private static void wave(Cast cast, Vec3 origin, Vec3 facing, boolean echo) {
		Params p = cast.params();
		ServerLevel level = cast.level();
		double reach = Math.max(1.0, p.number("radius", 5.0));
		double speed = Math.max(0.2, p.number("speed", 0.7));
		// Half-width of the cone in radians; the default of 360 gives π, which front treats as a
		// full circle.
		double angle = Math.toRadians(Math.min(360.0, p.number("angle", 360.0)) / 2);
		// Radius 5 and speed 0.7 give ceil(7.14) = 8 fronts.
		int waves = (int) Math.ceil(reach / speed);
		Set<UUID> hit = new HashSet<>();
		boolean inward = p.flag("inward");
		for (int wave = 1; wave <= waves; wave++) {
			// Outward, out runs 0.7, 1.4, … 4.9, then is capped at 5.0. Inward, it runs 5.0, 4.3,
			// … down to a floor of speed (0.7), so the last band reaches the centre.
			double out = inward ? Math.max(speed, reach - (wave - 1) * speed) : Math.min(reach, wave * speed);
			double inner = out - speed;
			GearTasks.later(level, wave - 1, () -> front(cast, origin, facing, inner, out, angle, hit, echo));
		}
		GearFx.sound(level, origin, ModSounds.of("act.gear.wave"), 1f, echo ? 1.0f : 0.8f);
		GearFx.sound(level, origin, p.text("sound", ""), 1f, 1.0f);
		int color = cast.color(0xD8E4FF);
		GearFx.burst(level, origin.add(0, 0.2, 0), "ring", color, 1.4f, 1, 0.0, 0.0);
		if (p.flag("split")) GearFx.burst(level, origin.add(0, 0.25, 0), "ring", p.color("color2", color), 1.1f, 1, 0.0, 0.0);
		GearFx.crumbs(level, origin, 30, 1.2);
	}

	/**
	 * Sign of the 2D cross product of facing and the offset; points straight ahead or behind
	 * (zero) count as not right.
	 */
	private static boolean right(Vec3 facing, double x, double z) { return facing.x * z - facing.z * x > 0; }

	private static void front(Cast cast, Vec3 origin, Vec3 facing, double inner, double out,
			double angle, Set<UUID> hit, boolean echo) {
		Params p = cast.params();
		ServerLevel level = cast.level();
		boolean split = p.flag("split");
		int color = cast.color(0xD8E4FF);
		String base = cast.particle("mote");
		int aura2 = p.color("color2", color);
		String particle2 = p.text("particle2", base);
		// Particle count scales with edge length; a full circle at out 5 gives 50, with a floor of
		// 8.
		int arc = Math.max(8, (int) (out * 10 * (angle / Math.PI)));
		double centre = Math.atan2(facing.z, facing.x);
		for (int i = 0; i < arc; i++) {
			// A full circle spaces points evenly without repeating the start angle. A cone spans
			// centre ± angle with both ends included; max(1, arc-1) guards the division.
			double a = angle >= Math.PI ? 2 * Math.PI * i / arc : centre - angle + 2 * angle * i / Math.max(1, arc - 1);
			double px = Math.cos(a) * out, pz = Math.sin(a) * out;
			Vec3 foot = cast.ground(origin.x + px, origin.y, origin.z + pz, 2, 3);
			if (foot == null) continue; // no floor here: the front leaves a gap
			// split: one side of the front shows the burning particles, the other the chilling ones
			boolean first = !split || (right(facing, px, pz) != echo);
			GearFx.burst(level, foot.add(0, 0.12, 0), first ? base : particle2, first ? color : aura2, 1.0f, 1, 0.05, 0.0);
			if (i % 3 == 0) GearFx.crumbs(level, foot, 1, 0.1);
		}
		// A loose box only; the exact band, cone and height tests follow.
		AABB zone = new AABB(origin, origin).inflate(out + 1, 2.5, out + 1);
		for (LivingEntity e : Strike.foes(level, cast.player(), zone)) {
			Vec3 rel = new Vec3(e.getX() - origin.x, 0, e.getZ() - origin.z);
			double dist = rel.length();
			// Half the foe's width widens the band; with inner 1.4, out 2.1 and width 0.6,
			// distances 1.1 to 2.4 pass.
			if (dist > out + e.getBbWidth() * 0.5 || dist < inner - e.getBbWidth() * 0.5) continue;
			if (hit.contains(e.getUUID())) continue;
			// Foes within 0.3 of the origin skip the cone test because their direction is
			// unreliable; the clamp keeps acos inside its domain.
			if (angle < Math.PI && dist > 0.3) {
				double offAxis = Math.acos(Math.max(-1, Math.min(1, rel.scale(1 / dist).dot(facing))));
				if (offAxis > angle) continue;
			}
			if (Math.abs(e.getY() - origin.y) > 3) continue;
			hit.add(e.getUUID());

			cast.hurt(e, p.decimal("damage", 5.0f));
			Strike.knock(e, origin, p.number("push", 1.0), p.number("lift", 0.35));
			Vec3 middle = e.position().add(0, e.getBbHeight() * 0.5, 0);
			float drain = p.decimal("drain", 0.0f);
			if (drain > 0 && cast.player().isAlive()) {
				// Healing is applied once per foe hit, so more foes in one front heal more.
				cast.player().heal(drain);
				GearFx.line(level, middle, cast.player().position().add(0, cast.player().getBbHeight() * 0.5, 0),
					p.text("drain_particle", "soul"), p.color("drain_color", color), 0.8f, 0.7);
			}
			if (!split) {
				cast.afflict(e);
				cast.burn(e); cast.chill(e);
				GearFx.burst(level, middle, "spark", color, 1.0f, 4, 0.2, 0.05);
				continue;
			}
			// split: one side of the front burns, the other chills; the echo swaps the sides
			boolean onThis = (right(facing, rel.x, rel.z) == echo);
			if (onThis) {
				cast.effect(e, "effect2"); cast.chill(e);
				GearFx.burst(level, middle, particle2, aura2, 1.1f, 6, 0.25, 0.05);
			} else {
				cast.effect(e, "effect"); cast.burn(e);
				GearFx.burst(level, middle, base, color, 1.1f, 6, 0.25, 0.05);
			}
		}
	}

	// Particle helix of three strands rising around the caster up to the given height.
	private static void whirl(Cast cast, Vec3 origin, double height) {
		ServerLevel level = cast.level();
		int color = cast.color(0xD8E4FF);
		String particle = cast.particle("mote");
		// 14 steps, each queued one step later and climbing height/14. Each step draws 3 strands
		// 120° apart, 3 points each, and the radius widens with height (0.5 + 0.35h).
		int span = 14;
		for (int i = 0; i < span; i++) {
			double y0 = height * i / span, turn = i * 0.9;
			GearTasks.later(level, i, () -> {
				for (int strand = 0; strand < 3; strand++)
					for (int j = 0; j < 3; j++) {
						double h = y0 + height * j / span / 3.0, r = 0.5 + h * 0.35;
						double th = turn + j * 0.3 + strand * Math.PI * 2 / 3;
						GearFx.burst(level, origin.add(Math.cos(th) * r, h + 0.1, Math.sin(th) * r),
							particle, color, 1.1f, 1, 0.02, 0.0);
					}
			});
		}
		GearFx.sound(level, origin, ModSounds.of("act.gear.wave.whirl"), 0.9f, 0.7f);
	}
}
