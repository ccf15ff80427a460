/*
 * Sends a list of weather entries. Each entry is a UTF-8 id, start and end as VarLongs, and a
 * VarInt ramp, and the list has a VarInt count in front. Entry.CODEC handles one entry, and the
 * outer CODEC repeats it over the list.
 */
package me.welbevik.unbound.network;

import java.util.List;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Weather entries, each with an id, start and end times and a ramp.
 */
public record WeatherPayload(List<Entry> entries) implements CustomPacketPayload {
    /**
     * Start and end are VarLongs, so 24000 fits in 3 bytes, while a negative value takes 10.
     */
    public record Entry(String id, long start, long end, int ramp) {
        public static final StreamCodec<RegistryFriendlyByteBuf, Entry> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Entry::id,
                ByteBufCodecs.VAR_LONG, Entry::start,
                ByteBufCodecs.VAR_LONG, Entry::end,
                ByteBufCodecs.VAR_INT, Entry::ramp,
                Entry::new);
    }

    public static final Type<WeatherPayload> TYPE = new Type<>(ModCommon.id("weather"));

    @Override
    public Type<WeatherPayload> type() {
        return TYPE;
    }

    /**
     * An empty list is sent as just its count, 0, which takes one byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WeatherPayload> CODEC = StreamCodec.composite(
            Entry.CODEC.apply(ByteBufCodecs.list()), WeatherPayload::entries, WeatherPayload::new);
}
