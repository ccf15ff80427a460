package me.welbevik.unbound.client.gui;

import java.util.List;

import me.welbevik.unbound.client.flight.FlightHud;
import me.welbevik.unbound.client.hud.HudLayout;
import me.welbevik.unbound.client.moment.ToastHold;
import me.welbevik.unbound.client.space.SpacePanels;
import me.welbevik.unbound.mixin.client.BossHealthOverlayAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.AdvancementToast;
import net.minecraft.client.gui.components.toasts.RecipeToast;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.TutorialToast;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/**
 * Учёт того, что уже занято в верхней части экрана: ванильные боссбары, значки эффектов, игровые тосты, карточка и
 * модовые полосы. По этим данным верхние элементы HUD выбирают высоту и ширину.
 */
public final class HudTop {
    /** Отступ между занятыми областями. */
    public static final int GAP = 6;

    /**
     * Top of the stack when there are no vanilla boss bars.
     */
    public static final int FIRST = 16;

    /** Отступ от прицела и под ванильными боссбарами. */
    private static final int CROSSHAIR = 12;

    private static int vanillaCount;
    private static int vanillaBottom;
    /** Полуширина блока ванильных боссбаров от центра. */
    private static int vanillaHalf;
    private static float modBottom;
    /** Нижняя граница модовых полос с прошлого кадра. */
    private static float barsBefore;
    private static int halfBefore;
    /** Наибольшая полуширина полос от центра в текущем кадре. */
    private static int barsHalf;
    private static boolean bosses;
    /** Область значков эффектов в правом верхнем углу. */
    private static @Nullable Box effects;
    /** Карточка, зарегистрированная в прошлом кадре. */
    private static @Nullable Box card;
    /** Карточка, зарегистрированная в текущем кадре; станет {@link #card} при следующем {@link #begin()}. */
    private static @Nullable Box cardNext;
    public record Box(String what, int x, int y, int width, int height) {
        public int right() { return x + width; }
        public int bottom() { return y + height; }
        public boolean overlaps(Box other) {
            return x < other.right() && other.x < right() && y < other.bottom() && other.y < bottom();
        }

        @Override
        public String toString() {
            return what + " [" + x + ".." + right() + " x " + y + ".." + bottom() + "]";
        }
    }

    /**
     * Boxes and view size from the previous frame, taken from HudLayout at begin().
     */
    private static List<Box> last = List.of();
    
    private static int lastWidth = 0;
    private static int lastHeight = 0;
    private HudTop() {}

