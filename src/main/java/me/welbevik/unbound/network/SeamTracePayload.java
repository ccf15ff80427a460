/*
 * Carries a seam trace step and applies it on the server. The codec writes the seam position, then
 * op and segment as variable-length ints. handle runs with the sending player: it drops the step
 * unless the seam is loaded and close by, and otherwise passes op and segment on to the seam block
 * entity at that position.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.loom.SeamBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** A trace step on a seam: the operation and the segment it applies to. */
public record SeamTracePayload(BlockPos seam, int op, int segment) implements CustomPacketPayload {

    public static final Type<SeamTracePayload> TYPE = new Type<>(ModCommon.id("seam_trace"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SeamTracePayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, SeamTracePayload::seam,
            ByteBufCodecs.VAR_INT, SeamTracePayload::op,
            ByteBufCodecs.VAR_INT, SeamTracePayload::segment,
            SeamTracePayload::new);

    @Override
    public Type<SeamTracePayload> type() {
        return TYPE;
    }

    /**
     * The limit of 100 is a squared distance, measured from the player to the block's centre. A
     * seam 6 blocks away on one axis and 8 on another gives 36 + 64 = 100 and still passes,
     * because only values strictly above 100 return early.
     */
    public static void handle(SeamTracePayload payload, ServerPlayer player) {
        // only loaded seams within 10 blocks of the player
        if (!player.level().isLoaded(payload.seam()) || player.distanceToSqr(Vec3.atCenterOf(payload.seam())) > 100) return;
        // If the block there is not a seam block entity, nothing happens and no reply is sent. op
        // and segment reach trace exactly as decoded.
        if (player.level().getBlockEntity(payload.seam()) instanceof SeamBlockEntity seam) {
            seam.trace(player.level(), player, payload.op(), payload.segment());
        }
    }
}
