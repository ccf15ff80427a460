package me.welbevik.unbound.space.anomaly;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import me.welbevik.unbound.ModCommon;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Per-level record of the blind spot: the pass it belongs to, the lit count
 * and the cleared flag. Reads for any other pass come back empty.
 */
public final class BlindSpotLog extends SavedData {

	/**
	 * These field names are the saved format; renaming one stops existing saves from reading it.
	 */
	private static final Codec<BlindSpotLog> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.LONG.fieldOf("pass").forGetter(d -> d.pass),
			Codec.INT.fieldOf("lit").forGetter(d -> d.lit),
			Codec.BOOL.fieldOf("cleared").forGetter(d -> d.cleared)
	).apply(instance, BlindSpotLog::new));

	private static final SavedDataType<BlindSpotLog> TYPE = new SavedDataType<>(
			ModCommon.id("blind_spot"), BlindSpotLog::new, CODEC,
			DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

	private long pass;
	private int lit;
	private boolean cleared;

	/**
	 * Pass -1 marks an empty log, so every real pass reads 0 lit and not cleared.
	 */
	private BlindSpotLog() { this(-1L, 0, false); }

	private BlindSpotLog(long pass, int lit, boolean cleared) {
		this.pass = pass;
		this.lit = lit;
		this.cleared = cleared;
	}

	static BlindSpotLog of(ServerLevel level) {
		// Creates an empty log the first time a level asks.
		return level.getDataStorage().computeIfAbsent(TYPE);
	}

	/** The lit count for this pass, or zero for any other. */
	int lit(long passId) { return pass == passId ? lit : 0; }

	/**
	 * False for any pass other than the one stored.
	 */
	boolean cleared(long passId) { return pass == passId && cleared; }

	/** Write only on change. */
	void write(long passId, int total, boolean whole) {
		// Skips setDirty when nothing changed, so repeated calls cause no save. A new pass id
		// replaces the old pass's record; only one pass is kept.
		if (pass == passId && lit == total && cleared == whole) return;
		pass = passId;
		lit = total;
		cleared = whole;
		setDirty();
	}
}
