/*
 * Names one quest to follow by its id string; the codec writes just that one UTF-8 string under
 * the quest_track id.
 */
package me.welbevik.unbound.network;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Follow a quest, by id. */
public record QuestTrackPayload(String quest) implements CustomPacketPayload {
    public static final Type<QuestTrackPayload> TYPE =
            new Type<>(ModCommon.id("quest_track"));
    public static final StreamCodec<RegistryFriendlyByteBuf, QuestTrackPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, QuestTrackPayload::quest, QuestTrackPayload::new
    );

    public Type<QuestTrackPayload> type() {
        return TYPE;
    }
}
