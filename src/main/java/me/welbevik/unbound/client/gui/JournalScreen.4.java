package me.welbevik.unbound.client.gui;
import java.util.List;
import java.util.function.UnaryOperator;
import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.progress.Guide;
import me.welbevik.unbound.progress.GuideNode;
import me.welbevik.unbound.progress.Progress;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

public class JournalScreen extends Screen {

    private record Box(int x, int y, int w, int h) {
        boolean contains(double px, double py) {
            // Half-open test: the right and bottom edges are outside, so boxes that touch never
            // both claim a point, and a box with w or h of 0 or less contains nothing.
            return px >= x && py >= y && px < x + w && py < y + h;
        }

        int right() {
            return x + w;
        }

        int bottom() {
            return y + h;
        }
    }
    /**
     * The zoom index and the full-map flag come from static fields, so a new screen starts where
     * the last one left off.
     */
    private float zoom = JournalScreen.ZOOMS[JournalScreen.lastZoom];
    private boolean pressed;
    private boolean panning;
    private int hovered = -1;
    private @Nullable String selected;
    /**
     * The full-map choice is restored only when the last tab was PATH. Otherwise the map opens
     * windowed.
     */
    private boolean fullTarget = JournalScreen.lastFull && JournalScreen.lastTab == Tab.PATH;
    private @Nullable Box mapButton;
    private String query = "";
    private boolean typing;
    private long typedAt;
    private float searchRaw;
    private float veilRaw;
    private JournalSearch.@Nullable Result found;
    private JournalSearch.@Nullable Result glowing;
    private int current = -1;
    private long missAt = -1L;
    private @Nullable Box searchField;
    private @Nullable Box searchNote;

    /**
     * full is how far the map has expanded: 0 is windowed and 1 or more is whole. Controls answer
     * the mouse only at those two ends, never during the transition.
     */
    private record Scene(
            float full,
            float slide,
            JournalScreen.Box panel,
            JournalScreen.Box content,
            JournalScreen.Box tree,
            JournalScreen.Box bar,
            JournalScreen.Box button,
            JournalScreen.Box drawer,
            JournalScreen.Box sheet,
            JournalScreen.Box close
    ) {
        boolean whole() {
            return this.full >= 1.0F;
        }
    }
    private GuideRecipes.@Nullable Part pointedPart;
    private boolean pointedBack;

    private void drawChapters(GuiGraphicsExtractor extractor, Ui.View view, Scene scene, float alpha) {
        // The chapter of the first open node is highlighted in its own colour unless it is the
        // shown chapter.
        Guide.Chapter openChapter = Guide.chapterOf(firstOpen(ClientProgress.get()));
        Guide.Chapter shown = chapterShown(scene.tree());
        Box bar = scene.bar();
        extractor.fill(bar.x, bar.y, bar.right(), bar.bottom(), Ui.alpha(-16316140, 0.82F * alpha));
        extractor.fill(bar.x, bar.bottom() - 1, bar.right(), bar.bottom(), Ui.alpha(-13419418, 0.9F * alpha));
        // Only react to the mouse while the map is fully windowed or fully expanded
        boolean interactive = scene.full() <= 0.0F || scene.whole();
        // Dimming and badges apply only while a search is open and has at least one hit.
        JournalSearch.Result result = searching() && anyFound() ? found : null;
        // current indexes Guide.NODES. A negative value means no hit is current, so no badge is
        // drawn as active.
        Guide.Chapter currentChapter = current >= 0 && result != null ? Guide.NODES.get(current).chapter() : null;
        for (Guide.Chapter chapter : Guide.Chapter.values()) {
            Box tab = chapterTab(view, scene, chapter);
            boolean hover = interactive && tab.contains(view.mouseX(), view.mouseY());
            Ui.sprite(extractor,
                    chapter == shown ? "journal/tab_selected" : hover ? "journal/tab_hover" : "journal/tab",
                    tab.x, tab.y, tab.w, tab.h, Ui.alpha(-1, alpha));
            MutableComponent name = Texts.guide("chapter." + chapter.id());
            int color = chapter == shown ? -997272 : chapter == openChapter ? -10690328 : hover ? -1774849 : -7563584;
            // Dim chapters without search hits
            if (result != null && result.in(chapter) == 0 && chapter != shown && !hover) {
                // The dimming scales with veilRaw: at 0 the colour is unchanged, and at 1 it is
                // mixed 60% toward the dim colour.
                color = Ui.mix(color, -10853488, 0.6F * veilRaw);
            }
            Ui.textCentered(extractor, name, tab.x + tab.w / 2, tab.y + (tab.h - 8) / 2, Ui.alpha(color, alpha), 1);
        }
        if (result != null) {
            for (Guide.Chapter chapter : Guide.Chapter.values()) {
                if (result.in(chapter) > 0) {
                    drawFoundBadge(extractor, chapterTab(view, scene, chapter), result.in(chapter),
                            chapter == currentChapter, alpha * Ui.easeInOut(veilRaw));
                }
            }
        }
    }

