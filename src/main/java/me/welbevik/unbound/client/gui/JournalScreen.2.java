package me.welbevik.unbound.client.gui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.progress.Guide;
import me.welbevik.unbound.progress.GuideNode;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

public class JournalScreen extends Screen {

    private enum Tab { PATH("path"), BODIES("bodies"), CONSTELLATIONS("constellations"); private final String id; Tab(String id) { this.id = id; } }

    private record Box(int x, int y, int w, int h) {
        /**
         * The box is half-open: right() and bottom() lie just outside it.
         */
        boolean contains(double mx, double my) { return mx >= x && my >= y && mx < x + w && my < y + h; }
        int right() { return x + w; } int bottom() { return y + h; }
    }

    private static String lastGoal = "";
    private static @Nullable PathLayout layout;
    private static @Nullable String layoutLanguage;
    private static @Nullable Language layoutStrings;

    private final Starfield stars = new Starfield(7321L, 900.0f, 520.0f, 9.0f, 5);
    private final long openedAt = Util.getMillis();
    private Tab tab = lastTab;
    private float cameraX = lastCameraX, cameraY = lastCameraY, targetX = lastCameraX, targetY = lastCameraY;
    private float zoom = ZOOMS[lastZoom];
    private boolean anchored;
    private float flingX, flingY;
    private int hovered = -1;
    private Guide.@Nullable Chapter picked;
    private @Nullable String aimed;
    private final Set<Integer> labelled = new HashSet<>();
    private @Nullable String selected;
    /**
     * -1 matches no revision, so the first refresh always checks the selection.
     */
    private int seenRevision = -1;
    private boolean drawerTarget;
    private @Nullable Box mapButton;

    /** The search: the typed query and the matches found for it. */
    private String query = "";
    private boolean typing;
    private float searchRaw, veilRaw;
    private long searchAnimatedAt = -1L;
    private JournalSearch.@Nullable Result found;
    private JournalSearch.@Nullable Result glowing;
    private int foundRevision = -1;
    /**
     * -1 means no current match.
     */
    private int current = -1;
    private long currentAt;
    /**
     * -1 means no jump is pending; the same holds for missAt and searchAnimatedAt.
     */
    private long seekAt = -1L;
    private long missAt = -1L;
    private @Nullable Box searchField, searchNote;

    private @Nullable Box questLink;
    private @Nullable Box spectraLink;

    private record Scene(float full, float slide, Box panel, Box content, Box tree, Box bar, Box button, Box drawer, Box sheet, Box close) {
        /**
         * Fullscreen counts as whole only once the transition has fully finished.
         */
        boolean whole() { return full >= 1.0f; }
    }

    private GuideRecipes.@Nullable Part pointedPart;
    private boolean pointedBack;

    /** Moves to the next or previous match, or signals a miss when nothing is found. */
    private void step(int step) {
        if (!anyFound()) {
            if (!query.isBlank()) { missAt = Util.getMillis(); Ui.play(ModSounds.of("act.journal.search.none"), 0.6f, 0.3f); }
            return;
        }
        int[] all = found.nodes();
        int at = found.indexOf(current);
        // When the current stage is not among the matches, stepping forward starts at the first
        // match and stepping back at the last. Otherwise floorMod wraps both ways: at index 0 of 5
        // matches, a step of -1 gives 4.
        int next = at < 0 ? (step > 0 ? 0 : all.length - 1) : Math.floorMod(at + step, all.length);
        goTo(all[next], true);
    }

    private void goTo(int index, boolean animates) {
        current = index;
        currentAt = Util.getMillis();
        seekAt = -1L;
        String id = Guide.NODES.get(index).id();
        if (!id.equals(selected)) select(id);
        lookAt(id, false);
        if (drawerTarget) openDrawer();
        if (animates) {
            Ui.play(ModSounds.of("act.journal.goto"), 1.5f, 0.45f);
            Ui.play(ModSounds.layer(SoundEvents.BOOK_PAGE_TURN), 1.4f, 0.25f);
        }
    }

