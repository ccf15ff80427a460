/*
 * Carries a request to act on the emitter block at a position, encoded as the position followed by
 * the action code as a varint.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * An action on the emitter at {@code pos}: {@link #DEPOSIT} or {@link #LAUNCH}.
 */
public record EmitterActionPayload(BlockPos pos, int action) implements CustomPacketPayload {

    /**
     * Action codes for the action field. The varint codec passes any int through, so values other
     * than these two decode unchanged.
     */
    public static final int DEPOSIT = 0;
    public static final int LAUNCH = 1;

    public static final CustomPacketPayload.Type<EmitterActionPayload> TYPE =
            new CustomPacketPayload.Type<>(ModCommon.id("emitter_action"));
    /**
     * Writes pos then action, and decodes them in the same order straight into the constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, EmitterActionPayload> CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, EmitterActionPayload::pos,
                    ByteBufCodecs.VAR_INT, EmitterActionPayload::action,
                    EmitterActionPayload::new);

    @Override
    public CustomPacketPayload.Type<EmitterActionPayload> type() {
        return TYPE;
    }
}
