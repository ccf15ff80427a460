/*
 * Answers one operator request in a single packet. kind says which request it answers and result
 * how it went, alongside an id, a text, a dust count and a spare long. CODEC pairs each accessor
 * with its wire codec in declaration order.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** An answer to the operator: what kind of request it answers, and its result. */
public record RadioVerdictPayload(int kind, String id, int result, String text, int dust, long extra)
    implements CustomPacketPayload {

    /**
     * Values for kind.
     */
    public static final int WOW = 0;
    public static final int BURST = 1;
    public static final int PULSAR = 2;
    public static final int QUASAR = 3;
    public static final int HINT = 4;
    public static final int NOTCH = 5;
    public static final int CLOSED = 6;

    /**
     * Values for result; they are separate from kind, so the same number means different things in
     * each field.
     */
    public static final int MISS = 0;
    public static final int FOUND = 1;
    public static final int AGAIN = 2;
    public static final int EARLY = 3;
    public static final int OFF = 4;
    public static final int POOR = 5;

    public static final Type<RadioVerdictPayload> TYPE = new Type<>(ModCommon.id("radio_verdict"));

    /**
     * Field order here is the wire order; sender and receiver both use this one codec, so a change
     * here changes both ends at once.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RadioVerdictPayload> CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT, RadioVerdictPayload::kind,
        ByteBufCodecs.STRING_UTF8, RadioVerdictPayload::id,
        ByteBufCodecs.VAR_INT, RadioVerdictPayload::result,
        ByteBufCodecs.STRING_UTF8, RadioVerdictPayload::text,
        ByteBufCodecs.VAR_INT, RadioVerdictPayload::dust,
        ByteBufCodecs.VAR_LONG, RadioVerdictPayload::extra,
        RadioVerdictPayload::new);

    @Override
    public Type<RadioVerdictPayload> type() {
        return TYPE;
    }
}
