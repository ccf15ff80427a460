package me.welbevik.unbound.space.ship;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.UUIDUtil;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Per-ship drive cooldowns, persisted per world and keyed by ship UUID, so
 * they outlive the ship entity itself.
 * <p>
 * Only {@link Drive#STAR} and {@link Drive#FAR} are tracked here. Entries
 * whose clock already ran out are pruned whenever a new cooldown is written.
 */
public final class DriveRest extends SavedData {

	public enum Drive { STAR, FAR }

	/**
	 * The persisted form of one cooldown. An entry saved without "far" loads as a STAR cooldown.
	 */
	private record Rest(UUID ship, boolean far, long ready) {
		static final Codec<Rest> CODEC = RecordCodecBuilder.create(i -> i.group(
			UUIDUtil.CODEC.fieldOf("ship").forGetter(Rest::ship),
			Codec.BOOL.optionalFieldOf("far", false).forGetter(Rest::far),
			Codec.LONG.fieldOf("ready").forGetter(Rest::ready)
		).apply(i, Rest::new));
	}

	private static final Codec<DriveRest> CODEC =
		Rest.CODEC.listOf().fieldOf("resting").codec().xmap(DriveRest::new, DriveRest::encode);
	private static final SavedDataType<DriveRest> TYPE =
		new SavedDataType<>(ModCommon.id("drive_rest"), DriveRest::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

	private final Map<UUID, Long> star = new HashMap<>();
	private final Map<UUID, Long> far = new HashMap<>();

	private DriveRest() {}

	private DriveRest(List<Rest> all) {
		// Each entry goes into the map its flag names. A ship listed twice under one drive keeps
		// the later ready time.
		for (Rest r : all) (r.far() ? far : star).put(r.ship(), r.ready());
	}

	private List<Rest> encode() {
		List<Rest> out = new ArrayList<>(star.size() + far.size());
		star.forEach((id, ready) -> out.add(new Rest(id, false, ready)));
		far.forEach((id, ready) -> out.add(new Rest(id, true, ready)));
		return out;
	}

	private static DriveRest of(MinecraftServer server) {
		// Kept on the overworld, so every dimension shares one set of cooldowns, timed by
		// overworld game time.
		return server.overworld().getDataStorage().computeIfAbsent(TYPE);
	}

	/** Ticks left on this ship's cooldown. Zero means ready now. */
	public static int cooling(MinecraftServer server, Drive drive, UUID ship) {
		DriveRest d = of(server);
		Map<UUID, Long> map = drive == Drive.FAR ? d.far : d.star;
		Long ready = map.get(ship);
		if (ready == null) return 0;
		long left = ready - server.overworld().getGameTime();
		// An expired entry is dropped when it is read, and the data is marked dirty so the removal
		// is saved.
		if (left <= 0) {
			map.remove(ship);
			d.setDirty();
			return 0;
		}
		// Clamped so that a far-off ready time cannot wrap negative in the int cast.
		return (int) Math.min(Integer.MAX_VALUE, left);
	}

	/** Start a cooldown, and prune entries of this drive whose clock already ran out. */
	public static void rest(MinecraftServer server, Drive drive, UUID ship, long ticks) {
		DriveRest d = of(server);
		long now = server.overworld().getGameTime();
		Map<UUID, Long> map = drive == Drive.FAR ? d.far : d.star;
		// Pruning only touches the map of the drive being written.
		map.values().removeIf(ready -> ready <= now);
		// Negative ticks count as zero. For example, ticks -5 at time 1000 stores 1000, so the
		// next cooling call returns 0 and removes the entry.
		map.put(ship, now + Math.max(0L, ticks));
		d.setDirty();
	}
}
