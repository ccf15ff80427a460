/*
 * Runs a full-screen item storage terminal on top of a container menu. Each frame,
 * extractRenderState recomputes the layout in virtual pixels and eases the scroll. It then finds
 * the inventory socket and grid row under the pointer, draws the tray, header, search bar, grid
 * and mail panel, and finally tooltips. Grid contents and status numbers are read from
 * ClientStorage, filtered by the typed query. Clicks on the grid are not applied locally; they
 * become StorageActionPayload messages to the server, while clicks on the player's own sockets go
 * through slotClicked. Mouse handlers reuse the origin and scroll stored by the last frame, and
 * tooltips read the pointed socket, row and console flag set while drawing.
 */
package me.welbevik.unbound.client.gui;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.welbevik.unbound.compat.RecipeViewer;
import me.welbevik.unbound.machine.storage.ItemKey;
import me.welbevik.unbound.menu.Panel;
import me.welbevik.unbound.menu.StorageMenu;
import me.welbevik.unbound.network.StorageActionPayload;
import me.welbevik.unbound.network.StoragePayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.InputQuirks;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.anti_ad.mc.ipn.api.IPNIgnore;
import org.jspecify.annotations.Nullable;

import yalter.mousetweaks.api.MouseTweaksIgnore;

/**
 * The storage terminal: a searchable, sortable grid of the network's stock,
 * the player's inventory as round sockets in a tray below it, and a mail panel
 * for ordering stacks to remote stations.
 *
 * Stacks that change count flash briefly; hovering a socket marks it with a
 * flat square, and the selected hotbar slot is underlined with a brush stroke.
 */
@MouseTweaksIgnore // this screen handles its own clicks and drags
@IPNIgnore
public class StorageScreen extends AbstractContainerScreen<StorageMenu> {

    private static final int THEME = Panel.Theme.STATION.color();
    private static final int THEME_DIM = Panel.Theme.STATION.dim();
    private static final int MAIL = Panel.Theme.OXYGEN.color();
    /**
     * Length of the opening animation: elapsed seconds are divided by this before Ui.easeOut, so
     * 0.2 s in gives an input of 0.5 and the input reaches 1 at 0.4 s.
     */
    private static final float OPEN_SECONDS = 0.4F;

    /**
     * The grid shows COLUMNS times ROWS, so 60 cells of CELL px each, spanning 12 * 38 = 456 px
     * wide and 5 * 38 = 190 px tall from (GRID_X, GRID_Y) past the screen origin.
     */
    private static final int COLUMNS = 12;
    private static final int ROWS = 5;
    private static final int CELL = 38;
    private static final int GRID_X = 28;
    private static final int GRID_Y = 84;
    /**
     * Centred across the cell with a (38 - 24) / 2 = 7 px margin and placed 3 px from the top,
     * leaving the bottom of the cell for the count text.
     */
    private static final int ICON = 24; // scaled item in the 38px cell
    // Header row: search, sort and console buttons; the mail panel sits to the
    // right of the grid.
    private static final int SEARCH_X = 28;
    private static final int SEARCH_Y = 50;
    private static final int SEARCH_W = 206;
    private static final int SEARCH_H = 24;
    private static final int SORT_X = 242;
    private static final int SORT_W = 150;
    private static final int CONSOLE_X = 400;
    private static final int CONSOLE_W = 88;
    private static final int MAIL_X = 504;
    private static final int MAIL_Y = 50;
    private static final int MAIL_W = 268;
    private static final int MAIL_H = 224;
    /**
     * Only the first STATION_ROWS stations are drawn or clickable; each row is 22 px apart with a
     * 20 px tall button.
     */
    private static final int STATION_ROW = 22;
    private static final int STATION_ROWS = 6;
    private static final int TRAY_ITEM = 22; // item size in the tray
    /**
     * Cap on the query, checked with String.length in charTyped.
     */
    private static final int LONGEST_QUERY = 32;

    // Whether Cmd takes the place of Ctrl on this platform.
    private static final boolean COMMAND = InputQuirks.REPLACE_CTRL_KEY_WITH_CMD_KEY;

    /** One of the menu's slots, drawn as a round socket. */
    private record Socket(Slot slot, float cx, float cy, float radius) {
        /**
         * A box test rather than a circle, with the vertical half-extent cut to 90%: a radius-16
         * socket accepts 32 px across and 28.8 px down, which stays inside the 36 px column and 34
         * px row spacing.
         */
        boolean holds(float mouseX, float mouseY) {
            return Math.abs(mouseX - this.cx) <= this.radius && Math.abs(mouseY - this.cy) <= this.radius * 0.9F;
        }
    }

    /**
     * Start time of the opening animation; every eased "open" value is measured from it.
     */
    private final long openedAt;
    /**
     * Rebuilt every frame by layout in the same order as menu.slots, so index 27 onward is taken
     * as the hotbar by drawTray.
     */
    private final List<Socket> sockets = new ArrayList<>();
    // Counts seen last frame, per stack, to detect changes: what changed glows.
    private final Map<ItemKey, Long> seen = new HashMap<>();
    // Recent changes per stack (when, direction), with which it briefly shines.
    private final Map<ItemKey, long[]> flashes = new HashMap<>();
    /**
     * Never added as a widget here; only its focus flag is changed, always in step with typing via
     * typing(boolean).
     */
    private final EditBox focusProxy;