    /** Hit count plate at the top right corner of a chapter tab. */
    private static void drawFoundBadge(GuiGraphicsExtractor extractor, Box tab, int count, boolean active, float alpha) {
        MutableComponent text = Component.literal(String.valueOf(count));
        // The badge is at least 11 px wide. A text width of 3 gives 11, and a width of 10 gives
        // 16.
        int width = Math.max(11, Ui.width(text, 1) + 6);
        // The plate sticks 3 px out past the tab's right edge and 4 px above it, but never above y
        // = 0.
        int left = tab.right() - width + 3;
        int top = Math.max(0, tab.y - 4);
        DialogArt.plate(extractor, left, top, width, 11, Ui.alpha(active ? -265543152 : -267776740, alpha),
                Ui.alpha(active ? -997272 : -7570344, alpha));
        Ui.textCentered(extractor, text, left + width / 2, top + 2, Ui.alpha(active ? -997272 : -3896, alpha), 1);
    }

    private void drawSearch(GuiGraphicsExtractor extractor, Ui.View view, Scene scene, float alpha) {
        // This is reset every frame so that a note from an earlier frame does not keep blocking
        // node hover in drawMap.
        searchNote = null;
        Box field = searchBox(scene, searchRaw);
        long millis = Util.getMillis();
        // Shake the field briefly after a search without hits
        float shake = missAt < 0L ? 0.0F : Math.max(0.0F, 1.0F - (millis - missAt) / 400.0F);
        // The sine repeats about every 151 ms (2π × 24), and the swing is at most 3 px.
        int offset = Math.round(Mth.sin((millis - missAt) / 24.0F) * 3.0F * shake);
        Box shaken = new Box(field.x + offset, field.y, field.w, field.h);
        // Hover is tested against the unshaken field, so the hit area does not wobble.
        boolean hover = (scene.full() <= 0.0F || scene.whole()) && field.contains(view.mouseX(), view.mouseY());
        float open = Ui.easeOut(searchRaw);
        Ui.layer(extractor);
        // Until the opening passes 2%, only the collapsed icon button is drawn.
        if (open <= 0.02F) {
            Ui.sprite(extractor, hover ? "journal/tab_hover" : "journal/tab", field.x, field.y, field.w, field.h,
                    Ui.alpha(-1, alpha));
            Ui.centered(extractor, "journal/search", field.x + field.w / 2.0F, field.y + field.h / 2.0F, 16,
                    Ui.alpha(hover ? -1 : -4668196, alpha));
            return;
        }
        // A miss needs a finished search with zero nodes and a non-blank query.
        boolean missed = found != null && found.nodes().length == 0 && !this.query.isBlank();
        int border = missed ? Ui.mix(-13748648, -38308, 0.45F + 0.55F * shake)
                : typing ? -10690328 : hover ? Ui.mix(-13748648, -10690328, 0.5F) : Ui.mix(-13748648, -3896, 0.25F);
        DialogArt.plate(extractor, shaken.x, shaken.y, shaken.w, shaken.h,
                Ui.alpha(typing ? -267380688 : -401994468, alpha), Ui.alpha(border, alpha));
        if (typing) {
            extractor.fill(shaken.x + 3, shaken.bottom() - 2, shaken.right() - 3, shaken.bottom() - 1,
                    Ui.alpha(-10690328, 0.35F * alpha));
        }
        Ui.centered(extractor, "journal/search", shaken.x + 10.0F, shaken.y + shaken.h / 2.0F, 16,
                Ui.alpha(!typing && this.query.isEmpty() ? -4668196 : -1, alpha));
        // Contents fade in over the last part of the opening
        float contentAlpha = alpha * Mth.clamp((open - 0.55F) / 0.45F, 0.0F, 1.0F);
        if (contentAlpha <= 0.0F) {
            return;
        }
        int textLeft = shaken.x + 21;
        int textRight = shaken.right() - 6;
        int caret;
        if (!this.query.isEmpty()) {
            Box clear = searchClear(shaken);
            boolean clearHover = hover && clear.contains(view.mouseX(), view.mouseY());
            Ui.centered(extractor, "journal/close", clear.x + clear.w / 2.0F, clear.y + clear.h / 2.0F, 12,
                    Ui.alpha(clearHover ? -997272 : -6642488, contentAlpha));
            int countRight = clear.x - 2;
            if (anyFound()) {
                Box prev = searchPrev(shaken);
                Box next = searchNext(shaken);
                chevron(extractor, prev, true,
                        Ui.alpha(hover && prev.contains(view.mouseX(), view.mouseY()) ? -997272 : -7563584,
                                contentAlpha));
                chevron(extractor, next, false,
                        Ui.alpha(hover && next.contains(view.mouseX(), view.mouseY()) ? -997272 : -7563584,
                                contentAlpha));
                countRight = prev.x - 3;
            }
            Component count = searchCount();
            Ui.textRight(extractor, count, countRight, shaken.y + 6,
                    Ui.alpha(missed ? -38308 : anyFound() ? -3896 : -7563584, contentAlpha), 1);
            // room is the left edge of the count minus a 6 px gap. The query must end before it.
            int room = countRight - (Ui.width(count, 1) + 6);
            // Cut the query from the front until it fits before the count
            String shown = this.query;
            // Characters are dropped from the front so the end of the query stays visible. At
            // least one character is always kept, even if it still overflows.
            while (shown.length() > 1 && Ui.width(Component.literal(shown), 1) > room - textLeft) {
                shown = shown.substring(1);
            }
            Ui.text(extractor, Component.literal(shown), textLeft, shaken.y + 6, Ui.alpha(-1774849, contentAlpha), 1);
            caret = textLeft + Ui.width(Component.literal(shown), 1) + 1;
        } else {
            Ui.text(extractor, Texts.guide("search.hint"), textLeft, shaken.y + 6, Ui.alpha(-10853488, contentAlpha),
                    1);
            caret = textLeft;
        }
        // The caret blinks on a 1000 ms cycle and is visible for the first 560 ms, counted from
        // typedAt.
        if (typing && (millis - typedAt) % 1000L < 560L) {
            extractor.fill(caret, shaken.y + 5, caret + 1, shaken.y + 15, Ui.alpha(-10690328, contentAlpha));
        }
        MutableComponent note = null;
        boolean keys = false;
        // The hidden-results note takes precedence over the key hint.
        if (found != null && found.hidden() > 0 && !this.query.isBlank()) {
            note = Texts.guide("search.hidden", found.hidden());
        } else if (typing && this.query.isEmpty()) {
            note = Texts.guide("search.keys", keycap("Enter"), keycap("Esc"));
            keys = true;
        }
        if (note != null) {
            int width = (keys ? KeyHint.width(note) : Ui.width(note, 1)) + 12;
            // The note sits right-aligned 3 px under the unshaken field. It is stored so drawMap
            // treats it as a control.
            Box plate = new Box(field.right() - width, field.bottom() + 3, width, 15);
            searchNote = plate;
            DialogArt.plate(extractor, plate.x, plate.y, plate.w, plate.h, Ui.alpha(-670429924, contentAlpha),
                    Ui.alpha(-13748648, contentAlpha));
            if (keys) {
                KeyHint.draw(extractor, note, plate.x + 6, plate.y + 4, Ui.alpha(-7563584, contentAlpha));
            } else {
                Ui.text(extractor, note, plate.x + 6, plate.y + 4, Ui.alpha(-7563584, contentAlpha), 1);
            }
        }
    }