    /** Начало кадра: снимает прошлую раскладку и регистрирует ванильные занятые области. */
    public static void begin() {
        var mc = Minecraft.getInstance();
        var v = Ui.view(0, 0);
        barsBefore = modBottom;
        // halfBefore is 0 when no mod bars were shown last frame.
        halfBefore = modBottom > 0 ? barsHalf : 0;
        last = HudLayout.lastBoxes();
        lastWidth = HudLayout.lastWidth();
        lastHeight = HudLayout.lastHeight();
        card = cardNext;
        cardNext = null;
        var s = v.scale();

        var hidden = mc.gui.hud.isHidden();
        vanillaCount = 0;
        vanillaBottom = 0;
        vanillaHalf = 0;
        // Ванильные боссбары, пока не активен полётный HUD.
        if (!hidden && !FlightHud.active()) {
        var guiScale = mc.getWindow().getGuiScaledHeight();
            int count = 0;
            int half = 182;
            int height = CROSSHAIR;
            for (var boss : ((BossHealthOverlayAccessor) mc.gui.hud.getBossOverlay()).unbound$events().values()) {
                count++;
                half = Math.max(half, mc.font.width(boss.getName()));
                height += 19;
                // Counting stops once the stacked height reaches a third of guiScale. Example:
                // guiScale 240 stops after the 4th bar, since 12 + 4·19 = 88 ≥ 80.
                if (height >= guiScale / 3) {
                    break;
                }
            }
            if (count > 0) {
                vanillaCount = count;
                // Example: 2 bars at scale 2 give ceil((17 + 19) / 2) = 18.
                vanillaBottom = Mth.ceil((17 + 19 * (count - 1)) / s);
                vanillaHalf = Mth.ceil(half / 2f / s);
                int bx = v.width() / 2 - vanillaHalf;
                int by = Mth.floor(3F / s);
                HudLayout.taken(new Box("vanilla bars x" + count, bx, by, 2 * vanillaHalf, vanillaBottom - by));
            }
        }
        modBottom = 0;
        // Starting from the vanilla values means bars() can only widen the block, never shrink it
        // below the vanilla bars.
        barsHalf = vanillaHalf;
        bosses = vanillaCount > 0;
        effects = null;
        // Значки эффектов в правом верхнем углу: верхний ряд полезные, нижний вредные.
        var screen = mc.gui.screen();
        // Icons are skipped while a screen that shows effects itself is open.
        if (!hidden && mc.player != null
                && (screen == null || !screen.showsActiveEffects())
                && HudLayout.hands()) {
            int good = 0;
            int bad = 0;
            for (var effect : mc.player.getActiveEffects()) {
                if (effect.showIcon()) {
                    if (effect.getEffect().value().isBeneficial()) {
                        good++;
                    } else {
                        bad++;
                    }
                }
            }
            if (good > 0 || bad > 0) {
                int columns = Math.max(good, bad);
                // Each column is 25 wide, and a second row appears once any harmful effect is
                // shown. Example: 3 good, 1 bad at scale 1 gives a 75×52 box.
                int width = Mth.ceil(25 * columns / s);
                int rows = bad > 0 ? 52 : 26;
                effects = new Box("effects", v.width() - width, 0, width, Mth.ceil(rows / s));
                HudLayout.taken(effects);
            }
        }
        // Игровые тосты в правом верхнем углу.
        int toasts = hidden ? 0 : toastsBottom(v, v.width());
        if (toasts > 0) {
            int tw = Math.round(160 / s);
            HudLayout.taken(new Box("game toasts", v.width() - tw, 0, tw, toasts));
        }
    }

    /** Типы ванильных тостов, что садятся в верхний правый угол: рецепты, ачивки, подсказки. */
    private static final List<Class<? extends Toast>> TOASTS = List.of(
            RecipeToast.class,
            AdvancementToast.class,
            TutorialToast.class);

    private static final int TOAST_NARROW = 150;

    /**
     * Нижняя граница игровых тостов, если позиция {@code x} заходит в их столбец у правого края, иначе {@code 0}.
     */
    public static int toastsBottom(Ui.View v, int x) {
        var toasts = Minecraft.getInstance().gui.toastManager();
        int count = 0;
        // Counts toast types that are present, not toasts, so the count is at most 3.
        for (var t : TOASTS) {
            if (toasts.getToast(t, Toast.NO_TOKEN) != null) {
                count++;
            }
        }
        if (count == 0 || ToastHold.holding()) {
            return 0;
        }
        float s = Ui.scale();
        int box = Math.round(160 / s);
        // Example: at scale 2 the column is 80 wide, and 2 toast types reach down to 32.
        return x > v.width() - box ? Math.round(count * 32F / s) : 0;
    }

    /** Верх стопки верхних элементов: под ванильными боссбарами, если они есть. */
    public static int stackTop() {
        return vanillaCount > 0 ? vanillaBottom + CROSSHAIR : FIRST;
    }

    /** Нижний предел для верхних элементов: не ниже прицела. */
    public static int floor(Ui.View v) {
        // Takes the tighter of half the height minus CROSSHAIR and just above the crosshair.
        return Math.min(v.height() / 2 - CROSSHAIR, HudLayout.crosshairTop(v) - 2);
    }

    /**
     * Called by each mod bar every frame. Values only grow until the next begin(), and any
     * positive half marks bosses as shown.
     */
    public static void bars(float bottom, int half) {
        modBottom = Math.max(modBottom, bottom);
        barsHalf = Math.max(barsHalf, half);
        bosses |= half > 0;
    }

