package me.welbevik.unbound.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/// Data shape for a [PanelMenu]: the slot rules and widget layout of one panel, read on both the
/// server and the client side.
public final class Panel {

    /// Sentinel gate index: widget/slot is always active.
    public static final int ALWAYS = -1;
    /// Sentinel gate value that no synced value reaches.
    public static final int NEVER = Integer.MAX_VALUE;
    /// A [Predicate] returning false unconditionally — for take-only slots.
    public static final Predicate<ItemStack> TAKE_ONLY = stack -> false;

    /**
     * CX works out to 400, the horizontal middle of the 800-wide console.
     */
    public static final int WIDTH = 800, HEIGHT = 450, CX = WIDTH / 2;
    public static final int CY = 152;

    /// Tray origin, column step and row height.
    public static final int TRAY_X = 256, TRAY_Y = 320, TRAY_STEP = 36, TRAY_ROW = 34;
    /**
     * 20 above the bottom edge, which puts it at 430.
     */
    public static final int HOTBAR_Y = HEIGHT - 20;

    /// How a slot spot renders on the console.
    public enum Look { PLAIN, OUTPUT, UPGRADE, MODULE, CARGO }

    /// How a status shelf row reads.
    public enum Style { TEXT, CAPTION, READOUT, ALERT }

    /// One slot position.
    ///
    /// `index` matches the menu's container-slot index; `accepts` tests whether an [ItemStack] can
    /// sit here; `limit` is the per-slot max stack size; the slot is active while value `gate`
    /// reaches `open` (ungated spots are always active).
    public record Spot(int index, int cx, int cy, Look look, Predicate<ItemStack> accepts, int limit, int gate, int open) {
        /**
         * UPGRADE and CARGO spots draw with the smaller radius of 22. Every other look uses 30.
         */
        public int radius() { return look == Look.UPGRADE || look == Look.CARGO ? 22 : 30; }
    }

    /// A progress arc measuring `value / limit` over the sweep from `from` to `to`. `theme`
    /// overrides the panel color for just this arc.
    public record Ring(int cx, int cy, int radius, int from, int to, int value, int limit, String label,
            @Nullable Theme theme) {
        /**
         * Every arc has the same thickness, whatever its radius.
         */
        public int thickness() { return 12; }
    }

    /// The centerpiece: an item preview, a sprite, or a vector figure, with an optional glow ring.
    public record Portrait(int cx, int cy, int size, @Nullable IntFunction<ItemStack> item,
            @Nullable String sprite, int glow, boolean figure) {}

    /// A progress bar from `(x0, y0)` to `(x1, y1)`, gated by value `gate`.
    public record Flow(int x0, int y0, int x1, int y1, int gate, @Nullable Theme theme) {}

    /// A clickable pill. `id` is passed to [PanelHost#pressed]. `gate` is the value index that must
    /// read at least 1 for a press to count (`-1` = always active); `vanish` marks pills that hide
    /// rather than show disabled.
    public record Press(int id, int x, int y, int width, String label, int gate, boolean vanish) { public static final int HEIGHT = 26; }

    /// A status shelf row: translatable `label` formatted with the listed values. `gate` and
    /// `shown` hide the row unless that value reads `shown`; `style` sets how it reads; `centered`
    /// centers the row on `x`.
    public record Note(int x, int y, String label, int[] values, int gate, int shown, Style style, boolean centered) {}

    /// The machine's starved readout. Absent until [#starved] is called.
    public record Starved(int gate, int working, int cx, int y) {}

    /**
     * Each theme is a full-brightness color and its dimmed pair, both with 0xFF in the top byte.
     */
    public enum Theme {
        ENERGY(0xFFFFB648, 0xFF8A5A14),
        OXYGEN(0xFF48E0F0, 0xFF186878),
        FUEL(0xFFFF7A48, 0xFF8A3418),
        ROCKET(0xFFF0C868, 0xFF7A5A1A),
        GRAVITY(0xFFB884FF, 0xFF4E2E86),
        STATION(0xFF78A8FF, 0xFF2C4A8A),
        ACID(0xFFC8E848, 0xFF5E7A16);

        private final int color;
        private final int dim;

        Theme(int color, int dim) { this.color = color; this.dim = dim; }

        /// Full-brightness color.
        public int color() { return color; }
        /// Dimmed variant of [#color].
        public int dim() { return dim; }
    }

    private final String key;
    private final Theme theme;
    private final List<Spot> spots = new ArrayList<>();
    private final List<Ring> rings = new ArrayList<>();
    private final List<Flow> flows = new ArrayList<>();
    private final List<Press> presses = new ArrayList<>();
    private final List<Note> notes = new ArrayList<>();
    private @Nullable Portrait portrait;
    /**
     * `values` stays 0 until [#values] is called. `badge` stays -1 until [#badge] is called.
     */
    private int values, badge = -1;
    private @Nullable Starved starved;
    /// The spot count the pending setup waits for, and the setup itself (see [#later]).
    private int after = -1;
    private @Nullable Runnable tail;

