package me.welbevik.unbound.network;

import java.util.List;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

/** The wake state of a gate core: its world, the lines of its wake screen, and whether the player is in creative. */
public record GateWakePayload(BlockPos core, String world, List<Line> lines, boolean creative)
        implements CustomPacketPayload {

	/** One line of the wake screen: its text, whether it is met, and an optional item with the count held. */
	public record Line(Component text, boolean met, ItemStack item, int have) {
		/**
		 * Wire order is text, met, item, have. The optional item codec lets a line carry the empty
		 * stack, which is what makes it not a price. The loom packet shares this codec, so a
		 * change here reshapes both packets.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, Line> CODEC = StreamCodec.composite(
				ComponentSerialization.STREAM_CODEC, Line::text,
				ByteBufCodecs.BOOL, Line::met,
				ItemStack.OPTIONAL_STREAM_CODEC, Line::item,
				ByteBufCodecs.VAR_INT, Line::have,
				Line::new);

		/** A line that carries an item is a price. */
		public boolean price() { return !this.item.isEmpty(); }
	}

	public static final Type<GateWakePayload> TYPE = new Type<>(ModCommon.id("gate_wake"));
	/**
	 * Field order here is the order on the wire; the lines go as a VarInt count followed by each
	 * line.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, GateWakePayload> CODEC = StreamCodec.composite(
			BlockPos.STREAM_CODEC, GateWakePayload::core,
			ByteBufCodecs.STRING_UTF8, GateWakePayload::world,
			Line.CODEC.apply(ByteBufCodecs.list()), GateWakePayload::lines,
			ByteBufCodecs.BOOL, GateWakePayload::creative,
			GateWakePayload::new);

	@Override public Type<GateWakePayload> type() { return TYPE; }
}
