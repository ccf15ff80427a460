/*
 * Describes a gate page in four fields: the core's position, a place string, a toll stack and the
 * gates to list. Each field is encoded in record order by composite codecs. The nested entry codec
 * is reused for every element of the list.
 */
package me.welbevik.unbound.network;

import java.util.List;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

/**
 * Server tells the client to open the gate address page at the core we touched,
 * together with the current toll and the list of gates to offer.
 */
public record OpenGatesPayload(BlockPos core, String here, ItemStack toll, List<Entry> gates) implements CustomPacketPayload {
    /**
     * One gate offered on the page: its dimension, its position and a world name, each encoded in
     * that order.
     */
    public record Entry(String dimension, BlockPos pos, String world) {
        public static final StreamCodec<RegistryFriendlyByteBuf, Entry> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Entry::dimension,
                BlockPos.STREAM_CODEC, Entry::pos,
                ByteBufCodecs.STRING_UTF8, Entry::world,
                Entry::new);
    }

    public static final Type<OpenGatesPayload> TYPE = new Type<>(ModCommon.id("open_gates"));

    /**
     * The optional item codec also takes an empty stack, so no toll can be sent as an empty stack.
     * The gate list is prefixed with its length and has no size limit.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenGatesPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, OpenGatesPayload::core,
            ByteBufCodecs.STRING_UTF8, OpenGatesPayload::here,
            ItemStack.OPTIONAL_STREAM_CODEC, OpenGatesPayload::toll,
            Entry.CODEC.apply(ByteBufCodecs.list()), OpenGatesPayload::gates,
            OpenGatesPayload::new);

    @Override public Type<OpenGatesPayload> type() { return TYPE; }
}
