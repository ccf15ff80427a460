/*
 * Runs the journal screen and its three tabs. The path tab is a pannable, zoomable map of the
 * guide's stages, with a search box. The bodies and constellations tabs are scrolling card grids.
 * A details sheet describes the selected stage. Each frame, extractRenderState first advances the
 * full-view/drawer animation, the search animation and the text-input request. It then builds a
 * Scene of boxes and draws into them. The mouse and key handlers rebuild the same Scene, so their
 * hit tests match what was drawn. Static fields carry the tab, camera target, zoom level and
 * full-view choice from one opening to the next. The cached PathLayout is rebuilt whenever the
 * selected language code or the Language instance changes.
 */
package me.welbevik.unbound.client.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.Blueprint;
import me.welbevik.unbound.block.Blueprints;
import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.ModKeys;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.quest.ClientQuests;
import me.welbevik.unbound.client.script.ClientLexicon;
import me.welbevik.unbound.client.spectral.SpectralMarks;
import me.welbevik.unbound.network.QuestLogPayload;
import me.welbevik.unbound.progress.Guide;
import me.welbevik.unbound.progress.GuideNode;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.script.Script;
import me.welbevik.unbound.sky.Constellation;
import me.welbevik.unbound.sky.Rift;
import me.welbevik.unbound.sky.SkyBody;
import me.welbevik.unbound.sky.SkyMap;
import me.welbevik.unbound.sky.SkyStar;
import me.welbevik.unbound.sky.Vent;
import me.welbevik.unbound.space.research.ResearchCatalog;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;
import org.lwjgl.sdl.SDLKeyboard;

/**
 * The Star Journal: one screen with three tabs — the research path, the bodies and the
 * constellations.
 */
public class JournalScreen extends Screen {

    /** A wrapped node label with its measured size and clickable spots. */
    private record Label(List<String> lines, int w, int h, int[][] spots, int reserved) {}

    /**
     * Header tab size. tabBox places each tab TAB_WIDTH + 6 = 156 pixels after the previous one,
     * and questTab uses that same 156-pixel stride to find where the header tabs end.
     */
    private static final int TAB_WIDTH = 150;
    private static final int TAB_HEIGHT = 34;
    /**
     * Width of the details inset in the window. The drawer's sheet uses the same width, so
     * drawDetails lays out text at one width in both places.
     */
    private static final int DETAILS_WIDTH = 300;
    /**
     * Chapter bar geometry: tab height, bar height for one row, outer margin, gap between tabs and
     * top padding. chapterBox and chapterBar add 30 pixels per extra row, which is CHAPTER_HEIGHT
     * plus 4.
     */
    private static final int CHAPTER_HEIGHT = 26;
    private static final int CHAPTER_BAR = 42;
    private static final int CHAPTER_MARGIN = 6;
    private static final int CHAPTER_GAP = 2;
    private static final int CHAPTER_PAD = 8;
    /**
     * Size of a medal sprite on the map, and of the item or icon drawn inside it.
     */
    private static final int MEDAL = 26;
    private static final int ICON = 16;
    private static final int NODE = 40;

    /**
     * The header tabs. Each id forms the tab's icon sprite path and its translation key, and the
     * ordinal picks the tab's slot in tabBox.
     */
    private enum Tab {
        PATH("path"),
        BODIES("bodies"),
        CONSTELLATIONS("constellations");

        private final String id;

        Tab(String id) {
            this.id = id;
        }
    }

    /**
     * Integer screen rectangle. contains is half-open: a point on the right or bottom edge falls
     * outside, so two boxes that share an edge never both claim the same point.
     */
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

    /**
     * Zoom factors, indexed by zoomLevel. The wheel moves one index per notch, and starry turns
     * medals into stars as the eased zoom falls from 0.8 towards 0.6. Only the 0.5 level is fully
     * starry.
     */
    private static final float[] ZOOMS = {0.5F, 1.0F, 1.5F};
    /**
     * Distance in pixels the cursor must travel from the press point before a press on the tree
     * becomes a pan. A release before that can still select the pressed node.
     */
    private static final float DRAG = 4.0F;
    /**
     * Margin in layout units kept above and below the outermost visible nodes when the camera is
     * bounded. edgeX uses it as the smallest horizontal margin.
     */
    private static final float EDGE = 56.0F;
    private static final int VIEW_BUTTON = -2;
    /**
     * Titles wider than LABEL_WIDTH pixels are split in two. LABEL_LINE is the line step, so a
     * label is lines × 11 − 2 pixels tall: 9 for one line, 20 for two.
     */
    private static final int LABEL_WIDTH = 84;
    private static final int LABEL_LINE = 11;
    /**
     * Time after opening over which map nodes appear, spreading outward from the tree's centre.
     */
    private static final float REVEAL_SECONDS = 0.6F;
    /**
     * Card size and spacing. cards() steps 182 = CARD_WIDTH + CARD_GAP across and 106 =
     * CARD_HEIGHT + CARD_GAP down.
     */
    private static final int CARD_WIDTH = 172;
    private static final int CARD_HEIGHT = 96;
    private static final int CARD_GAP = 10;
    /**
     * Duration of the whole screen's opening fade and its 28-pixel upward slide in the window.
     */
    private static final float OPEN_SECONDS = 0.3F;
    /**
     * Height of the top strip in the full view. The chapter tabs, map button and settings button
     * sit in it, and the tree and drawer start below it.
     */
    private static final int STRIP = 24;
    private static final int STRIP_TAB = 18;
    /**
     * BUTTON is the square map/search button; CLOSE is the drawer's close button, which pokes 4 px
     * past the sheet's right edge and 7 px above it.
     */
    private static final int BUTTON = 20;
    private static final int CLOSE = 18;
    /**
     * The drawer is DRAWER_WIDTH wide; its sheet sits DRAWER_PAD in from the drawer's left and
     * keeps the 300-pixel details width.
     */
    private static final int DRAWER_PAD = 20;
    private static final int DRAWER_WIDTH = 328;
    /**
     * The full-view switch takes FULL_SECONDS and the drawer slide DRAWER_SECONDS. animate
     * advances both at dt / duration per frame.
     */
    private static final float FULL_SECONDS = 0.4F;
    private static final float DRAWER_SECONDS = 0.25F;
    /**
     * After each animation step, moveCamera stops clamping the camera for this long unless a pan
     * is running. This keeps the shift applied by animate from being clamped mid-transition.
     */
    private static final long SETTLE_MILLIS = 300L;
    /**
     * Open search box width, longest query accepted, and the opening time of the box.
     */
    private static final int SEARCH_WIDTH = 236;
    private static final int QUERY_LIMIT = 40;
    private static final float SEARCH_SECONDS = 0.18F;
    /**
     * Fade time of the dark veil that covers the map while matches are shown.
     */
    private static final float VEIL_SECONDS = 0.3F;
    /** Speed of the search sweep, in screen pixels per second. */
    private static final float SWEEP = 1300.0F;
    /**
     * Delay after a keystroke before the camera jumps to a newly chosen match, so fast typing does
     * not drag the view on every key.
     */
    private static final long SEEK_DELAY = 320L;
    /**
     * A letter or digit typed less than this long after init does not open the search box.
     */
    private static final long TYPE_GRACE = 200L;
    /**
     * Packed ARGB colours: FOUND for match highlights and counts, RIM for plate borders.
     */
    private static final int FOUND = -3896;
    private static final int RIM = -13748648;
    /**
     * Kept across journal openings. The instance fields start from these copies, and moveCamera
     * and the click handlers write them back. A NaN camera means no spot yet, and refresh then
     * looks at the goal stage.
     */
    private static Tab lastTab = Tab.PATH;
    private static boolean lastFull;
    private static float lastCameraX = Float.NaN;
    private static float lastCameraY = Float.NaN;
    private static int lastZoom = 1;
    /**
     * First open stage seen last. When firstOpen returns something else, refresh selects it and
     * jumps the camera there. Because this is static, a stage opened while the journal was shut is
     * acted on at the next opening.
     */
    private static String lastGoal = "";
    /**
     * Set once a pan starts. It hides the map hint for every journal instance from then on.
     */
    private static boolean panned;

    /**
     * Cached path layout. layoutLanguage and layoutStrings record the language code and Language
     * instance it was built for; a change in either makes layout() rebuild it.
     */
    private static @Nullable PathLayout layout;
    private static @Nullable String layoutLanguage;

    private static @Nullable Language layoutStrings;

    /**
     * Language-plus-names keys already logged by drawLabels, so the same unplaced labels are
     * warned about once instead of every frame.
     */
    private static final Set<String> BARE_REPORTED = new HashSet<>();

    /**
     * Background star field with a fixed seed, so it looks the same on every opening. It is offset
     * by the camera for parallax on the path tab.
     */
    private final Starfield stars = new Starfield(7321L, 900.0F, 520.0F, 9.0F, 5);
    /**
     * Opening time. The life value derived from it drives the opening fade, the reveal radius, the
     * hint timing and the animated sprites.
     */
    private final long openedAt = Util.getMillis();

    /**
     * Recipe lookup used by the details sheet, the see-also row, the part tooltip and the clicks
     * that open an ingredient's recipe.
     */
    private final GuideRecipes recipes = GuideRecipes.load();

    /**
     * Items opened by clicking into ingredients, from oldest to newest. Only the last item's
     * recipe is shown; the back button pops one, and select clears them all.
     */
    private final List<Item> recipeTrail = new ArrayList<>();

    /**
     * Camera, target and zoom level start from the static copies, so a reopened journal resumes
     * where it was left. zoom then eases towards ZOOMS[zoomLevel] in moveCamera.
     */
    private Tab tab = JournalScreen.lastTab;
    private float cameraX = JournalScreen.lastCameraX;
    private float cameraY = JournalScreen.lastCameraY;
    private float targetX = JournalScreen.lastCameraX;
    private float targetY = JournalScreen.lastCameraY;
    private int zoomLevel = JournalScreen.lastZoom;
    private float zoom = ZOOMS[JournalScreen.lastZoom];
    /**
     * Accumulated wheel travel. A notch of 1 or more makes one zoom step, and the rest is dropped.
     */
    private float wheel;
    /**
     * While anchored is set, moveCamera keeps the map point (anchorMapX, anchorMapY) under the
     * screen point (anchorX, anchorY) as zoom eases. It clears itself once zoom reaches its level.
     */
    private boolean anchored;
    private float anchorMapX;
    private float anchorMapY;
    private float anchorX;
    private float anchorY;
    /**
     * Time of the previous moveCamera call; -1 makes the first frame's dt zero.
     */
    private long lastFrame = -1L;

    /**
     * Press and pan state of the tree. pressedNode is the node under the press, flingX/flingY hold
     * the smoothed pan speed in layout units per second, and dragTime is the time of the last drag
     * event.
     */
    private boolean pressed;
    private boolean panning;
    private float pressX;
    private float pressY;
    private int pressedNode = -1;
    private float flingX;
    private float flingY;
    private long dragTime;
    /**
     * Node under the cursor this frame, or -1. drawMap sets it, and tooltips and link styles read
     * it.
     */
    private int hovered = -1;
    /**
     * A chapter tab chosen by click or showChapter. It wins over aimed in chapterShown until a
     * pan, zoom or look clears it.
     */
    private Guide.@Nullable Chapter picked;
    /**
     * The stage the camera was last aimed at. chapterShown lights its chapter while that stage is
     * inside the tree.
     */
    private @Nullable String aimed;
    /**
     * Node indices that received a drawn label this frame. drawNodeTooltip skips their tooltips,
     * and drawChapterNames avoids their labels.
     */
    private final Set<Integer> labelled = new HashSet<>();
    /**
     * Scroll offsets and their targets. The offset moves 30% of the way to the target each frame,
     * and the target is clamped to the content's overflow.
     */
    private float detailsScroll;
    private float detailsTarget;
    private float cardsScroll;
    private float cardsTarget;

    /**
     * Id of the stage shown in the details sheet. It can be null, in which case drawDetails draws
     * nothing.
     */
    private @Nullable String selected;

    /**
     * Progress revision last seen by refresh; -1 forces a check on the first frame.
     */
    private int seenRevision = -1;

    /**
     * When the current selection was made; drives selectionPop's ring burst.
     */
    private long selectedAt;
    /**
     * The full view is only restored when the journal was last left on the path tab, since the
     * other tabs have no full view.
     */
    private boolean fullTarget = JournalScreen.lastFull && JournalScreen.lastTab == Tab.PATH;
    /**
     * Raw 0..1 progress of the full view and of the drawer. scene() eases both with easeInOut
     * before laying out boxes.
     */
    private float fullRaw = fullTarget ? 1.0F : 0.0F;
    private boolean drawerTarget;
    private float drawerRaw;

    /**
     * animatedAt is the previous animate call; settleUntil is the time until which camera bounding
     * is held off.
     */
    private long animatedAt = -1L;
    private long settleUntil;

    /**
     * mapHeld and mapPressedAt tell a key-repeat of the map key from a new press. mapButton is the
     * map button's box this frame, so labels avoid it.
     */
    private boolean mapHeld;
    private long mapPressedAt;
    private @Nullable Box mapButton;

    // Search state.
    private String query = "";
    /**
     * typing is whether keys go to the search box; typedAt restarts the caret blink and stamps
     * each edit.
     */
    private boolean typing;
    private long typedAt;
    /**
     * Raw 0..1 open amount of the search box and of the match veil, advanced by animateSearch.
     */
    private float searchRaw;
    private float veilRaw;
    private long searchAnimatedAt = -1L;
    /**
     * Current search answer, or null while the query is blank.
     */
    private JournalSearch.@Nullable Result found;
    /** The last non-empty answer. */
    private JournalSearch.@Nullable Result glowing;
    /**
     * Progress revision the answer was computed at; animateSearch searches again when it differs.
     */
    private int foundRevision = -1;
    /**
     * Index in Guide.NODES of the match being viewed, or -1; currentAt is when it was chosen, for
     * the bracket and ring animations.
     */
    private int current = -1;
    private long currentAt;
    /** Per graph node: when the search sweep reaches it; -1 = not lit. */
    private long[] litAt = new long[0];
    /**
     * Start time and origin of the expanding ring drawn when new matches light up; -1 means none
     * has run yet.
     */
    private long sweepAt = -1L;
    private float sweepX;
    private float sweepY;
    /**
     * Time at which animateSearch moves the camera to the current match, or -1.
     */
    private long seekAt = -1L;
    /**
     * Time of the last search that found nothing; drives the field's shake and red border.
     */
    private long missAt = -1L;
    /**
     * When init last ran; the typing grace is counted from it.
     */
    private long shownAt;
    /**
     * Keeps the opening sounds to the first init, since init runs again on every resize.
     */
    private boolean sounded;

    /**
     * Set by the map key so that the character the same key press produces is not typed into the
     * search box.
     */
    private boolean swallowChar;

    /** Whether this screen has asked for system text input. */
    private boolean textInput;
    /**
     * The search box's rectangle this frame, or null off the path tab. drawLabels and drawFound
     * keep clear of it.
     */
    private @Nullable Box searchField;

    /**
     * The note plate under the search box this frame, or null. It is avoided like the box itself.
     */
    private @Nullable Box searchNote;
    /**
     * Position and measured label of every label placed in the last drawLabels pass. drawFound
     * redraws them above the veil, and drawChapterNames avoids them.
     */
    private final Map<Integer, int[]> labelSpots = new HashMap<>();

    private final Map<Integer, Label> labelBoxes = new HashMap<>();
    /**
     * Link boxes drawn in the details this frame. drawDetails resets them, and a click only counts
     * while the details sheet is also under the cursor.
     */
    private @Nullable Box questLink;
    private @Nullable Box spectraLink;
    public JournalScreen() {
        super(Component.translatable("item.unbound.star_journal"));
    }

    /**
     * init runs on opening and again on every resize. sounded limits the opening sounds to the
     * first call. shownAt and textInput are reset each time, so the typing grace restarts and
     * syncTextInput requests text input again.
     */
    @Override
    protected void init() {
        super.init();
        shownAt = Util.getMillis();
        textInput = false;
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
        // minecraft is null until the screen is attached, so there is nothing to ask yet.
        if (minecraft == null) return;
        boolean wanted = tab == Tab.PATH;
        // The window's own state is read as well as textInput. If text input was turned off
        // elsewhere, the request is sent again.
        boolean active =
                SDLKeyboard.SDL_TextInputActive(minecraft.getWindow().handle());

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
        // The page is 48 px narrower and 24 px shorter than the view, capped at 920×520, and
        // centred. A 1000×600 view gives a 920×520 page at (40, 40); a 600×400 view gives 552×376
        // at (24, 12).
        int w = Math.min(g.width() - 48, 920);
        int h = Math.min(g.height() - 24, 520);
        return new Box((g.width() - w) / 2, (g.height() - h) / 2, w, h);
    }

    private Box details(Box p) {
        // The inset sits 26 px inside the page's right edge, 66 below its top and 26 above its
        // bottom. On a 920×520 page at x 40 it spans x 634 to 934 and is 428 tall.
        return new Box(p.right() - 26 - DETAILS_WIDTH, p.y + 66, DETAILS_WIDTH, p.h - 66 - 26);
    }

    private Box content(Box p) {
        Box d = details(p);
        // The content starts 26 px inside the page's left edge and ends 12 px short of the
        // details, with the same top and height as the details.
        return new Box(p.x + 26, d.y, d.x - 12 - (p.x + 26), d.h);
    }

    private Box tabBox(Box p, Tab t) {
        // Header tabs sit 20 px below the page top, starting 30 px in and 156 px apart.
        return new Box(p.x + 30 + t.ordinal() * (TAB_WIDTH + 6), p.y + 20, TAB_WIDTH, TAB_HEIGHT);
    }

    private static Box chapterBox(Box content, Guide.Chapter chapter) {
        // The rows are worked out again on each call, so a chapter's box always follows the same
        // wrapping decision chapterRows makes for this content width.
        List<Guide.Chapter[]> rows = chapterRows(content);
        for (int row = 0; row < rows.size(); row++) {
            Guide.Chapter[] rowItems = rows.get(row);
            // Each tab in a row gets the same share of the row's spare width on top of its label
            // width; a negative share counts as zero.
            int extra = Math.max(0, chapterSpare(content, rowItems));

            int x = content.x + CHAPTER_MARGIN;
            // Row step of 30 px, the tab height of 26 plus 4.
            int y = content.y + CHAPTER_PAD + row * 30;

            for (Guide.Chapter c : rowItems) {
                int width = Ui.width(Texts.guide("chapter." + c.id()), 1) + extra;
                if (c == chapter) return new Box(x, y, width, CHAPTER_HEIGHT);
                x += width + CHAPTER_GAP;
            }
        }
        // Reached only when the chapter is in no row. The rows are built from
        // Guide.Chapter.values(), so every constant is found.
        throw new IllegalStateException("Unknown chapter " + chapter);
    }

    /**
     * Chapters keep one row while each still gets at least 8 px of spare width; otherwise they
     * split into two rows.
     */
    private static List<Guide.Chapter[]> chapterRows(Box content) {
        // The first row gets the extra chapter when the count is odd. With seven chapters split is
        // 4, so the rows hold 4 and 3.
        Guide.Chapter[] chapters = Guide.Chapter.values();
        if (chapterSpare(content, chapters) >= 8) return List.<Guide.Chapter[]>of(chapters);
        int split = (chapters.length + 1) / 2;
        return List.of(
                Arrays.copyOfRange(chapters, 0, split),
                Arrays.copyOfRange(chapters, split, chapters.length));
    }

    private static int chapterSpare(Box content, Guide.Chapter[] chapters) {
        int labels = 0;
        for (Guide.Chapter c : chapters) labels += Ui.width(Texts.guide("chapter." + c.id()), 1);
        // Spare width per chapter after both margins, the gaps and every label, using integer
        // division. It may be negative. For example, 500 px of content and five labels totalling
        // 300 px give (500 − 12 − 8 − 300) / 5 = 36.
        return (content.w - CHAPTER_MARGIN * 2 - (chapters.length - 1) * CHAPTER_GAP - labels)
                / chapters.length;
    }

    /** The chapters bar's height, growing by one row step when the chapters wrap. */
    private static int chapterBar(Box content) {
        // One row gives 42 px, two rows give 72.
        return CHAPTER_BAR + (chapterRows(content).size() - 1) * 30;
    }

    private static Box tree(Box content) {
        int bar = chapterBar(content);
        // The tree is the content below the chapter bar.
        return new Box(content.x, content.y + bar, content.w, content.h - bar);
    }

    /** Where the page is this frame. */
    private record Scene(float full, float slide, Box panel, Box content, Box tree, Box bar, Box button,
                         Box drawer, Box sheet, Box close) {

        /**
         * True only once the full-view animation has finished; hit tests that depend on the full
         * layout check this.
         */
        boolean whole() {
            return full >= 1f;
        }
    }

    /** Where the details are drawn this frame, or null when they are hidden. */
    private @Nullable Box detailsShown(Scene scene) {
        // In the window the inset is shown. Mid-transition nothing is shown. In the full view, the
        // drawer's sheet is shown once the drawer has started to slide.
        return scene.full() <= 0f
                ? details(scene.panel())
                : scene.whole() && scene.slide() > 0f ? scene.sheet() : null;
    }

    private Scene scene(Ui.View g) {
        // The scene at the current eased animation progress; the input handlers call this too, so
        // clicks match the last drawn layout.
        return scene(g, Ui.easeInOut(fullRaw), Ui.easeInOut(drawerRaw));
    }

    /** The scene for the given eased full-view and drawer progress. */
    private Scene scene(Ui.View g, float full, float slide) {
        // Builds both end layouts, window and full screen, and blends content, tree, bar and
        // button between them by full. The drawer is the only box placed from slide.
        Box p = panel(g);
        Box content = content(p);
        Box spread = tree(content);
        int w = g.width();
        int h = g.height();
        // At slide 0 the drawer starts at the view's right edge, fully off-screen. At 1 it starts
        // 328 px in from that edge.
        Box drawer = new Box(w - Math.round(DRAWER_WIDTH * slide), STRIP, DRAWER_WIDTH, h - STRIP);
        Box sheet = new Box(drawer.x + DRAWER_PAD, drawer.y + 12, DETAILS_WIDTH,
                drawer.h - 12 - 10);
        // The close button overlaps the sheet's top-right corner, 4 px past its right and 7 px
        // above its top.
        Box close = new Box(sheet.right() - CLOSE + 4, sheet.y - 7, CLOSE, CLOSE);
        // In the window the map button sits in the tree's top-right corner; in the full view it
        // moves to the strip's right end.
        Box collapsed = new Box(spread.right() - 6 - BUTTON, spread.y + 6, BUTTON, BUTTON);
        Box strip = new Box(w - 4 - BUTTON, 2, BUTTON, BUTTON);
        // The full layout: content covers the whole view, the tree fills below the strip up to the
        // drawer's left edge, and the chapter bar becomes the strip.
        return new Scene(full, slide, p, lerp(content, new Box(0, 0, w, h), full),
                lerp(spread, new Box(0, STRIP, drawer.x, h - STRIP), full),
                lerp(new Box(content.x, content.y, content.w, chapterBar(content)),
                        new Box(0, 0, w, STRIP), full),
                lerp(collapsed, strip, full), drawer, sheet, close);
    }

