/*
 * Wraps a list of stations for one message, encoding each element with the station's own stream
 * codec.
 */
package me.welbevik.unbound.network;

import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.space.station.own.OwnStation;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The player's own stations. */
public record OwnStationsPayload(List<OwnStation> stations) implements CustomPacketPayload {
    public static final Type<OwnStationsPayload> TYPE = new Type<>(ModCommon.id("own_stations"));

    /**
     * The list is written as a count followed by the elements, with no upper bound on its size.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OwnStationsPayload> CODEC = StreamCodec.composite(
            OwnStation.STREAM_CODEC.apply(ByteBufCodecs.list()), OwnStationsPayload::stations,
            OwnStationsPayload::new);

    @Override
    public Type<OwnStationsPayload> type() {
        return TYPE;
    }
}