    /**
     * Filter handed to ClientStorage.rows; each edit also sends scrollTarget back to the top.
     */
    private String query = "";
    /**
     * Starts true, together with the proxy focused in the constructor, so the screen opens ready
     * for typing.
     */
    private boolean typing = true;
    /**
     * Both are measured in grid rows; scroll chases scrollTarget and is rounded wherever a whole
     * first row is needed.
     */
    private float scroll;
    private float scrollTarget;
    /**
     * Index into ClientStorage.stations(), clamped before each use because the list can shrink
     * between frames.
     */
    private int station;
    /**
     * Set while drawing each frame and read by tooltips, so it describes the pointer as of the
     * last frame.
     */
    private @Nullable Socket pointed;
    private boolean consoleHovered;
    private ClientStorage.@Nullable Row pointedRow;
    /**
     * Message under the mail panel, shown for 2600 ms after noticeAt.
     */
    private @Nullable Component notice;
    private long noticeAt;
    /**
     * Zero until the first frame, which makes the first dt zero instead of the whole time since
     * the epoch.
     */
    private long lastFrame;
    /**
     * Top-left of the 800 x 450 image in virtual px, set by layout and reused by the click
     * handlers.
     */
    private int originX;
    private int originY;

    public StorageScreen(final StorageMenu menu, final Inventory playerInventory, final Component title) {
        super(menu, playerInventory, title, 800, 450);
        this.openedAt = Util.getMillis();
        // Container id is handed over before anything draws; rows, info and stations are all read
        // from ClientStorage afterwards.
        ClientStorage.open(menu.containerId);
        // Hidden, never-drawn EditBox whose focus follows the typing state.
        this.focusProxy = new EditBox(Minecraft.getInstance().font, 0, 0, 0, 0, Component.empty());
        this.focusProxy.setFocused(true);
    }

    /**
     * Keeps the typing flag and the proxy's focus together; every change after construction goes
     * through here.
     */
    private void typing(boolean on) {
        this.typing = on;
        this.focusProxy.setFocused(on);
    }

    /**
     * The hovered grid stack and its cell, in screen pixels.
     * Null when storage is offline or no stack is under the pointer.
     */
    public record Hovered(ItemStack stack, int x, int y, int width, int height) {}

    /**
     * Takes raw screen coordinates, maps them to virtual ones with Ui.view, and reuses rowAt for
     * the bounds and row lookup. Once a row is found, the cell is rebuilt from the same integer
     * division and scaled back out. For example, a pointer 100 px right of the grid edge gives
     * column 100 / 38 = 2, so the cell starts at originX + 28 + 76 before scaling.
     */
    public @Nullable Hovered hoveredAt(final double screenX, final double screenY) {
        if (!this.online()) {
            return null;
        }
        final Ui.View view = Ui.view(screenX, screenY);
        final ClientStorage.Row row = this.rowAt(ClientStorage.rows(this.query), view.mouseX(), view.mouseY());
        if (row == null) {
            return null;
        }
        // Rebuild the cell under the pointer in virtual space, then scale it out.
        final int column = (view.mouseX() - this.originX - GRID_X) / CELL;
        final int visibleRow = (view.mouseY() - this.originY - GRID_Y) / CELL;
        final float scale = view.scale();
        return new Hovered(
                row.stack(),
                Math.round((this.originX + GRID_X + column * CELL) * scale),
                Math.round((this.originY + GRID_Y + visibleRow * CELL) * scale),
                Math.round(CELL * scale),
                Math.round(CELL * scale));
    }

    /**
     * Prefixes every key with the screen's translation namespace, so "sort.x" becomes
     * "gui.unbound.storage.sort.x".
     */
    private static MutableComponent text(final String key, final Object... args) {
        return Component.translatable("gui.unbound.storage." + key, args);
    }

    /**
     * Every drawing path that reads other info values checks this first.
     */
    private boolean online() {
        return ClientStorage.info(0) > 0L;
    }

    /**
     * Layout in virtual px: centers the screen and places the sockets of the
     * player's inventory (three rows, then the hotbar) in the tray.
     */
    private void layout(final Ui.View view) {
        // Centres the image, then places slot index i at column i % 9 and row i / 9, 36 px apart
        // starting 256 px in. Rows 0 to 2 sit at y 320, 354 and 388; any row of 3 or more goes to
        // y 430 with radius 17. For example, index 30 lands at x originX + 364, y originY + 430.
        this.originX = (view.width() - this.imageWidth) / 2;
        this.originY = (view.height() - this.imageHeight) / 2;
        this.sockets.clear();
        for (int index = 0; index < this.menu.slots.size(); index++) {
            final int column = index % 9;
            final int row = index / 9;
            final boolean hot = row >= 3; // hotbar row -> the lower tray
            final float gx = this.originX + 256 + column * 36;
            final float gy = this.originY + (hot ? 430.0F : 320 + row * 34);
            this.sockets.add(new Socket(this.menu.slots.get(index), gx, gy, hot ? 17.0F : 16.0F));
        }
    }

    /**
     * Ceiling division of entries into rows, minus the five visible ones. 61 entries need 6 rows,
     * giving 1; 60 entries give 0, and so does an empty list.
     */
    private int maxScroll(final int entryCount) {
        return Math.max(0, (entryCount + COLUMNS - 1) / COLUMNS - ROWS);
    }

    /**
     * Rounds scroll exactly as drawGrid does, so the hit row matches the drawn tile. With scroll
     * 1.6, localY 40 and localX 80, the entry is (2 + 1) * 12 + 2 = 38, which gives null if the
     * list is shorter.
     */
    private ClientStorage.@Nullable Row rowAt(final List<ClientStorage.Row> rows, final float mouseX, final float mouseY) {
        final float localX = mouseX - this.originX - GRID_X;
        final float localY = mouseY - this.originY - GRID_Y;
        if (localX < 0 || localY < 0 || localX >= COLUMNS * CELL || localY >= ROWS * CELL) {
            return null;
        }
        final int entry = (Math.round(this.scroll) + (int) (localY / CELL)) * COLUMNS + (int) (localX / CELL);
        return entry >= 0 && entry < rows.size() ? rows.get(entry) : null;
    }

