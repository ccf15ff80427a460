package me.welbevik.unbound.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.quest.ClientQuests;
import me.welbevik.unbound.client.script.ClientLexicon;
import me.welbevik.unbound.network.QuestLogPayload;
import me.welbevik.unbound.progress.Guide;
import me.welbevik.unbound.progress.GuideNode;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.script.Script;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.item.Item;

import org.jspecify.annotations.Nullable;

/** The guide journal: the path map with its camera, the header tabs and the node card. */
public class JournalScreen extends Screen {

    private enum Tab {
        PATH("path"),
        BODIES("bodies"),
        CONSTELLATIONS("constellations");

        private final String id;

        Tab(String id) {
            this.id = id;
        }
    }

    private record Box(int x, int y, int w, int h) {
        boolean contains(double px, double py) {
            // Half-open: the right and bottom edges belong to the next box.
            return px >= x && py >= y && px < x + w && py < y + h;
        }

        int right() {
            return x + w;
        }

        int bottom() {
            return y + h;
        }
    }

    /** Map zooms; the zoom level picks one of them. */
    private static final float[] ZOOMS = {0.5F, 1.0F, 1.5F};

    /** Camera state, kept across openings of the screen. */
    private static float lastCameraX = Float.NaN;
    private static float lastCameraY = Float.NaN;
    private static int lastZoom = 1;

    private Tab tab = lastTab;

    /** Current camera position, smoothed. */
    private float cameraX = lastCameraX;
    private float cameraY = lastCameraY;
    /** Where it wants to be. */
    private float targetX = lastCameraX;
    private float targetY = lastCameraY;
    /** Selected zoom step and the eased zoom following it. */
    private int zoomLevel = lastZoom;
    /**
     * Starts at the stored zoom step itself, so opening does not ease in.
     */
    private float zoom = ZOOMS[lastZoom];
    /** While zooming, keeps a map point under a screen point. */
    private boolean anchored;
    private float anchorMapX;
    private float anchorMapY;
    private float anchorX;
    private float anchorY;
    private long lastFrame = -1;
    private boolean panning;
    /** Recipe pages, in the order they were opened. */
    private final List<Item> recipeTrail = new ArrayList<>();
    private GuideRecipes.@Nullable Part pointedPart;
    private boolean pointedBack;
    /** The node under the cursor, or the one just selected. */
    private @Nullable String aimed;
    /** The card's scroll, current and target. */
    private float detailsScroll;
    private float detailsTarget;
    private @Nullable String selected;
    /** When the card opened, for its pop-in. */
    private long selectedAt;
    /** Targets for the full-page and drawer animations. */
    private boolean fullTarget = lastFull && lastTab == Tab.PATH;
    private boolean drawerTarget;
    /** Until then the camera is only clamped while panning. */
    private long settleUntil;
    private @Nullable Box questLink;
    private @Nullable Box spectraLink;

    /** One layout frame: how far the full page and the drawer are out, and where each part sits. */
    private record Scene(float full, float slide, Box panel, Box content, Box tree, Box bar, Box button, Box drawer,
            Box sheet, Box close) {
        boolean whole() {
            // At 1 or more the full page is completely out.
            return full >= 1;
        }
    }

