/*
 * Carries a star-gear action as two VAR_INT fields, kind then value; GLIDE (1) is the only kind
 * constant declared.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

// A star-gear action: a kind and an integer value.
public record StarGearActionPayload(int kind, int value) implements CustomPacketPayload {
    public static final int GLIDE = 1;

    public static final Type<StarGearActionPayload> TYPE = new Type<>(ModCommon.id("star_gear_action"));
    /**
     * Each VAR_INT takes one byte for 0..127 and five bytes for any negative number.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StarGearActionPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, StarGearActionPayload::kind,
                    ByteBufCodecs.VAR_INT, StarGearActionPayload::value,
                    StarGearActionPayload::new);
    @Override public Type<StarGearActionPayload> type() { return TYPE; }
}
