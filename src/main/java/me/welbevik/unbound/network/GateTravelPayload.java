/*
 * Carries a request to travel through a gate. It holds the gate's core position, a dimension name
 * and a target position.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Travel through the gate at {@code core} to {@code target} in {@code dimension}.
 */
public record GateTravelPayload(
        BlockPos core,
        String dimension,
        BlockPos target
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<GateTravelPayload> TYPE =
            new CustomPacketPayload.Type<>(ModCommon.id("gate_travel"));

    /**
     * Writes core, dimension and target in that order, and decodes them the same way into the
     * constructor. The dimension travels as a plain UTF-8 string.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GateTravelPayload> CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, GateTravelPayload::core,
                    ByteBufCodecs.STRING_UTF8, GateTravelPayload::dimension,
                    BlockPos.STREAM_CODEC, GateTravelPayload::target,
                    GateTravelPayload::new);

    @Override
    public CustomPacketPayload.Type<GateTravelPayload> type() {
        return TYPE;
    }
}
