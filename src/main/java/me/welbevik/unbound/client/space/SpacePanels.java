package me.welbevik.unbound.client.space;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.welbevik.unbound.client.gui.HudTop;
import me.welbevik.unbound.client.gui.Ui;

import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * Lays out the panels of the left and right screen columns: every panel there asks
 * for a slot each frame, and the next layout first shrinks panels to their compact
 * height and then hides them when a column runs out of room. The laid-out boxes are
 * added to {@link ShipHud#taken} and each drawn panel is reported to {@link HudTop}.
 */
public final class SpacePanels {
    public enum Side { LEFT, RIGHT }

    /** Horizontal inset of the columns from the screen edge. */
    public static final int EDGE = 26;
    /** Vertical gap between stacked panels. */
    public static final int GAP = 8;

    private record Ask(
        Side side, String id, int order, int full, int compact, int width) {
    }

    private record Plan(Side side, int y, int height, int width, boolean compact) {
    }

    private static final int LEFT_TOP = 52;
    private static final int RIGHT_TOP = 20;

    private static List<Ask> asks = new ArrayList<>();
    private static Map<String, Plan> plan = Map.of();
    private static final Map<String, float[]> SHOWN = new HashMap<>();
    private static long lastFrame;
    private static int frameWidth;
    private static int frameHeight;

    private SpacePanels() {
    }

    /**
     * Call once per frame before any panel places itself. With {@code capped} set,
     * both columns stop at 64% of the screen height.
     */
    public static void begin(Ui.View view, boolean capped) {
        long now = Util.getMillis();
        // Step factor for easing: ten times the seconds since the last frame, capped at 1. A 50 ms
        // gap gives 0.5, and 100 ms or more snaps straight to the target. The first frame after a
        // reset also uses 1.
        float dt = lastFrame == 0L ? 1f : Math.min(1f, (now - lastFrame) / 1000f * 10f);
        lastFrame = now;
        frameWidth = view.width();
        frameHeight = view.height();
        int limitBottom = Math.round(view.height() * 0.64f);
        int leftBottom = Math.min(capped ? limitBottom : view.height(), ShipHints.top(view));
        int rightBottom = capped ? limitBottom : view.height() - 20 - 24 - GAP;
        Map<String, Plan> next = new HashMap<>();
        for (Side side : Side.values()) {
            List<Ask> group = new ArrayList<>();
            for (Ask ask : asks) {
                // Only the first request for an id on each side counts. An id asked on both sides
                // ends up with the RIGHT plan, because RIGHT is laid out last into the same map.
                if (ask.side() == side && group.stream().noneMatch(other -> other.id().equals(ask.id()))) {
                    group.add(ask);
                }
            }
            // Ties in order are broken by id, which keeps the stacking the same from frame to
            // frame.
            group.sort(Comparator.comparingInt(Ask::order).thenComparing(Ask::id));
            layout(side, group,
                side == Side.LEFT ? LEFT_TOP : Math.max(RIGHT_TOP, HudTop.toastsBottom(view, view.width()) + GAP),
                side == Side.LEFT ? leftBottom : rightBottom, next);
        }
        plan = next;
        asks = new ArrayList<>();

        // Dropping the state of unplanned panels means a panel that comes back fades in again.
        SHOWN.keySet().removeIf(id -> !plan.containsKey(id));
        List<int[]> taken = ShipHud.taken();
        for (Map.Entry<String, Plan> entry : plan.entrySet()) {
            Plan target = entry.getValue();
            // A new panel starts at its target y with alpha 0, so it fades in where it will sit
            // instead of sliding in.
            float[] shown = SHOWN.computeIfAbsent(entry.getKey(), id -> new float[] {target.y(), 0f});
            shown[0] += (target.y() - shown[0]) * dt;
            // Snap within half a pixel so the exponential approach actually finishes.
            if (Math.abs(target.y() - shown[0]) < 0.5f) {
                shown[0] = target.y();
            }
            // Alpha rises by 0.6 × dt, so with dt at 1 it is full after two frames.
            shown[1] = Math.min(1f, shown[1] + dt * 0.6f);
            // Reserve the whole span between the animated and the target position.
            taken.add(box(target, Math.round(Math.min(shown[0], target.y())),
                Math.abs(target.y() - Math.round(shown[0]))));
        }
    }

    private static int[] box(Plan value, int y, int extra) {
        int x = value.side() == Side.LEFT
            ? 20 : frameWidth - EDGE - value.width() - 6;
        return new int[] {
            x, y - 4,
            x + value.width() + 12,
            y + value.height() + extra + 2
        };
    }

    private static void layout(Side side, List<Ask> group, int top, int bottom, Map<String, Plan> out) {
        int count = group.size();
        if (count == 0) {
            return;
        }
        boolean[] slim = new boolean[count];
        boolean[] hidden = new boolean[count];
        // If bottom lies above top, the budget is 0 and everything but the first panel gets
        // squeezed or hidden.
        int budget = Math.max(0, bottom - top);
        int used = total(group, slim, hidden);

        // Bottom-greedy: squeeze from the bottom of the column first and keep the top of the stack whole.
        for (int i = count - 1; i >= 0 && used > budget; i--) {
            // Only panels whose compact height is smaller than full can save space here.
            if (group.get(i).compact() < group.get(i).full()) {
                slim[i] = true;
                used = total(group, slim, hidden);
            }
        }
        // Still too tall: hide panels from the bottom up, but always keep the first one.
        for (int i = count - 1; i > 0 && used > budget; i--) {
            hidden[i] = true;
            used = total(group, slim, hidden);
        }
        int cursor = top;
        for (int i = 0; i < count; i++) {
            if (hidden[i]) {
                continue;
            }
            Ask value = group.get(i);
            int height = slim[i] ? value.compact() : value.full();
            out.put(value.id(), new Plan(side, cursor, height, value.width(), slim[i]));
            cursor += height + GAP;
        }
    }

    private static int total(List<Ask> group, boolean[] slim, boolean[] hidden) {
        int sum = 0;
        int shown = 0;
        for (int i = 0; i < group.size(); i++) {
            if (!hidden[i]) {
                sum += slim[i] ? group.get(i).compact() : group.get(i).full();
                shown++;
            }
        }
        // Gaps count only between visible panels: three panels of 40 take 120 + 2 × 8 = 136.
        return sum + Math.max(0, shown - 1) * GAP;
    }

    /**
     * Panels call this inside their own render pass: it records their request for
     * the next layout and hands back the spot to draw at, or null when the current
     * plan has no slot for the panel on this side.
     */
    public static @Nullable Slot place(Ui.View view, Side side, String id, int order, int full, int compact, int width) {
        // The request is recorded before the lookup, so a panel with no slot yet can still get one
        // in the next layout. The plan always trails the requests by one frame. Compact is clamped
        // so it is never taller than full.
        asks.add(new Ask(side, id, order, full, Math.min(full, compact), width));
        Plan value = plan.get(id);
        if (value == null || value.side() != side) {
            return null;
        }
        float[] shown = SHOWN.get(id);
        int drawY = shown == null ? value.y() : Math.round(shown[0]);
        float alpha = shown == null ? 1f : Ui.easeOut(shown[1]);
        int x = side == Side.LEFT ? EDGE : view.width() - EDGE;
        // Height comes from this call's sizes, not the planned height, so the reported box follows
        // the current request.
        int height = value.compact() ? Math.min(full, compact) : full;
        int boxX = side == Side.LEFT
            ? x - 6 : x - Math.max(width, value.width()) - 6;
        HudTop.report(new HudTop.Box("space " + side.name().toLowerCase(Locale.ROOT) + " " + id
            + (value.compact() ? " (line)" : ""),
            boxX, drawY - 4, Math.max(width, value.width()) + 12, height + 6));
        return new Slot(x, drawY, value.compact(), alpha);
    }

    /**
     * Free width from the screen centre to the nearest planned panel overlapping
     * the given vertical range, at least 60.
     */
    public static int room(Ui.View view, int top, int bottom) {
        int centerX = view.width() / 2;
        int free = centerX - GAP;
        for (Plan value : plan.values()) {
            // The same −4/+2 padding as the reserved boxes.
            if (value.y() - 4 > bottom || value.y() + value.height() + 2 < top) {
                continue;
            }
            if (value.side() == Side.LEFT) {
                free = Math.min(free, centerX - (EDGE + value.width() + 6) - GAP);
            } else {
                free = Math.min(free, view.width() - EDGE - value.width() - 6 - centerX - GAP);
            }
        }
        return Math.max(60, free);
    }

    /** The layout is current while {@link #begin} keeps being called. */
    public static boolean live() {
        // The layout counts as stale once no frame has begun for 250 ms.
        return !plan.isEmpty() && Util.getMillis() - lastFrame < 250L;
    }

    public static void reset() {
        asks = new ArrayList<>();
        plan = Map.of();
        SHOWN.clear();
        lastFrame = 0L;
    }

    /** Debug lines describing the canvas and the current plan. */
    public static List<String> describe() {
        List<String> out = new ArrayList<>();
        out.add("canvas " + frameWidth + "x" + frameHeight);
        plan.entrySet().stream()
            .sorted(Comparator.comparing((Map.Entry<String, Plan> entry) -> entry.getValue().side())
                .thenComparingInt(entry -> entry.getValue().y()))
            .forEach(entry -> out.add("  " + entry.getValue().side() + " " + entry.getKey()
                + " y=" + entry.getValue().y() + " h=" + entry.getValue().height()
                + " w=" + entry.getValue().width() + (entry.getValue().compact() ? " LINE" : "")));
        return out;
    }

    /**
     * What a panel receives from {@link #place}.
     */
    public record Slot(int x, int y, boolean compact, float alpha) {
    }
}