    /**
     * Same bounds as rowAt but with no row lookup, so an empty cell still counts as a grid click
     * when putting away a carried stack.
     */
    private boolean inGrid(final float mouseX, final float mouseY) {
        final float localX = mouseX - this.originX - GRID_X;
        final float localY = mouseY - this.originY - GRID_Y;
        return localX >= 0 && localY >= 0 && localX < COLUMNS * CELL && localY < ROWS * CELL;
    }

    /**
     * Half-open rectangle: the right and bottom edges are outside.
     */
    private static boolean inside(final float mouseX, final float mouseY, final int x, final int y, final int width, final int height) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /**
     * Left empty; the blurred, darkened backdrop is drawn at the start of extractRenderState
     * instead, where the open fade is known.
     */
    @Override
    public void extractBackground(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {}

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        final long now = Util.getMillis();
        // Frame time capped at 0.1 s, so a stall cannot swing the scroll by more than one easing
        // step's worth.
        final float dt = this.lastFrame == 0L ? 0.0F : Math.min(0.1F, (now - this.lastFrame) / 1000.0F);
        this.lastFrame = now;
        final float open = Ui.easeOut((now - this.openedAt) / 1000.0F / OPEN_SECONDS);

        // Blur and darken the world behind the terminal.
        this.extractBlurredBackground(graphics);
        // Darkening fades in with the opening, up to 78% alpha.
        graphics.fill(0, 0, this.width, this.height, Ui.alpha(0xFF02030A, 0.78F * open));

        final Ui.View view = Ui.begin(graphics, mouseX, mouseY);
        this.layout(view);
        final List<ClientStorage.Row> rows = ClientStorage.rows(this.query);

        // Scroll with inertia toward the target.
        this.scrollTarget = Mth.clamp(this.scrollTarget, 0.0F, this.maxScroll(rows.size()));
        // Closes a fraction min(1, dt * 18) of the remaining gap each frame. At 60 fps, dt of
        // about 0.0167 closes about 30%; any dt of 0.056 s or more jumps straight to the target.
        this.scroll += (this.scrollTarget - this.scroll) * Math.min(1.0F, dt * 18.0F);
        if (Math.abs(this.scrollTarget - this.scroll) < 0.01F) {
            this.scroll = this.scrollTarget;
        }

        // Socket under the pointer.
        this.pointed = null;
        // If several sockets accept the point, the last one in slot order wins.
        for (final Socket socket : this.sockets) {
            if (socket.holds(view.mouseX(), view.mouseY())) {
                this.pointed = socket;
            }
        }
        // Sets the inherited hoveredSlot field so base-class code that reads it sees the socket
        // under the pointer.
        this.hoveredSlot = this.pointed == null ? null : this.pointed.slot();
        this.pointedRow = this.online() ? this.rowAt(rows, view.mouseX(), view.mouseY()) : null;

        // Yield the keyboard while a recipe viewer's search field is active.
        if (this.typing && RecipeViewer.searching()) {
            this.typing(false);
        }

        // Draw order sets the stacking: tray, header, then search and grid, then mail, each group
        // above the one before it.
        this.drawTray(graphics, view);
        this.drawHeader(graphics, view, open);
        Ui.layer(graphics);
        this.drawSearch(graphics, view, now, rows.size());
        this.drawGrid(graphics, view, rows, now, open);
        Ui.layer(graphics);
        this.drawMail(graphics, view, now);
        Ui.end(graphics);
        // Drawn after Ui.end with the raw mouse coordinates, not the virtual ones used above.
        this.extractCarriedItem(graphics, mouseX, mouseY);
        this.tooltips(graphics, mouseX, mouseY);
    }

    /**
     * The title underline grows to its full width plus 40 px as open reaches 1. The usage meter
     * fills by used / total, clamped to 0 to 1, and scaled by open. A total of zero or less shows
     * an empty meter instead of dividing. For example, 950 of 1000 gives 0.95, a 190 px fill at
     * full open, in red.
     */
    private void drawHeader(final GuiGraphicsExtractor graphics, final Ui.View view, final float open) {
        final int left = this.originX + GRID_X;
        final int base = this.originY + 16;
        Ui.text(graphics, this.title, left, base, Ui.alpha(THEME, open), 2);
        // Underline that grows as the screen opens.
        final int width = Ui.width(this.title, 2);
        try (ConsoleArt.Brush brush = new ConsoleArt.Brush(graphics, view)) {
            brush.line(left, base + 22, left + (width + 40) * open, base + 22, 2.0F, THEME);
        }

        if (!this.online()) {
            return;
        }
        final long used = ClientStorage.info(1);
        final long total = ClientStorage.info(2);
        final MutableComponent summary = text("summary",
                count(used), count(total), ClientStorage.info(3), ClientStorage.info(4),
                ClientStorage.info(5), ClientStorage.info(6));
        final int right = this.originX + this.imageWidth - GRID_X;
        Ui.textRight(graphics, summary, right, this.originY + 18, Ui.alpha(Ui.TEXT_DIM, open), 1);
        // Fill meter, in red above 90%.
        final int meterWidth = 200;
        final float ratio = total <= 0 ? 0.0F : Mth.clamp(used / (float) total, 0.0F, 1.0F);
        graphics.fill(right - meterWidth, this.originY + 34, right, this.originY + 38, Ui.alpha(THEME_DIM, 0.6F * open));
        graphics.fill(right - meterWidth, this.originY + 34, right - meterWidth + Math.round(meterWidth * ratio * open),
                this.originY + 38, ratio > 0.9F ? Ui.RED : THEME);

    }

