/*
 * Carries a far sight event in a fixed layout: a kind byte, three position doubles, yaw and pitch
 * floats, a 24-bit colour, a size float and a time long. The decoder reads them in the same order.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A far sight event at a position and rotation, with a colour (sent as 24 bits), a size and a time.
 * The kind is sent as a single byte.
 */
public record FarSightPayload(int kind, double x, double y, double z, float yaw, float pitch,
                              int colour, float size, long time) implements CustomPacketPayload {

    /**
     * Kind codes, sent in a single byte.
     */
    public static final int DEPART = 0;
    public static final int ARRIVE = 1;
    public static final int CANCEL = 2;

    public static final CustomPacketPayload.Type<FarSightPayload> TYPE =
        new CustomPacketPayload.Type<>(ModCommon.id("far_sight"));
    public static final StreamCodec<RegistryFriendlyByteBuf, FarSightPayload> CODEC = StreamCodec.of(
        (buf, p) -> {
            // writeByte keeps only the low 8 bits and readByte sign-extends, so kind survives only
            // within -128 to 127. The three constants fit.
            buf.writeByte(p.kind);
            buf.writeDouble(p.x);
            buf.writeDouble(p.y);
            buf.writeDouble(p.z);
            buf.writeFloat(p.yaw);
            buf.writeFloat(p.pitch);
            // Masking keeps the low 24 bits and readUnsignedMedium returns 0 to 16777215. For
            // example, 0x80FF8000 arrives as 0xFF8000.
            buf.writeMedium(p.colour & 0xFFFFFF);
            buf.writeFloat(p.size);
            buf.writeLong(p.time);
        },
        buf -> new FarSightPayload(
            buf.readByte(),
            buf.readDouble(), buf.readDouble(), buf.readDouble(),
            buf.readFloat(), buf.readFloat(),
            buf.readUnsignedMedium(),
            buf.readFloat(),
            buf.readLong()));

    @Override
    public CustomPacketPayload.Type<FarSightPayload> type() {
        return TYPE;
    }
}
