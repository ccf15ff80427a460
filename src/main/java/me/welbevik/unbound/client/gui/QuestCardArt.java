/*
 * Turns a quest card received over the network into a View and paints it as a glass plaque. The
 * card holds a title, a state label, one row per shown goal and an optional rewards section. The
 * of method drops any card whose quest the QuestBook does not hold. height and draw walk the same
 * layout with the same row steps, and both wrap each label through slot and goalProgress, so a
 * change to one must be made to the other or the plaque and its content drift apart. The state is
 * a bare int that goalProgress, goalDone and the colour choices all branch on: 0 shows as an
 * offer, 2 as ready, 3 as done, and values from 4 up as delivery.
 */
package me.welbevik.unbound.client.gui;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.natives.NativeRoster;
import me.welbevik.unbound.natives.NativeSpecies;
import me.welbevik.unbound.natives.quest.Quest;
import me.welbevik.unbound.natives.quest.QuestBook;
import me.welbevik.unbound.natives.quest.QuestGoal;
import me.welbevik.unbound.natives.quest.QuestMark;
import me.welbevik.unbound.natives.quest.QuestReward;
import me.welbevik.unbound.network.NativeDialogPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The quest-card look: a glass plaque with the quest's title and state, the goals with their
 * progress, and optionally the rewards.
 */
public final class QuestCardArt {

    /** Inside padding of a card. */
    public static final int PAD = 8;

    /**
     * Divided by two (13 / 2 = 6 in integer division), this is the gap before the rewards header;
     * with the 12-pixel header it makes the 18 pixels that height adds for that header.
     */
    private static final int GOAL_LINE = 13;
    /**
     * Side of a reward item icon in pixels; the glow behind a received reward is drawn at twice
     * this size.
     */
    private static final int ICON = 16;
    /**
     * Horizontal space between reward icons; a stack counting more than 9 gets 4 pixels more for
     * its wider number.
     */
    private static final int ICON_GAP = 6;

    /**
     * What a card needs to draw itself.
     * <p>
     * {@code progress} holds one count per goal index; {@code delivered} is a bit mask with one bit
     * per goal index.
     */
    public record View(Quest quest, int state, List<Integer> progress, int delivered, int goal,
                       boolean showRewards) {

        /**
         * An index outside the list reads as 0 instead of throwing, so a progress list shorter
         * than the goal list means no progress.
         */
        int progress(int goal) {
            return goal >= 0 && goal < progress.size() ? progress.get(goal) : 0;
        }

        boolean delivered(int goal) {
            // Shift binds tighter than &, so this tests bit number goal; a mask of 0b101 marks
            // goals 0 and 2 as delivered.
            return (delivered >> goal & 1) != 0;
        }
    }

    /**
     * Only static members, so nothing constructs it.
     */
    private QuestCardArt() {
    }

    /** Translation key for a card's own labels. */
    public static String ui(String key) {
        // For example, ui("state.done") gives "gui.unbound.quest.state.done".
        return "gui.unbound.quest." + key;
    }

    /**
     * The sprite for a quest mark, or nothing for {@link QuestMark#NONE}.
     */
    public static @Nullable String markSprite(QuestMark state) {
        // NONE yields null, so callers must check before drawing a sprite.
        return switch (state) {
            case AVAILABLE -> "quest/mark_available";
            case REPEAT -> "quest/mark_repeat";
            case ACTIVE -> "quest/mark_active";
            case READY -> "quest/mark_ready";
            case NONE -> null;
        };
    }

    /** The ink a {@link #markSprite mark} wears where it has to read as text. */
    public static int markColor(QuestMark state) {
        return switch (state) {
            case AVAILABLE, READY -> Ui.GOLD;
            // The repeat ink is an opaque light blue, and stateColor reuses it for a repeatable
            // offer so the card matches the mark.
            case REPEAT -> 0xFF7EC8FF;
            case ACTIVE, NONE -> Ui.TEXT_DIM;
        };
    }

    // ---------------------------------------------------------------- facts

    /**
     * The state label shown at the card's top right.
     */
    static Component stateLabel(View card) {
        // State 0 splits by whether the quest is repeatable; every value not listed, including
        // negatives, falls to the delivery label.
        return Component.translatable(ui(switch (card.state()) {
            case 0 -> card.quest().repeatable() ? "state.repeat" : "state.offer";
            case 1 -> "state.active";
            case 2 -> "state.ready";
            case 3 -> "state.done";
            default -> "state.delivery";
        }));
    }