    /**
     * The caret blinks on a 900 ms cycle: it shows while now / 450 is even. When the query is
     * empty during typing, the hint is drawn 6 px further right so it sits past the caret.
     * consoleHovered is set here and read later by tooltips.
     */
    private void drawSearch(final GuiGraphicsExtractor graphics, final Ui.View view, final long now, final int rowCount) {
        final int x = this.originX + SEARCH_X;
        final int y = this.originY + SEARCH_Y;
        final boolean hovered = inside(view.mouseX(), view.mouseY(), x, y, SEARCH_W, SEARCH_H);
        final int border = this.typing ? THEME : hovered ? Ui.mix(THEME_DIM, THEME, 0.5F) : THEME_DIM;
        ConsoleArt.button(graphics, x, y, SEARCH_W, SEARCH_H, this.typing ? 0xF0101630 : 0xF00A0D1C, border);
        if (this.query.isEmpty() && !this.typing) {
            Ui.text(graphics, text("search"), x + 10, y + 8, Ui.TEXT_FAINT, 1);
        } else {
            final MutableComponent shown = Component.literal(this.query);
            Ui.text(graphics, shown, x + 10, y + 8, Ui.TEXT, 1);
            if (this.typing && (now / 450L) % 2 == 0) {
                final int caret = x + 10 + Ui.width(shown, 1) + 1;
                graphics.fill(caret, y + 6, caret + 1, y + 17, THEME);
            }
            if (this.query.isEmpty()) { // typing with a hint
                Ui.text(graphics, text("search"), x + 16, y + 8, Ui.TEXT_FAINT, 1);
            }
        }
        // Match count on the right while filtering.
        if (!this.query.isEmpty()) {
            // Shows the filtered count against ClientStorage.size() only while a query is present.
            Ui.textRight(graphics, text("found", rowCount, ClientStorage.size()), x + SEARCH_W - 10, y + 8, Ui.TEXT_DIM, 1);
        }

        // Sort and console buttons.
        final int sortX = this.originX + SORT_X;
        final boolean sortHover = inside(view.mouseX(), view.mouseY(), sortX, y - 1, SORT_W, SEARCH_H + 2);
        final int sortColor = sortHover ? Ui.mix(THEME, 0xFFFFFFFF, 0.5F) : THEME;
        ConsoleArt.button(graphics, sortX, y - 1, SORT_W, SEARCH_H + 2,
                sortHover ? Ui.mix(0xFF0A0D1C, sortColor, 0.3F) : 0xF00A0D1C, sortColor);
        // The label key comes from the current order's enum name in lower case, so a constant FOO
        // reads "sort.foo".
        Ui.textCentered(graphics, text("sort." + ClientStorage.order().name().toLowerCase(Locale.ROOT)),
                sortX + SORT_W / 2, y - 1 + 9, sortHover ? 0xFFFFFFFF : Ui.TEXT, 1);

        final int consoleX = this.originX + CONSOLE_X;
        this.consoleHovered = inside(view.mouseX(), view.mouseY(), consoleX, y - 1, CONSOLE_W, SEARCH_H + 2);
        final int consoleColor = this.consoleHovered ? Ui.mix(Panel.Theme.ENERGY.color(), 0xFFFFFFFF, 0.5F) : Panel.Theme.ENERGY.color();
        ConsoleArt.button(graphics, consoleX, y - 1, CONSOLE_W, SEARCH_H + 2,
                this.consoleHovered ? Ui.mix(0xFF0A0D1C, consoleColor, 0.3F) : 0xF00A0D1C, consoleColor);
        Ui.textCentered(graphics, text("console"), consoleX + CONSOLE_W / 2, y - 1 + 9,
                this.consoleHovered ? 0xFFFFFFFF : Ui.TEXT, 1);
    }

