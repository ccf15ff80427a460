package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The pilot climbing out of the pilot seat to walk around aboard; carries no data. */
public record ShipAboardPayload() implements CustomPacketPayload {

    /**
     * This is the single shared instance. The unit codec decodes every received packet to this
     * same object.
     */
    public static final ShipAboardPayload INSTANCE = new ShipAboardPayload();
    public static final Type<ShipAboardPayload> TYPE = new Type<>(ModCommon.id("ship_aboard"));

    /**
     * No bytes are written, so the packet is its id alone.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ShipAboardPayload> CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<ShipAboardPayload> type() {
        return TYPE;
    }
}
