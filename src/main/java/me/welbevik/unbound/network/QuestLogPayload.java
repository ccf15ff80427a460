/*
 * Sends the quest journal as a payload: a list of entries, the tracked quest id, a day number and
 * a list of quests that may be taken again. It is built from Minecraft stream codecs composed in
 * record-field order. The nested Entry and Again records supply their own codecs for the two
 * lists.
 */
package me.welbevik.unbound.network;

import java.util.List;
import java.util.Optional;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.GlobalPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The quest journal: every quest's giver and progress, the tracked quest, the day, and which quests can be taken again.
 */
public record QuestLogPayload(
        List<Entry> entries,
        String tracked,
        long day,
        List<Again> again
) implements CustomPacketPayload {
    public static final Type<QuestLogPayload> TYPE =
            new Type<>(ModCommon.id("quest_log"));
    public static final StreamCodec<RegistryFriendlyByteBuf, QuestLogPayload> CODEC = StreamCodec.composite(
            Entry.CODEC.apply(ByteBufCodecs.list()), QuestLogPayload::entries,
            ByteBufCodecs.STRING_UTF8, QuestLogPayload::tracked,
            ByteBufCodecs.VAR_LONG, QuestLogPayload::day,
            Again.CODEC.apply(ByteBufCodecs.list()), QuestLogPayload::again,
            QuestLogPayload::new
    );

    public Type<QuestLogPayload> type() {
        return TYPE;
    }

    /** One quest's id, its giver's name and job, the progress on each objective, which deliveries are done, and an optional place. */
    public record Entry(
            String quest,
            int giverName,
            String giverJob,
            List<Integer> progress,
            int delivered,
            boolean ready,
            Optional<GlobalPos> where
    ) {
        /**
         * Progress travels as a varint list, and where as an optional position preceded by a
         * presence flag; field order is the wire order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Entry> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Entry::quest,
                ByteBufCodecs.VAR_INT, Entry::giverName,
                ByteBufCodecs.STRING_UTF8, Entry::giverJob,
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), Entry::progress,
                ByteBufCodecs.VAR_INT, Entry::delivered,
                ByteBufCodecs.BOOL, Entry::ready,
                ByteBufCodecs.optional(GlobalPos.STREAM_CODEC), Entry::where,
                Entry::new
        );

        /**
         * Objective indices out of range read as no progress, so progress(5) on a three-item list
         * gives 0.
         */
        public int progress(int i) {
            return i >= 0 && i < progress.size() ? progress.get(i) : 0;
        }

        /**
         * delivered is a bit mask indexed by delivery number; a mask of 5 marks deliveries 0 and 2
         * as done.
         */
        public boolean delivered(int i) {
            return ((delivered >> i) & 1) != 0;
        }
    }

    /** A quest that can be taken again, and its day. */
    public record Again(String quest, long day) {
        /**
         * The day travels as a varlong, like the journal's own day.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Again> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Again::quest,
                ByteBufCodecs.VAR_LONG, Again::day,
                Again::new
        );
    }
}