    /** A key name marked for drawing as a keycap. */
    private static Component keycap(String key) {
        return Component.literal(key).withStyle((UnaryOperator<Style>) style -> style.withInsertion("keycap"));
    }

    /** Small triangle pointing up or down, centred in the box. */
    private static void chevron(GuiGraphicsExtractor extractor, Box box, boolean up, int color) {
        int centerX = box.x + box.w / 2;
        // There are four rows. Pointing up, the widths run 1, 3, 5, 7 from top to bottom. Pointing
        // down, the order is reversed.
        int top = box.y + (box.h - 4) / 2;
        for (int row = 0; row < 4; row++) {
            int half = up ? row : 3 - row;
            extractor.fill(centerX - half, top + row, centerX + half + 1, top + row + 1, color);
        }
    }

    private void drawSearchTip(GuiGraphicsExtractor extractor, Ui.View view, Scene scene) {
        boolean interactive = scene.full() <= 0.0F || scene.whole();
        Box field = searchBox(scene, searchRaw);
        // The tip shows only while the field is fully collapsed and no mouse button is held.
        if (interactive && !pressed && !(searchRaw > 0.0F) && field.contains(view.mouseX(), view.mouseY())) {
            Ui.tooltip(extractor, view, Texts.guide("search"), -997272,
                    List.of(Texts.guide("search.tip"), Texts.guide("search.key").withColor(-10690328)), 220);
        }
    }

