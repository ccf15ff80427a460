/*
 * A packet with an empty body, sent only to signal a flap. Every instance is equal to every other,
 * because the record has no components.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A flap request; it carries no data.
 */
public record TitanFlapPayload() implements CustomPacketPayload {
    public static final Type<TitanFlapPayload> TYPE = new Type<>(ModCommon.id("titan_flap"));

    @Override
    public Type<TitanFlapPayload> type() {
        return TYPE;
    }

    /**
     * The unit codec writes no bytes and always decodes to this one instance. On encoding it
     * compares the value with that instance, and any TitanFlapPayload passes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TitanFlapPayload> CODEC =
            StreamCodec.unit(new TitanFlapPayload());
}
