/*
 * Carries a far view cue as four fields: a kind varint, a target string of at most 96 characters,
 * and two floats. They are written and read in that order.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A far view cue: {@code kind} is one of the constants below, with a target of up to 96
 * characters and two float values.
 */
public record FarCuePayload(int kind, String target, float first, float second) implements CustomPacketPayload {

    /**
     * Kind codes for the kind field, sent as a varint. The codec does not check them.
     */
    public static final int ARRIVE = 0;
    public static final int FIRST = 1;
    public static final int STATE = 2;
    public static final int DENY = 3;
    public static final int WARN = 4;
    public static final int PLACE = 5;

    public static final CustomPacketPayload.Type<FarCuePayload> TYPE =
        new CustomPacketPayload.Type<>(ModCommon.id("far_cue"));
    /**
     * Writes kind, target, first and second in that order, with each float as four bytes. The
     * target has the same 96-character limit as the far action payload.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FarCuePayload> CODEC =
        StreamCodec.composite(
            ByteBufCodecs.VAR_INT, FarCuePayload::kind,
            ByteBufCodecs.stringUtf8(96), FarCuePayload::target,
            ByteBufCodecs.FLOAT, FarCuePayload::first,
            ByteBufCodecs.FLOAT, FarCuePayload::second,
            FarCuePayload::new);

    @Override
    public CustomPacketPayload.Type<FarCuePayload> type() {
        return TYPE;
    }
}