    /** Нижняя граница блока боссбаров, ванильных и модовых. */
    public static float barsBottom() {
        return Math.max(vanillaBottom, modBottom);
    }

    /** Нижняя граница модовых полос в текущем кадре. */
    public static float modBottom() {
        return modBottom;
    }

    /** Нижняя граница областей прошлого кадра в верхней трети экрана, задевающих полосу от {@code left} до {@code right}. */
    public static float boxesBefore(float left, float right) {
        float bottom = 0;
        for (var box : last) {
            if (box.y < lastHeight / 3 && box.right() > left && box.x < right) {
                bottom = Math.max(bottom, box.y + box.height);
            }
        }
        return bottom;
    }

    /** То же, что {@link #boxesBefore(float, float)}, но без областей, чьё имя начинается с {@code excludeWhatPrefix}. */
    public static float boxesBefore(float left, float right, String excludeWhatPrefix) {
        float bottom = 0;
        for (var box : last) {
            if (box.y < lastHeight / 3 && box.right() > left && box.x < right
                    && !box.what.startsWith(excludeWhatPrefix)) {
                bottom = Math.max(bottom, box.y + box.height);
            }
        }
        return bottom;
    }
    /** Нижняя граница модовых полос с прошлого кадра. */
    public static float barsBefore() {
        return barsBefore;
    }

    public static int halfBefore() {
        return halfBefore;
    }

    public static int barsHalf() {
        return barsHalf;
    }

    /** Показаны ли боссбары, ванильные или модовые. */
    public static boolean bosses() {
        return bosses;
    }

    /** Запомнить карточку для следующего кадра и зарегистрировать её как занятую область. */
    public static void card(Box box) {
        cardNext = box;
        HudLayout.taken(box);
    }

    /** Зарегистрировать стороннюю занятую область. */
    public static void report(Box box) {
        HudLayout.taken(box);
    }

    /**
     * Сколько места от центра экрана можно занять в полосе от {@code top} до {@code bottom}, не задевая карточку,
     * значки эффектов, космические панели и игровые тосты.
     */
    public static int room(Ui.View v, int top, int bottom) {
        int half = v.width() / 2;
        int room = half - GAP;
        // The card is last frame's. Room is measured from the centre to the card's right edge,
        // with GAP added above and below.
        if (card != null && top < card.bottom() + GAP && card.y() - GAP < bottom) {
            room = Math.min(room, half - card.right() - GAP);
        }
        if (effects != null && top < effects.bottom() + GAP && effects.y() - GAP < bottom) {
            // The effect icons sit right of centre, so the room is the distance from the centre to
            // their left edge.
            room = Math.min(room, effects.x() - half - GAP);
        }
        if (SpacePanels.live()) {
            room = Math.min(room, SpacePanels.room(v, top, bottom));
        }
        int tb = toastsBottom(v, v.width());
        if (tb > 0 && top < tb + GAP) {
            // Near toasts, room never drops below 80, even when the toast column leaves less.
            room = Math.min(room, Math.max(80, half - Math.round(160 / Ui.scale()) - GAP));
        }
        return room;
    }

    /**
     * Сдвигает {@code y} под игровые тосты, если рядом с ними остаётся слишком мало места; иначе возвращает {@code y}.
     */
    public static int underToasts(Ui.View v, int y) {
        int box = toastsBottom(v, v.width());
        if (box > 0 && y < box + GAP) {
            int headroom = v.width() / 2 - Math.round(160 / Ui.scale()) - GAP;
            // Example: a view 400 wide at scale 1 leaves 200 - 160 - 6 = 34 of headroom, below
            // 150, so y moves under the toasts.
            return headroom < TOAST_NARROW ? box + GAP : y;
        }
        return y;
    }

    public static List<String> describe() {
        return HudLayout.describe();
    }
}
