package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * An action on the observatory at {@code pos}: start a project, cancel it, or
 * refresh the view.
 */
public record ObservatoryActionPayload(BlockPos pos, int action, String project) implements CustomPacketPayload {
    /** {@code START}/{@code CANCEL} begin or end the project; {@code REFRESH} only reads it back. */
    public static final int START = 0, CANCEL = 1, REFRESH = 2;

    /**
     * Channel id for observatory actions.
     */
    public static final Type<ObservatoryActionPayload> TYPE = new Type<>(ModCommon.id("observatory_action"));

    /**
     * The action is a plain var int. The codec passes any value through, not only START, CANCEL or
     * REFRESH. The project name is limited to 64 characters.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ObservatoryActionPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, ObservatoryActionPayload::pos,
            ByteBufCodecs.VAR_INT, ObservatoryActionPayload::action,
            ByteBufCodecs.stringUtf8(64), ObservatoryActionPayload::project,
            ObservatoryActionPayload::new);

    @Override public Type<ObservatoryActionPayload> type() { return TYPE; }
}
