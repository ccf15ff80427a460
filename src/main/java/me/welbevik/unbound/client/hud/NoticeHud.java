package me.welbevik.unbound.client.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.flight.FlightHud;
import me.welbevik.unbound.client.gui.HudTop;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.observe.Observation;
import me.welbevik.unbound.client.space.ShipHud;
import me.welbevik.unbound.network.NoticePayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * The notice stack drawn over the HUD and over screens. Notices arrive from server payloads or are
 * raised locally; a repeated notice bumps its count instead of stacking, the oldest leave when the
 * stack is crowded, and each expires after a lifetime that grows with its text length.
 */
public final class NoticeHud {

    /** Up to this many alive entries stack up from the anchor; the rest leave immediately. */
    private static final int STACK = 3;
    private static final int GAP = 4;
    /** Base lifetime; longer text stays a little longer so it can actually be read. */
    private static final long LIFE = 2800L;
    /**
     * Added per character beyond the first 24.
     */
    private static final long LIFE_PER_CHAR = 45L;
    private static final long LIFE_MAX = 7000L;
    /** Length of the arrival animation. */
    private static final float INTRO = 240.0F;
    /** Length of the leaving animation. */
    private static final float OUTRO = 320.0F;
    /** Identical text inside this window is a re-push, not a bump. */
    private static final long QUIET = 160L;

    /** Where the stack sits. */
    public enum Place { BOTTOM, TOP, OBSERVE, SCREEN }

    /** A screen that wants the stack drawn above a point of its own. */
    public interface Anchored {
        /** GUI-scaled y to sit above, or {@link Float#NaN} to stay near the screen bottom. */
        float noticeAnchor();
    }

    /**
     * leaving stays -1 while alive and otherwise holds the time the outro began. pos is NaN until
     * the first layout places it.
     */
    static final class Entry {
        final Notice.Kind kind;
        final String id;
        Component raw;
        List<NoticeArt.Piece> pieces;
        float share;
        float shown;
        int count = 1;
        final long born;
        long touched;
        /** When it was last told without being held. */
        long told;
        long bumped;
        long changed;
        long until;
        long leaving = -1L;
        float pos = Float.NaN;

        Entry(Notice.Kind kind, String id, Component raw, float share, long born) {
            this.kind = kind;
            this.id = id;
            this.raw = raw;
            this.pieces = NoticeArt.pieces(caps(raw));
            this.share = share;
            // A negative share means no bar, and it is kept as is. Otherwise the bar starts empty
            // and eases toward the share while drawing.
            this.shown = share >= 0 ? 0 : share;
            this.born = born;
            this.touched = born;
            this.told = born;
            this.bumped = born;
            this.changed = born;
            this.until = born + life(pieces);
        }

        boolean alive() {
            return leaving < 0L;
        }
    }

    /**
     * Ordered oldest first; the newest entry is always last.
     */
    private static final List<Entry> ENTRIES = new ArrayList<>();
    private static long lastFrame;
    private static long lastClick;
    /** The stack's smoothed anchor edge (GUI px), and the place and side it was shown at. */
    private static float anchorShown = Float.NaN;
    private static Place placeShown = Place.BOTTOM;
    private static boolean upShown;

    /** How far a leaving plate drifts as it fades; also reserved in the claimed height. */
    private static final int OUTRO_DRIFT = 5;


    /** The vanilla hotbar's lift and visibility as last reported, and when. */
    private static float lift;
    private static boolean vanillaShown;
    private static long liftFrame;

    private static int screenId;
    private static long screenSince;
    /** Laid out during the screen pass for this frame's draw. */
    private static float screenAnchor = Float.NaN;

    /** What this frame actually used, so it can be checked against what was on screen. */
    private static List<String> drawn = List.of();

    /**
     * Static state only; never instantiated.
     */
    private NoticeHud() {
    }

    /** Route a received payload. */
    public static void receive(NoticePayload payload) {
        show(payload.kind(), payload.text(), payload.share(), payload.held());
    }

