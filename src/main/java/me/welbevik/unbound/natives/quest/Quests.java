package me.welbevik.unbound.natives.quest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.natives.DialogCondition;
import me.welbevik.unbound.natives.NativeCreature;
import me.welbevik.unbound.network.QuestLogPayload;
import me.welbevik.unbound.network.QuestMarksPayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.station.order.StationOrders;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.util.Prediction;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

// Taking, handing in, and counting quests, and telling the client what
// to draw over the people. The counting is read from the facts and
// the general stats, not bumped by hand, so a quest can never disagree
// with the fact that the game kept for itself anyway.
public final class Quests {

    /** How far out around the player the marks are looked for. */
    private static final double MARK_REACH = 48;

    /** How often the marks are checked, once a second. */
    private static final int SYNC_INTERVAL = 20;

    /** The length of a day, for the asking again. */
    private static final long DAY = 24_000L;

    /** The most any one trade can come down in price, in percent. */
    public static final int MAX_DISCOUNT = 30;

    /** Whether a failure to send has been spoken of already. */
    private static boolean warned = false;

    /** What one person wants from another, in plain order. */
    public enum Kind {
        /** Every part is done; the giver thanks and rewards. */
        READY,
        /** A handover goal that the player can carry out now. */
        HANDOVER,
        /** Something nobody here has taken yet. */
        OFFER,
        /** Taken, not yet done; nothing to do here but to wish for luck. */
        ACTIVE
    }

    /** A thing one person wants from another. goal is -1 when not for one goal. */
    public record Business(Quest quest, Kind kind, int goal) {}

    private Quests() {}

    /** The quest book of this player. */
    public static QuestLog log(ServerPlayer player) {
        // Every ServerPlayer must be a QuestHolder, or this cast throws.
        return ((QuestHolder) player).unbound$quests();
    }

    /** The day number of a level, from its one clock. */
    public static long day(ServerLevel level) {
        // Whole days of game time. 50_000 ticks is day 2.
        return level.getGameTime() / DAY;
    }

    // --- what is on offer -----------------------------------------------

    /**
     * Whether this quest can be taken from this creature now. The giver
     * rules, the condition of the quest on the player, and a quest that
     * is single is never offered a second time, not even after the
     * first was done. A repeatable one comes up again once its wait has
     * run out.
     */
    public static boolean offered(ServerPlayer player, NativeCreature creature, Quest quest) {
        QuestLog log = log(player);
        if (!quest.species().equals(creature.species().id())) return false;
        if (!quest.givenBy(creature.job())) return false;
        // Already in the log: not offered a second time meanwhile.
        if (log.taken(quest.key())) return false;
        // A repeatable quest waits until the day stored as its cooldown. A single one waits for
        // its done key, which it never loses, so it is never offered again.
        boolean again = quest.repeatable()
            ? day(player.level()) >= log.cooldown(quest.key())
            : !ProgressManager.of(player).has(quest.doneKey());
        if (!again) return false;
        // A quest without a condition is open to anyone who passed the checks above.
        return quest.requires() == null
            || quest.requires().test(new DialogCondition.Context(player, creature));
    }

    /**
     * Whether this creature takes the quest back - by the giver, one
     * of a kind, only if it is that one that gave it.
     */
    public static boolean handIn(Quest quest, QuestLog.Active active, NativeCreature creature) {
        // An individual quest with no stored giver is taken back by any creature of the right
        // species and job.
        return quest.species().equals(creature.species().id())
            && quest.givenBy(creature.job())
            && (!quest.individual()
                || active.giver().map(creature.getUUID()::equals).orElse(true));
    }

    // --- counting goals -------------------------------------------------

