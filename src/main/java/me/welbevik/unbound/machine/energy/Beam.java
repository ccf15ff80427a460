package me.welbevik.unbound.machine.energy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;

import net.minecraft.core.BlockPos;

/**
	One end's view of a beam: its {@link #sight}, how far along the line
	it is blocked, and the flow it carries. Each end keeps its own copy.
*/
public record Beam(Sight sight, float cut, int flow) {
	public enum Sight {OPEN, BLOCKED, FAR;

		public String id() {return name().toLowerCase(Locale.ROOT);}

		/**
		 * An id that matches no constant loads as OPEN, so an unknown saved sight never fails to
		 * decode.
		 */
		static Sight byId(String id) {
			for (var sight : values()) if (sight.id().equals(id)) return sight;
			return OPEN;
		}
	}

	/** the default beam: open, uncut, no flow */
	public static final Beam OPEN = new Beam(Sight.OPEN, 0f, 0);

	/** widest flow a beam carries, in either direction */
	public static final int STRONGEST = 4;

	public boolean open() {return sight == Sight.OPEN;}

	/** same sight and cut, new flow */
	public Beam flowing(int flow) {
		// Flow stays within [-STRONGEST, STRONGEST]: flowing(7) gives 4 and flowing(-9) gives -4.
		return new Beam(sight, cut, Math.clamp(flow, -STRONGEST, STRONGEST));
	}

	/** a beam keyed by its far end, as it is saved */
	public record Entry(BlockPos to, Beam beam) {
		/**
		 * Decoding clamps flow the same way flowing does. Missing fields fall back to an open,
		 * uncut beam with no flow.
		 */
		public static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
			BlockPos.CODEC.fieldOf("to").forGetter(Entry::to),
			Codec.STRING.xmap(Sight::byId, Sight::id)
				.optionalFieldOf("sight", Sight.OPEN).forGetter(e -> e.beam().sight()),
			Codec.FLOAT.optionalFieldOf("cut", 0f).forGetter(e -> e.beam().cut()),
			Codec.INT.optionalFieldOf("flow", 0).forGetter(e -> e.beam().flow())
		).apply(i, (to, sight, cut, flow) ->
			new Entry(to, new Beam(sight, cut, Math.clamp(flow, -STRONGEST, STRONGEST)))
		));
	}
}