    /**
     * Show a notice, or update the alive one with the same identity and refresh its lifetime.
     */
    public static void show(Notice.Kind kind, Component raw, float share, boolean held) {
        long now = Util.getMillis();
        String id = Notice.identity(kind, raw);

        Entry existing = null;
        for (Entry entry : ENTRIES) {
            // No break, so the newest alive entry with this identity wins if there are several.
            if (entry.alive() && entry.id.equals(id)) existing = entry;
        }

        if (existing != null) {
            // The share comparison uses a small tolerance so progress jitter under 0.004 is not
            // treated as a change.
            boolean quiet = existing.raw.equals(raw)
                    && Math.abs(existing.share - share) < 0.004F;
            if (!quiet) {
                existing.raw = raw;
                existing.pieces = NoticeArt.pieces(caps(raw));
                existing.changed = now;
                if (share >= 0 && existing.share < 0) existing.shown = 0; // the bar grows in
                existing.share = share;
            } else if (!held && now - existing.touched > QUIET) {
                // The same notice told again after a pause counts as a repeat.
                existing.count++;
                existing.bumped = now;
                click(kind, true);
            }
            existing.touched = now;
            if (!held) existing.told = now;
            // The deadline only ever moves later; an update never shortens a notice's life.
            existing.until = Math.max(existing.until, now + life(existing.pieces));
            // The list is non-empty here because the entry was found in it. Held updates keep
            // their place in the stack.
            if (ENTRIES.getLast() != existing && !held) {
                // re-told: move it to the newest position
                ENTRIES.remove(existing);
                ENTRIES.add(existing);
            }
            return;
        }

        ENTRIES.add(new Entry(kind, id, raw, share, now));
        click(kind, false);
        // Crowded: the oldest alive entries leave right now.
        int seen = 0;
        // Walks newest to oldest and counts only alive entries, so the three newest alive ones
        // stay and every older alive one starts leaving. Entries that are already leaving don't
        // count toward the stack.
        for (int i = ENTRIES.size() - 1; i >= 0; i--) {
            Entry e = ENTRIES.get(i);
            if (e.alive() && ++seen > STACK) e.leaving = now;
        }
    }

    /** Start the alive notice with this identity leaving now. */
    public static void release(Notice.Kind kind, Component raw) {
        long now = Util.getMillis();
        String id = Notice.identity(kind, raw);
        for (Entry entry : ENTRIES) {
            if (entry.alive() && entry.id.equals(id)) entry.leaving = now;
        }
    }

    /** Start every alive notice of one kind leaving now, without sound. */
    public static void release(Notice.Kind kind) {
        long now = Util.getMillis();
        for (Entry entry : ENTRIES) {
            if (entry.alive() && entry.kind == kind) entry.leaving = now;
        }
    }

    /** Start every alive notice leaving now. */
    public static void clear() {
        long now = Util.getMillis();
        for (Entry entry : ENTRIES) if (entry.alive()) entry.leaving = now;
    }

    private static long life(List<NoticeArt.Piece> pieces) {
        int chars = 0;
        for (NoticeArt.Piece piece : pieces) chars += piece.text().length();
        // Lifetime grows 45 ms per character past the first 24 and is capped at LIFE_MAX. For
        // example, 24 characters or fewer give 2800 ms, 60 characters give 2800 + 36 * 45 = 4420
        // ms, and about 118 characters or more give 7000 ms.
        return Math.min(LIFE_MAX, LIFE + Math.max(0, chars - 24) * LIFE_PER_CHAR);
    }