    /** What of this goal is done, from the facts and stats, now. */
    public static int progress(ServerPlayer player, QuestGoal goal, QuestLog.Active active, int goalIndex) {
        return switch (goal) {
            // Counted from the inventory at every look, so the quest
            // can never show items that are no longer there.
            case QuestGoal.Bring bring -> Math.min(count(player, bring.item()), bring.count());
            case QuestGoal.Have have -> Math.min(count(player, have.item()), have.count());
            // The Slay state holds the kill total at the time the quest was taken, so only later
            // kills count. With 12 kills at taking, 15 now and 5 needed, this gives 3. A stat
            // lower than the stored total gives 0, never a negative count.
            case QuestGoal.Slay slay -> Math.min(Math.max(0, killed(player, slay) - active.state(goalIndex)), slay.count());
            // Done as soon as any fact of the player matches.
            case QuestGoal.Fact fact -> ProgressManager.of(player).all().stream().anyMatch(fact::matches) ? 1 : 0;
            // Already carried to the giver, the part stays done no
            // matter what happened to the items afterwards.
            case QuestGoal.Deliver deliver -> active.state(goalIndex) != 0 ? deliver.count() : Math.min(count(player, deliver.item()), deliver.count());
        };
    }

    /** Whether this part is done; a delivered part stays done for good. */
    public static boolean complete(ServerPlayer player, QuestGoal goal, QuestLog.Active active, int goalIndex) {
        // A Deliver part is done only once carried over. Holding the items is not enough.
        if (goal instanceof QuestGoal.Deliver) return active.state(goalIndex) != 0;
        return progress(player, goal, active, goalIndex) >= goal.needed();
    }

    /** Whether every part is done, so that the quest can be handed in. */
    public static boolean ready(ServerPlayer player, Quest quest, QuestLog.Active active) {
        for (int i = 0; i < quest.goals().size(); i++) {
            if (!complete(player, quest.goals().get(i), active, i)) return false;
        }
        return true;
    }

    /** The deliver parts that have been carried over, as the bits of the full mask. */
    public static int delivered(Quest quest, QuestLog.Active active) {
        int bits = 0;
        for (int i = 0; i < quest.goals().size(); i++) {
            if (quest.goals().get(i) instanceof QuestGoal.Deliver && active.state(i) != 0) {
                // Bit i stands for goal i. With goals 0 and 2 carried over, this gives 0b101,
                // which is 5.
                bits |= 1 << i;
            }
        }
        return bits;
    }

