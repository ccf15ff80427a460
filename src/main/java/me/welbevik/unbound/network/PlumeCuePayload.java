/*
 * Carries the data for drawing one plume: its origin, two colours, several counts and sizes, a
 * particle name and up to MAX pillars, through a hand-written codec. write packs the colours into
 * 24 bits and caps the particle name at 48 characters. It stores each pillar's offset as
 * 1/32-block shorts and squeezes its growth and flags into bytes. read takes the same fields back
 * in the same order and returns an unmodifiable pillar list.
 */
package me.welbevik.unbound.network;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/** Cue for drawing a plume: its origin, colours, sizes, particle and pillars. */
public record PlumeCuePayload(
        Vec3 origin,
        int color,
        int hot,
        int melt,
        int basalt,
        float width,
        float height,
        int stand,
        int pool,
        float radius,
        String particle,
        List<Pillar> pillars
) implements CustomPacketPayload {
    public static final Type<PlumeCuePayload> TYPE =
            new Type<>(ModCommon.id("plume_cue"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PlumeCuePayload> CODEC = StreamCodec.of(
            PlumeCuePayload::write,
            PlumeCuePayload::read
    );
    /**
     * Most pillars carried: write sends only the first MAX, and read caps the count it loops over.
     */
    public static final int MAX = 64;

    public Type<PlumeCuePayload> type() {
        return TYPE;
    }

    private static void write(RegistryFriendlyByteBuf buf, PlumeCuePayload cue) {
        buf.writeDouble(cue.origin.x);
        buf.writeDouble(cue.origin.y);
        buf.writeDouble(cue.origin.z);
        // Only the low 24 colour bits travel; any higher bits, such as an alpha byte, read back as
        // zero.
        buf.writeMedium(cue.color & 0xFFFFFF);
        buf.writeMedium(cue.hot & 0xFFFFFF);
        buf.writeVarInt(cue.melt);
        buf.writeVarInt(cue.basalt);
        buf.writeFloat(cue.width);
        buf.writeFloat(cue.height);
        buf.writeVarInt(cue.stand);
        buf.writeVarInt(cue.pool);
        buf.writeFloat(cue.radius);
        // The particle name is limited to 48 characters on both sides.
        buf.writeUtf(cue.particle, 48);
        int n = Math.min(MAX, cue.pillars.size());
        // The pillar count fits one byte because it is at most 64.
        buf.writeByte(n);
        for (Pillar pillar : cue.pillars.subList(0, n)) {
            // Offsets go in 1/32 block, so 2.5 becomes 80; a short covers roughly ±1023.97.
            buf.writeShort(Math.round(pillar.dx * 32.0F));
            buf.writeShort(Math.round(pillar.dy * 32.0F));
            buf.writeShort(Math.round(pillar.dz * 32.0F));
            buf.writeByte(Math.min(255, pillar.when));
            // Growth goes in hundredths in the low seven bits, so 0.5 becomes 50 and at most 1.27
            // fits; the top bit carries last.
            buf.writeByte(Math.round(pillar.grow * 100.0F) & 0x7F | (pillar.last ? 0x80 : 0));
            buf.writeBoolean(pillar.quenched);
        }
    }

    private static PlumeCuePayload read(RegistryFriendlyByteBuf buf) {
        Vec3 origin = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        int color = buf.readUnsignedMedium();
        int hot = buf.readUnsignedMedium();
        int melt = buf.readVarInt();
        int basalt = buf.readVarInt();
        float width = buf.readFloat();
        float height = buf.readFloat();
        int stand = buf.readVarInt();
        int pool = buf.readVarInt();
        float radius = buf.readFloat();
        String particle = buf.readUtf(48);
        int n = Math.min(MAX, buf.readUnsignedByte());
        List<Pillar> pillars = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            float dx = buf.readShort() / 32.0F;
            float dy = buf.readShort() / 32.0F;
            float dz = buf.readShort() / 32.0F;
            int when = buf.readUnsignedByte();
            int flags = buf.readUnsignedByte();
            pillars.add(new Pillar(
                    dx,
                    dy,
                    dz,
                    when,
                    (flags & 0x7F) / 100.0F,
                    (flags & 0x80) != 0,
                    buf.readBoolean()
            ));
        }
        // List.copyOf hands the record an unmodifiable pillar list.
        return new PlumeCuePayload(
                origin,
                color,
                hot,
                melt,
                basalt,
                width,
                height,
                stand,
                pool,
                radius,
                particle,
                List.copyOf(pillars)
        );
    }

    /** One pillar's offset, start time, growth and state flags. */
    public record Pillar(float dx, float dy, float dz, int when, float grow, boolean last, boolean quenched) {
    }
}
