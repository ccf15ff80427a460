package me.welbevik.unbound.client.hud;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.flight.FlightHud;
import me.welbevik.unbound.client.gui.BossBarHud;
import me.welbevik.unbound.client.gui.HudTop;
import me.welbevik.unbound.client.gui.KeyHint;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.moment.MomentCamera;
import me.welbevik.unbound.client.observe.Observation;
import me.welbevik.unbound.client.space.ShipHud;
import me.welbevik.unbound.client.space.emitter.EmitterCamera;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * Decides where HUD elements draw. Each element asks for a place in a zone; the
 * answer comes from the layout computed at the start of the frame, and asks that
 * fit nowhere are folded into a "+n" marker for their zone.
 */
public final class HudLayout {

    public enum Mode { WALK, BOSS, SHIP, FLIGHT, OBSERVE, MOMENT, SCREEN }

    public static final int GAP = 4;
    /** Frames an overlap has to last before the watch reports it. */
    private static final int PERSIST = 4;

    /** A screen region: its horizontal alignment and the way stacked boxes grow. */
    public enum Zone {
        /**
         * Declaration order is placement order: reordering the constants changes which zone wins
         * contested space.
         */
        TOP_LEFT(-1, 1),
        TOP(0, 1),
        TOP_RIGHT(1, 1),
        BELOW(0, 1),
        BOTTOM(0, -1),
        BOTTOM_LEFT(-1, -1),
        BOTTOM_RIGHT(1, -1);

        final int align; // -1 left, 0 center, 1 right
        final int dir;   // 1 grows down, -1 grows up
        Zone(int align, int dir) { this.align = align; this.dir = dir; }
    }

    /** The answer to a claim: position, whether to draw compact, fade-in alpha and the zone it landed in. */
    public record Slot(int x, int y, boolean compact, float alpha, Zone zone) {}

    /** An asked place; from and reach belong to vertical growth. */
    private record Ask(Zone zone, @Nullable Zone fallback, String id, int order, int reach,
                       int x, int from, int width, int height, int shortWidth, int shortHeight,
                       boolean screen) {
        /**
         * The moved ask keeps its x only if the new zone has the same alignment; otherwise it is
         * centered.
         */
        Ask moved(Zone zone, int newFrom, int centerX) {
            return new Ask(zone, null, id, order, Integer.MAX_VALUE,
                    zone.align == this.zone.align ? x : centerX, newFrom, width, height,
                    shortWidth, shortHeight, screen);
        }

        HudTop.Box box(int y, boolean compact) {
            int w = compact ? shortWidth : width;
            // x is the left edge, the right edge or the centre by alignment. A centered width of
            // 25 at x 100 starts at 88.
            int left = zone.align < 0 ? x : zone.align > 0 ? x - w : x - w / 2;
            return new HudTop.Box(id, left, y, w, compact ? shortHeight : height);
        }
    }

    /** Where an asker may draw this frame. */
    private record Plan(Ask ask, int y, boolean compact) {}

    /** A box as drawn. claim = a placed ask, a part or a marker;
     * screen = drawn on the open screen's layer. */
    private record Drawn(HudTop.Box box, boolean claim, boolean screen) {}

    private static Mode mode = Mode.WALK;

    /** Boxes drawn this frame. */
    private static List<Drawn> frame = new ArrayList<>();
    /** Boxes drawn in the previous frame. */
    private static List<Drawn> last = List.of();
    private static int lastWidth, lastHeight;
    /** The mode of the previous frame. */
    private static Mode lastMode = Mode.WALK;

    /** Set once the screen layer starts drawing; later boxes and asks belong to it. */
    private static boolean screenLayer;

    /** Asks made this frame; asked holds the previous frame's. */
    private static List<Ask> asks = new ArrayList<>();
    private static List<Ask> asked = List.of();

    /** The layout computed at begin() from the previous frame's asks. */
    private static Map<String, Plan> plan = Map.of();

    /** Per zone, how many asks fit nowhere. */
    private static final Map<Zone, Integer> HIDDEN = new HashMap<>();
    private static final Map<Zone, Integer> HIDDEN_SCREEN = new HashMap<>();

    /** The box reserved for the "+n" marker of each zone. */
    private static final Map<Zone, HudTop.Box> MORE = new HashMap<>();
    private static final Map<Zone, HudTop.Box> MORE_SCREEN = new HashMap<>();

    /** Ids placed over the chat, or moved beside it, in the last layout. */
    private static final Set<String> OVER_CHAT = new HashSet<>();
    private static final Set<String> BESIDE_CHAT = new HashSet<>();

    /** Per placed id: shown y, fade-in progress and zone ordinal, eased toward the plan. */
    private static final Map<String, float[]> SHOWN = new HashMap<>();
    private static long lastFrame;

    /** The chat bounds last reported, in GUI pixels. */
    private static final int[] CHAT = new int[4]; // left top right bottom
    private static boolean chatOpen;

