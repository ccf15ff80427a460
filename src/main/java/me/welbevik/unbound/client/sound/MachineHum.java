package me.welbevik.unbound.client.sound;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.welbevik.unbound.machine.DeviceBlock;
import me.welbevik.unbound.machine.DeviceBlockEntity;
import me.welbevik.unbound.machine.Kind;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jspecify.annotations.Nullable;

/**
 * Looping hum for working machines near the player.
 *
 * Every few ticks the loaded chunks around the player are scanned for working devices; the
 * closest ones within reach each keep one looping sound, which fades in while the machine is
 * wanted and fades out and stops otherwise.
 *
 * Each kind's sound resolves as {@code machine.hum.<kind>}; a kind without such a sound stays
 * silent.
 */
public final class MachineHum {

	/**
	 * The scan runs once per 10 client ticks. Hum volumes still change every tick.
	 */
	private static final int EVERY = 10;
	private static final int VOICES = 4;
	/**
	 * Measured in blocks from the block centre to the player's eyes.
	 */
	private static final double REACH = 16;
	private static final float LOUD = 0.55f;

	/**
	 * A hum stays here after it falls out of want, until its fade-out stops it.
	 */
	private static final Map<BlockPos, Hum> PLAYING = new HashMap<>();

	// Resolved hum sounds per kind, and the kinds known to have none.
	private static final Map<Kind, SoundEvent> EVENTS = new EnumMap<>(Kind.class);

	private static final Map<Kind, Boolean> SILENT = new EnumMap<>(Kind.class);

	private static int clock;

	private MachineHum() {
	}

	public static void tick(Minecraft client) {
		if (++clock % EVERY != 0) {
			return;
		}

		ClientLevel level = client.level;
		LocalPlayer player = client.player;
		List<Working> want = new ArrayList<>();
		// With no level or player, want stays empty, so every playing hum is marked unwanted and
		// fades out.
		if (level != null && player != null) {
			// Scan the player's chunk and its neighbours; chunks not loaded yet are skipped.
			int cx = player.blockPosition().getX() >> 4, cz = player.blockPosition().getZ() >> 4;
			for (int dx = -1; dx <= 1; dx++) {
				for (int dz = -1; dz <= 1; dz++) {
					LevelChunk chunk = level.getChunkSource().getChunkNow(cx + dx, cz + dz);
					if (chunk == null) {
						continue;
					}
					for (BlockEntity be : chunk.getBlockEntities().values()) {
						if (!(be instanceof DeviceBlockEntity device)) {
							continue;
						}
						SoundEvent event = sound(device.kind());
						BlockState state = device.getBlockState();
						// The hasProperty check skips device states without WORKING; getValue
						// would throw on them.
						if (event == null || !state.hasProperty(DeviceBlock.WORKING) || !state.getValue(DeviceBlock.WORKING)) {
							continue;
						}
						double distance = Math.sqrt(device.getBlockPos().distToCenterSqr(player.getX(), player.getEyeY(), player.getZ()));
						if (distance <= REACH) {
							want.add(new Working(device.getBlockPos().immutable(), event, distance));
						}
					}
				}
			}
			// Nearest first, so the truncation below keeps the closest four.
			want.sort((a, b) -> Double.compare(a.distance, b.distance));
			if (want.size() > VOICES) {
				want.subList(VOICES, want.size()).clear();
			}
		}

		// Hums that aren't marked wanted again below fade out on their own ticks.
		for (Hum hum : PLAYING.values()) {
			hum.wanted = false;
		}
		for (Working working : want) {
			Hum hum = PLAYING.get(working.pos);
			// A hum that has already stopped, or that the sound manager no longer plays, is
			// replaced by a new instance at the same position.
			if (hum == null || hum.isStopped() || !client.getSoundManager().isActive(hum)) {
				hum = new Hum(working.pos, working.sound);
				PLAYING.put(working.pos, hum);
				client.getSoundManager().play(hum);
			}
			hum.wanted = true;
		}

		// Only stopped hums are removed. A hum that is still fading stays until Hum.tick stops it.
		PLAYING.values().removeIf(AbstractTickableSoundInstance::isStopped);
	}

	private static @Nullable SoundEvent sound(Kind kind) {
		if (SILENT.containsKey(kind)) {
			return null;
		}
		SoundEvent event = EVENTS.get(kind);
		if (event == null) {
			event = ModSounds.find("machine.hum." + kind.name().toLowerCase(Locale.ROOT));
			if (event == null) {
				// Remember the silence so the lookup isn't retried on every scan.
				SILENT.put(kind, Boolean.TRUE);
				return null;
			}
			EVENTS.put(kind, event);
		}
		return event;
	}

	private record Working(BlockPos pos, SoundEvent sound, double distance) {
	}

	/**
	 * A looping hum that eases toward full volume while wanted and stops once it has faded out.
	 */
	private static final class Hum extends AbstractTickableSoundInstance {

		boolean wanted = true;

		Hum(BlockPos pos, SoundEvent sound) {
			super(sound, SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
			this.looping = true;
			this.delay = 0;
			// Starts at the same 0.02 below which an unwanted hum stops.
			this.volume = 0.02f;
			this.x = pos.getX() + 0.5;
			this.y = pos.getY() + 0.5;
			this.z = pos.getZ() + 0.5;
		}

		@Override
		public void tick() {
			float target = wanted ? LOUD : 0.0f;
			// Closes 12% of the gap each tick. Fading from 0.55 drops below 0.02 after 26 ticks
			// (0.55 × 0.88^26 ≈ 0.019).
			this.volume += (target - this.volume) * 0.12f;
			// A wanted hum never stops itself, however quiet it is.
			if (target == 0.0f && this.volume < 0.02f) {
				stop();
			}
		}

		@Override
		public boolean canStartSilent() {
			// Lets the hum start even though it begins almost silent.
			return true;
		}
	}
}