    private void drawMapButton(GuiGraphicsExtractor extractor, Ui.View view, Scene scene, float alpha) {
        Box button = scene.button();
        boolean hover = (scene.full() <= 0.0F || scene.whole()) && button.contains(view.mouseX(), view.mouseY());
        Ui.layer(extractor);
        Ui.sprite(extractor, hover ? "journal/tab_hover" : "journal/tab", button.x, button.y, button.w, button.h,
                Ui.alpha(-1, alpha));
        Ui.centered(extractor, fullTarget ? "journal/windowed" : "journal/fullscreen", button.x + button.w / 2.0F,
                button.y + button.h / 2.0F, 16, Ui.alpha(hover ? -1 : -4668196, alpha));
    }

    private void drawMapButtonTip(GuiGraphicsExtractor extractor, Ui.View view, Scene scene) {
        if ((scene.full() <= 0.0F || scene.whole()) && !pressed
                && scene.button().contains(view.mouseX(), view.mouseY())) {
            String key = fullTarget ? "map.window" : "map.full";
            Ui.tooltip(extractor, view, Texts.guide(key), -997272,
                    List.of(Texts.guide(key + ".hint"),
                    Texts.guide("map.key", ModKeys.MAP.getTranslatedKeyMessage()).withColor(-10690328)), 220);
        }
    }

    private void drawStripProgress(GuiGraphicsExtractor extractor, Ui.View view, Scene scene, float alpha) {
        Component progress = stripProgress(view);
        // The button is taken from a fully expanded scene so the text lines up with the strip
        // whatever the current expansion.
        Box button = scene(view, 1.0F, scene.slide()).button();
        Box lastChapterTab = stripTab(view, Guide.Chapter.values()[Guide.Chapter.values().length - 1]);
        Box settings = stripSettings(view, scene);
        boolean hover = scene.whole() && settings.contains(view.mouseX(), view.mouseY());
        Ui.sprite(extractor, hover ? "journal/tab_hover" : "journal/tab", settings.x, settings.y, settings.w,
                settings.h, Ui.alpha(-1, alpha));
        extractor.pose().pushMatrix();
        // The pose moves to the gear's centre so the sprite drawn at -8,-8 turns about its middle.
        extractor.pose().translate(settings.x + settings.w / 2.0F, settings.y + settings.h / 2.0F);
        // The gear turns while hovered
        if (hover) {
            // The angle grows by 1/900 per millisecond, so a full turn takes about 5.7 s.
            extractor.pose().rotate(Util.getMillis() / 900.0F);
        }
        Ui.sprite(extractor, "journal/settings_small", -8, -8, 16, 16, Ui.alpha(-1, alpha));
        extractor.pose().popMatrix();
        int right = settings.x - 10;
        // The full text goes in the strip only if it ends 10 px left of the gear and starts at
        // least 12 px right of the last chapter tab.
        if (right - Ui.width(progress, 1) >= lastChapterTab.right() + 12) {
            Ui.textRight(extractor, progress, right, button.y + (button.h - 8) / 2, Ui.alpha(-7563584, alpha), 1);
        } else if (scene.whole()) {
            // No room in the strip: show the short form in the tree's bottom right corner
            Box tree = scene.tree();
            Component shortProgress = progressShort();
            int width = Ui.width(shortProgress, 1) + 16;
            // The backing fill is inset 1 px inside the tab sprite drawn over it.
            extractor.fill(tree.right() - 6 - width + 1, tree.bottom() - 23, tree.right() - 7, tree.bottom() - 7,
                    Ui.alpha(-16118498, alpha));
            Ui.sprite(extractor, "journal/tab", tree.right() - 6 - width, tree.bottom() - 24, width, 18,
                    Ui.alpha(-1, alpha));
            Ui.text(extractor, shortProgress, tree.right() - 6 - width + 8, tree.bottom() - 19,
                    Ui.alpha(-1774849, alpha), 1);
        }
    }

