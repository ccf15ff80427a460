/*
 * Packs what a single station shows for a spectrum into one payload, keyed by the station's block
 * position and encoded field by field in record order.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** What one station shows for a spectrum: its source, shift and stretch, energy, cost and grade. */
public record SpectrumPayload(BlockPos pos, String source, float shift, float stretch,
                              int energy, int cost, int grade) implements CustomPacketPayload {

    public static final Type<SpectrumPayload> TYPE = new Type<>(ModCommon.id("spectrum"));

    /**
     * The two floats keep the shift and stretch values exactly as written. The three counts use
     * VAR_INT, so a cost of 50 takes one byte while a negative value takes five.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SpectrumPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, SpectrumPayload::pos,
            ByteBufCodecs.STRING_UTF8, SpectrumPayload::source,
            ByteBufCodecs.FLOAT, SpectrumPayload::shift,
            ByteBufCodecs.FLOAT, SpectrumPayload::stretch,
            ByteBufCodecs.VAR_INT, SpectrumPayload::energy,
            ByteBufCodecs.VAR_INT, SpectrumPayload::cost,
            ByteBufCodecs.VAR_INT, SpectrumPayload::grade,
            SpectrumPayload::new);

    @Override
    public Type<SpectrumPayload> type() {
        return TYPE;
    }
}
