/*
 * Draws the Station Board's orders page. Each frame it reads the order list from OrderMarks and
 * shows either an empty-state emblem, or a header, a clipped scrolling column of cards, a bottom
 * fade, a scrollbar and a hover tick sound. scroll() only moves scrollTarget. draw() then clamps
 * that target against the content height measured in the previous frame and eases scroll toward
 * it, so a wheel turn plays out over several frames. Each card reads the local player's inventory,
 * the client level's game time and the player's position to show progress, a countdown and a
 * distance. describe() builds a one-line text dump of the same orders through the same deadline
 * and place helpers.
 */
package me.welbevik.unbound.client.gui;

import java.util.List;
import java.util.Locale;

import me.welbevik.unbound.client.space.OrderMarks;
import me.welbevik.unbound.client.space.StationBoardScreen;
import me.welbevik.unbound.network.StationOrderMarksPayload;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * The Station Board's orders page: each order drawn as a small dossier card. The orders themselves
 * come from {@link OrderMarks}.
 */
final class OrderPage {
    /**
     * Translation-key prefix for this page's own labels; BOARD below is the prefix for keys shared
     * with the rest of the board.
     */
    private static final String UI = "gui.unbound.quests.orders.";
    private static final String BOARD = "station.unbound.";

    /** Card height and the gap between two cards. */
    private static final int CARD_H = 78;
    /**
     * Together with CARD_H this gives an 86-pixel step from one card's top to the next.
     */
    private static final int CARD_GAP = 8;
    /**
     * Height reserved above the list for the header line; the list area starts this far below the
     * page top.
     */
    private static final int HEAD_H = 26;

    /** When the page opened, to pace the cards in one by one. */
    private final long openedAt = Util.getMillis();

    /**
     * Current scroll offset in pixels, eased toward scrollTarget each frame.
     */
    private float scroll;
    private float scrollTarget;
    /**
     * Total height of all cards, including one trailing gap, written at the end of draw and used
     * by the next frame's clamp; it starts at 0, so the first frame clamps the target to 0.
     */
    private int content;

    /** The card under the pointer, to play the tick once as the cursor moves onto it. */
    private int hovered = -1;

    /** Scrolls the ledger by the wheel delta. */
    void scroll(double wheelY) {
        // One wheel notch (1.0) moves the target 40 pixels, and a positive delta lowers the
        // offset; the target is left unclamped here because draw clamps it.
        scrollTarget -= (float) wheelY * 4.0F * 10.0F;
    }

    /** How many orders are listed. */
    int count() {
        return OrderMarks.orders().size();
    }