    private void animateSearch() {
        long now = Util.getMillis();
        // The frame time is capped at 0.1 s so a stall does not snap the animation, and it is 0 on
        // the first frame. The third argument of approach is the frame's share of the fade time: a
        // 16 ms frame gives 0.016 / 0.18 ≈ 0.089 for the box.
        float dt = searchAnimatedAt < 0 ? 0.0f : Math.min(0.1f, (now - searchAnimatedAt) / 1000.0f);
        searchAnimatedAt = now;
        boolean searching = searching();
        // Matches are recomputed when progress changes while searching, so newly revealed stages
        // join the results.
        if (searching && !query.isBlank() && foundRevision != ClientProgress.revision()) research(false);
        searchRaw = approach(searchRaw, searching ? 1.0f : 0.0f, dt / 0.18f);
        veilRaw = approach(veilRaw, searching && anyFound() ? 1.0f : 0.0f, dt / 0.30f);
        // The glowing result is kept until the veil has faded out, so the fade still has matches
        // to draw.
        if (veilRaw <= 0.0f && !anyFound()) glowing = null;
        // search() sets seekAt to the current time, so the jump to the current match lands on the
        // next frame, after the query has been applied. It goes through goTo without sound, and
        // goTo clears seekAt so it fires once.
        if (seekAt >= 0 && now >= seekAt) {
            seekAt = -1L;
            if (current >= 0 && anyFound()) goTo(current, false);
        }
    }

    private Component searchCount() {
        if (found == null) return Component.empty();
        int count = found.nodes().length;
        if (count == 0) return Texts.guide("search.none");
        int at = found.indexOf(current);
        // The position is shown counted from 1; when the current stage is not a match, only the
        // total is shown.
        return at >= 0 ? Texts.guide("search.count", at + 1, count) : Texts.guide("search.total", count);
    }

    private static String dropWord(String text) {
        String trimmed = text.stripTrailing();
        int space = trimmed.lastIndexOf(' ');
        // Drops the last word but keeps the space before it: "stars and " gives "stars ", a single
        // word gives "".
        return space < 0 ? "" : trimmed.substring(0, space + 1);
    }

    public void search(String query) {
        // The search counts as typing only while the query has text.
        typing = !query.isEmpty();
        if (tab != Tab.PATH && typing) focusSearch();
        setQuery(query);
        // A pending jump is set only when the query has matches.
        if (anyFound()) seekAt = Util.getMillis();
    }

    public void searchStep(int step) { step(step); }

    /** The whole state of the search in words: how the panel stands, what the query finds and what is open in it. */
    public String describeSearch() {
        StringBuilder out = new StringBuilder("query '").append(query)
                .append("' typing ").append(typing)
                .append(" open ").append(String.format(Locale.ROOT, "%.2f", searchRaw))
                .append(" veil ").append(String.format(Locale.ROOT, "%.2f", veilRaw));
        if (found == null) return out.append(" found -").toString();
        out.append(" found ").append(found.nodes().length)
                .append(" hidden ").append(found.hidden())
                .append(" count '").append(searchCount().getString()).append('\'')
                .append(" current ").append(current < 0 ? "-" : Guide.NODES.get(current).id())
                .append(" exact ").append(found.exact() < 0 ? "-" : Guide.NODES.get(found.exact()).id())
                .append(" selected ").append(selected)
                .append(" chapters");
        for (Guide.Chapter chapter : Guide.Chapter.values()) {
            if (found.in(chapter) > 0) out.append(' ').append(chapter.id()).append('=').append(found.in(chapter));
        }
        out.append(" nodes");
        for (int match : found.nodes()) out.append(' ').append(Guide.NODES.get(match).id());
        return out.toString();
    }

    /** Selects the start of a chapter and centres the camera on it. */
    public void showChapter(Guide.Chapter chapter) {
        select(chapterStart(chapter));
        float[] spot = chapterSpot(chapter);
        lookAt(spot[0], spot[1], true);
        picked = chapter;
    }

    /** Selects a stage, centres the camera on it and opens the drawer. */
    public void showNode(String id) {
        if (Guide.node(id) == null) return;
        select(id);
        lookAt(id, true);
        openDrawer();
    }