    /**
     * At the endpoints the given boxes are returned as they are. In between, the four edges are
     * blended and rounded separately, so boxes that share an edge stay touching. For example, t
     * 0.5 from (0,0,10,10) to (10,0,20,10) gives x 5, right 20, width 15.
     */
    private static Box lerp(Box a, Box b, float t) {
        if (t <= 0f) return a;
        if (t >= 1f) return b;
        int x1 = Math.round(Mth.lerp(t, a.x, b.x));
        int y1 = Math.round(Mth.lerp(t, a.y, b.y));
        // Interpolate the edges, then derive the size from them.
        int x2 = Math.round(Mth.lerp(t, a.right(), b.right()));
        int y2 = Math.round(Mth.lerp(t, a.bottom(), b.bottom()));
        return new Box(x1, y1, x2 - x1, y2 - y1);
    }

    /** A chapter's tab in this scene, between its page slot and its strip slot. */
    private Box chapterTab(Ui.View g, Scene scene, Guide.Chapter chapter) {
        // The window slot comes from the page's content, not from the blended content, so the tab
        // moves in a straight line between its two slots.
        return lerp(chapterBox(content(scene.panel()), chapter), stripTab(g, chapter), scene.full());
    }

    /** A chapter's tab in the full view's top strip. */
    private static Box stripTab(Ui.View g, Guide.Chapter chapter) {
        // Strip tabs always stay in one row starting at x 6. Each is its label width plus stripPad
        // wide, and they are 2 px apart; the window's row wrapping does not apply here.
        int pad = stripPad(g);
        int x = 6;
        for (Guide.Chapter c : Guide.Chapter.values()) {
            int width = Ui.width(Texts.guide("chapter." + c.id()), 1) + pad;
            if (c == chapter) return new Box(x, 3, width, STRIP_TAB);
            x += width + 2;
        }
        throw new IllegalStateException("Unknown chapter " + chapter);
    }

    /** The strip's chapter row width at the given pad. */
    private static int stripWidth(int pad) {
        // Two pixels per gap plus each label plus pad. For example, three labels of 40, 50 and 60
        // px at pad 8 give 4 + 48 + 58 + 68 = 178.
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
        // Tries pads 16, 12 and 8 against the room left beside the long progress text. If none
        // fits, pad 8 is kept when it fits beside the short text or beside no text; otherwise 6 is
        // used.
        int room = stripRoom(g, progressText());
        for (int pad : new int[]{16, 12, 8}) if (stripWidth(pad) <= room) return pad;
        return stripWidth(8)
                <= Math.max(stripRoom(g, progressShort()), stripRoom(g, null))
                ? 8 : 6;
    }

    /** The strip width left for the chapter row beside the buttons and the given progress text. */
    private static int stripRoom(Ui.View g, @Nullable Component progress) {
        // Takes away the 4 px edge, two 20 px buttons with a 4 px gap, a 10 px gap, the text plus
        // 12, and 6 more. For example, an 800 px view with an 80 px text leaves 800 − 4 − 20 − 4 −
        // 20 − 10 − 92 − 6 = 644.
        return g.width() - 4
                - BUTTON - 4 - BUTTON
                - 10 - (progress == null ? 0 : Ui.width(progress, 1) + 12) - 6;
    }

    private static Component stripProgress(Ui.View g) {
        // The long form is used when the row fits beside it at pad 8; otherwise the short form.
        // drawStripProgress may still move the short form into the tree's corner.
        return stripWidth(8) <= stripRoom(g, progressText())
                ? progressText() : progressShort();
    }

    private static Component progressShort() {
        // Counts the guide stages the progress holds against the total, for the compact strip
        // text.
        Progress p = ClientProgress.get();
        long learned = Guide.NODES.stream().filter(n -> p.has(n.id())).count();
        return Texts.guide("progress.short", learned, Guide.NODES.size());
    }

    private static Component progressText() {
        // Same count as progressShort, in the long wording used in the header and the strip.
        Progress p = ClientProgress.get();
        long learned = Guide.NODES.stream().filter(n -> p.has(n.id())).count();
        return Texts.guide("progress", learned, Guide.NODES.size());
    }

    /**
     * Advances the full-view and drawer animations, shifting the camera by the tree's center
     * movement so the map stays in place on screen.
     */
    private void animate(Ui.View g) {
        // dt is capped at 0.1 s, so a stalled frame advances the animation by no more than that.
        // The first call gets dt 0.
        long now = Util.getMillis();
        float dt = animatedAt < 0L ? 0f : Math.min(0.1F, (now - animatedAt) / 1000f);
        animatedAt = now;
        float fullBefore = fullRaw;
        float drawerBefore = drawerRaw;
        fullRaw = approach(fullRaw, fullTarget ? 1f : 0f, dt / FULL_SECONDS);
        drawerRaw = approach(drawerRaw, drawerTarget ? 1f : 0f, dt / DRAWER_SECONDS);
        // Nothing moved, so the camera needs no shift and the settle window is not extended.
        if (fullRaw == fullBefore && drawerRaw == drawerBefore) return;

        // The camera stays unclamped until 300 ms after the last animated frame, so bound does not
        // pull it while the tree resizes.
        settleUntil = now + SETTLE_MILLIS;
        // screenX is tree.x + tree.w / 2 + (nodeX − cameraX) · zoom. Moving cameraX by the
        // centre's movement divided by zoom keeps every node at the same screen spot. For example,
        // a centre that moves 120 px at zoom 1.5 shifts the camera by 80.
        Box before = scene(g, Ui.easeInOut(fullBefore), Ui.easeInOut(drawerBefore)).tree();
        Box after = scene(g).tree();
        float dx = (after.x + after.w / 2f - before.x - before.w / 2f) / zoom;
        float dy = (after.y + after.h / 2f - before.y - before.h / 2f) / zoom;
        cameraX += dx;
        cameraY += dy;
        targetX += dx;
        targetY += dy;
    }

    /**
     * Moves from towards to by at most step, without overshooting. For example, approach(0.9, 1,
     * 0.25) returns 1 and approach(0.5, 0, 0.25) returns 0.25.
     */
    private static float approach(float from, float to, float step) {
        return from < to ? Math.min(to, from + step) : Math.max(to, from - step);
    }

    /** Toggles the full view on the path tab; leaving it also closes the drawer. */
    private void toggleFull() {
        // Only the path tab has a full view. Leaving it also sets the drawer target to closed.
        if (tab != Tab.PATH) return;
        fullTarget = !fullTarget;
        lastFull = fullTarget;
        if (!fullTarget) drawerTarget = false;
        // Snapping zoom and dropping the anchor stop moveCamera from recomputing the camera from
        // the anchor, which would override the shift animate applies while the tree changes size.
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
        // Only the full view has a drawer; in the window the inset always shows the details.
        if (!fullTarget) return;
        if (!drawerTarget) {
            drawerTarget = true;
            Ui.play(ModSounds.of("act.journal.page"), 1.25F, 0.45F);
        }
        // With no selection, or a stage the layout lacks, the drawer opens without moving the
        // camera.
        int index = selected == null ? -1 : layout().index(selected);
        if (index < 0) return;
        Ui.View g = Ui.view(0, 0);
        Box fullTree = scene(g).tree();
        // The tree as it will stand with the drawer fully open, compared against the current
        // tree's centre at the zoom level's factor.
        Box target = scene(g, 1f, 1f).tree();
        float z = ZOOMS[zoomLevel];
        float centerX = fullTree.x + fullTree.w / 2f;
        float centerY = fullTree.y + fullTree.h / 2f;

        float margin = 68.0F;
        float sx = layout().x(index);
        float sy = layout().y(index);
        // The visible tree's bounds, in layout coordinates.
        float minX = targetX + (target.right() - margin - centerX) / z;
        float maxX = targetX + (target.x + margin - centerX) / z;
        float minY = targetY + (target.bottom() - 26 - centerY) / z;
        float maxY = targetY + (target.y + 26 - centerY) / z;
        float dx = sx > minX ? sx - minX : sx < maxX ? sx - maxX : 0f;
        float dy = sy > minY ? sy - minY : sy < maxY ? sy - maxY : 0f;
        if (dx != 0f || dy != 0f) {
            targetX += dx;
            targetY += dy;
            anchored = false;
            // The pan breaks any chapter or anchor focus, so the lit chapter is worked out again
            // from the view.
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
        // The box's right edge sits 6 px inside the tree's right edge, and 24 px further in while
        // windowed, so it clears the corner map button by 4 px. Full width is the tree width less
        // 64, between 20 and 236; a 500 px tree gives 236. At t 0 the box is the 20 px button.
        Box spread = scene.tree();
        int right = Math.round(spread.right() - 6 - (1f - scene.full()) * 24);
        int width = Math.max(BUTTON, Math.min(SEARCH_WIDTH, spread.w - 40 - 24));
        width = Math.round(Mth.lerp(Ui.easeOut(t), BUTTON, width));
        return new Box(right - width, spread.y + 6, width, BUTTON);
    }

    /**
     * Clear, next and previous are 13×14 hit boxes stepping left from the field's right edge, at
     * 16, 30 and 44 px in.
     */
    private static Box searchClear(Box field) {
        return new Box(field.right() - 16, field.y + 3, 13, 14);
    }

    /** The next and previous match buttons, left of the clear button. */
    private static Box searchNext(Box field) {
        return new Box(field.right() - 16 - 14, field.y + 3, 13, 14);
    }

    private static Box searchPrev(Box field) {
        return new Box(field.right() - 16 - 14 * 2, field.y + 3, 13, 14);
    }

    /**
     * The search counts as active on the path tab while the box is focused or still holds a query.
     */
    private boolean searching() {
        return tab == Tab.PATH && (typing || !query.isEmpty());
    }

    /**
     * True only for an answer with at least one match; a blank query or a miss gives false.
     */
    private boolean anyFound() {
        return found != null && found.nodes().length > 0;
    }

    /** Starts typing in the search box, switching to the path tab first if needed. */
    private void focusSearch() {
        // Switching tabs also resets the selection, as a header tab click does. The sounds play
        // only when focus starts on an empty query.
        if (tab != Tab.PATH) {
            tab = Tab.PATH;
            lastTab = tab;
            select(defaultSelection());
            Ui.play(ModSounds.of("act.journal.page"), 1f, 0.5F);
        }
        if (!typing) {
            typing = true;
            typedAt = Util.getMillis();
            // An existing query keeps its matches, so only a fresh search gets the opening sound.
            if (query.isEmpty()) {
                Ui.play(SoundEvents.UI_BUTTON_CLICK, 1.8F, 0.22F);
                Ui.play(ModSounds.of("act.journal.search"), 1.5F, 0.35F);
            }
        }
    }

    /** Stops typing and clears the query. */
    private void closeSearch() {
        // Clearing through setQuery sets found to null, which fades the veil out in animateSearch.
        typing = false;
        if (!query.isEmpty()) setQuery("");
        Ui.play(ModSounds.layer(SoundEvents.SPYGLASS_STOP_USING), 1.5F, 0.35F);
    }

    /**
     * An unchanged text does nothing, so the sweep and sounds never repeat for the same query.
     */
    private void setQuery(String text) {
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
        // The revision stamp is taken before the blank check, so a blank query does not trigger
        // another search on the next progress change.
        long now = Util.getMillis();
        foundRevision = ClientProgress.revision();
        // A blank query drops the answer but leaves glowing and the light times. The veil fades
        // out on the old matches, and animateSearch clears glowing when the fade ends.
        if (query.isBlank()) {
            found = null;
            current = -1;
            seekAt = -1L;
            return;
        }
        JournalSearch.Result previous = found;
        JournalSearch.Result result = JournalSearch.find(query, ClientProgress.get(), recipes);
        int count = Guide.NODES.size();
        // Light times are sized to the node count; a new array starts with every node unlit.
        if (litAt.length != count) {
            litAt = new long[count];
            Arrays.fill(litAt, -1L);
        }
        // Only nodes new to this answer get a light time: when the sweep reaches them.
        boolean swept = false;
        // Geometry only: the view's mouse position is not read here, and the box is taken fully
        // open so the sweep starts where the field's icon ends up.
        Scene scene = scene(Ui.view(0, 0));
        Box spread = scene.tree();
        Box box = searchBox(scene, 1f);
        float originX = box.x + 10;
        float originY = box.y + box.h / 2f;
        for (int i = 0; i < count; i++) {
            if (!result.contains(i)) {
                litAt[i] = -1L;
            } else if (litAt[i] < 0L) {
                // A new match gets a light time of now plus its screen distance from the box
                // divided by SWEEP. A node 650 px away lights 500 ms later; nodes still matched
                // keep their time.
                float x = screenX(spread, layout().x(i));
                float y = screenY(spread, layout().y(i));
                litAt[i] = now + (long) ((Mth.length(x - originX, y - originY) / SWEEP) * 1000f);
                swept = true;
            }
        }
        found = result;
        // A miss keeps the earlier non-empty answer in glowing, so the veil fades out over what
        // was found.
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
        // glowing holds the last non-empty answer; drawMap draws the veil from it.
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
            // Typed searches move the camera after SEEK_DELAY. Progress-driven searches (typed
            // false) never move it.
            seekAt = typed ? now + SEEK_DELAY : -1L;
        }
    }

    /** The matched node closest to the camera target, in layout space. */
    private int nearestFound(JournalSearch.Result result) {
        // Uses squared layout distance to the camera target, not the eased camera. An empty answer
        // gives -1, which research never asks for.
        int best = -1;
        float bestDistance = Float.MAX_VALUE;
        for (int id : result.nodes()) {
            float d = Mth.lengthSquared(layout().x(id) - targetX, layout().y(id) - targetY);
            if (d < bestDistance) {
                bestDistance = d;
                best = id;
            }
        }
        return best;
    }

    /**
     * Recipe or scheme part under the cursor this frame, reset at the start of every frame; a
     * click opens its recipe when it has one.
     */
    private GuideRecipes.@Nullable Part pointedPart;

    /**
     * Whether the recipe back button is under the cursor this frame.
     */
    private boolean pointedBack;

    /** Moves to the next or previous match, or signals a miss when nothing is found. */
    private void step(int step) {
        // Without matches, the miss signal only plays when there is a query to miss with.
        if (!anyFound()) {
            if (!query.isBlank()) { missAt = Util.getMillis(); Ui.play(ModSounds.of("act.journal.search.none"), 0.6f, 0.3f); }
            return;
        }
        int[] all = found.nodes();
        int at = found.indexOf(current);
        // Off any match, forward starts at the first and backward at the last. On a match,
        // floorMod wraps: at position 0 stepping −1 among 5 matches gives position 4.
        int next = at < 0 ? (step > 0 ? 0 : all.length - 1) : Math.floorMod(at + step, all.length);
        goTo(all[next], true);
    }

    /**
     * Cancelling seekAt keeps a pending seek from jumping again after this explicit move.
     */
    private void goTo(int index, boolean animates) {
        current = index;
        currentAt = Util.getMillis();
        seekAt = -1L;
        String id = Guide.NODES.get(index).id();
        // select resets the scroll and the recipe trail, so it is skipped when the match is
        // already selected.
        if (!id.equals(selected)) select(id);
        lookAt(id, false);
        // With the drawer open, openDrawer pans the match out from under it.
        if (drawerTarget) openDrawer();
        if (animates) {
            Ui.play(ModSounds.of("act.journal.goto"), 1.5f, 0.45f);
            Ui.play(ModSounds.layer(SoundEvents.BOOK_PAGE_TURN), 1.4f, 0.25f);
        }
    }

    /**
     * dt is capped at 0.1 s like animate. It runs before the scene is built, so the search box
     * size is current for this frame.
     */
    private void animateSearch() {
        long now = Util.getMillis();
        float dt = searchAnimatedAt < 0 ? 0.0f : Math.min(0.1f, (now - searchAnimatedAt) / 1000.0f);
        searchAnimatedAt = now;
        boolean searching = searching();
        // New progress can change what a query matches, so the answer is rebuilt without the typed
        // sounds or a camera seek.
        if (searching && !query.isBlank() && foundRevision != ClientProgress.revision()) research(false);
        searchRaw = approach(searchRaw, searching ? 1.0f : 0.0f, dt / SEARCH_SECONDS);
        // The veil needs both an active search and matches; a miss fades it even while typing
        // continues.
        veilRaw = approach(veilRaw, searching && anyFound() ? 1.0f : 0.0f, dt / VEIL_SECONDS);
        // glowing is cleared only after the veil has faded, so the last matches stay lit
        // throughout the fade.
        if (veilRaw <= 0.0f && !anyFound()) glowing = null;
        if (seekAt >= 0 && now >= seekAt) {
            seekAt = -1L;
            // The seek moves the camera without sound; it is skipped if the matches vanished in
            // the meantime.
            if (current >= 0 && anyFound()) goTo(current, false);
        }
    }

    private Component searchCount() {
        // Empty with no answer; "none" on a miss; "n of m" while on a match; otherwise just the
        // total.
        if (found == null) return Component.empty();
        int count = found.nodes().length;
        if (count == 0) return Texts.guide("search.none");
        int at = found.indexOf(current);
        return at >= 0 ? Texts.guide("search.count", at + 1, count) : Texts.guide("search.total", count);
    }

    /**
     * Drops trailing blanks, then the last word, keeping the space before it. "red star " becomes
     * "red " and "nebula" becomes "".
     */
    private static String dropWord(String text) {
        String trimmed = text.stripTrailing();
        int space = trimmed.lastIndexOf(' ');
        return space < 0 ? "" : trimmed.substring(0, space + 1);
    }

    /**
     * An empty query stops typing. A non-empty one opens the path tab first when needed. A hit
     * sets seekAt to now, so the next frame moves the camera to the current match.
     */
    public void search(String query) {
        typing = !query.isEmpty();
        if (tab != Tab.PATH && typing) focusSearch();
        setQuery(query);
        if (anyFound()) seekAt = Util.getMillis();
    }

    public void searchStep(int step) { step(step); }

    /** The whole state of the search in words: how the panel stands, what the query finds and what is open in it. */
    public String describeSearch() {
        // Formats numbers with the root locale, so the text is the same in every language.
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
        // The instant look puts the start in the centre at once. picked is set after lookAt,
        // because lookAt clears it.
        select(chapterStart(chapter));
        float[] spot = chapterSpot(chapter);
        lookAt(spot[0], spot[1], true);
        picked = chapter;
    }

    /** Selects a stage, centres the camera on it and opens the drawer. */
    public void showNode(String id) {
        // Unknown ids are ignored. The drawer only opens in the full view, since openDrawer
        // returns otherwise.
        if (Guide.node(id) == null) return;
        select(id);
        lookAt(id, true);
        openDrawer();
    }


