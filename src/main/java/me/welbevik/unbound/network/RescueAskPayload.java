/*
 * Carries one question for the overlay: an id, a chat component line and a tick count. CODEC
 * writes them in that order.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The console pushes one question into the overlay. */
public record RescueAskPayload(int id, Component line, int ticks) implements CustomPacketPayload {

    public static final Type<RescueAskPayload> TYPE =
        new Type<>(ModCommon.id("rescue_ask"));

    /**
     * The line uses TRUSTED_STREAM_CODEC, unlike RosterPayload, whose components use STREAM_CODEC;
     * id and ticks go as VarInts.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RescueAskPayload> CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT, RescueAskPayload::id,
        ComponentSerialization.TRUSTED_STREAM_CODEC, RescueAskPayload::line,
        ByteBufCodecs.VAR_INT, RescueAskPayload::ticks,
        RescueAskPayload::new);

    @Override
    public Type<RescueAskPayload> type() {
        return TYPE;
    }
}
