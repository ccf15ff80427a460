package me.welbevik.unbound.client.event;

import me.welbevik.unbound.client.gui.HudTop;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.client.hud.HudLayout;
import me.welbevik.unbound.event.WorldEvent;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.rocket.World;
import me.welbevik.unbound.rocket.Worlds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * The banner shown when an event starts, only to players in the dimension it belongs to. It sits
 * under the top HUD, and falls back to the title alone, or waits, when there is no room.
 */
public final class EventBanner {

    /**
     * The banner is fully in after 600 ms, held until 7100 ms, and gone by 8000 ms.
     */
    private static final long APPEAR = 600;
    private static final long HOLD = 6500;
    private static final long HOLD_BUSY = 3500;
    private static final long HOLD_CUT = 2000;
    private static final long VANISH = 900;
    /** A queued banner older than this is dropped. */
    private static final long WAIT = 45_000;

    private static final int TOP = 44;
    private static final int PAD = 24;
    private static final int PAD_TOP = 12;
    private static final int PAD_BOTTOM = 11;
    private static final int GAP = 3;
    /** Less cushion when only the title is shown. */
    private static final int PAD_COMPACT = 8;

    /** Arms, from the plate's own edges. */
    private static final float REACH = 56;
    /** Below this length no arms are drawn. */
    private static final float REACH_MIN = 14;
    /** How fast the plate settles to its place - per millisecond, so it is the same at any FPS. */
    private static final float SETTLE = 0.012F;

    private static @Nullable WorldEvent queued;
    private static long queuedAt;

    private static @Nullable WorldEvent shown;
    private static long shownAt;
    /** On screen until here, then it fades. */
    private static long holdUntil;
    private static boolean compact;
    /** Eased towards its place instead of snapping. */
    private static float plateTop = Float.NaN;
    private static long lastDraw;

    private EventBanner() {
    }

    /** Queue the start of an event. Called by {@link ClientEvents} when the server's list names one not bannered yet. */
    public static void show(WorldEvent event) {
        // Only one banner waits. A newer event replaces one still queued.
        queued = event;
        queuedAt = Util.getMillis();
    }

    /** Whether a banner is waiting or on screen. */
    public static boolean active() {
        long now = Util.getMillis();
        // && binds before ||, so this is either a fresh queued banner or a shown one that has not
        // finished fading.
        return queued != null && now - queuedAt < WAIT
                || shown != null && now < holdUntil + VANISH;
    }

    private record Plate(int hintWidth, int width, int height) {
    }

    /**
     * Sizes the plate. The title never wraps and sets the minimum width; the hint wraps to fit.
     */
    private static Plate plate(Ui.View view, Component title, Component hint, int room, boolean titleOnly) {
        // On a 427-wide screen the screen bound is 427-48-112-16 = 251. The room bound is
        // 2*room-88. The hint is never narrower than the title; past the bound, it wraps.
        int titleW = Ui.width(title, 2);
        /* The band is bounded twice over: by the room available here, and by the screen. */
        int maxW = Math.min(2 * room - PAD * 2 - 2 * Math.round(REACH_MIN) - 12,
                view.width() - PAD * 2 - 2 * Math.round(REACH) - 16);
        int hintW = Math.max(titleW, Math.min(Ui.width(hint, 1), maxW));
        // The full plate is 46 plus the wrapped hint's height. Title only, it is a fixed 34.
        int bodyH = titleOnly ? 34 : PAD_TOP + 20 + GAP + Ui.paragraphHeight(hint, hintW, 1) + PAD_BOTTOM;
        return new Plate(hintW, Math.max(titleW, titleOnly ? 0 : hintW) + PAD * 2, bodyH);
    }

    private static Component title(WorldEvent event) {
        return Component.translatable("event.unbound." + event.id() + ".name");
    }

    private static Component hint(WorldEvent event) {
        return Component.translatable("event.unbound." + event.id() + ".hint");
    }

    /**
     * Where the plate's top sits: below the bars when there are any, and below any toasts.
     */
    private static int place() {
        float bottom = HudTop.barsBottom();
        // 6 below the bars when there are any, otherwise 32.
        int around = bottom > 0 ? Math.round(bottom) + 6 : 32;
        return HudTop.underToasts(Ui.view(0, 0), around);
    }