    private void drawDrawer(GuiGraphicsExtractor extractor, Ui.View view, Scene scene, float alpha) {
        Box drawer = scene.drawer();
        Box sheet = scene.sheet();
        Ui.layer(extractor);
        // Soft shadow left of the drawer
        for (int step = 1; step <= 6; step++) {
            // Six columns get fainter away from the drawer. Step 1 has alpha about 0.34 and step 6
            // about 0.06.
            extractor.fill(drawer.x - step, drawer.y, drawer.x - step + 1, drawer.bottom(),
                    Ui.alpha(-16645366, 0.4F * (7 - step) / 7.0F));
        }
        Ui.sprite(extractor, "journal/drawer", drawer.x, drawer.y, drawer.w + 20, drawer.h);
        extractor.fill(sheet.x, sheet.y, sheet.right(), sheet.bottom(), -16118496);
        Ui.sprite(extractor, "journal/inset", sheet.x, sheet.y, sheet.w, sheet.h);
        Ui.layer(extractor);
        // The clip is inset 4 px so the details never draw over the inset border.
        Clip.push(extractor, sheet.x + 4, sheet.y + 4, sheet.right() - 4, sheet.bottom() - 4);
        drawDetails(extractor, view, sheet, alpha);
        Clip.pop(extractor);
        Ui.layer(extractor);
        Box close = scene.close();
        boolean hover = scene.whole() && close.contains(view.mouseX(), view.mouseY());
        // drawDetails has already set the pointed part. Hovering close clears it so close wins.
        // This check must stay after drawDetails.
        if (hover) {
            pointedPart = null;
            pointedBack = false;
        }
        Ui.sprite(extractor, hover ? "journal/tab_hover" : "journal/tab", close.x, close.y, close.w, close.h);
        Ui.centered(extractor, "journal/close", close.x + close.w / 2.0F, close.y + close.h / 2.0F, 12,
                hover ? -997272 : -2564370);
        if (hover && !pressed) {
            Ui.tooltip(extractor, view, Texts.guide("map.close"), -997272, List.of(Texts.guide("map.close.hint")), 220);
        }
    }

