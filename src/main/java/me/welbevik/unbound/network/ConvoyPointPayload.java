/*
 * Sends the convoy position as three floats, followed by stage and hull as one byte each, using a
 * hand-written codec.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Live convoy position, with its stage and hull as single bytes. */
public record ConvoyPointPayload(float x, float y, float z, byte stage, byte hull) implements CustomPacketPayload {
	public static final Type<ConvoyPointPayload> TYPE =
			new Type<>(ModCommon.id("convoy_point"));

	/**
	 * StreamCodec.of takes the encoder first and the decoder second. The decoder reads x, y, z,
	 * stage and hull in exactly the order the encoder writes them.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, ConvoyPointPayload> CODEC = StreamCodec.of(
			(buf, payload) -> {
				buf.writeFloat(payload.x);
				buf.writeFloat(payload.y);
				buf.writeFloat(payload.z);
				// writeByte keeps the low 8 bits and readByte returns a signed byte. Since both
				// fields are bytes, any value from -128 to 127 round-trips unchanged.
				buf.writeByte(payload.stage);
				buf.writeByte(payload.hull);
			},
			buf -> new ConvoyPointPayload(buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readByte(), buf.readByte())
	);

	@Override
	public Type<ConvoyPointPayload> type() {
		return TYPE;
	}
}