    /** Eases zoom and camera toward their targets and keeps both within the layout. */
    private void moveCamera(Box panel) {
        long now = Util.getMillis();
        // The first frame gets dt 0, so nothing jumps on opening. Longer gaps count as 0.1 s, so a
        // stall cannot overshoot.
        float dt = lastFrame < 0 ? 0 : Math.min(0.1F, (now - lastFrame) / 1000.0F);
        lastFrame = now;
        // Frame-rate independent easing, closing a fixed share of the gap per second. At 60 fps,
        // dt is about 0.0167 and ease about 0.18.
        float ease = 1 - (float) Math.exp(-dt * 12);
        float zoomTo = ZOOMS[zoomLevel];
        // Snaps once within 0.002 of the target, because the easing alone never reaches it exactly
        // and the anchor would then never release.
        zoom = Math.abs(zoomTo - zoom) < 0.002F ? zoomTo : Mth.lerp(ease, zoom, zoomTo);
        if (anchored) {
            // Solves screen = centre + (map - camera) * zoom for the camera, so the anchored map
            // point stays under the anchored screen point while the zoom eases. At zoom 1.5, a
            // point 30 px right of centre gives camera = anchorMapX - 20.
            cameraX = anchorMapX - (anchorX - (panel.x + panel.w / 2.0F)) / zoom;
            cameraY = anchorMapY - (anchorY - (panel.y + panel.h / 2.0F)) / zoom;
            // Anchoring ends only when the zoom equals its target exactly, which the snap above
            // guarantees within a few frames.
            anchored = zoom != zoomTo;
        } else if (!panning) {
            cameraX = Mth.lerp(ease, cameraX, targetX);
            cameraY = Mth.lerp(ease, cameraY, targetY);
        }
        // Until settleUntil passes, a camera that is not being dragged may sit outside the bounds
        // while it eases.
        if (panning || now >= settleUntil) {
            float[] bounds = bound(cameraX, cameraY, panel, zoom);
            cameraX = bounds[0];
            cameraY = bounds[1];
        }
        // The target is bounded against the map box of the layout the animations settle into.
        Scene frame = scene(Ui.view(0, 0), fullTarget ? 1 : 0, drawerTarget ? 1 : 0);
        // Converts the offset between the settled tree box's centre and the current panel's centre
        // into map units. The target is shifted by it, bounded, then shifted back. A centre 100 px
        // to the right at zoom 0.5 shifts by 200.
        float shiftX = (frame.tree().x + frame.tree().w / 2.0F - panel.x - panel.w / 2.0F) / zoomTo;
        float shiftY = (frame.tree().y + frame.tree().h / 2.0F - panel.y - panel.h / 2.0F) / zoomTo;
        float[] bounds = bound(targetX + shiftX, targetY + shiftY, frame.tree(), zoomTo);
        targetX = bounds[0] - shiftX;
        targetY = bounds[1] - shiftY;
        // Stored as the target, not the eased position, so reopening lands where the camera was
        // heading.
        lastCameraX = targetX;
        lastCameraY = targetY;
        lastZoom = zoomLevel;
    }

    /**
     * Keeps the camera where the visible layout stays within reach, margins
     * included. Where the view is larger than the layout, the camera is moved
     * only by the shortest way that brings a node back into the view.
     */
    private static float[] bound(float x, float y, Box panel, float zoom) {
        Progress progress = ClientProgress.get();
        PathLayout layout = layout();
        // Screen margins are fixed in pixels, so in map units they grow as the zoom drops. 56 px
        // is 112 units at zoom 0.5.
        float margin = 56.0F / zoom;
        float reach = edgeX() / zoom;
        float halfX = panel.w / 2.0F / zoom;
        float halfY = panel.h / 2.0F / zoom;
        float minX = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        for (int i = 0; i < Guide.NODES.size(); i++) {
            // Hidden nodes never count towards the bounds.
            if (Guide.NODES.get(i).state(progress) != GuideNode.State.HIDDEN) {
                minX = Math.min(minX, layout.x(i));
                maxX = Math.max(maxX, layout.x(i));
                minY = Math.min(minY, layout.y(i));
                maxY = Math.max(maxY, layout.y(i));
            }
        }
        // Without visible nodes there is nothing to bound against, so the camera is returned as
        // given.
        if (minX > maxX) { // no visible node
            return new float[] {x, y};
        }
        // Horizontally the reach from edgeX replaces the margin. When the view is wider than
        // layout plus reach, within centres the camera.
        x = within(x, minX - reach + halfX, maxX + reach - halfX);
        y = within(y, minY - margin + halfY, maxY + margin - halfY);
        // How far a node may lie from the camera on each axis and still be in view. Zero when the
        // layout spans the view.
        float slipX = Math.max(0, halfX - reach);
        float slipY = Math.max(0, halfY - margin);
        float dx = 0;
        float dy = 0;
        float best = Float.MAX_VALUE;
        for (int i = 0; i < Guide.NODES.size(); i++) {
            if (Guide.NODES.get(i).state(progress) == GuideNode.State.HIDDEN) {
                continue;
            }
            float nx = layout.x(i) - x;
            float ny = layout.y(i) - y;
            // Only the part of the offset beyond the slip distance has to be moved. Nodes already
            // inside it need no move.
            float moveX = Math.signum(nx) * Math.max(0, Math.abs(nx) - slipX);
            float moveY = Math.signum(ny) * Math.max(0, Math.abs(ny) - slipY);
            float total = moveX * moveX + moveY * moveY;
            // Picks the node needing the shortest move. If any visible node is already in view,
            // the move is zero and the camera stays.
            if (total < best) {
                best = total;
                dx = moveX;
                dy = moveY;
            }
        }
        return new float[] {x + dx, y + dy};
    }