    /** What of every part is done, in order, as the client shows it. */
    public static List<Integer> progress(ServerPlayer player, Quest quest, QuestLog.Active active) {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < quest.goals().size(); i++) {
            list.add(progress(player, quest.goals().get(i), active, i));
        }
        return List.copyOf(list);
    }

    /** How many of the item the player carries right now. */
    public static int count(ServerPlayer player, Identifier item) {
        Item target = BuiltInRegistries.ITEM.getValue(item);
        return ContainerHelper.clearOrCountMatchingItems(player.getInventory(),
            stack -> stack.is(target), 0, true);
    }

    /**
     * How often the player has killed the named creatures, counted from
     * the statistics rather than bumped by hand. A creature this world
     * has never known counts for nothing, not an error.
     */
    static int killed(ServerPlayer player, QuestGoal.Slay goal) {
        int total = 0;
        for (Identifier id : goal.creatures()) {
            Optional<EntityType<?>> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id);
            if (type.isEmpty()) continue;
            total += player.getStats().getValue(Stats.ENTITY_KILLED.get(type.get()));
        }
        return total;
    }

    // --- the business of the creatures ----------------------------------

    /** What the player has to do with this creature, in plain order. */
    public static List<Business> business(ServerPlayer player, NativeCreature creature) {
        List<Business> list = new ArrayList<>();
        // Here they take the quest back, and the creature through which
        // a thing has to reach the other person has it to hand.
        for (QuestLog.Active active : List.copyOf(log(player).active())) {
            Quest quest = QuestBook.get(active.quest());
            if (quest == null) continue;
            if (handIn(quest, active, creature)) {
                list.add(new Business(quest, ready(player, quest, active) ? Kind.READY : Kind.ACTIVE, -1));
            }
            for (int i = 0; i < quest.goals().size(); i++) {
                if (quest.goals().get(i) instanceof QuestGoal.Deliver deliver
                        && active.state(i) == 0
                        && deliver.to(creature.species().id(), creature.job())) {
                    list.add(new Business(quest, Kind.HANDOVER, i));
                }
            }
        }
        // And here something new can be had for the asking.
        for (Quest quest : QuestBook.of(creature.species().id())) {
            if (offered(player, creature, quest)) list.add(new Business(quest, Kind.OFFER, -1));
        }
        // By kind: the ready ones first, then the handovers, the offers,
        // and the work in hand; within a kind, what marks ready first.
        list.sort(Comparator.comparingInt(b -> b.kind().ordinal() * 2
            + (mark(player, b) == QuestMark.READY ? 0 : 1)));
        return list;
    }

    /** One thing of the business spoken as a mark. */
    public static QuestMark mark(ServerPlayer player, Business business) {
        return switch (business.kind()) {
            case READY -> QuestMark.READY;
            case HANDOVER -> {
                // A HANDOVER business is only made for a Deliver goal at its own index, so this
                // cast holds.
                QuestGoal.Deliver deliver = (QuestGoal.Deliver) business.quest().goals().get(business.goal());
                yield count(player, deliver.item()) >= deliver.count() ? QuestMark.READY : QuestMark.ACTIVE;
            }
            case OFFER -> business.quest().repeatable() ? QuestMark.REPEAT : QuestMark.AVAILABLE;
            case ACTIVE -> QuestMark.ACTIVE;
        };
    }

    /** The sign over this creature, or none at all. */
    public static QuestMark mark(ServerPlayer player, NativeCreature creature) {
        QuestMark mark = QuestMark.NONE;
        for (Business business : business(player, creature)) {
            // The highest mark of all the business wins.
            mark = mark.max(mark(player, business));
        }
        return mark;
    }

    // --- taking, handing over, completing --------------------------------

    /** Take in this quest. */
    public static boolean take(ServerPlayer player, NativeCreature creature, Quest quest) {
        if (!offered(player, creature, quest)) return false;
        QuestLog log = log(player);
        List<Integer> baseline = new ArrayList<>();
        for (QuestGoal goal : quest.goals()) {
            // One entry per goal, in goal order. A Slay goal starts from the current kill total
            // and every other goal starts from 0, which for a Deliver goal means not yet carried
            // over.
            baseline.add(goal instanceof QuestGoal.Slay slay ? killed(player, slay) : 0);
        }
        // Fixed where the giver stood, since the quest outlives the
        // visit; a giver with a home stands at home. The dimension too,
        // as the place in this world and none of another.
        var where = Optional.of(GlobalPos.of(player.level().dimension(),
            creature.home() != null ? creature.home() : creature.blockPosition()));
        log.put(new QuestLog.Active(quest.key(), player.level().getGameTime(),
            creature.nameIndex(), creature.job(),
            quest.individual() ? Optional.of(creature.getUUID()) : Optional.empty(),
            List.copyOf(baseline), where));
        // The first quest taken goes on top of the log, ready to be
        // followed in the world.
        if (log.tracked().isEmpty()) log.track(quest.key());
        // Carrying work has its things handed over now, once per quest
        // and goal.
        for (int i = 0; i < quest.goals().size(); i++) {
            if (quest.goals().get(i) instanceof QuestGoal.Deliver deliver && deliver.give()) {
                // The key is the quest key, "#" and the goal index. It is checked before giving,
                // so taking the quest again does not hand the things out twice while the log keeps
                // this mark.
                String whose = quest.key() + "#" + i;
                if (!log.handed(whose)) {
                    log.hand(whose);
                    give(player, deliver.item(), deliver.count());
                }
            }
        }
        tell(player, creature, Notice.Kind.DONE, Component.translatable(ui("taken"),
            Component.translatable(quest.text().title())));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
            ModSounds.of("act.quest.take"), SoundSource.PLAYERS, 0.9f, 1.1f);
        return true;
    }

    /**
     * A line about a quest, spoken by the giver himself: left out while
     * they are talking, since the line is in the dialogue and the quest
     * frame about it must not be doubled.
     */
    private static void tell(ServerPlayer player, @Nullable NativeCreature creature, Notice.Kind kind, Component text) {
        // Compared by identity. Only the player this creature is talking to goes without the
        // notice.
        if (creature != null && creature.talkingPlayer() == player) return;
        Notice.send(player, kind, text);
    }

    /**
     * Carry one of the things to the right creature. From then on the
     * part is done, no matter what happens to the things afterwards.
     */
    public static boolean deliver(ServerPlayer player, NativeCreature creature, Quest quest, int goalIndex) {
        QuestLog log = log(player);
        QuestLog.Active active = log.active(quest.key());
        // Any unknown quest, bad index or non-Deliver goal is refused without touching the log.
        if (active == null || goalIndex < 0 || goalIndex >= quest.goals().size()
                || !(quest.goals().get(goalIndex) instanceof QuestGoal.Deliver deliver)) return false;
        if (active.state(goalIndex) != 0 || !deliver.to(creature.species().id(), creature.job())) return false;
        // Checked before removal, so the removal below always takes the full count and the part is
        // only marked done when it does.
        if (count(player, deliver.item()) < deliver.count()) return false;
        Item target = BuiltInRegistries.ITEM.getValue(deliver.item());
        // Passing false removes up to the count from the inventory.
        ContainerHelper.clearOrCountMatchingItems(player.getInventory(),
            stack -> stack.is(target), deliver.count(), false);
        log.put(active.withState(goalIndex, 1));
        tell(player, creature, Notice.Kind.DONE, Component.translatable(ui("delivered"),
            new ItemStack(target).getHoverName()));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
            ModSounds.of("act.quest.deliver"), SoundSource.PLAYERS, 0.6f, 0.8f);
        creature.gesture(NativeCreature.Activity.TRADE);
        return true;
    }

    /**
     * Hand the quest in: everything is taken off the player, only then
     * is anything given. The done key of the quest is granted.
     */
    public static boolean turnIn(ServerPlayer player, NativeCreature creature, Quest quest) {
        QuestLog log = log(player);
        QuestLog.Active active = log.active(quest.key());
        if (active == null || !handIn(quest, active, creature)) return false;
        if (!ready(player, quest, active)) return false;
        // Only Bring items are taken here. Have items stay with the player, and Deliver items were
        // taken when they were carried over. ready() above has made sure the counts are there.
        for (QuestGoal goal : quest.goals()) {
            if (goal instanceof QuestGoal.Bring bring) {
                Item target = BuiltInRegistries.ITEM.getValue(bring.item());
                ContainerHelper.clearOrCountMatchingItems(player.getInventory(),
                    stack -> stack.is(target), bring.count(), false);
            }
        }
        // The quest leaves the log before any reward is given.
        log.remove(quest.key());
        // The wait ends on today plus the repeat days. Done on day 3 with a repeat of 2, it is
        // offered again from day 5, since offered() tests with >=.
        if (quest.repeatable()) log.setCooldown(quest.key(), day(player.level()) + quest.repeat());
        // Station orders hear of a quest only the first time it is done.
        boolean first = ProgressManager.grant(player, quest.doneKey());
        for (int i = 0; i < quest.rewards().size(); i++) reward(player, quest, i);
        if (first) StationOrders.questDone(player, quest.species(), quest.id());
        tell(player, creature, Notice.Kind.DONE, Component.translatable(ui("completed"),
            Component.translatable(quest.text().title())));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
            ModSounds.of("act.quest.done"), SoundSource.PLAYERS, 0.55f, 1.25f);
        creature.gesture(NativeCreature.Activity.TRADE);
        // Entity event 14: the creature's pleased particles.
        player.level().broadcastEntityEvent(creature, (byte) 14);
        return true;
    }

    /**
     * Put a quest on top of the log in the world. Anything empty
     * clears the tracking; anything that is not in the book is
     * ignored, since it could not be followed.
     */
    public static void track(ServerPlayer player, String key) {
        QuestLog log = log(player);
        // && binds tighter than ||. A non-empty key missing from the book skips track()
        // altogether. Either that or a refused track clears sentLog, so the next sync pushes the
        // log again and announces nothing for that push.
        if (!key.isEmpty() && QuestBook.get(key) == null || !log.track(key)) {
            log.sentLog = null;
            log.touch();
        }
    }

    /** Set an open quest aside without doing it. */
    public static boolean abandon(ServerPlayer player, Quest quest) {
        return abandon(player, null, quest);
    }

    /** Set an open quest aside, with words when a giver is there to say them. */
    public static boolean abandon(ServerPlayer player, @Nullable NativeCreature creature, Quest quest) {
        // A quest not in the log gives false and no notice.
        if (log(player).remove(quest.key()) == null) return false;
        tell(player, creature, Notice.Kind.HINT, Component.translatable(ui("abandoned"),
            Component.translatable(quest.text().title())));
        return true;
    }

    /** Give out one reward. Goods are recorded, not handed out here. */
    private static void reward(ServerPlayer player, Quest quest, int index) {
        switch (quest.rewards().get(index)) {
            case QuestReward.Give give -> give(player, give.item(), give.count());
            case QuestReward.Xp xp -> player.giveExperiencePoints(xp.amount());
            case QuestReward.Learn learn ->
                ProgressManager.grant(player, "native/" + quest.species() + "/learned/" + learn.key());
            // The percent rides in the key itself, so that the discounts
            // of several quests add up.
            case QuestReward.Discount discount ->
                ProgressManager.grant(player, discountKey(quest, discount.job()) + "/" + discount.percent());
            case QuestReward.Goods goods -> ProgressManager.grant(player, goodsKey(quest, index));
        }
    }

    /** Add the amount of the item to the inventory, stack by stack. */
    private static void give(ServerPlayer player, Identifier item, int amount) {
        Item target = BuiltInRegistries.ITEM.getValue(item);
        for (int left = amount; left > 0;) {
            // Never more than one full stack at a time. 100 of an item stacking to 64 goes as 64
            // then 36. An amount of 0 or less gives nothing.
            int stack = Math.min(left, target.getDefaultMaxStackSize());
            player.getInventory().placeItemBackInInventory(new ItemStack(target, stack), Prediction.SERVER_ONLY);
            left -= stack;
        }
    }

    /**
     * The persistent key of the discount of one quest. The progress of
     * the player is a flat set of keys without arguments, so that the
     * percentage rides in the key itself; a discount without a job
     * holds for all jobs, written as a star.
     */
    static String discountKey(Quest quest, @Nullable String job) {
        // Shaped as native/<species>/discount/<quest id>/<job or *>. The reward appends /<percent>
        // to it.
        return "native/" + quest.species() + "/discount/" + quest.id() + "/" + (job == null ? "*" : job);
    }

    /** The persistent key with which the player already wrote his goods. */
    public static String goodsKey(Quest quest, int index) {
        return "native/" + quest.species() + "/goods/" + quest.id() + "/" + index;
    }

    /**
     * The discount that all quests of one species for one job give the
     * player together, capped at MAX_DISCOUNT, so that even a pile of
     * quests cannot take away more than the trade can give.
     */
    public static int discount(Progress progress, String species, String job) {
        String head = "native/" + species + "/discount/";
        int total = 0;
        for (String key : progress.all()) {
            if (!key.startsWith(head)) continue;
            // <quest id>/<job or *>/<percent>
            String[] parts = key.substring(head.length()).split("/");
            // A quest id or job containing "/" splits into more than three parts and is skipped.
            if (parts.length != 3 || !(parts[1].equals("*") || parts[1].equals(job))) continue;
            try {
                total += Integer.parseInt(parts[2]);
            } catch (NumberFormatException ignored) {
                // a broken entry counts nothing
            }
        }
        // Discounts of 20 and 15 add to 35, which is held at 30.
        return Math.min(total, MAX_DISCOUNT);
    }

    static String ui(String key) {
        return "gui.unbound.quest." + key;
    }

    // --- the server tick for the client --------------------------------

    /**
     * Tell the client of the marks of its surroundings and of the
     * contents of the log, but only when they changed.
     */
    public static void tick(ServerPlayer player) {
        QuestLog log = log(player);
        // An urgent change gets there in the same tick, the HUD must not
        // wait for the second that is otherwise the rhythm.
        if (!log.urgent && player.tickCount % SYNC_INTERVAL != 0) return;
        // There is no connection to send on yet.
        if (player.connection == null) return;
        // Cleared before sending, so a failing send does not repeat on every tick.
        log.urgent = false;
        try {
            sync(player, log);
        } catch (RuntimeException e) {
            // Spoken of once only, not every second.
            if (!warned) {
                warned = true;
                ModCommon.LOGGER.error("Cannot send the native quests to {}", player.getScoreboardName(), e);
            }
        }
    }

    private static void sync(ServerPlayer player, QuestLog log) {
        // The channels may be missing at runtime; the book then stays empty.
        if (!Services.NETWORK.canSend(player, QuestMarksPayload.TYPE)
                || !Services.NETWORK.canSend(player, QuestLogPayload.TYPE)) return;
        // In another level the entity ids mean other creatures, so the
        // marks are sent anew.
        if (log.sentLevel != player.level()) {
            log.sentLevel = player.level();
            log.sentMarks = null;
        }
        Map<Integer, Integer> marks = marks(player);
        // Map equality ignores order. A null sentMarks never equals, so the first sync always
        // sends.
        if (!marks.equals(log.sentMarks)) {
            log.sentMarks = marks;
            List<QuestMarksPayload.Mark> list = new ArrayList<>();
            marks.forEach((id, mark) -> list.add(new QuestMarksPayload.Mark(id, mark)));
            Services.NETWORK.sendToPlayer(player, new QuestMarksPayload(List.copyOf(list)));
        }
        // Never ahead of the dialogue: the log waits while a native is
        // talking to the player.
        if (talking(player)) return;
        QuestLogPayload payload = new QuestLogPayload(entries(player), log.tracked(),
            day(player.level()), again(player, log));
        if (!payload.equals(log.sentLog)) {
            // before is null on the first push and after sentLog was cleared, so announce() stays
            // quiet then.
            announce(player, log, log.sentLog instanceof QuestLogPayload pushed ? pushed.entries() : null,
                payload.entries());
            log.sentLog = payload;
            Services.NETWORK.sendToPlayer(player, payload);
        }
    }

    /** Whether a native is speaking to this player right now. */
    private static boolean talking(ServerPlayer player) {
        // Only natives within 10 blocks of the player's box are asked.
        for (NativeCreature creature : player.level().getEntitiesOfClass(NativeCreature.class,
                player.getBoundingBox().inflate(10))) {
            if (creature.talkingPlayer() == player) return true;
        }
        return false;
    }

    /** The marks over the creatures near the player, entity id to mark, anything but none. */
    public static Map<Integer, Integer> marks(ServerPlayer player) {
        Map<Integer, Integer> map = new LinkedHashMap<>();
        // A spectator gets no marks.
        if (player.isSpectator()) return map;
        for (NativeCreature creature : player.level().getEntitiesOfClass(NativeCreature.class,
                player.getBoundingBox().inflate(MARK_REACH, 24, MARK_REACH))) {
            QuestMark mark = mark(player, creature);
            // The ordinal goes over the wire, so the order of QuestMark is what the client reads.
            if (mark != QuestMark.NONE) map.put(creature.getId(), mark.ordinal());
        }
        return map;
    }

    /** The client's copy of the log, updated down to the facts and stats. */
    public static List<QuestLogPayload.Entry> entries(ServerPlayer player) {
        QuestLog log = log(player);
        List<QuestLogPayload.Entry> list = new ArrayList<>();
        for (QuestLog.Active active : List.copyOf(log.active())) {
            Quest quest = QuestBook.get(active.quest());
            // Building the client copy also drops quests the book no longer has. The copy being
            // iterated allows the removal.
            if (quest == null) {
                // No longer in the book: dropped from the log.
                log.remove(active.quest());
                continue;
            }
            list.add(new QuestLogPayload.Entry(quest.key(), active.giverName(),
                active.giverJob(), progress(player, quest, active), delivered(quest, active),
                ready(player, quest, active), active.where()));
        }
        return List.copyOf(list);
    }

    /** The waits that are still running, sorted for the eye. */
    private static List<QuestLogPayload.Again> again(ServerPlayer player, QuestLog log) {
        long day = day(player.level());
        List<QuestLogPayload.Again> list = new ArrayList<>();
        log.cooldowns().forEach((quest, until) -> {
            // A wait that ends today is already over, matching the >= in offered().
            if (until > day) list.add(new QuestLogPayload.Again(quest, until));
        });
        list.sort(Comparator.comparing(QuestLogPayload.Again::quest));
        return List.copyOf(list);
    }

    /**
     * Tell the player that something new is in his log, that one of
     * his quests has come to stand ready, or how far a kill count has
     * got. The hint about the log is said once.
     */
    private static void announce(ServerPlayer player, QuestLog log, @Nullable List<QuestLogPayload.Entry> before,
        List<QuestLogPayload.Entry> after
    ) {
        // The first push after the join is blank paper; a log that
        // knows nothing yet cannot tell news from old.
        if (before == null) return;
        Map<String, QuestLogPayload.Entry> previous = new HashMap<>();
        for (QuestLogPayload.Entry entry : before) previous.put(entry.quest(), entry);
        // The hint is said on the first new entry only. This push then says nothing else.
        if (!log.hinted() && after.stream().anyMatch(entry -> !previous.containsKey(entry.quest()))) {
            log.hint();
            Notice.send(player, Notice.Kind.HINT, Component.translatable("gui.unbound.quests.hint",
                Component.keybind("key.unbound.quests")));
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.layer(SoundEvents.BOOK_PAGE_TURN), SoundSource.PLAYERS, 0.5f, 1.4f);
            return;
        }
        for (QuestLogPayload.Entry entry : after) {
            QuestLogPayload.Entry old = previous.get(entry.quest());
            Quest quest = QuestBook.get(entry.quest());
            if (old == null || quest == null) continue;
            // Ready is ready; without this line the player would have
            // to walk through the world to find out.
            if (entry.ready() && !old.ready()) {
                Notice.send(player, Notice.Kind.DONE, Component.translatable(ui("ready_note"),
                    Component.translatable(quest.text().title())));
                player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    ModSounds.of("act.quest.ready.note"), SoundSource.PLAYERS, 0.6f, 1.6f);
                continue;
            }
            // Counted kills say how many are taken and how many to go.
            for (int i = 0; i < quest.goals().size(); i++) {
                if (quest.goals().get(i) instanceof QuestGoal.Slay slay
                        && entry.progress(i) > old.progress(i)) {
                    // The notice is named after the first creature in the list, even when several
                    // count.
                    EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(slay.creatures().getFirst());
                    Notice.progress(player, Component.translatable(ui("counted"),
                        type.getDescription(), entry.progress(i), slay.count()), entry.progress(i), slay.count());
                }
            }
        }
    }
}
