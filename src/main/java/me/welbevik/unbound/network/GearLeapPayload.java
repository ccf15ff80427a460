package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Asks the server for a leap from the worn gear. Carries nothing: what, if anything, happens is
    the server's business. */
public record GearLeapPayload() implements CustomPacketPayload {
	public static final Type<GearLeapPayload> TYPE = new Type<>(ModCommon.id("gear_leap"));
	/**
	 * Writes no bytes, and the reader always yields this one instance. Every GearLeapPayload is
	 * equal, so any instance encodes.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, GearLeapPayload> CODEC = StreamCodec.unit(new GearLeapPayload());

	@Override public Type<GearLeapPayload> type() { return TYPE; }
}
