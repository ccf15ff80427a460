/*
 * Sends a console position together with a chosen road name. The codec writes the position, then
 * the name as a UTF-8 string capped at 16 characters.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The captain's pick on the sailing-ship console: which road to take. */
public record SewnChoosePayload(BlockPos console, String road) implements CustomPacketPayload {

    public static final Type<SewnChoosePayload> TYPE = new Type<>(ModCommon.id("sewn_choose"));

    /**
     * stringUtf8(16) fails on encode or decode for a name longer than 16 characters instead of
     * cutting it short. Road names must therefore fit within that length.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SewnChoosePayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, SewnChoosePayload::console,
            ByteBufCodecs.stringUtf8(16), SewnChoosePayload::road,
            SewnChoosePayload::new);

    @Override
    public Type<SewnChoosePayload> type() {
        return TYPE;
    }
}
