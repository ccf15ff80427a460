/*
 * Sends a deck cue code together with two strings. The codec writes them in record order: cue,
 * caption, route.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A deck cue for the client, with a caption and a route; {@code cue} is
 * one of the constants below.
 */
public record DeckCuePayload(int cue, String caption, String route)
		implements CustomPacketPayload {

	/**
	 * These are the cue codes. The codec sends them as a plain var-int and does not check the
	 * range, so any int decodes as is.
	 */
	public static final int SHUTTER = 0;
	public static final int OPEN = 1;
	public static final int SLEEP = 2;
	public static final int WAKE = 3;

	public static final Type<DeckCuePayload> TYPE =
			new Type<>(ModCommon.id("deck_cue"));

	/**
	 * Both strings use the default UTF-8 codec, written caption first and then route, matching the
	 * constructor's parameter order.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, DeckCuePayload> CODEC =
			StreamCodec.composite(
					ByteBufCodecs.VAR_INT, DeckCuePayload::cue,
					ByteBufCodecs.STRING_UTF8, DeckCuePayload::caption,
					ByteBufCodecs.STRING_UTF8, DeckCuePayload::route,
					DeckCuePayload::new);

	@Override
	public Type<DeckCuePayload> type() {
		return TYPE;
	}
}