    /** Clamped into the range; the middle of it when the range is empty. */
    private static float within(float value, float min, float max) {
        // An empty range means the view is larger than what it bounds. Centring avoids Mth.clamp
        // with min above max.
        return min <= max ? Mth.clamp(value, min, max) : (min + max) / 2;
    }

    /** Selects a node and resets the card's scroll and the recipe trail. */
    private void select(@Nullable String id) {
        // Selecting also makes the node the aimed one, so the highlight follows the selection.
        selected = id;
        aimed = id;
        selectedAt = Util.getMillis();
        detailsTarget = 0;
        detailsScroll = 0;
        recipeTrail.clear();
    }

    /** 1 right after selecting, easing to 0. */
    private float selectionPop() {
        // Over 250 ms from the moment of selection.
        return 1 - Ui.easeOut((Util.getMillis() - selectedAt) / 250.0F);
    }

    /**
     * Where a chapter opens: its first available node, else a done node, else a
     * locked one; among those, entries without a parent in the chapter first.
     */
    private static @Nullable String chapterStart(Guide.Chapter chapter) {
        Progress progress = ClientProgress.get();
        // Slots by priority: 0 done without a parent in the chapter, 1 done with one, 2 locked
        // without, 3 locked with. Each slot keeps the first node found in chapter order.
        String[] pick = new String[4];
        for (GuideNode node : chapter.nodes()) {
            GuideNode.State state = node.state(progress);
            // An available node wins at once, before any done or locked node is considered.
            if (state == GuideNode.State.AVAILABLE) {
                return node.id();
            }
            // Hidden nodes, and any state other than these three, are never picked.
            if (state != GuideNode.State.DONE && state != GuideNode.State.LOCKED) {
                continue;
            }
            boolean rooted = false; // some parent lies in this chapter
            for (String parent : node.parents()) {
                GuideNode parentNode = Guide.node(parent);
                // Parents that Guide.node does not return count as outside the chapter.
                rooted |= parentNode != null && parentNode.chapter() == chapter;
            }
            int line = state == GuideNode.State.DONE ? 0 : 2;
            line += rooted ? 1 : 0;
            if (pick[line] == null) {
                pick[line] = node.id();
            }
        }
        for (String id : pick) {
            if (id != null) {
                return id;
            }
        }
        // Only when the chapter has no available, done or locked node.
        return null;
    }

    /** The first available node, else the last done one, else the journal. */
    private static String firstOpen(Progress progress) {
        // The fallback when nothing is available and nothing is done.
        String frontier = "journal";
        for (GuideNode node : Guide.NODES) {
            GuideNode.State state = node.state(progress);
            if (state == GuideNode.State.AVAILABLE) {
                return node.id();
            }
            if (state == GuideNode.State.DONE) {
                // Later done nodes overwrite earlier ones, so this ends on the last done node in
                // Guide.NODES order.
                frontier = node.id();
            }
        }
        return frontier;
    }

