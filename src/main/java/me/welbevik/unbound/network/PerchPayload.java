/*
 * Carries a rock id plus a position and yaw, registered under the ship_perch id; its codec writes
 * the id as a varint followed by four floats in field order.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Perch on the rock with the given id, at a position and yaw. */
public record PerchPayload(int rock, float x, float y, float z, float yaw) implements CustomPacketPayload {
    public static final Type<PerchPayload> TYPE =
            new Type<>(ModCommon.id("ship_perch"));
    /**
     * Field order here is the wire order, so reordering the entries changes the format.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PerchPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PerchPayload::rock,
            ByteBufCodecs.FLOAT, PerchPayload::x,
            ByteBufCodecs.FLOAT, PerchPayload::y,
            ByteBufCodecs.FLOAT, PerchPayload::z,
            ByteBufCodecs.FLOAT, PerchPayload::yaw,
            PerchPayload::new
    );

    public Type<PerchPayload> type() {
        return TYPE;
    }
}