    /**
     * The backdrop is 22 px wider than the cells to make room for the scrollbar at left + width +
     * 6. The offline and no_cells cases return before any tile is drawn. An empty list shows a
     * message and then falls through; the loops do nothing and maxScroll is 0, so no scrollbar
     * appears.
     */
    private void drawGrid(final GuiGraphicsExtractor graphics, final Ui.View view, final List<ClientStorage.Row> rows, final long now, final float open) {
        final int left = this.originX + GRID_X;
        final int top = this.originY + GRID_Y;
        final int width = COLUMNS * CELL;
        final int height = ROWS * CELL;
        // Grid backdrop, with room for the scrollbar.
        ConsoleArt.glass(graphics, left - 6, top - 6, width + 22, height + 12, THEME_DIM);

        if (!this.online()) {
            Ui.textCentered(graphics, text("offline"), left + width / 2, top + height / 2 - 14, Ui.RED, 2);
            Ui.textCentered(graphics, text("offline_hint"), left + width / 2, top + height / 2 + 12, Ui.TEXT_DIM, 1);
            return;
        }
        if (ClientStorage.info(5) <= 0) {
            Ui.textCentered(graphics, text("no_cells"), left + width / 2, top + height / 2 - 14, THEME, 2);
            Ui.textCentered(graphics, text("no_cells_hint"), left + width / 2, top + height / 2 + 12, Ui.TEXT_DIM, 1);
            return;
        }
        if (rows.isEmpty()) {
            Ui.textCentered(graphics, text(this.query.isEmpty() ? "empty" : "nothing"), left + width / 2, top + height / 2 - 4, Ui.TEXT_DIM, 1);
        }

        // Same rounding as rowAt, so the drawn first row matches hit testing.
        final int firstIndex = Math.round(this.scroll) * COLUMNS;
        // Record count changes since last frame; changed stacks flash briefly
        // (fading over half a second).
        for (int row = firstIndex; row < Math.min(rows.size(), firstIndex + ROWS * COLUMNS); row++) {
            final ClientStorage.Row data = rows.get(row);
            final ItemKey key = ItemKey.of(data.stack());
            final Long seenBefore = this.seen.put(key, data.count());
            if (seenBefore != null && seenBefore != data.count()) {
                // Stores the time and +1 for a rise or -1 for a fall; a newer change replaces the
                // older one and restarts the fade.
                this.flashes.put(key, new long[]{now, data.count() > seenBefore ? 1L : -1L});
            }
        }
        // The tiles, growing in as the screen opens, from the top-left corner
        // diagonally outward.
        for (int row = firstIndex; row < Math.min(rows.size(), firstIndex + ROWS * COLUMNS); row++) {
            final ClientStorage.Row data = rows.get(row);
            final int cellIndex = row - firstIndex;
            final int cellX = left + cellIndex % COLUMNS * CELL;
            final int cellY = top + cellIndex / COLUMNS * CELL;
            // Each step along the diagonal delays a tile by 0.03 of open. The top-left tile is
            // full size once open reaches 0.625; the bottom-right tile, 11 + 4 = 15 steps out,
            // needs open of about 0.906. At open 0.5, cell 13 (column 1, row 1) gets 0.8 - 0.06 =
            // 0.74.
            final float appear = Mth.clamp(open * 1.6F - (cellIndex % COLUMNS + cellIndex / COLUMNS) * 0.03F, 0.0F, 1.0F);
            // Tile radius grows from 80% to 100% of 17 px, so from 13.6 to 17.
            final float r = 17.0F * (0.8F + 0.2F * appear);
            int tint = 0x66101630;
            final long[] flash = this.flashes.get(ItemKey.of(data.stack()));
            if (flash != null) {
                // Age runs from 1 at the change down to 0 after 500 ms. The tint mixes up to 70%
                // toward one colour for rises and another for falls.
                final float age = 1.0F - (now - flash[0]) / 500.0F;
                if (age > 0) {
                    tint = Ui.mix(tint, flash[1] > 0 ? 0xCC48E090 : 0xCCF0B048, age * 0.7F);
                }
            }
            ConsoleArt.tile(graphics, cellX + CELL / 2.0F, cellY + CELL / 2.0F, r, tint);
            // A reference comparison is enough because pointedRow was picked from this same
            // frame's rows list.
            if (data == this.pointedRow) {
                // Hover highlight over the tile.
                graphics.fill(cellX + 3, cellY + 3, cellX + CELL - 3, cellY + CELL - 3, 0x50FFFFFF);
            }
        }
        // Items on their own layer above the tiles.
        Ui.layer(graphics);
        for (int row = firstIndex; row < Math.min(rows.size(), firstIndex + ROWS * COLUMNS); row++) {
            final ClientStorage.Row data = rows.get(row);
            final int cellIndex = row - firstIndex;
            final int cellX = left + cellIndex % COLUMNS * CELL;
            final int cellY = top + cellIndex / COLUMNS * CELL;
            Ui.item(graphics, data.stack(), cellX + (CELL - ICON) / 2, cellY + 3, ICON);
        }
        Ui.layer(graphics);
        for (int row = firstIndex; row < Math.min(rows.size(), firstIndex + ROWS * COLUMNS); row++) {
            final ClientStorage.Row data = rows.get(row);
            final int cellIndex = row - firstIndex;
            final int cellX = left + cellIndex % COLUMNS * CELL;
            final int cellY = top + cellIndex / COLUMNS * CELL;
            // Counts of 1000 or more are drawn in gold and abbreviated by count().
            Ui.textRight(graphics, Component.literal(count(data.count())), cellX + CELL - 4, cellY + CELL - 11,
                    data.count() >= 1000 ? Ui.GOLD : Ui.TEXT, 1);
        }

        // Scrollbar.
        final int total = this.maxScroll(rows.size());
        if (total > 0) {
            final int barX = left + width + 6;
            final int knob = Math.max(18, height * ROWS / (ROWS + total));
            final int knobY = top + Math.round((height - knob) * this.scroll / total);
            graphics.fill(barX, top, barX + 4, top + height, Ui.alpha(THEME_DIM, 0.5F));
            graphics.fill(barX, knobY, barX + 4, knobY + knob, THEME);
        }
    }

