/*
 * Carries the player's choice in a native dialogue back to the server: the entity id, the dialogue
 * node and the chosen option, encoded in that order. ModNetwork hands it to NativeTalk.answer.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The player answered a node; negative {@code option} values are the special actions below.
 */
public record NativeAnswerPayload(int entity, String node, int option) implements CustomPacketPayload {
    public static final Type<NativeAnswerPayload> TYPE = new Type<>(ModCommon.id("native_answer"));
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeAnswerPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, NativeAnswerPayload::entity,
            ByteBufCodecs.STRING_UTF8, NativeAnswerPayload::node,
            ByteBufCodecs.VAR_INT, NativeAnswerPayload::option,
            NativeAnswerPayload::new);

    /**
     * These reserved values go in the option field in place of an answer index, so real answers
     * must use indexes of 0 or more to stay apart from them.
     */
    public static final int CLOSED = -1;
    public static final int QUESTS = -2;

    @Override
    public Type<NativeAnswerPayload> type() { return TYPE; }
}
