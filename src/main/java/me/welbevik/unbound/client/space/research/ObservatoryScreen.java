/*
 * Renders a client-side research console for one observatory from an ObservatoryPayload snapshot,
 * and turns clicks into ObservatoryActionPayload messages to the server. Each frame,
 * extractRenderState lays out three rectangles: the catalog list, the detail panel and the queue
 * strip. drawList, drawDetail and drawQueue then draw into them and record hit boxes, which
 * mouseClicked reads afterwards, so clicks always test against the layout of the last rendered
 * frame. Remaining times count down locally from the moment the payload arrived. When the running
 * project reaches zero, the screen asks the server for a fresh payload, and receive swaps it in
 * place. Selection, scroll positions, the hold-to-cancel state and the finish flashes live in
 * fields shared by these methods.
 */
package me.welbevik.unbound.client.space.research;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.gui.Clip;
import me.welbevik.unbound.client.gui.ConsoleArt;
import me.welbevik.unbound.client.gui.Starfield;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.network.ObservatoryActionPayload;
import me.welbevik.unbound.network.ObservatoryPayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.research.Research;
import me.welbevik.unbound.space.research.ResearchCatalog;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The observatory research screen: the project catalog on the left, the
 * selected project's details on the right and the running queue below them.
 */
public class ObservatoryScreen extends Screen {

    /**
     * Prefix for every translation key built by text(); text("title") becomes this prefix followed
     * by "title".
     */
    private static final String KEY = "research.unbound.screen.";
    // length of the opening fade, in seconds.
    private static final float OPEN_SECONDS = 0.45F;

    // row metrics, tightened when the catalog is long.
    private int row = 24;
    /**
     * head is the height given to each road heading and roadGap the space after each road; like
     * row, both are rewritten every frame before drawList reads them.
     */
    private int head = 16;
    private int roadGap = 6;

    /**
     * How long, in milliseconds, the cancel button must be held before the running project is
     * cancelled.
     */
    private static final long HOLD_MS = 900L;

    /**
     * Replaced wholesale by receive; every method reads the current snapshot, so only finishedAt
     * and the selection carry over a refresh.
     */
    private ObservatoryPayload payload;
    /**
     * Reference point for left(): the remaining times in the payload are taken as of this moment.
     */
    private long receivedAt = Util.getMillis();
    /**
     * Start of the intro animation; seconds elapsed from here drive the fade, the staggered rows
     * and every time-based wobble.
     */
    private final long openedAt = Util.getMillis();
    private final Starfield stars = new Starfield(0x113C, 1000F, 600F, 6F, 2);

    /**
     * Id of the project shown in the detail panel; if it names an id missing from the payload,
     * drawDetail draws nothing.
     */
    private @Nullable String selected;
    /**
     * Lets the short slide-in of the detail panel replay each time the selection changes.
     */
    private long selectedAt = Util.getMillis();
    /**
     * Each scroll pair is a displayed value and a target; wheel events move the target and each
     * frame eases the displayed value toward it.
     */
    private float listScroll;
    private float listScrollTarget;
    private float detailScroll;
    private float detailScrollTarget;
    /**
     * Total content heights from the last frame, in pixels, used to clamp the scroll targets.
     */
    private int listHeight;
    private int detailHeight;

    /**
     * Rectangles stored as {x, y, width, height}, written by set() during rendering and tested by
     * inside() in the mouse handlers.
     */
    private final int[] list = new int[4];
    private final int[] detail = new int[4];
    private final int[] button = new int[4];
    /**
     * Action the detail button sends (0 start or enqueue, 1 cancel), or -1 when no button was
     * drawn this frame, which disables the button click path.
     */
    private int buttonAction = -1;
    /**
     * Parallel lists rebuilt every frame: rows.get(i) is the hit box of the visible row whose
     * project id is rowIds.get(i).
     */
    private final List<int[]> rows = new ArrayList<>();
    private final List<String> rowIds = new ArrayList<>();

    /**
     * Time a queued or running project was seen to turn DONE, used for the row flash and the
     * finished message; entries are never removed, so this covers the whole life of the screen.
     */
    private final Map<String, Long> finishedAt = new HashMap<>();
    /**
     * Time of the last refresh request, used to throttle them to one per two seconds.
     */
    private long refreshAsked;
    /**
     * True from a press on the running project's cancel button until the mouse is released or the
     * hold completes.
     */
    private boolean holding;
    private long holdStart;

    public ObservatoryScreen(ObservatoryPayload payload) {
        super(Component.translatable(KEY + "title"));
        this.payload = payload;
        // The running project (place 0) wins; the loop does not break, so with several such
        // entries the last one is kept.
        for (var entry : payload.entries()) if (entry.place() == 0) this.selected = entry.id();
        if (this.selected == null) {
            // Fallbacks in order: the first READY project, then the first MISSING one, then
            // whatever comes first, leaving null only for an empty catalog.
            this.selected = this.first(Research.Status.READY);
            if (this.selected == null) this.selected = this.first(Research.Status.MISSING);
            if (this.selected == null && !payload.entries().isEmpty()) this.selected = payload.entries().getFirst().id();
        }
    }

    @Nullable
    private String first(Research.Status status) {
        // Payload statuses are ordinals of Research.Status, so the comparison is by ordinal.
        for (var entry : this.payload.entries()) if (entry.status() == status.ordinal()) return entry.id();
        return null;
    }