    public String describeMap() {
        Scene scene = scene(Ui.view(0, 0));
        Box tree = scene.tree();
        Progress progress = ClientProgress.get();
        List<String> unlabelled = new ArrayList<>();
        int nodes = 0;
        for (int i = 0; i < Guide.NODES.size(); i++) {
            if (Guide.NODES.get(i).state(progress) == GuideNode.State.HIDDEN) continue;
            if (Guide.NODES.get(i).state(progress) == GuideNode.State.LOCKED) continue;
            // Counts only stages that are neither hidden nor locked and whose centre lies inside
            // the tree; of these, those not in labelled are listed as unlabelled.
            if (!tree.contains(screenX(tree, layout().x(i)), screenY(tree, layout().y(i)))) continue;
            nodes++;
            if (!labelled.contains(i)) unlabelled.add(Guide.NODES.get(i).id());
        }
        return String.format(Locale.ROOT, "camera %.1f %.1f target %.1f %.1f zoom %.2f view %s selected %s hovered %s labels %d/%d mode %s drawer %s tree %d,%d %dx%d%s layout (%s): %s",
                cameraX, cameraY, targetX, targetY, zoom, chapterShown(tree).id(), selected,
                hovered < 0 ? "-" : Guide.NODES.get(hovered).id(),
                nodes - unlabelled.size(), nodes,
                scene.whole() ? "full" : scene.full() <= 0.0f ? "window" : String.format(Locale.ROOT, "%.2f", scene.full()),
                scene.slide() >= 1.0f ? "open" : scene.slide() <= 0.0f ? "closed" : String.format(Locale.ROOT, "%.2f", scene.slide()),
                tree.x, tree.y, tree.w, tree.h,
                unlabelled.isEmpty() ? "" : " unlabelled " + String.join(",", unlabelled),
                layoutLanguage, layout().report());
    }

    /** Screen position of a control by its logical name, or of a stage of the path by its id. */
    public float @Nullable [] spotOf(String name, String arg) {
        Ui.View view = Ui.view(0, 0);
        Scene scene = scene(view);
        if (name.equals("fullscreen") || name.equals("close") || name.equals("drawer")) {
            Box box = switch (name) {
                case "fullscreen" -> tab == Tab.PATH ? scene.button() : null;
                case "close" -> scene.whole() && scene.slide() > 0 ? scene.close() : null;
                default -> scene.whole() && scene.slide() > 0 ? scene.sheet() : null;
            };
            // The centre of the box is returned; a control that is not shown in the current mode
            // gives null.
            return box == null ? null : new float[] {box.x + box.w / 2.0f, box.y + box.h / 2.0f};
        }
        if (name.startsWith("search")) {
            if (tab != Tab.PATH) return null;
            Box field = searchBox(scene, searchRaw);
            Box box = switch (name) {
                case "searchclear" -> searchClear(field);
                case "searchprev" -> searchPrev(field);
                case "searchnext" -> searchNext(field);
                default -> field;
            };
            return new float[] {box.x + box.w / 2.0f, box.y + box.h / 2.0f};
        }
        if (name.equals("quests") || name.equals("questlink")) {
            Box box = name.equals("quests") ? questTab(panel(view)) : questLink;
            return box == null ? null : new float[] {box.x + box.w / 2.0f, box.y + box.h / 2.0f};
        }
        if (name.equals("anomalies")) {
            Box box = scene.full() > 0.0f ? null : anomalyTab(panel(view));
            return box == null ? null : new float[] {box.x + box.w / 2.0f, box.y + box.h / 2.0f};
        }
        if (name.equals("spectra") || name.equals("spectralink")) {
            Box box = name.equals("spectralink") ? spectraLink : scene.full() > 0.0f ? null : spectraTab(panel(view));
            return box == null ? null : new float[] {box.x + box.w / 2.0f, box.y + box.h / 2.0f};
        }
        if (name.equals("lexicon")) {
            Box box = scene.full() > 0.0f ? null : lexiconTab(panel(view));
            return box == null ? null : new float[] {box.x + box.w / 2.0f, box.y + box.h / 2.0f};
        }
        if (name.equals("settings")) {
            Box box = scene.whole() ? stripSettings(view, scene)
                    : scene.full() > 0.0f ? null : settingsButton(panel(view));
            return box == null ? null : new float[] {box.x + box.w / 2.0f, box.y + box.h / 2.0f};
        }
        if (name.equals("chapter")) {
            // The argument is upper-cased to match the enum name; an unknown name makes valueOf
            // throw IllegalArgumentException.
            Box box = chapterTab(view, scene, Guide.Chapter.valueOf(arg.toUpperCase(Locale.ROOT)));
            return new float[] {box.x + box.w / 2.0f, box.y + box.h / 2.0f};
        }
        int node = layout().index(arg);
        if (node < 0) return null;
        Box tree = scene.tree();
        float x = screenX(tree, layout().x(node)), y = screenY(tree, layout().y(node));
        // The stage must lie at least 12 px inside the tree; if not, the camera jumps to it at
        // once and the position is recomputed. A 300 px wide tree leaves 276 px.
        Box inner = new Box(tree.x + 12, tree.y + 12, tree.w - 24, tree.h - 24);
        if (!inner.contains(x, y)) { lookAt(arg, true); x = screenX(tree, layout().x(node)); y = screenY(tree, layout().y(node)); }
        return new float[] {x, y};
    }