    /** Soft menu clicks — one per appearance, never per refresh, never in a burst. */
    private static void click(Notice.Kind kind, boolean bump) {
        long now = Util.getMillis();
        // Anything within 120 ms of the last sound stays silent. lastClick only advances when a
        // sound actually plays, so silent kinds never start the window.
        if (now - lastClick < 120L) return;
        if (kind == Notice.Kind.PROGRESS) return; // progress stays silent
        if (kind == Notice.Kind.HINT && bump) return; // a repeated hint stays quiet
        lastClick = now;
        switch (kind) {
            case DENY -> Ui.play(ModSounds.layer(SoundEvents.NOTE_BLOCK_HAT), 0.6F, 0.35F);
            case WARN -> Ui.play(ModSounds.layer(SoundEvents.NOTE_BLOCK_BIT), 0.75F, 0.18F);
            case DONE -> Ui.play(ModSounds.layer(SoundEvents.NOTE_BLOCK_BIT), 1.6F, 0.16F);
            case CHANNEL -> Ui.play(ModSounds.layer(SoundEvents.NOTE_BLOCK_BIT), 1.25F, 0.12F);
            default -> Ui.play(SoundEvents.UI_BUTTON_CLICK, 1.7F, 0.12F);
        }
    }

    // ------------------------------------------------------------------
    // keybind tokens
    // ------------------------------------------------------------------

    /** Insertion tag marking text that was resolved from a keybind. */
    private static final String KEYCAP = "keycap";

    /** Resolves keybinds (also inside translation arguments and siblings) to literal text tagged
     *  with {@link #KEYCAP}. */
    static Component caps(Component c) {
        MutableComponent out;
        if (c.getContents() instanceof KeybindContents kb) {
            String bound = MutableComponent.create(kb).getString();
            // A lone symbol gets brackets so it reads as a key.
            if (bound.length() == 1 && !Character.isLetterOrDigit(bound.charAt(0))) {
                bound = "[" + bound + "]";
            }
            out = Component.literal(bound);
            // The insertion tag marks resolved keybind text for the plate renderer.
            out.setStyle(c.getStyle().withInsertion(KEYCAP));
        } else if (c.getContents() instanceof TranslatableContents tc
                && tc.getArgs().length > 0) {
            // Keybinds may sit inside the arguments.
            Object[] args = tc.getArgs().clone();
            for (int i = 0; i < args.length; ++i) {
                if (args[i] instanceof Component arg) args[i] = caps(arg);
            }
            out = Component.translatableWithFallback(tc.getKey(), tc.getFallback(), args);
            out.setStyle(c.getStyle());
        } else {
            out = MutableComponent.create(c.getContents());
            out.setStyle(c.getStyle());
        }
        // Siblings are resolved recursively and appended in order under the rebuilt node.
        for (Component sibling : c.getSiblings()) {
            out.append(caps(sibling));
        }
        return out;
    }

    /** Records the vanilla hotbar's lift and whether its slot is shown, for the bottom placement. */
    public static void vanillaSlot(float liftPx, boolean shown) {
        lift = liftPx;
        vanillaShown = shown;
        liftFrame = Util.getMillis();
    }

    // ------------------------------------------------------------------
    // draw
    // ------------------------------------------------------------------

