/*
 * Moves an observatory's full state as one message through a hand-written codec. The writer and
 * the reader must list the fields in exactly the same order and with matching types, since nothing
 * in the stream marks where one field ends. Entries follow a count and are written one after
 * another, each as six fields.
 */
package me.welbevik.unbound.network;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The observatory's state as it stands: station, owner and the list of entries.
 * {@code seen} and each entry's {@code place} are sent shifted by one so that
 * -1 fits in a var int.
 */
public record ObservatoryPayload(BlockPos pos, String station, String owner, boolean mine,
                                 int seen, int capacity, List<Entry> entries) implements CustomPacketPayload {
    /** One entry on screen. */
    public record Entry(String id, int status, int place, long left, int[] data, int[] items) {}

    public static final Type<ObservatoryPayload> TYPE = new Type<>(ModCommon.id("observatory"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ObservatoryPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBlockPos(p.pos);
                buf.writeUtf(p.station);
                buf.writeUtf(p.owner);
                buf.writeBoolean(p.mine);
                // Adding one lets -1 go out as 0, a single byte. For example, seen = 4 is written
                // as 5, and the reader takes one off again.
                buf.writeVarInt(p.seen + 1);
                buf.writeVarInt(p.capacity);
                buf.writeVarInt(p.entries.size());
                for (Entry e : p.entries) {
                    buf.writeUtf(e.id);
                    // Only the low eight bits go out, and the reader gets a signed byte back. So a
                    // status survives the round trip only if it lies within -128 to 127.
                    buf.writeByte(e.status);
                    buf.writeVarInt(e.place + 1);
                    buf.writeVarLong(e.left);
                    buf.writeVarIntArray(e.data);
                    // The reader accepts at most 32 values in each of these arrays, so data and
                    // items longer than that will not decode.
                    buf.writeVarIntArray(e.items);
                }
            },
            buf -> {
                BlockPos pos = buf.readBlockPos();
                String station = buf.readUtf();
                String owner = buf.readUtf();
                boolean mine = buf.readBoolean();
                int seen = buf.readVarInt() - 1;
                int capacity = buf.readVarInt();
                // At most 256 entries are read back, whatever count was written.
                int size = Math.min(buf.readVarInt(), 256);
                List<Entry> entries = new ArrayList<>(size);
                // Java evaluates arguments left to right, so these reads happen in the order the
                // fields were written: id, status, place, left, data, items.
                for (int i = 0; i < size; i++) entries.add(new Entry(buf.readUtf(), buf.readByte(), buf.readVarInt() - 1,
                        buf.readVarLong(), buf.readVarIntArray(32), buf.readVarIntArray(32)));
                return new ObservatoryPayload(pos, station, owner, mine, seen, capacity, entries);
            });

    @Override public Type<ObservatoryPayload> type() { return TYPE; }
}
