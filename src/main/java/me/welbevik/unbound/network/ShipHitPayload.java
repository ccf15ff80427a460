/*
 * Carries the strength of a hull hit as a single float, under the ship_hit type id.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A hit on the hull and how strong it was. */
public record ShipHitPayload(float strength) implements CustomPacketPayload {

    public static final Type<ShipHitPayload> TYPE = new Type<>(ModCommon.id("ship_hit"));

    /**
     * FLOAT writes four bytes at full float precision. No range is enforced, so any float value,
     * including negative ones, arrives as sent.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ShipHitPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.FLOAT, ShipHitPayload::strength,
            ShipHitPayload::new);

    @Override
    public Type<ShipHitPayload> type() {
        return TYPE;
    }
}
