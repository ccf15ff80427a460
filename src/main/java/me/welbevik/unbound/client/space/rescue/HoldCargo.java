/*
 * Draws the rescue hold console's cargo cells and the owner's mate tray, and turns hovers, clicks,
 * wheel and typing on them into tooltips, sounds and server requests, all read from the hold
 * snapshot RescueClient keeps for the menu's container id. Cargo lots fill consecutive hold cells
 * starting at menu.openHold(), so draw, at and point each walk the lots in order, summing slots to
 * find a lot's cells. The tray's scroll offset, filter text, extra mates and last cursor are
 * static, so every screen shares them. over() reads only the cursor stored by mouse(), so the
 * screen must report the cursor before scroll, typing or the caret can see it.
 */
package me.welbevik.unbound.client.space.rescue;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.client.gui.ConsoleArt;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.space.ShipScreen;
import me.welbevik.unbound.network.RescueActionPayload;
import me.welbevik.unbound.network.RescueHoldPayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.ship.ShipMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The hold console's cargo ledger: tinted, pulsing cells over the hold points, the hovered lot
 * itemised in a tooltip, and for the ship's owner a tray of mates that may be let aboard.
 */
public final class HoldCargo {
    /**
     * Prefix for the rescue translation keys, so K + "cargo_cells" gives
     * "rescue.unbound.cargo_cells".
     */
    private static final String K = "rescue.unbound.";

    /**
     * Only static helpers; never instantiated.
     */
    private HoldCargo() {}

    /**
     * May be null, and every caller checks before use: draw, at, tooltip's second lookup (reached
     * only after at found a lot), the tray and point.
     */
    private static @Nullable RescueHoldPayload hold(ShipMenu menu) {
        return RescueClient.hold(menu.containerId);
    }

    /** Total cargo cells across all lots. */
    public static int cells(ShipMenu menu) {
        RescueHoldPayload hold = hold(menu);
        // No snapshot counts as zero cells.
        int cells = 0;
        if (hold != null) {
            for (RescueHoldPayload.View view : hold.cargo()) {
                cells += view.slots();
            }
        }
        return cells;
    }

    /** Pulsing cells over the cargo's hold points -- colour, a muted crossbar, and one rep icon. */
    public static void draw(GuiGraphicsExtractor g, ShipScreen scr, ShipMenu menu, float a) {
        RescueHoldPayload hold = hold(menu);
        if (hold == null || hold.cargo().isEmpty()) {
            return;
        }
        // index advances once per cell across all lots, so with lots of 3 and 2 slots the first
        // takes cells openHold..openHold+2 and the second starts at openHold+3; a cell with no
        // screen point is skipped but still advances index.
        int index = menu.openHold();
        long t = Util.getMillis();
        for (RescueHoldPayload.View view : hold.cargo()) {
            // Forces full alpha onto the lot colour so Ui.alpha can scale it.
            int colour = 0xFF000000 | view.colour();
            // Marks the first cell that has a screen point, which alone gets the lot's icon and
            // wreck dot.
            boolean iconned = false;
            for (int i = 0; i < view.slots(); i++, index++) {
                float[] point = scr.holdCell(index);
                if (point == null) {
                    continue;
                }
                // Alpha swings between 0.20 and 0.36 with a period of about 2.5 s, and each cell
                // lags the previous by 0.6 rad, so the pulse ripples along a lot.
                float pulse = 0.28F + 0.08F * (float) Math.sin(t / 400.0 + i * 0.6);
                ConsoleArt.tile(g, point[0], point[1], 14, Ui.alpha(colour, pulse * a));
                // Diagonal bar 18 px on each axis through the cell centre, at 45% of the lot
                // colour.
                Ui.line(g, point[0] - 9, point[1] + 9, point[0] + 9, point[1] - 9, 1, Ui.alpha(colour, 0.45F * a));
                if (!iconned) {
                    iconned = true;
                    ItemStack rep = icon(view.icon());
                    if (!rep.isEmpty()) {
                        // The 24 px icon is offset by half its size to sit centred on the cell.
                        Ui.item(g, rep, Math.round(point[0] - 12), Math.round(point[1] - 12), 24);
                    } else {
                        // A lot with no resolvable icon gets a ring instead.
                        Ui.ring(g, point[0], point[1], 6, 8, Ui.alpha(colour, a), 1);
                    }
                    if (view.wrecked()) {
                        // Wrecked lots get a red dot at the cell's upper right.
                        Ui.disc(g, point[0] + 10, point[1] - 10, 3, Ui.alpha(Ui.RED, a), 1);
                    }
                }
            }
        }
    }