    /** The path geometry, rebuilt when the language of the texts changes: the layout reads them. */
    private static PathLayout layout() {
        String language = Minecraft.getInstance().getLanguageManager().getSelected();
        var strings = Language.getInstance();
        // The layout is static and shared by every journal screen. It is rebuilt when the language
        // code changes or when the Language instance is replaced under the same code, since label
        // widths depend on the loaded texts.
        if (layout == null || !language.equals(layoutLanguage) || strings != layoutStrings) {
            var entries = entries();
            for (GuideNode node : Guide.NODES) {
                String key = "guide.unbound.node." + node.id().replace('/', '.') + ".title";
                // Stages under "master/" are left out of the missing-text warning.
                if (!node.id().startsWith("master/") && !Language.getInstance().has(key))
                    ModCommon.LOGGER.warn("Journal stage {} has no texts: add them to tools/progression/texts_frontier.py", node.id());
            }
            layout = PathLayout.of(entries);
            layoutLanguage = language;
            layoutStrings = strings;
            if (layout.conflicts() > 0) ModCommon.LOGGER.error("Journal layout ({}): {}", language, layout.report());
            else ModCommon.LOGGER.debug("Journal layout ({}): {}", language, layout.report());
        }
        return layout;
    }

    /** Every stage of the path with the size of its wrapped title label. */
    public static List<PathLayout.Entry> entries() {
        List<PathLayout.Entry> entries = new ArrayList<>();
        for (GuideNode node : Guide.NODES) {
            List<String> lines = labelLines(node.id());
            entries.add(new PathLayout.Entry(node.id(), node.chapter().ordinal(), node.parents(),
                    labelWidth(lines), lines.size() * 11 - 2));
        }
        return entries;
    }

    /** A stage title broken into lines at most 84 pixels wide. */
    public static List<String> labelLines(String id) {
        return split(Texts.title(id).getString(), 84);
    }

    private static int labelWidth(List<String> lines) {
        int widest = 0;
        for (String line : lines) widest = Math.max(widest, Ui.width(Component.literal(line), 1));
        return widest;
    }

    /** How far from the trunk the branches of the path reach, with a margin. */
    private static float edgeX() { return Math.max(56.0f, layout().reach() + 6.0f); }

    /**
     * A stage at the camera position maps to the centre of the tree. With tree x 100, width 200
     * and zoom 2, a stage 10 units right of the camera lands at 100 + 100 + 20 = 220.
     */
    private float screenX(Box tree, float nodeX) { return tree.x + tree.w / 2.0f + (nodeX - cameraX) * zoom; }

    private float screenY(Box tree, float nodeY) { return tree.y + tree.h / 2.0f + (nodeY - cameraY) * zoom; }

    /** Sets the camera target and stops any fling; an instant move jumps the camera there at once. */
    private void lookAt(float x, float y, boolean instant) {
        picked = null;
        aimed = null;
        targetX = x;
        targetY = y;
        anchored = false;
        flingX = flingY = 0.0f;
        // Without instant, only the target moves and moveCamera eases the camera towards it.
        if (instant) { cameraX = x; cameraY = y; }
    }

    /** Aims the camera at a stage of the path, if the layout has it. */
    private void lookAt(@Nullable String node, boolean instant) {
        int index = node == null ? -1 : layout().index(node);
        if (index < 0) return;
        lookAt(layout().x(index), layout().y(index), instant);
        // aimed is set after lookAt because lookAt clears it.
        aimed = node;
    }

    /** Where a chapter starts on the path, or the current camera spot if it has no start. */
    private float[] chapterSpot(Guide.Chapter chapter) {
        PathLayout layout = layout();
        String start = chapterStart(chapter);
        int node = start == null ? -1 : layout.index(start);
        // With no start, the current camera spot is returned, so showChapter leaves the camera
        // where it is.
        return node < 0 ? new float[] {cameraX, cameraY} : new float[] {layout.x(node), layout.y(node)};
    }

