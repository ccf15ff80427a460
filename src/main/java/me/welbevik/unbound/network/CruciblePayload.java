package me.welbevik.unbound.network;

import java.util.List;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The crucible's wake at an anvil: the lines to show, whether this is
 * the first wake, and whether the anvil is creative.
 */
public record CruciblePayload(BlockPos anvil, boolean first, List<GateWakePayload.Line> lines, boolean creative)
		implements CustomPacketPayload {

	public static final Type<CruciblePayload> TYPE =
			new Type<>(ModCommon.id("crucible_wake"));

	/**
	 * The lines reuse GateWakePayload.Line's codec, so any change to that format changes this
	 * payload too. The first BOOL comes before the list and creative after it.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, CruciblePayload> CODEC =
			StreamCodec.composite(
					BlockPos.STREAM_CODEC, CruciblePayload::anvil,
					ByteBufCodecs.BOOL, CruciblePayload::first,
					GateWakePayload.Line.CODEC.apply(ByteBufCodecs.list()), CruciblePayload::lines,
					ByteBufCodecs.BOOL, CruciblePayload::creative,
					CruciblePayload::new);

	@Override
	public Type<CruciblePayload> type() {
		return TYPE;
	}
}
