/*
 * Sends one storage-screen action as five fields in order: container id, action code, item stack,
 * amount and station position. StreamCodec.composite encodes them in that order and on decoding
 * passes them to the record constructor.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

/**
 * An action on the storage screen: which action, the item it concerns, an amount and a station position.
 */
public record StorageActionPayload(int containerId, int action, ItemStack item, int amount,
                                   BlockPos station) implements CustomPacketPayload {
    /**
     * Action codes 0 to 4, sent in the action field as a VarInt, so each one takes one byte.
     */
    public static final int TAKE = 0;
    public static final int POCKET = 1;
    public static final int PUT = 2;
    public static final int ORDER = 3;
    public static final int CONSOLE = 4;

    public static final Type<StorageActionPayload> TYPE = new Type<>(ModCommon.id("storage_action"));

    @Override
    public Type<StorageActionPayload> type() {
        return TYPE;
    }

    /**
     * The item uses the optional stack codec, so an empty ItemStack can be sent where an action
     * concerns no item. Container id and amount are VarInts, so a negative amount costs 5 bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StorageActionPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, StorageActionPayload::containerId,
                    ByteBufCodecs.VAR_INT, StorageActionPayload::action,
                    ItemStack.OPTIONAL_STREAM_CODEC, StorageActionPayload::item,
                    ByteBufCodecs.VAR_INT, StorageActionPayload::amount,
                    BlockPos.STREAM_CODEC, StorageActionPayload::station,
                    StorageActionPayload::new);
}
