/*
 * Sends one star-gear cue in a single eleven-slot record whose meaning depends on kind. Each
 * static factory fills only the slots its kind uses, puts -1 in entity where it names no entity,
 * and zeroes the rest, so every cue costs the full layout on the wire. The hand-written codec
 * writes the slots in declaration order and reads them back in that order. comet and millstone
 * pack a flag into bit 16 of other, and several factories pass ints through the float slots a and
 * b.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

// A star-gear cue. One shared layout serves every kind; the static factories
// below decide what each field means for their kind.
public record StarGearCuePayload(
        int kind,
        int entity,
        int other,
        int color,
        float a,
        float b,
        double x,
        double y,
        double z,
        long time,
        String text) implements CustomPacketPayload {

    public static final int FORGE = 1;
    public static final int COMET = 10;
    public static final int SAIL = 20;
    public static final int SAIL_FOLD = 21;
    public static final int TETHER = 30;
    public static final int COMPASS = 40;
    public static final int PULSE = 50;
    public static final int MAGNET = 60;
    public static final int HORIZON = 70;
    public static final int COLLAPSE = 80;
    public static final int CHRONO = 90;
    public static final int DAWN = 100;
    public static final int MILLSTONE = 110;
    public static final int GATE = 120;         // text is the "x,y,z" destination
    public static final int GATE_PASS = 121;
    public static final int RESCUE = 130;

    public static final Type<StarGearCuePayload> TYPE = new Type<>(ModCommon.id("star_gear_cue"));

    /** `a` carries the height from `from` up to `toPos`; the position is `toPos`. */
    public static StarGearCuePayload rescue(int wounded, Vec3 from,
                                            Vec3 toPos, int ropeColor) {
        // Example: from at y=64 and toPos at y=70.5 give a=6.5; a target below the start gives a
        // negative height.
        return new StarGearCuePayload(RESCUE, wounded, 0, ropeColor,
                (float) (toPos.y - from.y), 0f,
                toPos.x, toPos.y, toPos.z, 0L, "");
    }
    /**
     * Any layout change must go into encode and decode at the same position, or every field after
     * it is read from the wrong bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StarGearCuePayload> CODEC =
            new StreamCodec<>() {
        // Java evaluates constructor arguments left to right, so these reads happen in slot order
        // and line up with encode.
        @Override public StarGearCuePayload decode(RegistryFriendlyByteBuf buf) {
            return new StarGearCuePayload(
                    ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.INT.decode(buf),
                    ByteBufCodecs.FLOAT.decode(buf), ByteBufCodecs.FLOAT.decode(buf),
                    ByteBufCodecs.DOUBLE.decode(buf), ByteBufCodecs.DOUBLE.decode(buf),
                    ByteBufCodecs.DOUBLE.decode(buf), ByteBufCodecs.VAR_LONG.decode(buf),
                    ByteBufCodecs.STRING_UTF8.decode(buf));
        }

        @Override public void encode(RegistryFriendlyByteBuf buf, StarGearCuePayload payload) {
            ByteBufCodecs.VAR_INT.encode(buf, payload.kind);
            ByteBufCodecs.VAR_INT.encode(buf, payload.entity);
            ByteBufCodecs.VAR_INT.encode(buf, payload.other);
            // A colour with its top bit set is a negative int; VAR_INT would spend five bytes on
            // it, fixed INT always four.
            ByteBufCodecs.INT.encode(buf, payload.color);
            ByteBufCodecs.FLOAT.encode(buf, payload.a);
            ByteBufCodecs.FLOAT.encode(buf, payload.b);
            ByteBufCodecs.DOUBLE.encode(buf, payload.x);
            ByteBufCodecs.DOUBLE.encode(buf, payload.y);
            ByteBufCodecs.DOUBLE.encode(buf, payload.z);
            // Depending on kind, time holds a signature, state, phase, time or center value, and 0
            // where unused.
            ByteBufCodecs.VAR_LONG.encode(buf, payload.time);
            ByteBufCodecs.STRING_UTF8.encode(buf, payload.text);
        }
    };

    /**
     * The tether colour travels in other, not color, which stays 0; the target entity id goes in
     * entity.
     */
    public static StarGearCuePayload tether(int target, int color) {
        return new StarGearCuePayload(TETHER, target, color, 0, 0f, 0f,
                0d, 0d, 0d, 0L, "");
    }

    public static StarGearCuePayload sail(int entity, boolean lit) {
        return new StarGearCuePayload(SAIL, entity, lit ? 1 : 0, 0, 0f, 0f,
                0d, 0d, 0d, 0L, "");
    }

    /**
     * The int t is widened to float in a, which is exact only up to 2^24 in magnitude.
     */
    public static StarGearCuePayload fold(int t) {
        return new StarGearCuePayload(SAIL_FOLD, -1, 0, 0, t, 0f,
                0d, 0d, 0d, 0L, "");
    }

    /**
     * labelStar goes in entity, markGate in a as a float, sig in time and stamp in text.
     */
    public static StarGearCuePayload forge(Vec3 origin, int labelStar, long sig,
                                           int markGate, String stamp) {
        return new StarGearCuePayload(FORGE, labelStar, 0, 0, markGate, 0f,
                origin.x, origin.y, origin.z, sig, stamp);
    }

    /** `other` packs the progress as a percentage, with bit 16 set for `red`. */
    public static StarGearCuePayload comet(int star, Vec3 direction, float magnitude,
            int kind, int color, float progress, boolean red) {
        // Example: progress 0.375 rounds to 38, and red adds 65536 for other=65574; progress above
        // 655.35 or below 0 would reach bit 16. magnitude goes in a, kind in b as a float.
        return new StarGearCuePayload(COMET, star,
                Math.round(progress * 100f) | (red ? 1 << 16 : 0), color, magnitude, kind,
                direction.x, direction.y, direction.z, 0L, "");
    }

    public static StarGearCuePayload compass(Vec3 origin, int dir16,
                                             long state, String pipMap) {
        return new StarGearCuePayload(COMPASS, -1, dir16, 0, 0f, 0f,
                origin.x, origin.y, origin.z, state, pipMap);
    }

    public static StarGearCuePayload pulse(int host, boolean blocked,
                                           int pace, int pipColor) {
        // blocked becomes 1 or 0 in other, pipColor goes in color and pace in a as a float.
        return new StarGearCuePayload(PULSE, host, blocked ? 1 : 0, pipColor,
                pace, 0f, 0d, 0d, 0d, 0L, "");
    }

    public static StarGearCuePayload magnet(int holder, float lock, int n,
                                            long phase, int color) {
        return new StarGearCuePayload(MAGNET, holder, 0, color, lock, n,
                0d, 0d, 0d, phase, "");
    }

    public static StarGearCuePayload horizon(Vec3 center, float standOff, int duration,
            long phase, int color, boolean applied) {
        // applied becomes 1 or 0 in other; standOff goes in a, duration in b, phase in time.
        return new StarGearCuePayload(HORIZON, -1, applied ? 1 : 0, color, standOff, duration,
                center.x, center.y, center.z, phase, "");
    }

    public static StarGearCuePayload collapse(Vec3 hit, float energy, int duration,
            long time, int color, int fieldMass) {
        // fieldMass goes in other, energy in a, duration in b.
        return new StarGearCuePayload(COLLAPSE, -1, fieldMass, color, energy, duration,
                hit.x, hit.y, hit.z, time, "");
    }

    public static StarGearCuePayload chrono(int dilatedEntity, float scale, int duration,
            long time, int color) {
        // No position is sent here, so x, y and z stay 0; scale goes in a and duration in b.
        return new StarGearCuePayload(CHRONO, dilatedEntity, 0, color,
                scale, duration, 0d, 0d, 0d, time, "");
    }

    public static StarGearCuePayload dawn(Vec3 hit, float erased, int duration,
            long center, int color) {
        return new StarGearCuePayload(DAWN, -1, 0, color, erased, duration,
                hit.x, hit.y, hit.z, center, "");
    }

    /** `other` packs `plane`, with bit 16 set for `blocked`. */
    public static StarGearCuePayload millstone(Vec3 hit, int plane, boolean blocked,
            float first, float second, long center, int color) {
        // Example: plane 2 with blocked gives 2|65536=65538; plane must stay within 0..65535 to
        // leave bit 16 for the flag.
        return new StarGearCuePayload(MILLSTONE, -1,
                plane | (blocked ? 1 << 16 : 0),
                color, first, second, hit.x, hit.y, hit.z, center, "");
    }

    public static StarGearCuePayload gate(Vec3 hit, Vec3 dest, float standOff,
            int duration, long center, int color) {
        // Double.toString joins the destination, so (10.5, 64, -3.25) becomes "10.5,64.0,-3.25";
        // center goes in time.
        return new StarGearCuePayload(GATE, -1, 0, color, standOff,
                duration, hit.x, hit.y, hit.z, center, dest.x + "," + dest.y + "," + dest.z);
    }

    public static StarGearCuePayload gatePass(Vec3 position, int color) {
        // Only the position and colour are set; a, b, other and time are 0.
        return new StarGearCuePayload(GATE_PASS, -1, 0, color, 0f, 0f,
                position.x, position.y, position.z, 0L, "");
    }

    @Override public Type<StarGearCuePayload> type() { return TYPE; }
}
