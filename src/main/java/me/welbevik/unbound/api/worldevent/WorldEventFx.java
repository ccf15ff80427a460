/*
 * Particle helpers that draw a rune ring or a burst of sparks in a given colour, both passing
 * through RockFx.
 */
package me.welbevik.unbound.api.worldevent;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.event.hook.ceres.RockFx;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class WorldEventFx {
	private WorldEventFx() {
	}

	public static void sign(ServerLevel level, Vec3 at, double radius, int argb) {
		// The particle count grows with the ring size, three per block of radius, clamped to
		// 6..48. Radius 5 gives 15, radius 1 gives 6 and radius 20 gives 48.
		int count = Mth.clamp((int) Math.round(radius * 3.0), 6, 48);
		// The ring is lifted 0.1 above the given point.
		RockFx.ring(level, new BossParticle(BossParticle.Kind.RUNE, argb), at.add(0.0, 0.1, 0.0), radius, count);
	}

	public static void sparks(ServerLevel level, Vec3 at, int count, int argb) {
		// The count is clamped to 1..64, spread 0.4 on each axis with speed 0.08.
		RockFx.emit(level, new BossParticle(BossParticle.Kind.SPARK, argb), at.x, at.y, at.z, Mth.clamp(count, 1, 64), 0.4, 0.4, 0.4, 0.08);
	}
}