    /** The chapter lit among the tabs: a picked one, else the aimed stage's while it is on screen, else the nearest. */
    private Guide.Chapter chapterShown(Box tree) {
        if (picked != null) return picked;
        GuideNode aimedNode = aimed == null ? null : Guide.node(aimed);
        if (aimedNode != null && aimedNode.state(ClientProgress.get()) != GuideNode.State.HIDDEN) {
            int node = layout().index(aimedNode.id());
            if (node >= 0 && tree.contains(screenX(tree, layout().x(node)), screenY(tree, layout().y(node))))
                return aimedNode.chapter();
        }
        return chapterInView();
    }

    /** The chapter of the visible stage closest to the camera. */
    private Guide.Chapter chapterInView() {
        Progress progress = ClientProgress.get();
        PathLayout layout = layout();
        // Falls back to FIRST_LIGHT when every stage is hidden.
        Guide.Chapter best = Guide.Chapter.FIRST_LIGHT;
        float nearest = Float.MAX_VALUE;
        for (int i = 0; i < Guide.NODES.size(); i++) {
            GuideNode node = Guide.NODES.get(i);
            float distance = Mth.lengthSquared(layout.x(i) - cameraX, layout.y(i) - cameraY);
            if (distance < nearest && node.state(progress) != GuideNode.State.HIDDEN) {
                nearest = distance;
                best = node.chapter();
            }
        }
        return best;
    }

    /**
     * Gives 0 at zoom 0.8 and above and 1 at zoom 0.6 and below: zoom 0.7 gives 0.5.
     */
    private float starry() { return Mth.clamp((0.8f - zoom) / 0.2f, 0.0f, 1.0f); }

    /**
     * Shrinks from 13 px to 6 px as the map turns starry; halfway it is 9.5 px.
     */
    private float nodeRadius() { return Mth.lerp(starry(), 13.0f, 6.0f); }

    private int nodeAt(Box tree, float mx, float my) {
        Progress progress = ClientProgress.get();
        PathLayout layout = layout();
        int best = -1;
        // Hits allow 3 px beyond the drawn radius. The range narrows to each closer hit, so the
        // nearest visible stage wins, and squared distances avoid a square root.
        float range = (nodeRadius() + 3.0f) * (nodeRadius() + 3.0f);
        for (int i = 0; i < Guide.NODES.size(); i++) {
            float distance = Mth.lengthSquared(screenX(tree, layout.x(i)) - mx, screenY(tree, layout.y(i)) - my);
            if (distance < range && Guide.NODES.get(i).state(progress) != GuideNode.State.HIDDEN) { range = distance; best = i; }
        }
        return best;
    }

    // Render

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        float life = (Util.getMillis() - openedAt) / 1000.0f;
        // The opening eases in over 0.30 s and drives the backdrop alpha and the slide below.
        float open = Ui.easeOut(life / 0.30f);
        g.fill(0, 0, width, height, Ui.alpha(0xFF02030A, 0.72f * open));

        var view = Ui.begin(g, mouseX, mouseY);
        animate(view);
        animateSearch();
        syncTextInput();
        Scene scene = scene(view);
        float full = scene.full();
        // In the window the content slides up from 28 px below; in fullscreen it does not slide.
        g.pose().translate(0.0f, (1.0f - open) * 28.0f * (1.0f - full));
        // In fullscreen the content fades in with the opening; in the window it is drawn solid.
        float windowAlpha = scene.whole() ? open : 1.0f;
        Box panel = scene.panel();
        Box content = scene.content();
        Box tree = scene.tree();
        Box detailBox = details(panel);
        refresh(tree);
        // Cleared every frame; drawing the details sets them again when the pointer is over a
        // part.
        pointedPart = null;
        pointedBack = false;
        boolean path = tab == Tab.PATH;
        mapButton = path ? scene.button() : null;
        searchField = path ? searchBox(scene, searchRaw) : null;
        // The note only lives while the search box is fully open.
        if (!searching() || searchRaw < 1.0f) searchNote = null;