    /**
     * Empty or unparsable ids, or a lookup returning null, give ItemStack.EMPTY, which draw treats
     * as "no icon".
     */
    private static ItemStack icon(String id) {
        if (id.isEmpty()) {
            return ItemStack.EMPTY;
        }
        Identifier key = Identifier.tryParse(id);
        Item item = key == null ? null : BuiltInRegistries.ITEM.getValue(key);
        return item == null ? ItemStack.EMPTY : new ItemStack(item);
    }

    /** The lot whose cells the cursor sits on, or -1. */
    private static int at(ShipScreen scr, ShipMenu menu, float mx, float my) {
        RescueHoldPayload hold = hold(menu);
        if (hold == null) {
            return -1;
        }
        // Same cell walk as draw, but index jumps a whole lot at a time; the first lot with a cell
        // within 15 px on both axes (a 30 by 30 box) wins.
        int index = menu.openHold();
        for (int lot = 0; lot < hold.cargo().size(); lot++) {
            RescueHoldPayload.View view = hold.cargo().get(lot);
            for (int i = 0; i < view.slots(); i++) {
                float[] point = scr.holdCell(index + i);
                if (point != null && Math.abs(mx - point[0]) <= 15 && Math.abs(my - point[1]) <= 15) {
                    return lot;
                }
            }
            index += view.slots();
        }
        return -1;
    }

    /**
     * Returns whether it set a tooltip; cargo cells take priority over the tray.
     */
    public static boolean tooltip(GuiGraphicsExtractor g, Font font, ShipScreen scr, ShipMenu menu, float mx, float my, int x, int y) {
        int lot = at(scr, menu, mx, my);
        if (lot >= 0) {
            RescueHoldPayload.View view = hold(menu).cargo().get(lot);
            List<FormattedCharSequence> lines = new ArrayList<>();
            // Lot name tinted with the lot's colour; every line is wrapped at 200 px.
            lines.addAll(font.split(view.name().copy().withStyle(s -> s.withColor(view.colour())), 200));
            lines.addAll(font.split(view.detail(), 200));
            lines.addAll(font.split(Component.translatable(K + "cargo_cells", view.slots()), 200));
            if (view.wrecked()) {
                lines.addAll(font.split(Component.translatable(K + "cargo_wrecked"), 200));
            }
            // Mirrors click: hold-only menus explain the cargo stays at the ship, others invite
            // unloading.
            lines.addAll(font.split(Component.translatable(K + (menu.holdOnly() ? "cargo_at_ship" : "cargo_unload")), 200));
            g.setTooltipForNextFrame(font, lines, x, y);
            return true;
        }
        String name = friendAt(scr, menu, mx, my);
        if (name != null) {
            // The empty name is the all-open row and gets its own tip.
            String key = name.isEmpty() ? "friends_all_tip" : "friends_tip";
            g.setTooltipForNextFrame(font, font.split(Component.translatable(K + key), 200), x, y);
            return true;
        }
        return false;
    }

    /** Left-click a cargo cell to pull that lot out, or a crew name on the owner's tray to toggle their entry. */
    public static boolean click(ShipScreen scr, ShipMenu menu, float mx, float my) {
        int lot = at(scr, menu, mx, my);
        Minecraft mc = Minecraft.getInstance();
        if (lot >= 0) {
            // Hold-only menus just play a deny sound and send nothing, yet the click still counts
            // as handled.
            if (menu.holdOnly()) {
                Ui.play(ModSounds.of("act.rescue.hold.deny"), 1.4F, 0.3F);
            } else if (mc.gameMode != null) {
                // 100 + lot asks the server to unload that lot
                mc.gameMode.handleInventoryButtonClick(menu.containerId, 100 + lot);
                // The unload sound plays only when a request was actually sent.
                Ui.play(ModSounds.of("act.rescue.hold.unload"), 1.6F, 0.4F);
            }
            return true;
        }
        // the tray -- "" sends -1 for the all-open row, a name sends that mate
        String name = friendAt(scr, menu, mx, my);
        if (name != null) {
            // Action 6 carries the ship entity id from menu.value(10), the same slot owner()
            // resolves, then -1 for the all-open row or 0 for a named mate.
            Services.NETWORK.sendToServer(new RescueActionPayload(6,
                    menu.value(10), name.isEmpty() ? -1 : 0, name));
            Ui.play(SoundEvents.UI_BUTTON_CLICK.value(), 1.5F, 0.3F);
            return true;
        }
        return false;
    }