    /** Draws the ledger into the area under the tabs. */
    void draw(GuiGraphicsExtractor graphics, Ui.View view, int left, int top, int width, int height,
              float open, int mouseX, int mouseY, long now) {
        List<StationOrderMarksPayload.Order> orders = OrderMarks.orders();
        // Seconds since this page object was created, driving the card entrance and the pulsing
        // animations.
        float age = (now - openedAt) / 1000.0F;
        if (orders.isEmpty()) {
            empty(graphics, view, left, top, width, height, open, age);
            // Resetting the hover lets the tick play again when cards later appear under the
            // cursor.
            hovered = -1;
            return;
        }
        int listTop = top + HEAD_H;
        int listH = height - HEAD_H;

        Ui.text(graphics, Component.translatable(UI + "head", orders.size()), left, top + 2,
                Ui.alpha(Ui.GOLD, open), 1);
        Ui.textRight(graphics, Component.translatable(UI + "hint"), left + width, top + 2,
                Ui.alpha(Ui.TEXT_FAINT, open), 1);

        // The target may not pass the last card: with three orders content is 258, so a 200-pixel
        // list allows at most 58.
        scrollTarget = Mth.clamp(scrollTarget, 0.0F, Math.max(0.0F, content - listH));
        // Moves 30% of the remaining distance each frame, so scrolling eases out rather than
        // jumping.
        scroll = Mth.lerp(0.30F, scroll, scrollTarget);
        Clip.push(graphics, left - 4, listTop - 2, left + width + 8, listTop + listH);

        int y = Math.round(listTop - scroll);
        int hot = -1;
        for (int i = 0; i < orders.size(); i++) {
            // Each card starts 0.06 s after the one before and takes 0.30 s to arrive; card 2
            // begins at 0.12 s and is fully in at 0.42 s.
            float born = Mth.clamp((age - 0.06F * i) / 0.30F, 0.0F, 1.0F);
            float slide = Ui.easeOut(born);
            // A card not yet arrived sits up to 14 pixels to the right and slides left as it fades
            // in.
            int x = left + Math.round((1.0F - slide) * 14.0F);
            // Hover is tested only against the part of a card inside the list area, so a card
            // scrolled above or below it is never hot.
            boolean isHot = mouseX >= left && mouseX < left + width
                    && mouseY >= Math.max(listTop, y) && mouseY < Math.min(listTop + listH, y + CARD_H);
            if (isHot) {
                hot = i;
            }
            card(graphics, view, orders.get(i), x, y, width, open * slide, isHot, age);
            y += CARD_H + CARD_GAP;
        }
        // Three orders give 3 × 86 = 258, including the gap after the last card.
        content = orders.size() * (CARD_H + CARD_GAP);
        Clip.pop(graphics);

        // The fade shows only while more cards lie below; the 2-pixel slack hides it once the
        // eased scroll is nearly at the bottom.
        if (content > listH && scroll < content - listH - 2.0F) {
            // Fourteen one-pixel rows whose alpha rises toward the list's bottom edge, peaking
            // just under 0.85.
            for (int i = 0; i < 14; i++) {
                graphics.fill(left, listTop + listH - 14 + i, left + width, listTop + listH - 13 + i,
                        Ui.alpha(0xFF0A0D1C, open * i / 14.0F * 0.85F));
            }
        }
        if (content > listH) {
            // Bar height is the visible share of the content: a 200-pixel list over 258 of content
            // gives 155, never below 16.
            int barH = Math.max(16, Math.round(listH * (listH / (float) content)));
            // The bar sits at the same fraction of its track as scroll is of its range; the max(1,
            // …) guard avoids dividing by zero.
            int barY = listTop + Math.round((listH - barH) * (scroll / Math.max(1.0F, content - listH)));
            graphics.fill(left + width + 3, barY, left + width + 5, barY + barH, Ui.alpha(Ui.CYAN, open * 0.6F));
        }

        // The tick plays only when the pointer lands on a different card, not when it leaves every
        // card.
        if (hot != hovered) {
            hovered = hot;
            if (hot >= 0) {
                Ui.play(ModSounds.layer(SoundEvents.NOTE_BLOCK_HAT), 1.8F, 0.18F);
            }
        }
    }