    private Panel(String key, Theme theme) {
        this.key = key;
        this.theme = theme;
    }

    /// Begin a panel. `key` namespaces every lang key of the panel.
    public static Panel of(String key, Theme theme) {
        return new Panel(key, theme);
    }

    /// How many `int` values live in the [PanelMenu]'s synced `ContainerData`.
    public Panel values(int count) {
        values = count;
        return this;
    }

    /// Adds the starved readout for a machine that can run out.
    public Panel starved(int gate, int working, int cx, int y) {
        starved = new Starved(gate, working, cx, y);
        return this;
    }

    /// The [Starved] readout, or null when none was set.
    public @Nullable Starved starved() { return starved; }

    /// Badge shown with the panel; `-1` when unset.
    public Panel badge(int item) {
        badge = item;
        return this;
    }

    /// Portrait: an item preview. `size` is the square edge.
    public Panel portrait(int cx, int cy, int size, IntFunction<ItemStack> item, int glow) {
        portrait = new Portrait(cx, cy, size, item, null, glow, false);
        return this;
    }

    /// Portrait: a sprite by name.
    public Panel portrait(int cx, int cy, int size, String sprite, int glow) {
        portrait = new Portrait(cx, cy, size, null, sprite, glow, false);
        return this;
    }

    /// Portrait: a vector figure.
    public Panel figure(int cx, int cy, int size, int glow) {
        portrait = new Portrait(cx, cy, size, null, null, glow, true);
        return this;
    }

    /// An ungated gui slot, indexed in insertion order. See the widest [#slot] for details.
    public Panel slot(int cx, int cy, Look look, Predicate<ItemStack> accepts) {
        // Defaults are a stack limit of 64 and an ungated gate. `open` 0 is never read because
        // [#ALWAYS] short-circuits the gate test.
        return slot(cx, cy, look, accepts, 64, Panel.ALWAYS, 0);
    }

    /// A gui slot, indexed in insertion order.
    public Panel slot(int cx, int cy, Look look, Predicate<ItemStack> accepts, int limit, int gate, int open) {
        // The spot count before adding becomes the index, so sequential calls give 0, 1, 2 and so
        // on.
        return slotAt(spots.size(), cx, cy, look, accepts, limit, gate, open);
    }

    /// A gui slot pinned to container `index`, independent of insertion order. Output slots always
    /// get [#TAKE_ONLY]. Runs the setup pending from [#later] once the spot count reaches its mark.
    public Panel slotAt(int index, int cx, int cy, Look look, Predicate<ItemStack> accepts, int limit, int gate, int open) {
        // An OUTPUT look discards the given `accepts` and always uses TAKE_ONLY.
        spots.add(new Spot(index, cx, cy, look,
                look == Look.OUTPUT ? TAKE_ONLY : accepts, limit, gate, open));
        // The mark is checked after the add, so `later(3, ...)` fires as the third spot lands.
        // `tail` is cleared before running so the setup can add spots or call [#later] again
        // without re-running itself.
        if (spots.size() == after && tail != null) {
            Runnable run = tail;
            tail = null;
            run.run();
        }
        return this;
    }

    /// Runs `setup` once exactly `index` spots have been added — at once if that many already exist.
    public Panel later(int index, Runnable setup) {
        // Only one setup can be pending, and a new call replaces the old one. A mark already below
        // the spot count is never reached and never fires.
        after = index;
        tail = setup;
        // As in [#slotAt], `tail` is cleared first so a setup that registers another [#later]
        // keeps it.
        if (index == spots.size()) {
            tail = null;
            setup.run();
        }
        return this;
    }

    /// A progress arc in the panel color. See [#ring(int, int, int, int, int, int, int, String, Theme)].
    public Panel ring(int cx, int cy, int radius, int from, int to, int value, int limit, String label) {
        rings.add(new Ring(cx, cy, radius, from, to, value, limit, label, null));
        return this;
    }

    /// A progress arc measuring `value / limit` over `from` to `to`. `theme` overrides the panel
    /// color for just this arc.
    public Panel ring(int cx, int cy, int radius, int from, int to, int value, int limit, String label, @Nullable Theme theme) {
        rings.add(new Ring(cx, cy, radius, from, to, value, limit, label, theme));
        return this;
    }

    /// A progress bar in the panel color. See [#flow(int, int, int, int, int, Theme)].
    public Panel flow(int x0, int y0, int x1, int y1, int gate) {
        flows.add(new Flow(x0, y0, x1, y1, gate, null));
        return this;
    }

    /// A progress bar gated by value `gate`. `theme` overrides the panel color for just this bar.
    public Panel flow(int x0, int y0, int x1, int y1, int gate, @Nullable Theme theme) {
        flows.add(new Flow(x0, y0, x1, y1, gate, theme));
        return this;
    }

    /// A pill that stays visible while disabled.
    public Panel button(int id, int x, int y, int width, String label, int gate) {
        presses.add(new Press(id, x, y, width, label, gate, false));
        return this;
    }

    /// A pill that disappears while disabled.
    public Panel buttonWhen(int id, int x, int y, int width, String label, int gate) {
        presses.add(new Press(id, x, y, width, label, gate, true));
        return this;
    }

