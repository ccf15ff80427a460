package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** An order given at a shipyard berth: one of the action codes below, with the form it applies to. */
public record ShipyardActionPayload(BlockPos pos, int action, String form) implements CustomPacketPayload {

    /**
     * These codes travel as VarInts in the action field. Client and server must agree on each
     * number, so renumbering changes what an order means.
     */
    public static final int BUILD = 0;
    public static final int UPGRADE = 1;
    public static final int DISMANTLE = 2;
    public static final int TAKE = 3;

    /** Scrap a trophy ship. */
    public static final int TROPHY_SCRAP = 4;

    /** Refit a trophy ship. */
    public static final int TROPHY_REFIT = 5;

    public static final Type<ShipyardActionPayload> TYPE = new Type<>(ModCommon.id("shipyard_action"));

    /**
     * The field order here is the wire order. An action is decoded as any int, with no check
     * against the codes above.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ShipyardActionPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, ShipyardActionPayload::pos,
            ByteBufCodecs.VAR_INT, ShipyardActionPayload::action,
            ByteBufCodecs.STRING_UTF8, ShipyardActionPayload::form,
            ShipyardActionPayload::new);

    @Override
    public Type<ShipyardActionPayload> type() {
        return TYPE;
    }
}
