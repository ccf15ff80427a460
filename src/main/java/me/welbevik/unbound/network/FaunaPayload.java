/*
 * Carries the whole list of flocks. Each flock goes through Flock's own codec, and the list is
 * framed by the standard list codec, which writes a length prefix. Flock's codec works on a plain
 * ByteBuf and needs no registry access. apply with list() turns it into the list codec used by the
 * payload.
 */
package me.welbevik.unbound.network;

import io.netty.buffer.ByteBuf;

import java.util.List;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The space fauna flocks: for each, its id, kind, position, velocity, count, mood and whether it
 * is real. Count and mood are sent as single bytes.
 */
public record FaunaPayload(List<Flock> flocks) implements CustomPacketPayload {

    /**
     * One flock as it goes over the wire. The codec below fixes its byte layout, and it is the
     * only place to change that layout.
     */
    public record Flock(int id, String kind, float x, float y, float z,
                        float vx, float vy, float vz, int count, int mood, boolean real) {

        public static final StreamCodec<ByteBuf, Flock> CODEC =
            new StreamCodec<>() {
                @Override
                public Flock decode(ByteBuf buf) {
                    // Arguments evaluate left to right, so the reads follow the encode order: id,
                    // kind, position, velocity, count, mood, real.
                    return new Flock(ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.STRING_UTF8.decode(buf),
                        buf.readFloat(), buf.readFloat(), buf.readFloat(),
                        buf.readFloat(), buf.readFloat(), buf.readFloat(),
                        buf.readByte(), buf.readByte(), buf.readBoolean());
                }

                @Override
                public void encode(ByteBuf buf, Flock f) {
                    ByteBufCodecs.VAR_INT.encode(buf, f.id());
                    ByteBufCodecs.STRING_UTF8.encode(buf, f.kind());
                    buf.writeFloat(f.x());
                    buf.writeFloat(f.y());
                    buf.writeFloat(f.z());
                    buf.writeFloat(f.vx());
                    buf.writeFloat(f.vy());
                    buf.writeFloat(f.vz());
                    // Count and mood are written as one byte each and read back sign-extended, so
                    // they round-trip only within -128 to 127. A count of 200 would arrive as -56.
                    buf.writeByte(f.count());
                    buf.writeByte(f.mood());
                    buf.writeBoolean(f.real());
                }
            };
    }

    public static final CustomPacketPayload.Type<FaunaPayload> TYPE =
        new CustomPacketPayload.Type<>(ModCommon.id("space_fauna"));

    /**
     * A varint flock count comes first, then each flock in list order. An empty list is just that
     * count of zero.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FaunaPayload> CODEC = StreamCodec.composite(
        Flock.CODEC.apply(ByteBufCodecs.list()), FaunaPayload::flocks,
        FaunaPayload::new);

    @Override
    public CustomPacketPayload.Type<FaunaPayload> type() {
        return TYPE;
    }
}
