/*
 * Runs the quest side of a native creature's talk screen. Each screen is sent through send, which
 * stores that screen's choices for the creature in CHOICES and records the node and option slots
 * on the creature. answer then accepts an option only if it matches the node the creature is
 * showing and one of its shown slots, and dispatches on the stored Act. From there it moves
 * between the quest list, a quest's offer, waiting, ready or handover screen, the done, delivered
 * and abandon screens, the talk hub, trading, or closing. CHOICES is weakly keyed by creature, and
 * WORDS caches per-species option text by species id.
 */
package me.welbevik.unbound.natives;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import me.welbevik.unbound.natives.quest.Quest;
import me.welbevik.unbound.natives.quest.QuestBook;
import me.welbevik.unbound.natives.quest.QuestGoal;
import me.welbevik.unbound.natives.quest.QuestLog;
import me.welbevik.unbound.natives.quest.QuestMark;
import me.welbevik.unbound.natives.quest.Quests;
import me.welbevik.unbound.network.NativeAnswerPayload;
import me.welbevik.unbound.network.NativeDialogPayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.ProgressManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The quest branch of native dialogue: named {@code quest:<key>} states and quest
 * choice lists. Every option is resolved from the same lists that were shown, so
 * one screen can never be answered into another.
 */
public final class QuestTalk {

    /**
     * Every node this class sends starts with this prefix, which is how handles routes answers for
     * those states here.
     */
    private static final String PREFIX = "quest:";
    private static final String LIST = "quest:list";
    private static final String AGAIN = "again";
    private static final String FAREWELL = "farewell";
    /**
     * At most this many quests are listed; any further business is left out of the list screen.
     */
    private static final int LIST_LIMIT = 7;

    /** What one quest-branch option does when chosen. */
    private enum Act { OPEN, TAKE, LATER, TURN_IN, HAND_OVER, ABANDON, ABANDON_YES, ABANDON_NO, MORE, BACK, FAREWELL, TRADE, END }
    /**
     * quest is a quest key looked up with QuestBook.get on answer; goal is a goal index, with -1
     * standing for no particular goal.
     */
    private record Choice(Act act, @Nullable String quest, int goal) {}
    /**
     * text is the option text sent to the client and mark is a QuestMark ordinal shown beside it.
     */
    private record Shown(String text, int mark, Choice choice) {}

    /** Per-slot choices for the state a talker currently shows; the payload the
     *  client echoes back is only trusted as an index into this. */
    private static final Map<NativeCreature, List<Choice>> CHOICES = new WeakHashMap<>();

    /**
     * Keyed by species id; each array holds the words for going back, leaving and trading at
     * indices 0, 1 and 2.
     */
    private static final Map<String, String[]> WORDS = new ConcurrentHashMap<>();

    private QuestTalk() {}

    /** Whether a state is a hub from which the quest branch can be opened. */
    private static boolean hub(String node) {
        return node.equals("greeting") || node.equals(AGAIN);
    }

    /** The quest entry for a hub state, if this creature has quests for the talker. */
    static Optional<NativeDialogPayload.QuestEntry> entry(ServerPlayer player, NativeCreature creature, String node) {
        if (!hub(node)) return Optional.empty();
        var business = Quests.business(player, creature);
        if (business.isEmpty()) return Optional.empty();
        var mark = QuestMark.NONE;
        // The entry shows the strongest mark over all of the creature's business with this player,
        // combined through QuestMark.max.
        for (var candidate : business) mark = mark.max(Quests.mark(player, candidate));
        // A title label is sent only for a single quest; with several, the client gets an empty
        // label plus the count.
        var label = business.size() == 1 ? business.getFirst().quest().text().title() : "";
        return Optional.of(new NativeDialogPayload.QuestEntry(mark.ordinal(), business.size(), label));
    }

    /** Whether an answer belongs to the quest branch rather than a graph state. */
    static boolean handles(NativeAnswerPayload answer) {
        // Option -2 is the quest entry of a hub state.
        return answer.option() == -2 || answer.node().startsWith(PREFIX);
    }

