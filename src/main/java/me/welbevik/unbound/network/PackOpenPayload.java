/*
 * Requests a pack opening with an empty payload. On arrival, handle passes the sending player to
 * Packs.open.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.pack.Packs;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** A player asking to open a pack — player to server. */
public record PackOpenPayload() implements CustomPacketPayload {
    public static final Type<PackOpenPayload> TYPE =
            new Type<>(ModCommon.id("pack_open"));

    /**
     * The unit codec writes no bytes and always decodes to this one shared instance.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PackOpenPayload> CODEC =
            StreamCodec.unit(new PackOpenPayload());

    @Override
    public Type<PackOpenPayload> type() {
        return TYPE;
    }

    /**
     * The payload holds nothing, so the player it came from is all the handler acts on.
     */
    public static void handle(PackOpenPayload payload, ServerPlayer player) {
        Packs.open(player);
    }
}