    /**
     * Counts the stages that are neither hidden nor locked and whose centre is inside the tree,
     * and reports those without a drawn label along with the camera, zoom and layout report.
     */
    public String describeMap() {
        Scene scene = scene(Ui.view(0, 0));
        Box tree = scene.tree();
        Progress progress = ClientProgress.get();
        List<String> unlabelled = new ArrayList<>();
        int nodes = 0;
        for (int i = 0; i < Guide.NODES.size(); i++) {
            if (Guide.NODES.get(i).state(progress) == GuideNode.State.HIDDEN) continue;
            if (Guide.NODES.get(i).state(progress) == GuideNode.State.LOCKED) continue;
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
        // Returns the centre of the named control, or null when it is not shown in this state. An
        // unknown name is looked up as a stage id.
        Ui.View view = Ui.view(0, 0);
        Scene scene = scene(view);
        if (name.equals("fullscreen") || name.equals("close") || name.equals("drawer")) {
            Box box = switch (name) {
                // The map button exists only on the path tab; the close button and sheet only once
                // the full view is complete and the drawer has started to open.
                case "fullscreen" -> tab == Tab.PATH ? scene.button() : null;
                case "close" -> scene.whole() && scene.slide() > 0 ? scene.close() : null;
                default -> scene.whole() && scene.slide() > 0 ? scene.sheet() : null;
            };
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
            // questLink and spectraLink are the boxes from the last drawn frame, and null when
            // those links were not drawn.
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
            // The chapter name is matched against the enum constant in upper case, so
            // "first_light" finds FIRST_LIGHT.
            Box box = chapterTab(view, scene, Guide.Chapter.valueOf(arg.toUpperCase(Locale.ROOT)));
            return new float[] {box.x + box.w / 2.0f, box.y + box.h / 2.0f};
        }
        int node = layout().index(arg);
        if (node < 0) return null;
        Box tree = scene.tree();
        float x = screenX(tree, layout().x(node)), y = screenY(tree, layout().y(node));
        Box inner = new Box(tree.x + 12, tree.y + 12, tree.w - 24, tree.h - 24);
        // A stage outside the tree less a 12 px border brings the camera to it instantly, so the
        // returned point lies inside the tree.
        if (!inner.contains(x, y)) { lookAt(arg, true); x = screenX(tree, layout().x(node)); y = screenY(tree, layout().y(node)); }
        return new float[] {x, y};
    }

    /** The path geometry, rebuilt when the language of the texts changes: the layout reads them. */
    private static PathLayout layout() {
        // The layout is rebuilt when the language code changes or when a different Language
        // instance is installed. Node label sizes depend on the translated titles.
        String language = Minecraft.getInstance().getLanguageManager().getSelected();
        var strings = Language.getInstance();
        if (layout == null || !language.equals(layoutLanguage) || strings != layoutStrings) {
            var entries = entries();
            for (GuideNode node : Guide.NODES) {
                String key = "guide.unbound.node." + node.id().replace('/', '.') + ".title";
                // Stages whose ids start with "master/" are exempt from the missing-text warning.
                if (!node.id().startsWith("master/") && !Language.getInstance().has(key))
                    ModCommon.LOGGER.warn("Journal stage {} has no texts: add them to tools/progression/texts_frontier.py", node.id());
            }
            layout = PathLayout.of(entries);
            layoutLanguage = language;
            layoutStrings = strings;
            // A layout with conflicts is logged as an error and one without as debug; both log
            // once per rebuild.
            if (layout.conflicts() > 0) ModCommon.LOGGER.error("Journal layout ({}): {}", language, layout.report());
            else ModCommon.LOGGER.debug("Journal layout ({}): {}", language, layout.report());
        }
        return layout;
    }

    /** Every stage of the path with the size of its wrapped title label. */
    public static List<PathLayout.Entry> entries() {
        // Feeds PathLayout with each stage's chapter, parents and label size, so the layout
        // reserves room for the titles.
        List<PathLayout.Entry> entries = new ArrayList<>();
        for (GuideNode node : Guide.NODES) {
            List<String> lines = labelLines(node.id());
            entries.add(new PathLayout.Entry(node.id(), node.chapter().ordinal(), node.parents(),
                    labelWidth(lines), lines.size() * LABEL_LINE - 2));
        }
        return entries;
    }

    /** A stage title broken into lines at most 84 pixels wide. */
    public static List<String> labelLines(String id) {
        // Uses the same two-line split as the labels drawn on the map, so the layout and the
        // drawing agree on sizes.
        return split(Texts.title(id).getString(), LABEL_WIDTH);
    }

    /**
     * Widest line at scale 1; a label is as wide as its longest line.
     */
    private static int labelWidth(List<String> lines) {
        int widest = 0;
        for (String line : lines) widest = Math.max(widest, Ui.width(Component.literal(line), 1));
        return widest;
    }

    /** How far from the trunk the branches of the path reach, with a margin. */
    private static float edgeX() { return Math.max(EDGE, layout().reach() + 6.0f); }

    /**
     * Maps layout coordinates to the screen with the camera at the tree's centre. For example, a
     * tree at x 100 that is 400 wide, camera 50, zoom 1.5 and a node at 70 give 100 + 200 + 30 =
     * 330.
     */
    private float screenX(Box tree, float nodeX) { return tree.x + tree.w / 2.0f + (nodeX - cameraX) * zoom; }

    private float screenY(Box tree, float nodeY) { return tree.y + tree.h / 2.0f + (nodeY - cameraY) * zoom; }

    /** Sets the camera target and stops any fling; an instant move jumps the camera there at once. */
    private void lookAt(float x, float y, boolean instant) {
        // Any look clears the picked and aimed focus and stops the fling and the zoom anchor. An
        // instant look also moves the camera.
        picked = null;
        aimed = null;
        targetX = x;
        targetY = y;
        anchored = false;
        flingX = flingY = 0.0f;
        if (instant) { cameraX = x; cameraY = y; }
    }

    /** Aims the camera at a stage of the path, if the layout has it. */
    private void lookAt(@Nullable String node, boolean instant) {
        // A stage not in the layout leaves the camera untouched. aimed is set after the inner
        // lookAt, because that call clears it.
        int index = node == null ? -1 : layout().index(node);
        if (index < 0) return;
        lookAt(layout().x(index), layout().y(index), instant);
        aimed = node;
    }

    /** Where a chapter starts on the path, or the current camera spot if it has no start. */
    private float[] chapterSpot(Guide.Chapter chapter) {
        // Without a start stage, the current camera spot is returned, so the camera stays put.
        PathLayout layout = layout();
        String start = chapterStart(chapter);
        int node = start == null ? -1 : layout.index(start);
        return node < 0 ? new float[] {cameraX, cameraY} : new float[] {layout.x(node), layout.y(node)};
    }

    /** The chapter lit among the tabs: a picked one, else the aimed stage's while it is on screen, else the nearest. */
    private Guide.Chapter chapterShown(Box tree) {
        // An aimed stage counts only while it is not hidden and its centre lies inside the tree;
        // otherwise the nearest visible stage's chapter is used.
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
        // Falls back to FIRST_LIGHT when every stage is hidden.
        Progress progress = ClientProgress.get();
        PathLayout layout = layout();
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
     * 0 at zoom 0.8 or more and 1 at 0.6 or less, blending in between. Among the levels only 0.5
     * is fully starry; zoom 1 and 1.5 show medals.
     */
    private float starry() { return Mth.clamp((0.8f - zoom) / 0.2f, 0.0f, 1.0f); }

    /**
     * The hit and link inset radius: 13 px for medals, down to 6 for stars.
     */
    private float nodeRadius() { return Mth.lerp(starry(), 13.0f, 6.0f); }

    /**
     * The hit range starts at the radius plus 3 and shrinks to each closer hit, so the nearest
     * visible node wins. Hidden nodes never match.
     */
    private int nodeAt(Box tree, float mx, float my) {
        Progress progress = ClientProgress.get();
        PathLayout layout = layout();
        int best = -1;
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
        // Time since opening in seconds; open eases from 0 to 1 over OPEN_SECONDS.
        float life = (Util.getMillis() - openedAt) / 1000.0f;
        float open = Ui.easeOut(life / OPEN_SECONDS);
        // A dark wash over the world that fades in with the opening.
        g.fill(0, 0, width, height, Ui.alpha(0xFF02030A, 0.72f * open));

        var view = Ui.begin(g, mouseX, mouseY);
        // Animations and the text-input sync run before the scene is built, so this frame's boxes
        // use this frame's progress.
        animate(view);
        animateSearch();
        syncTextInput();
        Scene scene = scene(view);
        float full = scene.full();
        // The page slides up into place on opening; the slide shrinks to nothing as the full view
        // takes over.
        g.pose().translate(0.0f, (1.0f - open) * 28.0f * (1.0f - full));
        // In fullscreen the content fades in with the opening; in the window it is drawn solid.
        float windowAlpha = scene.whole() ? open : 1.0f;
        Box panel = scene.panel();
        Box content = scene.content();
        Box tree = scene.tree();
        Box detailBox = details(panel);
        // refresh handles progress changes and moves the camera before any node positions are read
        // this frame.
        refresh(tree);
        // Pointers are cleared each frame; the drawing of recipes, schemes and see-also rows sets
        // them again.
        pointedPart = null;
        pointedBack = false;
        boolean path = tab == Tab.PATH;
        // Kept for drawLabels and drawFound, which keep labels and markers off these controls.
        mapButton = path ? scene.button() : null;
        searchField = path ? searchBox(scene, searchRaw) : null;
        // The note only lives while the search box is fully open.
        if (!searching() || searchRaw < 1.0f) searchNote = null;

        // The window panel and the detail inset, hidden once fully in fullscreen.
        if (full < 1.0f) {
            // The page, header and inset are drawn while windowed or mid-transition.
            Ui.sprite(g, "journal/panel", panel.x, panel.y, panel.w, panel.h);
            drawHeader(g, view, panel);

            g.fill(detailBox.x, detailBox.y, detailBox.right(), detailBox.bottom(), 0xFF0A0D20);
            Ui.sprite(g, "journal/inset", detailBox.x, detailBox.y, detailBox.w, detailBox.h);
            Ui.layer(g);
            Clip.push(g, detailBox.x + 4, detailBox.y + 4, detailBox.right() - 4, detailBox.bottom() - 4);
            drawDetails(g, view, detailBox, life);
            Clip.pop(g);
            if (full > 0.0f) {
                // While the full view grows, the window's details are covered, so their pointers
                // and links must not take clicks.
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
        g.fill(content.x, content.y, content.right(), content.bottom(), Ui.alpha(Ui.SPACE, windowAlpha));
        Ui.layer(g);
        // On the path the stars shift with the camera for parallax; other tabs use a fixed field.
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
                // Mid-transition the strip progress fades in with full.
                if (full > 0.0f) drawStripProgress(g, view, scene, full * windowAlpha);
            }
            case BODIES -> drawBodyCards(g, view, content);
            case CONSTELLATIONS -> drawConstellationCards(g, view, content);
        }
        Clip.pop(g);

        // Frame over the content, fading out towards fullscreen
        if (full < 1.0f) Ui.sprite(g, "journal/inset", content.x, content.y, content.w, content.h, Ui.alpha(0xFFFFFFFF, 1.0f - full));

        // The drawer draws above the map, but only in the full view.
        if (scene.slide() > 0.0f && full > 0.0f) drawDrawer(g, view, scene, life);
        drawPartTooltip(g, view);
        // Tooltips of the path, drawn on top of everything else.
        if (path) {
            // Tooltips are clamped to an edge: the inset's left while windowed, the drawer's left
            // while it is open, otherwise the view's right.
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

    /**
     * On a progress change, a missing selection (or, on the path, one that is not a guide stage)
     * is replaced by the first open stage.
     */
    private void refresh(Box tree) {
        Progress progress = ClientProgress.get();
        if (seenRevision != ClientProgress.revision()) {
            seenRevision = ClientProgress.revision();
            if (selected == null || (tab == Tab.PATH && Guide.node(selected) == null))
                select(firstOpen(progress));
        }
        // The camera follows the first open stage whenever it changes.
        String goal = firstOpen(progress);
        if (!goal.equals(lastGoal)) {
            lastGoal = goal;
            if (tab == Tab.PATH) select(goal);
            lookAt(goal, true);
        }
        // A NaN camera means no spot was ever stored, so the first opening starts on the goal.
        if (Float.isNaN(cameraX) || Float.isNaN(cameraY)) lookAt(goal, true);
        moveCamera(tree);
    }

    /** Eases zoom and camera toward their targets and keeps both within the layout. */
    private void moveCamera(Box panel) {
        // The parameter is the tree box that extractRenderState passes in. dt is capped at 0.1 s;
        // ease is 1 − e^(−12·dt), about 0.18 at 60 frames per second.
        long now = Util.getMillis();
        float dt = lastFrame < 0 ? 0 : Math.min(0.1F, (now - lastFrame) / 1000.0F);
        lastFrame = now;
        float ease = 1 - (float) Math.exp(-dt * 12);
        float zoomTo = ZOOMS[zoomLevel];
        // Zoom snaps to its level once within 0.002, so anchoring can end.
        zoom = Math.abs(zoomTo - zoom) < 0.002F ? zoomTo : Mth.lerp(ease, zoom, zoomTo);
        if (anchored) {
            // Solves screen = centre + (map − camera) · zoom for the camera, keeping the anchor's
            // map point under the anchor while zoom changes.
            cameraX = anchorMapX - (anchorX - (panel.x + panel.w / 2.0F)) / zoom;
            cameraY = anchorMapY - (anchorY - (panel.y + panel.h / 2.0F)) / zoom;
            // The anchor releases once zoom has reached its level.
            anchored = zoom != zoomTo;
        } else if (!panning) {
            cameraX = Mth.lerp(ease, cameraX, targetX);
            cameraY = Mth.lerp(ease, cameraY, targetY);
        }
        // Bounding during a pan keeps the drag inside the map; otherwise it waits for the settle
        // window after animations.
        if (panning || now >= settleUntil) {
            float[] bounds = bound(cameraX, cameraY, panel, zoom);
            cameraX = bounds[0];
            cameraY = bounds[1];
        }
        // The target is bounded against the map box of the layout the animations settle into.
        Scene frame = scene(Ui.view(0, 0), fullTarget ? 1 : 0, drawerTarget ? 1 : 0);
        // Offset between the settled tree's centre and the current tree's centre, in layout units,
        // so the target can be bounded in the settled frame and converted back.
        float shiftX = (frame.tree().x + frame.tree().w / 2.0F - panel.x - panel.w / 2.0F) / zoomTo;
        float shiftY = (frame.tree().y + frame.tree().h / 2.0F - panel.y - panel.h / 2.0F) / zoomTo;
        float[] bounds = bound(targetX + shiftX, targetY + shiftY, frame.tree(), zoomTo);
        targetX = bounds[0] - shiftX;
        targetY = bounds[1] - shiftY;
        // Saves the bounded target and the zoom level for the next opening.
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
        // Clamps the camera so the visible nodes' bounding box, plus margins, stays in reach. It
        // then moves the camera by the smallest amount that brings at least one visible node
        // within slip of the centre.
        Progress progress = ClientProgress.get();
        PathLayout layout = layout();
        // Margins are given in screen pixels and divided by zoom into layout units, so they stay
        // the same size on screen.
        float margin = EDGE / zoom;
        float reach = edgeX() / zoom;
        float halfX = panel.w / 2.0F / zoom;
        float halfY = panel.h / 2.0F / zoom;
        float minX = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        for (int i = 0; i < Guide.NODES.size(); i++) {
            if (Guide.NODES.get(i).state(progress) != GuideNode.State.HIDDEN) {
                minX = Math.min(minX, layout.x(i));
                maxX = Math.max(maxX, layout.x(i));
                minY = Math.min(minY, layout.y(i));
                maxY = Math.max(maxY, layout.y(i));
            }
        }
        // minX stays above maxX only when every node is hidden; the camera is returned as given.
        if (minX > maxX) { // no visible node
            return new float[] {x, y};
        }
        // within picks the middle when the view is wider than the nodes plus margins, which
        // centres a small map.
        x = within(x, minX - reach + halfX, maxX + reach - halfX);
        y = within(y, minY - margin + halfY, maxY + margin - halfY);
        // How far a node may sit from the centre and still lie inside the view with its margin.
        // For example, half a view of 300 with a reach of 100 gives 200.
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
            // The camera moves only by a node's overhang beyond slip. With slip 200, a node 250 to
            // the left gives a move of −50. The node needing the smallest move decides.
            float moveX = Math.signum(nx) * Math.max(0, Math.abs(nx) - slipX);
            float moveY = Math.signum(ny) * Math.max(0, Math.abs(ny) - slipY);
            float total = moveX * moveX + moveY * moveY;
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
        // Clamps into [min, max]; an empty range gives its midpoint. For example, within(5, 10, 4)
        // is 7.
        return min <= max ? Mth.clamp(value, min, max) : (min + max) / 2;
    }

    /** Selects a node and resets the card's scroll and the recipe trail. */
    private void select(@Nullable String id) {
        // aimed is set as well, so the chapter of a fresh selection is lit while the stage is on
        // screen.
        selected = id;
        aimed = id;
        selectedAt = Util.getMillis();
        detailsTarget = 0;
        detailsScroll = 0;
        recipeTrail.clear();
    }

    /** 1 right after selecting, easing to 0. */
    private float selectionPop() {
        // 1 just after a selection, easing to 0 over 250 ms; drives the growing, fading selection
        // arcs.
        return 1 - Ui.easeOut((Util.getMillis() - selectedAt) / 250.0F);
    }

    /**
     * Where a chapter opens: its first available node, else a done node, else a
     * locked one; among those, entries without a parent in the chapter first.
     */
    private static @Nullable String chapterStart(Guide.Chapter chapter) {
        // The first available stage is returned at once. Otherwise slots 0 to 3 take the first
        // done stage with no parent in the chapter, the first done stage with one, then the same
        // two for locked stages; the first filled slot wins.
        Progress progress = ClientProgress.get();
        String[] pick = new String[4];
        for (GuideNode node : chapter.nodes()) {
            GuideNode.State state = node.state(progress);
            if (state == GuideNode.State.AVAILABLE) {
                return node.id();
            }
            // Hidden stages are never a chapter's start.
            if (state != GuideNode.State.DONE && state != GuideNode.State.LOCKED) {
                continue;
            }
            boolean rooted = false; // some parent lies in this chapter
            for (String parent : node.parents()) {
                GuideNode parentNode = Guide.node(parent);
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
        return null;
    }

    /** The first available node, else the last done one, else the journal. */
    private static String firstOpen(Progress progress) {
        // The first available stage in guide order. Failing that, the last done one; with no
        // progress, "journal".
        String frontier = "journal";
        for (GuideNode node : Guide.NODES) {
            GuideNode.State state = node.state(progress);
            if (state == GuideNode.State.AVAILABLE) {
                return node.id();
            }
            if (state == GuideNode.State.DONE) {
                frontier = node.id();
            }
        }
        return frontier;
    }

    /**
     * Header tabs use the selected sprite for the current tab and the hover sprite under the
     * cursor; the extra screen tabs follow, then the title and progress on the right.
     */
    private void drawHeader(GuiGraphicsExtractor graphics, Ui.View view, Box panel) {
        for (Tab candidate : Tab.values()) {
            Box box = tabBox(panel, candidate);
            boolean hovered = box.contains(view.mouseX(), view.mouseY());
            String sprite = candidate == this.tab ? "journal/tab_selected"
                : hovered ? "journal/tab_hover"
                : "journal/tab";
            Ui.sprite(graphics, sprite, box.x, box.y, box.w, box.h);
            Ui.sprite(graphics, "journal/tab_icon/" + candidate.id, box.x + 8, box.y + 5, 24, 24);
            int color = candidate == this.tab ? Ui.GOLD : hovered ? Ui.TEXT : Ui.TEXT_DIM;
            Ui.text(graphics, Texts.guide("tab." + candidate.id), box.x + 38, box.y + 9, color, 2);
        }
        drawQuestTab(graphics, view, panel);
        drawLexiconTab(graphics, view, panel);
        drawAnomalyTab(graphics, view, panel);
        drawSpectraTab(graphics, view, panel);
        Progress progress = ClientProgress.get();
        long done = Guide.NODES.stream().filter(n -> progress.has(n.id())).count();
        // right-aligned, left of the settings button
        Ui.textRight(graphics, title, panel.right() - 34, panel.y + 20, Ui.GOLD, 2);
        Ui.textRight(graphics, Texts.guide("progress", done, Guide.NODES.size()), panel.right() - 34, panel.y + 42, Ui.TEXT_DIM, 1);
        drawSettingsButton(graphics, view, settingsButton(panel));
    }

    private Box stripSettings(Ui.View view, Scene frame) {
        // The settings button in the strip sits left of the full-view map button, at the current
        // drawer slide.
        Box button = scene(view, 1, frame.slide()).button();
        return new Box(button.x - 4 - 20, button.y, 20, 20);
    }

    /** Where the settings cogwheel stands, at the header's right end. */
    private static Box settingsButton(Box panel) {
        // The settings button is 18 px square, 28 px in from the page's right edge.
        return new Box(panel.right() - 28, panel.y + 19, 18, 18);
    }

    /** The settings cogwheel; it turns while hovered. */
    private void drawSettingsButton(GuiGraphicsExtractor graphics, Ui.View view, Box bounds) {
        // While hovered the gear turns one radian per 900 ms, a full turn in about 5.7 s.
        boolean hovered = bounds.contains(view.mouseX(), view.mouseY());
        Ui.sprite(graphics, hovered ? "journal/tab_hover" : "journal/tab", bounds.x, bounds.y, bounds.w, bounds.h);
        graphics.pose().pushMatrix();
        graphics.pose().translate(bounds.x + bounds.w / 2.0F, bounds.y + bounds.h / 2.0F);
        if (hovered) {
            graphics.pose().rotate(Util.getMillis() / 900.0F);
        }
        Ui.sprite(graphics, "journal/settings_small", -8, -8, 16, 16);
        graphics.pose().popMatrix();
    }

    /**
     * The tooltip shows the current quality level's name.
     */
    private void drawSettingsTip(GuiGraphicsExtractor graphics, Ui.View view, Box bounds) {
        if (bounds.contains(view.mouseX(), view.mouseY())) {
            Ui.tooltip(graphics, view, Component.translatable("gui.unbound.settings.title"),
                Ui.GOLD, List.of(Component.translatable("gui.unbound.settings.journal.level",
                    SettingsScreen.levelName(Quality.level()))), 240);
        }
    }

    /** Width of the title and the progress line at the header's right. */
    private int headerWidth() {
        // Measures the progress line with both counts at their largest, so the room kept for the
        // header text does not change as stages are learned.
        int total = Guide.NODES.size();
        return Math.max(Ui.width(title, 2), Ui.width(Texts.guide("progress", total, total), 1));
    }

    /** Full width when there is room, an icon only when narrower, none when even that does not fit. */
    private @Nullable Box questTab(Box panel) {
        // end is where the three header tabs stop, and before is the left edge of the title area
        // less room for the settings button and, when shown, the anomaly tab. The full tab needs
        // 12 px of slack and the 34 px icon-only tab 4; otherwise there is no tab.
        int end = panel.x + 30 + Tab.values().length * 156;
        int before = panel.right() - 34 - headerWidth();
        int wide = 24 + 14 + Ui.width(Component.translatable("gui.unbound.quests.journal"), 2) + 12;
        before -= 40; // the settings button
        before -= AnomalyCodexScreen.visible() ? 40 : 0;
        int width = before - 12 - end >= wide ? wide
            : before - 4 - end >= 34 ? 34 : 0;
        return width == 0 ? null : new Box(end, panel.y + 20, width, 34);
    }

    /**
     * Placed 6 px after the quest tab, with no lexicon tab when there is no quest tab. Its room
     * check leaves out the settings allowance that questTab subtracts.
     */
    private @Nullable Box lexiconTab(Box panel) {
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
        // Follows the lexicon tab 6 px later and uses the same full, icon-only or none choice.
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
        // Follows the anomaly tab when that screen is visible, else the lexicon tab.
        if (!SpectrumScreen.visible()) {
            return null;
        }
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
        // Full tabs put the icon at a fixed inset beside the text; icon-only tabs centre it.
        SpectrumScreen.tabIcon(graphics, box.w > 34 ? box.x + 20 : box.x + box.w / 2, box.y + box.h / 2);
        if (box.w > 34) {
            Ui.text(graphics, SpectrumScreen.tabTitle(), box.x + 38, box.y + 9, hovered ? Ui.TEXT : Ui.TEXT_DIM, 2);
        }
    }

    private void drawSpectraTabTip(GuiGraphicsExtractor graphics, Ui.View view, Box panel) {
        Box box = spectraTab(panel);
        if (box != null && box.contains(view.mouseX(), view.mouseY())) {
            Ui.tooltip(graphics, view, SpectrumScreen.tabTitle(), Ui.GOLD,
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
            Ui.text(graphics, AnomalyCodexScreen.tabTitle(), box.x + 38, box.y + 9, hovered ? Ui.TEXT : Ui.TEXT_DIM, 2);
        }
    }

    private void drawAnomalyTabTip(GuiGraphicsExtractor graphics, Ui.View view, Box panel) {
        Box box = anomalyTab(panel);
        if (box != null && box.contains(view.mouseX(), view.mouseY())) {
            Ui.tooltip(graphics, view, Component.translatable("anomaly.unbound.codex.title"), Ui.GOLD,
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
            Ui.text(graphics, ScriptArt.text("lexicon"), box.x + 38, box.y + 9, hovered ? Ui.TEXT : Ui.TEXT_DIM, 2);
        }
    }

    private void drawLexiconTabTip(GuiGraphicsExtractor graphics, Ui.View view, Box panel) {
        Box box = lexiconTab(panel);
        if (box != null && box.contains(view.mouseX(), view.mouseY())) {
            Ui.tooltip(graphics, view, ScriptArt.text("lexicon.title"), Ui.GOLD,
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
                hovered ? Ui.TEXT : Ui.TEXT_DIM, 2);
        }
        // pulsing badge while a quest is ready
        if (ClientQuests.log().stream().anyMatch(QuestLogPayload.Entry::ready)) {
            // The badge alpha pulses between 0.5 and 1.0, one cycle about every 1.6 s.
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
                ModKeys.QUESTS.getTranslatedKeyMessage()), Ui.GOLD, List.of(counts), 240);
        }
    }

    /**
     * Stages whose details offer the spectrum link once they are known.
     */
    private static final Set<String> SPECTRAL_NODES = Set.of("spectral_lab", "spectrum", "spectrograph", "helium",
        "life_signs", "ore_scanner", "unknown_sample", "weak_spot", "handbook_complete");

    /**
     * holeSide's result and the layout instance it was computed for; a new layout recomputes it.
     */
    private static @Nullable PathLayout holeLayout;

    private static float @Nullable [] holeShift;

    /**
     * Recipe and see-also slot size; slots are placed 38 px apart, 2 px between them.
     */
    private static final int SLOT = 36;

    /** A centered link to the spectrum screen; returns the y below it. */
    private int drawSpectraLink(GuiGraphicsExtractor graphics, Ui.View view, Box panel, int top, int maxWidth) {
        // The link is centred in the sheet and never wider than maxWidth. It is hovered only while
        // the cursor is also inside the sheet, since the sheet clips and scrolls its content.
        Component label = SpectrumScreen.linkTitle();
        int width = Math.min(maxWidth, 40 + Ui.width(label, 1) + 14);
        Box link = new Box(panel.x + (panel.w - width) / 2, top, width, 26);
        boolean hovered = link.contains(view.mouseX(), view.mouseY()) && panel.contains(view.mouseX(), view.mouseY());
        Ui.sprite(graphics, hovered ? "journal/tab_hover" : "journal/tab", link.x, link.y, link.w, link.h);
        SpectrumScreen.tabIcon(graphics, link.x + 19, link.y + link.h / 2);
        Ui.text(graphics, label, link.x + 36, link.y + 9, hovered ? Ui.GOLD : Ui.TEXT, 1);
        spectraLink = link;
        return top + link.h + 12;
    }

    /** A centered link to the quest log, with its key; returns the y below it. */
    private int drawQuestLink(GuiGraphicsExtractor graphics, Ui.View view, Box panel, int column, int top,
                              int maxWidth) {
        // Appends the bound key's name in a faint colour, so the keyboard shortcut shows beside
        // the label.
        MutableComponent label = Component.translatable("gui.unbound.quests.journal.open").copy()
            .append(Component.literal("  " + ModKeys.QUESTS.getTranslatedKeyMessage().getString())
                .withColor(Ui.TEXT_FAINT));
        int width = Math.min(maxWidth, 32 + Ui.width(label, 1) + 14);
        Box link = new Box(panel.x + (panel.w - width) / 2, top, width, 26);
        boolean hovered = link.contains(view.mouseX(), view.mouseY()) && panel.contains(view.mouseX(), view.mouseY());
        Ui.sprite(graphics, hovered ? "journal/tab_hover" : "journal/tab", link.x, link.y, link.w, link.h);
        Ui.sprite(graphics, "journal/icon_small/quests", link.x + 6, link.y + 5, 16, 16);
        Ui.text(graphics, label, link.x + 28, link.y + 9, hovered ? Ui.GOLD : Ui.TEXT, 1);
        questLink = link;
        return top + link.h + 12;
    }

    /**
     * Tab colour priority: shown chapter in gold, the chapter of the first open stage in cyan,
     * then the hover and dim colours.
     */
    private void drawChapters(GuiGraphicsExtractor extractor, Ui.View view, Scene scene, float alpha) {
        Guide.Chapter openChapter = Guide.chapterOf(firstOpen(ClientProgress.get()));
        Guide.Chapter shown = chapterShown(scene.tree());
        Box bar = scene.bar();
        extractor.fill(bar.x, bar.y, bar.right(), bar.bottom(), Ui.alpha(Ui.SPACE, 0.82F * alpha));
        extractor.fill(bar.x, bar.bottom() - 1, bar.right(), bar.bottom(), Ui.alpha(-13419418, 0.9F * alpha));
        // Only react to the mouse while the map is fully windowed or fully expanded
        boolean interactive = scene.full() <= 0.0F || scene.whole();
        // Search colouring and badges apply only while searching with matches.
        JournalSearch.Result result = searching() && anyFound() ? found : null;
        Guide.Chapter currentChapter = current >= 0 && result != null ? Guide.NODES.get(current).chapter() : null;
        for (Guide.Chapter chapter : Guide.Chapter.values()) {
            Box tab = chapterTab(view, scene, chapter);
            boolean hover = interactive && tab.contains(view.mouseX(), view.mouseY());
            Ui.sprite(extractor,
                    chapter == shown ? "journal/tab_selected" : hover ? "journal/tab_hover" : "journal/tab",
                    tab.x, tab.y, tab.w, tab.h, Ui.alpha(-1, alpha));
            MutableComponent name = Texts.guide("chapter." + chapter.id());
            // The shown chapter is gold even when it is also the open one.
            int color = chapter == shown ? Ui.GOLD : chapter == openChapter ? Ui.CYAN : hover ? Ui.TEXT : Ui.TEXT_DIM;
            // Dim chapters without search hits
            if (result != null && result.in(chapter) == 0 && chapter != shown && !hover) {
                color = Ui.mix(color, Ui.TEXT_FAINT, 0.6F * veilRaw);
            }
            Ui.textCentered(extractor, name, tab.x + tab.w / 2, tab.y + (tab.h - 8) / 2, Ui.alpha(color, alpha), 1);
        }
        // Badges are drawn after every tab, so a badge is never covered by the next tab.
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
        // The badge is at least 11 px wide and overhangs the tab's right edge by 3 px.
        MutableComponent text = Component.literal(String.valueOf(count));
        int width = Math.max(11, Ui.width(text, 1) + 6);
        int left = tab.right() - width + 3;
        // Kept at y 0 or below, so strip tabs near the top still show their badge.
        int top = Math.max(0, tab.y - 4);
        DialogArt.plate(extractor, left, top, width, 11, Ui.alpha(active ? -265543152 : -267776740, alpha),
                Ui.alpha(active ? Ui.GOLD : -7570344, alpha));
        Ui.textCentered(extractor, text, left + width / 2, top + 2, Ui.alpha(active ? Ui.GOLD : FOUND, alpha), 1);
    }

    private void drawSearch(GuiGraphicsExtractor extractor, Ui.View view, Scene scene, float alpha) {
        // The note box is rebuilt below; until then, labels drawn later in this frame see none.
        searchNote = null;
        Box field = searchBox(scene, searchRaw);
        long millis = Util.getMillis();
        // Shake the field briefly after a search without hits
        float shake = missAt < 0L ? 0.0F : Math.max(0.0F, 1.0F - (millis - missAt) / 400.0F);
        // The sine has a period of about 150 ms and a 3 px amplitude, dying away over 400 ms after
        // the miss.
        int offset = Math.round(Mth.sin((millis - missAt) / 24.0F) * 3.0F * shake);
        Box shaken = new Box(field.x + offset, field.y, field.w, field.h);
        boolean hover = (scene.full() <= 0.0F || scene.whole()) && field.contains(view.mouseX(), view.mouseY());
        float open = Ui.easeOut(searchRaw);
        Ui.layer(extractor);
        // Almost closed, the box is drawn as the plain search button.
        if (open <= 0.02F) {
            Ui.sprite(extractor, hover ? "journal/tab_hover" : "journal/tab", field.x, field.y, field.w, field.h,
                    Ui.alpha(-1, alpha));
            Ui.centered(extractor, "journal/search", field.x + field.w / 2.0F, field.y + field.h / 2.0F, 16,
                    Ui.alpha(hover ? -1 : -4668196, alpha));
            return;
        }
        // A miss has an answer with no nodes and a non-blank query; its border blends toward red,
        // more strongly while shaking.
        boolean missed = found != null && found.nodes().length == 0 && !this.query.isBlank();
        int border = missed ? Ui.mix(RIM, Ui.RED, 0.45F + 0.55F * shake)
                : typing ? Ui.CYAN : hover ? Ui.mix(RIM, Ui.CYAN, 0.5F) : Ui.mix(RIM, FOUND, 0.25F);
        DialogArt.plate(extractor, shaken.x, shaken.y, shaken.w, shaken.h,
                Ui.alpha(typing ? -267380688 : -401994468, alpha), Ui.alpha(border, alpha));
        if (typing) {
            extractor.fill(shaken.x + 3, shaken.bottom() - 2, shaken.right() - 3, shaken.bottom() - 1,
                    Ui.alpha(Ui.CYAN, 0.35F * alpha));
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
                    Ui.alpha(clearHover ? Ui.GOLD : -6642488, contentAlpha));
            int countRight = clear.x - 2;
            if (anyFound()) {
                Box prev = searchPrev(shaken);
                Box next = searchNext(shaken);
                chevron(extractor, prev, true,
                        Ui.alpha(hover && prev.contains(view.mouseX(), view.mouseY()) ? Ui.GOLD : Ui.TEXT_DIM,
                                contentAlpha));
                chevron(extractor, next, false,
                        Ui.alpha(hover && next.contains(view.mouseX(), view.mouseY()) ? Ui.GOLD : Ui.TEXT_DIM,
                                contentAlpha));
                countRight = prev.x - 3;
            }
            Component count = searchCount();
            Ui.textRight(extractor, count, countRight, shaken.y + 6,
                    Ui.alpha(missed ? Ui.RED : anyFound() ? FOUND : Ui.TEXT_DIM, contentAlpha), 1);
            int room = countRight - (Ui.width(count, 1) + 6);
            // Cut the query from the front until it fits before the count
            String shown = this.query;
            // The query is trimmed from the front, so the newest characters stay visible; at least
            // one character always remains.
            while (shown.length() > 1 && Ui.width(Component.literal(shown), 1) > room - textLeft) {
                shown = shown.substring(1);
            }
            Ui.text(extractor, Component.literal(shown), textLeft, shaken.y + 6, Ui.alpha(Ui.TEXT, contentAlpha), 1);
            // The caret goes right after the visible text.
            caret = textLeft + Ui.width(Component.literal(shown), 1) + 1;
        } else {
            Ui.text(extractor, Texts.guide("search.hint"), textLeft, shaken.y + 6, Ui.alpha(Ui.TEXT_FAINT, contentAlpha),
                    1);
            caret = textLeft;
        }
        // The caret is on for 560 of every 1000 ms, with the cycle starting at the last edit so it
        // shows at once while typing.
        if (typing && (millis - typedAt) % 1000L < 560L) {
            extractor.fill(caret, shaken.y + 5, caret + 1, shaken.y + 15, Ui.alpha(Ui.CYAN, contentAlpha));
        }
        MutableComponent note = null;
        boolean keys = false;
        // A count of hidden matches takes priority; the key hint appears only in an empty focused
        // box.
        if (found != null && found.hidden() > 0 && !this.query.isBlank()) {
            note = Texts.guide("search.hidden", found.hidden());
        } else if (typing && this.query.isEmpty()) {
            note = Texts.guide("search.keys", keycap("Enter"), keycap("Esc"));
            keys = true;
        }
        if (note != null) {
            // Key hints are measured with KeyHint, which draws the keycap-styled parts.
            int width = (keys ? KeyHint.width(note) : Ui.width(note, 1)) + 12;
            Box plate = new Box(field.right() - width, field.bottom() + 3, width, 15);
            searchNote = plate;
            DialogArt.plate(extractor, plate.x, plate.y, plate.w, plate.h, Ui.alpha(-670429924, contentAlpha),
                    Ui.alpha(RIM, contentAlpha));
            if (keys) {
                KeyHint.draw(extractor, note, plate.x + 6, plate.y + 4, Ui.alpha(Ui.TEXT_DIM, contentAlpha));
            } else {
                Ui.text(extractor, note, plate.x + 6, plate.y + 4, Ui.alpha(Ui.TEXT_DIM, contentAlpha), 1);
            }
        }
    }

    /** A key name marked for drawing as a keycap. */
    private static Component keycap(String key) {
        // Tags the text's style with the insertion "keycap"; notes built from these are drawn with
        // KeyHint.draw.
        return Component.literal(key).withStyle((UnaryOperator<Style>) style -> style.withInsertion("keycap"));
    }

    /** Small triangle pointing up or down, centred in the box. */
    private static void chevron(GuiGraphicsExtractor extractor, Box box, boolean up, int color) {
        // Four rows with widths 1, 3, 5 and 7 px, the narrow end up for the previous-match arrow.
        int centerX = box.x + box.w / 2;
        int top = box.y + (box.h - 4) / 2;
        for (int row = 0; row < 4; row++) {
            int half = up ? row : 3 - row;
            extractor.fill(centerX - half, top + row, centerX + half + 1, top + row + 1, color);
        }
    }

    /**
     * The tip shows only over the closed button, never while a press is held.
     */
    private void drawSearchTip(GuiGraphicsExtractor extractor, Ui.View view, Scene scene) {
        boolean interactive = scene.full() <= 0.0F || scene.whole();
        Box field = searchBox(scene, searchRaw);
        if (interactive && !pressed && !(searchRaw > 0.0F) && field.contains(view.mouseX(), view.mouseY())) {
            Ui.tooltip(extractor, view, Texts.guide("search"), Ui.GOLD,
                    List.of(Texts.guide("search.tip"), Texts.guide("search.key").withColor(Ui.CYAN)), 220);
        }
    }

    /**
     * The icon shows the action the button will take: back to the window when the full view is the
     * target, otherwise full view.
     */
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
            Ui.tooltip(extractor, view, Texts.guide(key), Ui.GOLD,
                    List.of(Texts.guide(key + ".hint"),
                    Texts.guide("map.key", ModKeys.MAP.getTranslatedKeyMessage()).withColor(Ui.CYAN)), 220);
        }
    }

    /**
     * The settings button and text are placed against the map button's full-view position, so they
     * do not move while the view is growing.
     */
    private void drawStripProgress(GuiGraphicsExtractor extractor, Ui.View view, Scene scene, float alpha) {
        Component progress = stripProgress(view);
        Box button = scene(view, 1.0F, scene.slide()).button();
        Box lastChapterTab = stripTab(view, Guide.Chapter.values()[Guide.Chapter.values().length - 1]);
        Box settings = stripSettings(view, scene);
        boolean hover = scene.whole() && settings.contains(view.mouseX(), view.mouseY());
        Ui.sprite(extractor, hover ? "journal/tab_hover" : "journal/tab", settings.x, settings.y, settings.w,
                settings.h, Ui.alpha(-1, alpha));
        extractor.pose().pushMatrix();
        extractor.pose().translate(settings.x + settings.w / 2.0F, settings.y + settings.h / 2.0F);
        // The gear turns while hovered
        if (hover) {
            extractor.pose().rotate(Util.getMillis() / 900.0F);
        }
        Ui.sprite(extractor, "journal/settings_small", -8, -8, 16, 16, Ui.alpha(-1, alpha));
        extractor.pose().popMatrix();
        int right = settings.x - 10;
        // The text fits only when it ends at least 12 px right of the last chapter tab. Otherwise,
        // once the full view is complete, the short form goes to the tree's bottom-right corner.
        if (right - Ui.width(progress, 1) >= lastChapterTab.right() + 12) {
            Ui.textRight(extractor, progress, right, button.y + (button.h - 8) / 2, Ui.alpha(Ui.TEXT_DIM, alpha), 1);
        } else if (scene.whole()) {
            // No room in the strip: show the short form in the tree's bottom right corner
            Box tree = scene.tree();
            Component shortProgress = progressShort();
            int width = Ui.width(shortProgress, 1) + 16;
            extractor.fill(tree.right() - 6 - width + 1, tree.bottom() - 23, tree.right() - 7, tree.bottom() - 7,
                    Ui.alpha(-16118498, alpha));
            Ui.sprite(extractor, "journal/tab", tree.right() - 6 - width, tree.bottom() - 24, width, 18,
                    Ui.alpha(-1, alpha));
            Ui.text(extractor, shortProgress, tree.right() - 6 - width + 8, tree.bottom() - 19,
                    Ui.alpha(Ui.TEXT, alpha), 1);
        }
    }

    /**
     * A six-step shadow fades out to the drawer's left, from 0.34 down to 0.06 alpha.
     */
    private void drawDrawer(GuiGraphicsExtractor extractor, Ui.View view, Scene scene, float time) {
        Box drawer = scene.drawer();
        Box sheet = scene.sheet();
        Ui.layer(extractor);
        // Soft shadow left of the drawer
        for (int step = 1; step <= 6; step++) {
            extractor.fill(drawer.x - step, drawer.y, drawer.x - step + 1, drawer.bottom(),
                    Ui.alpha(-16645366, 0.4F * (7 - step) / 7.0F));
        }
        // The sprite runs 20 px past the drawer's right edge, which is the screen edge when the
        // drawer is fully open.
        Ui.sprite(extractor, "journal/drawer", drawer.x, drawer.y, drawer.w + 20, drawer.h);
        extractor.fill(sheet.x, sheet.y, sheet.right(), sheet.bottom(), -16118496);
        Ui.sprite(extractor, "journal/inset", sheet.x, sheet.y, sheet.w, sheet.h);
        Ui.layer(extractor);
        Clip.push(extractor, sheet.x + 4, sheet.y + 4, sheet.right() - 4, sheet.bottom() - 4);
        drawDetails(extractor, view, sheet, time);
        Clip.pop(extractor);
        Ui.layer(extractor);
        Box close = scene.close();
        boolean hover = scene.whole() && close.contains(view.mouseX(), view.mouseY());
        // Over the close button the details' pointers are dropped, so the click closes the drawer
        // instead of opening a recipe.
        if (hover) {
            pointedPart = null;
            pointedBack = false;
        }
        Ui.sprite(extractor, hover ? "journal/tab_hover" : "journal/tab", close.x, close.y, close.w, close.h);
        Ui.centered(extractor, "journal/close", close.x + close.w / 2.0F, close.y + close.h / 2.0F, 12,
                hover ? Ui.GOLD : -2564370);
        if (hover && !pressed) {
            Ui.tooltip(extractor, view, Texts.guide("map.close"), Ui.GOLD, List.of(Texts.guide("map.close.hint")), 220);
        }
    }

    /**
     * Fills per-node arrays of state, pixel position and reveal, then draws in layers: black hole,
     * links, trails, medals or stars, labels, chapter names and the search veil.
     */
    private void drawMap(GuiGraphicsExtractor extractor, Ui.View view, Box box, float time) {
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
        float revealRadius = time >= REVEAL_SECONDS ? Float.POSITIVE_INFINITY
                : Ui.easeOut(time / REVEAL_SECONDS) * (box.w + box.h) * 0.75F;
        for (int node = 0; node < size; node++) {
            states[node] = Guide.NODES.get(node).state(progress);
            // Positions are rounded to whole pixels, so medals and links do not shimmer while the
            // camera eases.
            xs[node] = Math.round(screenX(box, layout.x(node)));
            ys[node] = Math.round(screenY(box, layout.y(node)));
            reveal[node] = states[node] == GuideNode.State.HIDDEN ? 0.0F
                    : Mth.clamp((revealRadius - Mth.length(xs[node] - centerX, ys[node] - centerY)) / 90.0F, 0.0F,
                            1.0F);
        }
        int selectedIndex = selected == null ? -1 : layout.index(selected);
        // The map does not hover nodes under its own controls, so clicking a control does not hit
        // a node behind it.
        boolean overControls = mapButton != null && mapButton.contains(view.mouseX(), view.mouseY())
                || searchField != null && searchField.contains(view.mouseX(), view.mouseY())
                || searchNote != null && searchNote.contains(view.mouseX(), view.mouseY());
        hovered = box.contains(view.mouseX(), view.mouseY()) && !panning && !overControls
                ? nodeAt(box, view.mouseX(), view.mouseY()) : -1;
        float starry = starry();
        float nodeRadius = nodeRadius();
        Clip.push(extractor, box.x, box.y, box.right(), box.bottom());
        int hole = layout.index("body/sagittarius_a");
        // The black hole sprite is offset from its stage by holeSide's result, scaled with zoom;
        // it cycles 8 frames at 6 per second.
        float[] holeSide = hole >= 0 ? holeSide(layout, hole) : null;
        if (holeSide != null && reveal[hole] > 0.0F) {
            float holeX = xs[hole] + holeSide[0] * zoom;
            float holeY = ys[hole] + holeSide[1] * zoom;
            int holeSize = Math.round(holeSide[2] * zoom);
            if (onScreen(box, holeX, holeY, holeSize * 0.6F)) {
                // The frame index is (int)(time × 6) mod 8, so time 1 gives frame 6.
                Ui.centered(extractor, "observatory/black_hole_" + (int) (time * 6.0F) % 8, holeX, holeY, holeSize,
                        Ui.alpha(-1, 0.55F * reveal[hole]));
            }
        }
        Ui.layer(extractor);
        int drawn = 0;
        for (PathLayout.Link link : layout.links()) {
            int from = link.from();
            int to = link.to();
            float fade = Math.min(reveal[from], reveal[to]);
            // Links outside the tree are skipped. Long links are drawn in full only at the
            // selected or hovered end; otherwise as short stubs.
            if (!(fade <= 0.0F) && crosses(box, xs[from], ys[from], xs[to], ys[to])) {
                if (link.near()) {
                    drawLink(extractor, xs[from], ys[from], xs[to], ys[to], states[to], time, fade, nodeRadius);
                } else if (from != selectedIndex && to != selectedIndex && from != hovered && to != hovered) {
                    drawStub(extractor, xs[from], ys[from], xs[to], ys[to], states[from], fade, nodeRadius);
                } else {
                    drawRemote(extractor, xs[from], ys[from], xs[to], ys[to], states[from], time, fade, nodeRadius);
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
            int parent = layout.primary(node);
            // A shown node whose primary parent is hidden gets a faint trail to its nearest shown
            // ancestor, found by walking up the primary parents.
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
            if (reveal[node] > 0.0F && onScreen(box, xs[node], ys[node], 26.0F)) {
                // Medals and stars crossfade through the starry range, and each takes its share of
                // the reveal alpha.
                if (starry < 1.0F) {
                    drawMedal(extractor, Guide.NODES.get(node), states[node], xs[node], ys[node], node == hovered,
                            node == selectedIndex, time, reveal[node] * (1.0F - starry));
                }
                if (starry > 0.0F) {
                    drawStar(extractor, states[node], xs[node], ys[node], node == hovered, node == selectedIndex, time,
                            reveal[node] * starry);
                }
            }
        }
        Ui.layer(extractor);
        // Labels are placed before chapter names, because drawChapterNames avoids the label boxes
        // recorded here.
        drawLabels(extractor, box, layout, states, xs, ys, reveal, selectedIndex, starry > 0.5F, nodeRadius);
        if (starry > 0.0F) {
            drawChapterNames(extractor, box, layout, states, xs, ys, starry);
        }
        float veil = Ui.easeInOut(veilRaw);
        if (veil > 0.0F && glowing != null) {
            drawFound(extractor, box, glowing, states, xs, ys, reveal, selectedIndex, starry, nodeRadius, time, veil);
        }
        Clip.pop(extractor);
        drawHint(extractor, box, time);
    }

    /**
     * tension is the starry factor, rimRadius the node radius, t the open time and fade the eased
     * veil. It dims the tree, then redraws the matches over the veil with halos, labels and
     * markers.
     */
    private void drawFound(
            GuiGraphicsExtractor graphics,
            Box target,
            JournalSearch.Result result,
            GuideNode.State[] states, float[] x, float[] y, float[] alpha,
            int selected, float tension, float rimRadius, float t, float fade
    ) {
        long now = Util.getMillis();
        boolean rich = Quality.glow();

        Ui.layer(graphics);

        // The veil darkens everything beneath, which is why matches are drawn again above it.
        graphics.fill(target.x, target.y, target.right(), target.bottom(), Ui.alpha(Ui.SPACE, 0.72F * fade));

        if (rich && sweepAt >= 0L) {
            float radius = Mth.length(target.w, target.h) + 60.0F;
            // The sweep ring grows at SWEEP px/s and fades as it nears the tree's diagonal plus
            // 60.
            float expand = (now - sweepAt) / 1000.0F * SWEEP;
            if (expand < radius) {
                float wash = (1.0F - expand / radius) * fade;
                ring(graphics, sweepX, sweepY, expand, 1.0F, Ui.alpha(FOUND, 0.45F * wash));
                ring(graphics, sweepX, sweepY, Math.max(0.0F, expand - 5.0F), 3.0F, Ui.alpha(FOUND, 0.12F * wash));
            }
        }

        List<Integer> inside = new ArrayList<>();
        List<Integer> outside = new ArrayList<>();
        // Matches split into on-screen ones, drawn in place, and off-screen ones, pinned to the
        // view's edge. Hidden, unrevealed and not-yet-lit matches are skipped.
        for (int index : result.nodes()) {
            if (index >= x.length || states[index] == GuideNode.State.HIDDEN || alpha[index] <= 0)
                continue;
            // Not yet revealed: its light-up time is still ahead
            if (index < litAt.length && litAt[index] >= 0 && now < litAt[index])
                continue;
            if (onScreen(target, x[index], y[index], -6))
                inside.add(index);
            else
                outside.add(index);
        }
        Ui.layer(graphics);
        for (int index : inside) {
            // A match without a light time counts as long lit (age 9 s). Arrival eases from 1 to 0
            // over 0.55 s after lighting, swelling the halo. For example, the current match's 66
            // px halo reaches 138 px at arrival at zoom 1.
            float age = index < litAt.length && litAt[index] >= 0
                    ? (now - litAt[index]) / 1000.0F : 9.0F;
            float arrival = 1.0F - Ui.easeOut(age / 0.55F);
            float breath = 0.5F + 0.5F * Mth.sin(t * 2.4F + index * 0.7F);
            boolean focus = index == current;
            int box = Math.round((focus ? 66 : 50) * (1 + 1.1F * arrival) * Mth.lerp(tension, 1.0F, 0.7F));
            float strength = (focus ? 0.6F : 0.38F) + 0.18F * breath + 0.5F * arrival;
            Ui.centered(graphics, "journal/halo_small", x[index], y[index], box,
                    Ui.alpha(FOUND, Math.min(1, strength) * fade * alpha[index]));
        }
        Ui.layer(graphics);
        for (int index : inside) {
            float a = alpha[index] * fade;
            if (tension < 1.0F)
                drawMedal(graphics, Guide.NODES.get(index), states[index], x[index], y[index],
                        index == hovered, index == selected, t, a * (1 - tension));
            if (tension > 0.0F)
                drawStar(graphics, states[index], x[index], y[index],
                        index == hovered, index == selected, t, a * tension);
        }

        Ui.layer(graphics);
        // Placed labels are redrawn over the veil; the current match gets the highlight colour.
        for (int index : inside) {
            int[] spot = labelSpots.get(index);
            Label box = labelBoxes.get(index);
            float a = alpha[index] * fade;
            int color = index == current ? FOUND
                    : states[index] == GuideNode.State.DONE ? Ui.GOLD : Ui.TEXT;
            if (spot != null && box != null) {
                for (int line = 0; line < box.lines().size(); line++) {
                    MutableComponent found = Component.literal(box.lines().get(line));
                    int width = Ui.width(found, 1);
                    int textX = spot[0] + (box.w() - width) / 2;
                    int textY = spot[1] + line * LABEL_LINE;
                    graphics.fill(textX - 2, textY - 1 - Ui.headroom(found, 1, 1), textX + width + 1, textY + 9, Ui.alpha(Ui.SPACE, 0.8F * a));
                    Ui.text(graphics, found, textX, textY, Ui.alpha(color, a), 1);
                }
            } else if (index == current) {
                MutableComponent name = Texts.title(Guide.NODES.get(index).id());
                int w = Ui.width(name, 1) + 10;
                int x1 = Math.round(x[index] - w / 2.0F);
                int y1 = Math.round(y[index] - rimRadius - 20);
                int lift = Ui.headroom(name, 1, 3);
                DialogArt.plate(graphics, x1, y1 - lift, w, 14 + lift, Ui.alpha(-536212196, a), Ui.alpha(Ui.mix(RIM, FOUND, 0.5F), a));
                Ui.text(graphics, name, x1 + 5, y1 + 3, Ui.alpha(FOUND, a), 1);
            }
        }

        // The brackets pulse 1.5 px around the node and start 22 px further out, closing in over
        // 320 ms.
        if (current >= 0 && inside.contains(current)) {
            float cx = x[current], cy = y[current];
            float away = 1.0F - Ui.easeOut((now - currentAt) / 320.0F);
            float radius = rimRadius + 5 + 1.5F * Mth.sin(t * 3.2F) + 22 * away;
            int tick = Ui.alpha(FOUND, fade * (1 - 0.5F * away));
            // Corner brackets around the current node
            for (int xs = -1; xs <= 1; xs += 2)
                for (int ys = -1; ys <= 1; ys += 2) {
                    float x2 = cx + xs * radius, y2 = cy + ys * radius;
                    Ui.line(graphics, x2, y2, x2 - xs * 5, y2, 1.0F, tick);
                    Ui.line(graphics, x2, y2, x2, y2 - ys * 5, 1.0F, tick);
                }
            if (rich) {
                // A ring repeats every 1.6 s, growing 26 px past the rim while fading.
                float cycle = ((now - currentAt) % 1600) / 1600F;
                ring(graphics, cx, cy, rimRadius + 4 + cycle * 26, 1.0F, Ui.alpha(FOUND, 0.5F * (1 - cycle) * fade));
            }
        }

        // Twinkles appear only when the sine is above 0.3, so each match sparkles now and then at
        // its own phase; stars in starry view skip them.
        if (rich && tension < 0.5F) {
            for (int index : inside) {
                float twinkle = Mth.sin(t * 2.6F + index * 1.7F);
                if (twinkle <= 0.3F)
                    continue;
                float centre = (twinkle - 0.3F) / 0.7F;
                Ui.centered(
                        graphics,
                        "observatory/star_medium",
                        x[index] + rimRadius - 3,
                        y[index] - rimRadius + 3,
                        9,
                        Ui.alpha(FOUND, centre * centre * fade * alpha[index])
                );
            }
        }

        // Off-screen matches are pinned to the edge of the view, in their direction from the centre
        float midX = target.x + target.w / 2.0F;
        float midY = target.y + target.h / 2.0F;
        int drawn = 0;
        for (int index : outside) {
            // At most 40 edge markers are drawn; markers under the search box or its note are
            // dropped.
            if (++drawn > 40)
                break;
            float dx = x[index] - midX;
            float dy = y[index] - midY;
            float inset = 9;
            float reach = Math.min(
                    dx == 0 ? Float.MAX_VALUE : ((dx > 0 ? target.right() - inset : target.x + inset) - midX) / dx,
                    dy == 0 ? Float.MAX_VALUE : ((dy > 0 ? target.bottom() - inset : target.y + inset) - midY) / dy
            );
            float rx = midX + dx * reach;
            float ry = midY + dy * reach;
            if (searchField != null && searchField.contains(rx, ry) || searchNote != null && searchNote.contains(rx, ry))
                continue;
            boolean focus = index == current;
            float twinkle = 0.75F + 0.25F * Mth.sin(t * 4.0F);
            Ui.centered(
                    graphics,
                    "journal/halo_small",
                    rx, ry,
                    focus ? 28 : 18,
                    Ui.alpha(FOUND, (focus ? 0.5F : 0.3F) * fade)
            );
            Ui.centered(
                    graphics,
                    focus ? "observatory/star_large" : "observatory/star_medium",
                    rx, ry,
                    focus ? 15 : 9,
                    Ui.alpha(FOUND, (focus ? twinkle : 0.7F) * fade)
            );
        }
    }

    /**
     * Segments are about 14 px long, between 12 and 96; a radius of 100 gives 45.
     */
    private static void ring(GuiGraphicsExtractor graphics, float cx, float cy, float radius, float px, int color) {
        if (radius < 1)
            return;
        int steps = Mth.clamp(Mth.ceil(radius * Mth.TWO_PI / 14), 12, 96);
        for (int i = 0; i < steps; i++) {
            float a = Mth.TWO_PI * i / steps;
            float b = Mth.TWO_PI * (i + 1) / steps;
            Ui.line(
                    graphics,
                    cx + Mth.sin(a) * radius,
                    cy - Mth.cos(a) * radius,
                    cx + Mth.sin(b) * radius,
                    cy - Mth.cos(b) * radius,
                    px, color
            );
        }
    }

    /**
     * Available stars pulse a cyan halo; others get a halo only when hovered or selected. The
     * selection draws four turning arcs.
     */
    private void drawStar(
            GuiGraphicsExtractor graphics,
            GuideNode.State state,
            float cx, float cy,
            boolean hovered,
            boolean current, float t, float a
    ) {
        int col = linkColor(state);
        if (state == GuideNode.State.AVAILABLE) {
            float cycle = 0.55F + 0.45F * Mth.sin(t * 3.0F);
            Ui.centered(graphics, "journal/halo_small", cx, cy, 32, Ui.alpha(Ui.CYAN, (0.3F + 0.4F * cycle) * a));
        } else if (hovered || current)
            Ui.centered(graphics, "journal/halo_small", cx, cy, 32, Ui.alpha(col, 0.5F * a));

        if (current) {
            for (int i = 0; i < 4; i++) {
                float phase = t * 0.8F + i * Mth.HALF_PI;
                Ui.arc(
                        graphics,
                        cx,
                        cy,
                        10 + 8 * selectionPop(),
                        phase,
                        phase + 0.6F,
                        1.0F,
                        Ui.alpha(col, a * (1 - 0.6F * selectionPop()))
                );
            }
        }

        switch (state) {
            case DONE -> Ui.centered(graphics, "observatory/star_medium", cx, cy, 9, Ui.alpha(Ui.GOLD, a));
            case AVAILABLE ->
                    Ui.centered(graphics, "observatory/star_large", cx, cy, 15, Ui.alpha(Ui.CYAN, a));
            default ->
                    Ui.centered(graphics, "observatory/star_medium", cx, cy, 9, Ui.alpha(hovered ? Ui.TEXT : Ui.SLATE, 0.85F * a));
        }
    }

    /**
     * Names are centred on the mean position of each chapter's visible nodes, and moved up or down
     * until clear of labels, medals and earlier names.
     */
    private void drawChapterNames(
            GuiGraphicsExtractor graphics,
            Box clip, PathLayout path,
            GuideNode.State[] state, float[] x, float[] y, float a
    ) {
        Ui.layer(graphics);
        List<int[]> occupied = new ArrayList<>();
        for (int mark : labelled) {
            int[] spot = labelSpots.get(mark);
            Label label = labelBoxes.get(mark);
            if (spot == null || label == null)
                continue;
            occupied.add(new int[]{spot[0] - 2, spot[1] - 1, label.w() + 4, label.h() + 2, mark});
            occupied.add(new int[]{Math.round(x[mark]) - 9, Math.round(y[mark]) - 9, 18, 18, mark});
        }
        for (Guide.Chapter chapter : Guide.Chapter.values()) {
            float meanX = 0, meanY = 0;
            int count = 0;
            for (int i = 0; i < path.size(); i++) {
                if (state[i] == GuideNode.State.HIDDEN || Guide.NODES.get(i).chapter() != chapter)
                    continue;
                meanX += x[i];
                meanY += y[i];
                count++;
            }
            if (count == 0)
                continue;

            MutableComponent name = Texts.guide("chapter." + chapter.id());
            int w = Ui.width(name, 1) + 16;
            int left = Math.round(meanX / count) - w / 2;
            int base = Math.round(meanY / count) - 9;

            // Try alternating vertical offsets until the tab no longer overlaps a label
            int chosen = base;
            // The spot is checked before each move. If all earlier spots are blocked, the last
            // one, 80 px down, is used without a check.
            for (int lift : new int[]{20, -20, 40, -40, 60, -60, 80})
                if (!blocked(left, chosen, w, 18, occupied, -2))
                    break;
                else chosen = base + lift;
            // Each name's own box joins occupied, so the next chapters avoid it; an owner of -1
            // never equals the -2 passed to blocked.
            occupied.add(new int[]{left, chosen, w, 18, -1});

            // Names off-screen are still recorded, so the avoidance stays the same when they
            // scroll back in.
            if (!onScreen(clip, left + w / 2.0F, chosen, w))
                continue;
            Ui.sprite(graphics, "journal/tab", left, chosen, w, 18, Ui.alpha(0xFFFFFFFF, 0.85F * a));
            Ui.text(graphics, name, left + 8, chosen + 5, Ui.alpha(Ui.GOLD, a), 1);
        }
    }

    /**
     * pad widens the box on every side, or narrows it when negative.
     */
    private static boolean onScreen(Box target, float x, float y, float pad) {
        return x > target.x - pad && x < target.right() + pad && y > target.y - pad && y < target.bottom() + pad;
    }

    // Finds the least cluttered offset and size around a node, cached for the last layout
    public static float[] holeSide(PathLayout path, int index) {
        // The cache is keyed only by the layout instance; the index argument is not compared.
        if (path == holeLayout && holeShift != null)
            return holeShift;
        float fx = path.x(index), fy = path.y(index);

        int anchor = path.index("graviscope");
        // The sprite leans away from the graviscope stage, or straight down in layout when that
        // stage is missing.
        double reach = anchor >= 0 ? Math.atan2(fy - path.y(anchor), fx - path.x(anchor)) : Math.PI / 2;

        List<float[]> blockers = new ArrayList<>();
        for (int i = 0; i < path.size(); i++) {
            float ax = path.x(i), ay = path.y(i);
            // Only nodes within 220 × 160 layout units of the hole can block it.
            if (Math.abs(ax - fx) > 220 || Math.abs(ay - fy) > 160)
                continue;

            // A 28 px box around each other node costs 0.5 per square unit of overlap; label boxes
            // cost 3, placed on the side the layout gives.
            if (i != index)
                blockers.add(new float[]{ax - 14, ay - 14, ax + 14, ay + 14, 0.5F});

            float width = path.entry(i).labelW(), high = path.entry(i).labelH();
            float clearance = 16;

            switch (path.side(i)) {
                case 0 -> blockers.add(new float[]{ax - width / 2, ay + clearance, ax + width / 2, ay + clearance + high, 3.0F});
                case 1 ->
                        blockers.add(new float[]{ax + clearance + 1, ay - high / 2, ax + clearance + 1 + width, ay + high / 2, 3.0F});
                case 2 ->
                        blockers.add(new float[]{ax - clearance - 1 - width, ay - high / 2, ax - clearance - 1, ay + high / 2, 3.0F});
                case 3 ->
                        blockers.add(new float[]{ax - width / 2, ay - clearance - high, ax + width / 2, ay - clearance, 3.0F});
                default -> {
                }
            }
        }

        List<float[]> links = new ArrayList<>();
        for (PathLayout.Link link : path.links()) {
            float ax = path.x(link.from()), ay = path.y(link.from());
            float bx = path.x(link.to()), by = path.y(link.to());
            // Only near links with an end within 260 × 200 units are sampled.
            if (!link.near() || Math.min(Math.abs(ax - fx), Math.abs(bx - fx)) >= 260 || Math.min(Math.abs(ay - fy), Math.abs(by - fy)) >= 200)
                continue;
            links.add(new float[]{ax, ay, bx, by, Mth.length(bx - ax, by - ay)});
        }

        float bestCost = Float.MAX_VALUE;
        // Default offset 44 units along the lean direction at full size 96, used if nothing
        // scores.
        float[] best = {(float) Math.cos(reach) * 44, (float) Math.sin(reach) * 44, 96};
        // Tries five sizes, 36 angles 10° apart and 3 distances, and keeps the cheapest box.
        // Shrinking costs 12 per unit, turning 0.5 per degree and each distance step 15.
        for (int radius : new int[]{96, 80, 64, 56, 48}) {
            // The box is about 0.48 × radius wide on each side and 0.27 × radius tall on each
            // side; a radius of 96 gives a 92 × 52 box.
            float halfW = 0.47916666F * radius;
            float halfH = 0.27083334F * radius;
            for (int slot = 0; slot < 36; slot++) {
                double angle = reach + Math.toRadians(slot * 10.0);
                float spin = Math.min(slot, 36 - slot) * 10.0F;
                for (int depth = 0; depth < 3; depth++) {
                    float reachOut = radius * (0.46F + 0.12F * depth);
                    float offX = (float) Math.cos(angle) * reachOut;
                    float offY = (float) Math.sin(angle) * reachOut;
                    float left = fx + offX - halfW, top = fy + offY - halfH;
                    float right = fx + offX + halfW, bottom = fy + offY + halfH;

                    float cost = (96 - radius) * 12.0F + spin * 0.5F + depth * 15.0F;
                    for (float[] blocker : blockers) {
                        float overlapX = Math.min(right, blocker[2]) - Math.max(left, blocker[0]);
                        float overlapY = Math.min(bottom, blocker[3]) - Math.max(top, blocker[1]);
                        if (overlapX > 0 && overlapY > 0)
                            cost += overlapX * overlapY * blocker[4];
                    }

                    // Sample each nearby link and charge for the share of it inside the box
                    for (float[] link : links) {
                        int inside = 0;
                        for (int step = 0; step <= 24; step++) {
                            float ex = Mth.lerp(step / 24.0F, link[0], link[2]);
                            float ey = Mth.lerp(step / 24.0F, link[1], link[3]);
                            if (ex > left && ex < right && ey > top && ey < bottom)
                                inside++;
                        }
                        // 25 samples per link; the share inside times the link's length times 4 is
                        // added.
                        cost += inside / 25.0F * link[4] * 4;
                    }

                    if (cost < bestCost) {
                        bestCost = cost;
                        best = new float[]{offX, offY, radius};
                    }
                }
            }
        }
        holeLayout = path;
        holeShift = best;
        return best;
    }

    /**
     * A bounding-box overlap test; a link whose box meets the tree is drawn even if the line
     * itself misses it.
     */
    private static boolean crosses(Box target, float ax, float ay, float bx, float by) {
        return Math.max(ax, bx) >= target.x && Math.min(ax, bx) <= target.right()
                && Math.max(ay, by) >= target.y && Math.min(ay, by) <= target.bottom();
    }

    /**
     * Lines stop short of both medals by inset + 1. Done stages are solid gold with a glow,
     * available ones have cyan dashes moving at 16 px per second of t, and the rest are short
     * slate dashes.
     */
    private void drawLink(
            GuiGraphicsExtractor graphics,
            float ax, float ay,
            float bx, float by,
            GuideNode.State state, float offset, float a, float inset
    ) {
        float length = Mth.length(bx - ax, by - ay);
        float start = inset + 1;
        // Too short to leave room at both ends, so nothing is drawn.
        if (length <= start * 2)
            return;
        float ux = (bx - ax) / length, uy = (by - ay) / length;
        float x0 = ax + ux * start, y0 = ay + uy * start;
        float x1 = bx - ux * start, y1 = by - uy * start;
        switch (state) {
            case DONE -> {
                Ui.line(graphics, x0, y0, x1, y1, 3.0F, Ui.alpha(Ui.GOLD, 0.22F * a));
                Ui.line(graphics, x0, y0, x1, y1, 1.0F, Ui.alpha(Ui.GOLD, a));
            }
            case AVAILABLE -> {
                Ui.line(graphics, x0, y0, x1, y1, 1.0F, Ui.alpha(Ui.CYAN, 0.3F * a));
                Ui.dashes(graphics, x0, y0, x1, y1, 1.0F, Ui.alpha(Ui.CYAN, a), 5, 4, offset * 16);
            }
            default ->
                    Ui.dashes(graphics, x0, y0, x1, y1, 1.0F, Ui.alpha(Ui.SLATE, 0.75F * a), 2, 4, 0);
        }
    }

    private static int linkColor(GuideNode.State state) {
        return switch (state) {
            case DONE -> -997272;
            case AVAILABLE -> -10690328;
            default -> -10064236;
        };
    }

    /**
     * Long links at the selected or hovered node are drawn in full as moving dashes in the source
     * state's colour.
     */
    private void drawRemote(
            GuiGraphicsExtractor graphics,
            float ax, float ay, float bx, float by,
            GuideNode.State state, float offset, float a, float inset
    ) {
        float length = Mth.length(bx - ax, by - ay);
        float start = inset + 1;
        if (length <= start * 2)
            return;
        float ux = (bx - ax) / length, uy = (by - ay) / length;
        Ui.dashes(
                graphics,
                ax + ux * start, ay + uy * start,
                bx - ux * start, by - uy * start,
                1.0F, Ui.alpha(linkColor(state), 0.9F * a), 4, 4, offset * 16
        );
    }

    /**
     * Other long links show a 10 px dashed stub at the target end, pointing back to the source;
     * links under 52 px get nothing.
     */
    private void drawStub(
            GuiGraphicsExtractor graphics,
            float ax, float ay, float bx, float by,
            GuideNode.State state, float a, float inset
    ) {
        float length = Mth.length(bx - ax, by - ay);
        if (length < 52.0F)
            return;
        float ux = (ax - bx) / length, uy = (ay - by) / length;
        float from = inset + 2;
        Ui.dashes(
                graphics,
                bx + ux * from, by + uy * from,
                bx + ux * (from + 10), by + uy * (from + 10),
                1.0F, Ui.alpha(linkColor(state), 0.6F * a), 2, 2, 0
        );
    }

    //a dashed link between two medals, stopping short of each
    private void drawTrail(GuiGraphicsExtractor g, float ax, float ay, float bx, float by, float alpha, float r) {
        // The gap is the node radius plus 3; a length of twice the gap or less draws nothing.
        float dx = bx - ax;
        float dy = by - ay;
        float len = Mth.length(dx, dy);
        float gap = r + 3;
        if (len <= gap * 2) {
            return;
        }
        float ux = dx / len;
        float uy = dy / len;
        ax += ux * gap;
        ay += uy * gap;
        bx -= ux * gap;
        by -= uy * gap;
        Ui.dashes(g, ax, ay, bx, by, 1.0F, Ui.alpha(Ui.SLATE, 0.4F * alpha), 1.0F, 6.0F, 0.0F);
    }

    /**
     * Available medals pulse a cyan halo; others get a gold or slate halo when hovered or
     * selected. The selection draws four turning arcs that shrink in after a pick.
     */
    private void drawMedal(GuiGraphicsExtractor g, GuideNode node, GuideNode.State s, float px, float py, boolean hover, boolean current, float time, float fade) {
        if (s == GuideNode.State.AVAILABLE) {
            Ui.centered(g, "journal/halo_small", px, py, 48, Ui.alpha(Ui.CYAN, (0.35F + 0.4F * (0.55F + 0.45F * Mth.sin(time * 3.0F))) * fade));
        } else if (hover || current) {
            Ui.centered(g, "journal/halo_small", px, py, 48, Ui.alpha(s == GuideNode.State.DONE ? Ui.GOLD : Ui.SLATE, 0.55F * fade));
        }
        if (current) {
            int ring = Ui.alpha(linkColor(s), fade);
            for (int k = 0; k < 4; k++) {
                float at = time * 0.8F + k * (Mth.PI / 2);
                Ui.arc(g, px, py, 17.0F + 8.0F * selectionPop(), at, at + 0.6F, 1.0F, Ui.alpha(ring, 1.0F - 0.6F * selectionPop()));
            }
        }

        String tile = switch (s) {
            case DONE -> "medal_done";
            case AVAILABLE -> "medal_available";
            default -> "medal_locked";
        };
        Ui.centered(g, "journal/" + tile, px, py, MEDAL, Ui.alpha(hover ? 0xFFFFFFFF : 0xFFE4E4EE, fade));
        if (s == GuideNode.State.LOCKED) {
            Ui.centered(g, "journal/icon_small/unknown", px, py, ICON, Ui.alpha(0xFFFFFFFF, fade));
            Ui.centered(g, "journal/lock_small", px + 9, py + 9, 10, Ui.alpha(0xFFFFFFFF, fade));
        } else if (node.icon().isEmpty() && node.item() != null) {
            // The item icon takes no alpha here, so it appears once the fade passes half.
            if (fade > 0.5F) {
                Ui.item(g, new ItemStack(node.item().get()), Math.round(px) - 8, Math.round(py) - 8, ICON);
            }
        } else {
            Ui.centered(g, "journal/icon_small/" + node.icon(), px, py, ICON, Ui.alpha(s == GuideNode.State.DONE ? 0xFFFFFFFF : 0xFFC8D4F0, fade));
        }
    }

    /**
     * Places node labels greedily, avoiding medals, buttons and each other, within a frame around
     * the visible nodes. It records what it placed in labelled, labelSpots and labelBoxes for
     * later drawing.
     */
    private void drawLabels(GuiGraphicsExtractor g, Box canvas, PathLayout diagram, GuideNode.State[] states, float[] sx, float[] sy, float[] alpha, int focus, boolean overview, float nodeRadius) {
        labelled.clear();
        int n = diagram.size();
        // off is the medal's half-size plus one, so 14 at full medals and 7 as stars.
        int off = Math.round(nodeRadius) + 1;
        //the frame: every node that is not hidden, plus room around them
        int[] frame = frame(canvas, states, sx, sy);
        //everything a name must not overlap: the medals, the buttons,
        //and the names themselves once placed
        List<int[]> nogo = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (alpha[i] > 0.0F) {
                // Each medal's box carries its node index, so a node's own medal never blocks its
                // label.
                nogo.add(new int[] { Math.round(sx[i]) - off, Math.round(sy[i]) - off, off * 2, off * 2, i });
            }
        }
        for (Box bx : new Box[] { mapButton, searchField, searchNote }) {
            if (bx != null) {
                // Controls carry -2, which taken ignores but blocked counts.
                nogo.add(new int[] { bx.x - 3, bx.y - 3, bx.w + 6, bx.h + 6, -2 });
            }
        }
        labelSpots.clear();
        labelBoxes.clear();
        //the links a name should not be drawn across
        List<float[]> wires = new ArrayList<>();
        for (PathLayout.Link link : diagram.links()) {
            if (link.near() && alpha[link.from()] > 0.0F && alpha[link.to()] > 0.0F) {
                wires.add(new float[] { sx[link.from()], sy[link.from()], sx[link.to()], sy[link.to()] });
            }
        }
        //the focused node goes first, then each state group with the most
        //cramped nodes (fewest free spots) placed first
        Map<Integer, Label> boxes = new HashMap<>();
        List<Integer> order = new ArrayList<>();
        if (focus >= 0 && alpha[focus] > 0.0F && states[focus] != GuideNode.State.LOCKED) {
            order.add(focus);
        }
        // In starry overview only available stages are labelled; otherwise done ones too. Locked
        // ones never are, except a focused stage that is neither locked nor hidden.
        for (GuideNode.State state : overview ? new GuideNode.State[] { GuideNode.State.AVAILABLE } : new GuideNode.State[] { GuideNode.State.AVAILABLE, GuideNode.State.DONE }) {
            List<Integer> group = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                if (i != focus && states[i] == state && alpha[i] > 0.0F) {
                    group.add(i);
                    boxes.put(i, label(i, sx, sy, off));
                }
            }
            Map<Integer, Integer> room = new HashMap<>();
            for (int i : group) {
                int fit = 0;
                Label nm = boxes.get(i);
                for (int[] c : nm.spots()) {
                    // Counts the spots that are free, inside the frame and not nearer another
                    // medal. Nodes with fewest free spots go first, so cramped ones get their
                    // pick.
                    if (!blocked(c[0] - 2, c[1] - 1, nm.w() + 4, nm.h() + 2, nogo, i) && !outside(c[0], c[1], nm.w(), nm.h(), frame) && !(c[2] == 1 && foreign(c[0], c[1], nm.w(), nm.h(), i, sx, sy, alpha))) {
                        fit++;
                    }
                }
                room.put(i, fit);
            }
            group.sort(Comparator.comparingInt(i -> room.get(i)));
            order.addAll(group);
        }
        Map<Integer, int[]> placed = new LinkedHashMap<>();
        Map<Integer, int[]> occupied = new HashMap<>();
        for (int i : order) {
            // The focused node's label is built here, since the group loops skip it.
            Label nm = boxes.computeIfAbsent(i, k -> label(k, sx, sy, off));
            int[] spot = spot(nm, i, nogo, frame, wires, sx, sy, alpha);
            if (spot != null) {
                place(i, spot, nm, nogo, placed, occupied);
            }
        }
        //a name with no free spot may push up to two placed names elsewhere
        for (int i : order) {
            if (!placed.containsKey(i)) {
                giveWay(i, boxes, nogo, placed, occupied, frame, wires, sx, sy, alpha);
            }
        }
        //log the names that found no room on the full-size map
        if (!overview && off == 14 && zoom >= 1.0F && placed.size() < order.size()) {
            StringBuilder lost = new StringBuilder();
            for (int i : order) {
                if (!placed.containsKey(i)) {
                    lost.append(lost.isEmpty() ? "" : ",").append(Guide.NODES.get(i).id());
                }
            }
            //once per name-set per language, so panning can't flood the log
            if (BARE_REPORTED.add(layoutLanguage + ":" + lost)) {
                ModCommon.LOGGER.warn("Journal labels ({}): no room for {}", layoutLanguage, lost);
            }
        }
        for (Map.Entry<Integer, int[]> drawn : placed.entrySet()) {
            int i = drawn.getKey();
            int[] spot = drawn.getValue();
            Label nm = boxes.get(i);
            List<String> lines = nm.lines();
            int nw = nm.w();
            int nh = nm.h();
            labelled.add(i);
            labelSpots.put(i, spot);
            labelBoxes.put(i, nm);
            // Off-canvas labels stay recorded but are not drawn.
            if (spot[0] > canvas.right() || spot[0] + nw < canvas.x() || spot[1] > canvas.bottom() || spot[1] + nh < canvas.y()) {
                continue;
            }
            int color = Ui.alpha(states[i] == GuideNode.State.DONE ? Ui.GOLD : Ui.TEXT, alpha[i]);
            // A label crossing a link gets a dark backing behind each line.
            boolean veiled = cut(spot[0], spot[1], nw, nh, wires);
            //each line centred in the label box
            for (int k = 0; k < lines.size(); k++) {
                String line = lines.get(k);
                int lw = Ui.width(Component.literal(line), 1);
                int lx = spot[0] + (nw - lw) / 2;
                int ly = spot[1] + k * LABEL_LINE;
                if (veiled) {
                    //a label crossing a link gets a dark backing
                    int asc = Ui.headroom(Component.literal(line), 1, 1);
                    g.fill(lx - 2, ly - 1 - asc, lx + lw + 1, ly + 9, Ui.alpha(Ui.SPACE, 0.85F * alpha[i]));
                }
                Ui.text(g, Component.literal(line), lx, ly, color, 1);
            }
        }
    }

    /**
     * The layout's reserved side is tried first, checked with taken, so only medals and labels can
     * refuse it. Otherwise the first free spot that crosses no link wins, else the first free one
     * that does.
     */
    private static int[] spot(Label nm, int i, List<int[]> taken, int[] frame, List<float[]> wires, float[] sx, float[] sy, float[] alpha) {
        if (nm.reserved() >= 0) {
            int[] at = nm.spots()[nm.reserved()];
            if (!outside(at[0], at[1], nm.w(), nm.h(), frame) && !taken(at[0] - 2, at[1] - 1, nm.w() + 4, nm.h() + 2, taken, i)) {
                return at;
            }
        }
        int[] veiled = null;
        for (int[] c : nm.spots()) {
            if (blocked(c[0] - 2, c[1] - 1, nm.w() + 4, nm.h() + 2, taken, i) || outside(c[0], c[1], nm.w(), nm.h(), frame) || c[2] == 1 && foreign(c[0], c[1], nm.w(), nm.h(), i, sx, sy, alpha)) {
                continue;
            }
            if (!cut(c[0], c[1], nm.w(), nm.h(), wires)) {
                return c;
            }
            if (veiled == null) {
                veiled = c;
            }
        }
        return veiled;
    }

    /**
     * The label's box grows by 4 px on each side before joining the no-go list, keeping labels
     * apart.
     */
    private static int[] place(int i, int[] spot, Label nm, List<int[]> nogo, Map<Integer, int[]> at, Map<Integer, int[]> owners) {
        int[] own = { spot[0] - 4, spot[1] - 4, nm.w() + 8, nm.h() + 8, -1 };
        nogo.add(own);
        at.put(i, spot);
        owners.put(i, own);
        return own;
    }

    /**
     * For each usable spot, every overlapping box must belong to a placed label, and there may be
     * at most two. Those labels are lifted and re-placed; if all fit, the change is kept,
     * otherwise everything is restored.
     */
    private static void giveWay(int i, Map<Integer, Label> boxes, List<int[]> nogo, Map<Integer, int[]> placed, Map<Integer, int[]> owned, int[] frame, List<float[]> wires, float[] sx, float[] sy, float[] alpha) {
        Label nm = boxes.get(i);
        for (int[] spot : nm.spots()) {
            if (outside(spot[0], spot[1], nm.w(), nm.h(), frame) || spot[2] == 1 && foreign(spot[0], spot[1], nm.w(), nm.h(), i, sx, sy, alpha)) {
                continue;
            }
            List<Integer> neighbours = new ArrayList<>();
            boolean impossible = false;
            for (int[] taken : nogo) {
                if (taken[4] == i) {
                    continue;
                }
                if (spot[0] - 2 < taken[0] + taken[2] && taken[0] < spot[0] + nm.w() + 2 && spot[1] - 1 < taken[1] + taken[3] && taken[1] < spot[1] + nm.h() + 1) {
                    int who = -1;
                    // Owners are found by identity, matching the exact array stored when the label
                    // was placed.
                    for (Map.Entry<Integer, int[]> e : owned.entrySet()) {
                        if (e.getValue() == taken) {
                            who = e.getKey();
                        }
                    }
                    if (who < 0) {
                        impossible = true;
                        break;
                    }
                    neighbours.add(who);
                }
            }
            if (impossible || neighbours.isEmpty() || neighbours.size() > 2) {
                continue;
            }
            List<int[]> moved = new ArrayList<>();
            for (int who : neighbours) {
                moved.add(owned.get(who));
                nogo.remove(owned.get(who));
            }
            int[] take = { spot[0] - 4, spot[1] - 4, nm.w() + 8, nm.h() + 8, -1 };
            nogo.add(take);
            List<int[]> newSpots = new ArrayList<>();
            List<int[]> newBoxes = new ArrayList<>();
            for (int who : neighbours) {
                Label nb = boxes.get(who);
                int[] to = spot(nb, who, nogo, frame, wires, sx, sy, alpha);
                if (to == null) {
                    break;
                }
                int[] b = { to[0] - 4, to[1] - 4, nb.w() + 8, nb.h() + 8, -1 };
                nogo.add(b);
                newSpots.add(to);
                newBoxes.add(b);
            }
            if (newSpots.size() == neighbours.size()) {
                placed.put(i, spot);
                owned.put(i, take);
                for (int j = 0; j < neighbours.size(); j++) {
                    placed.put(neighbours.get(j), newSpots.get(j));
                    owned.put(neighbours.get(j), newBoxes.get(j));
                }
                return;
            }
            nogo.remove(take);
            for (int[] b : newBoxes) {
                nogo.remove(b);
            }
            nogo.addAll(moved);
        }
    }

    /**
     * The title is split as in labelLines; the height is lines × 11 − 2.
     */
    private static Label label(int i, float[] sx, float[] sy, int off) {
        List<String> lines = split(Texts.title(Guide.NODES.get(i).id()).getString(), LABEL_WIDTH);
        int nw = 0;
        for (String line : lines) {
            nw = Math.max(nw, Ui.width(Component.literal(line), 1));
        }
        int nh = lines.size() * LABEL_LINE - 2;
        //candidate spots around the medal; the third value marks spots that
        //are only used when no other medal is closer
        int px = Math.round(sx[i]);
        int py = Math.round(sy[i]);
        // Spots sit gap = off + 2 px from the medal centre; the diagonals use about three quarters
        // of off plus one.
        int gap = off + 2;
        //distance of the diagonal spots
        int rim = Math.round(off * 0.75F) + 1;
        // The leaning spots shift by a quarter of the label's width.
        int tuck = nw / 4;
        int[][] spots = new int[][] {
                //below, right and left of the medal
                { px - nw / 2, py + gap, 0 }, { px + gap + 1, py - nh / 2, 0 }, { px - gap - 1 - nw, py - nh / 2, 0 },
                //above, then the sides shifted up and down
                { px - nw / 2, py - gap - nh, 0 }, { px + gap + 1, py + 2 - nh, 0 }, { px + gap + 1, py - 2, 0 }, { px - gap - 1 - nw, py + 2 - nh, 0 }, { px - gap - 1 - nw, py - 2, 0 }, { px + gap + 1, py + 3, 0 }, { px - gap - 1 - nw, py + 3, 0 }, { px + gap + 1, py - 3 - nh, 0 }, { px - gap - 1 - nw, py - 3 - nh, 0 },
                //below and above, leaning to one side
                { px - nw / 2 + 6, py + gap, 1 }, { px - nw / 2 - 6, py + gap, 1 }, { px - nw / 2 + 6, py - gap - nh, 1 }, { px - nw / 2 - 6, py - gap - nh, 1 }, { px - nw / 2 + tuck, py + gap, 1 }, { px - nw / 2 - tuck, py + gap, 1 }, { px - nw / 2 + tuck, py - gap - nh, 1 }, { px - nw / 2 - tuck, py - gap - nh, 1 },
                //the diagonals
                { px + rim, py + rim, 1 }, { px - rim - nw, py + rim, 1 }, { px + rim, py - rim - nh, 1 }, { px - rim - nw, py - rim - nh, 1 } };
        // A reserved side is used only at full medal size, where the layout planned labels.
        int reserved = off == 14 ? layout().side(i) : -1;
        return new Label(lines, nw, nh, spots, reserved);
    }

    /**
     * The frame is the visible nodes' bounds plus edgeX horizontally and EDGE vertically, widened
     * to at least the canvas size around their centre. With no visible node it is the canvas.
     */
    private static int[] frame(Box canvas, GuideNode.State[] states, float[] sx, float[] sy) {
        float x0 = Float.MAX_VALUE;
        float x1 = -Float.MAX_VALUE;
        float y0 = Float.MAX_VALUE;
        float y1 = -Float.MAX_VALUE;
        for (int i = 0; i < states.length; i++) {
            if (states[i] == GuideNode.State.HIDDEN) {
                continue;
            }
            x0 = Math.min(x0, sx[i]);
            x1 = Math.max(x1, sx[i]);
            y0 = Math.min(y0, sy[i]);
            y1 = Math.max(y1, sy[i]);
        }
        if (x0 > x1) {
            return new int[] { canvas.x, canvas.y, canvas.right(), canvas.bottom() };
        }
        //the centre of the visible nodes
        float cx = (x0 + x1) / 2.0F;
        float cy = (y0 + y1) / 2.0F;
        return new int[] { Math.round(Math.min(x0 - edgeX(), cx - canvas.w / 2.0F)), Math.round(Math.min(y0 - EDGE, cy - canvas.h / 2.0F)), Math.round(Math.max(x1 + edgeX(), cx + canvas.w / 2.0F)), Math.round(Math.max(y1 + EDGE, cy + canvas.h / 2.0F)) };
    }

    /**
     * A label must lie at least 4 px inside the frame on every side.
     */
    private static boolean outside(int x, int y, int w, int h, int[] frame) {
        return x < frame[0] + 4 || y < frame[1] + 4 || x + w > frame[2] - 4 || y + h > frame[3] - 4;
    }

    //true when another visible medal is nearer to the label's centre than
    //1.15 times the distance to its own medal
    private static boolean foreign(int x, int y, int w, int h, int i, float[] sx, float[] sy, float[] alpha) {
        // 1.3225 is 1.15 squared, so another visible medal within 1.15 times the label's distance
        // to its own medal makes it foreign.
        float mx = x + w / 2.0F;
        float my = y + h / 2.0F;
        float r2 = Mth.lengthSquared(mx - sx[i], my - sy[i]) * 1.3225F;
        for (int j = 0; j < sx.length; j++) {
            if (j != i && alpha[j] > 0.0F && Mth.lengthSquared(mx - sx[j], my - sy[j]) < r2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like blocked, but control boxes (owner -2) do not count.
     */
    private static boolean taken(int x, int y, int w, int h, List<int[]> taken, int i) {
        for (int[] o : taken) {
            if (o[4] != i && o[4] != -2 && x < o[0] + o[2] && o[0] < x + w && y < o[1] + o[3] && o[1] < y + h) {
                return true;
            }
        }
        return false;
    }

    private static boolean blocked(int x, int y, int w, int h, List<int[]> taken, int i) {
        for (int[] o : taken) {
            if (o[4] != i && x < o[0] + o[2] && o[0] < x + w && y < o[1] + o[3] && o[1] < y + h) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any link touches the label's box.
     */
    private static boolean cut(int x, int y, int w, int h, List<float[]> wires) {
        for (float[] s : wires) {
            if (segmentHits(s[0], s[1], s[2], s[3], x, y, x + w, y + h)) {
                return true;
            }
        }
        return false;
    }

    //does the segment touch the box: slabs, so a path that just grazes a corner counts
    private static boolean segmentHits(float ax, float ay, float bx, float by, float l, float t, float r, float b) {
        // Clips the segment's parameter range [0, 1] against the box's four edges; an empty range
        // means a miss. A segment parallel to an edge and outside it misses at once.
        float dx = bx - ax;
        float dy = by - ay;
        float enter = 0.0F;
        float leave = 1.0F;
        float[] p = { -dx, dx, -dy, dy };
        float[] q = { ax - l, r - ax, ay - t, b - ay };
        for (int i = 0; i < 4; i++) {
            if (p[i] == 0.0F) {
                if (q[i] < 0.0F) {
                    return false;
                }
            } else {
                float v = q[i] / p[i];
                if (p[i] < 0.0F) {
                    enter = Math.max(enter, v);
                } else {
                    leave = Math.min(leave, v);
                }
                if (enter > leave) {
                    return false;
                }
            }
        }
        return true;
    }

    //a name too wide for one line is split at the space nearest its middle
    private static List<String> split(String name, int width) {
        // Names that fit, or have no space, stay whole. Otherwise the space nearest the middle
        // splits them: "Ring of Fire" has spaces at 4 and 7 and middle 6, so it splits into "Ring
        // of" and "Fire".
        if (Ui.width(Component.literal(name), 1) <= width || !name.contains(" ")) {
            return List.of(name);
        }
        int seam = -1;
        for (int c = name.indexOf(' '); c >= 0; c = name.indexOf(' ', c + 1)) {
            if (seam < 0 || Math.abs(c - name.length() / 2) < Math.abs(seam - name.length() / 2)) {
                seam = c;
            }
        }
        return List.of(name.substring(0, seam), name.substring(seam + 1));
    }

    /**
     * Labelled nodes other than locked ones show no tooltip, since their name is on the map.
     * Locked nodes show the unknown title and their state.
     */
    private void drawNodeTooltip(GuiGraphicsExtractor g, Ui.View v, Box canvas, int edge) {
        //while a name is on the map it is the tooltip; none is shown during a drag
        if (hovered >= 0 && !pressed && canvas.contains(v.mouseX(), v.mouseY())) {
            GuideNode node = Guide.NODES.get(hovered);
            GuideNode.State s = node.state(ClientProgress.get());
            if (s != GuideNode.State.LOCKED && labelled.contains(hovered)) {
                return;
            }
            Ui.tooltip(g, v, s == GuideNode.State.LOCKED ? Texts.unknown() : Texts.title(node.id()), s == GuideNode.State.DONE ? Ui.GOLD : s == GuideNode.State.AVAILABLE ? Ui.CYAN : Ui.SLATE, List.of(Texts.guide("state." + s.name().toLowerCase(Locale.ROOT))), 200, edge);
        }
    }

    /**
     * The hint fades in from 0.6 s over 0.5 s, holds, then fades from 7 s to 9 s; once any pan has
     * happened it is never drawn.
     */
    private void drawHint(GuiGraphicsExtractor g, Box canvas, float time) {
        //fades in shortly after opening and out again later, until the map is panned
        float reveal = (time - 0.6F) / 0.5F;
        // Full strength until time reaches 7, then fading to nothing at 9. Before 0.6, reveal is
        // negative.
        float alpha = Mth.clamp((9 - time) / 2.0F, 0.0F, 1.0F) * Ui.easeOut(reveal);
        if (panned || alpha <= 0.02F) {
            return;
        }
        MutableComponent hint = Texts.guide("map.hint");
        int w = Ui.width(hint, 1) + 16;
        int x = canvas.x + 10;
        int y = canvas.bottom() - 28;
        Ui.sprite(g, "journal/tab", x, y, w, 18, Ui.alpha(0xFFFFFFFF, alpha));
        Ui.text(g, hint, x + 8, y + 5, Ui.alpha(Ui.TEXT_DIM, alpha), 1);
    }

    /**
     * The large 80 px node frame used in the details showcase, with a 48 px icon or item.
     */
    private void drawNode(GuiGraphicsExtractor g, GuideNode node, GuideNode.State state, float cx, float cy, float t) {
        int size = 80;
        if (state == GuideNode.State.AVAILABLE) {
            float pulse = 0.55f + 0.45f * Mth.sin(t * 3f);
            Ui.centered(g, "journal/halo", cx, cy, Math.round(size * 1.7f), Ui.alpha(Ui.CYAN, 0.35f + 0.4f * pulse));
        }
        String frame = switch (state) {
            case DONE -> "journal/node_done";
            case AVAILABLE -> "journal/node_available";
            default -> "journal/node_locked";
        };
        Ui.centered(g, frame, cx, cy, size, 0xFFE8E8F0);
        int icon = 48;
        if (state == GuideNode.State.LOCKED) {
            // The shape is known, the content isn't.
            Ui.centered(g, "journal/icon/unknown", cx, cy, icon, 0xFFFFFFFF);
            Ui.centered(g, "journal/lock", cx + 24, cy + 24, 32, 0xFFFFFFFF);
        } else if (node.icon().isEmpty() && node.item() != null) {
            Ui.item(g, new ItemStack(node.item().get()), Math.round(cx - icon / 2f), Math.round(cy - icon / 2f), icon);
        } else {
            Ui.centered(g, "journal/icon/" + node.icon(), cx, cy, icon, state == GuideNode.State.DONE ? 0xFFFFFFFF : 0xFFC8D4F0);
        }
    }

    /**
     * A card's stage id, box and state.
     */
    private record Card(String progressId, Box box, GuideNode.State state) {
    }

    /**
     * Column count from width with a 24 px margin; a 400 px box fits (400 − 24 + 10) / 182 = 2.
     * Hidden stages are skipped, and the rows shift up by cardsScroll.
     */
    private List<Card> cards(Box box, String... prefixes) {
        List<Card> out = new ArrayList<>();
        Progress progress = ClientProgress.get();
        int columns = Math.max(1, (box.w - 24 + CARD_GAP) / 182);
        for (GuideNode node : Guide.NODES) {
            GuideNode.State state = node.state(progress);
            if (Arrays.stream(prefixes).noneMatch(node.id()::startsWith) || state == GuideNode.State.HIDDEN) {
                continue;
            }
            int index = out.size();
            int x = box.x + 14 + index % columns * 182;
            int y = box.y + 14 + index / columns * 106 - Math.round(cardsScroll);
            out.add(new Card(node.id(), new Box(x, y, CARD_WIDTH, CARD_HEIGHT), state));
        }
        return out;
    }

    private void scrollCards(GuiGraphicsExtractor g, Box box, List<Card> cards) {
        // cardsScroll is added back because card positions already include it; the result is how
        // far the content overflows.
        float full = Math.max(0, (cards.isEmpty() ? box.y : cards.getLast().box.bottom() + 14 + cardsScroll) - box.bottom());
        cardsTarget = Mth.clamp(cardsTarget, 0, full);
        cardsScroll = Mth.lerp(0.3f, cardsScroll, cardsTarget);
        if (full > 0) {
            // The thumb is the visible share of the track, at least 24 px; a 300 px box
            // overflowing by 300 gives a 138 px thumb.
            int track = box.h - 24, thumb = Math.max(24, Math.round(track * box.h / (box.h + full)));
            int thumbY = box.y + 12 + Math.round((track - thumb) * cardsScroll / full);
            Ui.layer(g);
            g.fill(box.right() - 9, box.y + 12, box.right() - 7, box.y + 12 + track, 0x66333C66);
            g.fill(box.right() - 10, thumbY, box.right() - 6, thumbY + thumb, Ui.alpha(Ui.CYAN, 0.8f));
        }
    }

    private void drawCardFrame(GuiGraphicsExtractor g, Ui.View view, Card card) {
        boolean hovered = card.box.contains(view.mouseX(), view.mouseY());
        boolean current = card.progressId.equals(selected);
        Ui.sprite(g, current ? "journal/tab_selected" : hovered ? "journal/tab_hover" : "journal/tab",
                card.box.x, card.box.y, card.box.w, card.box.h);
        // Only done cards show their title; others show the unknown text.
        MutableComponent label = card.state == GuideNode.State.DONE ? Texts.title(card.progressId) : Texts.unknown();
        int color = card.state == GuideNode.State.DONE ? (current ? Ui.GOLD : Ui.TEXT) : Ui.TEXT_FAINT;
        Ui.textCentered(g, label, card.box.x + card.box.w / 2, card.box.bottom() - 18, color, 1);
    }


    private void drawBodyCards(GuiGraphicsExtractor g, Ui.View view, Box box) {
        List<Card> cards = cards(box, "body/", "vent/", "rift/");
        for (Card card : cards) {
            drawCardFrame(g, view, card);
            // Unfinished entries are drawn as dark silhouettes.
            int tint = card.state == GuideNode.State.DONE ? 0xFFFFFFFF : 0xFF0C1024;
            Rift rift = card.progressId.startsWith("rift/")
                    ? SkyMap.rift(card.progressId.substring("rift/".length())) : null;
            if (rift != null) {
                Ui.centered(g, "observatory/rift/" + rift.id(), card.box.x + card.box.w / 2f, card.box.y + 38, 66, tint);
                continue;
            }
            Vent vent = card.progressId.startsWith("vent/")
                    ? SkyMap.vent(card.progressId.substring("vent/".length())) : null;
            if (vent != null) {
                Ui.centered(g, "observatory/vent/" + vent.id(), card.box.x + card.box.w / 2f, card.box.y + 38, 66, tint);
                continue;
            }
            SkyBody body = SkyMap.body(card.progressId.substring("body/".length()));
            if (body == null) {
                continue;
            }
            Ui.centered(g, bodySprite(body, 0), card.box.x + card.box.w / 2f, card.box.y + 38,
                    Math.round(56 * bodySpread(body)), tint);
        }
        if (cards.isEmpty()) {
            Ui.paragraph(g, Texts.guide("empty.bodies"), box.x + 24, box.y + 24, box.w - 48, Ui.TEXT_DIM, 2);
        }
        scrollCards(g, box, cards);
    }

    private void drawConstellationCards(GuiGraphicsExtractor g, Ui.View view, Box box) {
        List<Card> cards = cards(box, "constellation/");
        for (Card card : cards) {
            drawCardFrame(g, view, card);
            Constellation constellation = SkyMap.constellation(card.progressId.substring("constellation/".length()));
            if (constellation != null) {
                // Names stay off : the thumbnail is for picking, not reading.
                drawChart(g, constellation, new Box(card.box.x + 16, card.box.y + 8, card.box.w - 32, card.box.h - 34),
                        card.state == GuideNode.State.DONE, 1f, false);
            }
        }
        // With no visible entries the tab shows its empty text.
        if (cards.isEmpty()) {
            Ui.paragraph(g, Texts.guide("empty.constellations"), box.x + 24, box.y + 24, box.w - 48, Ui.TEXT_DIM, 2);
        }
        scrollCards(g, box, cards);
    }

    /** A black hole is a spritesheet; everything else is a picture. */
    public static String bodySprite(SkyBody body, int frame) {
        // Only black holes take a frame number, forming the sprite name of the frame.
        return body.kind() == SkyBody.Kind.BLACK_HOLE ? "observatory/black_hole_" + frame : "observatory/body/" + body.id();
    }

    /** Saturn reads wider than it is tall: the rings. */
    public static float bodySpread(SkyBody body) {
        // Saturn's sprite is drawn twice as wide.
        return body.id().equals("saturn") ? 2 : 1;
    }

    /**
     * Fits the stars' bounding box into the box at 86% and centres it. Links are drawn only when
     * lit, and star names only when asked, lit and for stars of size 3 or more.
     */
    private void drawChart(GuiGraphicsExtractor g, Constellation constellation, Box box, boolean lit, float sizeMul, boolean labels) {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (SkyStar star : constellation.stars()) {
            minX = Math.min(minX, star.x());
            minY = Math.min(minY, star.y());
            maxX = Math.max(maxX, star.x());
            maxY = Math.max(maxY, star.y());
        }
        float scale = Math.min(box.w / Math.max(1, maxX - minX), box.h / Math.max(1, maxY - minY)) * 0.86f;
        float ox = box.x + (box.w - (maxX - minX) * scale) / 2f;
        float oy = box.y + (box.h - (maxY - minY) * scale) / 2f;
        if (lit) {
            for (Constellation.Link link : constellation.links()) {
                SkyStar a = constellation.stars().get(link.from()), b = constellation.stars().get(link.to());
                Ui.line(g, ox + (a.x() - minX) * scale, oy + (a.y() - minY) * scale,
                        ox + (b.x() - minX) * scale, oy + (b.y() - minY) * scale, 2f * sizeMul, Ui.alpha(Ui.CYAN, 0.75f));
            }
        }
        for (SkyStar star : constellation.stars()) {
            float sx = ox + (star.x() - minX) * scale, sy = oy + (star.y() - minY) * scale;
            // Size 5 + 4 per star size, times the multiplier; the bitwise OR makes it odd. Size 2
            // gives 13, the large sprite; size 1 gives 9.
            int px = Math.round((5 + star.size() * 4) * sizeMul);
            Ui.centered(g, px > 12 ? "observatory/star_large" : "observatory/star_medium", sx, sy, px | 1,
                    lit ? star.tint().color() : Ui.alpha(star.tint().color(), 0.7f));
            if (labels && lit && star.size() >= 3) {
                Ui.text(g, Texts.name(constellation, star), Math.round(sx) + 8, Math.round(sy) - 12, Ui.TEXT_DIM, 1);
            }
        }
    }

    // Node showcase, title, state and text; locked nodes list what they require.
    private void drawDetails(GuiGraphicsExtractor g, Ui.View view, Box box, float t) {
        // Links are cleared first, so a stale link from another stage never takes a click.
        questLink = spectraLink = null;
        GuideNode node = selected == null ? null : Guide.node(selected);
        if (node == null) {
            return;
        }
        Progress progress = ClientProgress.get();
        GuideNode.State state = node.state(progress);
        int x = box.x + 18, width = box.w - 36;
        // Content starts 12 px below the box top and moves up by the scroll.
        int top = box.y + 12 - Math.round(detailsScroll);
        int cx = box.x + box.w / 2;
        SkyBody body = node.id().startsWith("body/") ? SkyMap.body(node.id().substring("body/".length())) : null;
        Rift rift = node.id().startsWith("rift/") ? SkyMap.rift(node.id().substring("rift/".length())) : null;
        Vent vent = node.id().startsWith("vent/") ? SkyMap.vent(node.id().substring("vent/".length())) : null;
        Constellation constellation = node.id().startsWith("constellation/")
                ? SkyMap.constellation(node.id().substring("constellation/".length())) : null;
        // Sky entries get a 120 px showcase; other stages 84.
        int showcase = body != null || rift != null || vent != null || constellation != null ? 120 : 84;
        if (vent != null && state == GuideNode.State.DONE) {
            Ui.centered(g, "journal/halo", cx, top + showcase / 2f, 180, Ui.alpha(vent.tint(), 0.3f));
            Ui.centered(g, "observatory/vent/" + vent.id(), cx, top + showcase / 2f, 128, 0xFFFFFFFF);
        } else if (rift != null && state == GuideNode.State.DONE) {
            Ui.centered(g, "journal/halo", cx, top + showcase / 2f, 180, Ui.alpha(rift.tint(), 0.3f));
            Ui.centered(g, "observatory/rift/" + rift.id(), cx, top + showcase / 2f, 128, 0xFFFFFFFF);
            if (rift.id().equals("eye")) {
                // The pupil drifts around the eye over time.
                Ui.centered(g, "observatory/rift/eye_pupil", cx + Mth.sin(t * 0.7f) * 14,
                        top + showcase / 2f + Mth.cos(t * 0.5f) * 5, 38, 0xFFFFFFFF);
            }
        } else if (body != null && state == GuideNode.State.DONE) {
            Ui.centered(g, "journal/halo", cx, top + showcase / 2f, 180, Ui.alpha(Ui.VIOLET, 0.35f));
            // Black holes animate at 8 frames per second.
            Ui.centered(g, bodySprite(body, (int) (t * 8) % 8), cx, top + showcase / 2f,
                    body.kind() == SkyBody.Kind.BLACK_HOLE ? 144 : Math.round(112 * bodySpread(body)), 0xFFFFFFFF);
        } else if (constellation != null && state != GuideNode.State.LOCKED) {
            drawChart(g, constellation, new Box(x, top, width, showcase), state == GuideNode.State.DONE, 1.6f, true);
        } else {
            drawNode(g, node, state, cx, top + showcase / 2f, t);
        }

        int y = top + showcase + 10;
        boolean known = state != GuideNode.State.LOCKED;
        int color = state == GuideNode.State.DONE ? Ui.GOLD : state == GuideNode.State.AVAILABLE ? Ui.CYAN : Ui.SLATE;
        Ui.textCentered(g, known ? Texts.title(node.id()) : Texts.unknown(), cx, y, color, 2);
        y += 22;
        Ui.textCentered(g, Texts.guide("state." + state.name().toLowerCase(Locale.ROOT)), cx, y, Ui.TEXT_DIM, 1);
        y += 16;
        g.fill(x, y, x + width, y + 1, 0xFF333C66);
        g.fill(cx - 20, y, cx + 20, y + 1, color);
        y += 12;

        if (node.id().equals("native_quests") || node.id().equals("natives")) {
            y = drawQuestLink(g, view, box, x, y, width);
        }
        if (known && SPECTRAL_NODES.contains(node.id())) {
            y = drawSpectraLink(g, view, box, y, width);
        }

        // Locked stages list each parent, naming it only when it is not locked, with a gold mark
        // for done ones.
        if (state == GuideNode.State.LOCKED) {
            Ui.text(g, Texts.guide("requires"), x, y, Ui.TEXT_DIM, 1);
            y += 16;
            for (String parent : node.parents()) {
                boolean done = progress.has(parent);
                GuideNode parentNode = Guide.node(parent);
                MutableComponent name = parentNode != null && parentNode.state(progress) != GuideNode.State.LOCKED
                        ? Texts.title(parent) : Texts.unknown();
                g.fill(x + 2, y + 2, x + 8, y + 8, done ? Ui.GOLD : Ui.SLATE);
                Ui.text(g, name, x + 16, y, done ? Ui.GOLD : Ui.TEXT, 1);
                y += 16;
            }
        } else {
            // Done sky entries list their facts, and bodies add spectral lines when there are any.
            if ((body != null || rift != null || vent != null) && state == GuideNode.State.DONE) {
                for (String line : (body != null ? Texts.facts(body) : rift != null ? Texts.facts(rift) : Texts.facts(vent)).getString().split("\n")) {
                    Ui.text(g, Component.literal(line), x, y, Ui.CYAN, 1);
                    y += 12;
                }
                Component spectral = body == null ? null : SpectralMarks.line(body.id());
                if (spectral != null) {
                    Ui.text(g, net.minecraft.network.chat.Component.empty().append(SpectralMarks.title()).append(": ").append(spectral), x, y, SpectralMarks.color(body.id()), 1);
                    y += 12;
                    Component advice = SpectralMarks.advice(body.id());
                    if (advice != null) {
                        y += Ui.paragraph(g, advice, x, y, width, Ui.TEXT_DIM, 1);
                    }
                    y = SpectralMarks.drawComposition(g, body.id(), x, y + 4, width, true);
                }
                y += 8;
            }
            if (state == GuideNode.State.AVAILABLE) {
                y = section(g, Texts.guide("task"), Texts.task(node), x, y, width, Ui.CYAN);
            } else {
                y = section(g, Texts.guide("story"), Texts.story(node.id()), x, y, width, Ui.GOLD);
            }
            // A stage item shows its recipe; the trail's last item replaces it.
            if (node.item() != null) {
                y = drawRecipe(g, view, box, node.item().get(), x, y, width);
            } else if (!recipeTrail.isEmpty()) {
                y = drawRecipe(g, view, box, recipeTrail.getLast(), x, y, width);
            }
            // The blueprint and see-also rows show only while no ingredient recipe is open.
            if (recipeTrail.isEmpty()) {
                Blueprint blueprint = Blueprints.forStage(node.id());
                if (blueprint != null) {
                    y = scheme.draw(g, view, new SchemeView.Rect(box.x, box.y, box.w, box.h), blueprint, x, y, width);
                    if (scheme.pointed() != null) pointedPart = new GuideRecipes.Part(scheme.pointed(), false);
                }
                y = drawSeeAlso(g, view, box, node.id(), x, y, width);
            }
        }

        // Overflow is worked out from the last y, with the scroll added back, plus 12 px of
        // padding.
        float full = Math.max(0, y + 12 + detailsScroll - box.bottom());
        detailsTarget = Mth.clamp(detailsTarget, 0, full);
        detailsScroll = Mth.lerp(0.3f, detailsScroll, detailsTarget);
        if (full > 0) {
            int track = box.h - 24, thumb = Math.max(24, Math.round(track * box.h / (box.h + full)));
            int thumbY = box.y + 12 + Math.round((track - thumb) * detailsScroll / full);
            g.fill(box.right() - 9, box.y + 12, box.right() - 7, box.y + 12 + track, 0x66333C66);
            g.fill(box.right() - 10, thumbY, box.right() - 6, thumbY + thumb, Ui.alpha(Ui.CYAN, 0.8f));
        }
    }

    /**
     * A heading, then the wrapped text, with 12 px after; returns the y below.
     */
    private static int section(GuiGraphicsExtractor g, Component title, Component text, int x, int y, int width, int color) {
        Ui.text(g, title, x, y, color, 1);
        y += 16;
        return y + Ui.paragraph(g, text, x, y, width, Ui.TEXT, 1) + 12;
    }

    private final SchemeView scheme = new SchemeView();

    /**
     * Shows the recipe of the trail's last item, or of focus when the trail is empty. Items
     * without a recipe draw nothing.
     */
    private int drawRecipe(GuiGraphicsExtractor g, Ui.View view, Box box, Item focus, int x, int y, int width) {
        Item stage = recipeTrail.isEmpty() ? focus : recipeTrail.getLast();
        GuideRecipes.Recipe recipe = recipes.of(stage);
        if (recipe == null) {
            return y;
        }
        g.fill(x, y, x + width, y + 1, 0xFF333C66);
        y += 10;
        boolean inside = box.contains(view.mouseX(), view.mouseY());
        if (!recipeTrail.isEmpty()) {
            // Back button while browsing an ingredient's recipe.
            MutableComponent back = Component.literal("< ").append(Texts.guide("recipe.back"));
            int bw = Ui.width(back, 1) + 12;
            boolean backOn = inside && new Box(x + width - bw, y - 3, bw, 16).contains(view.mouseX(), view.mouseY());
            Ui.sprite(g, backOn ? "journal/tab_hover" : "journal/tab", x + width - bw, y - 3, bw, 16);
            Ui.text(g, back, x + width - bw + 6, y + 1, backOn ? Ui.TEXT : Ui.TEXT_DIM, 1);
            pointedBack = backOn;
        }
        Ui.paragraph(g, Texts.guide("recipe", new ItemStack(stage).getHoverName()), x, y, width - 70, Ui.GOLD, 1);
        y += Ui.paragraphHeight(Texts.guide("recipe", new ItemStack(stage).getHoverName()), width - 70, 1) + 2;
        Ui.text(g, Texts.guide("recipe." + recipe.kind().name().toLowerCase(Locale.ROOT)), x, y, Ui.TEXT_DIM, 1);
        y += 18;
        // Items gated behind research name the project that unlocks them.
        var gate = ResearchCatalog.gate(BuiltInRegistries.ITEM.getKey(stage));
        if (gate != null) {
            var why = Component.translatable("research.unbound.msg.locked",
                    Component.translatable(gate.text("name")));
            Ui.paragraph(g, why, x, y, width, 0xFF000000 | gate.colour(), 1);
            y += Ui.paragraphHeight(why, width, 1) + 6;
        }
        // 3x3 grid; hovering a filled slot marks it as pointed.
        int ox = x + (width - 188) / 2;
        for (int slot = 0; slot < 9; slot++) {
            GuideRecipes.Part part = recipe.grid().get(slot);
            int sx = ox + slot % 3 * 38, sy = y + slot / 3 * 38;
            boolean on = inside && !part.isEmpty() && new Box(sx, sy, SLOT, SLOT).contains(view.mouseX(), view.mouseY());
            Ui.sprite(g, on ? "journal/slot_hover" : "journal/slot", sx, sy, SLOT, SLOT);
            if (!part.isEmpty()) {
                Ui.item(g, new ItemStack(part.item()), sx + 2, sy + 2, 32);
            }
            if (on) pointedPart = part;
        }
        // The arrow's centre lines up with the grid's middle row, 56 px below y.
        int arrowY = y + SLOT + 2 + 18;
        int rx = ox + 3 * SLOT + 4 + 8;
        Ui.sprite(g, "journal/arrow", rx, arrowY - 8, 24, 16);
        Ui.sprite(g, "journal/slot", rx + 32, arrowY - 18, SLOT, SLOT);
        Ui.item(g, new ItemStack(recipe.result()), rx + 32 + 2, arrowY - 18 + 2, 32);
        if (recipe.count() > 1) {
            Ui.textRight(g, Component.literal("x" + recipe.count()), rx + 32 + SLOT - 2, arrowY + 18 + 3, Ui.TEXT, 1);
        }
        return y + 3 * 38 + 8;
    }

    /**
     * Draws the "see also" row: the related items that have a recipe, one slot each, under a rule
     * and heading. Returns the y below the row, or {@code top} unchanged when there is nothing to show.
     */
    private int drawSeeAlso(GuiGraphicsExtractor graphics, Ui.View view, Box sheet, String node, int left, int top, int width) {
        // Only related items that have a recipe are shown, since clicking a slot opens one.
        List<Item> items = new ArrayList<>();
        for (Item item : Guide.seeAlso(node)) {
            if (recipes.of(item) != null) {
                items.add(item);
            }
        }
        if (items.isEmpty()) {
            return top;
        }
        graphics.fill(left, top, left + width, top + 1, 0xFF333C66);
        top += 10;
        Ui.text(graphics, Texts.guide("see_also"), left, top, Ui.GOLD, 1);
        top += 18;
        int stride = 38;
        // Slots per row: a 264 px width gives 7. The row is centred.
        int perRow = Math.max(1, (width + 2) / stride);
        int x0 = left + (width - (Math.min(items.size(), perRow) * stride - 2)) / 2;
        boolean hovered = sheet.contains(view.mouseX(), view.mouseY());
        for (int i = 0; i < items.size(); i++) {
            int x = x0 + i % perRow * stride;
            int y = top + i / perRow * stride;
            boolean under = hovered && new Box(x, y, SLOT, SLOT).contains(view.mouseX(), view.mouseY());
            Ui.sprite(graphics, under ? "journal/slot_hover" : "journal/slot", x, y, SLOT, SLOT);
            Ui.item(graphics, new ItemStack(items.get(i)), x + 2, y + 2, 32);
            if (under) {
                pointedPart = new GuideRecipes.Part(items.get(i), false);
            }
        }
        return top + (items.size() + perRow - 1) / perRow * stride + 6;
    }

    /**
     * The tooltip for the part under the cursor, noting when any item fits and when its recipe can be opened.
     */
    private void drawPartTooltip(GuiGraphicsExtractor graphics, Ui.View view) {
        // Notes "any" parts and offers the recipe when one exists.
        if (pointedPart == null) {
            return;
        }
        List<Component> lines = new ArrayList<>();
        if (pointedPart.any()) {
            lines.add(Texts.guide("recipe.any"));
        }
        if (recipes.of(pointedPart.item()) != null) {
            lines.add(Texts.guide("recipe.open").withColor(Ui.CYAN));
        }
        Ui.tooltip(graphics, view, new ItemStack(pointedPart.item()).getHoverName(), Ui.TEXT, lines, 200);
    }

    /**
     * Order matters: the search box, map button and close button come first, then links and tabs,
     * then recipes, and only then clicks on the map or cards.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        Ui.View view = Ui.view(event.x(), event.y());

        // while the notebook is still growing or shrinking, clicks are ignored
        Scene scene = scene(view);
        // Mid-transition all clicks are swallowed, since boxes are moving.
        if (scene.full() > 0.0F && !scene.whole()) {
            return true;
        }

        // the find field on the path: a click inside clears, steps or focuses it; a click elsewhere stops typing
        if (tab == Tab.PATH) {
            Box search = searchBox(scene, this.searchRaw);
            if (search.contains(view.mouseX(), view.mouseY())) {
                if (this.searchRaw >= 1.0F && !this.query.isEmpty()) {
                    if (searchClear(search).contains(view.mouseX(), view.mouseY())) {
                        setQuery("");
                        Ui.play(SoundEvents.UI_BUTTON_CLICK, 1.6F, 0.2F);
                        focusSearch();
                        return true;
                    }
                    // the arrows step through the matches
                    if (anyFound() && searchPrev(search).contains(view.mouseX(), view.mouseY())) {
                        step(-1);
                        return true;
                    }
                    if (anyFound() && searchNext(search).contains(view.mouseX(), view.mouseY())) {
                        step(1);
                        return true;
                    }
                }
                focusSearch();
                return true;
            }
            // Clicking elsewhere stops typing but keeps the query, and the click goes on.
            this.typing = false;
        }

        // the path's button toggles the full-screen map
        if (tab == Tab.PATH && scene.button().contains(view.mouseX(), view.mouseY())) {
            toggleFull();
            return true;
        }

        // in full screen the panel's tabs are not offered and the content area comes from the scene
        final boolean full = scene.whole();
        Box panel = panel(view);
        Box content = full ? scene.content() : content(panel);
        Box sheet = detailsShown(scene);

        // the drawer's button closes it
        if (full && scene.slide() > 0.0F && scene.close().contains(view.mouseX(), view.mouseY())) {
            closeDrawer();
            return true;
        }

        // a button-1 press over the details sheet goes to the recipe scheme first
        if (sheet != null && sheet.contains(view.mouseX(), view.mouseY()) && event.button() == 1) {
            SchemeView.Action action = this.scheme.press(view.mouseX(), view.mouseY());
            if (action == SchemeView.Action.CLOSE) {
                onClose();
                return true;
            }
            if (action == SchemeView.Action.HANDLED) {
                return true;
            }
        }

        // the settings button: on the panel outside full screen, and on the strip of the full-screen path
        if ((scene.full() <= 0.0F && settingsButton(panel).contains(view.mouseX(), view.mouseY()))
                || (tab == Tab.PATH && scene.whole() && stripSettings(view, scene).contains(view.mouseX(), view.mouseY()))) {
            Ui.play(SoundEvents.UI_BUTTON_CLICK, 1.3F, 0.3F);
            minecraft.gui.setScreen(new SettingsScreen(this));
            return true;
        }

        // the quest log, from its tab or from the link in the details sheet
        final Box questTab = full ? null : questTab(panel);
        if ((questTab != null && questTab.contains(view.mouseX(), view.mouseY()))
                || (questLink != null && questLink.contains(view.mouseX(), view.mouseY())
                && sheet != null && sheet.contains(view.mouseX(), view.mouseY()))) {
            Ui.play(SoundEvents.UI_BUTTON_CLICK, 1.3F, 0.3F);
            minecraft.gui.setScreen(new QuestLogScreen(this));
            return true;
        }
        final Box lexiconTab = full ? null : lexiconTab(panel);
        if (lexiconTab != null && lexiconTab.contains(view.mouseX(), view.mouseY())) {
            Ui.play(SoundEvents.UI_BUTTON_CLICK, 1.3F, 0.3F);
            minecraft.gui.setScreen(new LexiconScreen(this));
            return true;
        }
        final Box anomalyTab = full ? null : anomalyTab(panel);
        if (anomalyTab != null && anomalyTab.contains(view.mouseX(), view.mouseY())) {
            Ui.play(SoundEvents.UI_BUTTON_CLICK, 1.3F, 0.3F);
            minecraft.gui.setScreen(new AnomalyCodexScreen(this));
            return true;
        }
        final Box spectraTab = full ? null : spectraTab(panel);
        if ((spectraTab != null && spectraTab.contains(view.mouseX(), view.mouseY()))
                || (spectraLink != null && spectraLink.contains(view.mouseX(), view.mouseY())
                && sheet != null && sheet.contains(view.mouseX(), view.mouseY()))) {
            Ui.play(SoundEvents.UI_BUTTON_CLICK, 1.3F, 0.3F);
            // the spectrum handbook, from its tab or from the link in the details sheet
            minecraft.gui.setScreen(SpectrumScreen.handbook(this));
            return true;
        }

        // the tabs
        for (Tab target : Tab.values()) {
            if (!full && tabBox(panel, target).contains(view.mouseX(), view.mouseY()) && target != tab) {
                this.tab = target;
                lastTab = target;
                cardsTarget = 0.0F;
                cardsScroll = 0.0F;
                select(defaultSelection());
                Ui.play(ModSounds.of("act.journal.page"), 1.0F, 0.6F);
                return true;
            }
        }

        // a chapter tab jumps to the chapter's first match while a search has matches, else to the chapter's start
        if (tab == Tab.PATH) {
            for (Guide.Chapter chapter : Guide.Chapter.values()) {
                if (chapterTab(view, scene, chapter).contains(view.mouseX(), view.mouseY())) {
                    int bearing = searching() && anyFound() ? this.found.firstIn(chapter) : -1;
                    if (bearing >= 0) {
                        goTo(bearing, true);
                        picked = chapter;
                        return true;
                    }
                    float[] start = chapterSpot(chapter);
                    lookAt(start[0], start[1], false);
                    picked = chapter;
                    select(chapterStart(chapter));
                    Ui.play(ModSounds.of("act.journal.page"), 1.1F, 0.6F);
                    return true;
                }
            }
        }

        // the recipe chain: the back arrow steps back one recipe; a part with its own recipe opens a step further
        if (this.pointedBack && !this.recipeTrail.isEmpty()) {
            this.recipeTrail.removeLast();
            Ui.play(ModSounds.of("act.journal.page"), 1.2F, 0.5F);
            return true;
        }
        if (this.pointedPart != null && this.recipes.of(this.pointedPart.item()) != null) {
            this.recipeTrail.add(this.pointedPart.item());
            // move the details scroll for the new recipe page
            this.detailsTarget = Float.MAX_VALUE;
            Ui.play(ModSounds.of("act.journal.page"), 1.0F, 0.5F);
            return true;
        }

        // Clicks in the open drawer that hit nothing are swallowed, so they never fall through to
        // the map.
        if (full && scene.slide() > 0.0F && scene.drawer().contains(view.mouseX(), view.mouseY())) {
            return true;
        }

        // Outside the content, the click goes to the base screen.
        if (!content.contains(view.mouseX(), view.mouseY())) {
            return super.mouseClicked(event, doubleClick);
        }

        String clicked = null;
        if (tab == Tab.PATH) {
            // a button-1 press on the tree may start a pan; releasing on the same node without panning selects it
            Box tree = scene.tree();
            // Grabbing the map stops the anchor and fling and pins the target, so the pan starts
            // from where the camera is.
            if (event.button() == 1 && tree.contains(view.mouseX(), view.mouseY())) {
                this.pressed = true;
                this.panning = false;
                this.pressX = view.mouseX();
                this.pressY = view.mouseY();
                this.pressedNode = nodeAt(tree, this.pressX, this.pressY);
                // a grab takes the view off the anchor the last zoom flew to
                this.anchored = false;
                this.flingX = 0.0F;
                this.flingY = 0.0F;
                this.targetX = this.cameraX;
                this.targetY = this.cameraY;
            }
            // Every click inside the path content counts as handled, even off the tree.
            return true;
        }
        // When cards overlap, the last one under the cursor wins.
        List<Card> entries = tab == Tab.BODIES ? cards(content, "body/", "vent/", "rift/") : cards(content, "constellation/");
        for (Card entry : entries) {
            if (entry.box.contains(view.mouseX(), view.mouseY())) {
                clicked = entry.progressId;
            }
        }
        if (clicked != null && !clicked.equals(selected)) {
            select(clicked);
            Ui.play(ModSounds.of("act.journal.select"), 1.4F, 0.5F);
        }
        return true;
    }

    /**
     * The node shown on a fresh visit to a tab: the first open node on the path; elsewhere the tab's
     * first done entry, else its first visible one.
     */
    private @Nullable String defaultSelection() {
        // On the bodies tab, rifts and vents count with the bodies. firstHidden ends up holding
        // the first visible entry that is not done.
        Progress guide = ClientProgress.get();
        final String prefix = switch (tab) {
            case PATH -> "";
            case BODIES -> "body/";
            case CONSTELLATIONS -> "constellation/";
        };
        if (tab == Tab.PATH) {
            return firstOpen(guide);
        }
        String firstHidden = null;
        for (GuideNode node : Guide.NODES) {
            boolean inChapter = node.id().startsWith(prefix)
                    || (tab == Tab.BODIES && (node.id().startsWith("rift/") || node.id().startsWith("vent/")));
            if (!inChapter || node.state(guide) == GuideNode.State.HIDDEN) {
                continue;
            }
            if (node.state(guide) == GuideNode.State.DONE) {
                return node.id();
            }
            firstHidden = firstHidden == null ? node.id() : firstHidden;
        }
        return firstHidden;
    }

    // a release ends a scheme drag (opening the dropped item's recipe), a pan, or a press on a node
    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // The scheme's drag ends first; a dropped item with a recipe opens it.
        if (this.scheme.pressed() && event.button() == 1) {
            Item released = this.scheme.release();
            if (released != null && this.recipes.of(released) != null) {
                this.recipeTrail.add(released);
                // the same scroll move as in the click handler
                this.detailsTarget = Float.MAX_VALUE;
                Ui.play(ModSounds.of("act.journal.page"), 1.0F, 0.5F);
            }
            return true;
        }
        if (this.pressed && event.button() == 1) {
            this.pressed = false;
            if (this.panning) {
                // a fast flick coasts on from the last few frames' speed; a slow drag just lets go of the view
                if (Util.getMillis() - this.dragTime < 80L) {
                    lookAt(this.cameraX + this.flingX * 0.12F, this.cameraY + this.flingY * 0.12F, false);
                } else {
                    lookAt(this.cameraX, this.cameraY, false);
                }
                this.panning = false;
                return true;
            }
            Ui.View view = Ui.view(event.x(), event.y());
            int node = nodeAt(scene(view).tree(), view.mouseX(), view.mouseY());
            // A release on the pressed node selects it and opens the drawer.
            if (node >= 0 && node == this.pressedNode) {
                if (!Guide.NODES.get(node).id().equals(this.selected)) {
                    select(Guide.NODES.get(node).id());
                    Ui.play(ModSounds.of("act.journal.select"), 1.4F, 0.5F);
                }
                openDrawer();
            }
            return true;
        }
        return super.mouseReleased(event);
    }

    // dragging moves the scheme's held part, or pans the map once the cursor has moved far enough
    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // Scheme drags are scaled to GUI pixels.
        if (this.scheme.pressed()) {
            this.scheme.drag(dx / Ui.scale(), dy / Ui.scale());
            return true;
        }
        if (this.pressed && tab == Tab.PATH) {
            Ui.View view = Ui.view(event.x(), event.y());
            // Panning starts only once the cursor is more than DRAG px from the press.
            if (!this.panning && Mth.length(view.mouseX() - this.pressX, view.mouseY() - this.pressY) > DRAG) {
                this.panning = true;
                this.picked = null;
                this.aimed = null;
                panned = true;
            }
            if (this.panning) {
                // Converts the pixel delta to layout units.
                float fx = (float) (dx / Ui.scale()) / this.zoom;
                float fy = (float) (dy / Ui.scale()) / this.zoom;
                // remember the fling speed, smoothed a touch so a throw reads its speed
                long now = Util.getMillis();
                // Speed is taken over at least 8 ms, so quick events do not produce huge flings.
                float seconds = Math.max(0.008F, (now - this.dragTime) / 1000.0F);
                this.flingX = Mth.lerp(0.5F, this.flingX, -fx / seconds);
                this.flingY = Mth.lerp(0.5F, this.flingY, -fy / seconds);
                this.dragTime = now;
                // while panning the camera and its target follow at once
                this.cameraX -= fx;
                this.cameraY -= fy;
                this.targetX = this.cameraX;
                this.targetY = this.cameraY;
            }
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    /**
     * The details scroll first, then the drawer swallows, then the path zooms; other tabs scroll
     * their cards.
     */
    @Override
    public boolean mouseScrolled(double aiming, double mouseY, double scrollX, double scrollY) {
        Ui.View view = Ui.view(aiming, mouseY);
        Scene scene = scene(view);

        // the details sheet scrolls while hovered, on every tab
        Box sheet = detailsShown(scene);
        if (sheet != null && sheet.contains(view.mouseX(), view.mouseY())) {
            this.detailsTarget -= (float) scrollY * 36.0F;
            return true;
        }

        if (scene.whole() && scene.slide() > 0.0F && scene.drawer().contains(view.mouseX(), view.mouseY())) {
            return true;
        }

        if (tab == Tab.PATH) {
            this.wheel += (float) scrollY;
            // Each notch of 1 or more moves one zoom level, and the remainder is dropped.
            int step = this.wheel >= 1.0F ? 1 : this.wheel <= -1.0F ? -1 : 0;
            if (step == 0) {
                return true;
            }
            // a full notch makes one step; the rest of the scroll is dropped
            this.wheel = 0.0F;
            int prev = zoomLevel;
            int next = Mth.clamp(prev + step, 0, ZOOMS.length - 1);
            if (next != prev) {
                // keep the map point under the cursor (or the tree's centre) in place across the zoom
                Box tree = scene.tree();
                float spotX = tree.x + tree.w / 2.0F;
                float spotY = tree.y + tree.h / 2.0F;
                this.anchorX = tree.contains(view.mouseX(), view.mouseY()) ? view.mouseX() : spotX;
                this.anchorY = tree.contains(view.mouseX(), view.mouseY()) ? view.mouseY() : spotY;
                // The map point under the cursor, or under the tree centre, is anchored. The
                // target is aimed at the new zoom so that point stays put. For example, cursor 100
                // px right of centre, camera 0, zoom 1 to 1.5: anchor 100, target 33.3.
                this.anchorMapX = this.cameraX + (this.anchorX - spotX) / this.zoom;
                this.anchorMapY = this.cameraY + (this.anchorY - spotY) / this.zoom;
                this.anchored = true;
                this.zoomLevel = next;
                // zooming drops the chapter and hover focus
                this.picked = null;
                this.aimed = null;
                // aim the camera so the anchored map point sits under the anchor at the new zoom
                this.targetX = this.anchorMapX - (this.anchorX - spotX) / ZOOMS[next];
                this.targetY = this.anchorMapY - (this.anchorY - spotY) / ZOOMS[next];
                // the page sound, pitched by the direction
                Ui.play(ModSounds.of("act.journal.page"), step > 0 ? 1.5F : 1.25F, 0.3F);
            }
            return true;
        }

        Box content = content(panel(view));
        if (content.contains(view.mouseX(), view.mouseY())) {
            this.cardsTarget -= (float) scrollY * 48.0F;
            return true;
        }

        return super.mouseScrolled(aiming, mouseY, scrollX, scrollY);
    }

    // keys for the find field, the map key, and closing the drawer or the search
    @Override
    public boolean keyPressed(KeyEvent event) {
        // Both control readings are checked, so the control chord works on every layout.
        int key = event.key();
        boolean control = event.hasControlDown() || event.hasControlDownWithQuirk();
        // while typing on the path, every key goes to the find field
        if (this.typing && tab == Tab.PATH) {
            switch (key) {
                case 42 -> {
                    if (!this.query.isEmpty()) {
                        // control or alt removes a whole word at a time
                        setQuery(!control && !event.hasAltDown()
                                ? this.query.substring(0, this.query.length() - 1)
                                : dropWord(this.query));
                    }
                }
                case 40, 88 ->
                        step(event.hasShiftDown() ? -1 : 1);
                case 41 -> closeSearch();
                case 81 -> step(1);
                case 82 -> step(-1);
                default -> {
                }
            }
            return true;
        }
        // the control chord opens the find field
        if (key == 9 && control) {
            focusSearch();
            return true;
        }
        // the map key toggles the full-screen path; a key-repeat is not a second press,
        // and the char it carries is swallowed
        if (tab == Tab.PATH && ModKeys.MAP.matches(event)) {
            long now = Util.getMillis();
            // A press within 600 ms while the key is still held counts as a repeat and does not
            // toggle.
            boolean repeat = this.mapHeld && now - this.mapPressedAt < 600L;
            this.mapHeld = true;
            this.mapPressedAt = now;
            this.swallowChar = true;
            if (!repeat) {
                toggleFull();
            }
            return true;
        }
        // escape closes the open drawer first, then the search
        if (key == 41 && this.fullTarget && this.drawerTarget) {
            closeDrawer();
            return true;
        }
        if (key == 41 && searching()) {
            closeSearch();
            return true;
        }
        // with a search standing but the field not focused, these keys still step or edit it
        if (searching() && !this.query.isEmpty()) {
            switch (key) {
                case 40, 88 -> {
                    step(event.hasShiftDown() ? -1 : 1);
                    return true;
                }
                case 81 -> {
                    step(1);
                    return true;
                }
                case 82 -> {
                    step(-1);
                    return true;
                }
                // editing focuses the field again
                case 42 -> {
                    focusSearch();
                    // Editing refocuses, then trims.
                    setQuery(control ? dropWord(this.query) : this.query.substring(0, this.query.length() - 1));
                    return true;
                }
                default -> {
                }
            }
        }
        return super.keyPressed(event);
    }

    // '/' or, on the path, a letter or digit opens the find field when it is not focused
    @Override
    public boolean charTyped(CharacterEvent event) {
        // Drops the character left by the map key.
        if (this.swallowChar) {
            this.swallowChar = false;
            return true;
        }
        int codepoint = event.codepoint();
        // '/' opens the box without typing. A letter or digit on the path opens it and is typed,
        // but only after the TYPE_GRACE period.
        if (!this.typing) {
            boolean openKey = codepoint == '/';
            // a letter or digit only counts once the screen has been shown for a moment
            boolean typingKey = tab == Tab.PATH && Character.isLetterOrDigit(codepoint)
                    && Util.getMillis() - this.shownAt > TYPE_GRACE;
            if (!openKey && !typingKey) {
                return super.charTyped(event);
            }
            focusSearch();
            if (openKey) {
                return true;
            }
        }
        // the char that opened the field is typed into it, except '/'; no leading spaces, at most 40 chars
        if (event.isAllowedChatCharacter() && this.query.length() < QUERY_LIMIT && (!this.query.isEmpty() || codepoint != ' ')) {
            setQuery(this.query + event.codepointAsString());
            // a soft hat tick per key
            Ui.play(ModSounds.layer(SoundEvents.NOTE_BLOCK_HAT), 2.0F, 0.06F);
        }
        return true;
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        // the map key's char is no longer expected
        this.swallowChar = false;
        if (ModKeys.MAP.matches(event)) {
            this.mapHeld = false;
        }
        return super.keyReleased(event);
    }

    @Override
    public void removed() {
        lastFull = this.fullTarget;
        if (this.textInput && this.minecraft != null) {
            this.minecraft.onTextInputFocusChange(this, false);
            this.textInput = false;
        }
        super.removed();
    }

    // draws no background
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    // the journal does not pause the game
    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the journal is open.
        return false;
    }
}