    /** A single order: a dossier card with the goal, the bag it is measured against, and what it pays. */
    private void card(GuiGraphicsExtractor graphics, Ui.View view, StationOrderMarksPayload.Order order,
                      int left, int top, int width, float open, boolean hot, float age) {
        int have = have(order);
        // A card is ready if the order says so, or if it wants an item and the player already
        // carries enough of it.
        boolean ready = order.ready() || (!order.item().isEmpty() && have >= order.count());
        // The accent colour is forced fully opaque.
        int accent = 0xFF000000 | order.accent();
        int tone = ready ? Ui.GOLD : accent;

        graphics.fill(left, top, left + width, top + CARD_H,
                Ui.alpha(Ui.mix(0xFF141C36, tone, hot ? 0.14F : 0.07F), 0.95F * open));
        // Ready cards pulse their edge alpha between 0.2 and 1.0; the others use a fixed brighter
        // value when hovered.
        float edge = ready ? 0.6F + 0.4F * Mth.sin(age * 4.0F) : hot ? 0.85F : 0.45F;
        Ui.line(graphics, left, top, left + width, top, 1.0F, Ui.alpha(tone, edge * open));
        Ui.line(graphics, left, top + CARD_H, left + width, top + CARD_H, 1.0F, Ui.alpha(tone, edge * open));
        graphics.fill(left, top, left + 3, top + CARD_H, Ui.alpha(tone, 0.9F * open));
        StationBoardScreen.sign(graphics, order.kind(), left + 28.0F, top + 30.0F, tone, age, open);

        int textX = left + 56;
        // Width left for text to the right of the icon column, less a 12-pixel right margin.
        int right = width - 56 - 12;

        // The stamp.
        Component stamp = Component.translatable(UI + (ready ? "state.ready" : "state.working"));
        // The stamp is its text plus 14 pixels of padding, pinned 8 pixels inside the card's right
        // edge.
        int stampW = Ui.width(stamp, 1) + 14;
        DialogArt.plate(graphics, left + width - stampW - 8, top + 5, stampW, 16,
                Ui.alpha(ready ? 0xFF3A2A08 : 0xFF101528, open), Ui.alpha(ready ? Ui.GOLD : accent, 0.8F * open));
        Ui.textCentered(graphics, stamp, left + width - 8 - stampW / 2, top + 9,
                Ui.alpha(ready ? Ui.GOLD : Ui.TEXT, open), 1);

        // The name, and the people it is for.
        MutableComponent title = Component.translatable(BOARD + "order." + order.kind()).copy()
                .append(" \u00b7 ").append(order.name());
        Ui.text(graphics, title, textX, top + 9, Ui.alpha(ready ? Ui.GOLD : Ui.TEXT, open), 1);
        if (!order.people().isEmpty()) {
            int ppl = textX + Ui.width(title, 1) + 8;
            Component people = Component.translatable("native.unbound." + order.people() + ".people");
            // The people name is drawn only if it ends at least 16 pixels before the stamp;
            // otherwise it is left out.
            if (ppl + Ui.width(people, 1) < left + width - stampW - 16) {
                Ui.text(graphics, people, ppl, top + 9, Ui.alpha(Ui.TEXT_FAINT, open), 1);
            }
        }
        // The goal, in one clipped line.
        Ui.text(graphics, clip(order.goal(), right), textX, top + 24, Ui.alpha(Ui.TEXT_DIM, open), 1);

        // Two columns: where, and when; what it pays, and the bag it is measured against.
        MutableComponent whereKey = Component.translatable(UI + "where");
        MutableComponent dueKey = Component.translatable(UI + "due");
        MutableComponent payKey = Component.translatable(UI + "reward");
        // The label column is as wide as the widest of the three labels plus 8, so every value
        // lines up.
        int gap = Math.max(Ui.width(whereKey, 1), Math.max(Ui.width(dueKey, 1), Ui.width(payKey, 1))) + 8;

        int row = top + 41;
        // The second column starts 62% of the way across the text area.
        int second = textX + Math.round(right * 0.62F);
        Ui.text(graphics, whereKey, textX, row, Ui.alpha(Ui.TEXT_FAINT, open), 1);
        Ui.text(graphics, clip(place(order), second - textX - gap - 10), textX + gap, row,
                Ui.alpha(Ui.TEXT, open), 1);
        long ticks = left(order);
        Ui.text(graphics, dueKey, second, row, Ui.alpha(Ui.TEXT_FAINT, open), 1);
        // Under 1200 ticks (one minute at 20 ticks a second) the deadline shows red; since late
        // orders report 0, they are red too.
        boolean near = ticks >= 0 && ticks < 1200;
        Ui.text(graphics, due(ticks), second + Ui.width(dueKey, 1) + 8, row,
                Ui.alpha(near ? Ui.RED : ticks < 0 ? Ui.TEXT_DIM : Ui.TEXT, open), 1);

        row += 18;
        Ui.text(graphics, payKey, textX, row, Ui.alpha(Ui.TEXT_FAINT, open), 1);
        int px = textX + gap;
        int pay = Ui.alpha(Ui.GOLD, 0.9F * open);
        Item item = item(order.supply());
        // A supply reward is shown only for a positive count and an item id that resolves.
        if (order.supplyCount() > 0 && item != Items.AIR) {
            Ui.item(graphics, new ItemStack(item), px, row - 2, 12);
            Component amount = Component.literal("\u00d7 " + order.supplyCount());
            Ui.text(graphics, amount, px + 15, row, pay, 1);
            // Each reward shown pushes the next one right by its icon, its amount and a 14-pixel
            // gap.
            px += 15 + Ui.width(amount, 1) + 14;
        }
        if (order.emeralds() > 0) {
            Ui.item(graphics, new ItemStack(Items.EMERALD), px, row - 2, 12);
            Component amount = Component.literal("\u00d7 " + order.emeralds());
            Ui.text(graphics, amount, px + 15, row, pay, 1);
            px += 15 + Ui.width(amount, 1) + 14;
        }
        // Trust is drawn as a ring with a centre dot, followed by "+n".
        if (order.trust() > 0) {
            Ui.ring(graphics, px + 5.0F, row + 4.0F, 4.0F, 5.5F, pay, 1);
            Ui.disc(graphics, px + 5.0F, row + 4.0F, 1.5F, pay, 1);
            Ui.text(graphics, Component.literal("+" + order.trust()), px + 14, row, pay, 1);
        }
        // The bag: how many of the wanted item the player carries, with a progress bar.
        if (!order.item().isEmpty()) {
            Item brings = item(order.item());
            // The shown count is capped at the requirement, so 70 held of 64 reads 64 of 64.
            Component gathered = Component.translatable(UI + "bag", Math.min(have, order.count()), order.count());
            Ui.text(graphics, gathered, second, row, Ui.alpha(have >= order.count() ? Ui.GOLD : Ui.TEXT, open), 1);
            if (brings != Items.AIR) {
                Ui.item(graphics, new ItemStack(brings), second + Ui.width(gathered, 1) + 5, row - 2, 12);
            }
            // The bar spans from the second column to the end of the text area, at least 40
            // pixels.
            int barW = Math.max(40, textX + right - second);
            // max(1, count) avoids dividing by zero when the count is 0; the clamp stops the bar
            // overfilling.
            float done = Mth.clamp(have / (float) Math.max(1, order.count()), 0.0F, 1.0F);
            graphics.fill(second, row + 12, second + barW, row + 14, Ui.alpha(0xFF1A2244, open));
            graphics.fill(second, row + 12, second + Math.round(barW * done), row + 14,
                    Ui.alpha(have >= order.count() ? Ui.GOLD : accent, open));
        }
    }