    /**
     * Accept a fresh catalog. If this observatory's screen is already open it
     * is updated in place, and queued projects that have just finished flash
     * and play a sound; otherwise a new screen is opened.
     */
    public static void receive(ObservatoryPayload payload) {
        var minecraft = Minecraft.getInstance();
        // Only an open screen for the same block position is updated; any other screen, including
        // another observatory's, is replaced.
        if (minecraft.gui.screen() instanceof ObservatoryScreen screen && screen.payload.pos().equals(payload.pos())) {
            for (var entry : payload.entries()) {
                var before = screen.entry(entry.id());
                // Only projects that were queued or running in the old snapshot can flash, so
                // projects already done before the refresh stay quiet.
                if (before == null || before.place() < 0) continue;
                if (entry.status() == Research.Status.DONE.ordinal()) {
                    screen.finishedAt.put(entry.id(), Util.getMillis());
                    Ui.play(ModSounds.of("act.research.done"), 0.9F, 0.8F);
                }
            }
            // receivedAt is reset together with the payload so that left() counts down from the
            // new values.
            screen.payload = payload;
            screen.receivedAt = Util.getMillis();
        } else {
            minecraft.gui.setScreen(new ObservatoryScreen(payload));
        }
    }

    private ObservatoryPayload.@Nullable Entry entry(@Nullable String id) {
        for (var entry : this.payload.entries()) if (entry.id().equals(id)) return entry;
        return null;
    }

    private static Component text(String key, Object... args) {
        return Component.translatable(KEY + key, args);
    }

    /**
     * Limits the opening sounds to the first init; Minecraft calls init again when the window is
     * resized.
     */
    private boolean sounded;

    @Override
    protected void init() {
        if (!sounded) {
            sounded = true;
            Ui.play(ModSounds.of("act.research.open"), 1.3F, 0.4F);
            Ui.play(ModSounds.layer(SoundEvents.SPYGLASS_USE), 0.8F, 0.6F);
        }
    }

    /** Counts the remaining time down from the moment the payload arrived. */
    private long left(ObservatoryPayload.Entry entry) {
        // An entry that had 60000 ms left when received shows 45000 ms fifteen seconds later, and
        // never less than zero.
        return Math.max(0L, entry.left() - (Util.getMillis() - this.receivedAt));
    }

    // ---------- frame

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // one timestamp for every layer of this frame.
        long now = Util.getMillis();
        // intro eases from 0 to 1 over OPEN_SECONDS and scales nearly every alpha and slide below.
        float time = (now - this.openedAt) / 1000F;
        float intro = Ui.easeOut(Mth.clamp(time / OPEN_SECONDS, 0F, 1F));
        graphics.fill(0, 0, this.width, this.height, Ui.alpha(Ui.SPACE, 0.93F * intro));
        Ui.View view = Ui.begin(graphics, mouseX, mouseY);
        this.stars.draw(graphics, 0, 0, view.width(), view.height(), time * 3F, 0F, time * 12F, intro * 0.6F);
        // everything after this draws above the starfield.
        Ui.layer(graphics);
        // eased toward the target so wheel steps don't snap.
        this.listScroll += (this.listScrollTarget - this.listScroll) * 0.3F;
        // Each frame closes 30% of the remaining gap, so movement slows near the target; the
        // targets themselves are clamped later in drawList and drawDetail.
        this.detailScroll += (this.detailScrollTarget - this.detailScroll) * 0.3F;

        int margin = 24;
        // The header returns the y where the panels start, the same top for the list and the
        // detail panel.
        int headerHeight = this.header(graphics, view, margin, time, intro, now);
        // The catalog takes about a third of the width but stays between 240 and 330 pixels; a
        // 900-wide view gives 306.
        int leftWidth = Mth.clamp(Math.round(view.width() * 0.34F), 240, 330);
        int queueHeight = 70;
        set(this.list, margin, headerHeight, leftWidth, view.height() - headerHeight - 18);

        // Counts roads that have at least one entry in the payload, which is how many road
        // headings the list will draw.
        int needed = 0;
        for (String road : ResearchCatalog.roads()) {
            for (var entry : this.payload.entries()) {
                var project = ResearchCatalog.get(entry.id());
                if (project != null && project.road().equals(road)) { needed++; break; }
            }
        }
        // tighten the rows when the whole catalog would not fit the list.
        boolean tight = needed * 22 + this.payload.entries().size() * 24 > this.list[3];
        // The estimate uses the untightened sizes (22 per heading, 24 per row): 3 roads and 12
        // entries need 66 + 288 = 354 pixels, so a 340-pixel list switches to rows of 21, headings
        // of 13 and gaps of 3.
        this.row = tight ? 21 : 24;
        this.head = tight ? 13 : 16;
        this.roadGap = tight ? 3 : 6;
        int rightX = margin + leftWidth + 26;
        // The detail panel fills the remaining width to the right and stops above the queue strip
        // plus a 10-pixel gap.
        int rightWidth = view.width() - rightX - margin;
        set(this.detail, rightX, headerHeight, rightWidth, view.height() - headerHeight - 18 - queueHeight - 10);

