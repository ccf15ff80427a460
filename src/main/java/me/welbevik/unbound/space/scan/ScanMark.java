/*
 * Carries one scan finding (kind, position, two text fields, float size) and converts it to and
 * from bytes for the network. Encode writes the kind as a var-int ordinal, then x, y, z, name,
 * detail and size, and decode must read them in that same order.
 */
package me.welbevik.unbound.space.scan;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * One detection, in system coordinates.
 */
public record ScanMark(Kind kind, double x, double y, double z, String name, String detail, float size) {

    public enum Kind {
        FIELD, CACHE, ORE, STATION, OTHER
    }

    public static final float LURE = 5f;

    /**
     * Returns the squared distance, so callers can compare against squared thresholds without a
     * square root; a mark at (3, 4, 0) measured from the origin gives 25.
     */
    public double distanceSqr(double ox, double oy, double oz) {
        double dx = x - ox, dy = y - oy, dz = z - oz;
        return dx * dx + dy * dy + dz * dz;
    }

    public static final StreamCodec<ByteBuf, ScanMark> CODEC = new StreamCodec<>() {
        @Override
        public ScanMark decode(ByteBuf buf) {
            // An ordinal past the end, such as 9, is clamped to the last constant, OTHER.
            Kind kind = Kind.values()[Math.min(ByteBufCodecs.VAR_INT.decode(buf), Kind.values().length - 1)];
            return new ScanMark(kind,
                    ByteBufCodecs.DOUBLE.decode(buf), ByteBufCodecs.DOUBLE.decode(buf), ByteBufCodecs.DOUBLE.decode(buf),
                    ByteBufCodecs.STRING_UTF8.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf),
                    ByteBufCodecs.FLOAT.decode(buf));
        }

        @Override
        public void encode(ByteBuf buf, ScanMark mark) {
            ByteBufCodecs.VAR_INT.encode(buf, mark.kind().ordinal());
            ByteBufCodecs.DOUBLE.encode(buf, mark.x());
            ByteBufCodecs.DOUBLE.encode(buf, mark.y());
            ByteBufCodecs.DOUBLE.encode(buf, mark.z());
            ByteBufCodecs.STRING_UTF8.encode(buf, mark.name());
            ByteBufCodecs.STRING_UTF8.encode(buf, mark.detail());
            ByteBufCodecs.FLOAT.encode(buf, mark.size());
        }
    };
}