    public static void draw(GuiGraphicsExtractor graphics) {
        long now = Util.getMillis();
        // Assumes 16 ms on the first frame. The cap at 100 ms stops a stall from jumping the
        // plate.
        float dt = lastDraw == 0 ? 16 : Math.min(100, now - lastDraw);
        lastDraw = now;
        Ui.View view = Ui.begin(graphics, 0, 0);
        /* Ui.begin must always be matched by Ui.end. */
        try {
            // Clearing here lets a queued banner start once the fade has finished.
            if (shown != null && now >= holdUntil + VANISH) {
                shown = null;
                plateTop = Float.NaN;
            }

            // A banner for another dimension is dropped, not kept for later. Cutting the shown
            // banner short starts its fade now, so the queued one follows at most 900 ms later.
            if (queued != null) {
                Level level = Minecraft.getInstance().level;
                boolean stale = now - queuedAt >= WAIT;
                boolean away = level == null || !queued.dimension().equals(level.dimension());
                if (stale || away) {
                    queued = null;
                } else if (shown != null) {
                    /* Cut the current banner short so the queued one can follow. */
                    holdUntil = Math.min(holdUntil, now);
                } else {
                    // start may return without showing when nothing fits. The banner then stays
                    // queued until WAIT drops it.
                    start(view, queued, now);
                }
            }

            if (shown != null) {
                draw(graphics, view, shown, now, dt);
            }
        } finally {
            Ui.end(graphics);
        }
    }

