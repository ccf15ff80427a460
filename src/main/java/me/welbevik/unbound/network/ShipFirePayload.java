/*
 * Carries the trigger state as one boolean field, read back into a new record under the ship_fire
 * type id.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Pull or release the trigger. */
public record ShipFirePayload(boolean firing) implements CustomPacketPayload {

    public static final Type<ShipFirePayload> TYPE = new Type<>(ModCommon.id("ship_fire"));

    /**
     * Adding a field to this record means adding a codec and getter pair here, in the same order
     * as the record components.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ShipFirePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, ShipFirePayload::firing,
            ShipFirePayload::new);

    @Override
    public Type<ShipFirePayload> type() {
        return TYPE;
    }
}