    /** While set, the chat reserves no extra line above it. */
    private static boolean tight;
    /** Height of one chat line in layout pixels. */
    private static int chatLine = 18;

    /** When the chat bounds were last reported. */
    private static long chatAt;

    /** The lift of the vanilla bars and the width of the line above them, with when each was reported. */
    private static float gameLift;
    private static int gameLineWidth;
    private static long gameLineAt, gameLiftAt;

    /** Overlap watch and layout timing. */
    private static boolean watching;
    private static final Map<String, Integer> RUNS = new HashMap<>();
    private static final Map<String, Integer> CAUGHT = new LinkedHashMap<>();
    private static long spent, frames, spentShown, framesShown;

    /** Id prefixes that overlap on purpose, with the reason. */
    private static final List<String[]> INTENDED = List.of(
            new String[]{"game toasts", "effects", "\u0438\u0433\u0440\u0430"},
            new String[]{"star pulse", "crosshair",
                    "\u043a\u043e\u043b\u044c\u0446\u043e \u043f\u0440\u0438\u0446\u0435\u043b\u0430"},
            new String[]{"notice", "chat open", "\u043e\u0442\u043a\u0440\u044b\u0442\u044b\u0439 \u0447\u0430\u0442"},
            new String[]{"suit ", "game bars",
                    "\u0448\u043a\u0430\u043b\u044b \u043c\u043e\u0434\u0430 \u2014 \u0432 \u0440\u044f\u0434\u0443 \u0448\u043a\u0430\u043b \u0438\u0433\u0440\u044b"},
            new String[]{"notice ", "notice ",
                    "\u0432\u044a\u0435\u0437\u0434 \u043f\u043b\u0430\u0448\u043a\u0438 \u0432 \u0441\u0442\u043e\u043f\u043a\u0443"});

    private HudLayout() {}

    /** Id prefixes of vanilla HUD parts; they may overlap one another. */
    private static final List<String> GAME = List.of("game ", "chat", "crosshair", "effects",
            "vanilla bars", "game toasts");

    /**
     * Any two vanilla parts may overlap one another without the watch reporting them.
     */
    private static boolean game(String what) {
        for (String g : GAME) if (what.startsWith(g)) return true;
        return false;
    }

    public static void begin() {
        // The watch looks at the frame that just finished, before it becomes last.
        if (watching) watch();

        long t0 = System.nanoTime();
        Minecraft mc = Minecraft.getInstance();
        Ui.View view = Ui.view(0.0, 0.0);
        last = frame;
        lastWidth = view.width();
        lastHeight = view.height();
        lastMode = mode;
        frame = new ArrayList<>();
        screenLayer = false;
        mode = mode(mc);

        HudTop.begin();
        measure(mc, view);
        layout(view);
        spent += System.nanoTime() - t0;
        // Timing is averaged over windows of 240 frames. describe() shows the last complete
        // window.
        if (++frames >= 240) {
            spentShown = spent; framesShown = frames;
            spent = 0; frames = 0;
        }
    }

    /** Draws the "+n" markers of folded zones on the HUD layer. */
    public static void end(GuiGraphicsExtractor g) {
        long t0 = System.nanoTime();
        // Time spent is counted even when nothing is drawn, so the average covers every frame.
        if (HIDDEN.isEmpty() || Minecraft.getInstance().gui.hud.isHidden()) { spent += System.nanoTime() - t0; return; }
        Ui.View view = Ui.begin(g, 0.0, 0.0);
        for (var hidden : HIDDEN.entrySet())
            more(g, view, hidden.getKey(), hidden.getValue(), false);
        Ui.end(g);
        spent += System.nanoTime() - t0;
    }

    /** Marks the rest of this frame as drawn on the screen layer. */
    public static void screen() {
        screenLayer = true;
    }

    /** Draws the "+n" markers of folded zones on the screen layer. */
    public static void endScreen(GuiGraphicsExtractor g) {
        if (HIDDEN_SCREEN.isEmpty()) return;
        Ui.View view = Ui.begin(g, 0.0, 0.0);
        for (var hidden : HIDDEN_SCREEN.entrySet())
            more(g, view, hidden.getKey(), hidden.getValue(), true);
        Ui.end(g);
    }

    private static Mode mode(Minecraft mc) {
        Screen screen = mc.gui.screen();
        // An open chat does not count as a screen, so the HUD modes stay in effect behind it.
        if (screen != null && !(screen instanceof ChatScreen)) return Mode.SCREEN;
        if (FlightHud.active()) return Mode.FLIGHT;
        if (ShipHud.active()) return Mode.SHIP;
        if (Observation.active()) return Mode.OBSERVE;
        if (MomentCamera.active() || EmitterCamera.active()) return Mode.MOMENT;
        if (HudTop.bosses() || BossBarHud.active()) return Mode.BOSS;
        return Mode.WALK;
    }

    public static Mode mode() { return mode; }

