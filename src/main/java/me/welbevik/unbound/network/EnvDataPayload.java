/*
 * Defines a custom network payload that carries one string; its type id and stream codec let the
 * networking layer send it and read it back.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Carries a single string of environment data, up to 1048576 characters. */
public record EnvDataPayload(String data) implements CustomPacketPayload {

    public static final Type<EnvDataPayload> TYPE = new Type<>(ModCommon.id("env_data"));

    /**
     * A codec with one field: encoding takes the string from data(), and decoding hands the string
     * it read to the record constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, EnvDataPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(1_048_576),
            EnvDataPayload::data,
            EnvDataPayload::new
    );

    @Override
    public Type<EnvDataPayload> type() {
        return TYPE;
    }
}
