/*
 * Carries the lexicon's whole view in one packet: a flag, four string lists and two single
 * strings, which CODEC encodes in declaration order.
 */
package me.welbevik.unbound.network;

import java.util.List;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Everything the lexicon shows, as the server understands it. */
public record LexiconPayload(boolean full, List<String> seen, List<String> guesses,
		List<String> known, List<String> read, String flash, String wrong) implements CustomPacketPayload {

	public static final Type<LexiconPayload> TYPE = new Type<>(ModCommon.id("lexicon"));
	/**
	 * Each list goes out as its length followed by its strings, so an empty list costs only the
	 * length. The seven pairs must keep the record's order, since decoding reads values back by
	 * position and passes them to the canonical constructor.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, LexiconPayload> CODEC = StreamCodec.composite(
			ByteBufCodecs.BOOL, LexiconPayload::full,
			ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), LexiconPayload::seen,
			ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), LexiconPayload::guesses,
			ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), LexiconPayload::known,
			ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), LexiconPayload::read,
			ByteBufCodecs.STRING_UTF8, LexiconPayload::flash,
			ByteBufCodecs.STRING_UTF8, LexiconPayload::wrong,
			LexiconPayload::new);

	@Override public Type<LexiconPayload> type() { return TYPE; }
}