    /// A two-sided switch: two pills sharing `id` and position, one reading `label` under `gate`,
    /// the other `altLabel` under `altGate`.
    public Panel toggle(int id, int x, int y, int width, String label, String altLabel, int gate, int altGate) {
        // Both pills vanish while disabled, so with opposite gates only one shows at a time. A
        // press with `id` counts while either gate reads at least 1.
        presses.add(new Press(id, x, y, width, label, gate, true));
        presses.add(new Press(id, x, y, width, altLabel, altGate, true));
        return this;
    }

    /// An ungated status shelf row.
    public Panel note(int x, int y, String label, int... values) {
        notes.add(new Note(x, y, label, values, Panel.ALWAYS, 0, Style.TEXT, false));
        return this;
    }

    /// An ungated quiet status shelf row. See [#note(int, int, String, int...)].
    public Panel caption(int x, int y, String label, int... values) {
        notes.add(new Note(x, y, label, values, Panel.ALWAYS, 0, Style.CAPTION, false));
        return this;
    }

    /// A quiet status shelf row that hides until `gate` reads `shown`. See [#note(int, int, String, int...)].
    public Panel captionWhen(int gate, int shown, int x, int y, String label, int... values) {
        notes.add(new Note(x, y, label, values, gate, shown, Style.CAPTION, false));
        return this;
    }

    /// An ungated readout row centered on `x`.
    public Panel readout(int x, int y, String label, int... values) {
        notes.add(new Note(x, y, label, values, Panel.ALWAYS, 0, Style.READOUT, true));
        return this;
    }

    /// An ungated readout row starting at `x`.
    public Panel readoutLeft(int x, int y, String label, int... values) {
        notes.add(new Note(x, y, label, values, Panel.ALWAYS, 0, Style.READOUT, false));
        return this;
    }

    /// A readout row starting at `x` that hides until `gate` reads `shown`.
    public Panel readoutLeftWhen(int gate, int shown, int x, int y, String label, int... values) {
        notes.add(new Note(x, y, label, values, gate, shown, Style.READOUT, false));
        return this;
    }

    /// An ungated status shelf row centered on `x`. See [#note(int, int, String, int...)].
    public Panel centered(int x, int y, String label, int... values) {
        notes.add(new Note(x, y, label, values, Panel.ALWAYS, 0, Style.TEXT, true));
        return this;
    }

    /// A status shelf row centered on `x` that hides until `gate` reads `shown`.
    public Panel centeredWhen(int gate, int shown, int x, int y, String label, int... values) {
        notes.add(new Note(x, y, label, values, gate, shown, Style.TEXT, true));
        return this;
    }

    /// An alert row centered on `x` that hides until `gate` reads `shown`.
    public Panel alertWhen(int gate, int shown, int x, int y, String label, int... values) {
        notes.add(new Note(x, y, label, values, gate, shown, Style.ALERT, true));
        return this;
    }

    /// An alert row starting at `x`. See [#alertWhen(int, int, int, int, String, int...)].
    public Panel alertLeftWhen(int gate, int shown, int x, int y, String label, int... values) {
        notes.add(new Note(x, y, label, values, gate, shown, Style.ALERT, false));
        return this;
    }

    /// A quiet status shelf row that hides until `gate` reads `shown`.
    public Panel noteWhen(int gate, int shown, int x, int y, String label, int... values) {
        // This reads in CAPTION style, the same as [#captionWhen].
        notes.add(new Note(x, y, label, values, gate, shown, Style.CAPTION, false));
        return this;
    }

    public String name() { return key; }
    public Theme theme() { return theme; }
    public int valueCount() { return values; }
    public int badge() { return badge; }
    public @Nullable Portrait portrait() { return portrait; }
    /**
     * Returns the live list, so later builder calls show up in it.
     */
    public List<Spot> spots() { return spots; }

    /// Whether `stack` passes the acceptance test of container slot `index`.
    public boolean accepts(int index, ItemStack stack) {
        // This is a linear scan, and the first spot with a matching index decides. An index with
        // no spot accepts nothing.
        for (Spot spot : spots)
            if (spot.index() == index) return spot.accepts().test(stack);
        return false;
    }

    /// Highest spot index plus one — enough for a [net.minecraft.world.Container] backing store.
    public int slotCount() {
        // Spots indexed 0, 1 and 4 give 5. No spots give 0, because the empty max falls back to
        // -1.
        return spots.stream().mapToInt(Spot::index).max().orElse(-1) + 1;
    }

    public List<Ring> rings() { return rings; }
    public List<Flow> flows() { return flows; }
    public List<Press> presses() { return presses; }
    public List<Note> notes() { return notes; }

    /// Lang keys: the panel's own tree (`gui.unbound.<panel>.*`) and the shared tree
    /// (`gui.unbound.console.*`).
    public String key(String suffix) { return "gui.unbound." + key + "." + suffix; }
    public static String common(String suffix) { return "gui.unbound.console." + suffix; }
}