    static void answer(ServerPlayer player, NativeCreature creature, NativeAnswerPayload answer) {
        // An answer for any node other than the one the creature is currently showing is dropped.
        if (!creature.dialogNode().equals(answer.node())) return;
        if (answer.option() == -2) {
            if (hub(answer.node())) open(player, creature);
            return;
        }
        var choices = CHOICES.get(creature);
        // The option must be one of the slots the creature shows and also index into the stored
        // choices, otherwise the answer is ignored.
        if (choices == null || !creature.shownOptions().contains(answer.option())
            || answer.option() >= choices.size()) return;
        var choice = choices.get(answer.option());
        // Choices with no quest key give a null quest; showQuest then falls back to the branch,
        // and the other handlers skip the quest action.
        var quest = choice.quest() == null ? null : QuestBook.get(choice.quest());
        switch (choice.act()) {
            // With goal -1, showQuest accepts any business for the quest, including handover
            // business for any goal.
            case OPEN, ABANDON_NO -> showQuest(player, creature, quest, choice.goal());
            case TAKE -> {
                if (quest != null) Quests.take(player, creature, quest);
                // Shows whatever state follows taking the quest; if no business is left for it,
                // showQuest goes home.
                showQuest(player, creature, quest, -1);
            }
            case LATER, BACK -> NativeTalk.show(player, creature, AGAIN, ItemStack.EMPTY);
            case TURN_IN -> {
                // A successful turn-in shows the done screen; a failed one shows the quest's
                // current state again.
                if (quest != null && Quests.turnIn(player, creature, quest)) showDone(player, creature, quest);
                else showQuest(player, creature, quest, -1);
            }
            case HAND_OVER -> {
                // A failed delivery shows the same goal's handover screen again.
                if (quest != null && Quests.deliver(player, creature, quest, choice.goal())) {
                    showDelivered(player, creature, quest, choice.goal());
                } else showQuest(player, creature, quest, choice.goal());
            }
            case ABANDON -> {
                if (quest != null) showAbandon(player, creature, quest);
            }
            case ABANDON_YES -> {
                if (quest != null) Quests.abandon(player, creature, quest);
                // The abandoned screen carries no quest card and offers only back and farewell.
                send(player, creature, "quest:abandoned", ui("abandoned_line"),
                    List.of(back(creature), farewell(creature)), null);
            }
            case MORE -> open(player, creature);
            case FAREWELL -> NativeTalk.show(player, creature, FAREWELL, ItemStack.EMPTY);
            case TRADE -> {
                // Creatures without offers say goodbye instead of trading.
                if (creature.getOffers().isEmpty()) NativeTalk.show(player, creature, FAREWELL, ItemStack.EMPTY);
                else {
                    // The talk screen is closed before trading starts.
                    NativeTalk.close(creature, false);
                    creature.startTrading(player);
                }
            }
            case END -> NativeTalk.close(creature, true);
        }
    }

    /** Whether this creature currently has any quest business with this player. */
    static boolean busy(ServerPlayer player, NativeCreature creature) {
        return !Quests.business(player, creature).isEmpty();
    }

    /** Opens the talk screen directly onto this creature's quest branch. */
    static void openDirect(ServerPlayer player, NativeCreature creature) {
        // Any trading player is cleared before this player becomes the talker and is greeted.
        creature.setTradingPlayer(null);
        creature.setTalking(player);
        creature.greet(player);
        open(player, creature);
        // The species' met progress is granted after the branch screen has been sent.
        ProgressManager.grant(player, NativeTalk.key(creature.species(), "met"));
    }

    /** Opens a specific quest directly. */
    public static void openQuest(ServerPlayer player, NativeCreature creature, Quest quest, int goal) {
        creature.setTradingPlayer(null);
        creature.setTalking(player);
        creature.greet(player);
        ProgressManager.grant(player, NativeTalk.key(creature.species(), "met"));
        showQuest(player, creature, quest, goal);
    }

    /** The quest branch: the single quest, the hub's words, or a list once there are several to show. */
    static void open(ServerPlayer player, NativeCreature creature) {
        // No business goes home, a single quest opens directly, and two or more build a list
        // screen.
        var business = Quests.business(player, creature);
        if (business.isEmpty()) {
            home(player, creature);
            return;
        }
        if (business.size() == 1) {
            show(player, creature, business.getFirst());
            return;
        }
        List<Shown> options = new ArrayList<>();
        // For example, 9 quests in business give 7 listed quests plus back and farewell, for 9
        // options in all.
        for (var candidate : business.subList(0, Math.min(LIST_LIMIT, business.size()))) {
            options.add(new Shown(candidate.quest().text().title(),
                Quests.mark(player, candidate).ordinal(),
                new Choice(Act.OPEN, candidate.quest().key(), candidate.goal())));
        }
        options.add(back(creature));
        options.add(farewell(creature));
        send(player, creature, LIST, QuestBook.listLine(creature.species().id()), options, null);
    }

