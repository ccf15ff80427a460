/*
 * Carries bearing marks and open board orders in one packet as two lists, every Mark first and
 * then every Order, and ByteBufCodecs.list puts a VarInt count before each list. Mark.CODEC and
 * Order.CODEC are built by hand with StreamCodec.of. In each one the write lambda and the read
 * lambda must name the same fields in the same order with the same encodings. Order's names, goals
 * and place names are chat components, whose codec needs a RegistryFriendlyByteBuf.
 */
package me.welbevik.unbound.network;

import java.util.List;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The bearing marks and open orders of the station order boards.
 */
public record StationOrderMarksPayload(List<Mark> marks, List<Order> orders) implements CustomPacketPayload {
    /**
     * One set of int codes, 0 to 3. The codecs below send ints as they are and never check them
     * against this range, so whatever value was written is what gets decoded.
     */
    public static final int PARCEL = 0;
    public static final int SURVEY = 1;
    public static final int RESCUE = 2;
    public static final int BACK = 3;

    /**
     * A second set of codes, also 0 to 3, so a value alone does not show which set it belongs to.
     */
    public static final int TO_BOARD = 0;
    public static final int TO_STATION = 1;
    public static final int TO_POINT = 2;
    public static final int TO_TRACK = 3;

    /**
     * The id the networking layer uses to match a received packet to CODEC; type() hands back this
     * same instance.
     */
    public static final Type<StationOrderMarksPayload> TYPE =
            new Type<>(ModCommon.id("station_order_marks"));

    @Override
    public Type<StationOrderMarksPayload> type() {
        return TYPE;
    }

    /**
     * One bearing to paint.
     */
    public record Mark(String space, int kind, double x, double y, double z, String world, String name, int color) {
        /**
         * Mark encoding in order: space, kind as a VarInt (one byte for 0 to 127), three full
         * 8-byte doubles for the position, world, name, then color. The reader builds the record
         * from constructor arguments, and Java evaluates those left to right, so they read the
         * fields in written order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Mark> CODEC = StreamCodec.of(
                (buf, m) -> {
                    buf.writeUtf(m.space);
                    buf.writeVarInt(m.kind);
                    buf.writeDouble(m.x);
                    buf.writeDouble(m.y);
                    buf.writeDouble(m.z);
                    buf.writeUtf(m.world);
                    buf.writeUtf(m.name);
                    // Color is a fixed 4-byte int. An ARGB value with the top bit set, such as
                    // 0xFF00FF00, is negative as an int and would take 5 bytes as a VarInt.
                    buf.writeInt(m.color);
                },
                buf -> new Mark(buf.readUtf(), buf.readVarInt(), buf.readDouble(),
                        buf.readDouble(), buf.readDouble(), buf.readUtf(), buf.readUtf(),
                        buf.readInt()));
    }

    /**
     * One open order on a board.
     */
    public record Order(String kind, String station, Component name, int accent, String people,
                        boolean ready, Component goal, int place, Component placeName,
                        String space, double x, double y, double z, long due, String item,
                        int count, String supply, int supplyCount, int emeralds, int trust) {
        /**
         * Twenty fields, written and read in this exact order. A field added or moved in the write
         * lambda must be added or moved at the same place in the read lambda's argument list, or
         * every later field decodes from the wrong bytes.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Order> CODEC = StreamCodec.of(
                (buf, o) -> {
                    buf.writeUtf(o.kind);
                    buf.writeUtf(o.station);
                    // Components use the registry-aware component codec, so the buffer must be a
                    // RegistryFriendlyByteBuf.
                    ComponentSerialization.STREAM_CODEC.encode(buf, o.name);
                    buf.writeInt(o.accent);
                    buf.writeUtf(o.people);
                    buf.writeBoolean(o.ready);
                    ComponentSerialization.STREAM_CODEC.encode(buf, o.goal);
                    buf.writeVarInt(o.place);
                    ComponentSerialization.STREAM_CODEC.encode(buf, o.placeName);
                    buf.writeUtf(o.space);
                    buf.writeDouble(o.x);
                    buf.writeDouble(o.y);
                    buf.writeDouble(o.z);
                    // The due value is a fixed 8-byte long, so a large number costs no more than a
                    // small one.
                    buf.writeLong(o.due);
                    buf.writeUtf(o.item);
                    buf.writeVarInt(o.count);
                    buf.writeUtf(o.supply);
                    buf.writeVarInt(o.supplyCount);
                    buf.writeVarInt(o.emeralds);
                    buf.writeVarInt(o.trust);
                },
                buf -> new Order(buf.readUtf(), buf.readUtf(),
                        ComponentSerialization.STREAM_CODEC.decode(buf), buf.readInt(),
                        buf.readUtf(), buf.readBoolean(),
                        ComponentSerialization.STREAM_CODEC.decode(buf), buf.readVarInt(),
                        ComponentSerialization.STREAM_CODEC.decode(buf),
                        buf.readUtf(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                        buf.readLong(), buf.readUtf(), buf.readVarInt(), buf.readUtf(),
                        buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));
    }

    /**
     * Writes the marks list and then the orders list, each as a count followed by its elements,
     * and decodes them in the same order into the canonical constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StationOrderMarksPayload> CODEC =
            StreamCodec.composite(
                    Mark.CODEC.apply(ByteBufCodecs.list()), StationOrderMarksPayload::marks,
                    Order.CODEC.apply(ByteBufCodecs.list()), StationOrderMarksPayload::orders,
                    StationOrderMarksPayload::new);
}