    private static void start(Ui.View view, WorldEvent event, long now) {
        int top = place();
        int floor = HudTop.floor(view);
        /* Measured up front, so that a plate which does not fit waits rather than being clipped. */
        int room = HudTop.room(view, top, top + 90);
        // The first check measures the full plate, the second the title alone, both against the
        // floor.
        boolean fullFits = top + plate(view, title(event), hint(event), room, false).height() <= floor;
        boolean titleFits = top + plate(view, title(event), hint(event), room, true).height() <= floor;
        if (!fullFits) {
            /* Fall back to the title alone when the full plate does not fit. */
            if (titleFits) compact = true;
            else return;
        } else {
            compact = false;
        }

        queued = null;
        shown = event;
        shownAt = now;
        holdUntil = now + APPEAR + HOLD;
        plateTop = top; // starts at its own place, not where the last one sat
        Ui.play(ModSounds.of("event.begin"), 1.3F, 0.7F);
        Ui.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 0.8F, 0.9F);
    }

    private static void draw(GuiGraphicsExtractor graphics, Ui.View view, WorldEvent event, long now, float dt) {
        /* With boss bars up the banner is shortened, but keeps a minimum time on screen. */
        if (HudTop.bosses()) {
            // This only shortens the hold, never extends it. Bars appearing at 1000 ms end the
            // hold at 4100 ms; appearing at 5000 ms, they end it at 7000 ms.
            holdUntil = Math.min(holdUntil, Math.max(shownAt + APPEAR + HOLD_BUSY, now + HOLD_CUT));
        }

        long age = now - shownAt;
        float enter = Ui.easeOut(Mth.clamp(age / (float) APPEAR, 0, 1));
        // 0 until holdUntil, reaching 1 at VANISH past it.
        float leave = Ui.easeInOut(Mth.clamp((now - holdUntil) / (float) VANISH, 0, 1));
        float alpha = enter * (1 - leave);

        /* Ease towards the current place, and never above the mod's own HUD. */
        int desired = place();
        // At 16 ms the plate closes about 19% of the gap per frame. From about 84 ms on, it snaps.
        plateTop = Float.isNaN(plateTop) ? desired : plateTop + (desired - plateTop) * Math.min(1, dt * SETTLE);
        plateTop = Math.max(plateTop, HudTop.modBottom() > 0 ? HudTop.modBottom() + 6 : 0);

        // Placement is updated even when invisible. Returning here also skips the HudTop report.
        if (alpha <= 0.01F) return;

        int cx = view.width() / 2;
        int top0 = Math.round(plateTop);

        Component titleText = title(event);
        Component hintText = hint(event);

        int room = HudTop.room(view, top0, top0 + 90);
        Plate plate = plate(view, titleText, hintText, room, compact);

        /* If the floor reaches the plate it starts fading; past the crosshair it is not drawn at all. */
        int floor = Math.min(HudTop.floor(view) + 4, HudLayout.crosshairTop(view) - 1);
        // Once the floor reaches the plate, its hold ends now, so it fades rather than
        // overlapping.
        if (top0 + plate.height() > floor) {
            holdUntil = Math.min(holdUntil, now);
            if (top0 + plate.height() > HudLayout.crosshairTop(view) - 1) return;
        }

        /* The direction it slides in from depends on whether bars are above it. */
        int drop = HudTop.barsBottom() > 0 ? 12 : -18;

        int pad = compact ? PAD_COMPACT : PAD_TOP;
        int top = top0 + pad + Math.round((1 - enter) * drop);
        // The arms shrink to fit the room. Below REACH_MIN they are not drawn.
        float space = Math.min(REACH, room - plate.width() / 2.0F - 8.0F);
        float arm = space * enter;

        int accent = tone(event);
        int frame = Ui.SPACE;

        // The plate widens from 55% to full width as it enters.
        int width = Math.round(Mth.lerp(enter, plate.width() * 0.55F, plate.width()));
        int x0 = cx - width / 2;

        /* The plate first, then the arms beside it. */
        int y0 = top - pad;
        Ui.sprite(graphics, "event/banner", x0, y0, width, plate.height(), Ui.alpha(0xFFFFFFFF, alpha));

        if (space >= REACH_MIN) {
            float yc = y0 + plate.height() / 2.0F;
            float l0 = x0 - 2;
            float l1 = x0 + width + 2;

            int reach = Ui.alpha(frame, alpha * 0.75F);
            int edge = Ui.alpha(accent, alpha * 0.95F);

            Ui.line(graphics, l0, yc, l0 - arm, yc, 4, reach);
            Ui.line(graphics, l1, yc, l1 + arm, yc, 4, reach);
            Ui.disc(graphics, l0 - arm, yc, 4, reach, 1);
            Ui.disc(graphics, l1 + arm, yc, 4, reach, 1);
            Ui.line(graphics, l0, yc, l0 - arm, yc, 1.5F, edge);
            Ui.line(graphics, l1, yc, l1 + arm, yc, 1.5F, edge);
            Ui.disc(graphics, l0 - arm, yc, 2.5F, edge, 1);
            Ui.disc(graphics, l1 + arm, yc, 2.5F, edge, 1);
        }

        // Text starts at a quarter of APPEAR (150 ms) and is fully opaque at 600 ms.
        float textAlpha = alpha * Mth.clamp((age / (float) APPEAR - 0.25F) / 0.75F, 0, 1);
        Ui.textCentered(graphics, titleText, cx, top, Ui.alpha(accent, textAlpha), 2);

        /* The hint, when there was room for it - wrapped and centred. */
        if (!compact) {
            Ui.paragraphCentered(graphics, hintText, cx, top + 20 + GAP, plate.hintWidth(),
                    Ui.alpha(Ui.TEXT, textAlpha), 1);
        }

        // The reported box includes the arms and 6 more on each side, when they are drawn.
        int half = plate.width() / 2 + (space >= REACH_MIN ? Math.round(space) + 6 : 0);
        HudTop.report(new HudTop.Box("event banner" + (compact ? " (title only)" : ""),
                cx - half, top0, 2 * half, plate.height()));
    }

    /**
     * The accent colour of an event, from its world's route; the Overworld has its own.
     */
    private static int tone(WorldEvent event) {
        // Checked before Worlds.of, which is not asked about the Overworld.
        if (event.dimension().equals(Level.OVERWORLD)) return Ui.CYAN;

        World world = Worlds.of(event.dimension());
        if (world == null) return Ui.TEXT; // no known world for this dimension
        // No default, so a new route constant must be added here before this compiles.
        return switch (world.tier().route()) {
            case SPACE -> Ui.GOLD;
            case RIFT -> Ui.VIOLET;
            case VENT -> Ui.RED;
        };
    }

    /** A short description of the banner's state. */
    public static String describe() {
        long now = Util.getMillis();
        // The same condition as in active(), so "shown" is reported until the fade has finished.
        return shown != null && now < holdUntil + VANISH
                ? "shown " + shown.id() + (compact ? " (title only)" : "") + " for " + (now - shownAt)
                + " ms, fades in " + (holdUntil - now) + " ms"
                : queued != null ? "waiting " + queued.id() + " for " + (now - queuedAt) + " ms" : "none";
    }
}
