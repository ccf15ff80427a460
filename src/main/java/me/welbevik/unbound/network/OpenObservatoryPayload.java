/*
 * Carries a block position and a telescope tier for the observatory page, in that field order.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.sky.TelescopeTier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Opens the observatory page for the block at {@code pos}, telling the client
 * which telescope tier it has.
 */
public record OpenObservatoryPayload(BlockPos pos, TelescopeTier tier) implements CustomPacketPayload {
    public static final Type<OpenObservatoryPayload> TYPE = new Type<>(ModCommon.id("open_observatory"));

    /**
     * The tier travels as its ordinal and is read back by indexing values(). Both sides need the
     * same enum order, and an index outside the enum fails when decoded.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenObservatoryPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, OpenObservatoryPayload::pos,
            ByteBufCodecs.VAR_INT.map(i -> TelescopeTier.values()[i], Enum::ordinal), OpenObservatoryPayload::tier,
            OpenObservatoryPayload::new);

    @Override
    public Type<OpenObservatoryPayload> type() {
        return TYPE;
    }
}
