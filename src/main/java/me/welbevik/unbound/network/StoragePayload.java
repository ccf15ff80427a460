/*
 * Sends the storage screen's contents: a container id, a reset flag, item lines with long counts,
 * an array of long status values indexed by the constants below, and an optional station list. The
 * write and read methods are hand-written and must keep the same field order. Counts come before
 * each list, and a boolean comes before the station list so that null can be told from an empty
 * list.
 */
package me.welbevik.unbound.network;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

/**
 * The storage screen's picture: item lines with counts that can exceed an int, status scalars, and
 * optionally a list of stations ({@code null} when not sent).
 */
public record StoragePayload(int containerId, boolean reset, List<Line> lines, long[] info,
                             List<Station> stations) implements CustomPacketPayload {
    /**
     * One item kind and how many of it. The count is a VarLong, so 5,000,000,000 takes 5 bytes on
     * the wire.
     */
    public record Line(ItemStack item, long count) {
    }

    /** A station: its position, its name and its distance. */
    public record Station(BlockPos pos, Component name, int distance) {
    }

    /** Status scalar indices into {@link #info}. */
    public static final int ONLINE = 0;
    public static final int TOTAL = 1;
    public static final int VOLUME = 2;
    public static final int TYPES = 3;
    public static final int MAX_TYPES = 4;
    public static final int CELLS = 5;
    public static final int REACH = 6;
    public static final int BEYOND = 7;
    public static final int MAIL = 8;
    public static final int INFO = 9;

    /**
     * In the code shown, this only caps the starting capacity of the decoded line list. The read
     * loop still takes every line the count announces.
     */
    public static final int MAX_LINES = 192;

    public static final Type<StoragePayload> TYPE = new Type<>(ModCommon.id("storage"));

    @Override
    public Type<StoragePayload> type() {
        return TYPE;
    }

    /**
     * Wire layout: VarInt containerId, boolean reset, VarInt line count, then a stack and a
     * VarLong for each line; VarInt info length then each value; a presence boolean, then, if
     * stations is non-null, a count and each station's position, name and distance.
     */
    private static void write(RegistryFriendlyByteBuf buf, StoragePayload payload) {
        buf.writeVarInt(payload.containerId());
        buf.writeBoolean(payload.reset());
        buf.writeVarInt(payload.lines().size());
        for (Line line : payload.lines()) {
            // The non-optional stack codec is used, so each line's item must be a non-empty stack
            // or encoding fails.
            ItemStack.STREAM_CODEC.encode(buf, line.item());
            buf.writeVarLong(line.count());
        }
        buf.writeVarInt(payload.info().length);
        for (long value : payload.info()) {
            buf.writeVarLong(value);
        }
        // A false flag stands for null, and a true flag with count 0 stands for an empty list.
        // read() keeps these two cases apart.
        buf.writeBoolean(payload.stations() != null);
        if (payload.stations() != null) {
            buf.writeVarInt(payload.stations().size());
            for (Station station : payload.stations()) {
                buf.writeBlockPos(station.pos());
                ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, station.name());
                buf.writeVarInt(station.distance());
            }
        }
    }

    private static StoragePayload read(RegistryFriendlyByteBuf buf) {
        int containerId = buf.readVarInt();
        boolean reset = buf.readBoolean();
        int count = buf.readVarInt();
        // Capping the starting capacity at 192 keeps a huge sent count from reserving a huge list
        // up front. The list still grows as lines are added.
        List<Line> lines = new ArrayList<>(Math.min(count, MAX_LINES));
        for (int i = 0; i < count; i++) {
            lines.add(new Line(ItemStack.STREAM_CODEC.decode(buf), buf.readVarLong()));
        }
        // The array length is the sent length, but at most 64, and only that many values are read.
        long[] info = new long[Math.min(64, buf.readVarInt())];
        for (int i = 0; i < info.length; i++) {
            info[i] = buf.readVarLong();
        }
        List<Station> stations = null;
        if (buf.readBoolean()) {
            int heard = buf.readVarInt();
            // As with the lines, the capacity hint is capped at 64, while all the sent stations
            // are read.
            stations = new ArrayList<>(Math.min(heard, 64));
            for (int i = 0; i < heard; i++) {
                stations.add(new Station(buf.readBlockPos(),
                        ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf), buf.readVarInt()));
            }
        }
        return new StoragePayload(containerId, reset, lines, info, stations);
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, StoragePayload> CODEC =
            StreamCodec.of(StoragePayload::write, StoragePayload::read);
}
