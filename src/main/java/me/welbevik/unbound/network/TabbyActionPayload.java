/*
 * Sends one Tabby bay action as a VarInt kind code followed by two 4-byte floats. The composite
 * codec writes and reads them in the order kind, x, y.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * An action in the Tabby bay: its kind and two values.
 */
public record TabbyActionPayload(int kind, float x, float y) implements CustomPacketPayload {
    /**
     * Kind codes 0 to 2. Each fits in one VarInt byte, and nothing here checks that a received
     * kind is one of them.
     */
    public static final int HOLD = 0;
    public static final int CLOSE = 1;
    public static final int POLL = 2;

    public static final Type<TabbyActionPayload> TYPE = new Type<>(ModCommon.id("tabby_action"));

    @Override
    public Type<TabbyActionPayload> type() {
        return TYPE;
    }

    /**
     * Floats are fixed 4 bytes each, so every packet of this type is 9 bytes when kind is 0 to
     * 127.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TabbyActionPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, TabbyActionPayload::kind,
                    ByteBufCodecs.FLOAT, TabbyActionPayload::x,
                    ByteBufCodecs.FLOAT, TabbyActionPayload::y,
                    TabbyActionPayload::new);
}