    // ── the friends tray ──────────────────────────────────────────────────────────────

    /** The tray: a scrolling mate list ("" is the all-open flag, lit on its own row) under a search box. */
    private static final int FRIENDS_X = 26;
    /**
     * The tray sits at this offset from the screen origin, 196 px wide, 15 px per row, at most 7
     * names on an uncrowded page.
     */
    private static final int FRIENDS_Y = 300;
    private static final int FRIENDS_W = 196;
    private static final int ROW = 15;
    private static final int MOST_MATES = 7;
    /**
     * Index of the top shown mate in the filtered list; drawFriends and scroll clamp it, and
     * typing or erasing resets it to 0.
     */
    private static int first;

    /** Mates known on this client on top of the payload's own list. */
    public static final java.util.List<RescueHoldPayload.Mate> EXTRA = new java.util.ArrayList<>();

    /** The typed name filter. */
    private static String filter = "";

    /** The last reported cursor, used by the tray's hit-tests. */
    private static float mouseX;
    private static float mouseY;

    /**
     * Only over() reads these; friendAt and at use the coordinates passed to them.
     */
    public static void mouse(float mx, float my) {
        mouseX = mx;
        mouseY = my;
    }

    /**
     * A fresh list, payload mates first then EXTRA, so filtering it leaves both sources untouched;
     * duplicates are kept.
     */
    private static java.util.List<RescueHoldPayload.Mate> everyone(RescueHoldPayload hold) {
        java.util.List<RescueHoldPayload.Mate> mates = new java.util.ArrayList<>(hold.mates());
        mates.addAll(EXTRA);
        return mates;
    }

    /** Everyone whose name contains the typed filter, ignoring case. */
    private static java.util.List<RescueHoldPayload.Mate> mates(RescueHoldPayload hold) {
        java.util.List<RescueHoldPayload.Mate> mates = everyone(hold);
        if (!filter.isEmpty()) {
            // Lowercasing with Locale.ROOT keeps matching the same in every locale.
            String needle = filter.toLowerCase(java.util.Locale.ROOT);
            mates.removeIf(m -> !m.name().toLowerCase(java.util.Locale.ROOT).contains(needle));
        }
        return mates;
    }

    /** More mates than fit on one page; the tray then shows a filter box. */
    private static boolean crowded(RescueHoldPayload hold) {
        // Counts every mate, filter aside, so the filter box stays while typing narrows the list;
        // 5 payload mates plus 3 extra makes 8, which is crowded.
        return hold.mates().size() + EXTRA.size() > MOST_MATES;
    }

    /** Names on one page of the tray. */
    private static int visible(RescueHoldPayload hold) {
        // A crowded tray shows 5 names per page, leaving room for the filter box and the footer
        // line.
        return crowded(hold) ? MOST_MATES - 2 : MOST_MATES;
    }

    /** Top of the list; a crowded tray steps it down a row for the filter box. */
    private static int listTop(ShipScreen scr, RescueHoldPayload hold) {
        // Row 0 at this y is the all-open row and mate rows follow one ROW apart; crowded trays
        // start 15 px lower, under the filter box.
        return scr.originY() + FRIENDS_Y + 16 + (crowded(hold) ? ROW : 0);
    }