    private void drawHeader(GuiGraphicsExtractor graphics, Ui.View view, Box panel) {
        for (Tab candidate : Tab.values()) {
            Box box = tabBox(panel, candidate);
            boolean hovered = box.contains(view.mouseX(), view.mouseY());
            String sprite = candidate == this.tab ? "journal/tab_selected"
                : hovered ? "journal/tab_hover"
                : "journal/tab";
            Ui.sprite(graphics, sprite, box.x, box.y, box.w, box.h);
            Ui.sprite(graphics, "journal/tab_icon/" + candidate.id, box.x + 8, box.y + 5, 24, 24);
            int color = candidate == this.tab ? 0xFFF0C868 : hovered ? 0xFFE4EAFF : 0xFF8C96C0;
            Ui.text(graphics, Texts.guide("tab." + candidate.id), box.x + 38, box.y + 9, color, 2);
        }
        drawQuestTab(graphics, view, panel);
        drawLexiconTab(graphics, view, panel);
        drawAnomalyTab(graphics, view, panel);
        drawSpectraTab(graphics, view, panel);
        Progress progress = ClientProgress.get();
        // Counts the guide nodes whose id the progress holds.
        long done = Guide.NODES.stream().filter(n -> progress.has(n.id())).count();
        // right-aligned, left of the settings button
        Ui.textRight(graphics, title, panel.right() - 34, panel.y + 20, 0xFFF0C868, 2);
        Ui.textRight(graphics, Texts.guide("progress", done, Guide.NODES.size()), panel.right() - 34, panel.y + 42, 0xFF8C96C0, 1);
        drawSettingsButton(graphics, view, settingsButton(panel));
    }

    private Box stripSettings(Ui.View view, Scene frame) {
        Box button = scene(view, 1, frame.slide()).button();
        // A 20 px square 4 px left of the button, as laid out with the page fully out.
        return new Box(button.x - 4 - 20, button.y, 20, 20);
    }

    /** Where the settings cogwheel stands, at the header's right end. */
    private static Box settingsButton(Box panel) {
        return new Box(panel.right() - 28, panel.y + 19, 18, 18);
    }

    /** The settings cogwheel; it turns while hovered. */
    private void drawSettingsButton(GuiGraphicsExtractor graphics, Ui.View view, Box bounds) {
        boolean hovered = bounds.contains(view.mouseX(), view.mouseY());
        Ui.sprite(graphics, hovered ? "journal/tab_hover" : "journal/tab", bounds.x, bounds.y, bounds.w, bounds.h);
        graphics.pose().pushMatrix();
        // Rotation turns around the origin, so the origin is moved to the button's centre and the
        // sprite is drawn at -8, -8.
        graphics.pose().translate(bounds.x + bounds.w / 2.0F, bounds.y + bounds.h / 2.0F);
        if (hovered) {
            graphics.pose().rotate(Util.getMillis() / 900.0F);
        }
        Ui.sprite(graphics, "journal/settings_small", -8, -8, 16, 16);
        graphics.pose().popMatrix();
    }

    private void drawSettingsTip(GuiGraphicsExtractor graphics, Ui.View view, Box bounds) {
        if (bounds.contains(view.mouseX(), view.mouseY())) {
            Ui.tooltip(graphics, view, Component.translatable("gui.unbound.settings.title"),
                0xFFF0C868, List.of(Component.translatable("gui.unbound.settings.journal.level",
                    SettingsScreen.levelName(Quality.level()))), 240);
        }
    }

    /** Width of the title and the progress line at the header's right. */
    private int headerWidth() {
        int total = Guide.NODES.size();
        // Measured with total/total, the widest the progress line gets, so the tab layout does not
        // shift as progress grows.
        return Math.max(Ui.width(title, 2), Ui.width(Texts.guide("progress", total, total), 1));
    }