    /** Whether the plain first-person view is up: no close observation, flight, ship or camera. */
    public static boolean hands() {
        Observation observation = Observation.current();
        // A presence at or below 0.3, or NaN, counts as no close observation.
        return (observation == null || !(observation.presence() > 0.3F))
                && !FlightHud.active() && !ShipHud.active()
                && !MomentCamera.active() && !EmitterCamera.active();
    }

    /** The top above the recently reported closed chat, one line up, when the span
     * left..right crosses it; otherwise {@link Integer#MAX_VALUE}. */
    public static int chatTop(Ui.View view, int left, int right) {
        // A report older than 250 ms, an open chat or an empty box means there is no chat to
        // avoid.
        if (Util.getMillis() - chatAt > 250 || chatOpen
                || CHAT[3] <= CHAT[1]) return Integer.MAX_VALUE;
        float s = view.scale();
        // The chat is reported in GUI pixels. Flooring its left and ceiling its right keeps the
        // converted span covering it.
        if (right <= (int) Math.floor(CHAT[0] / s)) return Integer.MAX_VALUE;
        return left >= (int) Math.ceil(CHAT[2] / s) ? Integer.MAX_VALUE
                : (int) Math.floor(CHAT[1] / s) - GAP - chatLine;
    }

    /** The right edge of the recently reported closed chat, or 0. */
    public static int chatRight(Ui.View view) {
        if (Util.getMillis() - chatAt > 250 || chatOpen
                || CHAT[3] <= CHAT[1]) return 0;
        return (int) Math.ceil(CHAT[2] / view.scale());
    }

    /** The crosshair's top in this view's scale. */
    public static int crosshairTop(Ui.View view) {
        // Halving happens in integer GUI pixels before scaling, matching the crosshair box in
        // measure().
        return (int) Math.floor((Minecraft.getInstance().getWindow().getGuiScaledHeight() - 15) / 2
                / view.scale());
    }

    /** Reports the vanilla HUD parts as taken space. */
    private static void measure(Minecraft mc, Ui.View view) {
        if (mc.gui.hud.isHidden() || mc.player == null) return;
        float s = view.scale();
        int w = mc.getWindow().getGuiScaledWidth(), h = mc.getWindow().getGuiScaledHeight();
        long now = Util.getMillis();
        boolean hands = hands() && !mc.player.isSpectator();
        // The lift only applies while its report is under 250 ms old.
        float lift = now - gameLiftAt < 250 ? gameLift : 0;
        if (hands) {
            gui("game hotbar", w / 2 - 91, h - 22, 182, 22, s);
            if (mc.gameMode != null && mc.gameMode.canHurtPlayer()) {
                // The bars span from 49 above the bottom, moved by the lift, down to the hotbar's
                // top at 22.
                int top = Math.round(h - 49 + lift);
                gui("game bars", w / 2 - 91, top, 182, h - 22 - top, s);
            }
            if (now - gameLineAt < 250 && gameLineWidth > 0) {
                gui("game line", w / 2 - gameLineWidth / 2 - 2,
                        Math.round(h - 73 + lift), gameLineWidth + 4, 11, s);
            }
        }
        if (mode == Mode.WALK || mode == Mode.BOSS)
            gui("crosshair", (w - 15) / 2, (h - 15) / 2, 15, 15, s);
        if (now - chatAt < 250 && CHAT[3] > CHAT[1]) {
            gui(chatOpen ? "chat open" : "chat", CHAT[0], CHAT[1], CHAT[2] - CHAT[0], CHAT[3] - CHAT[1], s);
            // One chat line is 9 GUI pixels times chat scale times (spacing + 1), in layout
            // pixels. Scale 1, spacing 0 and a view scale of 2 give ceil(4.5) = 5.
            chatLine = (int) Math.ceil(9 * ((Number) mc.options.chatScale().get()).doubleValue()
                    * (((Number) mc.options.chatLineSpacing().get()).doubleValue() + 1) / s);
        }
    }

    private static void gui(String what, int px, int py, int w, int h, float s) {
        // The origin is floored and the far edge is ceiled, so the box covers every pixel touched.
        // px 5, w 3 at scale 2 give x 2, width 2.
        int x = (int) Math.floor(px / s), y = (int) Math.floor(py / s);
        taken(new HudTop.Box(what, x, y, (int) Math.ceil((px + w) / s) - x, (int) Math.ceil((py + h) / s) - y));
    }

    public static void chat(int left, int top, int right, int bottom, boolean open) {
        CHAT[0] = left; CHAT[1] = top; CHAT[2] = right; CHAT[3] = bottom;
        chatOpen = open;
        chatAt = Util.getMillis();
    }

    /** Reports the lift of the vanilla bars and the width of the line above them;
     * a zero width keeps the last one until it ages out. */
    public static void gameLine(float lift, int width) {
        long now = Util.getMillis();
        gameLift = lift;
        gameLiftAt = now;
        // Only the lift is refreshed by a zero width. The line keeps its last width until 250 ms
        // after it was last seen.
        if (width > 0) { gameLineWidth = width; gameLineAt = now; }
    }

