package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * One line for the log, sent when something has been observed. {@code subject}
 * is the id the line is about (constellation id, feature id, body id), not the
 * prose.
 */
public record ObservationPayload(Kind kind, String subject) implements CustomPacketPayload {
    /** What kind of thing was seen, and so what kind of line it is. */
    public enum Kind { CONSTELLATION, BODY, CLOSED, HINT, METEOR, RIFT, CRACK, CALL, VENT, BUBBLE, TOLL, EVENT, ANOMALY, SIGHT, PATTERN }

    /**
     * Channel id for observation lines.
     */
    public static final Type<ObservationPayload> TYPE = new Type<>(ModCommon.id("observation"));

    /**
     * The kind goes as its ordinal, so new kinds belong at the end of Kind. Subjects longer than
     * 64 characters cannot be sent, so ids must stay within that.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ObservationPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT.map(i -> Kind.values()[i], Enum::ordinal), ObservationPayload::kind,
            ByteBufCodecs.stringUtf8(64), ObservationPayload::subject,
            ObservationPayload::new);

    @Override public Type<ObservationPayload> type() { return TYPE; }
}