    private static void empty(GuiGraphicsExtractor graphics, Ui.View view, int left, int top, int width, int height,
                              float open, float age) {
        int cx = left + width / 2;
        // The emblem sits 40 pixels above centre, leaving room for the two text lines below it.
        int cy = top + height / 2 - 40;
        Ui.ring(graphics, cx, cy, 22.0F, 24.0F, Ui.alpha(Ui.CYAN, 0.5F * open), 1);
        // The arc's start advances by age × 70 and it spans 110 more, so it turns steadily while
        // the page is open.
        Ui.arc(graphics, cx, cy, 28.0F, age * 70.0F, age * 70.0F + 110.0F, 1.5F, Ui.alpha(Ui.GOLD, 0.9F * open));
        StationBoardScreen.sign(graphics, "convoy", cx, cy, Ui.CYAN, age, open);
        Ui.textCentered(graphics, Component.translatable(UI + "empty"), cx, cy + 40, Ui.alpha(Ui.GOLD, open), 1);
        Ui.paragraphCentered(graphics, Component.translatable(UI + "empty.line"), cx, cy + 58,
                Math.min(width - 40, 460), Ui.alpha(Ui.TEXT_DIM, open), 1);
    }

    /** How many of the order's wanted item the player holds, their own inventory only. */
    private static int have(StationOrderMarksPayload.Order order) {
        LocalPlayer player = Minecraft.getInstance().player;
        // With no wanted item or no player, progress is 0.
        if (order.item().isEmpty() || player == null) {
            return 0;
        }
        Item wanted = item(order.item());
        // Counts only the player's own inventory; an unknown id counts as 0.
        return wanted == Items.AIR ? 0 : player.getInventory().countItem(wanted);
    }

