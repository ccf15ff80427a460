/*
 * Carries one flight leg for an entity id: a start value, a duration in ticks, four
 * three-component float vectors and two rolls. The hand-written CODEC sends the vectors in the
 * fixed order p0, v0, p1, v1, so decode's v[0] to v[3] line up with those record components. The
 * duration and rolls are squeezed into a byte each, which limits their ranges.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** One leg of a flight: where it leaves, where it lands, how long it takes. */
public record RaiderLegPayload(int entity, long start, int ticks, float[] p0, float[] v0,
                               float[] p1, float[] v1, float roll0, float roll1)
    implements CustomPacketPayload {

    public static final Type<RaiderLegPayload> TYPE =
        new Type<>(ModCommon.id("raider_leg"));

    /** Four three-float vectors, ticks as an unsigned byte, and two rolls packed into a byte each. */
    public static final StreamCodec<RegistryFriendlyByteBuf, RaiderLegPayload> CODEC = new StreamCodec<>() {
        @Override
        public RaiderLegPayload decode(RegistryFriendlyByteBuf buf) {
            int entity = ByteBufCodecs.VAR_INT.decode(buf);
            long start = ByteBufCodecs.VAR_LONG.decode(buf);
            // Read as unsigned, giving 0 to 255, the same range encode caps ticks to.
            int ticks = buf.readUnsignedByte();
            float[][] v = new float[4][3];
            for (float[] vec : v) {
                for (int i = 0; i < 3; i++) vec[i] = buf.readFloat();
            }
            // Each roll comes back as its stored signed byte over 100, so two decimal places in
            // -1.28 to 1.27; a stored 57 decodes as 0.57.
            return new RaiderLegPayload(entity, start, ticks,
                v[0], v[1], v[2], v[3], buf.readByte() / 100f, buf.readByte() / 100f);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, RaiderLegPayload p) {
            ByteBufCodecs.VAR_INT.encode(buf, p.entity());
            ByteBufCodecs.VAR_LONG.encode(buf, p.start());
            // Caps the duration at 255 ticks, the most an unsigned byte holds.
            buf.writeByte(Math.min(255, p.ticks()));
            // Only the first three entries of each array are sent, so each must hold at least
            // three.
            for (float[] vec : new float[][] { p.p0(), p.v0(), p.p1(), p.v1() }) {
                for (int i = 0; i < 3; i++) buf.writeFloat(vec[i]);
            }
            // Rolls are scaled by 100 and rounded, then writeByte keeps the low eight bits, so
            // only values in -1.28 to 1.27 come back as sent; 0.574 goes out as 57.
            buf.writeByte(Math.round(p.roll0() * 100));
            buf.writeByte(Math.round(p.roll1() * 100));
        }
    };

    @Override
    public Type<RaiderLegPayload> type() {
        return TYPE;
    }
}
