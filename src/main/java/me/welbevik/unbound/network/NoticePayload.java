package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.notice.Notice;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A notice for the client to show: its kind, the text, a share value and
 * whether it is held. The kind travels as its ordinal.
 */
public record NoticePayload(Notice.Kind kind, Component text, float share, boolean held)
        implements CustomPacketPayload {
    /**
     * Id the client matches this payload by.
     */
    public static final Type<NoticePayload> TYPE =
            new Type<>(ModCommon.id("notice"));

    /**
     * The kind goes as its ordinal and comes back through Notice.Kind.of, so both sides need the
     * same constant order. Reordering Kind or inserting into it changes what an old index means.
     * Fields go in this order: kind, text, share, held.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NoticePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, p -> p.kind().ordinal(),
            ComponentSerialization.STREAM_CODEC, NoticePayload::text,
            ByteBufCodecs.FLOAT, NoticePayload::share,
            ByteBufCodecs.BOOL, NoticePayload::held,
            (index, text, share, held) ->
                    new NoticePayload(Notice.Kind.of(index), text, share, held));

    @Override
    public Type<NoticePayload> type() {
        return TYPE;
    }
}
