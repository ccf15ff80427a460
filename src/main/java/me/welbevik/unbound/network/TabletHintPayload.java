/*
 * Sends a tablet name and a line number as a UTF-8 string followed by a VarInt. The composite
 * codec writes the two in that order and rebuilds the record from them.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * One hint line of a tablet.
 */
public record TabletHintPayload(String tablet, int line) implements CustomPacketPayload {
    public static final Type<TabletHintPayload> TYPE = new Type<>(ModCommon.id("tablet_hint"));

    @Override
    public Type<TabletHintPayload> type() {
        return TYPE;
    }

    /**
     * A line number from 0 to 127 takes one byte, and a negative line takes five.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TabletHintPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, TabletHintPayload::tablet,
                    ByteBufCodecs.VAR_INT, TabletHintPayload::line,
                    TabletHintPayload::new);
}
