/*
 * Carries a spectrum submission made at a station. action holds one of the three int codes
 * declared here. The codec caps both lists at LIMIT entries, so oversized lists fail on the wire
 * instead of being trimmed.
 */
package me.welbevik.unbound.network;

import java.util.List;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A spectrum submission: the action, the referenced source ids, the offset and stretch, and the
 *  marks. Both lists hold at most {@link #LIMIT} entries. */
public record SpectrumSubmitPayload(BlockPos pos, String source, int action,
                                    List<String> refs, float offset, float stretch, List<Float> marks)
        implements CustomPacketPayload {

    /**
     * The codec carries any int in action. Only these three values have names here.
     */
    public static final int IDENTIFY = 0;
    public static final int EJECT = 1;
    public static final int LIGHT = 2;
    /**
     * list(LIMIT) makes encoding fail when a list holds more than 32 entries, and decoding fail
     * when a count above 32 is read. Callers must trim refs and marks to 32 before building the
     * payload.
     */
    public static final int LIMIT = 32;

    public static final Type<SpectrumSubmitPayload> TYPE = new Type<>(ModCommon.id("spectrum_submit"));

    /**
     * Each mark is written as a four-byte float after a VarInt count. A full list of 32 marks
     * costs 128 bytes plus one byte for the count.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SpectrumSubmitPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, SpectrumSubmitPayload::pos,
            ByteBufCodecs.STRING_UTF8, SpectrumSubmitPayload::source,
            ByteBufCodecs.VAR_INT, SpectrumSubmitPayload::action,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(LIMIT)), SpectrumSubmitPayload::refs,
            ByteBufCodecs.FLOAT, SpectrumSubmitPayload::offset,
            ByteBufCodecs.FLOAT, SpectrumSubmitPayload::stretch,
            ByteBufCodecs.FLOAT.apply(ByteBufCodecs.list(LIMIT)), SpectrumSubmitPayload::marks,
            SpectrumSubmitPayload::new);

    @Override
    public Type<SpectrumSubmitPayload> type() {
        return TYPE;
    }
}