    /**
     * Which body is shown depends on info(8) and the station list. The station index is clamped
     * only in the branch where the list is non-empty; with an empty list, Math.clamp would get a
     * maximum of -1, below the minimum, and throw.
     */
    private void drawMail(final GuiGraphicsExtractor graphics, final Ui.View view, final long now) {
        final int left = this.originX + MAIL_X;
        final int top = this.originY + MAIL_Y;
        // Mail panel, in the OXYGEN flavor.
        ConsoleArt.glass(graphics, left, top - 6, MAIL_W, MAIL_H + 12, Panel.Theme.OXYGEN.dim());
        Ui.text(graphics, text("mail"), left + 12, top + 2, MAIL, 1);

        if (!this.online()) {
            return;
        }
        final List<StoragePayload.Station> stations = ClientStorage.stations();
        if (ClientStorage.info(8) <= 0) {
            Ui.paragraph(graphics, text("mail_none"), left + 12, top + 22, MAIL_W - 24, Ui.TEXT_DIM, 1);
        } else if (stations.isEmpty()) {
            Ui.paragraph(graphics, text("mail_alone"), left + 12, top + 22, MAIL_W - 24, Ui.TEXT_DIM, 1);
        } else {
            this.station = Math.clamp(this.station, 0, stations.size() - 1);
            for (int index = 0; index < Math.min(STATION_ROWS, stations.size()); index++) {
                final StoragePayload.Station station = stations.get(index);
                final int rowY = top + 20 + index * STATION_ROW;
                final boolean chosen = index == this.station;
                final boolean hovered = inside(view.mouseX(), view.mouseY(), left + 8, rowY, MAIL_W - 16, STATION_ROW - 2);
                ConsoleArt.button(graphics, left + 8, rowY, MAIL_W - 16, STATION_ROW - 2,
                        chosen ? 0xF0102838 : hovered ? 0xF00E1626 : 0xC00A0D1C,
                        chosen ? MAIL : hovered ? Ui.mix(Panel.Theme.OXYGEN.dim(), MAIL, 0.5F) : Panel.Theme.OXYGEN.dim());
                Ui.text(graphics, station.name(), left + 18, rowY + 6, chosen ? 0xFFFFFFFF : Ui.TEXT, 1);
                // Each row shows the station's name and its distance, formatted through the
                // "blocks" key.
                Ui.textRight(graphics, text("blocks", station.distance()), left + MAIL_W - 18, rowY + 6, Ui.TEXT_DIM, 1);
            }
            // The hint names Cmd or Ctrl to match the modifier that mouseClicked checks for
            // ordering.
            Ui.paragraph(graphics,
                    text("mail_hint", COMMAND ? "Cmd" : "Ctrl"),
                    left + 12, top + 20 + STATION_ROWS * STATION_ROW + 6, MAIL_W - 24, Ui.TEXT_DIM, 1);
        }
        // A positive info(7) adds a red line near the bottom of the panel, using that value as its
        // argument.
        if (ClientStorage.info(7) > 0) {
            Ui.paragraph(graphics, text("beyond", ClientStorage.info(7)), left + 12, top + MAIL_H - 44, MAIL_W - 24, Ui.RED, 1);
        }
        // Transient notice (ordered, no station), fading out.
        if (this.notice != null && now - this.noticeAt < 2600L) {
            final float fade = Mth.clamp((2600L - (now - this.noticeAt)) / 500.0F, 0.0F, 1.0F);
            Ui.paragraph(graphics, this.notice, left + 12, top + MAIL_H - 20, MAIL_W - 24, Ui.alpha(Ui.GOLD, fade), 1);
        }
    }

    /**
     * The slabs run from originX + 230, 340 px wide, covering socket centres from 256 to 544. The
     * upper slab spans y 300 to 408 around the three inventory rows; the lower spans 412 to 448
     * around the hotbar row at 430.
     */
    private void drawTray(final GuiGraphicsExtractor graphics, final Ui.View view) {
        // Two translucent slabs holding the sockets; the selected hotbar slot underlined.
        final int left = this.originX + 256 - 26;
        final int width = 9 * 36 + 16;
        ConsoleArt.glass(graphics, left, this.originY + 320 - 20, width, 3 * 36, THEME_DIM);
        ConsoleArt.glass(graphics, left, this.originY + 430 - 18, width, 36, THEME_DIM);

        // The selected index is compared with socket index minus 27, which relies on layout
        // putting the hotbar sockets from 27 on.
        final int hotbar = this.minecraft.player.getInventory().getSelectedSlot();
        final float stroke = 2.5F;
        if (this.pointed != null) { // mark the hovered socket
            // Gives a 24 px square around the socket centre.
            final int half = 12; // sockets are 36px apart; the mark stays local
            graphics.fill(Math.round(this.pointed.cx()) - half, Math.round(this.pointed.cy()) - half,
                    Math.round(this.pointed.cx()) + half, Math.round(this.pointed.cy()) + half, 0x80FFFFFF);
        }
        try (ConsoleArt.Brush brush = new ConsoleArt.Brush(graphics, view)) {
            for (int index = 27; index < this.sockets.size(); index++) {
                final Socket socket = this.sockets.get(index);
                if (index - 27 == hotbar) {
                    // For a radius-17 socket the stroke sits 13 px below the centre and runs from
                    // cx - 12 to cx + 12.
                    final float underline = socket.radius() - 1.0F;
                    brush.line(socket.cx() - underline + 4.0F, socket.cy() + underline - 3.0F,
                            socket.cx() + underline - 4.0F, socket.cy() + underline - 3.0F, stroke, THEME);
                }
            }
        }

        // The slots' items, over the slabs.
        for (final Socket socket : this.sockets) {
            final ItemStack stack = socket.slot().getItem();
            if (stack.isEmpty()) {
                continue;
            }
            // Items drawn enlarged in the tray.
            final float scale = 1.375F;
            graphics.pose().pushMatrix();
            graphics.pose().translate(socket.cx() - TRAY_ITEM / 2.0F, socket.cy() - TRAY_ITEM / 2.0F);
            graphics.pose().scale(scale, scale);
            graphics.item(stack, 0, 0);
            // Drawn inside the scaled pose, so the count and bar overlays are enlarged along with
            // the item.
            graphics.itemDecorations(this.font, stack, 0, 0, null);
            graphics.pose().popMatrix();
        }
    }

