/*
 * Carries one glyph guess: an optional block position, then the glyph and the concept guessed for
 * it. CODEC writes and reads these three fields in that order, and type() reports the shared TYPE.
 */
package me.welbevik.unbound.network;

import java.util.Optional;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A player guesses the concept of a glyph.
    {@code pos} is the block the guess belongs to, if any. */
public record GlyphGuessPayload(Optional<BlockPos> pos, String glyph, String concept) implements CustomPacketPayload {

	public static final Type<GlyphGuessPayload> TYPE = new Type<>(ModCommon.id("glyph_guess"));
	/**
	 * The optional position goes out as a presence flag followed, only when present, by the block
	 * position, so a guess with no block costs just the flag.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, GlyphGuessPayload> CODEC = StreamCodec.composite(
			ByteBufCodecs.optional(BlockPos.STREAM_CODEC), GlyphGuessPayload::pos,
			ByteBufCodecs.STRING_UTF8, GlyphGuessPayload::glyph,
			ByteBufCodecs.STRING_UTF8, GlyphGuessPayload::concept,
			GlyphGuessPayload::new);

	@Override public Type<GlyphGuessPayload> type() { return TYPE; }
}
