package me.welbevik.unbound.event.hook.rifts;

import java.util.List;
import java.util.SplittableRandom;

import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Per-level event: the world's eye flicks. At a steady beat the ground jolts sideways and every
 * player out in it is thrown the same way. The beat and each jolt's direction follow from the
 * event's start alone, so the client foresees them from the published event without being told.
 */
public final class Saccade {
	private static final String ID = "saccade";

	private static final long FIRST = 200; // Ticks from the event's start to the first jolt

	private static final long PERIOD = 360; // Ticks between jolts

	private static final long AFTER = 14; // Ticks a jolt stays current once it has landed

	private static final double THROW = 0.9; // Sideways push at full strength, blocks per tick

	private static final double HOP = 0.25; // Upward push that lifts the thrown off the ground

	/**
	 * One jolt: the game time it lands and the horizontal unit direction it throws toward.
	 */
	public record Jolt(long at, Vec3 direction) {
	}

	private Saccade() {
	}

	/**
	 * The jolt coming next or landed within the last {@link #AFTER} ticks, or null while the
	 * event does not run in this level or has no jolt left before its end.
	 */
	public static @Nullable Jolt current(Level level) {
		Events.Active active = Events.find(level, ID);
		if (active == null) {
			return null;
		}
		long now = level.getGameTime();
		// The first jolt whose landing is later than AFTER ticks ago.
		long index = Math.max(0L, Math.floorDiv(now - AFTER - active.start() - FIRST, PERIOD) + 1);
		long at = active.start() + FIRST + index * PERIOD;
		if (at >= active.end()) {
			return null;
		}
		// Seeded by the start and the index, so server and client draw the same direction.
		double angle = new SplittableRandom(active.start() * 31L + index).nextDouble() * Math.PI * 2.0;
		return new Jolt(at, new Vec3(Math.cos(angle), 0.0, Math.sin(angle)));
	}

	public static void tick(ServerLevel level, float strength, List<ServerPlayer> players) {
		Jolt jolt = current(level);
		if (jolt == null || jolt.at() != level.getGameTime()) {
			return;
		}
		Vec3 push = jolt.direction().scale(THROW * strength);
		for (ServerPlayer player : players) {
			// Only those standing on the ground feel it; the airborne, swimmers, riders and fliers
			// are not touching the world that jolts.
			if (!player.onGround() || player.isInWater() || player.isPassenger() || player.getAbilities().flying
					|| player.isSpectator()) {
				continue;
			}
			RiftFx.impulse(player, push.x, HOP * strength, push.z);
			RiftFx.sound(level, player.position(), ModSounds.of("act.event.saccade"), 1.0F, 0.7F);
			RiftFx.sound(level, player.position(), ModSounds.layer(SoundEvents.WARDEN_HEARTBEAT), 0.8F, 1.6F);
		}
	}
}
