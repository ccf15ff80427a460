package me.welbevik.unbound.client.flight.fx;

import java.lang.ref.WeakReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Holds the biome at the camera while in the mod's dimensions, tagged with its level, and
 * updated only when a loaded chunk shows a different biome.
 */
final class FxOutrun {
	/** The held biome, tagged with its level so a session change cannot follow it. */
	private static volatile @Nullable Held held;

	/** Off-switch for the held biome. */
	static volatile boolean enabled = true;

	/**
	 * The weak reference keeps a closed level from being held alive through the cache.
	 */
	private record Held(WeakReference<ClientLevel> level, Holder<Biome> biome) {
	}

	private FxOutrun() {
	}

	/** Samples the biome at the camera; only a loaded chunk is read. */
	static void tick() {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		// Only dimensions in the "unbound" namespace are tracked.
		if (level == null || !level.dimension().identifier().getNamespace().equals("unbound")) {
			held = null;
			return;
		}
		Held previous = held;
		// Drops the held biome as soon as the level changes.
		if (previous != null && previous.level.get() != level) previous = held = null;
		Vec3 eye = mc.gameRenderer.mainCamera().position();
		int x = Mth.floor(eye.x), z = Mth.floor(eye.z);
		// An unloaded chunk keeps the previous value, or none.
		if (!level.getChunkSource().hasChunk(x >> 4, z >> 4)) return;
		// Noise biomes are stored at quarter resolution, so block coordinates are converted first.
		Holder<Biome> current = level.getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(Mth.floor(eye.y)), QuartPos.fromBlock(z));
		// Compared by reference; the same holder keeps the existing record.
		if (previous == null || previous.biome != current) held = new Held(new WeakReference<>(level), current);
	}

	/** The held biome when enabled and held for {@code level}, otherwise null. */
	static @Nullable Holder<Biome> beyond(ClientLevel level) {
		Held h = held;
		// Read once into a local, so the check and the return use the same snapshot.
		return enabled && h != null && h.level.get() == level ? h.biome : null;
	}

	/** Whether the chunk at {@code eye} is loaded. */
	static boolean arrived(ClientLevel level, Vec3 eye) {
		return level.getChunkSource().hasChunk(Mth.floor(eye.x) >> 4, Mth.floor(eye.z) >> 4);
	}
}
