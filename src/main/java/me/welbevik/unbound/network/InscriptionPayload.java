/*
 * Carries the inscription state at one block: its position, its phrase, and two flags, encoded
 * field by field in the order the record declares them.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The phrase inscribed at a block, whether it is sealed, and whether it belongs to a cache. */
public record InscriptionPayload(BlockPos pos, String phrase, boolean sealed, boolean cache) implements CustomPacketPayload {
	public static final Type<InscriptionPayload> TYPE = new Type<>(ModCommon.id("inscription"));
	/**
	 * Decoding reads fields back by position, so sealed and cache must stay in this order on both
	 * ends or the two flags swap silently.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, InscriptionPayload> CODEC = StreamCodec.composite(
			BlockPos.STREAM_CODEC, InscriptionPayload::pos,
			ByteBufCodecs.STRING_UTF8, InscriptionPayload::phrase,
			ByteBufCodecs.BOOL, InscriptionPayload::sealed,
			ByteBufCodecs.BOOL, InscriptionPayload::cache,
			InscriptionPayload::new);

	@Override public Type<InscriptionPayload> type() { return TYPE; }
}
