package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A console's reading: its course, form, fuel and the stored amounts of each fuel kind. */
public record SewnPayload(BlockPos console, String course, String form, int fuel, int star, int dark, int fire)
        implements CustomPacketPayload {

    public static final Type<SewnPayload> TYPE = new Type<>(ModCommon.id("sewn_roads"));

    /**
     * The encoder and decoder must keep the same field order. The course is capped at 16
     * characters and the form at 64. A longer string fails when written or when read.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SewnPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                BlockPos.STREAM_CODEC.encode(buf, p.console);
                buf.writeUtf(p.course, 16);
                buf.writeUtf(p.form, 64);
                buf.writeVarInt(p.fuel);
                buf.writeVarInt(p.star);
                buf.writeVarInt(p.dark);
                buf.writeVarInt(p.fire);
            },
            buf -> new SewnPayload(BlockPos.STREAM_CODEC.decode(buf),
                    buf.readUtf(16), buf.readUtf(64),
                    buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));

    /** The stored amount of one fuel kind; anything other than "dark" or "fire" reads star. */
    public int supply(String fuel) {
        // A null fuel throws NullPointerException, since a switch on a null String does.
        return switch (fuel) {
            case "dark" -> dark;
            case "fire" -> fire;
            default -> star;
        };
    }

    @Override
    public Type<SewnPayload> type() {
        return TYPE;
    }
}