    static int stateColor(View card) {
        // State 1 falls to the dim default along with any unknown value; 4 and 5 use cyan,
        // matching the rim colour draw picks for states 4 and up.
        return switch (card.state()) {
            case 0 -> card.quest().repeatable() ? markColor(QuestMark.REPEAT) : Ui.GOLD;
            case 2, 3 -> Ui.GOLD;
            case 4, 5 -> Ui.CYAN;
            default -> Ui.TEXT_DIM;
        };
    }

    /** A goal, said out loud, with the item or the kind of creature written as a name, never an id. */
    public static Component goalLabel(QuestGoal goal) {
        // A goal's own label key overrides the sentence built from its kind.
        if (goal.label() != null) {
            return Component.translatable(goal.label());
        }
        // The switch has no default, so each kind of goal needs its own case here.
        return switch (goal) {
            case QuestGoal.Bring bring ->
                    Component.translatable(ui("goal.bring"), itemName(bring.item()), bring.count());
            case QuestGoal.Have have ->
                    Component.translatable(ui("goal.have"), itemName(have.item()), have.count());
            case QuestGoal.Slay slay ->
                    Component.translatable(ui("goal.slay"), creatures(slay.creatures()), slay.count());
            case QuestGoal.Fact fact -> {
                // The fact's translated name when it has one, else its raw key as literal text.
                Component place = fact.name() == null
                        ? Component.literal(fact.key())
                        : Component.translatable(fact.name());
                // An unknown kind drops the sentence and shows only the key.
                yield switch (fact.kind()) {
                    case "structure" -> Component.translatable(ui("goal.structure"), place);
                    case "dungeon" -> Component.translatable(ui("goal.dungeon"), place);
                    case "event" -> Component.translatable(ui("goal.event"), place);
                    case "boss" -> Component.translatable(ui("goal.boss"), place);
                    case "world" -> Component.translatable(ui("goal.world"), place);
                    default -> Component.literal(fact.key());
                };
            }
            // A delivery reads as two lines joined by a newline, so its label wraps to at least
            // two lines and its row is at least 2 * 12 + 1 = 25 pixels tall.
            case QuestGoal.Deliver deliver ->
                    Component.translatable(ui("goal.deliver"), itemName(deliver.item()), deliver.count())
                            .append("\n")
                            .append(Component.translatable(ui("goal.to"), recipient(deliver)));
        };
    }

    /** The delivery's recipient as a whole line: a job of a species, or anyone of it. */
    public static Component recipient(QuestGoal.Deliver deliver) {
        NativeSpecies species = NativeRoster.of(deliver.species());
        // A species missing from the roster falls back to its raw id, and its job below to the raw
        // job string.
        MutableComponent people = species == null
                ? Component.literal(deliver.species())
                : Component.translatable(species.key("people"));
        // A null job means anyone of that people can take the delivery.
        if (deliver.job() == null) {
            return Component.translatable(ui("goal.anyone"), people);
        }
        MutableComponent job = species == null
                ? Component.literal(deliver.job())
                : Component.translatable(species.jobKey(deliver.job()));
        return Component.translatable(ui("goal.recipient"), job, people);
    }

    /**
     * The list must not be empty, since getFirst throws on an empty list; the names fold left, so
     * [a, b, c] becomes or(or(a, b), c).
     */
    private static Component creatures(List<Identifier> kinds) {
        Component out = entityName(kinds.getFirst());
        for (int i = 1; i < kinds.size(); i++) {
            out = Component.translatable(ui("goal.or"), out, entityName(kinds.get(i)));
        }
        return out;
    }

    private static Component entityName(Identifier kind) {
        // An id missing from the entity registry shows just its path.
        return BuiltInRegistries.ENTITY_TYPE.getOptional(kind)
                .map(t -> t.getDescription())
                .orElse(Component.literal(kind.getPath()));
    }

    public static Component itemName(Identifier item) {
        // Names the item through a one-item stack's hover name.
        return new ItemStack(item(item)).getHoverName();
    }

    public static Item item(Identifier id) {
        return BuiltInRegistries.ITEM.getValue(id);
    }