    /**
     * Claims a place in a zone. The ask joins this frame's asks; the answer is
     * where the last layout put this id, or null.
     */
    public static @Nullable Slot claim(Zone zone, String id, int order, int cx, int from, int width, int height) {
        return claim(zone, id, order, cx, from, width, height, width, height);
    }

    public static @Nullable Slot claim(Zone zone, String id, int order, int cx, int from, int width, int height, int shortWidth, int shortHeight) {
        return near(zone, id, order, Integer.MAX_VALUE, cx, from, width, height, shortWidth, shortHeight);
    }

    /** Like claim, with a second zone to move to when the first is full. */
    public static @Nullable Slot claimOr(Zone zone, Zone fallback, String id, int order, int cx, int from, int width, int height) {
        return claimOr(zone, fallback, id, order, cx, from, width, height, width, height);
    }

    public static @Nullable Slot claimOr(Zone zone, Zone fallback, String id, int order, int cx, int from, int width, int height, int shortWidth, int shortHeight) {
        return place(zone, fallback, id, order, Integer.MAX_VALUE, cx, from, width, height, shortWidth, shortHeight);
    }

    /** Like claim, limited to moving at most reach away from from. */
    public static @Nullable Slot near(Zone zone, String id, int order, int reach,
                                      int cx, int from, int width, int height, int shortWidth, int shortHeight) {
        return place(zone, null, id, order, reach, cx, from, width, height, shortWidth, shortHeight);
    }

    private static @Nullable Slot place(Zone zone, @Nullable Zone fallback, String id, int order, int reach,
                                        int cx, int from, int width, int height, int shortWidth, int shortHeight) {
        long t0 = System.nanoTime();
        // Short sizes are clamped to the full ones, so the compact form is never bigger.
        Ask ask = new Ask(zone, fallback, id, order, reach, cx, from, width, height,
                Math.min(width, shortWidth), Math.min(height, shortHeight), screenLayer);
        asks.add(ask);
        // The plan was computed at begin() from the previous frame's asks, so an id asking for the
        // first time gets null and is placed from the next frame on.
        Plan place = plan.get(key(id, screenLayer));
        Slot slot = null;
        // A plan is only honoured if it landed in the asked zone or its fallback; if the caller
        // switched zones, it gets null until the next layout.
        if (place != null && (place.ask.zone == zone || place.ask.zone == fallback)) {
            float[] state = SHOWN.get(key(id, screenLayer));
            int shown = state == null ? place.y : Math.round(state[0]);
            float alpha = state == null ? 1 : Ui.easeOut(state[1]);
            boolean compact = place.compact;
            // No box is recorded and null is returned when the chosen height is zero.
            if ((compact ? ask.shortHeight : height) > 0) { // a heightless ask holds no room
                frame.add(new Drawn(place.ask.box(shown, compact), true, screenLayer));
                slot = new Slot(place.ask.x, shown, compact, alpha, place.ask.zone);
            }
        }
        spent += System.nanoTime() - t0;
        return slot;
    }

    /** Reports space taken without asking for it. */
    public static void taken(HudTop.Box box) {
        frame.add(new Drawn(box, false, screenLayer));
    }

    /** Draws one line of text in a claimed place; false if it was not placed. */
    public static boolean line(GuiGraphicsExtractor g, Zone zone, String id, int order, int x, int bottom,
                               Component text, int color) {
        return lines(g, zone, id, order, x, bottom, new Component[]{text}, new int[]{color});
    }

    /**
     * Draws lines of text in a claimed place, 12 pixels apart; compact shows only
     * the first line. False if it was not placed.
     */
    public static boolean lines(GuiGraphicsExtractor g, Zone zone, String id, int order, int x, int bottom,
                                Component[] text, int[] color) {
        int textWidth = 0;
        for (Component line : text) textWidth = Math.max(textWidth, KeyHint.has(line)
                ? KeyHint.width(line) : Ui.width(line, 1));
        int height = text.length * 12;
        int align = zone.align < 0 ? -4 : zone.align > 0 ? 4 : 0;
        // Side zones may move text at most its own height plus 8 from where it was asked. Two
        // lines give 24 + 4 + 4 = 32. Centered zones may move any distance.
        int reach = zone.align == 0 ? Integer.MAX_VALUE : height + GAP + 4;
        Slot slot = near(zone, id, order, reach, x + align,
                zone.dir > 0 ? bottom - 1 : bottom - 1 + height, textWidth + 8, height, textWidth + 8, 12);
        if (slot == null) return false;
        for (int i = 0, count = slot.compact() ? 1 : text.length; i < count; i++) {
            int y = slot.y() + 1 + i * 12;
            if (KeyHint.has(text[i])) {
                int w = KeyHint.width(text[i]);
                KeyHint.draw(g, text[i], zone.align < 0 ? x : zone.align > 0 ? x - w : x - w / 2, y, color[i]);
            } else if (zone.align < 0) Ui.text(g, text[i], x, y, color[i], 1);
            else if (zone.align > 0) Ui.textRight(g, text[i], x, y, color[i], 1);
            else Ui.textCentered(g, text[i], x, y, color[i], 1);
        }
        return true;
    }