        // The window panel and the detail inset, hidden once fully in fullscreen.
        if (full < 1.0f) {
            Ui.sprite(g, "journal/panel", panel.x, panel.y, panel.w, panel.h);
            drawHeader(g, view, panel);

            g.fill(detailBox.x, detailBox.y, detailBox.right(), detailBox.bottom(), 0xFF0A0D20);
            Ui.sprite(g, "journal/inset", detailBox.x, detailBox.y, detailBox.w, detailBox.h);
            Ui.layer(g);
            Clip.push(g, detailBox.x + 4, detailBox.y + 4, detailBox.right() - 4, detailBox.bottom() - 4);
            drawDetails(g, view, detailBox, life);
            Clip.pop(g);
            // While fading towards fullscreen, the links and the pointed part are cleared after
            // the details are drawn, so the dimmed panel gives no hover or click targets.
            if (full > 0.0f) {
                pointedPart = null;
                pointedBack = false;
                questLink = null;
                spectraLink = null;
                Ui.layer(g);
                g.fill(0, 0, view.width(), view.height(), Ui.alpha(0xFF02030A, 0.6f * full));
            }
        }

        Ui.layer(g);
        Clip.push(g, content.x, content.y, content.right(), content.bottom());
        // Deep backdrop behind the stars
        g.fill(content.x, content.y, content.right(), content.bottom(), Ui.alpha(0xFF070914, windowAlpha));
        Ui.layer(g);
        // The starfield is offset with the camera only on the path tab; the other tabs show it
        // fixed.
        stars.drawIn(g, content.x, content.y, content.right(), content.bottom(),
                path ? cameraX * zoom - (tree.x + tree.w / 2.0f) : 0.0f,
                path ? cameraY * zoom - (tree.y + tree.h / 2.0f) : 0.0f,
                life * 20.0f, windowAlpha);
        Ui.layer(g);

        switch (tab) {
            case PATH -> {
                drawMap(g, view, tree, life);
                drawChapters(g, view, scene, windowAlpha);
                drawMapButton(g, view, scene, windowAlpha);
                drawSearch(g, view, scene, windowAlpha);
                if (full > 0.0f) drawStripProgress(g, view, scene, full * windowAlpha);
            }
            case BODIES -> drawBodyCards(g, view, content);
            case CONSTELLATIONS -> drawConstellationCards(g, view, content);
        }
        Clip.pop(g);

        // Frame over the content, fading out towards fullscreen
        if (full < 1.0f) Ui.sprite(g, "journal/inset", content.x, content.y, content.w, content.h, Ui.alpha(0xFFFFFFFF, 1.0f - full));

        if (scene.slide() > 0.0f && full > 0.0f) drawDrawer(g, view, scene, life);
        drawPartTooltip(g, view);
        // Tooltips of the path, drawn on top of everything else.
        if (path) {
            // The right edge a node tooltip may reach: the detail inset in the window, the drawer
            // when it is open, else the screen edge.
            drawNodeTooltip(g, view, tree, full <= 0.0f ? detailBox.x - 4 : scene.slide() > 0.0f ? scene.drawer().x - 4 : view.width());
            drawMapButtonTip(g, view, scene);
            drawSearchTip(g, view, scene);
        }
        // Tab tips in the window; in fullscreen only the settings tip of the strip.
        if (full <= 0.0f) {
            drawQuestTabTip(g, view, panel);
            drawLexiconTabTip(g, view, panel);
            drawAnomalyTabTip(g, view, panel);
            drawSpectraTabTip(g, view, panel);
            drawSettingsTip(g, view, settingsButton(panel));
        } else if (path && scene.whole()) drawSettingsTip(g, view, stripSettings(view, scene));
        Ui.end(g);

    }

    private void refresh(Box tree) {
        Progress progress = ClientProgress.get();
        // The selection is checked only once per progress revision. On the path tab it falls back
        // to the first open stage when the selected id is no longer a stage.
        if (seenRevision != ClientProgress.revision()) {
            seenRevision = ClientProgress.revision();
            if (selected == null || (tab == Tab.PATH && Guide.node(selected) == null))
                select(firstOpen(progress));
        }
        // The camera follows the first open stage whenever it changes.
        String goal = firstOpen(progress);
        // lastGoal is static, so reopening the journal does not move the camera unless the first
        // open stage has changed since.
        if (!goal.equals(lastGoal)) {
            lastGoal = goal;
            if (tab == Tab.PATH) select(goal);
            lookAt(goal, true);
        }
        // A NaN camera is reset onto the goal so the map cannot stay lost.
        if (Float.isNaN(cameraX) || Float.isNaN(cameraY)) lookAt(goal, true);
        moveCamera(tree);
    }
}
