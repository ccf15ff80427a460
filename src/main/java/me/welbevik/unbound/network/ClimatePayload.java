/*
 * Sends two climate floats to the client.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Climate readings for the client: exposure and acid. */
public record ClimatePayload(float exposure, float acid) implements CustomPacketPayload {
	public static final Type<ClimatePayload> TYPE = new Type<>(ModCommon.id("climate"));

	/**
	 * Exposure is written before acid and the constructor takes them in that order, so swapping
	 * the pairs here would swap the readings on the client.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, ClimatePayload> CODEC =
			StreamCodec.composite(
					ByteBufCodecs.FLOAT, ClimatePayload::exposure,
					ByteBufCodecs.FLOAT, ClimatePayload::acid,
					ClimatePayload::new);

	@Override
	public Type<ClimatePayload> type() {
		return TYPE;
	}
}
