/*
 * Sends the anomaly readings as two floats and two var-ints in a fixed order. The flag constants
 * share one int bit set, so one payload can report several conditions at once.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Anomaly state for the client: heat, plasma, feed, and a bit set of
 * the flags below.
 */
public record AnomalyStatePayload(float heat, int plasma, float feed, int flags)
		implements CustomPacketPayload {

	/**
	 * Each constant is a separate bit, so they combine with |. For example, MASS | BALLAST = 0b101
	 * = 5, and (flags & BALLAST) != 0 tests a single flag.
	 */
	public static final int MASS = 0b1;
	public static final int SPARK = 0b10;
	public static final int BALLAST = 0b100;
	public static final int EXOTIC = 0b1000;

	public static final Type<AnomalyStatePayload> TYPE =
			new Type<>(ModCommon.id("anomaly_state"));

	/**
	 * The order is heat, plasma, feed, flags, matching the record constructor's parameter order.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, AnomalyStatePayload> CODEC =
			StreamCodec.composite(
					ByteBufCodecs.FLOAT, AnomalyStatePayload::heat,
					ByteBufCodecs.VAR_INT, AnomalyStatePayload::plasma,
					ByteBufCodecs.FLOAT, AnomalyStatePayload::feed,
					ByteBufCodecs.VAR_INT, AnomalyStatePayload::flags,
					AnomalyStatePayload::new);

	@Override
	public Type<AnomalyStatePayload> type() {
		return TYPE;
	}
}
