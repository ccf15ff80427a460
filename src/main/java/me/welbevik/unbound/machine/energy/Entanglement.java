/*
 * Keeps, in saved data on the overworld, the set of registered crystals and a list of pairs, each
 * carrying one shared stored amount. The index maps every paired position to its pair's slot in
 * that list and is not saved, so it is rebuilt on load and after each add or removal. Every change
 * that should persist calls setDirty so the storage writes it out.
 */
package me.welbevik.unbound.machine.energy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
	Overworld-anchored registry of entangled crystals, their pairs and
	each pair's shared pool.
*/
public final class Entanglement extends SavedData {
	/** most energy a pair's pool holds */
	public static final long CAPACITY = 256_000;

	/**
	 * Immutable, so a change to the pool replaces the whole pair in its slot.
	 */
	private record Pair(GlobalPos first, GlobalPos second, long stored) {
		static final Codec<Pair> CODEC = RecordCodecBuilder.create(i -> i.group(
			GlobalPos.CODEC.fieldOf("first").forGetter(Pair::first),
			GlobalPos.CODEC.fieldOf("second").forGetter(Pair::second),
			Codec.LONG.optionalFieldOf("stored", 0L).forGetter(Pair::stored)
		).apply(i, Pair::new));

		boolean has(GlobalPos pos) {return first.equals(pos) || second.equals(pos);}

		/**
		 * A position not in the pair gets first back.
		 */
		GlobalPos other(GlobalPos pos) {return first.equals(pos) ? second : first;}
	}

	private record State(List<GlobalPos> known, List<Pair> pairs) {
		static final Codec<State> CODEC = RecordCodecBuilder.create(i -> i.group(
			GlobalPos.CODEC.listOf().optionalFieldOf("known", List.of()).forGetter(State::known),
			Pair.CODEC.listOf().optionalFieldOf("pairs", List.of()).forGetter(State::pairs)
		).apply(i, State::new));
	}

	/**
	 * Saves copies of known and pairs only; index is derived from pairs.
	 */
	private static final Codec<Entanglement> CODEC = State.CODEC.xmap(
		Entanglement::new,
		it -> new State(List.copyOf(it.known), List.copyOf(it.pairs))
	);

	/**
	 * With nothing saved yet, the no-argument constructor yields an empty registry.
	 */
	private static final SavedDataType<Entanglement> TYPE = new SavedDataType<>(
		ModCommon.id("entanglement"), Entanglement::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE
	);

	private final Set<GlobalPos> known = new HashSet<>();
	private final List<Pair> pairs = new ArrayList<>();
	/**
	 * Slots shift when a pair is removed, so the index is valid only until the next reindex.
	 */
	private final Map<GlobalPos, Integer> index = new HashMap<>();

	private Entanglement() {}

	private Entanglement(State state) {
		this.known.addAll(state.known());
		this.pairs.addAll(state.pairs());
		reindex();
	}

	public static Entanglement of(MinecraftServer server) {
		return server.overworld().getDataStorage().computeIfAbsent(TYPE);
	}

	private void reindex() {
		this.index.clear();
		// Pairs [A-B, C-D] give A→0, B→0, C→1, D→1.
		for (var i = 0; i < pairs.size(); i++) {
			this.index.put(pairs.get(i).first(), i);
			this.index.put(pairs.get(i).second(), i);
		}
	}

	public void register(GlobalPos crystal) {
		if (known.add(crystal)) setDirty();
	}

	/** is this crystal in the registry? */
	public boolean known(GlobalPos crystal) {return known.contains(crystal);}

	public void forget(GlobalPos crystal) {
		// The non-short-circuit | makes unpair run even when the crystal was in known.
		if (known.remove(crystal) | unpair(crystal)) setDirty();
	}

	private boolean unpair(GlobalPos crystal) {
		var at = index.get(crystal);
		if (at == null) return false;
		// The int cast picks List.remove by index rather than by Integer value; later pairs move
		// down one slot, hence the reindex.
		pairs.remove((int) at);
		reindex();
		return true;
	}

	/**
		Binds two crystals. Any earlier pair of either one is dissolved,
		pool included; the new pair starts empty.
	*/
	public void pair(GlobalPos first, GlobalPos second) {
		// Either crystal's old partner is left unpaired, and its old pool is discarded.
		unpair(first);
		unpair(second);
		pairs.add(new Pair(first, second, 0));
		reindex();
		setDirty();
	}

	/** the crystal paired with this one, or null when unpaired */
	public @Nullable GlobalPos partner(GlobalPos crystal) {
		var at = index.get(crystal);
		return at == null ? null : pairs.get(at).other(crystal);
	}

	public long stored(GlobalPos crystal) {
		var at = index.get(crystal);
		return at == null ? 0 : pairs.get(at).stored();
	}

	/** adds energy to the pool of a crystal's pair (negative withdraws),
		clamped to {@code [0, CAPACITY]}; nothing happens for an
		unpaired crystal or zero joules. */
	public void move(GlobalPos crystal, long joules) {
		var at = index.get(crystal);
		if (at == null || joules == 0) return;
		var pair = pairs.get(at);
		// Replacing at the same slot keeps the index valid; for example, 255,500 stored plus 1,024
		// clamps to 256,000.
		pairs.set(at, new Pair(
			pair.first(), pair.second(),
			Math.clamp(pair.stored() + joules, 0, CAPACITY)
		));
		setDirty();
	}
}
