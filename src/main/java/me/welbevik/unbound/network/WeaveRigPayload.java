/*
 * Sends the Rig Weaver state for one ship as five fields in order: ship as a VarInt, from as a
 * VarLong, ticks and rest as VarInts, and side as a fixed 4-byte int. The composite codec decodes
 * them in the same order into the constructor.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The Rig Weaver state for a ship: a start position, remaining ticks, a rest value and a side.
 */
public record WeaveRigPayload(int ship, long from, int ticks, int rest, int side) implements CustomPacketPayload {
    public static final Type<WeaveRigPayload> TYPE = new Type<>(ModCommon.id("weave_rig"));

    @Override
    public Type<WeaveRigPayload> type() {
        return TYPE;
    }

    /**
     * Side is a plain INT while the other ints are VarInts, so side always costs 4 bytes, and a
     * value of -1 costs 4 bytes instead of 5.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WeaveRigPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, WeaveRigPayload::ship,
            ByteBufCodecs.VAR_LONG, WeaveRigPayload::from,
            ByteBufCodecs.VAR_INT, WeaveRigPayload::ticks,
            ByteBufCodecs.VAR_INT, WeaveRigPayload::rest,
            ByteBufCodecs.INT, WeaveRigPayload::side,
            WeaveRigPayload::new);
}