    public static void drawFriends(GuiGraphicsExtractor g, ShipScreen scr, ShipMenu menu, float a) {
        RescueHoldPayload hold = hold(menu);
        if (hold == null || !owner(menu)) {
            return;
        }
        java.util.List<RescueHoldPayload.Mate> all = mates(hold);
        boolean crowded = crowded(hold);
        int visible = visible(hold);
        // Clamps first into 0..size-visible; with 12 matches and 5 per page it stays within 0..7,
        // and fewer matches than a page pin it to 0.
        first = Math.max(0, Math.min(first, all.size() - visible));
        int rows = Math.min(visible, all.size() - first);
        // With 12 matches, first 3 and 5 rows, 4 names remain below the page.
        int hidden = all.size() - first - rows;
        int x = scr.originX() + FRIENDS_X;
        int top = scr.originY() + FRIENDS_Y;
        // whether there are any mates at all, filter aside
        boolean alone = hold.mates().isEmpty() && EXTRA.isEmpty();
        // Panel height is 26 plus one ROW each for the all-open row, the shown mates, the filter
        // box when crowded, and a footer when names are hidden, the tray is crowded or there are
        // no mates; a crowded page of 5 gives 26 + 8×15 = 146.
        int height = 26 + (1 + rows + (crowded ? 1 : 0) + (hidden > 0 || crowded || alone ? 1 : 0)) * ROW;
        ConsoleArt.glass(g, x - 8, top - 8, FRIENDS_W, height, Ui.SLATE);
        Ui.text(g, Component.translatable(K + "friends_title"), x, top, Ui.alpha(Ui.TEXT_DIM, a), 1);
        // the filter box, shown only on a crowded tray
        if (crowded) {
            boolean over = over(scr, hold);
            // The caret blinks every 500 ms, only while the cursor is over the tray.
            boolean drawCaret = over && Util.getMillis() / 500 % 2 == 0;
            // The placeholder shows only with an empty filter and no hover; otherwise the typed
            // text with the caret.
            net.minecraft.network.chat.MutableComponent caption = filter.isEmpty() && !over
                    ? Component.translatable("ship.unbound.ux.friends.type")
                    : Component.translatable("ship.unbound.ux.friends.filter", filter + (drawCaret ? "_" : ""));
            g.fill(x - 2, top + ROW - 1, x + FRIENDS_W - 22, top + 2 * ROW - 2,
                    Ui.alpha(0xFF0A1020, (over ? 0.8F : 0.5F) * a));
            Ui.text(g, caption, x + 2, top + 16,
                    Ui.alpha(filter.isEmpty() && !over ? Ui.TEXT_FAINT : Ui.CYAN, a), 1);
        }
        // Despite its name, pages holds the y of the all-open row.
        int pages = listTop(scr, hold);
        row(g, x, pages, Component.translatable(K + "friends_all"), hold.all(), a);
        for (int i = 0; i < rows; i++) {
            RescueHoldPayload.Mate mate = all.get(first + i);
            // While all-open is on, every mate shows lit but dimmed to 55%.
            row(g, x, pages + (i + 1) * ROW, Component.literal(mate.name()),
                    hold.all() || mate.friend(), hold.all() ? 0.55F * a : a);
        }
        if (hidden > 0) {
            // The hidden count sits one row below the last shown mate.
            Ui.text(g, Component.translatable("ship.unbound.ux.friends.more", hidden),
                    x + 16, pages + (rows + 1) * ROW, Ui.alpha(Ui.TEXT_FAINT, a), 1);
        } else if (crowded && all.isEmpty()) {
            // a filter that matched no one
            Ui.text(g, Component.translatable("ship.unbound.ux.friends.none"),
                    x + 16, pages + ROW, Ui.alpha(Ui.TEXT_FAINT, a), 1);
        }
        // Scrollbar only when the matches overflow a page.
        if (all.size() > visible) {
            float t0 = pages + ROW - 2;
            float t1 = pages + (visible + 1) * ROW - 4;
            // Thumb height is the visible share of the track, and its y moves with first over its
            // range; with 5 of 12 shown the track is 73 px, the thumb about 30 px, and first 7
            // puts it at the bottom.
            float h = (t1 - t0) * visible / all.size();
            float y = t0 + (t1 - t0 - h) * first / Math.max(1, all.size() - visible);
            int sx = x + FRIENDS_W - 20;
            g.fill(sx, Math.round(t0), sx + 2, Math.round(t1), Ui.alpha(Ui.SLATE, 0.5F * a));
            g.fill(sx - 1, Math.round(y), sx + 3, Math.round(y + h), Ui.alpha(Ui.CYAN, a));
        }
        if (alone) {
            // Drawn where the first mate row would be, since there are none.
            Ui.text(g, Component.translatable(K + "friends_alone"), x, pages + ROW, Ui.alpha(Ui.TEXT_FAINT, a), 1);
        }
    }

    /**
     * Hit box covering the tray panel, sized from the page length rather than the rows actually
     * shown, tested against the stored cursor.
     */
    private static boolean over(ShipScreen scr, RescueHoldPayload hold) {
        int x = scr.originX() + FRIENDS_X;
        int top = scr.originY() + FRIENDS_Y;
        return mouseX >= x - 8 && mouseX <= x - 8 + FRIENDS_W
                && mouseY >= top - 8 && mouseY <= top + 18 + (visible(hold) + 3) * ROW;
    }

    /** The wheel pages the tray while the cursor is over it. */
    public static boolean scroll(ShipScreen scr, ShipMenu menu, double dy) {
        RescueHoldPayload hold = hold(menu);
        // Only the wheel's sign counts, one row per notch, positive moving up the list; the wheel
        // is consumed over the tray even when first cannot move.
        if (hold != null && owner(menu) && over(scr, hold) && dy != 0) {
            int was = first;
            // Same clamp as drawFriends, so the offset never passes the last page.
            first = Math.max(0, Math.min(first - (int) Math.signum(dy), mates(hold).size() - visible(hold)));
            if (first != was) {
                Ui.play(SoundEvents.UI_BUTTON_CLICK.value(), 1.8F, 0.15F);
            }
            return true;
        }
        return false;
    }

