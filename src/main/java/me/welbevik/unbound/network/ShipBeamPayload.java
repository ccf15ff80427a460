/*
 * Carries one flag saying whether the beam should be active, under the ship_beam type id.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Turn the beam on or off. */
public record ShipBeamPayload(boolean active) implements CustomPacketPayload {

    public static final Type<ShipBeamPayload> TYPE = new Type<>(ModCommon.id("ship_beam"));

    /**
     * A composite codec with a single boolean writes exactly one byte. Decoding hands that byte's
     * value straight to the constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ShipBeamPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, ShipBeamPayload::active,
            ShipBeamPayload::new);

    @Override
    public Type<ShipBeamPayload> type() {
        return TYPE;
    }
}
