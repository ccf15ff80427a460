/*
 * Carries a far view action as three fields: an op code varint, a target string of at most 96
 * characters, and a step varint. They are written and read in that order.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A far view action: {@code op} is one of the constants below, with a target of up to 96
 * characters and a step value.
 */
public record FarActionPayload(int op, String target, int step) implements CustomPacketPayload {

    /**
     * Op codes for the op field. The codec sends any int and does not check it against these
     * values.
     */
    public static final int TAKE = 0;
    public static final int STEP = 1;
    public static final int SLIP = 2;
    public static final int CANCEL = 3;
    public static final int AUTO = 4;
    public static final int BACK = 5;
    public static final int PULL = 6;
    public static final int BEAT = 7;
    public static final int WORK = 8;

    public static final CustomPacketPayload.Type<FarActionPayload> TYPE =
        new CustomPacketPayload.Type<>(ModCommon.id("far_action"));
    /**
     * The 96-character limit applies in both directions. A longer target fails to encode, and a
     * longer one on the wire fails to decode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FarActionPayload> CODEC =
        StreamCodec.composite(
            ByteBufCodecs.VAR_INT, FarActionPayload::op,
            ByteBufCodecs.stringUtf8(96), FarActionPayload::target,
            ByteBufCodecs.VAR_INT, FarActionPayload::step,
            FarActionPayload::new);

    @Override
    public CustomPacketPayload.Type<FarActionPayload> type() {
        return TYPE;
    }
}
