/*
 * Carries a snapshot of an emitter's state, encoded by hand one field at a time. The two lists,
 * cost lines and module names, each go as a varint count followed by their entries. The decoder
 * reads that count first to rebuild the list. The flags integer closes the packet, and readers
 * test it bit by bit through has.
 */
package me.welbevik.unbound.network;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

/**
 * The emitter's state at {@code pos}: the body, owner and stage, the cost lines, free space and
 * slots, the station, level and cap, the modules, and a set of flags.
 */
public record EmitterPayload(BlockPos pos, String body, String owner, int stage,
                             List<Line> cost, int free, int slots, String station,
                             int level, int cap, List<String> modules, int flags)
        implements CustomPacketPayload {

    /** Bits of {@code flags}, tested with {@link #has(int)}. */
    public static final int MINE = 1;
    /**
     * Each flag is its own power of two, so several combine with OR. For example, MINE plus SKY is
     * 5.
     */
    public static final int FREE = 2;
    public static final int SKY = 4;
    public static final int SECOND = 8;
    public static final int BUILT = 16;

    /**
     * True when any bit of the argument is set in flags. With flags 20 (SKY and BUILT), has(SKY)
     * and has(BUILT) are true and has(MINE) is false.
     */
    public boolean has(int flag) { return (flags & flag) != 0; }

    /** One cost line: the item, how many are needed, given and held. */
    public record Line(ItemStack item, int need, int given, int have) {}

    public static final CustomPacketPayload.Type<EmitterPayload> TYPE =
            new CustomPacketPayload.Type<>(ModCommon.id("emitter"));

    public static final StreamCodec<RegistryFriendlyByteBuf, EmitterPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBlockPos(p.pos);
                buf.writeUtf(p.body);
                buf.writeUtf(p.owner);
                buf.writeVarInt(p.stage);
                buf.writeVarInt(p.cost.size());
                for (Line line : p.cost) {
                    // The optional stack codec allows an empty stack in a cost line. The three
                    // counts follow it as varints: need, given, have.
                    ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, line.item);
                    buf.writeVarInt(line.need);
                    buf.writeVarInt(line.given);
                    buf.writeVarInt(line.have);
                }
                buf.writeVarInt(p.free);
                buf.writeVarInt(p.slots);
                buf.writeUtf(p.station);
                buf.writeVarInt(p.level);
                buf.writeVarInt(p.cap);
                buf.writeVarInt(p.modules.size());
                for (String module : p.modules) buf.writeUtf(module);
                buf.writeVarInt(p.flags);
            },
            buf -> {
                BlockPos pos = buf.readBlockPos();
                String body = buf.readUtf();
                String owner = buf.readUtf();
                int stage = buf.readVarInt();
                // Decoded lists are fresh ArrayLists filled from the counts on the wire, so their
                // length equals the sent count.
                List<Line> cost = new ArrayList<>();
                int costN = buf.readVarInt();
                for (int i = 0; i < costN; i++) {
                    ItemStack item = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
                    // The item is decoded before the counts. The Line arguments then read left to
                    // right as need, given, have, matching the encode order.
                    cost.add(new Line(item, buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));
                }
                int free = buf.readVarInt();
                int slots = buf.readVarInt();
                String station = buf.readUtf();
                int level = buf.readVarInt();
                int cap = buf.readVarInt();
                List<String> modules = new ArrayList<>();
                int modN = buf.readVarInt();
                for (int i = 0; i < modN; i++) modules.add(buf.readUtf());
                // The flags varint is the last field. It is read as the final constructor
                // argument, after every other field has been consumed.
                return new EmitterPayload(pos, body, owner, stage, cost, free, slots, station,
                        level, cap, modules, buf.readVarInt());
            });

    @Override
    public CustomPacketPayload.Type<EmitterPayload> type() {
        return TYPE;
    }
}
