package me.welbevik.unbound.network;

import java.util.List;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * An edge ring's state for one core: its position, a first flag, the link count, the lines
 * (in the shape of {@link GateWakePayload.Line}) and whether it is creative.
 */
public record EdgeRingPayload(BlockPos core, boolean first, int links,
        List<GateWakePayload.Line> lines, boolean creative) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<EdgeRingPayload> TYPE =
            new CustomPacketPayload.Type<>(ModCommon.id("edge_ring"));
    /**
     * The wire order is the argument order: core, first, links, lines, creative. The lines use
     * GateWakePayload.Line.CODEC, so changing that codec changes this packet as well. list() sends
     * a varint count before the elements.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, EdgeRingPayload> CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, EdgeRingPayload::core,
                    ByteBufCodecs.BOOL, EdgeRingPayload::first,
                    ByteBufCodecs.VAR_INT, EdgeRingPayload::links,
                    GateWakePayload.Line.CODEC.apply(ByteBufCodecs.list()), EdgeRingPayload::lines,
                    ByteBufCodecs.BOOL, EdgeRingPayload::creative,
                    EdgeRingPayload::new);

    @Override
    public CustomPacketPayload.Type<EdgeRingPayload> type() {
        return TYPE;
    }
}
