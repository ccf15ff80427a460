/*
 * Sends a list of world events. Each is a UTF-8 id with start and end times as VarLongs, and the
 * list has a VarInt count in front. The layout matches WeatherPayload's entries minus the ramp,
 * but the two Entry types are separate and are not interchangeable on the wire.
 */
package me.welbevik.unbound.network;

import java.util.List;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * World events with their start and end times.
 */
public record WorldEventsPayload(List<Entry> entries) implements CustomPacketPayload {
    /**
     * One event. A start of 100000 takes 3 bytes as a VarLong, and any negative time takes 10.
     */
    public record Entry(String id, long start, long end) {
        public static final StreamCodec<RegistryFriendlyByteBuf, Entry> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Entry::id,
                ByteBufCodecs.VAR_LONG, Entry::start,
                ByteBufCodecs.VAR_LONG, Entry::end,
                Entry::new);
    }

    public static final Type<WorldEventsPayload> TYPE = new Type<>(ModCommon.id("world_events"));

    @Override
    public Type<WorldEventsPayload> type() {
        return TYPE;
    }

    /**
     * Repeats Entry.CODEC over the list after the count. An empty list is the single byte 0.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WorldEventsPayload> CODEC = StreamCodec.composite(
            Entry.CODEC.apply(ByteBufCodecs.list()), WorldEventsPayload::entries, WorldEventsPayload::new);
}
