/*
 * Sends one timed moment to the client: a string id, a world position, a colour, a subject, a
 * start value, a lead flag and a facing angle. The codec is written by hand, so the reader must
 * take the fields in exactly the order the writer puts them down. The constructor arguments follow
 * that read order.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A named, timed event at a point in the world. {@code subject} is sent shifted by one so -1 fits a VarInt. */
public record MomentPayload(String id, double x, double y, double z, int colour, int subject,
        long start, boolean lead, float facing) implements CustomPacketPayload {
    public static final Type<MomentPayload> TYPE = new Type<>(ModCommon.id("moment"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MomentPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeUtf(p.id);
                buf.writeDouble(p.x);
                buf.writeDouble(p.y);
                buf.writeDouble(p.z);
                buf.writeInt(p.colour);
                // Sending subject + 1 maps -1 to 0, which fits in one byte; the reader subtracts
                // the 1 again. Subject 4 goes out as 5 and comes back as 4.
                buf.writeVarInt(p.subject + 1);
                buf.writeLong(p.start);
                buf.writeBoolean(p.lead);
                buf.writeFloat(p.facing);
            },
            buf -> new MomentPayload(buf.readUtf(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readInt(), buf.readVarInt() - 1, buf.readLong(), buf.readBoolean(), buf.readFloat()));

    @Override
    public Type<MomentPayload> type() {
        return TYPE;
    }
}
