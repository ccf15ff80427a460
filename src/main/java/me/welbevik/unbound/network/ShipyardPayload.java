/*
 * Packs one berth's whole state into a single payload, so the yard screen can be refreshed from
 * one message. The codec writes eleven fields in record order: counts and ids as variable-length
 * ints, busyUntil as a variable-length long, flags as single bytes, and names as UTF-8 strings.
 */
package me.welbevik.unbound.network;

import java.util.List;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The berth's state for the yard screen: the known forms, the current ship, and the stored hulls. */
public record ShipyardPayload(BlockPos pos, List<String> known, int ship, String form, int shipClass,
                              boolean owned, long busyUntil, int stored, int hold, boolean aboard,
                              String trophy)
        implements CustomPacketPayload {

    public static final Type<ShipyardPayload> TYPE = new Type<>(ModCommon.id("shipyard"));

    /**
     * The wire order follows this list exactly, and the constructor takes the decoded values in
     * that same order. A field added to the record must therefore be added here at its matching
     * position. busyUntil uses VAR_LONG: a value of 24000 takes three bytes, since two bytes hold
     * only up to 16383. form, trophy and each entry of known must not be null, because the string
     * codec writes no null marker.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ShipyardPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, ShipyardPayload::pos,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), ShipyardPayload::known,
            ByteBufCodecs.VAR_INT, ShipyardPayload::ship,
            ByteBufCodecs.STRING_UTF8, ShipyardPayload::form,
            ByteBufCodecs.VAR_INT, ShipyardPayload::shipClass,
            ByteBufCodecs.BOOL, ShipyardPayload::owned,
            ByteBufCodecs.VAR_LONG, ShipyardPayload::busyUntil,
            ByteBufCodecs.VAR_INT, ShipyardPayload::stored,
            ByteBufCodecs.VAR_INT, ShipyardPayload::hold,
            ByteBufCodecs.BOOL, ShipyardPayload::aboard,
            ByteBufCodecs.STRING_UTF8, ShipyardPayload::trophy,
            ShipyardPayload::new);

    @Override
    public Type<ShipyardPayload> type() {
        return TYPE;
    }
}
