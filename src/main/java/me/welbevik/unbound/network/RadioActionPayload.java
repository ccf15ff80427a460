package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The operator's hands-on. One packet, an action id, and small arguments whose meaning depends on
 * the action.
 */
public record RadioActionPayload(BlockPos pos, int action, float a, float b, long c)
    implements CustomPacketPayload {

    /** Where the telescope points. */
    public static final int AIM = 0;
    /** Where the receiver listens. */
    public static final int TUNE = 1;
    /** Open or close the notch. */
    public static final int NOTCH = 2;
    /**
     * Action ids with no note here. a, b and c mean whatever the handling side reads for each one.
     */
    public static final int BURST = 3;
    public static final int FOLD = 4;
    public static final int SHIFT = 5;
    /** Ask the set for a hint. */
    public static final int HINT = 6;
    /** Pull the operator out of the screen. */
    public static final int CLOSE = 7;
    /** The end of a "WOW!". */
    public static final int WOW_END = 8;

    /**
     * Hint kinds, numbered apart from the action ids, so HINT_WHERE and AIM share the value 0.
     */
    public static final int HINT_WHERE = 0;
    public static final int HINT_WHEN = 1;
    public static final int HINT_TUNE = 2;

    public static final Type<RadioActionPayload> TYPE = new Type<>(ModCommon.id("radio_action"));

    /**
     * Wire order is pos, action, a, b, c. a and b always cost four bytes each, and c is a VarLong.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RadioActionPayload> CODEC = StreamCodec.composite(
        BlockPos.STREAM_CODEC, RadioActionPayload::pos,
        ByteBufCodecs.VAR_INT, RadioActionPayload::action,
        ByteBufCodecs.FLOAT, RadioActionPayload::a,
        ByteBufCodecs.FLOAT, RadioActionPayload::b,
        ByteBufCodecs.VAR_LONG, RadioActionPayload::c,
        RadioActionPayload::new);

    @Override
    public Type<RadioActionPayload> type() {
        return TYPE;
    }
}
