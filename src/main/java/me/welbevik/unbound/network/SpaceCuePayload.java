/*
 * Sends one event at a point in space as a fixed sequence of fields. The kind goes as its enum
 * ordinal, followed by three doubles for position, three floats for velocity, one float value and
 * a string. The hand-written encode and decode must write and read in that exact order. of builds
 * cues that have no motion.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Something happened at this place in space: a kind, a position, a velocity, a value and a text.
 *  Each kind uses only the fields it needs. */
public record SpaceCuePayload(Kind kind, double x, double y, double z, float vx, float vy, float vz,
                              float value, String text) implements CustomPacketPayload {

    /**
     * Kinds travel as their ordinal, so reordering or inserting constants changes what an
     * already-written number means on the wire. New kinds keep old numbers valid only when added
     * at the end.
     */
    public enum Kind {
        COMET_NOTICE,
        COMET_SCAN,
        COMET_ICE,
        COMET_CORE,
        COMET_JET,
        COMET_REACHED,
        ROCK_HIT,
        WRECK_SURVEY,
        WRECK_SITE,
        FAUNA,
        DEVOURER
    }

    public static final Type<SpaceCuePayload> TYPE = new Type<>(ModCommon.id("space_cue"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SpaceCuePayload> CODEC =
            new StreamCodec<>() {
                // With eleven kinds, an ordinal of 6 decodes to ROCK_HIT. An ordinal of 14 is
                // clamped by min to 10 and decodes to DEVOURER.
                @Override
                public SpaceCuePayload decode(RegistryFriendlyByteBuf buf) {
                    // unknown higher ordinals fall back to the last kind
                    Kind kind = Kind.values()[Math.min(ByteBufCodecs.VAR_INT.decode(buf), Kind.values().length - 1)];
                    // Position is read as doubles and velocity as floats, one for one with the
                    // writes in encode. A single mismatch would shift every later field.
                    double x = buf.readDouble(), y = buf.readDouble(), z = buf.readDouble();
                    float vx = buf.readFloat(), vy = buf.readFloat(), vz = buf.readFloat();
                    float value = buf.readFloat();
                    String text = ByteBufCodecs.STRING_UTF8.decode(buf);
                    return new SpaceCuePayload(kind, x, y, z, vx, vy, vz, value, text);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, SpaceCuePayload p) {
                    // The ordinal goes as a VAR_INT, so every current kind (0 to 10) fits in one
                    // byte.
                    ByteBufCodecs.VAR_INT.encode(buf, p.kind.ordinal());
                    buf.writeDouble(p.x);
                    buf.writeDouble(p.y);
                    buf.writeDouble(p.z);
                    buf.writeFloat(p.vx);
                    buf.writeFloat(p.vy);
                    buf.writeFloat(p.vz);
                    buf.writeFloat(p.value);
                    // The text is always written last and cannot be null. Cues without text still
                    // need a non-null string here.
                    ByteBufCodecs.STRING_UTF8.encode(buf, p.text);
                }
            };

    /** A cue with zero velocity. */
    public static SpaceCuePayload of(Kind kind, double x, double y, double z, float value, String text) {
        // The zeroed velocity still takes twelve bytes on the wire, four for each float.
        return new SpaceCuePayload(kind, x, y, z, 0, 0, 0, value, text);
    }

    @Override
    public Type<SpaceCuePayload> type() {
        return TYPE;
    }
}
