/*
 * Carries an action kind, an anomaly name and an int argument as a custom payload. The codec
 * writes the kind's ordinal as a var-int, then the string, then the value, and decoding reads them
 * back in that same order.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A client request to act on an anomaly; out-of-range kinds are clamped on decode. */
public record AnomalyActionPayload(Kind kind, String anomaly, int value) implements CustomPacketPayload {

	/**
	 * The wire id is the ordinal, so reordering changes what old ids mean. For example, a decoded
	 * 9 becomes min(max(9, 0), 7) = 7, which is CLOUD_CACHE, and a decoded -3 becomes NOTICE.
	 */
	public enum Kind { NOTICE, PENROSE, LENS, DIVE_CATCH, OBSERVE, WORM_BUBBLE, WORM_EXIT, CLOUD_CACHE }

	public static final Type<AnomalyActionPayload> TYPE =
			new Type<>(ModCommon.id("anomaly_action"));

	public static final StreamCodec<RegistryFriendlyByteBuf, AnomalyActionPayload> CODEC =
			StreamCodec.composite(
					ByteBufCodecs.VAR_INT.map(i -> Kind.values()[Math.min(Math.max(i, 0), Kind.values().length - 1)], Enum::ordinal),
					AnomalyActionPayload::kind,
					ByteBufCodecs.STRING_UTF8,
					AnomalyActionPayload::anomaly,
					ByteBufCodecs.VAR_INT,
					AnomalyActionPayload::value,
					AnomalyActionPayload::new
			);

	/**
	 * For actions that need no argument, value is sent as 0.
	 */
	public AnomalyActionPayload(Kind kind, String anomaly) {
		this(kind, anomaly, 0);
	}

	@Override
	public Type<AnomalyActionPayload> type() {
		return TYPE;
	}
}
