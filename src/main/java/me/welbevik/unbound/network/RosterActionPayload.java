/*
 * Carries a roster press from client to server and dispatches it in handle. handle drops the press
 * unless the player is in a server level and the chunk holding pos is already loaded. It then
 * passes the player and row to a lift or jump pad block entity found at pos; any other block
 * entity leaves the press unhandled.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.machine.jump.JumpPadBlockEntity;
import me.welbevik.unbound.machine.lift.LiftBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * A press on the roster, handled server side by the block entity at the position, and only when
 * its chunk is already loaded.
 */
public record RosterActionPayload(int kind, BlockPos pos, int row) implements CustomPacketPayload {

    /** Not a listed row: one of these sentinels instead. */
    public static final int EXTRA = -1;
    public static final int CONSOLE = -2;

    public static final Type<RosterActionPayload> TYPE =
        new Type<>(ModCommon.id("roster_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RosterActionPayload> CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT, RosterActionPayload::kind,
        BlockPos.STREAM_CODEC, RosterActionPayload::pos,
        ByteBufCodecs.VAR_INT, RosterActionPayload::row,
        RosterActionPayload::new);

    @Override
    public Type<RosterActionPayload> type() {
        return TYPE;
    }

    /**
     * kind is not read here; the block entity type at pos decides where the press goes.
     */
    public static void handle(RosterActionPayload payload, ServerPlayer player) {
        // getChunkNow returns null for a chunk that is not loaded, without loading it; shifting x
        // and z right by 4 gives chunk coordinates, so x = -17 lands in chunk -2.
        if (!(player.level() instanceof ServerLevel level)
            || level.getChunkSource().getChunkNow(payload.pos().getX() >> 4, payload.pos().getZ() >> 4) == null) {
            return;
        }
        // row goes through unchanged, the EXTRA and CONSOLE sentinels included.
        if (level.getBlockEntity(payload.pos()) instanceof LiftBlockEntity lift) {
            lift.chosen(player, payload.row());
        } else if (level.getBlockEntity(payload.pos()) instanceof JumpPadBlockEntity jump) {
            jump.chosen(player, payload.row());
        }
    }
}