    /** Shows one quest's state, or falls back when the creature has no business for it. */
    private static void showQuest(ServerPlayer player, NativeCreature creature, @Nullable Quest quest, int goal) {
        if (quest == null) {
            open(player, creature);
            return;
        }
        for (var candidate : Quests.business(player, creature)) {
            // Quests are compared by identity. Handover business must also match a non-negative
            // goal; the other kinds match on the quest alone.
            if (candidate.quest() == quest && (candidate.kind() != Quests.Kind.HANDOVER || goal < 0 || candidate.goal() == goal)) {
                show(player, creature, candidate);
                return;
            }
        }
        // When nothing matches, for example after the quest is finished, this goes home rather
        // than to the list.
        home(player, creature);
    }

    /** Back to the hub's words; creatures with nothing to say take their leave. */
    private static void home(ServerPlayer player, NativeCreature creature) {
        // Creatures that are not talkative have no hub to return to, so the talk closes.
        if (creature.talkative()) NativeTalk.show(player, creature, AGAIN, ItemStack.EMPTY);
        else NativeTalk.close(creature, true);
    }

    /** One quest's state: its line beneath the matching talk card and choices. */
    private static void show(ServerPlayer player, NativeCreature creature, Quests.Business business) {
        var quest = business.quest();
        var node = PREFIX + quest.key();
        // This is null when the player has no active log entry for the quest, for example on an
        // offer; card then sends no progress.
        var state = Quests.log(player).active(quest.key());
        // The card kinds used here are 0 offer, 1 active, 2 ready and 4 handover; the done and
        // delivered screens use 3 and 5.
        switch (business.kind()) {
            case OFFER -> send(player, creature, node, quest.text().offer(),
                List.of(new Shown(ui("take"), 0, new Choice(Act.TAKE, quest.key(), -1)), later(creature)),
                card(player, quest, state, 0, -1));
            case ACTIVE -> send(player, creature, node, quest.text().waiting(),
                List.of(back(creature), new Shown(ui("abandon"), 0, new Choice(Act.ABANDON, quest.key(), -1)),
                    farewell(creature)),
                card(player, quest, state, 1, -1));
            case READY -> send(player, creature, node, quest.text().ready(),
                List.of(new Shown(ui("turn_in"), QuestMark.READY.ordinal(), new Choice(Act.TURN_IN, quest.key(), -1)),
                    later(creature)),
                card(player, quest, state, 2, -1));
            case HANDOVER -> {
                // The business's goal index selects the quest's goal, which is cast to a deliver
                // goal.
                var deliver = (QuestGoal.Deliver) quest.goals().get(business.goal());
                List<Shown> options = new ArrayList<>();
                // Hand over is offered only when the player holds enough. If 10 are needed and 8
                // are held, only the later option appears.
                if (Quests.count(player, deliver.item()) >= deliver.count()) {
                    options.add(new Shown(ui("hand_over"), QuestMark.READY.ordinal(),
                        new Choice(Act.HAND_OVER, quest.key(), business.goal())));
                }
                options.add(later(creature));
                // The node carries the goal index, e.g. quest:<key>:deliver:2, so each goal's
                // handover is a distinct state.
                send(player, creature, node + ":deliver:" + business.goal(), deliver.handover(),
                    options, card(player, quest, state, 4, business.goal()));
            }
        }
    }

    private static void showDone(ServerPlayer player, NativeCreature creature, Quest quest) {
        send(player, creature, PREFIX + quest.key() + ":done", quest.text().done(), after(player, creature),
            new NativeDialogPayload.QuestCard(quest.key(), 3, List.of(), 0, -1));
    }

    private static void showDelivered(ServerPlayer player, NativeCreature creature, Quest quest, int goal) {
        var deliver = (QuestGoal.Deliver) quest.goals().get(goal);
        send(player, creature, PREFIX + quest.key() + ":delivered:" + goal, deliver.thanks(), after(player, creature),
            new NativeDialogPayload.QuestCard(quest.key(), 5, List.of(), 1 << goal, goal));
    }

    private static void showAbandon(ServerPlayer player, NativeCreature creature, Quest quest) {
        send(player, creature, PREFIX + quest.key() + ":abandon", ui("abandon_line"),
            List.of(new Shown(ui("abandon_yes"), 0, new Choice(Act.ABANDON_YES, quest.key(), -1)),
                new Shown(ui("abandon_no"), 0, new Choice(Act.ABANDON_NO, quest.key(), -1))),
            card(player, quest, Quests.log(player).active(quest.key()), 1, -1));
    }

