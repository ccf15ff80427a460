package me.welbevik.unbound.client.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.progress.Guide;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.registry.ModSounds;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.item.Item;

import org.jspecify.annotations.Nullable;
import org.lwjgl.sdl.SDLKeyboard;

/**
 * The Star Journal: one screen with three tabs — the research path, the bodies and the
 * constellations.
 */
public class JournalScreen extends Screen {

    /** A wrapped node label with its measured size and clickable spots. */
    private record Label(List<String> lines, int w, int h, int[][] spots, int reserved) {}

    private static final int TAB_WIDTH = 150;
    private static final int TAB_HEIGHT = 34;
    private static final int DETAILS_WIDTH = 300;
    private static final int CHAPTER_HEIGHT = 26;
    private static final int CHAPTER_BAR = 42;
    private static final int CHAPTER_MARGIN = 6;
    private static final int CHAPTER_GAP = 2;
    private static final int CHAPTER_PAD = 8;
    private static final int MEDAL = 26;
    private static final int ICON = 16;
    private static final int NODE = 40;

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
            return px >= x && py >= y && px < x + w && py < y + h;
        }

        int right() {
            return x + w;
        }

        int bottom() {
            return y + h;
        }
    }

    private static final float[] ZOOMS = {0.5F, 1.0F, 1.5F};
    private static final float DRAG = 4.0F;
    private static final float EDGE = 56.0F;
    private static final int VIEW_BUTTON = -2;
    private static final int LABEL_WIDTH = 84;
    private static final int LABEL_LINE = 11;
    private static final float REVEAL_SECONDS = 0.6F;
    private static final int CARD_WIDTH = 172;
    private static final int CARD_HEIGHT = 96;
    private static final int CARD_GAP = 10;
    private static final float OPEN_SECONDS = 0.3F;
    private static final int STRIP = 24;
    private static final int STRIP_TAB = 18;
    private static final int BUTTON = 20;
    private static final int CLOSE = 18;
    private static final int DRAWER_PAD = 20;
    private static final int DRAWER_WIDTH = 328;
    private static final float FULL_SECONDS = 0.4F;
    private static final float DRAWER_SECONDS = 0.25F;
    private static final long SETTLE_MILLIS = 300L;
    private static final int SEARCH_WIDTH = 236;
    private static final int QUERY_LIMIT = 40;
    private static final float SEARCH_SECONDS = 0.18F;
    private static final float VEIL_SECONDS = 0.3F;
    /** Speed of the search sweep, in screen pixels per second. */
    private static final float SWEEP = 1300.0F;
    private static final long SEEK_DELAY = 320L;
    private static final long TYPE_GRACE = 200L;
    private static final int FOUND = -3896;
    private static final int RIM = -13748648;
    private static Tab lastTab = Tab.PATH;
    private static boolean lastFull;
    private static float lastCameraX = Float.NaN;
    private static float lastCameraY = Float.NaN;
    private static int lastZoom = 1;
    private static String lastGoal = "";
    private static boolean panned;

    private static @Nullable PathLayout layout;
    private static @Nullable String layoutLanguage;

    private static @Nullable Language layoutStrings;

    private static final Set<String> BARE_REPORTED = new HashSet<>();

    private final Starfield stars = new Starfield(7321L, 900.0F, 520.0F, 9.0F, 5);
    private final long openedAt = Util.getMillis();

    private final GuideRecipes recipes = GuideRecipes.load();

    private final List<Item> recipeTrail = new ArrayList<>();

    private Tab tab = JournalScreen.lastTab;
    private float cameraX = JournalScreen.lastCameraX;
    private float cameraY = JournalScreen.lastCameraY;
    private float targetX = JournalScreen.lastCameraX;
    private float targetY = JournalScreen.lastCameraY;
    private int zoomLevel = JournalScreen.lastZoom;
    private float zoom = ZOOMS[JournalScreen.lastZoom];
    private float wheel;
    private boolean anchored;
    private float anchorMapX;
    private float anchorMapY;
    private float anchorX;
    private float anchorY;
    private long lastFrame = -1L;

    private boolean pressed;
    private boolean panning;
    private float pressX;
    private float pressY;
    private int pressedNode = -1;
    private float flingX;
    private float flingY;
    private long dragTime;
    private int hovered = -1;
    private Guide.@Nullable Chapter picked;
    private @Nullable String aimed;
    private final Set<Integer> labelled = new HashSet<>();
    private float detailsScroll;
    private float detailsTarget;
    private float cardsScroll;
    private float cardsTarget;

    private @Nullable String selected;

    private int seenRevision = -1;

    private long selectedAt;
    /**
     * The full view is restored only when the path tab is the one reopened.
     */
    private boolean fullTarget = JournalScreen.lastFull && JournalScreen.lastTab == Tab.PATH;
    private float fullRaw = fullTarget ? 1.0F : 0.0F;
    private boolean drawerTarget;
    private float drawerRaw;

    private long animatedAt = -1L;
    private long settleUntil;

    private boolean mapHeld;
    private long mapPressedAt;
    private @Nullable Box mapButton;

    // Search state.
    private String query = "";
    private boolean typing;
    private long typedAt;
    private float searchRaw;
    private float veilRaw;
    private long searchAnimatedAt = -1L;
    private JournalSearch.@Nullable Result found;
    /** The last non-empty answer. */
    private JournalSearch.@Nullable Result glowing;
    private int foundRevision = -1;
    private int current = -1;
    private long currentAt;
    /** Per graph node: when the search sweep reaches it; -1 = not lit. */
    private long[] litAt = new long[0];
    private long sweepAt = -1L;
    private float sweepX;
    private float sweepY;
    private long seekAt = -1L;
    private long missAt = -1L;
    private long shownAt;
    private boolean sounded;

    private boolean swallowChar;

    /** Whether this screen has asked for system text input. */
    private boolean textInput;
    private @Nullable Box searchField;

    private @Nullable Box searchNote;
    private final Map<Integer, int[]> labelSpots = new HashMap<>();

    private final Map<Integer, Label> labelBoxes = new HashMap<>();
    private @Nullable Box questLink;
    private @Nullable Box spectraLink;
    public JournalScreen() {
        super(Component.translatable("item.unbound.star_journal"));
    }

    @Override
    protected void init() {
        super.init();
        shownAt = Util.getMillis();
        // Cleared on every init so that syncTextInput asks for text input again.
        textInput = false;
        // init runs again whenever the screen is re-laid out, so the opening sounds play only once
        // per screen.
        if (!sounded) {
            sounded = true;
            Ui.play(ModSounds.of("act.journal.open"), 0.95F, 0.5F);
            Ui.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_CHIME), 1.5F, 0.2F);
        }
    }

    /**
     * Keeps the system text input in step with the tab: requested while the path tab (and its
     * search box) is shown, released otherwise.
     */
    private void syncTextInput() {
        if (minecraft == null) return;
        boolean wanted = tab == Tab.PATH;
        boolean active =
                SDLKeyboard.SDL_TextInputActive(minecraft.getWindow().handle());

        // Asked for again if the system input was switched off while this screen still holds it.
        if (wanted && (!textInput || !active)) {
            minecraft.onTextInputFocusChange(this, true);
            textInput = true;
        } else if (!wanted && textInput) {
            minecraft.onTextInputFocusChange(this, false);
            textInput = false;
        }
    }

    /** The journal page, centered and capped at 920x520. */
    private Box panel(Ui.View g) {
        // Leaves at least 24 px each side and 12 px above and below; a 1280x720 view gets a
        // 920x520 page at (180, 100).
        int w = Math.min(g.width() - 48, 920);
        int h = Math.min(g.height() - 24, 520);
        return new Box((g.width() - w) / 2, (g.height() - h) / 2, w, h);
    }

    private Box details(Box p) {
        // A 300 px column with 26 px of margin on the right and bottom, starting 66 px down to
        // clear the tab row.
        return new Box(p.right() - 26 - DETAILS_WIDTH, p.y + 66, DETAILS_WIDTH, p.h - 66 - 26);
    }

    private Box content(Box p) {
        Box d = details(p);
        // The content area takes everything left of the details, keeping a 12 px gap.
        return new Box(p.x + 26, d.y, d.x - 12 - (p.x + 26), d.h);
    }

    private Box tabBox(Box p, Tab t) {
        return new Box(p.x + 30 + t.ordinal() * (TAB_WIDTH + 6), p.y + 20, TAB_WIDTH, TAB_HEIGHT);
    }

    private static Box chapterBox(Box content, Guide.Chapter chapter) {
        List<Guide.Chapter[]> rows = chapterRows(content);
        for (int row = 0; row < rows.size(); row++) {
            Guide.Chapter[] rowItems = rows.get(row);
            // A row may be too crowded to have spare width, leaving this negative; it is clamped
            // so labels are never narrowed below their text.
            int extra = Math.max(0, chapterSpare(content, rowItems));

            int x = content.x + CHAPTER_MARGIN;
            int y = content.y + CHAPTER_PAD + row * 30;

            for (Guide.Chapter c : rowItems) {
                int width = Ui.width(Texts.guide("chapter." + c.id()), 1) + extra;
                if (c == chapter) return new Box(x, y, width, CHAPTER_HEIGHT);
                x += width + CHAPTER_GAP;
            }
        }
        // Only reached for a chapter not in Guide.Chapter.values(), such as null.
        throw new IllegalStateException("Unknown chapter " + chapter);
    }

    /**
     * Chapters keep one row while each still gets at least 8 px of spare width; otherwise they
     * split into two rows.
     */
    private static List<Guide.Chapter[]> chapterRows(Box content) {
        Guide.Chapter[] chapters = Guide.Chapter.values();
        if (chapterSpare(content, chapters) >= 8) return List.<Guide.Chapter[]>of(chapters);
        // The first row takes the extra chapter when the count is odd: 5 chapters split as 3 and
        // 2.
        int split = (chapters.length + 1) / 2;
        return List.of(
                Arrays.copyOfRange(chapters, 0, split),
                Arrays.copyOfRange(chapters, split, chapters.length));
    }

    private static int chapterSpare(Box content, Guide.Chapter[] chapters) {
        int labels = 0;
        for (Guide.Chapter c : chapters) labels += Ui.width(Texts.guide("chapter." + c.id()), 1);
        // Integer share per chapter of the width left after margins, gaps and labels: a 500 px
        // area with 4 chapters and 300 px of labels gives (500 - 12 - 6 - 300) / 4 = 45.
        return (content.w - CHAPTER_MARGIN * 2 - (chapters.length - 1) * CHAPTER_GAP - labels)
                / chapters.length;
    }

    /** The chapters bar's height, growing by one row step when the chapters wrap. */
    private static int chapterBar(Box content) {
        // The 30 px step must match the row spacing used in chapterBox.
        return CHAPTER_BAR + (chapterRows(content).size() - 1) * 30;
    }

    private static Box tree(Box content) {
        int bar = chapterBar(content);
        return new Box(content.x, content.y + bar, content.w, content.h - bar);
    }

    /** Where the page is this frame. */
    private record Scene(float full, float slide, Box panel, Box content, Box tree, Box bar, Box button,
                         Box drawer, Box sheet, Box close) {

        boolean whole() {
            return full >= 1f;
        }
    }

    /** Where the details are drawn this frame, or null when they are hidden. */
    private @Nullable Box detailsShown(Scene scene) {
        // The page column while fully collapsed, the drawer sheet once the full view is complete
        // and the drawer has started sliding, and nothing in between.
        return scene.full() <= 0f
                ? details(scene.panel())
                : scene.whole() && scene.slide() > 0f ? scene.sheet() : null;
    }

    private Scene scene(Ui.View g) {
        return scene(g, Ui.easeInOut(fullRaw), Ui.easeInOut(drawerRaw));
    }

    /** The scene for the given eased full-view and drawer progress. */
    private Scene scene(Ui.View g, float full, float slide) {
        Box p = panel(g);
        Box content = content(p);
        Box spread = tree(content);
        int w = g.width();
        int h = g.height();
        // At slide 0 the drawer sits just past the right edge; at 1 its full 328 px are on screen.
        Box drawer = new Box(w - Math.round(DRAWER_WIDTH * slide), STRIP, DRAWER_WIDTH, h - STRIP);
        Box sheet = new Box(drawer.x + DRAWER_PAD, drawer.y + 12, DETAILS_WIDTH,
                drawer.h - 12 - 10);
        Box close = new Box(sheet.right() - CLOSE + 4, sheet.y - 7, CLOSE, CLOSE);
        Box collapsed = new Box(spread.right() - 6 - BUTTON, spread.y + 6, BUTTON, BUTTON);
        Box strip = new Box(w - 4 - BUTTON, 2, BUTTON, BUTTON);
        return new Scene(full, slide, p, lerp(content, new Box(0, 0, w, h), full),
                lerp(spread, new Box(0, STRIP, drawer.x, h - STRIP), full),
                lerp(new Box(content.x, content.y, content.w, chapterBar(content)),
                        new Box(0, 0, w, STRIP), full),
                lerp(collapsed, strip, full), drawer, sheet, close);
    }

    private static Box lerp(Box a, Box b, float t) {
        // The end states return the box itself, so no rounding creeps in when no transition is
        // running.
        if (t <= 0f) return a;
        if (t >= 1f) return b;
        int x1 = Math.round(Mth.lerp(t, a.x, b.x));
        int y1 = Math.round(Mth.lerp(t, a.y, b.y));
        // Interpolate the edges, then derive the size from them.
        int x2 = Math.round(Mth.lerp(t, a.right(), b.right()));
        int y2 = Math.round(Mth.lerp(t, a.bottom(), b.bottom()));
        // Rounding the width on its own could leave a 1 px gap or overlap against a neighbouring
        // box.
        return new Box(x1, y1, x2 - x1, y2 - y1);
    }

    /** A chapter's tab in this scene, between its page slot and its strip slot. */
    private Box chapterTab(Ui.View g, Scene scene, Guide.Chapter chapter) {
        return lerp(chapterBox(content(scene.panel()), chapter), stripTab(g, chapter), scene.full());
    }

    /** A chapter's tab in the full view's top strip. */
    private static Box stripTab(Ui.View g, Guide.Chapter chapter) {
        int pad = stripPad(g);
        int x = 6;
        for (Guide.Chapter c : Guide.Chapter.values()) {
            int width = Ui.width(Texts.guide("chapter." + c.id()), 1) + pad;
            // Strip tabs start 6 px in, 3 px down, with 2 px between them.
            if (c == chapter) return new Box(x, 3, width, STRIP_TAB);
            x += width + 2;
        }
        throw new IllegalStateException("Unknown chapter " + chapter);
    }

    /** The strip's chapter row width at the given pad. */
    private static int stripWidth(int pad) {
        // One 2 px gap between each pair of chapters.
        int width = 2 * (Guide.Chapter.values().length - 1);
        for (Guide.Chapter c : Guide.Chapter.values())
            width += Ui.width(Texts.guide("chapter." + c.id()), 1) + pad;
        return width;
    }

    /**
     * The largest pad whose chapter row still fits beside the full progress text; falls back to
     * 8 against the short text or no text, and to 6 otherwise.
     */
    private static int stripPad(Ui.View g) {
        int room = stripRoom(g, progressText());
        // Widest pad first; each candidate must fit beside the long progress text.
        for (int pad : new int[]{16, 12, 8}) if (stripWidth(pad) <= room) return pad;
        // Pad 8 is still accepted when it fits beside the short text or with no text at all.
        return stripWidth(8)
                <= Math.max(stripRoom(g, progressShort()), stripRoom(g, null))
                ? 8 : 6;
    }

    /** The strip width left for the chapter row beside the buttons and the given progress text. */
    private static int stripRoom(Ui.View g, @Nullable Component progress) {
        // Window width less both buttons with their 4 px gaps, a 10 px gap, the text plus 12 px,
        // and 6 px at the edge: at 900 px with 100 px of text, 900 - 4 - 20 - 4 - 20 - 10 - 112 -
        // 6 = 724.
        return g.width() - 4
                - BUTTON - 4 - BUTTON
                - 10 - (progress == null ? 0 : Ui.width(progress, 1) + 12) - 6;
    }

    private static Component stripProgress(Ui.View g) {
        // The long text is shown only when the pad-8 chapter row still fits beside it.
        return stripWidth(8) <= stripRoom(g, progressText())
                ? progressText() : progressShort();
    }

    private static Component progressShort() {
        Progress p = ClientProgress.get();
        long learned = Guide.NODES.stream().filter(n -> p.has(n.id())).count();
        return Texts.guide("progress.short", learned, Guide.NODES.size());
    }

    private static Component progressText() {
        Progress p = ClientProgress.get();
        long learned = Guide.NODES.stream().filter(n -> p.has(n.id())).count();
        return Texts.guide("progress", learned, Guide.NODES.size());
    }

    /**
     * Advances the full-view and drawer animations, shifting the camera by the tree's center
     * movement so the map stays in place on screen.
     */
    private void animate(Ui.View g) {
        long now = Util.getMillis();
        // The first frame moves nothing, and a long stall advances at most 0.1 s, so animations
        // cannot jump across a pause.
        float dt = animatedAt < 0L ? 0f : Math.min(0.1F, (now - animatedAt) / 1000f);
        animatedAt = now;
        float fullBefore = fullRaw;
        float drawerBefore = drawerRaw;
        fullRaw = approach(fullRaw, fullTarget ? 1f : 0f, dt / FULL_SECONDS);
        drawerRaw = approach(drawerRaw, drawerTarget ? 1f : 0f, dt / DRAWER_SECONDS);
        // When neither animation moved, the settle timer and the camera are left alone.
        if (fullRaw == fullBefore && drawerRaw == drawerBefore) return;

        settleUntil = now + SETTLE_MILLIS;
        Box before = scene(g, Ui.easeInOut(fullBefore), Ui.easeInOut(drawerBefore)).tree();
        Box after = scene(g).tree();
        // Screen-pixel movement of the tree's center, divided by zoom into layout units, so the
        // map keeps its place on screen while its frame resizes.
        float dx = (after.x + after.w / 2f - before.x - before.w / 2f) / zoom;
        float dy = (after.y + after.h / 2f - before.y - before.h / 2f) / zoom;
        cameraX += dx;
        cameraY += dy;
        targetX += dx;
        targetY += dy;
    }

    private static float approach(float from, float to, float step) {
        // Steps toward the target without overshooting it.
        return from < to ? Math.min(to, from + step) : Math.max(to, from - step);
    }

    /** Toggles the full view on the path tab; leaving it also closes the drawer. */
    private void toggleFull() {
        if (tab != Tab.PATH) return;
        fullTarget = !fullTarget;
        lastFull = fullTarget;
        if (!fullTarget) drawerTarget = false;
        // Snaps any in-between wheel zoom to the current level so the transition starts from a
        // fixed scale.
        zoom = ZOOMS[zoomLevel];
        anchored = false;
        pressed = false;
        panning = false;
        Ui.play(ModSounds.of("act.journal.canvas"), fullTarget ? 0.8F : 1.05F, 0.55F);
        Ui.play(fullTarget ? ModSounds.layer(SoundEvents.SPYGLASS_USE)
                        : ModSounds.layer(SoundEvents.SPYGLASS_STOP_USING),
                1.0F, 0.6F);
    }

    /**
     * Opens the drawer in the full view and pans the selected node, if any, back inside the tree
     * that remains beside it.
     */
    private void openDrawer() {
        if (!fullTarget) return;
        if (!drawerTarget) {
            drawerTarget = true;
            Ui.play(ModSounds.of("act.journal.page"), 1.25F, 0.45F);
        }
        // A selection that is not in the layout only opens the drawer, with no panning.
        int index = selected == null ? -1 : layout().index(selected);
        if (index < 0) return;
        Ui.View g = Ui.view(0, 0);
        Box fullTree = scene(g).tree();
        // The tree as it will be once the full view and the drawer are both open, so the pan
        // targets the final frame.
        Box target = scene(g, 1f, 1f).tree();
        float z = ZOOMS[zoomLevel];
        float centerX = fullTree.x + fullTree.w / 2f;
        float centerY = fullTree.y + fullTree.h / 2f;

        // The node is kept 68 px inside the sides and 26 px inside the top and bottom.
        float margin = 68.0F;
        float sx = layout().x(index);
        float sy = layout().y(index);
        // The visible tree's bounds, in layout coordinates.
        float minX = targetX + (target.right() - margin - centerX) / z;
        float maxX = targetX + (target.x + margin - centerX) / z;
        float minY = targetY + (target.bottom() - 26 - centerY) / z;
        float maxY = targetY + (target.y + 26 - centerY) / z;
        // minX holds the right bound and maxX the left; a node beyond either is moved in by its
        // overshoot, and one between them leaves the offset at 0.
        float dx = sx > minX ? sx - minX : sx < maxX ? sx - maxX : 0f;
        float dy = sy > minY ? sy - minY : sy < maxY ? sy - maxY : 0f;
        if (dx != 0f || dy != 0f) {
            targetX += dx;
            targetY += dy;
            // Drops any zoom anchor and picked chapter so neither pulls the camera away from the
            // new target.
            anchored = false;
            picked = null;
        }
    }

    private void closeDrawer() {
        if (drawerTarget) {
            drawerTarget = false;
            Ui.play(ModSounds.of("act.journal.page"), 1.4F, 0.35F);
        }
    }

    // ---- search --------------------------------------------------------------------------------

    /**
     * The search box at open progress {@code t}: pinned to the tree's top-right corner and
     * growing leftward from button size.
     */
    private static Box searchBox(Scene scene, float t) {
        Box spread = scene.tree();
        // When collapsed, the right edge sits 24 px further left; it slides to 6 px from the
        // tree's edge as the full view opens.
        int right = Math.round(spread.right() - 6 - (1f - scene.full()) * 24);
        // At most 236 px, never narrower than a button, and leaving at least 64 px of tree beside
        // it.
        int width = Math.max(BUTTON, Math.min(SEARCH_WIDTH, spread.w - 40 - 24));
        // At t = 0 the box is exactly button sized, and it eases out to the full width.
        width = Math.round(Mth.lerp(Ui.easeOut(t), BUTTON, width));
        return new Box(right - width, spread.y + 6, width, BUTTON);
    }

    private static Box searchClear(Box field) {
        return new Box(field.right() - 16, field.y + 3, 13, 14);
    }

    /** The next and previous match buttons, left of the clear button. */
    private static Box searchNext(Box field) {
        // Each button is 14 px left of the one before: clear at 16 px from the right edge, next at
        // 30, previous at 44.
        return new Box(field.right() - 16 - 14, field.y + 3, 13, 14);
    }

    private static Box searchPrev(Box field) {
        return new Box(field.right() - 16 - 14 * 2, field.y + 3, 13, 14);
    }

    private boolean searching() {
        return tab == Tab.PATH && (typing || !query.isEmpty());
    }

    private boolean anyFound() {
        return found != null && found.nodes().length > 0;
    }

    /** Starts typing in the search box, switching to the path tab first if needed. */
    private void focusSearch() {
        if (tab != Tab.PATH) {
            tab = Tab.PATH;
            // The tab is remembered for the next time the journal opens.
            lastTab = tab;
            select(defaultSelection());
            Ui.play(ModSounds.of("act.journal.page"), 1f, 0.5F);
        }
        if (!typing) {
            typing = true;
            typedAt = Util.getMillis();
            if (query.isEmpty()) {
                Ui.play(SoundEvents.UI_BUTTON_CLICK, 1.8F, 0.22F);
                Ui.play(ModSounds.of("act.journal.search"), 1.5F, 0.35F);
            }
        }
    }

    /** Stops typing and clears the query. */
    private void closeSearch() {
        typing = false;
        if (!query.isEmpty()) setQuery("");
        // The closing sound plays even when the query was already empty.
        Ui.play(ModSounds.layer(SoundEvents.SPYGLASS_STOP_USING), 1.5F, 0.35F);
    }

    private void setQuery(String text) {
        // An unchanged query neither restarts the typing timer nor searches again.
        if (!query.equals(text)) {
            query = text;
            typedAt = Util.getMillis();
            research(true);
        }
    }

    /**
     * Re-answers the query against the current progress and times the sweep that lights newly
     * matched nodes, running out from the search box.
     */
    private void research(boolean typed) {
        long now = Util.getMillis();
        foundRevision = ClientProgress.revision();
        // A blank query clears the answer, but glowing and the light times are left as they were.
        if (query.isBlank()) {
            found = null;
            current = -1;
            seekAt = -1L;
            return;
        }
        JournalSearch.Result previous = found;
        JournalSearch.Result result = JournalSearch.find(query, ClientProgress.get(), recipes);
        int count = Guide.NODES.size();
        // Resized only when the node count changes; new slots start unlit.
        if (litAt.length != count) {
            litAt = new long[count];
            Arrays.fill(litAt, -1L);
        }
        // Only nodes new to this answer get a light time: when the sweep reaches them.
        boolean swept = false;
        Scene scene = scene(Ui.view(0, 0));
        Box spread = scene.tree();
        Box box = searchBox(scene, 1f);
        float originX = box.x + 10;
        float originY = box.y + box.h / 2f;
        for (int i = 0; i < count; i++) {
            if (!result.contains(i)) {
                // A node that drops out is unlit so that it is swept again if it matches later.
                litAt[i] = -1L;
            } else if (litAt[i] < 0L) {
                float x = screenX(spread, layout().x(i));
                float y = screenY(spread, layout().y(i));
                // The delay is distance over 1300 px/s: a node 650 px from the box lights 500 ms
                // later.
                litAt[i] = now + (long) ((Mth.length(x - originX, y - originY) / SWEEP) * 1000f);
                swept = true;
            }
        }
        found = result;
        if (result.nodes().length == 0) {
            current = -1;
            seekAt = -1L;
            // Signal a miss only when the previous answer wasn't already empty.
            if (typed && (previous == null || previous.nodes().length > 0)) {
                missAt = now;
                Ui.play(ModSounds.of("act.journal.search.none"), 0.6F, 0.3F);
            }
            return;
        }
        // Only non-empty answers replace glowing.
        glowing = result;
        if (swept) {
            sweepAt = now;
            sweepX = originX;
            sweepY = originY;
            if (typed) Ui.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_CHIME), 1.9F, 0.18F);
        }
        // Jump to an exact match only when it has just appeared; otherwise keep the current
        // match while it still matches, or move to the nearest one.
        boolean justArrived = result.exact() >= 0 && current != result.exact()
                && (previous == null || previous.exact() != result.exact());
        if (justArrived || !result.contains(current)) {
            current = justArrived ? result.exact() : nearestFound(result);
            currentAt = now;
            // After typing, the camera waits 320 ms before seeking; other updates do not seek.
            seekAt = typed ? now + SEEK_DELAY : -1L;
        }
    }

    /** The matched node closest to the camera target, in layout space. */
    private int nearestFound(JournalSearch.Result result) {
        int best = -1;
        float bestDistance = Float.MAX_VALUE;
        for (int id : result.nodes()) {
            // Squared distance is enough to compare, and the target is compared rather than the
            // moving camera; with no nodes the result is -1.
            float d = Mth.lengthSquared(layout().x(id) - targetX, layout().y(id) - targetY);
            if (d < bestDistance) {
                bestDistance = d;
                best = id;
            }
        }
        return best;
    }
}
