package me.welbevik.unbound.network;

import java.util.List;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The answer to an ore scan: which ore was looked for, where the scan started,
 * and the positions of the veins found.
 */
public record OreScanPayload(String ref, BlockPos origin, List<BlockPos> veins) implements CustomPacketPayload {
    /** The most vein positions one payload carries. */
    public static final int LIMIT = 16;

    public static final Type<OreScanPayload> TYPE = new Type<>(ModCommon.id("ore_scan"));

    /**
     * Lists longer than LIMIT fail to encode or decode, so senders must cut the veins down to 16
     * first.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OreScanPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, OreScanPayload::ref,
            BlockPos.STREAM_CODEC, OreScanPayload::origin,
            BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list(LIMIT)), OreScanPayload::veins,
            OreScanPayload::new);

    @Override
    public Type<OreScanPayload> type() {
        return TYPE;
    }
}
