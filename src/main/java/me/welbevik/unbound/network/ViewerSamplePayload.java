/*
 * Sends a sample stack for one slot of a container, as a VarInt container id, a VarInt slot index
 * and the stack, in that order.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

/**
 * A sample stack for a slot of a container.
 */
public record ViewerSamplePayload(int containerId, int slot, ItemStack sample) implements CustomPacketPayload {
    public static final Type<ViewerSamplePayload> TYPE = new Type<>(ModCommon.id("viewer_sample"));

    @Override
    public Type<ViewerSamplePayload> type() {
        return TYPE;
    }

    /**
     * The optional stack codec lets an empty ItemStack through, so a slot can be sent with no
     * sample.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ViewerSamplePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ViewerSamplePayload::containerId,
            ByteBufCodecs.VAR_INT, ViewerSamplePayload::slot,
            ItemStack.OPTIONAL_STREAM_CODEC, ViewerSamplePayload::sample,
            ViewerSamplePayload::new);
}