    /** Full width when there is room, an icon only when narrower, none when even that does not fit. */
    private @Nullable Box questTab(Box panel) {
        // Extra tabs start after the three main tabs, which take 156 px each from a 30 px inset.
        int end = panel.x + 30 + Tab.values().length * 156;
        int before = panel.right() - 34 - headerWidth();
        int wide = 24 + 14 + Ui.width(Component.translatable("gui.unbound.quests.journal"), 2) + 12;
        before -= 40; // the settings button
        before -= AnomalyCodexScreen.visible() ? 40 : 0;
        // Full width needs a 12 px gap before the reserved right side and an icon-only tab a 4 px
        // gap. Otherwise null. With a 60 px label, the full tab is 24 + 14 + 60 + 12 = 110 px.
        int width = before - 12 - end >= wide ? wide
            : before - 4 - end >= 34 ? 34 : 0;
        return width == 0 ? null : new Box(end, panel.y + 20, width, 34);
    }

    private @Nullable Box lexiconTab(Box panel) {
        // The lexicon tab follows the quest tab, so it is hidden whenever that one is.
        Box quests = questTab(panel);
        if (quests == null) {
            return null;
        }
        int end = quests.x + quests.w + 6;
        int before = panel.right() - 34 - headerWidth() - (AnomalyCodexScreen.visible() ? 40 : 0);
        int wide = 24 + 14 + Ui.width(ScriptArt.text("lexicon"), 2) + 12;
        int width = before - 12 - end >= wide ? wide
            : before - 4 - end >= 34 ? 34 : 0;
        return width == 0 ? null : new Box(end, panel.y + 20, width, 34);
    }

    /** Only while the anomaly codex is visible. */
    private @Nullable Box anomalyTab(Box panel) {
        if (!AnomalyCodexScreen.visible()) {
            return null;
        }
        Box lexicon = lexiconTab(panel);
        if (lexicon == null) {
            return null;
        }
        int end = lexicon.x + lexicon.w + 6;
        int before = panel.right() - 34 - headerWidth();
        int wide = 24 + 14 + Ui.width(AnomalyCodexScreen.tabTitle(), 2) + 12;
        int width = before - 12 - end >= wide ? wide
            : before - 4 - end >= 34 ? 34 : 0;
        return width == 0 ? null : new Box(end, panel.y + 20, width, 34);
    }

    /** Only while the spectrum screen is visible. */
    private @Nullable Box spectraTab(Box panel) {
        if (!SpectrumScreen.visible()) {
            return null;
        }
        // The spectrum tab follows the anomaly tab while the codex is visible, else the lexicon
        // tab, and is hidden when that predecessor is.
        Box before = AnomalyCodexScreen.visible() ? anomalyTab(panel) : lexiconTab(panel);
        if (before == null) {
            return null;
        }
        int end = before.x + before.w + 6;
        int room = panel.right() - 34 - headerWidth();
        int wide = 24 + 14 + Ui.width(SpectrumScreen.tabTitle(), 2) + 12;
        int width = room - 12 - end >= wide ? wide
            : room - 4 - end >= 34 ? 34 : 0;
        return width == 0 ? null : new Box(end, panel.y + 20, width, 34);
    }

    private void drawSpectraTab(GuiGraphicsExtractor graphics, Ui.View view, Box panel) {
        Box box = spectraTab(panel);
        if (box == null) {
            return;
        }
        boolean hovered = box.contains(view.mouseX(), view.mouseY());
        Ui.sprite(graphics, hovered ? "journal/tab_hover" : "journal/tab", box.x, box.y, box.w, box.h);
        // A compact tab is 34 px wide, so the icon is centred in it. A wide tab puts it beside the
        // label.
        SpectrumScreen.tabIcon(graphics, box.w > 34 ? box.x + 20 : box.x + box.w / 2, box.y + box.h / 2);
        if (box.w > 34) {
            Ui.text(graphics, SpectrumScreen.tabTitle(), box.x + 38, box.y + 9, hovered ? 0xFFE4EAFF : 0xFF8C96C0, 2);
        }
    }