    /**
     * Compact count text. 999 stays "999" and 1234 becomes "1.2k"; 9999 rounds to "10.0k". From
     * 10,000 it uses integer thousands, so 12345 gives "12k" and 999999 gives "999k". 1,500,000
     * becomes "1.5M". Negative values fall into the first branch unchanged.
     */
    private static String count(final long value) {
        if (value < 1000) {
            return Long.toString(value);
        }
        if (value < 10_000) {
            return String.format(Locale.ROOT, "%.1fk", value / 1000.0);
        }
        if (value < 1_000_000) {
            return value / 1000 + "k";
        }
        return String.format(Locale.ROOT, "%.1fM", value / 1_000_000.0);
    }

    /**
     * Nothing is shown while a stack is carried. The console hint comes first, then a filled
     * socket, then a grid row, whose tooltip gains an extra gold line with the stored count.
     */
    private void tooltips(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        if (!this.menu.getCarried().isEmpty()) {
            return;
        }
        if (this.consoleHovered) {
            graphics.setTooltipForNextFrame(this.font, text("console_hint"), mouseX, mouseY);
        } else if (this.pointed != null && this.pointed.slot().hasItem()) {
            final ItemStack stack = this.pointed.slot().getItem();
            graphics.setTooltipForNextFrame(
                    this.font, this.getTooltipFromContainerItem(stack), stack.getTooltipImage(),
                    mouseX, mouseY, stack.get(DataComponents.TOOLTIP_STYLE), true);
        } else if (this.pointedRow != null) {
            final ItemStack stack = this.pointedRow.stack();
            final List<Component> lines = new ArrayList<>(this.getTooltipFromContainerItem(stack));
            lines.add(text("held", this.pointedRow.count()).withStyle(ChatFormatting.GOLD));
            graphics.setTooltipForNextFrame(this.font, lines, stack.getTooltipImage(),
                    mouseX, mouseY, stack.get(DataComponents.TOOLTIP_STYLE), true);
        }
    }

    /**
     * Every request carries the menu's container id; BlockPos.ZERO is passed where no station
     * applies.
     */
    private void send(final int action, final ItemStack template, final int amount, final BlockPos pos) {
        Services.NETWORK.sendToServer(new StorageActionPayload(this.menu.containerId, action, template, amount, pos));
    }

    /**
     * Targets are tested in a fixed order: search box, sort button, console button, station rows,
     * grid, sockets, then outside the image. Each returns at its first hit. The method always
     * returns true, so the base class's click handling never runs.
     */
    @Override
    public boolean mouseClicked(final MouseButtonEvent click, final boolean doubled) {
        final Ui.View view = Ui.view(click.x(), click.y());
        final float mouseX = view.mouseX();
        final float mouseY = view.mouseY();
        final int button = click.button();
        final boolean right = button == 3; // right mouse button
        final boolean shift = click.hasShiftDown() || this.minecraft.hasShiftDown();
        // Ctrl counts through the event's quirk-aware check. On Cmd platforms the two Cmd keys are
        // polled directly; elsewhere the client's Ctrl state is used.
        final boolean modified = click.hasControlDownWithQuirk()
                || (COMMAND
                        ? InputConstants.isKeyDown(227) || InputConstants.isKeyDown(231) // left / right Cmd
                        : this.minecraft.hasControlDown());

        // Click buttons.
        if (inside(mouseX, mouseY, this.originX + SEARCH_X, this.originY + SEARCH_Y, SEARCH_W, SEARCH_H)) {
            this.typing(true);
            // A right click on the box also clears the query.
            if (right) {
                this.query = "";
            }
            return true;
        }
        if (inside(mouseX, mouseY, this.originX + SORT_X, this.originY + SEARCH_Y - 1, SORT_W, SEARCH_H + 2)) {
            final ClientStorage.Order[] orders = ClientStorage.Order.values();
            // Moves to the next order and wraps to the first after the last, then jumps back to
            // the top because the row order changes.
            ClientStorage.order(orders[(ClientStorage.order().ordinal() + 1) % orders.length]);
            this.scrollTarget = 0;
            Ui.play(SoundEvents.UI_BUTTON_CLICK.value(), 1.0F, 0.6F);
            return true;
        }
        if (inside(mouseX, mouseY, this.originX + CONSOLE_X, this.originY + SEARCH_Y - 1, CONSOLE_W, SEARCH_H + 2)) {
            // The console request is sent only with an empty cursor, but the click is consumed
            // either way.
            if (this.menu.getCarried().isEmpty()) {
                Ui.play(SoundEvents.UI_BUTTON_CLICK.value(), 1.0F, 0.6F);
                this.send(4, ItemStack.EMPTY, 0, BlockPos.ZERO); // open the console
            }
            return true;
        }
        final List<StoragePayload.Station> stations = ClientStorage.stations();
        for (int index = 0; index < Math.min(STATION_ROWS, stations.size()); index++) {
            if (inside(mouseX, mouseY, this.originX + MAIL_X + 8, this.originY + MAIL_Y + 20 + index * STATION_ROW, MAIL_W - 16, STATION_ROW - 2)) {
                // Chooses the station that later Ctrl/Cmd orders go to.
                this.station = index;
                Ui.play(SoundEvents.UI_BUTTON_CLICK.value(), 1.3F, 0.5F);
                return true;
            }
        }

        // Grid.
        if (this.online() && this.inGrid(mouseX, mouseY)) {
            if (!this.menu.getCarried().isEmpty()) {
                // Put the carried stack into storage.
                this.send(2, ItemStack.EMPTY, right ? 1 : 0, BlockPos.ZERO);
                Ui.play(ModSounds.of("act.storage.put"), 1.2F, 0.6F);
            } else {
                final ClientStorage.Row row = this.rowAt(ClientStorage.rows(this.query), mouseX, mouseY);
                if (row != null) {
                    // Never more than one stack: 40 stored of a 64-stack item gives 40, and 500
                    // stored gives 64.
                    final int maxStack = (int) Math.min(row.count(), row.stack().getMaxStackSize());
                    if (modified) {
                        // Order a stack to the selected remote station.
                        if (stations.isEmpty() || ClientStorage.info(8) <= 0) {
                            this.notice = text("no_station");
                            this.noticeAt = Util.getMillis();
                        } else {
                            // Clamped again because the list may have shrunk since the mail panel
                            // last drew.
                            final StoragePayload.Station station = stations.get(Math.clamp(this.station, 0, stations.size() - 1));
                            this.send(3, row.stack(), maxStack, station.pos());
                            this.notice = text("ordered", maxStack, row.stack().getHoverName(), station.name());
                            this.noticeAt = Util.getMillis();
                            Ui.play(ModSounds.of("act.storage.order"), 1.5F, 0.6F);
                        }
                    } else if (shift) {
                        this.send(1, row.stack(), maxStack, BlockPos.ZERO);
                        Ui.play(SoundEvents.ITEM_PICKUP, 1.4F, 0.4F);
                    } else {
                        // A right click asks for half, rounded up: 64 gives 32, 5 gives 3, 1 gives
                        // 1.
                        this.send(0, row.stack(), right ? (maxStack + 1) / 2 : maxStack, BlockPos.ZERO);
                        Ui.play(SoundEvents.ITEM_PICKUP, 1.0F, 0.4F);
                    }
                }
            }
            return true;
        }

        // The player's own slots.
        for (final Socket socket : this.sockets) {
            if (socket.holds(mouseX, mouseY)) {
                // Goes through the normal container click with button 1 or 0, and quick-move when
                // Shift is held.
                this.slotClicked(socket.slot(), socket.slot().index, right ? 1 : 0,
                        shift ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP);
                return true;
            }
        }

        // Outside: throw out what is carried.
        if (!this.menu.getCarried().isEmpty() && !inside(mouseX, mouseY, this.originX, this.originY, this.imageWidth, this.imageHeight)) {
            // Slot id -999 is the container convention for a click outside any slot, which drops
            // the carried stack.
            this.slotClicked(null, -999, right ? 1 : 0, ContainerInput.PICKUP);
        }
        return true;
    }