    /** The gameplay pass: hidden with the HUD and behind any screen other than chat
     *  (screens get their own pass, {@link #screen}). */
    public static void hud(GuiGraphicsExtractor extractor) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            // Leaving the world drops every notice at once, with no outro.
            ENTRIES.clear();
            return;
        }
        // A hidden HUD only skips drawing; entries are kept.
        if (ENTRIES.isEmpty() || mc.gui.hud.isHidden()) {
            return;
        }
        var screen = mc.gui.screen();
        boolean chat = screen instanceof ChatScreen;
        if (screen != null && !chat) {
            return;
        }
        Place place = place(); // BOTTOM, TOP, or OBSERVE
        extractor.nextStratum();
        Ui.View view = Ui.begin(extractor, 0.0, 0.0);
        // Under open chat the stack dims instead of hiding.
        draw(extractor, view, place, chat ? 0.35F : 1.0F);
        Ui.end(extractor);
    }

    /** The screen pass: drawn above the screen's {@link Anchored} point when it has one.
     *  Chat is left to the gameplay pass. */
    public static void screen(GuiGraphicsExtractor extractor, Screen screen) {
        Minecraft mc = Minecraft.getInstance();
        // This is tracked before the early return so screenSince marks when this screen opened
        // even if notices arrive later.
        int id = System.identityHashCode(screen);
        if (id != screenId) {
            screenId = id;
            screenSince = Util.getMillis();
        }
        if (ENTRIES.isEmpty() || mc.level == null || screen instanceof ChatScreen) {
            return;
        }
        extractor.nextStratum();
        Ui.View view = Ui.begin(extractor, 0.0, 0.0);
        screenAnchor = screen instanceof Anchored a ? a.noticeAnchor() : Float.NaN;
        draw(extractor, view, Place.SCREEN, 1.0F);
        Ui.end(extractor);
    }

    /** Where the stack sits this frame: at the top while flying or in a ship, lower on screen
     *  while observing, otherwise at the bottom. */
    static Place place() {
        if (FlightHud.active() || ShipHud.active()) return Place.TOP;
        if (Observation.active()) return Place.OBSERVE;
        return Place.BOTTOM;
    }

    private static void draw(GuiGraphicsExtractor extractor, Ui.View view, Place placeRequested,
                             float passAlpha) {
        long now = Util.getMillis();
        // The first frame assumes 16 ms. Steps are clamped to 0.1 s so a stall does not make
        // glides jump.
        float dt = lastFrame == 0L ? 0.016F : Mth.clamp((now - lastFrame) / 1000.0F, 0.0F, 0.1F);
        lastFrame = now;

        for (Entry entry : ENTRIES) {
            // Expiry only starts the outro; the entry is removed once OUTRO has passed.
            if (entry.alive() && now > entry.until) entry.leaving = now;
        }
        // Drop entries whose outro has finished.
        ENTRIES.removeIf(entry -> !entry.alive() && now - entry.leaving > OUTRO);
        if (ENTRIES.isEmpty()) {
            return;
        }

        int cx = view.width() / 2;
        int dir = placeRequested == Place.TOP ? 1 : -1; // the top placement grows downward, the others upward
        int ceil = Integer.MAX_VALUE; // plates may not extend below this
        int laneW;
        float anchorY;
        switch (placeRequested) {
            case TOP -> {
                anchorY = Math.max(HudTop.stackTop(), HudTop.barsBottom() + 6.f) + 2.f;
                // Lane width is the room over the 80 px below the anchor, capped at 260.
                laneW = Math.min(260, HudTop.room(view, Math.round(anchorY), Math.round(anchorY) + 80));
                ceil = HudTop.floor(view);
            }
            case OBSERVE -> {
                anchorY = Math.round(view.height() * 0.70f) - 8;
                // The lane width is limited to 130..260 px, whatever room the centre leaves.
                laneW = Math.max(130, Math.min(260, cx - 132 - 130));
            }
            // Above the screen's anchor, or near the bottom without one.
            case SCREEN -> {
                anchorY = view.height() - 20;
                // The anchor sits 6 px above the screen's point but never lower than 20 px from
                // the bottom.
                if (!Float.isNaN(screenAnchor)) anchorY = Math.min(anchorY, screenAnchor - 6);
                laneW = Math.min(260, cx - 12);
            }
            default -> {
                float gui = Minecraft.getInstance().getWindow().getGuiScaledHeight();
                // The hotbar lift counts only while it is freshly reported.
                float headroom = now - liftFrame < 250L ? lift : 0;
                if (vanillaShown && now - liftFrame < 250L) headroom -= 11;
                // The anchor is computed in GUI-scaled pixels and converted to the view's units.
                anchorY = (gui - 63 + headroom) / view.scale();
                laneW = Math.min(260, cx - 16);
            }
        }

        // The text lane is twice the lane width but at least 160. For example, a lane width of 260
        // gives 520.
        int lane = Math.max(160, laneW * 2);
        boolean glyph = Quality.glow();
        List<String> geometry = new ArrayList<>();

        // Over a screen, only notices told since it opened (and warnings) show.
        List<Entry> visible = ENTRIES;
        if (placeRequested == Place.SCREEN) {
            visible = new ArrayList<>();
            for (Entry entry : ENTRIES) {
                // Entries told before the screen opened stay hidden under it, but they keep aging
                // and expire as usual.
                if (entry.told >= screenSince || entry.kind == Notice.Kind.WARN) visible.add(entry);
            }
        }

        // Measure newest-first and glide each entry's offset toward its place in the stack.
        float off = 0;
        NoticeArt.Shape[] shapes = new NoticeArt.Shape[visible.size()];
        // Offsets are summed from the newest entry, so the newest sits at the anchor and older
        // ones stack outward. Each pos eases toward its target at dt * 14 per frame, capped at a
        // full step.
        for (int i = visible.size() - 1; i >= 0; i--) {
            Entry entry = visible.get(i);
            NoticeArt.Shape shape = NoticeArt.shape(entry, lane);
            shapes[i] = shape;
            float distance = shape.height();
            // A leaving entry's space shrinks as it fades.
            if (!entry.alive()) {
                // Space tapers from the full height to zero over the outro, so entries behind
                // close the gap smoothly.
                distance *= 1 - Ui.easeInOut((now - entry.leaving) / OUTRO);
            }
            float target = off;
            if (Float.isNaN(entry.pos)) entry.pos = target;
            else entry.pos += (target - entry.pos) * Math.min(1.0F, dt * 14.0F);
            off += distance + GAP;
        }

        int broadest = 0;
        for (NoticeArt.Shape s : shapes) broadest = Math.max(broadest, s.width());
        // Total height drops the trailing GAP and adds padding plus the outro drift. For example,
        // two 20 px plates give 48 - 4 + 8 + 5 = 57.
        int h = Math.max(1, Math.round(off - GAP)) + 8 + OUTRO_DRIFT;
        // The newest plate's size is passed so a compact slot can hold it alone.
        int last = shapes.length > 0 ? shapes[shapes.length - 1].height() : h;
        int lastW = (shapes.length > 0 ? shapes[shapes.length - 1].width() : broadest) + 12;
        // The top placement claims the top zone; the others claim the bottom with the top as fallback.
        HudLayout.Slot slot = placeRequested == Place.TOP
                ? HudLayout.claim(HudLayout.Zone.TOP, "notice", 20,
                cx, Math.round(anchorY) - 8, broadest + 12, h, lastW, last)
                : HudLayout.claimOr(HudLayout.Zone.BOTTOM, HudLayout.Zone.TOP, "notice",
                0, cx, Math.round(anchorY) + 8, broadest + 12, h, lastW, last);
        // Without a slot nothing is drawn this frame, and drawn keeps its previous value.
        if (slot == null) return;
        boolean up = slot.zone() == HudLayout.Zone.TOP;
        // Moved to the top zone: grow downward and stay above the top floor.
        if (up && placeRequested != Place.TOP) {
            dir = 1;
            ceil = HudTop.floor(view);
        }
        boolean compact = slot.compact();
        // A compact slot anchors on the newest plate alone. A full slot anchors 8 px inside its
        // edge on the growing side.
        anchorY = (compact ? (up ? slot.y() : slot.y() + last)
                : (up ? slot.y() + 8 : slot.y() + h - 8));
        // Glide while on the same place and side; snap on changes or when the anchor moves outward.
        boolean crossed = up ? anchorY > anchorShown : anchorY < anchorShown;
        if (placeRequested != placeShown || Float.isNaN(anchorShown)
                || crossed || up != upShown) {
            anchorShown = anchorY;
            placeShown = placeRequested;
            upShown = up;
        } else {
            anchorShown += (anchorY - anchorShown) * Math.min(1.0F, dt * 12.0F);
        }

        for (int i = 0; i < visible.size(); i++) {
            Entry entry = visible.get(i);
            NoticeArt.Shape shape = shapes[i];
            // A compact slot shows only the newest entry.
            if (compact && i < visible.size() - 1) continue;
            float intro = Mth.clamp((now - entry.born) / INTRO, 0.0F, 1.0F);
            float out = entry.alive() ? 0.0F
                    : Mth.clamp((now - entry.leaving) / OUTRO, 0.0F, 1.0F);
            if (entry.share >= 0) {
                entry.shown += (entry.share - entry.shown) * Math.min(1.0F, dt * 8.0F);
            }
            // Only alive entries newer than this one count. Older plates dim to 0.9, then 0.78.
            int newer = 0;
            for (int k = i + 1; k < visible.size(); k++) {
                if (visible.get(k).alive()) ++newer;
            }
            float alpha = passAlpha * (newer == 0 ? 1.0F : newer == 1 ? 0.9F : 0.78F)
                    * Ui.easeOut(intro) * (1.0F - Ui.easeInOut(out));
            if (alpha <= 0.01F) continue;
            // Only arrivals and departures move; crowd shifts glide through `pos` alone.
            float rise = compact ? 0.0F : (1.0F - Ui.easeOut(intro)) * 8.0F - Ui.easeInOut(out) * OUTRO_DRIFT;
            float baseline = anchorShown + dir * entry.pos - dir * rise;
            int bottom = Math.round(dir > 0 ? baseline : baseline - shape.height());
            // A plate that would extend past the ceiling is skipped rather than clipped.
            if (bottom + shape.height() > ceil) continue;
            // Width grows from 40% to full and reaches full at 80% of the intro, about 192 ms.
            float birth = 0.4F + 0.6F * Ui.easeOut(Mth.clamp(intro * 1.25F, 0.0F, 1.0F));
            int plateW = Math.round(shape.width() * birth);
            // The plate is centred on the slot. The 12 px to its left is included in the reported
            // box and geometry.
            int x = slot.x() - plateW / 2 + 6;
            NoticeArt.plate(extractor, entry, shape, x, bottom, plateW, alpha,
                    intro, now, glyph);
            geometry.add("notice " + entry.kind.name().toLowerCase(Locale.ROOT) + " ["
                    + (x - 12) + ".." + (x + plateW) + " x " + bottom + ".." + (bottom + shape.height()) + "] "
                    + entry.raw.getString());
            // The screen pass is not reported to HudLayout.
            if (placeRequested != Place.SCREEN) {
                HudLayout.part(new HudTop.Box("notice " + entry.kind.name().toLowerCase(Locale.ROOT),
                        x - 12, bottom, plateW + 12, shape.height()));
            }
        }

        // Kept for describe(), which lists this frame's anchor and plate boxes before the entries.
        drawn = List.of(placeRequested.name().toLowerCase(Locale.ROOT) + " anchor "
                + Math.round(anchorShown) + " canvas " + view.width() + "x" + view.height(), String.join(" | ", geometry));
    }

    // ------------------------------------------------------------------
    // readouts
    // ------------------------------------------------------------------

    /** The latest alive notice's text, or null when none is alive. */
    public static @Nullable String latest() {
        for (int i = ENTRIES.size() - 1; i >= 0; i--) {
            if (ENTRIES.get(i).alive()) return ENTRIES.get(i).raw.getString();
        }
        return null;
    }

    public static List<String> describe() {
        List<String> out = new ArrayList<>(drawn);
        for (Entry entry : ENTRIES) {
            out.add(String.format(Locale.ROOT, "%s%s x%d share=%.2f '%s'",
                    entry.alive() ? "" : "(leaving) ", entry.kind, entry.count, entry.share,
                    entry.raw.getString()));
        }
        return out;
    }

    /** A copy without its own color, or the component itself when it has none. */
    static Component plain(Component c) {
        // The same instance comes back when there is no color, so callers must not mutate the
        // result.
        if (c.getStyle().getColor() == null) return c;
        MutableComponent out = c.copy();
        out.setStyle(c.getStyle().withColor((TextColor) null));
        return out;
    }
}
