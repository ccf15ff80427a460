/*
 * Defines a signal with no fields, so only its type id travels.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

// A parameterless beacon signal; the codec carries no data.
public record StarBeaconPayload() implements CustomPacketPayload {
    public static final Type<StarBeaconPayload> TYPE = new Type<>(ModCommon.id("star_beacon"));
    /**
     * unit writes no bytes and each decode returns this same instance; any two instances of this
     * empty record are equal.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StarBeaconPayload> CODEC = StreamCodec.unit(new StarBeaconPayload());
    @Override public Type<StarBeaconPayload> type() { return TYPE; }
}
