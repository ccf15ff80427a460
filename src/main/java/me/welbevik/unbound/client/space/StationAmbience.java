package me.welbevik.unbound.client.space;

import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.station.Station;
import me.welbevik.unbound.space.station.Stations;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * The client hum of the station you fly close to.
 */
public final class StationAmbience {

	/** Ticks until the next hum check. */
	private static int wait = 40;

	private StationAmbience() {
	}

	public static void tick() {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		LocalPlayer player = mc.player;
		if (level == null || player == null || mc.isPaused()) return;
		// The countdown only runs while a level and player exist and the game is not paused. With
		// no station near, it is reset to 40, so the check repeats every 40 ticks.
		if (--wait > 0) return;
		wait = 40;

		// Stations with no entries in this dimension end the check before any distance search.
		if (Stations.in(level.dimension()).isEmpty()) return;
		Station station = Stations.near(level.dimension(), player.position(), 48.0D);
		if (station == null) return;

		RandomSource random = level.getRandom();
		// Once a hum plays, the next check waits 90 to 169 ticks, since nextInt(80) gives 0 to 79.
		wait = 90 + random.nextInt(80);

		/* Place the hum at most 12 blocks from the player, toward the station, so
		   it has a direction. The floor on the distance avoids dividing by zero. */
		Vec3 toward = station.center().subtract(player.position());
		double distance = Math.max(1.0D, toward.length());
		// At 48 blocks the scale is 12/48 = 0.25, which puts the sound 12 blocks out. Within 12
		// blocks the scale stays 1 and the sound sits on the station centre.
		Vec3 source = player.position().add(toward.scale(Math.min(1.0D, 12.0D / distance)));

		/* A different ground for each station, and the same one every time. */
		float ground = 0.55F + Math.floorMod(station.id().hashCode(), 6) * 0.06F;
		// floorMod keeps the index in 0..5 even for negative hash codes, so the pitch runs from
		// 0.55 to 0.85.
		level.playLocalSound(source.x, source.y, source.z, ModSounds.of("act.station.hum"),
				SoundSource.AMBIENT, 0.4F, ground, false);

		// About 40% of hums get a resonant layer, pitched between 0.5 and 0.8.
		if (random.nextFloat() < 0.4F) {
			level.playLocalSound(source.x, source.y, source.z,
					ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), SoundSource.AMBIENT,
					0.3F, 0.5F + random.nextFloat() * 0.3F, false);
		}
	}
}
