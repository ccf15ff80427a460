/*
 * Carries the id of the body chosen on the chart as a single string, under the ship_jump type id.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The pilot's chart-click: the id of the body to jump to, nothing else. */
public record ShipJumpPayload(String body) implements CustomPacketPayload {

    public static final Type<ShipJumpPayload> TYPE = new Type<>(ModCommon.id("ship_jump"));

    /**
     * STRING_UTF8 allows up to 32767 characters, far above the 16-character cap on road names.
     * Body ids of any practical length therefore pass.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ShipJumpPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, ShipJumpPayload::body, ShipJumpPayload::new);

    @Override
    public Type<ShipJumpPayload> type() {
        return TYPE;
    }
}