    /** A goal label's width: the inner width less 16 for the box and a progress column of at least 54 pixels. */
    private static int slot(int inner, @Nullable Component progress) {
        // With an inner width of 184, a null progress or one 20 pixels wide still reserves 54,
        // leaving 184 - 16 - 54 = 114; a progress 60 wide reserves 68 and leaves 100.
        return inner - 16 - Math.max(progress == null ? 0 : Ui.width(progress, 1) + 8, 54);
    }

    /**
     * The progress text shown to the right of a goal, or null when there is none to show.
     */
    static @Nullable Component goalProgress(View card, int goal) {
        QuestGoal on = card.quest().goals().get(goal);
        // An offer shows no progress for any goal.
        if (card.state() == 0) {
            return null;
        }
        if (card.state() == 3) {
            // Once done, a counted goal shows a full count such as 5/5 whatever progress was
            // stored, a delivery shows delivered, and a fact shows nothing.
            return on instanceof QuestGoal.Fact
                    ? null : on instanceof QuestGoal.Deliver
                    ? Component.translatable(ui("goal.delivered"))
                    : Component.literal(on.needed() + "/" + on.needed());
        }
        if (on instanceof QuestGoal.Deliver) {
            return card.delivered(goal)
                    ? Component.translatable(ui("goal.delivered"))
                    : Component.translatable(ui("goal.in_bag"), card.progress(goal), ((QuestGoal.Deliver) on).count());
        }
        if (on instanceof QuestGoal.Fact) {
            return null;
        }
        // Progress 3 of 10 needed shows 3/10; progress above the need is shown as it is, for
        // example 12/10.
        return Component.literal(card.progress(goal) + "/" + on.needed());
    }

    static boolean goalDone(View card, int goal) {
        // Every goal is ticked once done and none while on offer; in between, a delivery follows
        // its mask bit and every other goal, facts included, its count against the need.
        if (card.state() == 3) {
            return true;
        }
        if (card.state() == 0) {
            return false;
        }
        QuestGoal on = card.quest().goals().get(goal);
        return on instanceof QuestGoal.Deliver ? card.delivered(goal) : card.progress(goal) >= on.needed();
    }

    static List<Component> rewardLines(Quest quest) {
        List<Component> lines = new ArrayList<>();
        // The species is looked up once and shared by the discount and goods lines.
        NativeSpecies species = NativeRoster.of(quest.species());
        for (QuestReward reward : quest.rewards()) {
            switch (reward) {
                case QuestReward.Xp xp ->
                        lines.add(Component.translatable(ui("reward.xp"), xp.amount()));
                case QuestReward.Learn learn ->
                        lines.add(Component.translatable(ui("reward.learn")));
                case QuestReward.Discount discount -> {
                    MutableComponent people = species == null
                            ? Component.literal(quest.species())
                            : Component.translatable(species.key("people"));
                    // A discount without a job applies to the whole people; with one, it names
                    // only that job.
                    lines.add(discount.job() == null
                            ? Component.translatable(ui("reward.discount_all"), discount.percent(), people)
                            : Component.translatable(ui("reward.discount"), discount.percent(),
                            species == null
                                    ? Component.literal(discount.job())
                                    : Component.translatable(species.jobKey(discount.job()))));
                }
                case QuestReward.Goods goods -> {
                    MutableComponent job = species == null
                            ? Component.literal(goods.job())
                            : Component.translatable(species.jobKey(goods.job()));
                    // An offer that gives emeralds for some other item reads as the job buying
                    // that item; any other offer reads as the job selling what it gives. Both
                    // sides are compared as id strings.
                    boolean bought = "minecraft:emerald".equals(goods.offer().gives().toString())
                            && !"minecraft:emerald".equals(goods.offer().wants().toString());
                    lines.add(bought
                            ? Component.translatable(ui("reward.goods_buy"), job, itemName(goods.offer().wants()))
                            : Component.translatable(ui("reward.goods"), job, itemName(goods.offer().gives())));
                }
                // Item gifts get no text line; rewardItems shows them as icons.
                case QuestReward.Give give -> {
                }
            }
        }
        return lines;
    }

    static List<ItemStack> rewardItems(Quest quest) {
        List<ItemStack> out = new ArrayList<>();
        for (QuestReward reward : quest.rewards()) {
            if (reward instanceof QuestReward.Give give) {
                // One stack per gift, in reward order, carrying the gift's count.
                out.add(new ItemStack(item(give.item()), give.count()));
            }
        }
        return out;
    }