    /** Whether typed keys belong to the tray's filter box. */
    public static boolean typing(ShipScreen scr, ShipMenu menu) {
        RescueHoldPayload hold = hold(menu);
        // Keys go to the filter only while the box is shown (crowded tray) and hovered.
        return hold != null && owner(menu) && crowded(hold) && over(scr, hold);
    }

    public static void type(String c) {
        // empty input clears the filter; otherwise it grows up to 16 characters
        filter = c.isEmpty() ? "" : (filter + c).substring(0, Math.min(16, filter.length() + c.length()));
        first = 0;
    }

    public static void erase() {
        // Erasing an empty filter does nothing and keeps the scroll.
        if (!filter.isEmpty()) {
            filter = filter.substring(0, filter.length() - 1);
            first = 0;
        }
    }

    private static void row(GuiGraphicsExtractor g, int x, int y, Component name, boolean on, float a) {
        // Ring marker beside the name, filled with a dot when the row is on.
        Ui.ring(g, x + 5, y + 4, 4F, 5.5F, Ui.alpha(on ? Ui.CYAN : Ui.SLATE, a), 1);
        if (on) {
            Ui.disc(g, x + 5, y + 4, 2.5F, Ui.alpha(Ui.CYAN, a), 1);
        }
        Ui.text(g, name, x + 16, y, Ui.alpha(on ? Ui.TEXT : Ui.TEXT_DIM, a), 1);
    }

    /** The mate on this row -- {@code ""} is the all-open flag -- or null off the tray. */
    @org.jspecify.annotations.Nullable
    private static String friendAt(ShipScreen scr, ShipMenu menu, float mx, float my) {
        RescueHoldPayload hold = hold(menu);
        if (hold == null || !owner(menu)) {
            return null;
        }
        int x = scr.originX() + FRIENDS_X;
        int pages = listTop(scr, hold);
        // The x range stops short of the scrollbar strip.
        if (mx < x - 4 || mx > x + FRIENDS_W - 24) {
            return null;
        }
        java.util.List<RescueHoldPayload.Mate> all = mates(hold);
        int rows = Math.min(visible(hold), all.size() - first);
        // The 3 px lead lines slots up with drawn rows: slot 0 is the all-open row and slot k is
        // mate first+k-1; a cursor at pages+20 gives floor(23/15) = 1, the first mate on the page.
        int slot = (int) Math.floor((my - pages + 3) / ROW);
        // slot > rows rejects clicks below the last shown mate.
        if (my < pages - 3 || slot < 0 || slot > rows) {
            return null;
        }
        return slot == 0 ? "" : all.get(first + slot - 1).name();
    }

    /** Screen point of a given cargo lot's first cell. */
    public static float @org.jspecify.annotations.Nullable [] point(ShipScreen scr, ShipMenu menu, int lot) {
        RescueHoldPayload hold = hold(menu);
        if (hold == null || lot >= hold.cargo().size()) {
            return null;
        }
        // Skips the slots of earlier lots, so with lots of 3 and 2 slots, lot 2 starts at
        // openHold+5; null when lot is past the list or the cell has no point.
        int offset = menu.openHold();
        for (int v = 0; v < lot; v++) {
            offset += hold.cargo().get(v).slots();
        }
        return scr.holdCell(offset);
    }

    public static float @org.jspecify.annotations.Nullable [] friendPoint(ShipScreen scr, ShipMenu menu, int slot) {
        RescueHoldPayload hold = hold(menu);
        // Slots count as in friendAt, 0 being the all-open row; the point is 40 px into the row
        // and 4 px down.
        if (hold == null || !owner(menu) || slot > mates(hold).size()) {
            return null;
        }
        return new float[]{scr.originX() + FRIENDS_X + 40, listTop(scr, hold) + slot * ROW + 4};
    }

    private static boolean owner(ShipMenu menu) {
        Minecraft mc = Minecraft.getInstance();
        // Owner means a full (not hold-only) menu whose menu.value(10) names a loaded ShipEntity
        // with no owner or owned by the local player.
        return !menu.holdOnly() && mc.level != null && mc.player != null
                && mc.level.getEntity(menu.value(10)) instanceof ShipEntity ship
                && (ship.kit().owner() == null || ship.kit().owner().equals(mc.player.getUUID()));
    }
}
