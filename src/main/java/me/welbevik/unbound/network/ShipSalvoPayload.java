/*
 * Carries the id of the contact to fire a salvo at as one int, under the ship_salvo type id.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Fire a salvo at a contact, given by its id. */
public record ShipSalvoPayload(int target) implements CustomPacketPayload {

    public static final Type<ShipSalvoPayload> TYPE = new Type<>(ModCommon.id("ship_salvo"));

    /**
     * VAR_INT takes one byte for ids 0 to 127 and up to five bytes for larger values. Any negative
     * id takes the full five.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ShipSalvoPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ShipSalvoPayload::target,
            ShipSalvoPayload::new);

    @Override
    public Type<ShipSalvoPayload> type() {
        return TYPE;
    }
}
