package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.rocket.Outfit;
import me.welbevik.unbound.rocket.RocketTier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The map, opened from a console: the rocket's tier, its fuel and charge, where
 * it is, and the encoded outfit presently on the hull.
 */
public record OpenStarMapPayload(BlockPos core, RocketTier tier, int fuel, int charge, String here,
                                 int outfit) implements CustomPacketPayload {
    public static final Type<OpenStarMapPayload> TYPE = new Type<>(ModCommon.id("open_star_map"));

    /**
     * The outfit travels as its encoded int and is only turned back into an Outfit by mounted().
     * The encoding must match Outfit.decode on both sides.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenStarMapPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, OpenStarMapPayload::core,
            ByteBufCodecs.VAR_INT.map(i -> RocketTier.values()[i], Enum::ordinal), OpenStarMapPayload::tier,
            ByteBufCodecs.VAR_INT, OpenStarMapPayload::fuel,
            ByteBufCodecs.VAR_INT, OpenStarMapPayload::charge,
            ByteBufCodecs.STRING_UTF8, OpenStarMapPayload::here,
            ByteBufCodecs.VAR_INT, OpenStarMapPayload::outfit,
            OpenStarMapPayload::new);

    /** What is bolted to the hull, decoded from {@code outfit}. */
    public Outfit mounted() { return Outfit.decode(outfit); }

    @Override
    public Type<OpenStarMapPayload> type() {
        return TYPE;
    }
}