    /** The goal indices to show: all of them, or only the card's chosen one. */
    static List<Integer> goals(View card) {
        List<Integer> goals = new ArrayList<>();
        for (int i = 0; i < card.quest().goals().size(); i++) {
            // A negative chosen goal shows every goal; an index past the end shows none.
            if (card.goal() < 0 || card.goal() == i) {
                goals.add(i);
            }
        }
        return goals;
    }

    private static List<FormattedCharSequence> wrap(Component text, int width) {
        // The width is floored at 20 so a very narrow card still wraps into readable lines.
        return Minecraft.getInstance().font.split(text, Math.max(20, width));
    }

    /**
     * The height a card needs at the given width.
     */
    public static int height(View card, int width) {
        int inner = width - PAD * 2;
        // Top padding, then 14 for the title row and 16 for the goals header, the same steps draw
        // takes.
        int height = PAD + 14 + 16;
        for (int goal : goals(card)) {
            // The label is wrapped to the slot draw gives it.
            int lines = wrap(goalLabel(card.quest().goals().get(goal)), slot(inner, goalProgress(card, goal))).size();
            // Each goal row is at least 13 pixels tall, else 12 per wrapped line plus 1.
            height += Math.max(13, lines * 12 + 1);
        }
        if (card.showRewards()) {
            // The 6-pixel gap and the 12-pixel rewards header.
            height += 18;
            List<ItemStack> items = rewardItems(card.quest());
            if (!items.isEmpty()) {
                height += 20;
            }
            for (Component line : rewardLines(card.quest())) {
                // Reward text is wrapped to inner - 12, the width draw passes to Ui.paragraph
                // after the 12-pixel star indent.
                height += wrap(line, inner - 12).size() * 12;
            }
        }
        // For two one-line goals and no rewards this gives 8 + 14 + 16 + 13 + 13 + 8 - 2 = 70.
        return height + PAD - 2;
    }

    // ---------------------------------------------------------------- drawing

