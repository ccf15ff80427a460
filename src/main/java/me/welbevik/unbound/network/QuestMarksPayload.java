/*
 * Sends a list of entity ids, each paired with a mark number, for showing quest marks over those
 * entities. The list codec wraps the Mark codec, which writes both numbers as varints.
 */
package me.welbevik.unbound.network;

import java.util.List;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Quest marks shown over entities. */
public record QuestMarksPayload(List<Mark> marks) implements CustomPacketPayload {
    public static final Type<QuestMarksPayload> TYPE =
            new Type<>(ModCommon.id("quest_marks"));
    public static final StreamCodec<RegistryFriendlyByteBuf, QuestMarksPayload> CODEC = StreamCodec.composite(
            Mark.CODEC.apply(ByteBufCodecs.list()),
            QuestMarksPayload::marks,
            QuestMarksPayload::new
    );

    public Type<QuestMarksPayload> type() {
        return TYPE;
    }

    /** An entity id and the mark it shows. */
    public record Mark(int entity, int mark) {
        /**
         * Both numbers are varints, so small ids and marks take one byte each.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Mark> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT,
                Mark::entity,
                ByteBufCodecs.VAR_INT,
                Mark::mark,
                Mark::new
        );
    }
}
