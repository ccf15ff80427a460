/*
 * Sends the full state of a station board screen: header values for the station plus one Card per
 * entry, each with its own status, texts and supply. Both the payload and Card use hand-written
 * codecs that write fields one by one and read them back in the same order, with the cards sent
 * through a length-prefixed list codec. Components go through ComponentSerialization.STREAM_CODEC,
 * which needs the registry access a RegistryFriendlyByteBuf provides.
 */
package me.welbevik.unbound.network;

import java.util.List;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

// The contents of a station board screen: the station's header data and its cards.
public record StationBoardPayload(
        BlockPos board,
        Component station,
        int accent,
        String people,
        int points,
        int level,
        int next,
        int active,
        int limit,
        List<Card> cards,
        Component note) implements CustomPacketPayload {

    // Card status values.
    public static final int LOCKED = 0;
    public static final int OPEN = 1;
    public static final int WORKING = 2;
    public static final int READY = 3;
    public static final int DONE = 4;
    public static final int INCOMING = 5;

    /** One card on the board. */
    public record Card(
            String kind,
            String from,
            int status,
            Component goal,
            Component reward,
            int left,
            int gate,
            Identifier supply,
            int supplyCount,
            int emeralds,
            int trust) {

        /**
         * The decoder lambda reads constructor arguments left to right, matching the write order
         * above field for field. left is a fixed four-byte int; gate, supplyCount, emeralds and
         * trust are VAR_INTs that take five bytes if negative.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Card> CODEC = StreamCodec.of(
                (buf, c) -> {
                    buf.writeUtf(c.kind);
                    buf.writeUtf(c.from);
                    buf.writeVarInt(c.status);
                    ComponentSerialization.STREAM_CODEC.encode(buf, c.goal);
                    ComponentSerialization.STREAM_CODEC.encode(buf, c.reward);
                    buf.writeInt(c.left);
                    buf.writeVarInt(c.gate);
                    // The supply id is sent as its namespace:path string and rebuilt by
                    // readIdentifier on the other side.
                    buf.writeIdentifier(c.supply);
                    buf.writeVarInt(c.supplyCount);
                    buf.writeVarInt(c.emeralds);
                    buf.writeVarInt(c.trust);
                },
                buf -> new Card(buf.readUtf(), buf.readUtf(), buf.readVarInt(),
                        ComponentSerialization.STREAM_CODEC.decode(buf),
                        ComponentSerialization.STREAM_CODEC.decode(buf),
                        buf.readInt(), buf.readVarInt(), buf.readIdentifier(),
                        buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));
    }

    public static final CustomPacketPayload.Type<StationBoardPayload> TYPE =
            new CustomPacketPayload.Type<>(ModCommon.id("station_board"));

    /**
     * The header goes before the cards and note after them; reordering any write here needs the
     * same change to the reads below.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StationBoardPayload> CODEC =
            StreamCodec.of((buf, p) -> {
                        BlockPos.STREAM_CODEC.encode(buf, p.board);
                        ComponentSerialization.STREAM_CODEC.encode(buf, p.station);
                        // accent is a fixed four-byte int, so a colour with its top bit set costs
                        // no more than any other.
                        buf.writeInt(p.accent);
                        buf.writeUtf(p.people);
                        buf.writeVarInt(p.points);
                        buf.writeVarInt(p.level);
                        buf.writeVarInt(p.next);
                        buf.writeVarInt(p.active);
                        buf.writeVarInt(p.limit);
                        // ByteBufCodecs.list() writes the card count as a VAR_INT and then each
                        // Card, so an empty list sends only the count 0.
                        Card.CODEC.apply(ByteBufCodecs.list()).encode(buf, p.cards);
                        ComponentSerialization.STREAM_CODEC.encode(buf, p.note);
                    },
                    buf -> new StationBoardPayload(
                            BlockPos.STREAM_CODEC.decode(buf),
                            ComponentSerialization.STREAM_CODEC.decode(buf),
                            buf.readInt(), buf.readUtf(),
                            buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                            buf.readVarInt(), buf.readVarInt(),
                            Card.CODEC.apply(ByteBufCodecs.list()).decode(buf),
                            ComponentSerialization.STREAM_CODEC.decode(buf)));

    @Override
    public CustomPacketPayload.Type<StationBoardPayload> type() {
        return TYPE;
    }
}
