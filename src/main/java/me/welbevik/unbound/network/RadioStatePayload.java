/*
 * Sends the console's live state for the block at pos as one packet. CODEC pairs each accessor
 * with a wire codec in declaration order and rebuilds the record through its canonical
 * constructor, so the accessor list and the constructor's parameter order must match.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The console's live state: site, interference, the buffer, and whether a storm is on. */
public record RadioStatePayload(BlockPos pos, boolean open, int site, int salt, float interference,
                                boolean storm, int machines, long buffer) implements CustomPacketPayload {

    public static final Type<RadioStatePayload> TYPE = new Type<>(ModCommon.id("radio_state"));

    /**
     * salt goes as a fixed four-byte INT while site and machines use VAR_INT and buffer a
     * VAR_LONG, so small counts stay short on the wire.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RadioStatePayload> CODEC = StreamCodec.composite(
        BlockPos.STREAM_CODEC, RadioStatePayload::pos,
        ByteBufCodecs.BOOL, RadioStatePayload::open,
        ByteBufCodecs.VAR_INT, RadioStatePayload::site,
        ByteBufCodecs.INT, RadioStatePayload::salt,
        ByteBufCodecs.FLOAT, RadioStatePayload::interference,
        ByteBufCodecs.BOOL, RadioStatePayload::storm,
        ByteBufCodecs.VAR_INT, RadioStatePayload::machines,
        ByteBufCodecs.VAR_LONG, RadioStatePayload::buffer,
        RadioStatePayload::new);

    @Override
    public Type<RadioStatePayload> type() {
        return TYPE;
    }
}