    /**
     * Consumes the release so the base class's release and drag logic never runs.
     */
    @Override
    public boolean mouseReleased(final MouseButtonEvent click) {
        // No drag handling on this screen.
        return true;
    }

    @Override
    public boolean mouseDragged(final MouseButtonEvent click, final double mouseX, final double mouseY) {
        return true;
    }

    @Override
    public boolean mouseScrolled(final double mouseX, final double mouseY, final double scrollX, final double scrollY) {
        // Moves one row per wheel event whatever the wheel delta, up for positive scrollY. The
        // target is clamped to the current row count.
        this.scrollTarget = Mth.clamp(this.scrollTarget - (float) Math.signum(scrollY), 0.0F,
                this.maxScroll(ClientStorage.rows(this.query).size()));
        return true;
    }

    @Override
    public boolean charTyped(final CharacterEvent input) {
        // While typing, every character is consumed, even once the query is full; codepoints below
        // 32 are not appended.
        if (this.typing) {
            if (this.query.length() < LONGEST_QUERY && input.codepoint() >= 32) {
                this.query += input.codepointAsString();
                this.scrollTarget = 0;
            }
            return true;
        }
        // The slash only switches to typing and is not added to the query.
        if (input.codepoint() == '/') { // '/' focuses the search
            this.typing(true);
            return true;
        }
        return super.charTyped(input);
    }

    @Override
    public boolean keyPressed(final KeyEvent input) {
        final int key = input.key();
        if (key == 41) { // escape
            // The first Escape clears a non-empty query and keeps the screen open; the next one
            // goes to the base class.
            if (!this.query.isEmpty()) {
                this.query = "";
                this.scrollTarget = 0;
                return true;
            }
            return super.keyPressed(input); // closes the interface
        }
        if (this.typing) {
            switch (key) {
                case 42 -> { // backspace
                    if (!this.query.isEmpty()) {
                        // Removes one whole code point, so a surrogate pair goes in one press;
                        // with Ctrl held the whole query is cleared.
                        this.query = input.hasControlDown() ? "" : this.query.substring(0, this.query.offsetByCodePoints(this.query.length(), -1));
                        this.scrollTarget = 0;
                    }
                }
                case 40, 43, 88 -> this.typing(false); // enter, tab, keypad enter
                // Page keys move the target by five rows; the next frame clamps it into range.
                case 75 -> this.scrollTarget -= 5; // page up
                case 78 -> this.scrollTarget += 5; // page down
                default -> {}
            }
            return true; // while writing, all keys belong to the query
        }
        // Outside typing, Ctrl+F or Tab starts typing again.
        if ((key == 9 && input.hasControlDown()) || key == 43) { // Ctrl+F or tab
            this.typing(true);
            return true;
        }
        if (key == 75 || key == 78) {
            this.scrollTarget += key == 75 ? -5 : 5;
            return true;
        }
        return super.keyPressed(input);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the terminal is open.
        return false;
    }
}