    /** Reports a drawn piece of an element as claimed space. */
    public static void part(HudTop.Box box) {
        frame.add(new Drawn(box, true, screenLayer));
    }

    /** Game toasts on the HUD layer also count on the screen layer. */
    private static boolean overScreens(Drawn d) {
        return !d.screen() && d.box().what().startsWith("game toasts");
    }

    /** Whether one id is the other or a space-separated part of it. */
    private static boolean owned(String a, String id) {
        // Ids are split on spaces. "notice" owns "notice timer" and the reverse, but not
        // "noticed".
        return a.equals(id) || id.startsWith(a + " ") || a.startsWith(id + " ");
    }

    /** The plan key, prefixed on the screen layer. */
    private static String key(String id, boolean screen) {
        // The prefix keeps the two layers' plans apart, so one id can be placed on both.
        return screen ? "screen:" + id : id;
    }

    /**
     * Places the previous frame's asks against fixed boxes. Zones are handled in enum order, so
     * asks in earlier zones take space first and can push later zones' asks aside.
     */
    private static void layout(Ui.View view) {
        long now = Util.getMillis();
        // Fraction of the way to the target covered this frame: 10 per second, capped at 1. A 16
        // ms frame gives 0.16. The first frame jumps straight to the target.
        float glide = lastFrame == 0 ? 1 : Math.min(1, (now - lastFrame) / 1000f * 10);
        lastFrame = now;
        Map<String, Plan> planned = new HashMap<>();
        HIDDEN.clear();
        HIDDEN_SCREEN.clear();
        MORE.clear();
        MORE_SCREEN.clear();
        OVER_CHAT.clear();
        BESIDE_CHAT.clear();
        // Each layer is laid out against its own boxes.
        for (boolean layer : new boolean[]{false, true}) {
        List<HudTop.Box> boxes = new ArrayList<>();
        // Claims from the last frame are left out because their asks are placed again below. Only
        // plain reported space from the last frame blocks.
        for (Drawn d : last) if (!d.claim() && d.screen() == layer) boxes.add(d.box());
        // Boxes reported so far this frame; on the screen layer only those drawn over screens.
        for (Drawn d : frame) {
            // Boxes in this frame so far come from measure(). All are on the HUD layer because
            // screenLayer was just reset, so only game toasts carry over to the screen layer.
            if (layer && !overScreens(d)) continue;
            boxes.add(d.box());
        }

        List<Ask> order = new ArrayList<>();
        for (Ask ask : asks) {
            if (ask.screen() != layer) continue;
            // Duplicate ids keep the first ask made, so a second claim under the same id in one
            // frame is ignored.
            if (order.stream().noneMatch(a -> a.id().equals(ask.id()))) order.add(ask);
        }
        // Sorting by zone, then order, then id makes the placement the same every frame, whatever
        // order callers asked in.
        order.sort(Comparator.<Ask>comparingInt(a -> a.zone().ordinal())
                .thenComparingInt(Ask::order)
                .thenComparing(Ask::id));

        Map<Zone, Integer> cursor = new HashMap<>();
        for (Ask ask : order) {
            Zone zone = ask.zone();
            // The cursor starts at the zone's edge: 0 for zones that grow down, the view's bottom
            // for zones that grow up.
            int start = cursor.getOrDefault(zone, zone.dir > 0 ? 0 : view.height());
            int[] fit = limits(view, zone);

            int[] spot = fitAny(ask, start, fit, boxes);
            // Move to the fallback zone.
            if (spot == null && ask.fallback() != null) {
                Zone alternative = ask.fallback();
                int[] moved = limits(view, alternative);
                // The moved ask loses its fallback and reach, and starts at the alternative zone's
                // first row.
                Ask replacement = ask.moved(alternative, moved[0], view.width() / 2);
                spot = fitAny(replacement, cursor.getOrDefault(alternative,
                        alternative.dir > 0 ? 0 : view.height()), moved, boxes);
                // Ask and zone are only swapped on success, so the tighter retries below still use
                // the original zone.
                if (spot != null) { ask = replacement; zone = alternative; }
            }
            // Retry without the chat's reserved line.
            if (spot == null && ask.fallback() != null) {
                // tight is read by room() inside fit(). It has to be reset right after, or every
                // later fit would ignore the chat's spare line.
                tight = true;
                spot = fitAny(ask, cursor.getOrDefault(ask.zone(), ask.zone().dir > 0 ? 0 : view.height()),
                        limits(view, ask.zone()), boxes);
                tight = false;
                if (spot != null) { zone = ask.zone(); }
            }
            // A centered ask moves right of the chat, full or compact.
            if (spot == null && ask.fallback() != null && ask.zone().align == 0) {
                HudTop.Box open = null;
                // Only a box named exactly "chat" matches, so an open chat, reported as "chat
                // open", is never sidestepped here.
                for (HudTop.Box box : boxes) if ("chat".equals(box.what())) open = box;
                if (open != null) {
                    for (boolean compact : new boolean[]{false, true}) {
                        int width = compact ? ask.shortWidth() : ask.width();
                        // The centre is pushed right until the box's left half clears the chat
                        // plus GAP. For example, a chat ending at 320 and a width of 51 give at
                        // least 320 + 4 + 26 = 350.
                        int target = Math.max(ask.x(), open.right() + GAP + (width + 1) / 2);
                        if (target + (width + 1) / 2 > view.width() - GAP) continue;
                        Ask beside = new Ask(ask.zone(), ask.fallback(), ask.id(), ask.order(),
                                ask.reach(), target, ask.from(),
                                compact ? ask.shortWidth() : ask.width(),
                                compact ? ask.shortHeight() : ask.height(),
                                ask.shortWidth(), ask.shortHeight(), ask.screen());
                        spot = fitAny(beside, cursor.getOrDefault(
                                ask.zone(), ask.zone().dir > 0 ? 0 : view.height()), limits(view, ask.zone()), boxes);
                        // A compact try is flagged here because beside already carries the short
                        // size, and fitAny would report it as full.
                        if (spot != null) { spot[1] = compact ? 1 : spot[1]; ask = beside; zone = ask.zone(); BESIDE_CHAT.add(ask.id()); break; }
                    }
                }
            }
            // Last resort for an ask with a fallback: draw over the chat.
            if (spot == null && ask.fallback() != null) {
                List<HudTop.Box> clear = new ArrayList<>();
                for (HudTop.Box box : boxes) if (!"chat".equals(box.what())) clear.add(box);
                spot = fitAny(ask, cursor.getOrDefault(ask.zone(), ask.zone().dir > 0 ? 0 : view.height()),
                        limits(view, ask.zone()), clear);
                // Recording the id lets intended() accept its overlap with the chat, so the watch
                // stays quiet.
                if (spot != null) { zone = ask.zone(); OVER_CHAT.add(ask.id()); }
            }
            // Nothing fits: count it, and reserve the zone's marker once.
            if (spot == null) {
                int zoneHidden = (layer ? HIDDEN_SCREEN : HIDDEN).merge(zone, 1, Integer::sum);
                // Only the first hidden ask in a zone reserves a marker box. Later ones only raise
                // the count shown in it.
                if (zoneHidden == 1) {
                    int markerX = zone.align < 0 ? 10 + 16 : zone.align > 0 ? view.width() - 26 : view.width() / 2;
                    Ask marker = new Ask(zone, null, "more " + zone.name().toLowerCase(java.util.Locale.ROOT), 999,
                            Integer.MAX_VALUE, markerX, start, 26, 12, 26, 12, layer);
                    Integer markerY = fit(marker, false, start,
                            new int[]{fit[0], zone.dir > 0 ? view.height() : 0}, boxes);
                    if (markerY != null) {
                        HudTop.Box mark = marker.box(markerY, false);
                        boxes.add(mark);
                        (layer ? MORE_SCREEN : MORE).put(zone, mark);
                    }
                }
                continue;
            }
            int y = spot[0];
            boolean compact = spot[1] != 0;
            HudTop.Box box = ask.box(y, compact);
            boxes.add(box);
            planned.put(key(ask.id(), layer), new Plan(ask, y, compact));
            // The next ask in this zone starts one GAP past this box, in the zone's growth
            // direction.
            cursor.put(zone, zone.dir > 0 ? box.bottom() + GAP : box.y() - GAP);
        }
        }

        plan = planned;
        asked = asks;
        asks = new ArrayList<>();

        // Dropping ids that were not placed makes an id that comes back fade in again from zero.
        SHOWN.keySet().removeIf(id -> !plan.containsKey(id));
        for (var entry : plan.entrySet()) {
            Plan target = entry.getValue();
            float[] state = SHOWN.computeIfAbsent(entry.getKey(),
                    id -> new float[]{target.y, 0, target.ask.zone().ordinal()});
            // Moving along the zone's growth direction, or into another zone, jumps; otherwise it eases.
            boolean descends = target.ask.zone().dir > 0
                    ? target.y > state[0] : target.y < state[0];
            if (state[2] != target.ask.zone().ordinal()) { descends = true; state[2] = target.ask.zone().ordinal(); }
            state[0] = descends ? target.y : state[0] + (target.y - state[0]) * glide;
            if (Math.abs(target.y - state[0]) < 0.5f) state[0] = target.y;
            // Fade-in advances 7 per second of frame time. At 60 fps that is about 0.117 a frame,
            // so it is full in roughly 9 frames.
            state[1] = Math.min(1, state[1] + glide * 0.7f);
        }
    }