    private void drawSpectraTabTip(GuiGraphicsExtractor graphics, Ui.View view, Box panel) {
        Box box = spectraTab(panel);
        if (box != null && box.contains(view.mouseX(), view.mouseY())) {
            Ui.tooltip(graphics, view, SpectrumScreen.tabTitle(), 0xFFF0C868,
                List.of(SpectrumScreen.tabTip()), 260);
        }
    }

    private void drawAnomalyTab(GuiGraphicsExtractor graphics, Ui.View view, Box panel) {
        Box box = anomalyTab(panel);
        if (box == null) {
            return;
        }
        boolean hovered = box.contains(view.mouseX(), view.mouseY());
        Ui.sprite(graphics, hovered ? "journal/tab_hover" : "journal/tab", box.x, box.y, box.w, box.h);
        AnomalyCodexScreen.tabIcon(graphics, box.w > 34 ? box.x + 20 : box.x + box.w / 2.0F, box.y + box.h / 2.0F, 1.0F);
        if (box.w > 34) {
            Ui.text(graphics, AnomalyCodexScreen.tabTitle(), box.x + 38, box.y + 9, hovered ? 0xFFE4EAFF : 0xFF8C96C0, 2);
        }
    }

    private void drawAnomalyTabTip(GuiGraphicsExtractor graphics, Ui.View view, Box panel) {
        Box box = anomalyTab(panel);
        if (box != null && box.contains(view.mouseX(), view.mouseY())) {
            Ui.tooltip(graphics, view, Component.translatable("anomaly.unbound.codex.title"), 0xFFF0C868,
                List.of(Component.translatable("anomaly.unbound.codex.tab_tip")), 260);
        }
    }

    private void drawLexiconTab(GuiGraphicsExtractor graphics, Ui.View view, Box panel) {
        Box box = lexiconTab(panel);
        if (box == null) {
            return;
        }
        boolean hovered = box.contains(view.mouseX(), view.mouseY());
        Ui.sprite(graphics, hovered ? "journal/tab_hover" : "journal/tab", box.x, box.y, box.w, box.h);
        Ui.sprite(graphics, "script/tab", box.w > 34 ? box.x + 8 : box.x + (box.w - 24) / 2, box.y + 5, 24, 24);
        if (box.w > 34) {
            Ui.text(graphics, ScriptArt.text("lexicon"), box.x + 38, box.y + 9, hovered ? 0xFFE4EAFF : 0xFF8C96C0, 2);
        }
    }

    private void drawLexiconTabTip(GuiGraphicsExtractor graphics, Ui.View view, Box panel) {
        Box box = lexiconTab(panel);
        if (box != null && box.contains(view.mouseX(), view.mouseY())) {
            Ui.tooltip(graphics, view, ScriptArt.text("lexicon.title"), 0xFFF0C868,
                List.of(ScriptArt.text("lexicon.signs", ClientLexicon.metGlyphs().size(),
                    ClientLexicon.known().size(), Script.glyphs().size())), 260);
        }
    }

    private void drawQuestTab(GuiGraphicsExtractor graphics, Ui.View view, Box panel) {
        Box box = questTab(panel);
        if (box == null) {
            return;
        }
        boolean hovered = box.contains(view.mouseX(), view.mouseY());
        Ui.sprite(graphics, hovered ? "journal/tab_hover" : "journal/tab", box.x, box.y, box.w, box.h);
        Ui.sprite(graphics, "journal/icon/quests", box.w > 34 ? box.x + 8 : box.x + (box.w - 24) / 2, box.y + 5, 24, 24);
        if (box.w > 34) {
            Ui.text(graphics, Component.translatable("gui.unbound.quests.journal"), box.x + 38, box.y + 9,
                hovered ? 0xFFE4EAFF : 0xFF8C96C0, 2);
        }
        // pulsing badge while a quest is ready
        if (ClientQuests.log().stream().anyMatch(QuestLogPayload.Entry::ready)) {
            // Alpha pulses between 0.5 and 1.0, a full cycle taking 2π × 260 ms, about 1.6 s.
            float flick = 0.75F + 0.25F * Mth.sin(Util.getMillis() / 260.0F);
            Ui.sprite(graphics, "quest/badge", box.x + 26, box.y + 3, 7, 7, Ui.alpha(0xFFFFFFFF, flick));
        }
    }