    private void drawMap(GuiGraphicsExtractor extractor, Ui.View view, Box box, float open) {
        Progress progress = ClientProgress.get();
        PathLayout layout = layout();
        int size = layout.size();
        GuideNode.State[] states = new GuideNode.State[size];
        float[] xs = new float[size];
        float[] ys = new float[size];
        float[] reveal = new float[size];
        float centerX = box.x + box.w / 2.0F;
        float centerY = box.y + box.h / 2.0F;
        // Nodes are revealed outwards from the centre while the map opens
        float revealRadius = open >= 0.6F ? Float.POSITIVE_INFINITY
                : Ui.easeOut(open / 0.6F) * (box.w + box.h) * 0.75F;
        for (int node = 0; node < size; node++) {
            states[node] = Guide.NODES.get(node).state(progress);
            // Positions are rounded to whole pixels.
            xs[node] = Math.round(screenX(box, layout.x(node)));
            ys[node] = Math.round(screenY(box, layout.y(node)));
            // Hidden nodes are never revealed. Others fade in over 90 px behind the radius. With a
            // radius of 200, a node 155 px from the centre gets 0.5.
            reveal[node] = states[node] == GuideNode.State.HIDDEN ? 0.0F
                    : Mth.clamp((revealRadius - Mth.length(xs[node] - centerX, ys[node] - centerY)) / 90.0F, 0.0F,
                            1.0F);
        }
        int selectedIndex = selected == null ? -1 : layout.index(selected);
        // Node hover is suppressed over the map button, the search field and its note, using the
        // boxes stored when those were drawn.
        boolean overControls = mapButton != null && mapButton.contains(view.mouseX(), view.mouseY())
                || searchField != null && searchField.contains(view.mouseX(), view.mouseY())
                || searchNote != null && searchNote.contains(view.mouseX(), view.mouseY());
        hovered = box.contains(view.mouseX(), view.mouseY()) && !panning && !overControls
                ? nodeAt(box, view.mouseX(), view.mouseY()) : -1;
        float starry = starry();
        float nodeRadius = nodeRadius();
        Clip.push(extractor, box.x, box.y, box.right(), box.bottom());
        int hole = layout.index("body/sagittarius_a");
        float[] holeSide = hole >= 0 ? holeSide(layout, hole) : null;
        if (holeSide != null && reveal[hole] > 0.0F) {
            // holeSide holds the x and y offset and the size in layout units, so each is scaled by
            // zoom.
            float holeX = xs[hole] + holeSide[0] * zoom;
            float holeY = ys[hole] + holeSide[1] * zoom;
            int holeSize = Math.round(holeSide[2] * zoom);
            if (onScreen(box, holeX, holeY, holeSize * 0.6F)) {
                // The frame index is (int)(open × 6) mod 8, so open 1 gives frame 6.
                Ui.centered(extractor, "observatory/black_hole_" + (int) (open * 6.0F) % 8, holeX, holeY, holeSize,
                        Ui.alpha(-1, 0.55F * reveal[hole]));
            }
        }
        Ui.layer(extractor);
        int drawn = 0;
        for (PathLayout.Link link : layout.links()) {
            int from = link.from();
            int to = link.to();
            // A link follows its less revealed end and is skipped if either end is unrevealed.
            float fade = Math.min(reveal[from], reveal[to]);
            if (!(fade <= 0.0F) && crosses(box, xs[from], ys[from], xs[to], ys[to])) {
                // Near links are drawn whole. Far links are drawn as stubs unless one end is
                // selected or hovered.
                if (link.near()) {
                    drawLink(extractor, xs[from], ys[from], xs[to], ys[to], states[to], open, fade, nodeRadius);
                } else if (from != selectedIndex && to != selectedIndex && from != hovered && to != hovered) {
                    drawStub(extractor, xs[from], ys[from], xs[to], ys[to], states[from], fade, nodeRadius);
                } else {
                    drawRemote(extractor, xs[from], ys[from], xs[to], ys[to], states[from], open, fade, nodeRadius);
                }
                drawn++;
                // Start a new layer every 40 lines
                if (drawn % 40 == 0) {
                    Ui.layer(extractor);
                }
            }
        }
        // Trails from shown nodes back past hidden parents to the nearest shown ancestor
        for (int node = 0; node < size; node++) {
            // This walks up primary parents past hidden ones. A negative index ends the walk with
            // no trail.
            int parent = layout.primary(node);
            if (!(reveal[node] <= 0.0F) && parent >= 0 && states[parent] == GuideNode.State.HIDDEN) {
                while (parent >= 0 && states[parent] == GuideNode.State.HIDDEN) {
                    parent = layout.primary(parent);
                }
                if (parent >= 0 && reveal[parent] > 0.0F && crosses(box, xs[parent], ys[parent], xs[node], ys[node])) {
                    drawTrail(extractor, xs[parent], ys[parent], xs[node], ys[node],
                            Math.min(reveal[parent], reveal[node]), nodeRadius);
                    drawn++;
                    if (drawn % 40 == 0) {
                        Ui.layer(extractor);
                    }
                }
            }
        }
        Ui.layer(extractor);
        for (int node = 0; node < size; node++) {
            // The 26 px margin lets nodes partly off the edge still be drawn.
            if (reveal[node] > 0.0F && onScreen(box, xs[node], ys[node], 26.0F)) {
                // Medal and star cross-fade by starry. Both are drawn while it is between 0 and 1.
                if (starry < 1.0F) {
                    drawMedal(extractor, Guide.NODES.get(node), states[node], xs[node], ys[node], node == hovered,
                            node == selectedIndex, open, reveal[node] * (1.0F - starry));
                }
                if (starry > 0.0F) {
                    drawStar(extractor, states[node], xs[node], ys[node], node == hovered, node == selectedIndex, open,
                            reveal[node] * starry);
                }
            }
        }
        Ui.layer(extractor);
        // Labels switch to the star style once starry passes 0.5.
        drawLabels(extractor, box, layout, states, xs, ys, reveal, selectedIndex, starry > 0.5F, nodeRadius);
        if (starry > 0.0F) {
            drawChapterNames(extractor, box, layout, states, xs, ys, starry);
        }
        float veil = Ui.easeInOut(veilRaw);
        // The highlight uses glowing, not found, and is drawn only while the veil is above 0.
        if (veil > 0.0F && glowing != null) {
            drawFound(extractor, box, glowing, states, xs, ys, reveal, selectedIndex, starry, nodeRadius, open, veil);
        }
        Clip.pop(extractor);
        // This comes after the clip is popped, so the hint is not cut to the map box.
        drawHint(extractor, box, open);
    }
}