    /**
     * Draws one card with its top-left corner at (x, y); {@code time} drives the appear animations
     * and {@code get} the overall fade.
     */
    public static void draw(GuiGraphicsExtractor g, Ui.View ui, int x, int y, int width, View card, int accent,
                            float get, float time) {
        // Recomputed on every draw so the glass matches the content at this width.
        int height = height(card, width);
        boolean received = card.state() == 3;
        // Ready and done wear gold, states 4 and up cyan, and the offer and active states take the
        // caller's accent.
        int chrome = received || card.state() == 2 ? Ui.GOLD
                : card.state() >= 4 ? Ui.CYAN : accent;
        Ui.sprite(g, "console/glass_fill", x, y, width, height, Ui.alpha(0xD8060814, get));
        Ui.sprite(g, "console/glass_rim", x, y, width, height, Ui.alpha(chrome, get * 0.55f));
        // A rule along the top edge that sweeps out as the card appears.
        try (ConsoleArt.Brush brush = new ConsoleArt.Brush(g, ui)) {
            // time / 0.35 is clamped at 1, so the rule grows from x + 12 and reaches its full
            // width at 0.35 and then stays.
            float sweep = (x + 12) + (width - 24) * Ui.easeOut(Math.min(1.0f, time / 0.35f));
            brush.line(x + 12, y + 1.5f, sweep, y + 1.5f, 1.2f, Ui.alpha(chrome, 0.85f * get));
        }

        int inner = width - PAD * 2;
        int cursor = y + PAD;
        Ui.textRight(g, stateLabel(card), x + width - PAD, cursor, Ui.alpha(stateColor(card), get), 1);
        Ui.text(g, Component.translatable(card.quest().text().title()), x + PAD, cursor,
                Ui.alpha(Ui.GOLD, get), 1);
        cursor += 14;

        Ui.text(g, Component.translatable(ui("goals")), x + PAD, cursor, Ui.alpha(Ui.TEXT_FAINT, get), 1);
        cursor += 16;

        int goal = 0;
        for (int index : goals(card)) {
            // Goals are staggered by 0.08 each and ease in over 0.25; the counter counts shown
            // rows, not indices, so a single chosen goal starts at once.
            float appear = get * Ui.easeOut((time - 0.08f * goal++) / 0.25f);
            boolean done = goalDone(card, index);
            Ui.sprite(g, done ? "quest/check" : "quest/box", x + PAD, cursor + 1, 8, 8,
                    Ui.alpha(done ? Ui.GOLD : Ui.TEXT_DIM, appear));
            Component progress = goalProgress(card, index);
            // Wrapped exactly as height measures it, so the rows fill the measured plaque.
            List<FormattedCharSequence> lines = wrap(goalLabel(card.quest().goals().get(index)), slot(inner, progress));
            int at = cursor;
            for (FormattedCharSequence line : lines) {
                // Each line is drawn at a translated origin 14 pixels right of the box; popping
                // the matrix keeps the shift from leaking into the next line.
                g.pose().pushMatrix();
                g.pose().translate(x + PAD + 14, at);
                g.text(Minecraft.getInstance().font, line, 0, 0,
                        Ui.alpha(done ? Ui.TEXT_DIM : Ui.TEXT, appear), true);
                g.pose().popMatrix();
                at += 12;
            }
            if (progress != null) {
                // The progress sits right-aligned on the row's first line.
                Ui.textRight(g, progress, x + width - PAD, cursor, Ui.alpha(done ? Ui.GOLD : Ui.TEXT_DIM, appear), 1);
            }
            cursor += Math.max(13, lines.size() * 12 + 1);
        }
        // height leaves out the rewards section in this case too, so the sizes still agree.
        if (!card.showRewards()) {
            return;
        }

        cursor += GOAL_LINE / 2;
        Ui.text(g, Component.translatable(ui(received ? "received" : "rewards")), x + PAD, cursor,
                Ui.alpha(received ? Ui.GOLD : Ui.TEXT_FAINT, get), 1);
        cursor += 12;

        List<ItemStack> items = rewardItems(card.quest());
        if (!items.isEmpty()) {
            int gx = x + PAD;
            // Item icons ease in from time 0.25 over 0.3; the overall fade is applied where the
            // icons are drawn.
            float appear = Ui.easeOut((time - 0.25f) / 0.3f);
            for (ItemStack item : items) {
                if (received) {
                    // A pulsing glow behind rewards already received.
                    Ui.sprite(g, "console/glow", gx - 8, cursor - 6, ICON * 2, ICON * 2,
                            Ui.alpha(Ui.GOLD, (0.35f + 0.15f * Mth.sin(time * 4.0f)) * get * appear));
                }
                // Ui.item takes no colour, so an icon switches on once the combined fade passes
                // 0.5 instead of fading in.
                if (get * appear > 0.5f) {
                    Ui.layer(g);
                    Ui.item(g, item, gx, cursor, ICON);
                    // A count is written only for stacks larger than one, right-aligned at the
                    // icon's lower right.
                    if (item.getCount() > 1) {
                        Ui.textRight(g, Component.literal(Integer.toString(item.getCount())), gx + ICON + 2,
                                cursor + ICON - 7, Ui.alpha(Ui.TEXT, get), 1);
                    }
                }
                // With stacks of 1 and 12 then another, the second icon starts 22 pixels after the
                // first and the third 26 after the second.
                gx += ICON + ICON_GAP + (item.getCount() > 9 ? 4 : 0);
            }
            // Matches the 20 pixels height adds for the icon row.
            cursor += 20;
        }
        for (Component line : rewardLines(card.quest())) {
            Ui.sprite(g, "quest/star", x + PAD, cursor + 1, 8, 8, Ui.alpha(Ui.GOLD, get));
            // Each reward line moves the cursor down by the height that Ui.paragraph reports.
            cursor += Ui.paragraph(g, line, x + PAD + 12, cursor, inner - 12, Ui.alpha(Ui.TEXT_DIM, get), 1);
        }
    }

    /**
     * The card off the wire. A card for a quest not in the quest book gives nothing rather than a
     * card with no name to show.
     */
    public static @Nullable View of(NativeDialogPayload.QuestCard card) {
        // The quest is looked up by the id the payload carries.
        Quest quest = QuestBook.get(card.quest());
        if (quest == null) {
            return null;
        }
        // Rewards are shown up to the done state, not for the delivery states after it.
        return new View(quest, card.state(), card.progress(), card.delivered(), card.goal(), card.state() <= 3);
    }

    static MutableComponent literal(String text) {
        // Gives a mutable literal, so callers can append to it or style it.
        return Component.literal(text);
    }
}
