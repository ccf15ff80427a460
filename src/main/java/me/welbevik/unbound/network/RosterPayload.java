/*
 * Pushes a whole roster for a lift or jump pad to the client: a title, a status, an accent colour,
 * the rows, an extra line and a console flag. Row.CODEC is nested inside the main CODEC through
 * ByteBufCodecs.list(64), which bounds the row count on both ends.
 */
package me.welbevik.unbound.network;

import java.util.List;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A roster, pushed whole: up to 64 rows for a lift or a jump pad. */
public record RosterPayload(int kind, BlockPos pos, Component title, Component status, int accent,
                            List<Row> rows, Component extra, boolean console) implements CustomPacketPayload {

    /**
     * Values for kind.
     */
    public static final int LIFT = 0;
    public static final int JUMP = 1;

    /** Row flag bits. */
    public static final int HERE = 1;
    /**
     * Flags are bits, so a row both HERE and LOCKED carries 1 | 4 = 5; test each with a bitwise
     * and.
     */
    public static final int MARKED = 2;
    public static final int LOCKED = 4;

    /** One selectable row; flags combine HERE, MARKED and LOCKED. */
    public record Row(int id, Component name, Component note, int flags) {

        /**
         * Row text uses the registry-aware STREAM_CODEC, as do the roster's own title, status and
         * extra.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, Row> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, Row::id,
            ComponentSerialization.STREAM_CODEC, Row::name,
            ComponentSerialization.STREAM_CODEC, Row::note,
            ByteBufCodecs.VAR_INT, Row::flags,
            Row::new);
    }

    public static final Type<RosterPayload> TYPE =
        new Type<>(ModCommon.id("roster"));

    /**
     * list(64) rejects more than 64 rows rather than cutting them, unlike the caps in
     * RescueHoldPayload; accent goes as a fixed four-byte int.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RosterPayload> CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT, RosterPayload::kind,
        BlockPos.STREAM_CODEC, RosterPayload::pos,
        ComponentSerialization.STREAM_CODEC, RosterPayload::title,
        ComponentSerialization.STREAM_CODEC, RosterPayload::status,
        ByteBufCodecs.INT, RosterPayload::accent,
        Row.CODEC.apply(ByteBufCodecs.list(64)), RosterPayload::rows,
        ComponentSerialization.STREAM_CODEC, RosterPayload::extra,
        ByteBufCodecs.BOOL, RosterPayload::console,
        RosterPayload::new);

    @Override
    public Type<RosterPayload> type() {
        return TYPE;
    }
}