    /**
     * The result is {start, end} along the zone's growth. For zones that grow up, start is the
     * lowest bottom edge and end is the highest top allowed.
     */
    private static int[] limits(Ui.View view, Zone zone) {
        int h = view.height();
        return switch (zone) {
            case TOP_LEFT -> new int[]{0, h - 40};
            case TOP, TOP_RIGHT -> new int[]{0, HudTop.floor(view)};
            case BELOW -> new int[]{h / 2 + 12, h - 4};
            case BOTTOM -> new int[]{h - 4, h / 2 + 16};
            case BOTTOM_LEFT, BOTTOM_RIGHT -> new int[]{h - 4, h / 3};
        };
    }

    /** The chat reserves one more line above it unless tight. */
    private static HudTop.Box room(HudTop.Box box) {
        // The closed chat is grown upward by one chat line, so asks keep a line free above it.
        return "chat".equals(box.what()) && !tight
                ? new HudTop.Box(box.what(), box.x(), box.y() - chatLine, box.width(), box.height() + chatLine)
                : box;
    }

    /**
     * The result is {top y, 1 if compact else 0}, or null.
     */
    private static int @Nullable [] fitAny(Ask ask, int top, int[] limits, List<HudTop.Box> boxes) {
        Integer normal = fit(ask, false, top, limits, boxes);
        if (normal != null) return new int[]{normal, 0};
        // The compact form is only tried when it is actually smaller in some dimension.
        if (ask.shortHeight() < ask.height() || ask.shortWidth() < ask.width()) {
            Integer compact = fit(ask, true, top, limits, boxes);
            if (compact != null) return new int[]{compact, 1};
        }
        return null;
    }