        this.drawList(graphics, view, time, intro, now);
        // each panel draws on its own layer.
        Ui.layer(graphics);
        this.drawDetail(graphics, view, time, intro, now);
        Ui.layer(graphics);
        this.drawQueue(graphics, view, rightX, view.height() - 18 - queueHeight, rightWidth, queueHeight, time, intro, now);
        Ui.textRight(graphics, text("leave"), view.width() - margin, 20, Ui.alpha(Ui.TEXT_FAINT, intro), 1);

        Ui.end(graphics);

        // Once the running project's time is up, ask the server for a fresh
        // catalog, at most every two seconds.
        for (var entry : this.payload.entries()) {
            // Only the running project (place 0) can trigger the request; refreshAsked is set
            // before sending, so even several due entries send one request per two seconds. Action
            // 2 with an empty id is the refresh.
            if (entry.place() == 0 && left(entry) <= 0L && now - this.refreshAsked > 2000L) {
                this.refreshAsked = now;
                Services.NETWORK.sendToServer(new ObservatoryActionPayload(this.payload.pos(), 2, ""));
            }
        }
    }

    private int header(GuiGraphicsExtractor graphics, Ui.View view, int margin, float time, float intro, long now) {
        // Returns the y below the header; with a margin of 24 this is 24 + 22 + 14 + 18 + 8 = 86,
        // whether or not the seen line is drawn.
        int y = margin;
        // a drawn telescope: an arc over a base line with a post in the middle.
        float cx = margin + 14F;
        float cy = y + 12F;
        Ui.arc(graphics, cx, cy + 4F, 13F, (float) Math.PI, (float) (Math.PI * 2F), 2F, Ui.alpha(Ui.GOLD, intro));
        Ui.line(graphics, cx - 15F, cy + 4F, cx + 15F, cy + 4F, 2F, Ui.alpha(Ui.GOLD, intro));
        // breath moves the dot between 0 and 4 pixels down on a slow sine.
        float breath = 0.5F + 0.5F * Mth.sin(time * 1.3F);
        graphics.fill(Math.round(cx - 2F), Math.round(cy - 9F), Math.round(cx + 2F), Math.round(cy + 4F), Ui.alpha(0xFF0A0D1C, intro));
        Ui.disc(graphics, cx, cy - 4F + breath * 4F, 1.5F, Ui.alpha(0xFFFFFFFF, intro), 1);

        int textX = margin + 38;
        Ui.text(graphics, this.getTitle(), textX, y, Ui.alpha(Ui.GOLD, intro), 2);
        y += 22;

        var station = text("station", Component.translatable("station.unbound." + this.payload.station() + ".name"));
        Ui.text(graphics, station, textX, y, Ui.alpha(Ui.CYAN, intro), 1);
        Ui.text(graphics, Component.literal(" · " + this.payload.owner()), textX + Ui.width(station, 1), y, Ui.alpha(Ui.TEXT_DIM, intro), 1);
        y += 14;

        // the seen count starts out brighter and settles over the first moments.
        if (this.payload.seen() >= 0) {
            // settle falls from 1 at opening to 0 after 1.6 seconds, so the colour starts mixed
            // 60% toward white and ends plain. A negative seen value hides the line, and zero
            // shows the clear message.
            float settle = Mth.clamp(1F - (now - this.openedAt) / 1600F, 0F, 1F);
            var seen = this.payload.seen() > 0 ? text("seen", this.payload.seen()) : text("clear");
            Ui.text(graphics, seen, textX, y,
                    Ui.alpha(Ui.mix(this.payload.seen() > 0 ? Ui.GOLD : Ui.TEXT_FAINT, 0xFFFFFFFF, settle * 0.6F), intro), 1);
        }
        y += 18;
        // the rule closes the header and grows in with the intro.
        Ui.line(graphics, margin, y, margin + (view.width() - margin * 2) * intro, y, 1F, Ui.alpha(Ui.GOLD, 0.3F * intro));
        return y + 8;
    }

    // ---------- catalog

    private void drawList(GuiGraphicsExtractor graphics, Ui.View view, float time, float intro, long now) {
        // Rebuilt from scratch each frame so the hit boxes follow scrolling and layout changes.
        this.rows.clear();
        this.rowIds.clear();
        int left = this.list[0], width = this.list[2];
        // Content is drawn at its scrolled position and cut to the list rectangle by the clip
        // below.
        int y = this.list[1] - Math.round(this.listScroll);
        Clip.push(graphics, this.list[0] - 2, this.list[1], this.list[0] + this.list[2] + 2, this.list[1] + this.list[3]);
        int index = 0;
        // Entries are grouped by road in the catalog's road order, keeping payload order within a
        // road; entries whose project is not in the catalog are skipped.
        for (String road : ResearchCatalog.roads()) {
            boolean heard = false;
            for (var entry : this.payload.entries()) {
                var project = ResearchCatalog.get(entry.id());
                if (project == null || !project.road().equals(road)) continue;
                // The heading is drawn only when a road's first entry is found, so roads without
                // entries get no heading.
                if (!heard) {
                    heard = true;
                    Ui.text(graphics, Component.translatable("research.unbound.road." + road).withStyle(ChatFormatting.BOLD), left + 2, y + 3, Ui.alpha(Ui.TEXT_FAINT, intro), 1);
                    y += this.head;
                }
                // each row answers the reveal on its own beat — they arrive
                // one after another instead of the catalog appearing whole.
                float enter = intro * Mth.clamp((time - 0.12F - index * 0.035F) / 0.25F, 0F, 1F);
                this.drawRow(graphics, view, project, entry, left + Math.round((1F - enter) * 14F), y, width, enter, time, now);
                // The hit box uses the unslid x and the row height minus 2 pixels, the same gap
                // the drawn button leaves.
                var box = new int[]{left, y, width, this.row - 2};
                // Only rows that overlap the visible list are recorded, so rows clipped out of
                // view cannot be clicked.
                if (y + this.row > this.list[1] && y < this.list[1] + this.list[3]) { this.rows.add(box); this.rowIds.add(entry.id()); }
                y += this.row;
                index++;
            }
            // The gap follows every road in the loop, whether or not it had entries.
            y += this.roadGap;
        }
        Clip.pop(graphics);

        // Undoing the scroll offset gives the full content height, independent of scrolling.
        this.listHeight = y + Math.round(this.listScroll) - this.list[1];
        // Keeps the target between 0 and the overflow; 600 pixels of content in a 340-pixel list
        // allows scrolling from 0 to 260.
        this.listScrollTarget = Mth.clamp(this.listScrollTarget, 0F, Math.max(0F, this.listHeight - this.list[3]));
        if (this.listHeight > this.list[3]) {
            // Thumb length is the visible fraction of the track, at least 16 pixels; a 300-pixel
            // list over 600 pixels of content gives a 150-pixel thumb, which sits 75 pixels down
            // at scroll 150.
            float ratio = this.list[3] / (float) this.listHeight;
            float shown = this.listScroll / Math.max(1F, this.listHeight - this.list[3]);
            int thumb = Math.max(16, Math.round(this.list[3] * ratio));
            int thumbY = this.list[1] + Math.round((this.list[3] - thumb) * shown);
            graphics.fill(left + width + 4, this.list[1], left + width + 5, this.list[1] + this.list[3], Ui.alpha(0xFF1A2038, intro));
            graphics.fill(left + width + 3, thumbY, left + width + 6, thumbY + thumb, Ui.alpha(Ui.SLATE, intro));
        }
    }

    private void drawRow(GuiGraphicsExtractor graphics, Ui.View view, ResearchCatalog.Project project, ObservatoryPayload.Entry entry, int x, int y, int width, float intro, float time, long now) {
        // The status ordinal is clamped, so a value outside the enum maps to its first or last
        // constant instead of throwing.
        var status = Research.Status.values()[Mth.clamp(entry.status(), 0, Research.Status.values().length - 1)];
        int colour = 0xFF000000 | project.colour();
        boolean picked = entry.id().equals(this.selected);
        // Hover also requires the pointer to be inside the list vertically, so a row partly cut
        // off by the clip reacts only on its visible part.
        boolean hover = view.hovers(this.list[0], y, this.list[2], this.row - 2) && view.mouseY() >= this.list[1] && view.mouseY() < this.list[1] + this.list[3];

        int half = (this.row - 2) / 2;
        int tint = picked ? Ui.mix(0xF00A0D1C, colour, 0.16F) : (hover ? 0xF0121830 : 0xC00A0D1C);
        int edge = picked ? colour : (hover ? Ui.mix(Ui.SLATE, colour, 0.4F) : 0xFF262E4A);
        ConsoleArt.button(graphics, x, y, width, this.row - 2, Ui.alpha(tint, intro), Ui.alpha(edge, intro));

        var item = project.resultItem();
        boolean missing = status == Research.Status.ABSENT || status == Research.Status.MISSING;
        if (item != null) {
            Ui.item(graphics, new ItemStack(item), x + 4, y + half - 8, 16);
        } else {
            // no result item: a small ring takes its place.
            ConsoleArt.ring(graphics, x + 12F, y + half, 6F, Ui.alpha(Ui.SLATE, intro));
        }
        if (missing) graphics.fill(x + 3, y + 2, x + 21, y + this.row - 4, Ui.alpha(0xFF0A0D1C, 0.55F * intro));
        Ui.text(graphics, Component.translatable(project.text("name")), x + 26, y + half - 4, Ui.alpha(missing ? Ui.TEXT_DIM : Ui.TEXT, intro), 1);

        Component label;
        int labelColour;
        switch (status) {
            // Only ACTIVE shows a time; default covers ABSENT and any status not listed.
            case ACTIVE -> { label = text("left", Research.clock(this.left(entry))); labelColour = colour; }
            case QUEUED -> { label = text("waiting"); labelColour = Ui.TEXT_DIM; }
            case DONE -> { label = text("done"); labelColour = Ui.CYAN; }
            case READY -> { label = text("ready"); labelColour = Ui.GOLD; }
            case MISSING -> { label = text("missing"); labelColour = Ui.TEXT_FAINT; }
            default -> { label = text("absent"); labelColour = 0xFF4A5070; }
        }
        // A READY label pulses between 50% and 100% alpha.
        float pulse = status == Research.Status.READY ? 0.75F + 0.25F * Mth.sin(time * 4F) : 1F;
        Ui.textRight(graphics, label, x + width - 6, y + half - 4, Ui.alpha(labelColour, intro * pulse), 1);

        // progress bar along the bottom edge of the row.
        if (status == Research.Status.ACTIVE) {
            float done = this.progress(project, entry);
            int bar = y + this.row - 5;
            graphics.fill(x + 26, bar, x + width - 6, bar + 1, Ui.alpha(0xFF1A2038, intro));
            // At full progress the fill spans width - 32 pixels, from 26 pixels in to 6 short of
            // the right edge.
            int fillEnd = x + 26 + Math.round((width - 32) * done);
            graphics.fill(x + 26, bar, fillEnd, bar + 1, Ui.alpha(colour, intro));
            // one glint crawls along the fill so a running project never looks stopped.
            int glint = x + 26 + Math.round(((fillEnd - x - 26) * ((time * 0.6F) % 1F)));
            graphics.fill(glint, bar - 1, Math.min(fillEnd, glint + 6), bar + 2, Ui.alpha(0xFFFFFFFF, 0.7F * intro));
        }
        Long doneAt = this.finishedAt.get(entry.id());
        // Fades linearly from 45% alpha to nothing over the 1.5 seconds after the finish was seen.
        if (doneAt != null && now - doneAt < 1500L) {
            float flash = (now - doneAt) / 1500F;
            graphics.fill(x, y, x + width, y + this.row - 2, Ui.alpha(colour, 0.45F * (1F - flash) * intro));
        }
    }

    private float progress(ResearchCatalog.Project project, ObservatoryPayload.Entry entry) {
        // Fraction done, from the project's length in minutes and the counted-down time left: 10
        // minutes with 150000 ms left gives 1 - 150000/600000 = 0.75. The max(1, ...) keeps a
        // zero-minute project from dividing by zero.
        float total = project.minutes() * 60000F;
        return Mth.clamp(1F - this.left(entry) / Math.max(1F, total), 0F, 1F);
    }

    // ---------- detail

    private void drawDetail(GuiGraphicsExtractor graphics, Ui.View view, float time, float intro, long now) {
        // Cleared first so that if no button is drawn, the click handler ignores a button
        // rectangle left from an earlier frame.
        this.buttonAction = -1;
        var entry = this.entry(this.selected);
        var project = this.selected == null ? null : ResearchCatalog.get(this.selected);
        // Returns before the clip is pushed, so no pop is needed; the detail height and scroll
        // clamp then stay as the last drawn project left them.
        if (entry == null || project == null) return;

        // The panel fades in and slides 12 pixels over 220 ms after each selection change.
        float enter = intro * Mth.clamp((now - this.selectedAt) / 220F, 0F, 1F);
        int slide = Math.round((1F - enter) * 12F);
        int x = this.detail[0] + slide, width = this.detail[2], top = this.detail[1];
        int y = top - Math.round(this.detailScroll);
        int colour = 0xFF000000 | project.colour();
        var status = Research.Status.values()[Mth.clamp(entry.status(), 0, Research.Status.values().length - 1)];
        // clip everything to the detail panel.
        Clip.push(graphics, this.detail[0] - 4, this.detail[1], this.detail[0] + this.detail[2] + 4, this.detail[1] + this.detail[3]);

        float cx = x + 20F, cy = y + 20F;
        // a single idea reads first: the thing you're building, ringed by what state it's in.
        float pulse = 0.75F + 0.25F * Mth.sin(time * 2.2F);
        // the glow is drawn only when the quality setting allows it.
        if (Quality.glow()) {
            ConsoleArt.disc(graphics, cx, cy, 22F, Ui.alpha(colour, 0.10F * pulse * enter));
            ConsoleArt.disc(graphics, cx, cy, 17F, Ui.alpha(colour, 0.14F * pulse * enter));
        }
        ConsoleArt.ring(graphics, cx, cy, 19F, Ui.alpha(colour, 0.85F * enter));
        if (status == Research.Status.ACTIVE) {
            float done = this.progress(project, entry);
            // the sweeping arc carries its own bright head so progress reads at a glance.
            Ui.arc(graphics, cx, cy, 21.5F, -(float) Math.PI / 2F, -(float) Math.PI / 2F + (float) (Math.PI * 2) * done, 2F, Ui.alpha(0xFFFFFFFF, enter));
            float head = -(float) Math.PI / 2F + (float) (Math.PI * 2) * done;
            Ui.disc(graphics, cx + Mth.cos(head) * 21.5F, cy + Mth.sin(head) * 21.5F, 2F, Ui.alpha(0xFFFFFFFF, enter), 1);
        }
        var result = project.resultItem();
        if (result != null) {
            // the result item sits inside the ring.
            Ui.item(graphics, new ItemStack(result), Math.round(cx) - 16, Math.round(cy) - 16, 32);
        }

        int tx = x + 50;
        Ui.text(graphics, Component.translatable(project.text("name")), tx, y + 4, Ui.alpha(colour, enter), 2);
        Ui.text(graphics, Component.translatable("research.unbound.road." + project.road()), tx, y + 4 + 20, Ui.alpha(Ui.TEXT_FAINT, enter), 1);
        y += 48;
        // Ui.paragraph returns the height it used, so y follows wrapped text of any length.
        y += Ui.paragraph(graphics, Component.translatable(project.text("gives")), x, y, width, Ui.alpha(Ui.TEXT, enter), 1) + 4;
        y += Ui.paragraph(graphics, Component.translatable(project.text("story")), x, y, width, Ui.alpha(Ui.TEXT_DIM, enter), 1) + 10;

        // data requirements, with a hint for each one still missing.
        y = this.section(graphics, x, y, width, text("data"), text("data_note"), enter);
        for (int i = 0; i < project.data().size(); i++) {
            var need = project.data().get(i);
            // entry.data() is indexed in step with project.data(); if the array is shorter, the
            // remaining requirements count as zero found.
            int have = i < entry.data().length ? entry.data()[i] : 0;
            boolean found = have >= need.count();
            // A requirement marked absent shows a dim ring instead of the red one while it is
            // unmet.
            boolean locked = need.absent();
            if (found) ConsoleArt.disc(graphics, x + 5F, y + 4F, 3F, Ui.alpha(Ui.CYAN, enter));
            else ConsoleArt.ring(graphics, x + 5F, y + 4F, 3F, Ui.alpha(locked ? 0xFF4A5070 : Ui.RED, enter));
            Ui.text(graphics, Component.translatable(project.text("data." + i)), x + 14, y, Ui.alpha(found ? Ui.TEXT : Ui.TEXT_DIM, enter), 1);
            Ui.textRight(graphics, Component.literal(have + "/" + need.count()), x + width, y, Ui.alpha(found ? Ui.CYAN : Ui.GOLD, enter), 1);
            y += 13;
            // Unmet requirements get a wrapped hint below them; met ones take only their 13-pixel
            // line.
            if (!found) y += Ui.paragraph(graphics, text("where", Component.translatable(project.text("data." + i + ".hint"))), x + 14, y, width - 14, Ui.alpha(Ui.TEXT_FAINT, enter), 1) + 3;
        }
        y += 6;

        // item costs.
        y = this.section(graphics, x, y, width, text("items"), text("items_note"), enter);
        for (int i = 0; i < project.items().size(); i++) {
            var cost = project.items().get(i);
            // Same index pairing as the data counts, against entry.items().
            int have = i < entry.items().length ? entry.items()[i] : 0;
            var item = cost.item();
            boolean found = have >= cost.count();
            Component label;
            if (item != null) {
                Ui.item(graphics, new ItemStack(item), x, y - 4, 16);
                label = Component.literal(cost.count() + " × ").append(new ItemStack(item).getHoverName());
            } else {
                ConsoleArt.ring(graphics, x + 8F, y + 4F, 5F, Ui.alpha(0xFF4A5070, enter));
                label = text("not_in_game", Component.translatable(project.text("item." + i)));
            }
            Ui.text(graphics, label, x + 22, y, Ui.alpha(found ? Ui.TEXT : Ui.TEXT_DIM, enter), 1);
            // The held count is capped at 9999 for display only; found uses the real count.
            if (item != null) Ui.textRight(graphics, Component.literal(Math.min(have, 9999) + "/" + cost.count()), x + width, y, Ui.alpha(found ? Ui.CYAN : Ui.GOLD, enter), 1);
            y += 18;
        }
        y += 2;

        y = this.section(graphics, x, y, width, text("time"), text("time_note"), enter);
        Ui.text(graphics, text("minutes", project.minutes()), x + 14, y, Ui.alpha(Ui.TEXT, enter), 1);
        y += 20;
        if (result != null) {
            Ui.text(graphics, text("recipe", new ItemStack(result).getHoverName()), x, y, Ui.alpha(colour, enter), 1);
            y += 20;
        }

        y = this.drawButton(graphics, view, entry, project, status, x, y, width, colour, enter, now);

        Clip.pop(graphics);
        this.detailHeight = y + Math.round(this.detailScroll) - top;
        // Same clamp as for the list, against the detail panel's visible height.
        this.detailScrollTarget = Mth.clamp(this.detailScrollTarget, 0F, Math.max(0F, this.detailHeight - this.detail[3]));
    }

    /**
     * Puts the note on the title's line when it fits, using 16 pixels; otherwise it wraps the note
     * below the title. Returns the y after whichever it drew.
     */
    private int section(GuiGraphicsExtractor graphics, int x, int y, int width, Component title, Component note, float intro) {
        Ui.text(graphics, title, x, y, Ui.alpha(Ui.GOLD, intro), 1);
        int noteX = x + Ui.width(title, 1) + 8;
        if (noteX + Ui.width(note, 1) <= x + width) {
            Ui.text(graphics, note, noteX, y, Ui.alpha(Ui.TEXT_FAINT, intro), 1);
            return y + 12 + 4;
        }
        // y is advanced past the title line before being passed to paragraph, so the wrapped note
        // starts under the title.
        return (y += 12) + Ui.paragraph(graphics, note, x, y, width, Ui.alpha(Ui.TEXT_FAINT, intro), 1) + 4;
    }

    /** Returns the y below whatever it drew, the button or the message in its place. */
    private int drawButton(GuiGraphicsExtractor graphics, Ui.View view, ObservatoryPayload.Entry entry, ResearchCatalog.Project project, Research.Status status, int x, int y, int width, int colour, float intro, long now) {
        // active counts every entry with a place, running or waiting, and is compared with the
        // capacity.
        int active = 0;
        for (var other : this.payload.entries()) if (other.place() >= 0) active++;
        Component label = null;
        Component warning = null;
        int action = -1;
        int base = colour;
        switch (status) {
            case ACTIVE -> { label = text("cancel"); action = 1; base = Ui.RED; }
            case QUEUED -> { label = text("cancel"); action = 1; base = Ui.RED; }
            // A READY project offers start when nothing is running or queued and enqueue
            // otherwise, both as action 0, unless the payload is not marked mine or the queue is
            // full.
            case READY -> {
                if (!this.payload.mine()) warning = text("guest", this.payload.owner());
                else if (active >= this.payload.capacity()) warning = text("full");
                else { label = text(active == 0 ? "start" : "enqueue"); action = 0; }
            }
            // The finished message appears only for projects seen finishing while this screen was
            // open.
            case DONE -> warning = this.finishedAt.get(entry.id()) != null ? text("finished", Component.translatable(project.text("name"))) : null;
            default -> { if (!this.payload.mine()) warning = text("guest", this.payload.owner()); }
        }
        // When the payload is not marked mine, no button is drawn and only a warning, if any, is
        // shown; ACTIVE or QUEUED then show nothing at all.
        if (label == null || !this.payload.mine()) {
            Component message = warning;
            if (message == null) return y;
            int used = Ui.paragraph(graphics, message, x, y, width, Ui.alpha(status == Research.Status.DONE ? Ui.CYAN : Ui.TEXT_FAINT, intro), 1);
            return y + used + 8;
        }
        // at least 160 wide, wider when the label needs it.
        int buttonWidth = Math.min(width, Math.max(160, Ui.width(label, 1) + 40));
        set(this.button, x, y, buttonWidth, 24);
        this.buttonAction = action;
        // Hover is ignored below the panel's bottom, where the button would be clipped away.
        boolean hover = inside(this.button, view) && view.mouseY() < this.detail[1] + this.detail[3];
        int frame = hover ? Ui.mix(base, 0xFFFFFFFF, 0.45F) : base;
        ConsoleArt.button(graphics, x, y, buttonWidth, 24, Ui.alpha(hover ? Ui.mix(0xFF0A0D1C, frame, 0.3F) : 0xF00A0D1C, intro), Ui.alpha(frame, intro));
        // cancelling the running project needs the button held; the bar shows how long.
        float hold = status == Research.Status.ACTIVE && this.holding && hover ? Math.min(1F, (now - this.holdStart) / (float) HOLD_MS) : 0F;
        if (hold > 0F) {
            graphics.fill(x + 2, y + 2, x + 2 + Math.round((buttonWidth - 4) * hold), y + 22, Ui.alpha(base, 0.5F));
            // The send happens in the render path; holding is cleared first so the cancel goes out
            // once.
            if (hold >= 1F) { this.holding = false; this.send(1, project.id()); }
        }
        Ui.textCentered(graphics, label, x + buttonWidth / 2, y + 8, Ui.alpha(hover ? 0xFFFFFFFF : Ui.TEXT, intro), 1);
        if (status == Research.Status.ACTIVE) Ui.text(graphics, text("hold"), x + buttonWidth + 8, y + 8, Ui.alpha(Ui.TEXT_FAINT, intro), 1);
        // The 24-pixel button plus an 8-pixel gap below it.
        return y + 32;
    }

    // ---------- the running queue, as a moving line you can watch

    private void drawQueue(GuiGraphicsExtractor graphics, Ui.View view, int x, int y, int width, int height, float time, float intro, long now) {
        // the queued projects in order, the running one first, as many as the pane fits.
        ConsoleArt.glass(graphics, x - 6, y - 4, width + 12, height + 4, 0xFF262E4A);
        // Entries with a place form the queue; sorting by place puts the running project (place 0)
        // first.
        List<ObservatoryPayload.Entry> queued = new ArrayList<>();
        for (var entry : this.payload.entries()) if (entry.place() >= 0) queued.add(entry);
        queued.sort(Comparator.comparingInt(ObservatoryPayload.Entry::place));

        Ui.text(graphics, text("queue", queued.size(), this.payload.capacity()), x, y + 2, Ui.alpha(Ui.GOLD, intro), 1);
        Ui.textRight(graphics, text("time_note"), x + width, y + 2, Ui.alpha(Ui.TEXT_FAINT, intro), 1);

        int cy = y + 12 + 6;
        if (queued.isEmpty()) {
            Ui.text(graphics, text("queue_empty"), x, cy + 12, Ui.alpha(Ui.TEXT_DIM, intro), 1);
            return;
        }
        // The capacity slots share the width with 10-pixel gaps, capped at 170 each; a width of
        // 500 with capacity 3 gives (500 - 20) / 3 = 160.
        int cell = Math.min(170, (width - 10 * (this.payload.capacity() - 1)) / Math.max(1, this.payload.capacity()));
        int cx = x;
        for (var entry : queued) {
            var project = ResearchCatalog.get(entry.id());
            if (project == null) continue;
            int colour = 0xFF000000 | project.colour();
            boolean running = entry.place() == 0;
            // Waiting projects are drawn as a plain ring with no sweep.
            float sweep = running ? this.progress(project, entry) : 1F;
            float midX = cx + 16F, midY = cy + 18F;
            if (running) {
                // an empty run channel frames the live sweep: progress moves across drawn geometry.
                if (Quality.glow()) ConsoleArt.disc(graphics, midX, midY, 16F, Ui.alpha(colour, (0.12F + 0.06F * Mth.sin(time * 3F)) * intro));
                ConsoleArt.ring(graphics, midX, midY, 14F, Ui.alpha(0xFF262E4A, intro));
                Ui.arc(graphics, midX, midY, 14F, -(float) Math.PI / 2F, -(float) Math.PI / 2F + (float) (Math.PI * 2) * sweep, 2F, Ui.alpha(colour, intro));
                float head = -(float) Math.PI / 2F + (float) (Math.PI * 2) * sweep;
                Ui.disc(graphics, midX + Mth.cos(head) * 14F, midY + Mth.sin(head) * 14F, 1.5F, Ui.alpha(0xFFFFFFFF, intro), 1);
            } else {
                ConsoleArt.ring(graphics, midX, midY, 13F, Ui.alpha(Ui.mix(colour, 0xFF0A0D1C, 0.5F), intro));
            }
            var result = project.resultItem();
            if (result != null) Ui.item(graphics, new ItemStack(result), Math.round(midX) - 8, Math.round(midY) - 8, 16);
            int labelX = cx + 36;
            // The name is clipped to the cell width minus the 38 pixels taken by the icon area.
            Ui.text(graphics, Ui.clip(Component.translatable(project.text("name")), cell - 38), labelX, cy + 8, Ui.alpha(running ? Ui.TEXT : Ui.TEXT_DIM, intro), 1);
            // Each cell shows its own remaining time, counted down locally like the rows.
            Ui.text(graphics, Component.literal(Research.clock(this.left(entry))), labelX, cy + 8 + 12, Ui.alpha(running ? colour : Ui.TEXT_FAINT, intro), 1);
            cx += cell + 10;
            // The check comes after advancing, so the loop ends as soon as the next cell would
            // pass the right edge by more than 4 pixels.
            if (cx + cell > x + width + 4) break; // stop at the pane's right edge.
        }
    }

    // ---------- interaction

    private static void set(int[] rect, int x, int y, int width, int height) {
        // Order is x, y, width, height, matching inside().
        rect[0] = x; rect[1] = y; rect[2] = width; rect[3] = height;
    }

    private static boolean inside(int[] rect, Ui.View view) {
        // Half-open: the left and top edges count as inside, the right and bottom edges do not.
        return view.mouseX() >= rect[0] && view.mouseY() >= rect[1] && view.mouseX() < rect[0] + rect[2] && view.mouseY() < rect[1] + rect[3];
    }

    private void send(int action, String id) {
        // Action codes used in this screen: 0 to start or enqueue, 1 to cancel, and 2 with an
        // empty id to refresh.
        Services.NETWORK.sendToServer(new ObservatoryActionPayload(this.payload.pos(), action, id));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x(), my = event.y();
        // clicks build their own view from the event coordinates.
        var view = Ui.view(mx, my);

        // Tests the button rectangle and buttonAction from the last frame; the y check matches the
        // detail panel's clip.
        if (this.buttonAction >= 0 && inside(this.button, view) && this.selected != null && view.mouseY() < this.detail[1] + this.detail[3]) {
            var entry = this.entry(this.selected);
            // Place 0 is the running project, whose cancel only arms the hold; the send happens in
            // drawButton once the hold completes.
            if (this.buttonAction == 1 && entry != null && entry.place() == 0) {
                // the running project is only cancelled by holding the button.
                this.holding = true;
                this.holdStart = Util.getMillis();
                Ui.play(SoundEvents.UI_BUTTON_CLICK.value(), 0.7F, 0.5F);
                return true;
            }
            // Higher pitch for start or enqueue, lower for cancel.
            Ui.play(SoundEvents.UI_BUTTON_CLICK.value(), this.buttonAction == 0 ? 1.2F : 0.8F, 0.6F);
            this.send(this.buttonAction, this.selected);
            return true;
        }
        for (int i = 0; i < this.rows.size(); i++) {
            if (inside(this.rows.get(i), view) && view.mouseY() >= this.list[1] && view.mouseY() < this.list[1] + this.list[3]) {
                var id = this.rowIds.get(i);
                // Clicking the already selected row keeps its scroll position and animation.
                if (!id.equals(this.selected)) {
                    this.selected = id;
                    this.selectedAt = Util.getMillis();
                    this.detailScroll = 0F;
                    this.detailScrollTarget = 0F;
                    Ui.play(SoundEvents.UI_BUTTON_CLICK.value(), 1.4F, 0.35F);
                }
                return true;
            }
        }
        // The click is consumed even when nothing was hit, so it never reaches the base screen.
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Releasing the mouse anywhere abandons a hold before it completes.
        this.holding = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double xAmount, double yAmount) {
        var view = Ui.view(mouseX, mouseY);
        // Wheel up gives a positive amount and lowers the target. The list moves two rows per
        // notch; anywhere outside the list scrolls the detail panel 36 pixels per notch. Targets
        // are clamped on the next frame.
        if (inside(this.list, view)) this.listScrollTarget -= (float) yAmount * this.row * 2F;
        else this.detailScrollTarget -= (float) yAmount * 12F * 3F;
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the singleplayer world running while this screen is open.
        return false;
    }

    // ---------- external handles

    /** Select a project as a row click would, without the sound. */
    public void choose(String id) { this.selected = id; this.selectedAt = Util.getMillis(); this.detailScroll = 0F; this.detailScrollTarget = 0F; }
    /** Send an action for a project directly, without the button or the hold. */
    public void press(String id, int action) { this.send(action, id); }
}