    /** What follows any conclusion: more quests, going back, or farewell. */
    private static List<Shown> after(ServerPlayer player, NativeCreature creature) {
        List<Shown> options = new ArrayList<>();
        // More is offered only while the creature still has quest business with the player.
        if (!Quests.business(player, creature).isEmpty()) {
            options.add(new Shown(ui("more"), 0, new Choice(Act.MORE, null, -1)));
        }
        options.add(back(creature));
        options.add(farewell(creature));
        return options;
    }

    private static NativeDialogPayload.QuestCard card(ServerPlayer player, Quest quest,
                                              QuestLog.@Nullable Active state, int kind, int goal) {
        // Without an active entry the card has an empty progress list and a zero delivered mask.
        if (state == null) {
            return new NativeDialogPayload.QuestCard(quest.key(), kind, List.of(), 0, goal);
        }
        return new NativeDialogPayload.QuestCard(quest.key(), kind,
            Quests.progress(player, quest, state), Quests.delivered(quest, state), goal);
    }

    /** Sends a state: registers its choices server-side, answers on the wire by slot. */
    private static void send(ServerPlayer player, NativeCreature creature, String node, String text, List<Shown> options,
                             NativeDialogPayload.@Nullable QuestCard card) {
        List<NativeDialogPayload.Option> payload = new ArrayList<>();
        List<Integer> slots = new ArrayList<>();
        List<Choice> choices = new ArrayList<>();
        // Slots are just the option positions 0 to n-1, so an answered slot indexes straight into
        // the stored choices.
        for (int i = 0; i < options.size(); i++) {
            var option = options.get(i);
            payload.add(new NativeDialogPayload.Option(i, option.text(), option.mark()));
            slots.add(i);
            choices.add(option.choice());
        }
        // This overwrites the creature's earlier choices, so only the latest screen's options can
        // be answered.
        CHOICES.put(creature, List.copyOf(choices));
        // The creature keeps the node and slots, which answer checks through dialogNode and
        // shownOptions.
        creature.showing(node, slots);
        Services.NETWORK.sendToPlayer(player, new NativeDialogPayload(creature.getId(),
            creature.species().id(), node, text, payload, ItemStack.EMPTY, false, Optional.empty(),
            Optional.ofNullable(card)));
    }

    private static Shown back(NativeCreature creature) {
        // Creatures without a hub offer trading in place of going back.
        if (!creature.talkative()) return new Shown(words(creature.species())[2], 0, new Choice(Act.TRADE, null, -1));
        return new Shown(words(creature.species())[0], 0, new Choice(Act.BACK, null, -1));
    }

    private static Shown later(NativeCreature creature) {
        // Later returns talkative creatures to the hub state; for others it ends the talk.
        return new Shown(ui("later"), 0, new Choice(creature.talkative() ? Act.LATER : Act.END, null, -1));
    }

    private static Shown farewell(NativeCreature creature) {
        return new Shown(words(creature.species())[1], 0, new Choice(Act.FAREWELL, null, -1));
    }

    /** The species' own words for going back, leaving and trading, read once from its graph. */
    private static String[] words(NativeSpecies species) {
        // The defaults are translation keys, kept when the species' dialog graph has no matching
        // option.
        return WORDS.computeIfAbsent(species.id(), id -> {
            String back = "gui.unbound.dialog.back";
            String farewell = "gui.unbound.dialog.farewell";
            String trade = "gui.unbound.dialog.trade";
            for (var state : species.dialog().nodes().values()) {
                for (var choice : state.options()) {
                    for (var act : choice.actions()) {
                        // Every action of every option in every state is scanned, so if several
                        // options qualify, the last one reached in iteration wins.
                        if (act instanceof DialogAction.Goto go && go.node().equals(AGAIN)) back = choice.text();
                        else if (act instanceof DialogAction.Goto leave && leave.node().equals(FAREWELL)) farewell = choice.text();
                        else if (act instanceof DialogAction.Trade) trade = choice.text();
                    }
                }
            }
            return new String[] { back, farewell, trade };
        });
    }

    private static String ui(String key) {
        // For example, ui("take") gives gui.unbound.quest.take.
        return "gui.unbound.quest." + key;
    }
}
