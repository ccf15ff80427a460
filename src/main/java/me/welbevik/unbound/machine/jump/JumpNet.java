package me.welbevik.unbound.machine.jump;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/** Saved registry of the jump pads in a level, keyed by position. */
public final class JumpNet extends SavedData {

	public record Pad(
			BlockPos pos, UUID owner, String keeper, String name,
			boolean open
	) {
		/**
		 * Keeper, name and open have defaults, so entries saved without them still load.
		 */
		static final Codec<Pad> CODEC = RecordCodecBuilder.create(i -> i.group(
				BlockPos.CODEC.fieldOf("pos").forGetter(Pad::pos),
				UUIDUtil.CODEC.fieldOf("owner").forGetter(Pad::owner),
				Codec.STRING.optionalFieldOf("keeper", "")
						.forGetter(Pad::keeper),
				Codec.STRING.optionalFieldOf("name", "").forGetter(Pad::name),
				Codec.BOOL.optionalFieldOf("open", false).forGetter(Pad::open)
		).apply(i, Pad::new));

		/** Whether the player is allowed to use this pad. */
		public boolean admits(UUID player) {
			// An open pad admits anyone; a closed one admits only its owner.
			return open || owner.equals(player);
		}
	}

	/**
	 * Saved as a plain list; when loading, a later pad at the same position replaces an earlier
	 * one.
	 */
	private static final Codec<JumpNet> CODEC = Pad.CODEC.listOf().xmap(
			JumpNet::new, net -> List.copyOf(net.pads.values()));
	private static final SavedDataType<JumpNet> TYPE = new SavedDataType<>(
			ModCommon.id("jump_pads"), JumpNet::new, CODEC,
			DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

	private final Map<BlockPos, Pad> pads = new HashMap<>();

	private JumpNet() { }

	private JumpNet(List<Pad> found) {
		for(Pad pad: found)
			pads.put(pad.pos(), pad);
	}

	/** The net stored with the given level. */
	public static JumpNet of(ServerLevel level) {
		// Creates an empty net if the level has none stored yet.
		return level.getDataStorage().computeIfAbsent(TYPE);
	}

	/** The pad at the position, or null if none is registered. */
	public @Nullable Pad get(BlockPos pos) { return pads.get(pos); }

	public void put(Pad pad) {
		// Marks dirty only when the pad differs from the one already stored, compared by record
		// equality.
		if(!pad.equals(pads.put(pad.pos(), pad)))
			setDirty();
	}

	public void remove(BlockPos pos) {
		if(pads.remove(pos) != null)
			setDirty();
	}

	/** Every other pad the player may jump to from {@code from}, nearest
	 * first, ties broken by position. */
	public List<Pad> reachable(UUID player, BlockPos from) {
		List<Pad> out = new ArrayList<>();
		for(Pad pad: pads.values()) {
			if(!pad.pos().equals(from) && pad.admits(player))
				out.add(pad);
		}
		// Ordering by position after distance keeps the result the same whatever the map's
		// iteration order.
		out.sort((a, b) -> {
			int c = Double.compare(
					a.pos().distSqr(from), b.pos().distSqr(from));
			if(c != 0) return c;
			return a.pos().compareTo(b.pos());
		});
		return out;
	}
}
