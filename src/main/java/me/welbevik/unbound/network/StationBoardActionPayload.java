/*
 * Sends a chosen action on one station board card: the board's block position, the card's kind and
 * from strings that together pick the card, and an action int meant to be TAKE (0), HAND (1), DROP
 * (2) or DELIVER (3). The composite codec writes these four fields in that order.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

// An action on a station board card, identified by the card's kind and origin.
public record StationBoardActionPayload(
        BlockPos board,
        String kind,
        String from,
        int action) implements CustomPacketPayload {

    public static final int TAKE = 0;
    public static final int HAND = 1;
    public static final int DROP = 2;
    public static final int DELIVER = 3;

    public static final CustomPacketPayload.Type<StationBoardActionPayload> TYPE =
            new CustomPacketPayload.Type<>(ModCommon.id("station_board_action"));

    /**
     * BlockPos.STREAM_CODEC packs the position into one long, and each action constant fits in one
     * VAR_INT byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StationBoardActionPayload> CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, StationBoardActionPayload::board,
                    ByteBufCodecs.STRING_UTF8, StationBoardActionPayload::kind,
                    ByteBufCodecs.STRING_UTF8, StationBoardActionPayload::from,
                    ByteBufCodecs.VAR_INT, StationBoardActionPayload::action,
                    StationBoardActionPayload::new);

    @Override public CustomPacketPayload.Type<StationBoardActionPayload> type() { return TYPE; }
}