    /** The top y at which the ask fits within the limits, stepping past
     * overlapping boxes in the zone's direction, or null. */
    private static @Nullable Integer fit(Ask ask, boolean compact, int top, int[] limits, List<HudTop.Box> boxes) {
        Zone zone = ask.zone;
        int boxHeight = compact ? ask.shortHeight() : ask.height();
        if (zone.dir > 0) {
            // The search starts at whichever is furthest along: the zone cursor, the asker's from,
            // or the zone limit.
            int y = Math.max(Math.max(top, ask.from()), limits[0]);
            // The search gives up after 64 jumps and the ask counts as not fitting.
            for (int attempt = 0; attempt < 64; attempt++) {
                if (y - ask.from() > ask.reach()) return null;
                HudTop.Box box = ask.box(y, compact);
                int need = Integer.MIN_VALUE;
                for (HudTop.Box other : boxes) {
                    other = room(other);
                    // The ask's own parts and the intended pairs never block it.
                    if (box.overlaps(other) && !owned(ask.id(), other.what()) && !intended(ask.id(), other.what()))
                        need = Math.max(need, other.bottom() + GAP);
                }
                if (need == Integer.MIN_VALUE) return y + boxHeight <= limits[1] ? y : null;
                y = need;
                if (y + boxHeight > limits[1]) return null;
            }
            return null;
        } else {
            // The search grows up from the bottom edge. With a reach of 32 and from at 200, no
            // bottom edge above 168 is tried.
            int y = Math.min(Math.min(top, ask.from()), limits[0]);
            for (int attempt = 0; attempt < 64; attempt++) {
                if (ask.from() - y > ask.reach()) return null;
                HudTop.Box box = ask.box(y - boxHeight, compact);
                int need = Integer.MAX_VALUE;
                for (HudTop.Box other : boxes) {
                    other = room(other);
                    if (box.overlaps(other) && !owned(ask.id(), other.what()) && !intended(ask.id(), other.what()))
                        need = Math.min(need, other.y() - GAP);
                }
                if (need == Integer.MAX_VALUE) return y - boxHeight >= limits[1] ? y - boxHeight : null;
                y = need;
                if (y - boxHeight < limits[1]) return null;
            }
            return null;
        }
    }

    /** Draws a zone's "+n" marker in its reserved box. */
    private static void more(GuiGraphicsExtractor g, Ui.View view, Zone zone, int hidden, boolean layer) {
        HudTop.Box reserved = (layer ? MORE_SCREEN : MORE).get(zone);
        // A marker box is only present when room was left for it.
        if (reserved == null) return; // no room was left for the marker
        MutableComponent content = Component.literal("+" + hidden);
        int chip = Ui.width(content, 1) + 6;
        int x = zone.align < 0 ? reserved.x()
                : zone.align > 0 ? reserved.right() - chip
                : reserved.x() + (reserved.width() - chip) / 2;
        int y = reserved.y();
        g.fill(x, y, x + chip, y + 12 - 1, Ui.alpha(0xFF050814, 0.6f));
        Ui.text(g, content, x + 3, y + 2, Ui.alpha(Ui.TEXT_DIM, 0.9f), 1);
        // The marker counts as a claim, so the watch sees it like any other placed box.
        frame.add(new Drawn(new HudTop.Box(reserved.what(), x, y, chip, 12 - 1), true, layer));
    }

