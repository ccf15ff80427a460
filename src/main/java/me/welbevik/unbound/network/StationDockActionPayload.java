/*
 * Sends a dock console choice: the console's block position and an action int meant to be SERVICE
 * (0) or UPGRADE (1), written in that order by the composite codec.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

// An action chosen at a dock console.
public record StationDockActionPayload(BlockPos console, int action)
        implements CustomPacketPayload {

    public static final int SERVICE = 0;
    public static final int UPGRADE = 1;

    public static final CustomPacketPayload.Type<StationDockActionPayload> TYPE =
            new CustomPacketPayload.Type<>(ModCommon.id("station_dock_action"));

    /**
     * VAR_INT writes either action constant in one byte, and the position goes through
     * BlockPos.STREAM_CODEC as a packed long.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StationDockActionPayload> CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, StationDockActionPayload::console,
                    ByteBufCodecs.VAR_INT, StationDockActionPayload::action,
                    StationDockActionPayload::new);

    @Override public CustomPacketPayload.Type<StationDockActionPayload> type() { return TYPE; }
}