    private static Item item(String id) {
        // A malformed id makes tryParse return null; both that and an empty id map to AIR, which
        // callers check before drawing an icon.
        Identifier name = id.isEmpty() ? null : Identifier.tryParse(id);
        return name == null ? Items.AIR : BuiltInRegistries.ITEM.getValue(name);
    }

    /** Ticks until the deadline, or -1 when the order has no deadline or there is no level. */
    private static long left(StationOrderMarksPayload.Order order) {
        ClientLevel level = Minecraft.getInstance().level;
        // A negative due value means the order has no deadline.
        if (order.due() < 0 || level == null) {
            return -1;
        }
        // Clamped at 0 so a passed deadline returns 0, which due() renders as late.
        return Math.max(0L, order.due() - level.getGameTime());
    }

    private static Component due(long ticks) {
        if (ticks < 0) {
            return Component.translatable(UI + "no_due");
        }
        // Negatives were handled above, so this catches exactly 0, a passed deadline.
        if (ticks <= 0) {
            return Component.translatable(BOARD + "order.late");
        }
        // 20 ticks to a second.
        long seconds = ticks / 20L;
        // From 3600 seconds (72000 ticks) on, time is shown as days and hours at 1000 ticks an
        // hour: 72000 ticks gives 72 hours, which is 3 days 0 hours.
        if (seconds >= 3600) {
            long hours = ticks / 1000L;
            return Component.translatable(BOARD + "order.left_days", hours / 24L, hours % 24L);
        }
        // Shorter spans show minutes and zero-padded seconds: 1250 ticks is 62 s, which reads
        // "1:02".
        return Component.translatable(BOARD + "order.left", (seconds / 60L) + ":"
                + (seconds % 60L < 10L ? "0" : "") + seconds % 60L);
    }

    /** Where the order points, and how far off that is. */
    private static Component place(StationOrderMarksPayload.Order order) {
        // Codes 1 to 3 pick a specific target label; any other value, 0 included, falls back to
        // the board.
        String kind = switch (order.place()) {
            case 1 -> "to_station";
            case 2 -> "to_point";
            case 3 -> "to_track";
            default -> "to_board";
        };
        Component where = Component.translatable(UI + kind, order.placeName());
        ClientLevel level = Minecraft.getInstance().level;
        LocalPlayer me = Minecraft.getInstance().player;
        if (level == null || me == null) {
            return where;
        }
        // In a different dimension no distance is computed, and the text says the place is far.
        if (!level.dimension().identifier().toString().equals(order.space())) {
            return where.copy().append(" \u00b7 ").append(Component.translatable(UI + "far"));
        }
        // Straight-line distance in blocks, rounded; the number is grouped with commas, then they
        // become spaces, so 12345 reads "12 345".
        long blocks = Math.round(me.position().distanceTo(new Vec3(order.x(), order.y(), order.z())));
        return where.copy().append(" \u00b7 ")
                .append(Component.translatable(UI + "away", String.format(Locale.ROOT, "%,d", blocks).replace(',', ' ')));
    }

    private static Component clip(Component text, int width) {
        return Ui.clip(text, width);
    }

    /** A plain-text summary of the listed orders. */
    static String describe() {
        // One line holding the order count, then for each order its kind, station, ready flag,
        // place code, ticks left (-1 for none, 0 for late), goal and resolved place text.
        StringBuilder line = new StringBuilder("orders=").append(OrderMarks.orders().size());
        for (StationOrderMarksPayload.Order order : OrderMarks.orders()) {
            line.append(" | ").append(order.kind()).append('@').append(order.station())
                .append(order.ready() ? " ready" : "").append(" place=").append(order.place())
                .append(" due=").append(left(order)).append(" '").append(order.goal().getString())
                .append("' -> ").append(place(order).getString());
        }
        return line.toString();
    }
}
