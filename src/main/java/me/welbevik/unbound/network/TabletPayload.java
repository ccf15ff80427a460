/*
 * Sends a single tablet name, encoded as one UTF-8 string of at most 32767 characters.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Names a tablet.
 */
public record TabletPayload(String tablet) implements CustomPacketPayload {
    public static final Type<TabletPayload> TYPE = new Type<>(ModCommon.id("tablet"));

    @Override
    public Type<TabletPayload> type() {
        return TYPE;
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, TabletPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, TabletPayload::tablet,
                    TabletPayload::new);
}
