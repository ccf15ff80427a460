/*
 * Sends a Tabby bay message as a kind code and four general-purpose slots. Three numbers are
 * VarInt, VarInt and VarLong, and a UTF-8 string comes last. The composite codec keeps that order
 * on both ends, so a kind that needs no text still sends a string, even an empty one.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A Tabby bay message: its kind, whose meaning decides what {@code a}, {@code b}, {@code c} and
 * {@code text} hold.
 */
public record TabbyPayload(int kind, int a, int b, long c, String text) implements CustomPacketPayload {
    /**
     * Kind codes 0 to 5. Each is one VarInt byte on the wire.
     */
    public static final int DIP = 0;
    public static final int MASER_OPEN = 1;
    public static final int MASER_STATE = 2;
    public static final int MASER_DONE = 3;
    public static final int MASER_CLOSED = 4;
    public static final int REVEAL = 5;

    public static final Type<TabbyPayload> TYPE = new Type<>(ModCommon.id("tabby"));

    @Override
    public Type<TabbyPayload> type() {
        return TYPE;
    }

    /**
     * The text slot uses the standard UTF-8 string codec, which rejects strings longer than 32767
     * characters.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TabbyPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, TabbyPayload::kind,
                    ByteBufCodecs.VAR_INT, TabbyPayload::a,
                    ByteBufCodecs.VAR_INT, TabbyPayload::b,
                    ByteBufCodecs.VAR_LONG, TabbyPayload::c,
                    ByteBufCodecs.STRING_UTF8, TabbyPayload::text,
                    TabbyPayload::new);
}
