/*
 * Wraps one Progress value for sending. Its whole wire format is Progress.STREAM_CODEC, so any
 * change to how Progress encodes changes this packet too.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.progress.Progress;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Carries a copy of the saved progress.
 */
public record SyncProgressPayload(Progress progress) implements CustomPacketPayload {
    public static final Type<SyncProgressPayload> TYPE = new Type<>(ModCommon.id("sync_progress"));

    @Override
    public Type<SyncProgressPayload> type() {
        return TYPE;
    }

    /**
     * A one-field composite: it encodes progress with Progress.STREAM_CODEC and on decoding passes
     * the result to the constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncProgressPayload> CODEC =
            StreamCodec.composite(Progress.STREAM_CODEC, SyncProgressPayload::progress, SyncProgressPayload::new);
}
