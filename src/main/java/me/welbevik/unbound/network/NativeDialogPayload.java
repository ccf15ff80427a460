/*
 * Sends to the client one step of a dialogue with a native: who is speaking, the current line, the
 * answers on offer, an optional gift and close flag, and optional quest data. The nested records
 * each carry their own codec, and the outer codec puts them into its field list. QuestCard also
 * reads its own packed fields for the client.
 */
package me.welbevik.unbound.network;

import java.util.List;
import java.util.Optional;

import me.welbevik.unbound.ModCommon;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

/**
 * What a native says, and the answers currently open to the player.
 */
public record NativeDialogPayload(
        int entity, String species, String node, String line,
        List<NativeDialogPayload.Option> options, net.minecraft.world.item.ItemStack gift,
        boolean close, Optional<QuestEntry> quest, Optional<QuestCard> card) implements CustomPacketPayload {

    /**
     * The short form leaves quest and card empty, for dialogue steps that show no quest; closing()
     * builds its payload through it.
     */
    public NativeDialogPayload(int entity, String species, String node, String line,
            List<Option> options, net.minecraft.world.item.ItemStack gift, boolean close) {
        this(entity, species, node, line, options, gift, close, Optional.empty(), Optional.empty());
    }

    /** {@code mark} is the badge shown next to the answer; it defaults to 0. */
    public record Option(int index, String text, int mark) {
        /**
         * The codec always writes mark, so an Option made with this constructor still sends a 0 on
         * the wire.
         */
        public Option(int index, String text) { this(index, text, 0); }

        public static final StreamCodec<RegistryFriendlyByteBuf, Option> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Option::index,
                ByteBufCodecs.STRING_UTF8, Option::text,
                ByteBufCodecs.VAR_INT, Option::mark,
                Option::new);
    }

    /** A quest board listing: its badge, a count, and its title. */
    public record QuestEntry(int mark, int count, String title) {
        public static final StreamCodec<RegistryFriendlyByteBuf, QuestEntry> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, QuestEntry::mark,
                ByteBufCodecs.VAR_INT, QuestEntry::count,
                ByteBufCodecs.STRING_UTF8, QuestEntry::title,
                QuestEntry::new);
    }

    /**
     * The card for the quest a native is discussing. {@code progress} holds one count per objective;
     * {@code delivered} packs one bit per stage.
     */
    public record QuestCard(String quest, int state, List<Integer> progress, int delivered, int goal) {
        /**
         * These are the values stored in state, describing where the quest stands for the card.
         */
        public static final int OFFER = 0;
        public static final int ACTIVE = 1;
        public static final int READY = 2;
        public static final int DONE = 3;
        public static final int DELIVERY = 4;
        public static final int DELIVERED = 5;

        /**
         * The progress list is sent as a length followed by one VarInt per objective.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, QuestCard> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, QuestCard::quest,
                ByteBufCodecs.VAR_INT, QuestCard::state,
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), QuestCard::progress,
                ByteBufCodecs.VAR_INT, QuestCard::delivered,
                ByteBufCodecs.VAR_INT, QuestCard::goal,
                QuestCard::new);

        /**
         * An objective index outside the list returns 0 and does not throw. With progress [3, 1],
         * objective 1 gives 1, while objective 2 or -1 gives 0.
         */
        public int progress(int objective) {
            return objective >= 0 && objective < progress.size() ? progress.get(objective) : 0;
        }

        public boolean delivered(int stage) {
            // Tests bit number stage of the packed mask. With delivered = 5 (binary 101), stages 0
            // and 2 read true and stage 1 reads false. Java uses only the low five bits of an int
            // shift, so stage 32 reads bit 0 again.
            return (delivered >> stage & 1) != 0;
        }
    }

    public static final Type<NativeDialogPayload> TYPE = new Type<>(ModCommon.id("native_dialog"));
    /**
     * Fields are written in this order, and the record constructor receives them in the same
     * order. The gift uses the optional item codec, so an empty stack can be sent. Each optional
     * quest or card is written as a presence flag followed by the value only when one is present.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeDialogPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, NativeDialogPayload::entity,
            ByteBufCodecs.STRING_UTF8, NativeDialogPayload::species,
            ByteBufCodecs.STRING_UTF8, NativeDialogPayload::node,
            ByteBufCodecs.STRING_UTF8, NativeDialogPayload::line,
            Option.CODEC.apply(ByteBufCodecs.list()), NativeDialogPayload::options,
            net.minecraft.world.item.ItemStack.OPTIONAL_STREAM_CODEC, NativeDialogPayload::gift,
            ByteBufCodecs.BOOL, NativeDialogPayload::close,
            ByteBufCodecs.optional(QuestEntry.CODEC), NativeDialogPayload::quest,
            ByteBufCodecs.optional(QuestCard.CODEC), NativeDialogPayload::card,
            NativeDialogPayload::new);

    /**
     * Only the entity id counts here: the strings are blank, the option list and gift are empty,
     * and close is set so the client ends the dialogue with that native.
     */
    public static NativeDialogPayload closing(int entity) {
        return new NativeDialogPayload(entity, "", "", "", List.of(), net.minecraft.world.item.ItemStack.EMPTY, true);
    }

    @Override
    public Type<NativeDialogPayload> type() { return TYPE; }
}
