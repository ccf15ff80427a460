/*
 * Packs a star travel cue into four fields written in order: a VAR_INT kind, a UTF-8 place string,
 * then two four-byte floats. kind is meant to be one of the thirteen constants, DEPART (0) through
 * DIVE (12). The record itself gives place, first and second no per-kind meaning.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

// A star travel cue: its kind, a place string and two float parameters.
public record StarCuePayload(int kind, String place, float first, float second) implements CustomPacketPayload {
    public static final int DEPART = 0;
    public static final int ARRIVE = 1;
    public static final int STATE = 2;
    public static final int FIRST = 3;
    public static final int WELL = 4;
    public static final int BEACON = 5;
    public static final int STEP = 6;
    public static final int CYGNUS = 7;
    public static final int SLING = 8;
    public static final int PENROSE = 9;
    public static final int SPARK = 10;
    public static final int FLING = 11;
    public static final int DIVE = 12;

    public static final Type<StarCuePayload> TYPE = new Type<>(ModCommon.id("star_cue"));
    /**
     * Floats go at full four-byte width, so first and second arrive exactly as sent, and every
     * kind constant fits in a single VAR_INT byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StarCuePayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, StarCuePayload::kind,
                    ByteBufCodecs.STRING_UTF8, StarCuePayload::place,
                    ByteBufCodecs.FLOAT, StarCuePayload::first,
                    ByteBufCodecs.FLOAT, StarCuePayload::second,
                    StarCuePayload::new);
    @Override public Type<StarCuePayload> type() { return TYPE; }
}