    /** The previous frame's boxes on the HUD layer. */
    public static List<HudTop.Box> lastBoxes() {
        List<HudTop.Box> out = new ArrayList<>();
        for (Drawn d : last) if (!d.screen()) out.add(d.box());
        return out;
    }

    /** The canvas size the previous frame's boxes were measured against. */
    public static int lastWidth() { return lastWidth; }
    public static int lastHeight() { return lastHeight; }

    /** Whether a HUD-layer ask with a lower order used this zone in the previous frame. */
    public static boolean busy(Zone zone, int order) {
        // This reads the asks from the previous frame, not the plan, so asks that were not placed
        // still count.
        for (Ask ask : asked)
            if (ask.zone() == zone && ask.order() < order && !ask.screen()) return true;
        return false;
    }

    public static void watch(boolean enable) {
        watching = enable;
        RUNS.clear();
        // Turning the watch off keeps the caught pairs for report().
        if (enable) CAUGHT.clear();
    }

    private static void watch() {
        List<String> now = overlaps(frame);
        // Pairs that stopped overlapping lose their run, so only consecutive frames count.
        RUNS.keySet().retainAll(now);
        for (String pair : now) {
            int run = RUNS.merge(pair, 1, Integer::sum);
            // A pair is logged the first time it lasts PERSIST frames. CAUGHT then counts those
            // frames and every later one.
            if (run == PERSIST) {
                String record = mode.name().toLowerCase(java.util.Locale.ROOT)
                        + " " + lastWidth + "x" + lastHeight + ": " + pair;
                if (!CAUGHT.containsKey(pair)) ModCommon.LOGGER.warn("HUD OVERLAP {}", record);
                CAUGHT.merge(pair, PERSIST, Integer::sum);
            } else if (run > PERSIST) CAUGHT.merge(pair, 1, Integer::sum);
        }
    }

    /** Overlapping pairs on the same layer that are neither intended nor owned. */
    private static List<String> overlaps(List<Drawn> boxes) {
        List<String> found = new ArrayList<>();
        for (int i = 0; i < boxes.size(); i++) for (int j = i + 1; j < boxes.size(); j++) {
            Drawn a = boxes.get(i), b = boxes.get(j);
            // Boxes on different layers never collide, except HUD-layer game toasts against
            // screen-layer boxes.
            if (a.screen() != b.screen()
                    && !(b.screen() && overScreens(a)) && !(a.screen() && overScreens(b))) continue; // different layers
            if (a.box().overlaps(b.box()) && !intended(a.box().what(), b.box().what())
                    && !owned(a.box().what(), b.box().what())) found.add(a.box() + " / " + b.box());
        }
        return found;
    }

    /** Pairs allowed to overlap: vanilla parts, asks placed over the chat, and {@link #INTENDED}. */
    private static boolean intended(String a, String b) {
        if (game(a) && game(b)) return true;
        for (String id : OVER_CHAT) if (("chat".equals(a) && owned(id, b)) || ("chat".equals(b) && owned(id, a))) return true;
        for (String[] name : INTENDED) if (a.startsWith(name[0]) && b.startsWith(name[1])
                || a.startsWith(name[1]) && b.startsWith(name[0])) return true;
        return false;
    }

    public static List<String> report() {
        List<String> out = new ArrayList<>();
        out.add("watch " + (watching ? "on" : "off") + ", " + CAUGHT.size() + " overlapping pairs");
        CAUGHT.forEach((pair, frames) -> out.add("  " + frames + " frames: " + pair));
        return out;
    }

    public static List<String> describe() {
        List<String> out = new ArrayList<>();
        double micros = framesShown > 0 ? spentShown / 1_000.0 / framesShown
                : frames > 0 ? spent / 1_000.0 / frames : 0;
        out.add("mode " + lastMode.name().toLowerCase(java.util.Locale.ROOT)
                + ", canvas " + lastWidth + "x" + lastHeight + ", floor " + (lastHeight / 2 - 12)
                + ", " + last.size() + " boxes, layout " + String.format(java.util.Locale.ROOT, "%.1f", micros) + " us/frame");
        for (Drawn d : last) out.add("  " + (d.screen() ? "[screen] " : "") + (d.claim() ? "claim " : "") + d.box());
        if (!HIDDEN.isEmpty()) out.add("  folded " + HIDDEN);
        if (!BESIDE_CHAT.isEmpty()) out.add("  beside chat " + BESIDE_CHAT);
        if (!OVER_CHAT.isEmpty()) out.add("  over chat " + OVER_CHAT);
        for (String pair : overlaps(last)) out.add("OVERLAP " + pair);
        return out;
    }
}
