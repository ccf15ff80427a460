/*
 * Carries one visual cue for the client: a kind, two points from and to, a colour, a size and two
 * integers a and b. The hand-written CODEC sends each point as three full doubles, x then y then
 * z, and decode must read every field in exactly the order encode writes it.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/** One thing for the client to show the player, between two points. */
public record RescueCuePayload(int kind, Vec3 from, Vec3 to, int colour, float size, int a, int b)
    implements CustomPacketPayload {

    /**
     * Values for kind, starting at 1.
     */
    public static final int PACKED = 1;
    public static final int UNPACKED = 2;
    public static final int BROKEN = 3;
    public static final int TIED = 4;
    public static final int UNTIED = 5;
    public static final int SNAPPED = 6;
    public static final int SLEEVE = 7;

    public static final Type<RescueCuePayload> TYPE =
        new Type<>(ModCommon.id("rescue_cue"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RescueCuePayload> CODEC = new StreamCodec<>() {
        @Override
        public RescueCuePayload decode(RegistryFriendlyByteBuf buf) {
            int kind = ByteBufCodecs.VAR_INT.decode(buf);
            // Read x, y, z for from, then for to, matching encode.
            Vec3 from = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
            Vec3 to = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
            // Java evaluates arguments left to right, so colour, size, a and b are read here in
            // wire order; swapping these arguments would swap fields.
            return new RescueCuePayload(kind, from, to, buf.readInt(), buf.readFloat(),
                ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, RescueCuePayload p) {
            ByteBufCodecs.VAR_INT.encode(buf, p.kind());
            buf.writeDouble(p.from().x);
            buf.writeDouble(p.from().y);
            buf.writeDouble(p.from().z);
            buf.writeDouble(p.to().x);
            buf.writeDouble(p.to().y);
            buf.writeDouble(p.to().z);
            // colour is a fixed four-byte int, so negative values cost no more than positive ones,
            // while a and b are VarInts.
            buf.writeInt(p.colour());
            buf.writeFloat(p.size());
            ByteBufCodecs.VAR_INT.encode(buf, p.a());
            ByteBufCodecs.VAR_INT.encode(buf, p.b());
        }
    };

    @Override
    public Type<RescueCuePayload> type() {
        return TYPE;
    }
}
