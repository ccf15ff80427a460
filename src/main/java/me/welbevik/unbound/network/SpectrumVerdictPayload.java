/*
 * Carries one sample result as five fields that the composite codec writes and reads in one fixed
 * order: source, verdict, ref, energy, gift. The verdict int is meant to hold one of the constants
 * below, MISS (0) through RANGE (7).
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

// The Spectrum Scope's verdict on a sample: which source it matched, how it was
// judged, and the sample's reference line, energy and gift.
public record SpectrumVerdictPayload(
        String source,
        int verdict,        // one of the constants below
        String ref,
        int energy,
        String gift) implements CustomPacketPayload {

    public static final int MISS = 0;
    public static final int COMPLEX = 1;
    public static final int KNOWN = 2;
    public static final int NEW = 3;
    public static final int NO_POWER = 4;
    public static final int GONE = 5;
    public static final int BLEND = 6;
    public static final int RANGE = 7;

    /**
     * Receivers match this payload by this Type, so the id string must be the same on the sending
     * and receiving side.
     */
    public static final CustomPacketPayload.Type<SpectrumVerdictPayload> TYPE =
            new CustomPacketPayload.Type<>(ModCommon.id("spectrum_verdict"));

    /**
     * VAR_INT fits each verdict constant in one byte, while a negative energy would take five. The
     * getters are listed in the record's component order, which the constructor reference also
     * expects.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SpectrumVerdictPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, SpectrumVerdictPayload::source,
                    ByteBufCodecs.VAR_INT,     SpectrumVerdictPayload::verdict,
                    ByteBufCodecs.STRING_UTF8, SpectrumVerdictPayload::ref,
                    ByteBufCodecs.VAR_INT,     SpectrumVerdictPayload::energy,
                    ByteBufCodecs.STRING_UTF8, SpectrumVerdictPayload::gift,
                    SpectrumVerdictPayload::new);

    @Override public CustomPacketPayload.Type<SpectrumVerdictPayload> type() { return TYPE; }
}