    private void drawQuestTabTip(GuiGraphicsExtractor graphics, Ui.View view, Box panel) {
        Box box = questTab(panel);
        if (box != null && box.contains(view.mouseX(), view.mouseY())) {
            List<QuestLogPayload.Entry> quests = ClientQuests.log();
            long ready = quests.stream().filter(QuestLogPayload.Entry::ready).count();
            Component counts = quests.isEmpty() ? Component.translatable("gui.unbound.quests.button.none")
                : Component.translatable("gui.unbound.quests.button.counts", quests.size(), ready);
            Ui.tooltip(graphics, view, Component.translatable("gui.unbound.quests.button",
                ModKeys.QUESTS.getTranslatedKeyMessage()), 0xFFF0C868, List.of(counts), 240);
        }
    }

    private static final Set<String> SPECTRAL_NODES = Set.of("spectral_lab", "spectrum", "spectrograph", "helium",
        "life_signs", "ore_scanner", "unknown_sample", "weak_spot", "handbook_complete");
    private static @Nullable PathLayout holeLayout;
    private static float @Nullable [] holeShift;
    private static final int SLOT = 36;

    /** A centered link to the spectrum screen; returns the y below it. */
    private int drawSpectraLink(GuiGraphicsExtractor graphics, Ui.View view, Box panel, int top, int maxWidth) {
        Component label = SpectrumScreen.linkTitle();
        int width = Math.min(maxWidth, 40 + Ui.width(label, 1) + 14);
        Box link = new Box(panel.x + (panel.w - width) / 2, top, width, 26);
        // The cursor must also be inside the panel, so a link scrolled past the panel's edge does
        // not light up.
        boolean hovered = link.contains(view.mouseX(), view.mouseY()) && panel.contains(view.mouseX(), view.mouseY());
        Ui.sprite(graphics, hovered ? "journal/tab_hover" : "journal/tab", link.x, link.y, link.w, link.h);
        SpectrumScreen.tabIcon(graphics, link.x + 19, link.y + link.h / 2);
        Ui.text(graphics, label, link.x + 36, link.y + 9, hovered ? 0xFFF0C868 : 0xFFE4EAFF, 1);
        // Replaced on every draw, so it holds the box from the latest frame.
        spectraLink = link;
        return top + link.h + 12;
    }

    /** A centered link to the quest log, with its key; returns the y below it. */
    private int drawQuestLink(GuiGraphicsExtractor graphics, Ui.View view, Box panel, int column, int top,
                              int maxWidth) {
        MutableComponent label = Component.translatable("gui.unbound.quests.journal.open").copy()
            .append(Component.literal("  " + ModKeys.QUESTS.getTranslatedKeyMessage().getString())
                .withColor(0xFF5A6390));
        int width = Math.min(maxWidth, 32 + Ui.width(label, 1) + 14);
        Box link = new Box(panel.x + (panel.w - width) / 2, top, width, 26);
        boolean hovered = link.contains(view.mouseX(), view.mouseY()) && panel.contains(view.mouseX(), view.mouseY());
        Ui.sprite(graphics, hovered ? "journal/tab_hover" : "journal/tab", link.x, link.y, link.w, link.h);
        Ui.sprite(graphics, "journal/icon_small/quests", link.x + 6, link.y + 5, 16, 16);
        Ui.text(graphics, label, link.x + 28, link.y + 9, hovered ? 0xFFF0C868 : 0xFFE4EAFF, 1);
        // Replaced on every draw, so it holds the box from the latest frame.
        questLink = link;
        return top + link.h + 12;
    }
}
