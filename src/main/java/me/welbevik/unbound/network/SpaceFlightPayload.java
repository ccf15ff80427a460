/*
 * Carries a flight order between two bodies, with the rocket tier and a start flag. The bodies
 * travel as strings and the tier as its enum ordinal.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.rocket.RocketTier;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A rocket flight from one body to another, with the tier that flies it and whether it starts. */
public record SpaceFlightPayload(String from, String to, RocketTier tier, boolean start)
        implements CustomPacketPayload {

    public static final Type<SpaceFlightPayload> TYPE = new Type<>(ModCommon.id("space_flight"));

    /**
     * The tier is sent as its ordinal and looked up in values() on decode, so both sides need the
     * same constant order. An ordinal outside that range makes values()[i] throw an index
     * exception while decoding. start goes last as a single byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SpaceFlightPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, SpaceFlightPayload::from,
            ByteBufCodecs.STRING_UTF8, SpaceFlightPayload::to,
            ByteBufCodecs.VAR_INT.map(i -> RocketTier.values()[i], RocketTier::ordinal), SpaceFlightPayload::tier,
            ByteBufCodecs.BOOL, SpaceFlightPayload::start,
            SpaceFlightPayload::new);

    @Override
    public Type<SpaceFlightPayload> type() {
        return TYPE;
    }
}
