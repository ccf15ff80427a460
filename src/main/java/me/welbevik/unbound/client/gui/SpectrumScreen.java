/*
 * Runs the spectrum bench and its handbook. The constructor derives everything fixed about the
 * reading from one SpectrumPayload. Each frame, extractRenderState lays out and draws either the
 * bench or the handbook, rebuilding the boxes and the card and chip lists that the input handlers
 * then test, so a click is judged against the layout of the last drawn frame. Player state is the
 * chosen set, offset, stretch and marks. Drags, scrolls and keys change it, snap and refine pull
 * it onto spectrum lines, and fitting() recomputes which references fit from it on demand.
 * identify() sends the state to the server, and verdict() takes the answer; a success starts the
 * sweep and then the result card.
 */
package me.welbevik.unbound.client.gui;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.spectral.SpectrumPaint;
import me.welbevik.unbound.network.SpectrumPayload;
import me.welbevik.unbound.network.SpectrumSubmitPayload;
import me.welbevik.unbound.network.SpectrumVerdictPayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.spectral.Analysis;
import me.welbevik.unbound.spectral.Spectra;
import me.welbevik.unbound.spectral.Uses;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The spectrum analyzer. The player picks reference elements and slides (and,
 * for far sources, stretches) their lines onto the spectrum of a source until
 * its features are explained, then submits the identification to the server.
 * The same screen also shows the handbook of known references and sources.
 */
public class SpectrumScreen extends Screen {
    /**
     * Length of the opening fade; every draw method multiplies its alpha by the eased fraction of
     * this time that has passed.
     */
    private static final float OPEN_SECONDS = 0.45f;
    private static final int CARD_W = 92;
    private static final int CARD_H = 40;
    /** Shorter card heights for palettes with many rows. */
    private static final int CARD_LOW = 33;
    private static final int CARD_TINY = 22;
    /**
     * Static, so it is shared by all instances and rewritten by fit() on every bench and handbook
     * frame before any card is drawn or measured.
     */
    private static int cardHeight = CARD_H;
    private static final int CARD_GAP = 4;
    /**
     * Cards per palette row; rows() and drawPalette both wrap the reference list at this count.
     */
    private static final int COLUMNS = 7;
    /**
     * After a solve, sweepX crosses the strip from left to right in this time. The result card
     * waits until it has passed and then eases in over a further 0.35 seconds.
     */
    private static final float SWEEP = 1.1f; // seconds for the solution to spread

    /**
     * Screen rectangle used both for layout and for hit tests, so what is drawn and what is
     * clickable stay in step.
     */
    private record Box(int x, int y, int w, int h) {
        boolean has(Ui.View view) {
            return view.hovers(x, y, w, h);
        }

        /**
         * Half-open test: the right and bottom edges are excluded, so a box of width or height 0
         * never contains a point.
         */
        boolean has(int px, int py) {
            return px >= x && py >= y && px < x + w && py < y + h;
        }
    }

    /** Whether any reference is known yet. */
    public static boolean visible() {
        // Returns true at the first reference whose progress key the client holds, and false for
        // an empty reference list. tutoring() uses this to show the tutorial only while nothing is
        // known.
        for (Spectra.Ref ref : Spectra.refs()) {
            if (knows(ref)) {
                return true;
            }
        }
        return false;
    }

    public static Component tabTitle() {
        return text("tab");
    }

    public static Component tabTip() {
        return text("tab.tip");
    }

    public static Component linkTitle() {
        return text("book.open");
    }

    /** The strip in miniature, violet to red. */
    public static void tabIcon(GuiGraphicsExtractor extractor, int x, int y) {
        // Seven colour stops, each 3 pixels wide, give a 21-pixel strip that starts 11 pixels left
        // of x. The backing rectangle is 1 pixel wider on each side and 16 pixels tall.
        int[] strip = {0xFF8A4CFF, 0xFF3C8CFF, 0xFF36C8E8, 0xFF40E070,
                0xFFFFE83C, 0xFFFFA02C, 0xFFFF5030};
        int w = 3;
        int x0 = x - 11;
        extractor.fill(x0 - 1, y - 8, x0 + strip.length * w + 1, y + 8, 0xFF0A0C16);
        for (int c = 0; c < strip.length; c++) {
            extractor.fill(x0 + c * w, y - 7, x0 + c * w + w, y + 7, strip[c]);
        }
        // Dark absorption cuts.
        extractor.fill(x0 + 7, y - 7, x0 + 8, y + 7, 0xFF0A0C16);
        // The cuts are single-pixel columns at offsets 7, 13 and 15 from the strip's left edge,
        // painted in the backing colour over the stops.
        extractor.fill(x0 + 13, y - 7, x0 + 14, y + 7, 0xFF0A0C16);
        extractor.fill(x0 + 15, y - 7, x0 + 16, y + 7, 0xFF0A0C16);
    }

    private final long openedAt = Util.getMillis();
    /**
     * init() runs again whenever the screen is re-initialised, for example on a resize; this flag
     * keeps the opening sounds to once per instance.
     */
    private boolean sounded;
    private final Starfield stars = new Starfield(5893L, 1000, 600, 5, 1);
    /**
     * The three paints are released in removed(). The strip shows the full band, the lens a
     * magnified slice around focus, and the page the spectrum on a handbook page.
     */
    private final SpectrumPaint strip = new SpectrumPaint("strip");
    private final SpectrumPaint lens = new SpectrumPaint("lens");
    private final SpectrumPaint page = new SpectrumPaint("page"); // handbook page spectrum
    /**
     * Insertion order matters: fitting() and explainer() walk this set in the order references
     * were picked, so the earliest-picked reference that explains a feature supplies its marker.
     */
    private final Set<String> chosen = new LinkedHashSet<>();
    /**
     * Wavelengths of features the player has declared unexplained. A mark matches a feature when
     * it lies within Analysis.markTolerance(tool) of it, and the list is sent with each
     * submission.
     */
    private final List<Float> marks = new ArrayList<>();
    private final List<Spark> sparks = new ArrayList<>();

    /**
     * A short-lived particle. Its position at age t seconds is (x + vx·t, y + vy·t + 70·t²), and
     * drawSparks drops it once t exceeds life.
     */
    private static final class Spark {
        float x, y, vx, vy;
        final long born;
        final int color;
        final float life;

        Spark(float x, float y, float vx, float vy, long born, int color, float life) {
            this.x = x;
            this.y = y;
            this.vx = vx;
            this.vy = vy;
            this.born = born;
            this.color = color;
            this.life = life;
        }
    }

    private final Random random = new Random();

    /**
     * These fields are fixed at construction from the payload. lines is what the instrument shows
     * of the source, block is why it cannot be read, needs is the lowest grade that can read it (0
     * if none can), and features is what the strip marks.
     */
    private final SpectrumPayload payload;
    private final Spectra.@Nullable Source source;
    private final Spectra.Instrument tool;
    private final List<Analysis.Shown> lines;
    private final Analysis.Block block;
    private final int needs;
    private final List<Analysis.Feature> features;

    /**
     * The code treats the on-screen position of a reference wavelength as nm·(1 + stretch) +
     * offset. It inverts this as (x − offset)/(1 + stretch) in stretchBy, in the lens readout and
     * in the stretch grab.
     */
    private float offset;     // nm on screen = wavelength + offset
    private float stretch;    // nm per reference nm, 0 everywhere near
    private boolean stretching;
    /**
     * Stretch, offset and pivot are captured when a stretch grab starts. mouseDragged rebuilds
     * from them on every event, so errors do not build up over a long drag.
     */
    private float dragStretch;
    private float pivot;      // the wavelength held still while stretching
    private boolean dragging;
    /**
     * Set once the pointer has moved more than 1 pixel from the press; only then does release snap
     * and refine.
     */
    private boolean dragged;
    private float dragMouse;
    private float dragOffset;
    private float focus;      // wavelength the high-res lens is centred on
    /**
     * Time of the last snap or nudge that made another reference fit. It drives a 400 ms fade of
     * the strip highlight, and −1 means the highlight is fully faded.
     */
    private long snappedAt = -1;

    /**
     * A negative value means energy is not tracked. The header then hides the readout, and neither
     * the identify button nor identify() checks the cost.
     */
    private int energy;
    /**
     * True between sending a submission and receiving its verdict. It disables identify and eject
     * so that only one request is in flight.
     */
    private boolean waiting;
    private boolean solved;
    private final boolean knownBefore;
    private long solvedAt = -1;
    private String freshRef = "";
    private boolean cardClosed;
    /**
     * A 1-based index into features, counting weak features too. The sweep bursts at a strong
     * feature only when its index is above this, so each feature sparks once per solve.
     */
    private int lastSwept = -1;        // last feature the solution sweep passed
    private long missAt = -1;
    /**
     * Suffix of the verdict text key. missAt also starts the ruler and lens shake and the 4-second
     * verdict line.
     */
    private String missKey = "miss";
    private boolean handbook;
    /**
     * The open handbook page. drawHandbook gives bookSource priority over bookRef, and clicking a
     * card clears bookSource so that the reference page shows.
     */
    private String bookRef = "";
    private String bookSource = "";
    private boolean samplesPage;
    private Box samplesBox = new Box(0, 0, 0, 0);
    /**
     * Built on the first samples-page draw and then kept. sampleStacks is filled at the same time,
     * so index i of one list matches index i of the other.
     */
    private @Nullable List<Spectra.Source> sampleSources;
    private final List<ItemStack> sampleStacks = new ArrayList<>();
    /**
     * Static, so one dismissal of the tutorial covers every later screen. It can also be set from
     * outside through tutored(boolean).
     */
    private static boolean tutored;     // the first-use tutorial has been dismissed

    private @Nullable Screen parent;

    /**
     * These start at 1×1 rather than 0×0, so xOf, nmAt and pixelsPerNm stay finite if input
     * arrives before the first bench layout.
     */
    private Box stripBox = new Box(0, 0, 1, 1);
    private Box rulerBox = new Box(0, 0, 1, 1);
    private Box lensBox = new Box(0, 0, 1, 1);
    /**
     * These stay zero-sized until their buttons are drawn; drawButtons resets identify and eject
     * to zero size each frame before it decides whether to draw them.
     */
    private Box identifyBox = new Box(0, 0, 0, 0);
    private Box ejectBox = new Box(0, 0, 0, 0);
    private Box bookBox = new Box(0, 0, 0, 0);

    /**
     * Two pairs of parallel lists cleared and refilled every frame: cards[i] is the hit box of
     * cardRefs[i], and chips[i] is that of chipSources[i]. Chips are only filled on the main
     * handbook page.
     */
    private final List<Box> cards = new ArrayList<>();
    private final List<String> cardRefs = new ArrayList<>();
    private final List<Box> chips = new ArrayList<>();
    private final List<String> chipSources = new ArrayList<>();

    private int giftDust;

    public SpectrumScreen(SpectrumPayload payload) {
        super(text("title"));
        this.payload = payload;
        this.source = Spectra.source(payload.source());
        this.tool = Spectra.instrument(payload.grade());
        this.lines = source == null ? List.of() : Analysis.lines(source, payload.shift(), payload.stretch(), tool);
        this.block = source == null ? Analysis.Block.NONE : Analysis.blocked(source, payload.stretch(), tool);
        // Walks grades from 4 down to 1 and overwrites needs at each unblocked grade, so it ends
        // at the lowest one. For example, if grades 3 and 4 are unblocked, needs becomes 4 and
        // then 3. It stays 0 when no grade works or the source is missing.
        int needs = 0;
        for (int grade = 4; grade >= 1; grade--) {
            if (source != null && Analysis.blocked(source, payload.stretch(), Spectra.instrument(grade)) == Analysis.Block.NONE) {
                needs = grade;
            }
        }
        this.needs = needs;
        this.features = Analysis.features(lines);
        this.energy = payload.energy();
        this.knownBefore = source != null && ClientProgress.get().has(source.key());
        // Open the lens on the first strongest feature, else on the middle of the band.
        this.focus = (Spectra.screenLow() + hi()) / 2f;
        // Takes the first feature of strength 3 in list order. If there is none, focus stays at
        // the middle of the visible band set just above.
        for (Analysis.Feature feature : features) {
            if (feature.strength() == 3) {
                this.focus = feature.nm();
                break;
            }
        }
        // A source the player has already identified opens solved, with all its references at the
        // true shift and stretch. cardClosed is set and no sweep time is recorded, so neither the
        // sweep nor the result card replays.
        if (knownBefore && source != null) {
            this.solved = true;
            this.cardClosed = true;
            chosen.addAll(source.refs());
            this.offset = payload.shift();
            this.stretch = payload.stretch();
        }
    }

    /** The upper end of the visible band for this source. */
    private float hi() {
        return Spectra.screenHigh(source);
    }

    public static SpectrumScreen handbook() {
        return handbook(null);
    }

    /** The handbook, returning to the parent screen when closed. */
    public static SpectrumScreen handbook(@Nullable Screen parent) {
        // A blank payload with an empty source id and grade −1. Setting handbook afterwards routes
        // every draw to the handbook, whatever Spectra.source returns for the empty id.
        SpectrumPayload empty = new SpectrumPayload(BlockPos.ZERO, "", 0f, 0f, -1, 0, 0);
        SpectrumScreen screen = new SpectrumScreen(empty);
        screen.handbook = true;
        screen.parent = parent;
        // Opens on the first known reference. With none known, bookRef stays empty and no page
        // panel is drawn.
        for (Spectra.Ref ref : Spectra.refs()) {
            if (knows(ref)) {
                screen.bookRef = ref.id();
                break;
            }
        }
        return screen;
    }

    /** One inline keycap. */
    private static Component cap(String key) {
        // Tags the literal with the insertion text "keycap" so that the key hint can tell key
        // names apart from the surrounding text.
        return Component.literal(key).withStyle(style -> style.withInsertion("keycap"));
    }

    /** The id of the source this screen is showing. */
    public String sourceId() {
        return payload.source();
    }

    private static MutableComponent text(String key, Object... args) {
        return Component.translatable("spectrum.unbound.ui." + key, args);
    }

    private static MutableComponent refName(Spectra.Ref ref) {
        return Component.translatable("spectrum.unbound.ref." + ref.id());
    }

    private static MutableComponent sourceName(Spectra.Source source) {
        return Component.translatable("spectrum.unbound.source." + source.id());
    }

    /** "1,1" not "1.1" under a comma language. */
    private static String decimal(float value) {
        // For example, 589.04f formats as "589.0" and shows as "589,0" when the selected language
        // starts with "ru".
        String raw = String.format(java.util.Locale.ROOT, "%.1f", value);
        return Minecraft.getInstance().getLanguageManager().getSelected().startsWith("ru")
                ? raw.replace('.', ',') : raw;
    }

    private static boolean knows(Spectra.Ref ref) {
        return ClientProgress.get().has(ref.key());
    }

    @Override
    protected void init() {
        // Guarded by sounded, because the framework calls init() again when the window size
        // changes.
        if (!sounded) {
            sounded = true;
            Ui.play(ModSounds.of("act.spectrum.open"), 1.1f, 0.7f);
            Ui.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 0.7f, 0.4f);
        }
    }

    @Override
    public void removed() {
        // The three paints are closed before the superclass teardown; nothing in this class draws
        // with them after removal.
        strip.close();
        lens.close();
        page.close();
        super.removed();
    }

    /**
     * Linear map from the visible band onto stripBox. A wavelength halfway between screenLow() and
     * hi() lands at stripBox.x() + stripBox.w()/2. nmAt inverts it, and pixelsPerNm is its slope.
     */
    private float xOf(float nm) {
        return stripBox.x() + (nm - Spectra.screenLow()) / (hi() - Spectra.screenLow()) * stripBox.w();
    }

    private float nmAt(float px) {
        return Spectra.screenLow() + (px - stripBox.x()) / stripBox.w() * (hi() - Spectra.screenLow());
    }

    private float pixelsPerNm() {
        return stripBox.w() / (hi() - Spectra.screenLow());
    }

    /** The chosen references that currently fit the spectrum. */
    private List<Spectra.Ref> fitting() {
        // Re-evaluated from chosen, offset and stretch on every call. Unknown ids are skipped, and
        // the result keeps the order in which the references were picked.
        List<Spectra.Ref> result = new ArrayList<>();
        for (String id : chosen) {
            Spectra.Ref ref = Spectra.ref(id);
            if (ref != null && Analysis.fits(ref, lines, offset, stretch, tool)) {
                result.add(ref);
            }
        }
        return result;
    }

    /** The first of the given references that explains a feature, if any. */
    private Spectra.@Nullable Ref explainer(Analysis.Feature feature, List<Spectra.Ref> fitting) {
        // Tests each reference on its own, so a feature is credited to one reference rather than
        // to a combination. The first match in pick order wins.
        for (Spectra.Ref ref : fitting) {
            if (Analysis.explained(feature, List.of(ref), offset, stretch, tool)) {
                return ref;
            }
        }
        return null;
    }

    /**
     * Left empty so the default screen background is not drawn; extractRenderState paints its own
     * dimmed fill that fades in with the opening.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float partialTick) {
        long now = Util.getMillis();
        float seconds = (now - openedAt) / 1000f;
        // Eased 0-to-1 opening factor. For example, 0.225 seconds after opening the clamp gives
        // 0.5 before easing.
        float open = Ui.easeOut(Mth.clamp(seconds / OPEN_SECONDS, 0f, 1f));
        extractor.fill(0, 0, width, height, Ui.alpha(Ui.SPACE, 0.93f * open));
        Ui.View view = Ui.begin(extractor, mouseX, mouseY);
        stars.draw(extractor, 0, 0, view.width(), view.height(), 0f, seconds * 2f, seconds * 12f, open * 0.4f);
        Ui.layer(extractor);
        drawHeader(extractor, view, open);
        // The hit lists are cleared before drawing so that they hold exactly what this frame
        // shows; mouseClicked reads them until the next frame.
        cards.clear();
        cardRefs.clear();
        chips.clear();
        chipSources.clear();
        if (handbook || source == null) {
            drawHandbook(extractor, view, open, seconds);
        } else {
            drawBench(extractor, view, open, seconds, now);
        }
        Ui.end(extractor);
    }

    private void drawHeader(GuiGraphicsExtractor extractor, Ui.View view, float open) {
        // mode is true for the handbook, including the standalone one with no source. The source
        // line and the energy readout appear only on the bench.
        boolean mode = handbook || source == null;
        Ui.text(extractor, mode ? text("handbook") : getTitle(), 24, 18, Ui.alpha(Ui.GOLD, open), 2);
        if (!mode) {
            // A body is always named, while other sources stay "unknown" until solved; the
            // subtitle comes from the body and emission flags.
            MutableComponent title = source.body() ? sourceName(source)
                    : solved ? sourceName(source) : text("unknown");
            MutableComponent sub = text(source.body() ? (source.emission() ? "farlight" : "starlight")
                    : (source.emission() ? "emission" : "absorption"));
            Ui.text(extractor, Component.empty().append(title).append(" · ").append(sub), 24, 40,
                    Ui.alpha(Ui.TEXT_DIM, open), 1);
        }
        int known = 0;
        for (Spectra.Ref ref : Spectra.refs()) {
            if (knows(ref)) {
                known++;
            }
        }
        Ui.textRight(extractor, text("refs", known, Spectra.refs().size()), view.width() - 24, 22,
                Ui.alpha(Ui.TEXT_DIM, open), 1);
        // The energy turns red when it is below the payload cost, which is the same case in which
        // identify() refuses to send.
        if (!mode && energy >= 0) {
            int color = energy < payload.cost() ? Ui.RED : Ui.TEXT_FAINT;
            Ui.textRight(extractor, text("energy", energy), view.width() - 24, 38, Ui.alpha(color, open), 1);
        }
        Ui.line(extractor, 24, 54, 24 + (view.width() - 48) * open, 54, 1f, Ui.alpha(Ui.GOLD, 0.30f * open));
    }

    // ------------------------------------------------------------------ bench

    private void drawBench(GuiGraphicsExtractor extractor, Ui.View view, float open, float seconds, long now) {
        // room is the height left after 14 + 8 + 22 + 6 = 50 pixels for the key hint and the
        // buttons. 290 is the fixed height given to the lens, strip, ruler and readout. fit must
        // run before paletteH, because paletteH reads the card height that fit sets.
        int margin = 36;
        int room = view.height() - 14 - 8 - 22 - 6;
        fit(room - 290);
        // Worked example: a view 480 high gives room 430, and fit(140) with 3 rows picks 33-pixel
        // cards, because 3·37 − 4 = 107 ≤ 140. paletteH is then 107, spare is 33, extra is 33 and
        // shortage is 0, so the lens grows by min(16, 46) to 80 pixels.
        int spare = room - 290 - paletteH();
        int extra = Math.max(0, spare);
        int shortage = Math.max(0, -spare);

        // Layout, top to bottom: the high-res lens, the strip, the ruler, the
        // readout, the palette, then the buttons.
        int lensHeight = 64 + Math.min(extra / 2, 46) - Math.min(shortage, 14);
        // The lens is at most 400 pixels wide and at most half the width inside the margins,
        // centred, at a fixed top of 74.
        int lensWidth = Math.min(400, (view.width() - 2 * margin) / 2);
        lensBox = new Box((view.width() - lensWidth) / 2, 74, lensWidth, lensHeight);
        int stripHeight = 44 + Math.min(extra / 3, 30);
        // The strip sits 30 pixels under the lens. When shortage exceeds 14 pixels, up to 12 more
        // are taken from this gap, after the lens has already shrunk by up to 14.
        stripBox = new Box(margin, lensBox.y() + lensHeight + 30 - Mth.clamp(shortage - 14, 0, 12),
                view.width() - 2 * margin, stripHeight);
        rulerBox = new Box(margin, stripBox.y() + stripHeight + 4, stripBox.w(), 48);

        int readoutTop = rulerBox.y() + rulerBox.h() + 8;
        int chipTop = readoutTop + 18;
        int buttonsTop = chipTop + paletteH() + 6;

        // Computed once per frame and handed to every draw step, so they all agree on what fits.
        List<Spectra.Ref> fits = fitting();

        // A short shake after a miss.
        float miss = 0f;
        // The shake lasts 0.45 seconds: a 4-pixel sine at 60 radians per second whose size falls
        // linearly to zero. The ruler and lens turn it into nanometres, so only the reference
        // lines move.
        if (missAt >= 0) {
            float t = (now - missAt) / 1000f;
            if (t < 0.45f) {
                miss = Mth.sin(t * 60f) * 4f * (1f - t / 0.45f);
            }
        }
        // sweep is seconds since the solve, or −1 before it. Float.MAX_VALUE for sweepX counts
        // every feature as already passed, which is the case before a solve, once the sweep ends,
        // and always for a source known before.
        float sweep = solvedAt < 0 ? -1f : (now - solvedAt) / 1000f;
        float sweepX = sweep < 0 ? Float.MAX_VALUE : (stripBox.x() + stripBox.w() * Mth.clamp(sweep / SWEEP, 0f, 1f));
        if (knownBefore || sweep >= SWEEP) {
            sweepX = Float.MAX_VALUE;
        }

        // The lens follows the mouse over the strip and ruler.
        boolean overSpectrum = view.mouseX() >= stripBox.x() && view.mouseX() < stripBox.x() + stripBox.w()
                && view.mouseY() >= stripBox.y() - 16 && view.mouseY() < rulerBox.y() + rulerBox.h();
        // The lens follows the pointer anywhere from 16 pixels above the strip to the bottom of
        // the ruler. It holds still during a drag so that the magnified view does not jump.
        if (overSpectrum && !dragging) {
            focus = nmAt(view.mouseX());
        }

        drawStrip(extractor, view, open, seconds, now, fits, sweepX, sweep);
        drawRuler(extractor, view, open, seconds, now, fits, miss);
        drawLens(extractor, view, open, fits, miss);
        drawStatus(extractor, view, readoutTop, open, now, fits);
        drawPalette(extractor, view, chipTop, open, seconds, fits, true);
        drawButtons(extractor, view, buttonsTop, open, seconds);
        KeyHint.drawCentered(extractor,
                source.far() ? text("keys.far", cap("Tab"))
                        : text("keys", cap("Tab"), cap("Esc")),
                view.width() / 2, view.height() - 14, Ui.alpha(Ui.TEXT_FAINT, 0.8f * open));
        drawSparks(extractor, now);
        // A white flash over the whole view during the first half second after a solve, fading
        // from 0.14 alpha to nothing.
        if (sweep >= 0 && sweep < 0.5f && Quality.glow()) {
            extractor.fill(0, 0, view.width(), view.height(), Ui.alpha(0xFFFFFFFF, 0.14f * (1f - sweep / 0.5f)));
        }
        // Only one overlay is drawn. The tutorial comes first, then the result card once the sweep
        // has finished, and otherwise card tooltips, so tooltips are hidden while the card is up.
        if (tutoring()) {
            drawTutor(extractor, view, open);
        } else if (solved && !cardClosed && sweep >= SWEEP) {
            drawCard(extractor, view, Ui.easeOut(Mth.clamp((sweep - SWEEP) / 0.35f, 0f, 1f)), seconds);
        } else {
            drawTips(extractor, view, fits);
        }
    }

    /**
     * Shrinks the palette cards when their rows would not fit in the spare
     * height, so the last row does not fall off the screen.
     */
    private static void fit(int spare) {
        // Two rows or fewer always use full 40-pixel cards. With more rows, 33-pixel cards are
        // used if all rows fit in spare, and 22-pixel cards otherwise. The handbook passes
        // Integer.MAX_VALUE, so it never gets the smallest size.
        int rows = rows();
        cardHeight = rows <= 2 ? CARD_H : (rows * (CARD_LOW + CARD_GAP) - CARD_GAP) <= spare
                ? CARD_LOW : CARD_TINY;
    }

    private static int cardH() {
        return cardHeight;
    }

    private static int rows() {
        // Ceiling division: 15 references over 7 columns give (15 + 6)/7 = 3 rows.
        return (Spectra.refs().size() + COLUMNS - 1) / COLUMNS;
    }

    private static int paletteH() {
        // Rows times card height plus gap, less one trailing gap. For example, 3 rows of 40-pixel
        // cards give 3·44 − 4 = 128.
        return rows() * (cardH() + CARD_GAP) - CARD_GAP;
    }

    private void drawStrip(GuiGraphicsExtractor extractor, Ui.View view, float open, float seconds, long now,
                           List<Spectra.Ref> fits, float sweepX, float sweep) {
        Box box = stripBox;
        Ui.sprite(extractor, "journal/inset", box.x() - 5, box.y() - 5, box.w() + 10, box.h() + 10,
                Ui.alpha(0xFFFFFFFF, open));
        // Rebuilt every frame from the box size, the true shift, the noise for the grade and a
        // seed fixed by source and shift, so the same reading always draws the same noisy strip.
        strip.update(box.w(), box.h(), lines, Spectra.screenLow(), hi(),
                payload.shift(), source.emission(), noise(), seed(), tool);
        strip.draw(extractor, box.x(), box.y(), open);
        Ui.layer(extractor);

        // Markers above each strong feature: the explaining reference, a mark,
        // or a pulsing hint while unsolved.
        int labelClear = Integer.MIN_VALUE;
        // index counts every feature, weak ones included, because it is incremented before the
        // strong check. lastSwept compares against the same count.
        int index = 0;
        for (Analysis.Feature feature : features) {
            index++;
            if (!feature.strong()) {
                continue;
            }
            float px = xOf(feature.nm());
            int x = Math.round(px);
            Spectra.Ref explainer = explainer(feature, fits);
            // Once solved, features left of the sweep line show the reference the source really
            // has there. Otherwise the marker comes from whichever chosen reference currently
            // explains the feature.
            Spectra.Ref shown = solved && x <= sweepX ? Spectra.ref(feature.ref()) : explainer;

            // Fires once for each strong feature the sweep line crosses. The chime pitch rises
            // from 0.9 at the left edge of the strip to 1.8 at the right. Features still uncrossed
            // 0.2 seconds after the sweep ends never fire.
            if (solvedAt >= 0 && x <= sweepX && index > lastSwept && sweep < SWEEP + 0.2f) {
                lastSwept = index;
                int color = shown != null ? shown.color() : Ui.GOLD;
                burst(x, box.y() + box.h() / 2f, color, now);
                Ui.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_CHIME), 0.9f + 0.9f * ((x - box.x()) / (float) box.w()), 0.45f);
            }

            if (shown != null) {
                int color = shown.color();
                extractor.fill(x - 1, box.y() - 9, x + 2, box.y() - 6, Ui.alpha(color, open));
                extractor.fill(x, box.y() - 6, x + 1, box.y() - 3, Ui.alpha(color, 0.7f * open));
                MutableComponent label = Component.literal(shown.symbol());
                int w = Ui.width(label, 1);
                // Symbols are placed left to right in list order. A symbol is skipped when its
                // left edge would come within 4 pixels of the previous drawn symbol's right edge;
                // the marker is still drawn.
                if (x - w / 2 > labelClear + 4) {
                    Ui.text(extractor, label, x - w / 2, box.y() - 20, Ui.alpha(color, open), 1);
                    labelClear = x + w / 2;
                }
            } else if (marked(feature)) {
                extractor.fill(x - 2, box.y() - 11, x + 3, box.y() - 9, Ui.alpha(Ui.GOLD, open));
                extractor.fill(x - 1, box.y() - 9, x + 2, box.y() - 7, Ui.alpha(Ui.GOLD, open));
                extractor.fill(x, box.y() - 7, x + 1, box.y() - 3, Ui.alpha(Ui.GOLD, open));
                extractor.fill(x, box.y(), x + 1, box.y() + box.h(), Ui.alpha(Ui.GOLD, 0.25f * open));
            } else if (!solved) {
                float pulse = 0.6f + 0.3f * Mth.sin(seconds * 3f + index);
                extractor.fill(x - 2, box.y() - 9, x + 3, box.y() - 8, Ui.alpha(Ui.TEXT, open * pulse));
                extractor.fill(x - 1, box.y() - 8, x + 2, box.y() - 6, Ui.alpha(Ui.TEXT, open * pulse));
                extractor.fill(x, box.y() - 6, x + 1, box.y() - 4, Ui.alpha(Ui.TEXT, open * pulse));
            }
        }

        // The solution sweep, left to right; not replayed for a source known before.
        if (sweep >= 0 && sweep < SWEEP && !knownBefore) {
            // The sweep draws two trailing light bands of 40 and 12 pixels, clamped to the strip's
            // left edge, plus a bright 3-pixel bar at the sweep position.
            int sx = Math.round(sweepX);
            extractor.fill(Math.max(box.x(), sx - 40), box.y(), sx, box.y() + box.h(), Ui.alpha(0xFFFFFFFF, 0.10f));
            extractor.fill(Math.max(box.x(), sx - 12), box.y(), sx, box.y() + box.h(), Ui.alpha(0xFFFFFFFF, 0.18f));
            extractor.fill(sx - 1, box.y() - 3, sx + 2, box.y() + box.h() + 3, 0xFFFFFFFF);
            if (Quality.glow()) {
                Ui.sprite(extractor, "console/glow", sx - 24, box.y() + box.h() / 2 - 24, 48, 48, Ui.alpha(0xFFFFFFFF, 0.7f));
            }
        }
    }

    private void drawRuler(GuiGraphicsExtractor extractor, Ui.View view, float open, float seconds, long now,
                           List<Spectra.Ref> fits, float miss) {
        Box box = rulerBox;
        // The top edge lights cyan while the pointer is over the ruler or a drag is under way.
        boolean over = box.has(view) || dragging;
        extractor.fill(box.x() - 5, box.y(), box.x() + box.w() + 5, box.y() + box.h(), Ui.alpha(0xFF10162A, 0.92f * open));
        extractor.fill(box.x() - 5, box.y(), box.x() + box.w() + 5, box.y() + 1, Ui.alpha(over ? Ui.CYAN : Ui.SLATE, open));
        extractor.fill(box.x() - 5, box.y() + box.h() - 1, box.x() + box.w() + 5, box.y() + box.h(), Ui.alpha(Ui.SLATE, 0.6f * open));

        // Ticks in the reference frame: they move with the offset and stretch.
        float shift = offset + miss / pixelsPerNm();
        // The first tick is the reference wavelength at the strip's left edge, rounded down to a
        // multiple of 10. For example, with screenLow 380, a shift of 5 and no stretch, 375/10 =
        // 37.5 floors to 370. The loop bound ignores stretch; ticks that land outside the box are
        // skipped.
        int first = Mth.floor((Spectra.screenLow() - shift) / (1f + stretch) / 10f) * 10;
        for (int nm = first; nm <= hi() - shift + 10; nm += 10) {
            float px = xOf(Analysis.place(nm, shift, stretch));
            if (px < box.x() || px > box.x() + box.w()) {
                continue;
            }
            // Every 50 nm is a major tick, longer and brighter. It is labelled only when it is
            // more than 12 pixels from either end, so the labels do not overhang.
            boolean major = Math.floorMod(nm, 50) == 0;
            int x = Math.round(px);
            extractor.fill(x, box.y() + box.h() - (major ? 8 : 4), x + 1, box.y() + box.h() - 1,
                    Ui.alpha(major ? Ui.TEXT_DIM : Ui.TEXT_FAINT, open));
            if (major && x > box.x() + 12 && x < box.x() + box.w() - 12) {
                Ui.textCentered(extractor, Component.literal(String.valueOf(nm)), x, box.y() + box.h() - 19,
                        Ui.alpha(Ui.TEXT_FAINT, open), 1);
            }
        }

        Ui.layer(extractor);
        // The chosen references' lines, plus a highlight on the strip where a
        // fitting reference hits.
        float snapAge = snappedAt < 0 ? 1f : Mth.clamp((now - snappedAt) / 400f, 0f, 1f);
        // Each chosen reference's lines hang from the strip's bottom edge down into the ruler.
        // Their length grows with strength (8, 15 or 22 pixels) and their width follows
        // line.width() at the strip scale.
        for (String id : chosen) {
            Spectra.Ref ref = Spectra.ref(id);
            if (ref == null) {
                continue;
            }
            boolean fitted = fits.contains(ref);
            for (Spectra.Line line : ref.lines()) {
                float lx = xOf(Analysis.place(line.nm(), shift, stretch));
                if (lx < box.x() || lx > box.x() + box.w()) {
                    continue;
                }
                // Hits are tested at the unshaken offset, while the lines are drawn at the shaken
                // shift, so a miss shake does not make hits flicker.
                boolean hit = Analysis.hits(Analysis.place(line.nm(), offset, stretch), lines, tool);
                int top = line.strength() == 3 ? 22 : line.strength() == 2 ? 15 : 8;
                int w = Math.max(0, Math.round(line.width() * pixelsPerNm() / 2f));
                int x0 = Math.round(lx) - w, x1 = Math.round(lx) + w + (line.strong() ? 2 : 1);
                extractor.fill(x0, stripBox.y() + stripBox.h() + 1, x1, box.y() + top,
                        Ui.alpha(ref.color(), open * (hit ? 1f : 0.6f)));
                if (line.strong()) {
                    extractor.fill(x1, box.y() + 2, x1 + 1, box.y() + top, Ui.alpha(0xFF05070E, 0.7f * open));
                }
                // A hit gets a bar under the line.
                if (hit) {
                    extractor.fill(x0 - 1, box.y() + top, x1 + 1, box.y() + top + 2, Ui.alpha(0xFFFFFFFF, 0.85f * open));
                    // The strip is tinted only where a line hits and its whole reference fits. The
                    // tint starts near 0.72 alpha at a snap and settles to 0.22 over 400 ms.
                    if (fitted) {
                        extractor.fill(x0, stripBox.y(), x1, stripBox.y() + stripBox.h(), Ui.alpha(ref.color(), (0.22f + 0.5f * (1f - snapAge)) * open));
                    }
                }
            }
        }
        // A far source with nothing fitting at zero stretch: hint at stretching.
        if (!chosen.isEmpty() && !solved && source.far() && fits.isEmpty() && stretch == 0f) {
            Ui.textCentered(extractor, text("ruler.far"), box.x() + box.w() / 2, box.y() + box.h() - 34,
                    Ui.alpha(Ui.CYAN, (0.7f + 0.2f * Mth.sin(seconds * 2.5f)) * open), 1);
        }

        // An empty ruler says what to do.
        if (chosen.isEmpty() && !solved) {
            // The prompt changes when no reference is known at all, since the player then has
            // nothing to pick.
            boolean any = false;
            for (Spectra.Ref ref : Spectra.refs()) {
                any |= knows(ref);
            }
            Ui.textCentered(extractor, text(any ? "ruler.empty" : "ruler.none"),
                    box.x() + box.w() / 2, box.y() + 8, Ui.alpha(Ui.CYAN, (0.7f + 0.2f * Mth.sin(seconds * 2.5f)) * open), 1);
        }
    }

    /** Noise level of the drawn spectrum by instrument grade. */
    private float noise() {
        // Grades 0 and 2 share one noise level, grade 1 is the noisiest, and grade 3, any higher
        // grade and any negative grade fall to the quieter levels.
        return switch (payload.grade()) {
            case 0, 2 -> 0.08f;
            case 1 -> 0.11f;
            case 3 -> 0.055f;
            default -> 0.035f;
        };
    }

    private long seed() {
        // Mixes the source id hash with the bits of the true shift; the lens adds 17 so its noise
        // differs from the strip's.
        return payload.source().hashCode() * 31L + Float.floatToIntBits(payload.shift());
    }

    private void drawLens(GuiGraphicsExtractor extractor, Ui.View view, float open, List<Spectra.Ref> fits, float miss) {
        Box box = lensBox;
        // Worked example: a strip of 2 pixels per nm and a zoom of 4 give 8 pixels per nm, so a
        // 400-pixel lens shows focus ± 25 nm.
        float perNm = pixelsPerNm() * tool.zoom();
        float half = (box.w() / 2f) / perNm;
        float low = focus - half, high = focus + half;

        // The top part, less 20 pixels, holds the magnified spectrum; the bottom 20 pixels are the
        // band where reference lines hang and are labelled.
        int trough = box.h() - 20;
        Ui.sprite(extractor, "journal/inset", box.x() - 5, box.y() - 5, box.w() + 10, box.h() + 10, Ui.alpha(0xFFFFFFFF, open));
        lens.update(box.w(), trough, lines, low, high, payload.shift(), source.emission(), noise() * 0.8f, seed() + 17L, tool);
        lens.draw(extractor, box.x(), box.y(), open);

        // A band under the lens spectrum, and lines from the lens to the part
        // of the strip it shows.
        extractor.fill(box.x(), box.y() + trough, box.x() + box.w(), box.y() + box.h(), Ui.alpha(0xFF10162A, 0.95f * open));
        extractor.fill(box.x(), box.y() + trough, box.x() + box.w(), box.y() + trough + 1, Ui.alpha(Ui.SLATE, open));

        // The lens range is mapped onto the strip and clamped to it. Two guide lines join the
        // lens's lower corners to that range, 24 pixels above the strip.
        float bandLow = Mth.clamp(xOf(low), stripBox.x(), stripBox.x() + stripBox.w());
        float bandHigh = Mth.clamp(xOf(high), stripBox.x(), stripBox.x() + stripBox.w());
        int bandY = stripBox.y() - 24;
        Ui.line(extractor, box.x() - 5, box.y() + box.h() + 5, bandLow, bandY, 1f, Ui.alpha(Ui.CYAN, 0.3f * open));
        Ui.line(extractor, box.x() + box.w() + 5, box.y() + box.h() + 5, bandHigh, bandY, 1f, Ui.alpha(Ui.CYAN, 0.3f * open));
        extractor.fill(Math.round(bandLow), bandY, Math.round(bandHigh), bandY + 1, Ui.alpha(Ui.CYAN, 0.5f * open));
        extractor.fill(Math.round(bandLow), bandY, Math.round(bandLow) + 1, bandY + 3, Ui.alpha(Ui.CYAN, 0.5f * open));
        extractor.fill(Math.round(bandHigh) - 1, bandY, Math.round(bandHigh), bandY + 3, Ui.alpha(Ui.CYAN, 0.5f * open));

        Ui.layer(extractor);
        // The chosen references' lines, at the lens's magnification.
        float shift = offset + miss / pixelsPerNm();
        // Labels use the same spacing rule as the strip symbols, with a 3-pixel gap. A label must
        // also sit fully inside the lens, so labels at the edges are dropped.
        int labelClear = Integer.MIN_VALUE;
        for (String id : chosen) {
            Spectra.Ref ref = Spectra.ref(id);
            if (ref == null) {
                continue;
            }
            for (Spectra.Line line : ref.lines()) {
                float nm = Analysis.place(line.nm(), shift, stretch);
                // At least 1 pixel wide before rounding, and x1 is kept 2 pixels past x0, so the
                // thinnest line stays visible. Both ends are clipped to the lens.
                float width = Math.max(1f, line.width() * perNm);
                float px = box.x() + (nm - low) * perNm;
                if (px + width / 2 < box.x() || px - width / 2 > box.x() + box.w()) {
                    continue;
                }
                // Uses the unshaken offset, as on the ruler. Above the zero line, a tint is added
                // only for a hit by a reference that fits.
                boolean hit = Analysis.hits(Analysis.place(line.nm(), offset, stretch), lines, tool);
                int x0 = Math.max(box.x(), Math.round(px - width / 2));
                int x1 = Math.min(box.x() + box.w(), Math.max(x0 + 2, Math.round(px + width / 2)));
                int top = line.strength() == 3 ? 10 : line.strength() == 2 ? 8 : 5;
                // Hanging below the zero line, so it cannot be read as emission.
                extractor.fill(x0, box.y() + trough - 3, x1, box.y() + trough + top, Ui.alpha(ref.color(), open * (hit ? 1f : 0.6f)));
                if (hit && fits.contains(ref)) {
                    extractor.fill(x0, box.y(), x1, box.y() + trough - 3, Ui.alpha(ref.color(), 0.2f * open));
                }
                // Each line is labelled where it lands.
                MutableComponent label = Component.literal(line.label().isEmpty() ? ref.symbol() : line.label());
                int w = Ui.width(label, 1);
                int lx = Math.round(px) - w / 2;
                if (lx > labelClear + 3 && lx > box.x() && lx + w < box.x() + box.w()) {
                    Ui.text(extractor, label, lx, box.y() + trough + 10, Ui.alpha(hit ? ref.color() : Ui.TEXT_FAINT, open), 1);
                    labelClear = lx + w;
                }
            }
        }
        // The centre mark.
        int cx = box.x() + box.w() / 2;
        extractor.fill(cx, box.y(), cx + 1, box.y() + 4, Ui.alpha(Ui.CYAN, 0.8f * open));
        extractor.fill(cx, box.y() + trough - 4, cx + 1, box.y() + trough, Ui.alpha(Ui.CYAN, 0.8f * open));

        // The lens magnification.
        Ui.text(extractor, text("lens", tool.zoom()), box.x() - 5, box.y() - 15, Ui.alpha(Ui.TEXT_FAINT, open), 1);

        // The reference wavelength under the centre, and the stretch for far sources.
        float z = (focus - offset) / (1f + stretch);
        // Inverts the placement for the lens centre. For example, with focus 500, offset 12 and no
        // stretch, the readout shows 488.0. The stretch is shown to four decimals with the same
        // comma rule.
        MutableComponent readout = text("shift", decimal(z));
        if (source.far()) {
            String raw = String.format(java.util.Locale.ROOT, "%.4f", stretch);
            boolean ru = Minecraft.getInstance().getLanguageManager().getSelected().startsWith("ru");
            readout.append(" · ").append(text("stretch", ru ? raw.replace('.', ',') : raw));
        }
        // Outside the visible band: say whether infrared or ultraviolet.
        if (z > 750f) {
            // The IR and UV notes use fixed bounds of 750 and 400 on the reference wavelength, not
            // the ends of the visible band.
            readout.append(" · ").append(text("lens.ir"));
        } else if (z < 400f) {
            readout.append(" · ").append(text("lens.uv"));
        }
        Ui.textRight(extractor, readout, box.x() + box.w() + 5, box.y() - 15, Ui.alpha(Ui.TEXT_DIM, open), 1);
    }

    private void drawStatus(GuiGraphicsExtractor extractor, Ui.View view, int y, float open, long now, List<Spectra.Ref> fits) {
        // Only strong features are counted. A feature counts as marked only if no fitting
        // reference explains it, so the explained and marked counts never overlap.
        int strong = 0;
        int explained = 0;
        int marked = 0;
        for (Analysis.Feature feature : features) {
            if (!feature.strong()) {
                continue;
            }
            strong++;
            if (explainer(feature, fits) != null) {
                explained++;
            } else if (marked(feature)) {
                marked++;
            }
        }

        // The latest verdict, fading out after a few seconds.
        float verdictAge = missAt < 0 ? 99f : (now - missAt) / 1000f;
        // The verdict holds for 3.2 seconds and then fades over 0.8. While it shows, the early
        // return hides the counts and the block message.
        if (verdictAge < 4f) {
            float fade = verdictAge < 3.2f ? 1f : (1f - (verdictAge - 3.2f) / 0.8f);
            Ui.text(extractor, text("verdict." + missKey), stripBox.x(), y, Ui.alpha(Ui.RED, fade * open), 1);
            int tail = stripBox.x() + Ui.width(text("verdict." + missKey), 1) + 12;
            // Only these two verdicts carry an explanatory note.
            if (missKey.equals("miss") || missKey.equals("complex")) {
                Ui.paragraph(extractor, text("verdict." + missKey + ".note"), tail, y,
                        stripBox.x() + stripBox.w() - tail, Ui.alpha(Ui.TEXT_DIM, fade * open), 1);
            }
            return;
        }

        if (block != Analysis.Block.NONE && !solved) {
            // needs 0 means no grade from 1 to 4 can read the source. Otherwise the message names
            // the grade and says whether the lines blend or fall outside the range.
            Component why = needs == 0 ? text("blocked.never")
                    : text(block == Analysis.Block.BLEND ? "blocked.blend" : "blocked.range", needs);
            Ui.text(extractor, why, stripBox.x(), y, Ui.alpha(Ui.RED, open), 1);
            return;
        }

        // Over an unexplained line, offer marking it.
        if (!solved && !dragging && stripBox.has(view)) {
            // The mark or unmark tip is centred on the same row as the counts, which stay at the
            // left.
            Analysis.Feature pointed = featureAt(view.mouseX(), fits);
            if (pointed != null) {
                Ui.textCentered(extractor, text(marked(pointed) ? "tip.unmark" : "tip.mark"),
                        view.width() / 2, y, Ui.alpha(Ui.GOLD, open), 1);
            }
        }

        MutableComponent count = text("count.lines", strong).append("   ")
                .append(text("count.explained", explained));
        if (marked > 0) {
            count.append("   ").append(text("count.marked", marked));
        }
        Ui.text(extractor, count, stripBox.x(), y, Ui.alpha(Ui.TEXT_DIM, open), 1);

        // left counts the strong features neither explained nor marked; the readout turns cyan at
        // 0. Once solved, the count is replaced by the result text.
        int left = strong - explained - marked;
        if (solved) {
            Ui.textRight(extractor, text(knownBefore ? "known.already" : (source.body() ? "solved.body" : "solved")),
                    stripBox.x() + stripBox.w(), y, Ui.alpha(Ui.GOLD, open), 1);
        } else {
            Ui.textRight(extractor, text("count.left", left), stripBox.x() + stripBox.w(), y,
                    Ui.alpha(left == 0 ? Ui.CYAN : Ui.TEXT, open), 1);
        }
    }

    /** Whether a feature has been marked. */
    private boolean marked(Analysis.Feature feature) {
        // The feature counts as marked if any mark lies within the tolerance, so a mark can cover
        // two close features.
        for (float mark : marks) {
            if (Math.abs(mark - feature.nm()) <= Analysis.markTolerance(tool)) {
                return true;
            }
        }
        return false;
    }

    private void drawPalette(GuiGraphicsExtractor extractor, Ui.View view, int top, float open, float seconds,
                             List<Spectra.Ref> fits, boolean cross) {
        // cross is true on the bench, where selection means chosen and the fit state is shown. It
        // is false in the handbook, where selection means the open reference page.
        int columns = COLUMNS;
        int cell = CARD_W + CARD_GAP;
        int left = (view.width() - (columns * cell - CARD_GAP)) / 2;
        int index = 0;
        for (Spectra.Ref ref : Spectra.refs()) {
            // Rows stack by the current card height.
            Box box = new Box(left + (index % columns) * cell, top + (index / columns) * (cardH() + CARD_GAP), CARD_W, cardH());
            // Below full height the text moves up 3 pixels, and at the smallest height the card
            // uses a one-band layout.
            boolean low = cardH() < CARD_H;
            boolean tiny = cardH() <= CARD_TINY;
            int shift = low ? 3 : 0;
            index++;
            cards.add(box);
            cardRefs.add(ref.id());

            boolean known = knows(ref);
            // On the bench the selection is the chosen set; in the handbook it is the open page.
            boolean selected = cross ? chosen.contains(ref.id()) : bookRef.equals(ref.id()) && bookSource.isEmpty();
            // A solved bench ignores card clicks, so hover is switched off there, and locked cards
            // never highlight.
            boolean hovered = known && box.has(view) && !(cross && solved);
            Ui.sprite(extractor, selected ? "journal/tab_selected" : (hovered ? "journal/tab_hover" : "journal/tab"),
                    box.x(), box.y(), box.w(), box.h(), Ui.alpha(0xFFFFFFFF, (known ? 1f : 0.45f) * open));

            if (!known) {
                Ui.centered(extractor, "journal/lock_small", box.x() + box.w() / 2f, box.y() + box.h() / 2f,
                        tiny ? 12 : 16, Ui.alpha(0xFFFFFFFF, 0.5f * open));
                continue;
            }

            // The reference just learned glows for a while.
            boolean fresh = ref.id().equals(freshRef) && solvedAt >= 0;
            if (fresh) {
                // The glow is full until 1 second after the solve and then fades out over 2.5
                // seconds. For example, 2.25 seconds after the solve it is at 0.5, and from 3.5
                // seconds on it is gone.
                float age = Mth.clamp(1f - (Util.getMillis() - solvedAt - 1000L) / 2500f, 0f, 1f);
                if (age > 0 && Quality.glow()) {
                    Ui.sprite(extractor, "console/glow", box.x() - 12, box.y() - 20, box.w() + 24,
                            box.h() + 40, Ui.alpha(ref.color(), 0.5f * age * open));
                }
            }

            boolean picked = cross && selected && !solved;
            // Short cards have no room for the fits line, so a picked card shows its fit state by
            // colouring its name cyan or red.
            int color = low && picked ? (fits.contains(ref) ? Ui.CYAN : Ui.RED)
                    : (selected ? Ui.TEXT : Ui.TEXT_DIM);
            if (tiny) {
                // Name, symbol and line bar in one band.
                MutableComponent symbol = Component.literal(ref.symbol());
                Ui.text(extractor, refName(ref), box.x() + 5, box.y() + 2, Ui.alpha(color, open), 1);
                Ui.text(extractor, symbol, box.x() + box.w() - 5 - Ui.width(symbol, 1), box.y() + 2,
                        Ui.alpha(ref.color(), open), 1);
                int bx = box.x() + 5, bw = box.w() - 10, by = box.y() + box.h() - 3;
                extractor.fill(bx, by, bx + bw, by + 1, Ui.alpha(Ui.SLATE, 0.7f * open));
                for (Spectra.Line line : ref.lines()) {
                    // The mini line bar spans Spectra.low() to Spectra.high(), the full reference
                    // range rather than the visible band, so all of a reference's lines appear on
                    // its card.
                    int lx = bx + Math.round((line.nm() - Spectra.low()) / (Spectra.high() - Spectra.low()) * (bw - 1));
                    extractor.fill(lx, by - (line.strength() == 3 ? 6 : line.strength() == 2 ? 4 : 2),
                            lx + 1, by, Ui.alpha(ref.color(), (line.strong() ? 1f : 0.6f) * open));
                }
                continue;
            }
            Ui.text(extractor, refName(ref), box.x() + 6, box.y() + 5 - shift / 2, Ui.alpha(color, open), 1);
            MutableComponent symbol = Component.literal(ref.symbol());
            Ui.text(extractor, symbol, box.x() + 6, box.y() + 17 - shift, Ui.alpha(ref.color(), open), 1);

            int bx = box.x() + 10 + Ui.width(symbol, 1);
            int bw = box.x() + box.w() - 6 - bx;
            extractor.fill(bx, box.y() + 25 - shift, bx + bw, box.y() + 26 - shift, Ui.alpha(Ui.SLATE, 0.7f * open));
            for (Spectra.Line line : ref.lines()) {
                int lx = bx + Math.round((line.nm() - Spectra.low()) / (Spectra.high() - Spectra.low()) * (bw - 1));
                int h = line.strength() == 3 ? 8 : line.strength() == 2 ? 6 : 3;
                extractor.fill(lx, box.y() + 25 - shift - h, lx + 1, box.y() + 25 - shift, Ui.alpha(ref.color(), (line.strong() ? 1f : 0.6f) * open));
            }
            // On full-height cards the fit state is a line of text under the bar, shown only for
            // picked references before a solve.
            if (picked && !low) {
                boolean fit = fits.contains(ref);
                Ui.text(extractor, text(fit ? "fits" : "fits.not"), box.x() + 6, box.y() + 29,
                        Ui.alpha(fit ? Ui.CYAN : Ui.RED, 0.9f * open), 1);
            }
        }
    }

    private void drawButtons(GuiGraphicsExtractor extractor, Ui.View view, int y, float open, float seconds) {
        int centre = view.width() / 2;
        // Reset each frame so that, once solved, the identify and eject buttons are not drawn and
        // their boxes are zero-sized.
        identifyBox = new Box(0, 0, 0, 0);
        ejectBox = new Box(0, 0, 0, 0);
        if (!solved) {
            // The label reads "record" as soon as any mark exists, since the submission then
            // includes marks; the cost is appended when it is above zero.
            MutableComponent label = text(marks.isEmpty() ? "identify" : "record");
            if (payload.cost() > 0) {
                label.append("  ").append(text("cost", payload.cost()));
            }
            int width = Math.max(150, Ui.width(label, 1) + 28);
            identifyBox = new Box(centre - width / 2, y, width, 22);
            // Disabled while a request is out, while the source is blocked, or when tracked energy
            // is below the cost.
            boolean enabled = !waiting && block == Analysis.Block.NONE
                    && (energy < 0 || energy >= payload.cost());
            button(extractor, view, identifyBox, label, enabled, true, open, seconds);

            // Bodies cannot be ejected.
            if (!source.body()) {
                // Eject gets a box only when the source is not a body, so mouseClicked cannot send
                // an eject for a body.
                MutableComponent eject = text("eject");
                ejectBox = new Box(stripBox.x(), y, Ui.width(eject, 1) + 24, 22);
                button(extractor, view, ejectBox, eject, !waiting, false, open, seconds);
            }
        }
        MutableComponent book = text("book");
        int width = Ui.width(book, 1) + 24;
        bookBox = new Box(stripBox.x() + stripBox.w() - width, y, width, 22);
        button(extractor, view, bookBox, book, true, false, open, seconds);
    }

    private void button(GuiGraphicsExtractor extractor, Ui.View view, Box box, Component label, boolean enabled,
                        boolean accent, float open, float seconds) {
        boolean hovered = enabled && box.has(view);
        Ui.sprite(extractor, hovered ? "journal/tab_hover" : (accent && enabled ? "journal/tab_selected" : "journal/tab"),
                box.x(), box.y(), box.w(), box.h(), Ui.alpha(0xFFFFFFFF, (enabled ? 1f : 0.5f) * open));
        int color = !enabled ? Ui.TEXT_FAINT : (accent ? Ui.GOLD : (hovered ? Ui.TEXT : Ui.TEXT_DIM));
        Ui.textCentered(extractor, label, box.x() + box.w() / 2, box.y() + 7, Ui.alpha(color, open), 1);
    }

    private void burst(float x, float y, int color, long now) {
        burst(x, y, color, now, 7, stripBox.h());
    }

    /** Scatters sparks from a point. */
    private void burst(float x, float y, int color, long now, int count, float spread) {
        // The count goes through Quality.cues, so the spark count depends on the quality setting.
        // Speeds run from 20 to 80 pixels per second with a 30 pixel-per-second upward bias, one
        // spark in four is white, and lives last 0.5 to 1.2 seconds.
        for (int i = 0, n = Quality.cues(count); i < n; i++) {
            float angle = (float) (random.nextFloat() * Math.PI * 2);
            float speed = 20f + random.nextFloat() * 60f;
            sparks.add(new Spark(x, y + (random.nextFloat() - 0.5f) * spread,
                    Mth.cos(angle) * speed, Mth.sin(angle) * speed - 30f, now,
                    random.nextInt(4) == 0 ? 0xFFFFFFFF : color, 0.5f + random.nextFloat() * 0.7f));
        }
    }

    private void drawSparks(GuiGraphicsExtractor extractor, long now) {
        if (sparks.isEmpty()) {
            return;
        }
        Ui.layer(extractor);
        // Expired sparks are removed before drawing, so the list only grows while bursts come
        // faster than their sparks die.
        sparks.removeIf(spark -> (now - spark.born) / 1000f > spark.life);
        for (Spark spark : sparks) {
            float t = (now - spark.born) / 1000f;
            float x = spark.x + spark.vx * t;
            // The 70·t² term pulls sparks down after their upward start; sparks shrink from 2
            // pixels to 1 once half their life has passed.
            float y = spark.y + spark.vy * t + 70f * t * t;
            float fade = 1f - t / spark.life;
            int size = fade > 0.5f ? 2 : 1;
            extractor.fill(Math.round(x), Math.round(y), Math.round(x) + size, Math.round(y) + size,
                    Ui.alpha(spark.color, fade));
        }
    }

    // -------------------------------------------------------------------- card

    private ItemStack giftItem = ItemStack.EMPTY;

    /** Parses "dust;item;count" from the verdict. */
    private void gift(String gift) {
        // Both values are reset first, so a malformed gift shows nothing from an earlier verdict.
        giftDust = 0;
        giftItem = ItemStack.EMPTY;
        // The −1 limit keeps trailing empty parts. For example, "5;;0" still splits into three
        // parts and gives 5 dust and no item. "12;minecraft:diamond;2" gives 12 dust and a stack
        // of two.
        String[] parts = gift.split(";", -1);
        if (parts.length != 3) {
            return;
        }
        try {
            giftDust = Integer.parseInt(parts[0]);
            if (!parts[1].isEmpty()) {
                giftItem = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(parts[1])),
                        Integer.parseInt(parts[2]));
            }
        } catch (RuntimeException ignored) {
            // The stack is built only after both its arguments parse, so a bad item id or count
            // leaves giftItem empty and dust at 0.
            giftDust = 0;
        }
    }

    private record Gain(ItemStack icon, Component text, int color) {
    }

    /** What the reading gained, one line each. */
    private List<Gain> gains(Spectra.@Nullable Ref ref) {
        // One line each, in this order: the item reward, stardust, the completion bonus once dust
        // reaches Uses.stardust("complete"), entities this source is a weakness of, and a scanner
        // channel opened by the new reference.
        List<Gain> gains = new ArrayList<>();
        if (!giftItem.isEmpty()) {
            Component name = giftItem.getCount() > 1
                    ? Component.empty().append(giftItem.getHoverName()).append(" ×" + giftItem.getCount())
                    : giftItem.getHoverName();
            gains.add(new Gain(giftItem, text("reward", name), Ui.GOLD));
        }
        if (giftDust > 0) {
            gains.add(new Gain(new ItemStack(ModItems.STARDUST.get()), text("stardust", giftDust), Ui.VIOLET));
        }
        if (giftDust >= Uses.stardust("complete")) {
            gains.add(new Gain(new ItemStack(ModItems.STAR_JOURNAL.get()), text("complete"), Ui.GOLD));
        }
        // Entities this source is a weakness of.
        List<String> weak = Uses.weak(source.id());
        // The weakness names are joined with commas and shown with the source's first item as the
        // icon, or no icon when it has none.
        if (!weak.isEmpty()) {
            MutableComponent names = Component.empty();
            for (int i = 0; i < weak.size(); i++) {
                names.append(i == 0 ? "" : ", ").append(Component.translatable("entity.unbound." + weak.get(i)));
            }
            gains.add(new Gain(sample(source), text("weak.found", names), 0xFFFF8A70));
        }
        // A reference that opens an ore scanner channel.
        if (ref != null && Uses.scannable(ref.id())) {
            gains.add(new Gain(new ItemStack(ModItems.ORE_SCANNER.get()), text("opens.scan", refName(ref)), Ui.CYAN));
        }
        return gains;
    }

    private static ItemStack sample(Spectra.Source source) {
        // Uses only the first listed item of the source.
        return source.items().isEmpty() ? ItemStack.EMPTY
                : new ItemStack(BuiltInRegistries.ITEM.getValue(source.items().getFirst()));
    }

    private void drawCard(GuiGraphicsExtractor extractor, Ui.View view, float open, float seconds) {
        Spectra.Ref ref = Spectra.ref(freshRef);
        // The panel height is summed from the same parts that are drawn below: 62 plus the note
        // for the header, 48 plus the reference note, 22 per recipe and per gain, 20 for the marks
        // row, and 26 for the footer. Any change to the drawing must keep this sum in step.
        int width = Math.min(520, view.width() - 120);
        int inner = width - 40;
        MutableComponent note = Component.translatable("spectrum.unbound.source." + source.id() + ".note");
        MutableComponent refNote = ref == null ? Component.empty()
                : Component.translatable("spectrum.unbound.ref." + ref.id() + ".note");
        List<Spectra.Gated> gates = Spectra.recipes(source);
        // Title, note, then one line per thing the reading changed.
        int height = 62 + Ui.paragraphHeight(note, inner, 1) + 10;
        if (ref != null) {
            height += 48 + Ui.paragraphHeight(refNote, inner, 1) + 8;
        }
        List<Gain> gains = gains(ref);
        height += gates.size() * 22 + gains.size() * 22 + (source.marks().isEmpty() ? 0 : 20) + 12 + 14;

        int left = (view.width() - width) / 2;
        // Centred and kept at least 58 pixels from the top; it rises 16 pixels into place as the
        // card opens.
        int top = Math.max(58, (view.height() - height) / 2 - 10) + Math.round((1f - open) * 16f);

        Ui.layer(extractor);
        extractor.fill(0, 0, view.width(), view.height(), Ui.alpha(Ui.SPACE, 0.55f * open));
        if (Quality.glow()) {
            Ui.sprite(extractor, "console/glow", left - 60, top - 60, width + 120, height + 120,
                    Ui.alpha(ref != null ? ref.color() : Ui.GOLD, 0.22f * open));
        }
        Ui.sprite(extractor, "journal/panel", left, top, width, height, Ui.alpha(0xFFFFFFFF, open));

        int y = top + 18;
        Ui.text(extractor, text("verdict.known"), left + 20, y, Ui.alpha(Ui.CYAN, open), 1);
        y += 18;
        Ui.text(extractor, sourceName(source), left + 20, y, Ui.alpha(Ui.GOLD, open), 2);
        y += 24;
        y += Ui.paragraph(extractor, note, left + 20, y, inner, Ui.alpha(Ui.TEXT_DIM, open), 1) + 10;

        if (ref != null) {
            extractor.fill(left + 20, y, left + width - 20, y + 1, Ui.alpha(ref.color(), 0.5f * open));
            y += 10;
            Ui.text(extractor, text("verdict.new"), left + 20, y, Ui.alpha(Ui.CYAN, open), 1);
            y += 16;
            Ui.text(extractor, Component.literal(ref.symbol()).append("  ").append(refName(ref)),
                    left + 20, y, Ui.alpha(ref.color(), open), 2);
            y += 22;
            y += Ui.paragraph(extractor, refNote, left + 20, y, inner, Ui.alpha(Ui.TEXT_DIM, open), 1) + 8;
        }

        // One line per recipe the source gates, each with the result item's icon and name.
        for (Spectra.Gated gate : gates) {
            ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(gate.result()));
            Ui.item(extractor, stack, left + 20, y, 16);
            Ui.text(extractor, text("recipe", stack.getHoverName()), left + 42, y + 4, Ui.alpha(Ui.GOLD, open), 1);
            y += 22;
        }
        for (Gain gain : gains) {
            if (!gain.icon().isEmpty()) {
                Ui.item(extractor, gain.icon(), left + 20, y, 16);
            }
            Ui.text(extractor, gain.text(), left + 42, y + 4, Ui.alpha(gain.color(), open), 1);
            y += 22;
        }
        if (!source.marks().isEmpty()) {
            int tx = left + 20;
            for (String mark : source.marks()) {
                MutableComponent label = Component.translatable("spectrum.unbound.mark." + mark);
                int w = Ui.width(label, 1) + 14;
                // "life" and "acid" marks get their own colours, and every other mark is cyan.
                int color = mark.equals("life") ? Ui.GOLD : (mark.equals("acid") ? 0xFFD0E040 : Ui.CYAN);
                extractor.fill(tx, y, tx + w, y + 14, Ui.alpha(color, 0.18f * open));
                extractor.fill(tx, y + 13, tx + w, y + 14, Ui.alpha(color, open));
                Ui.text(extractor, label, tx + 7, y + 3, Ui.alpha(color, open), 1);
                tx += w + 8;
            }
            y += 20;
        }
        Ui.textCentered(extractor, text("card.close"), view.width() / 2, top + height - 18,
                Ui.alpha(Ui.TEXT_FAINT, open), 1);
    }

    // ------------------------------------------------------------------ tips

    private void drawTips(GuiGraphicsExtractor extractor, Ui.View view, List<Spectra.Ref> fits) {
        // Shows the tooltip for the first card under the pointer. A locked reference gets only a
        // locked notice, and a known one lists its strong lines.
        for (int i = 0; i < cards.size(); i++) {
            Spectra.Ref ref = Spectra.ref(cardRefs.get(i));
            if (ref != null && cards.get(i).has(view)) {
                if (!knows(ref)) {
                    Ui.tooltip(extractor, view, text("book.locked"), Ui.TEXT_DIM, List.of(), 200);
                    return;
                }
                List<Component> lines = List.of(lineList(ref));
                Ui.tooltip(extractor, view, refName(ref), ref.color(), lines, 240);
                return;
            }
        }
    }

    private Component lineList(Spectra.Ref ref) {
        // Only strong lines are listed, joined with " · ", each as a locale-aware wavelength
        // followed by its label when it has one.
        StringBuilder list = new StringBuilder();
        for (Spectra.Line line : ref.lines()) {
            if (!line.strong()) {
                continue;
            }
            if (!list.isEmpty()) {
                list.append(" · ");
            }
            list.append(decimal(line.nm()));
            if (!line.label().isEmpty()) {
                list.append(' ').append(line.label());
            }
        }
        return text("book.lines", list.toString());
    }

    // -------------------------------------------------------------- handbook

    /** Toggles between the handbook and the sample catalogue. */
    private void drawSamplesToggle(GuiGraphicsExtractor extractor, Ui.View view, float open, float seconds) {
        MutableComponent label = text(samplesPage ? "book.samples.back" : "book.samples");
        int w = Ui.width(label, 1) + 24;
        // Anchored to the bottom left of the view; it is accented on the main handbook page and
        // plain on the samples page.
        samplesBox = new Box(24, view.height() - 30, w, 22);
        button(extractor, view, samplesBox, label, true, !samplesPage, open, seconds);
    }

    /** One slot per sample source, read or not. */
    private void drawSamples(GuiGraphicsExtractor extractor, Ui.View view, float open, float seconds) {
        Progress progress = ClientProgress.get();
        // Filled once per screen with non-body sources that list at least one item, in
        // Spectra.sources() order. sampleSpot reuses this order to find a slot.
        if (sampleSources == null) {
            sampleSources = new ArrayList<>();
            for (Spectra.Source source : Spectra.sources()) {
                if (source.body() || source.items().isEmpty()) {
                    continue;
                }
                sampleSources.add(source);
                sampleStacks.add(new ItemStack(BuiltInRegistries.ITEM.getValue(source.items().getFirst())));
            }
        }
        int cell = 30;
        // Worked example: a view 640 wide gives 500/30 = 16 columns, clamped to 8–20, and a left
        // edge of (640 − 480)/2 = 80. sampleSpot repeats this layout and must stay in step with
        // it.
        int columns = Mth.clamp((view.width() - 140) / cell, 8, 20);
        int left = (view.width() - columns * cell) / 2;
        int top = 112;
        Ui.text(extractor, text("book.samples"), left, 66, Ui.alpha(Ui.GOLD, open), 2);
        Ui.paragraph(extractor, text("book.samples.note"), left, 90, columns * cell,
                Ui.alpha(Ui.TEXT_DIM, open), 1);

        int hover = -1;
        for (int i = 0; i < sampleSources.size(); i++) {
            int x = left + (i % columns) * cell;
            int y = top + (i / columns) * cell;
            boolean read = progress.has(sampleSources.get(i).key());
            boolean pointed = view.hovers(x, y, cell - 2, cell - 2);
            Ui.sprite(extractor, pointed ? "journal/slot_hover" : "journal/slot", x, y, cell - 2, cell - 2,
                    Ui.alpha(0xFFFFFFFF, (read ? 1f : 0.6f) * open));
            Ui.item(extractor, sampleStacks.get(i), x + 4, y + 4, 20);
            if (read) {
                extractor.fill(x + 3, y + cell - 6, x + cell - 5, y + cell - 5, Ui.alpha(Ui.GOLD, open));
            }
            if (pointed) {
                hover = i;
            }
        }

        // The check marks are drawn on a later layer, so they sit above the item icons of the read
        // slots.
        Ui.layer(extractor);
        for (int i = 0; i < sampleSources.size(); i++) {
            if (progress.has(sampleSources.get(i).key())) {
                Ui.sprite(extractor, "quest/check", left + (i % columns) * cell + cell - 14,
                        top + (i / columns) * cell + 1, 10, 10, Ui.alpha(0xFFFFFFFF, open));
            }
        }
        drawSamplesToggle(extractor, view, open, seconds);
        // From a reading, a button back to the spectrum.
        if (source != null) {
            MutableComponent back = text("back");
            int width = Ui.width(back, 1) + 24;
            bookBox = new Box(view.width() - 24 - width, view.height() - 30, width, 22);
            button(extractor, view, bookBox, back, true, false, open, seconds);
        }
        KeyHint.drawCentered(extractor,
                source != null ? text("keys.book", cap("Tab"), cap("Esc"))
                        : text(parent != null ? "keys.journal" : "keys.close", cap("Esc")),
                view.width() / 2, view.height() - 14, Ui.alpha(Ui.TEXT_FAINT, 0.8f * open));

        if (hover >= 0) {
            Spectra.Source source = sampleSources.get(hover);
            boolean read = progress.has(source.key());
            List<Component> lines = new ArrayList<>();
            lines.add(read ? sourceName(source) : text("book.sample.new"));
            // Finds the lowest grade from 1 to 4 that reads the source at zero stretch and notes
            // it only when it is above 1. If no grade works, no line is added.
            for (int needed = 1; needed <= 4; needed++) {
                if (Analysis.blocked(source, 0f, Spectra.instrument(needed)) != Analysis.Block.NONE) {
                    continue;
                }
                if (needed > 1) {
                    lines.add(text("book.sample.needs", needed));
                }
                break;
            }
            List<String> weak = Uses.weak(source.id());
            if (!weak.isEmpty()) {
                MutableComponent names = Component.empty();
                for (int i = 0; i < weak.size(); i++) {
                    names.append(i == 0 ? "" : ", ").append(Component.translatable("entity.unbound." + weak.get(i)));
                }
                lines.add(text("weak.line", names).withStyle(style -> style.withColor(0xFF8A70)));
            }
            // Adds a hint when the source has any reward entry.
            if (!Uses.rewards(source.id()).isEmpty()) {
                lines.add(text("book.sample.opens").withStyle(style -> style.withColor(0xF0C868)));
            }
            Ui.tooltip(extractor, view, sampleStacks.get(hover).getHoverName(), read ? Ui.GOLD : Ui.TEXT, lines, 260);
        }
    }

    private void drawHandbook(GuiGraphicsExtractor extractor, Ui.View view, float open, float seconds) {
        // The samples page replaces the whole handbook page and draws its own toggle, back button
        // and key hint.
        if (samplesPage) {
            drawSamples(extractor, view, open, seconds);
            return;
        }
        drawSamplesToggle(extractor, view, open, seconds);
        Progress progress = ClientProgress.get();
        int top = 66;
        int columns = COLUMNS;
        int cell = CARD_W + CARD_GAP;
        int span = columns * cell - CARD_GAP;
        // An unlimited spare height keeps 40-pixel cards for up to two rows and 33-pixel cards
        // beyond that. The bench calls fit again on its next frame, because the card height is
        // shared.
        fit(Integer.MAX_VALUE);
        drawPalette(extractor, view, top, open, seconds, List.of(), false);
        int left = (view.width() - span) / 2;
        int y = top + paletteH() + 12;

        // Only sources the player has read appear. The two groups below show non-body sources
        // first, then bodies, and a group with no read sources draws no heading.
        List<Spectra.Source> read = new ArrayList<>();
        for (Spectra.Source source : Spectra.sources()) {
            if (progress.has(source.key())) {
                read.add(source);
            }
        }

        // Nothing known yet: say so.
        boolean anyRef = false;
        for (Spectra.Ref ref : Spectra.refs()) {
            anyRef |= knows(ref);
        }
        if (!anyRef && read.isEmpty()) {
            Ui.paragraphCentered(extractor, text("book.empty"), view.width() / 2, y + 30, span - 80,
                    Ui.alpha(Ui.TEXT_DIM, open), 1);
        }

        for (int group = 0; group < 2; group++) {
            boolean body = group == 1;
            int count = 0;
            for (Spectra.Source source : read) {
                count += source.body() == body ? 1 : 0;
            }
            if (count == 0) {
                continue;
            }
            Ui.text(extractor, text(body ? "book.bodies" : "book.sources"), left, y, Ui.alpha(Ui.TEXT_FAINT, open), 1);
            y += 16;
            int chipX = left;
            for (Spectra.Source source : read) {
                if (source.body() != body) {
                    continue;
                }
                MutableComponent name = sourceName(source);
                // A short chip label: the name up to its first colon or comma.
                String short_ = name.getString();
                // The chip label is cut at the first colon when one follows the first character,
                // and otherwise at the first comma. For example, "Sun, our star" becomes "Sun".
                int cut = short_.indexOf(':') > 0 ? short_.indexOf(':') : short_.indexOf(',');
                name = Component.literal(cut > 0 ? short_.substring(0, cut) : short_);
                int w = Ui.width(name, 1) + 16;
                // A chip that would cross the right edge of the span wraps to a new row, 20 pixels
                // down.
                if (chipX + w > left + span) {
                    chipX = left;
                    y += 20;
                }
                Box box = new Box(chipX, y, w, 17);
                chips.add(box);
                chipSources.add(source.id());
                boolean chosen = bookSource.equals(source.id());
                boolean over = box.has(view);
                extractor.fill(box.x(), box.y(), box.x() + box.w(), box.y() + box.h(),
                        Ui.alpha(chosen ? 0xFF2A3A66 : (over ? 0xFF1E2848 : 0xFF141A30), 0.95f * open));
                extractor.fill(box.x(), box.y() + box.h() - 1, box.x() + box.w(), box.y() + box.h(),
                        Ui.alpha(chosen ? Ui.GOLD : (body ? Ui.CYAN : Ui.SLATE), open));
                Ui.text(extractor, name, box.x() + 8, box.y() + 4, Ui.alpha(chosen ? Ui.GOLD : (over ? Ui.TEXT : Ui.TEXT_DIM), open), 1);
                chipX += w + 6;
            }
            y += 26;
        }

        // The page itself.
        Spectra.Source source = Spectra.source(bookSource);
        // A chosen source page wins over a reference page, and a reference page needs the
        // reference to be known. The panel is skipped when the space left is 60 pixels or less,
        // and it is never taller than 176.
        Spectra.Ref ref = Spectra.ref(bookRef);
        int panelTop = y + 4;
        int panelH = Math.min(view.height() - panelTop - 26, 176);
        if (panelH > 60 && (source != null || ref != null && knows(ref))) {
            Ui.sprite(extractor, "journal/inset", left, panelTop, span, panelH, Ui.alpha(0xFFFFFFFF, open));
            int x = left + 14, py = panelTop + 12, pw = span - 28;
            List<Analysis.Shown> pageLines;
            boolean emission;
            if (source != null) {
                Ui.text(extractor, sourceName(source), x, py, Ui.alpha(Ui.GOLD, open), 2);
                // A source page shows the source at zero shift and stretch through grade 0. A
                // reference page builds its lines straight from the reference and always draws
                // them as emission.
                pageLines = Analysis.lines(source, 0f, 0f, Spectra.instrument(0));
                emission = source.emission();
            } else {
                Ui.text(extractor, Component.literal(ref.symbol()).append("  ").append(refName(ref)), x, py, Ui.alpha(ref.color(), open), 2);
                pageLines = new ArrayList<>();
                for (Spectra.Line line : ref.lines()) {
                    pageLines.add(new Analysis.Shown(line.nm(), line, ref.id()));
                }
                emission = true;
            }
            py += 24;
            // The page spectrum is 14 to 28 pixels tall, growing with the panel height above 120.
            int trough = Math.min(28, Math.max(14, panelH - 120));
            page.update(pw, trough, pageLines, Spectra.screenLow(), hi(), 0f, emission, 0.03f, (bookSource + "/" + bookRef).hashCode(), Spectra.instrument(0));
            page.draw(extractor, x, py, open);
            // Wavelength ticks under the page spectrum.
            for (int nm = 400; nm <= hi(); nm += 50) {
                // Ticks every 50 nm from 400 up to hi(), placed on the same linear scale as xOf
                // but across the page width.
                int rx = x + Math.round((nm - Spectra.screenLow()) / (hi() - Spectra.screenLow()) * pw);
                extractor.fill(rx, py + trough, rx + 1, py + trough + 3, Ui.alpha(Ui.TEXT_FAINT, open));
                Ui.textCentered(extractor, Component.literal(String.valueOf(nm)), rx, py + trough + 5, Ui.alpha(Ui.TEXT_FAINT, open), 1);
            }
            py += trough + 20;

            if (source != null) {
                MutableComponent made = Component.empty();
                for (String id : source.refs()) {
                    Spectra.Ref part = Spectra.ref(id);
                    if (part != null) {
                        // A separator goes before every reference except the first, checked
                        // through the siblings already appended.
                        if (!made.getSiblings().isEmpty()) {
                            made.append(Component.literal(" · ").withColor(Ui.TEXT_FAINT));
                        }
                        made.append(Component.literal(part.symbol() + " ").withColor(part.color()))
                                .append(refName(part).withColor(Ui.TEXT_DIM));
                    }
                }
                py += Ui.paragraph(extractor, text("book.made", made), x, py, pw, Ui.alpha(Ui.TEXT_DIM, open), 1) + 4;
                py += Ui.paragraph(extractor, Component.translatable("spectrum.unbound.source." + source.id() + ".note"), x, py, pw, Ui.alpha(Ui.TEXT_DIM, open), 1) + 4;
                for (Spectra.Gated gate : Spectra.recipes(source)) {
                    ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(gate.result()));
                    py += Ui.paragraph(extractor, text("book.opens", stack.getHoverName()), x, py, pw, Ui.alpha(Ui.GOLD, open), 1) + 2;
                }
                int mx = x;
                for (String mark : source.marks()) {
                    MutableComponent label = Component.translatable("spectrum.unbound.mark." + mark);
                    Ui.text(extractor, label, mx, py + 2, Ui.alpha(mark.equals("life") ? Ui.GOLD : (mark.equals("acid") ? 0xFFD0E040 : Ui.CYAN), open), 1);
                    mx += Ui.width(label, 1) + 16;
                }
            } else {
                py += Ui.paragraph(extractor, lineList(ref), x, py, pw, Ui.alpha(Ui.TEXT, open), 1) + 4;
                Ui.paragraph(extractor, Component.translatable("spectrum.unbound.ref." + ref.id() + ".note"), x, py, pw, Ui.alpha(Ui.TEXT_DIM, open), 1);
            }
        }

        // From a reading, a button back to the spectrum; from the shelf, none.
        MutableComponent back = text(this.source == null ? "keys.book" : "back");
        // The standalone handbook has no reading to go back to, so it draws no back button and Esc
        // closes it or returns to the parent.
        if (this.source != null) {
            int width = Ui.width(back, 1) + 24;
            bookBox = new Box(view.width() - 24 - width, view.height() - 30, width, 22);
            button(extractor, view, bookBox, back, true, false, open, seconds);
        }
        KeyHint.drawCentered(extractor,
                this.source != null ? text("keys.book", cap("Tab"), cap("Esc"))
                        : text(parent != null ? "keys.journal" : "keys.close", cap("Esc")),
                view.width() / 2, view.height() - 14, Ui.alpha(Ui.TEXT_FAINT, 0.8f * open));
    }

    /** The first-use tutorial card. */
    private void drawTutor(GuiGraphicsExtractor extractor, Ui.View view, float open) {
        int width = Math.min(520, view.width() - 120);
        int inner = width - 40;
        // 76 pixels cover the title and the footer; the three paragraph heights are added the same
        // way they are drawn below.
        int height = 76;
        for (int i = 1; i <= 3; i++) {
            height += Ui.paragraphHeight(text("tutor." + i), inner, 1) + 8;
        }
        int left = (view.width() - width) / 2;
        int top = Math.max(60, (view.height() - height) / 2);
        Ui.layer(extractor);
        extractor.fill(0, 0, view.width(), view.height(), Ui.alpha(Ui.SPACE, 0.6f * open));
        Ui.sprite(extractor, "journal/panel", left, top, width, height, Ui.alpha(0xFFFFFFFF, open));
        int y = top + 20;
        Ui.text(extractor, text("tutor.title"), left + 20, y, Ui.alpha(Ui.GOLD, open), 2);
        y += 28;
        for (int i = 1; i <= 3; i++) {
            y += Ui.paragraph(extractor, text("tutor." + i), left + 20, y, inner, Ui.alpha(Ui.TEXT, open), 1) + 8;
        }
        Ui.textCentered(extractor, text("tutor.close"), view.width() / 2, top + height - 20, Ui.alpha(Ui.TEXT_FAINT, open), 1);
    }

    private boolean tutoring() {
        // Shown only on the bench of an unsolved reading while no reference is known and the
        // tutorial has not been dismissed.
        return !tutored && source != null && !handbook && !solved && !visible();
    }

    public static void tutored(boolean tutored) {
        SpectrumScreen.tutored = tutored;
    }

    // ------------------------------------------------------------------ logic

    /** The nearest unexplained strong feature to a screen column, within a few pixels. */
    private Analysis.@Nullable Feature featureAt(int mouseX, List<Spectra.Ref> fits) {
        Analysis.Feature best = null;
        // The distance is measured from the feature's edge: the distance to its centre, less half
        // its width in pixels. A pointer inside a wide feature gives a negative value. Only
        // unexplained strong features within 5 pixels qualify, and the nearest wins.
        float bestDistance = 5f;
        for (Analysis.Feature feature : features) {
            if (!feature.strong() || explainer(feature, fits) != null) {
                continue;
            }
            float distance = Math.abs(xOf(feature.nm()) - mouseX) - feature.width() * pixelsPerNm() / 2f;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = feature;
            }
        }
        return best;
    }

    private void toggle(String ref) {
        // Once solved, the chosen set is the true solution and stays fixed.
        if (solved) {
            return;
        }
        // Set.remove returns false when the id was absent, so one call both tests for the id and
        // removes it; an absent id is then added.
        if (!chosen.remove(ref)) {
            chosen.add(ref);
            Ui.play(ModSounds.of("act.spectrum.pick"), 1.3f, 0.6f);
        } else {
            Ui.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_HIT), 0.9f, 0.4f);
        }
        // Marks on features the new choice explains are dropped.
        List<Spectra.Ref> fits = fitting();
        // After the change, marks on features now explained by a fitting reference are dropped, so
        // a feature is never both explained and marked. Removing a reference does not bring back
        // marks dropped earlier.
        marks.removeIf(point -> {
            for (Analysis.Feature feature : features) {
                if (Math.abs(feature.nm() - point) <= Analysis.markTolerance(tool) && explainer(feature, fits) != null) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Snaps the offset, within a nanometre, so a strong line of a chosen
     * reference lands on a spectrum line, keeping the best-scoring offset.
     */
    private void snap() {
        // Snapping needs at least one known chosen reference; unknown ids are ignored.
        List<Spectra.Ref> refs = new ArrayList<>();
        for (String id : chosen) {
            Spectra.Ref ref = Spectra.ref(id);
            if (ref != null) {
                refs.add(ref);
            }
        }
        if (refs.isEmpty()) {
            return;
        }
        float best = Float.NaN;
        float bestScore = Float.NEGATIVE_INFINITY;
        for (Spectra.Ref ref : refs) {
            for (Spectra.Line line : ref.lines()) {
                if (!line.strong()) {
                    continue;
                }
                for (Analysis.Shown shown : lines) {
                    float offset = shown.nm() - line.nm() * (1f + stretch);
                    // Only candidates within 1 nm of the current offset are considered. At offset
                    // 3.2 the 3.7 candidate is scored, while one at 5.0 is not.
                    if (Math.abs(offset - this.offset) > 1f) {
                        continue; // a snap is adjusting, not relocating
                    }
                    // Scores are compared over all chosen references together; at equal score the
                    // candidate nearer the current offset wins.
                    float s = score(refs, offset);
                    // Prefer the nearer offset at equal score.
                    if (s > bestScore || (s == bestScore && Math.abs(offset - this.offset) < Math.abs(best - this.offset))) {
                        bestScore = s;
                        best = offset;
                    }
                }
            }
        }
        // Nothing moves when there is no candidate, when the best candidate scores below the
        // current offset, or when it already equals it. An equal score at a different offset does
        // move.
        if (Float.isNaN(best) || bestScore < score(refs, offset) || best == offset) {
            return;
        }
        // The fit sound and sparks play only when the move makes more references fit; otherwise a
        // soft tap plays.
        int before = fitting().size();
        offset = best;
        List<Spectra.Ref> after = fitting();
        if (after.size() > before) {
            snappedAt = Util.getMillis();
            Ui.play(ModSounds.of("act.spectrum.fit"), 1.6f, 0.8f);
            Ui.play(ModSounds.layer(SoundEvents.COPPER_BULB_TURN_ON), 1.2f, 0.5f);
            // Sparks off the strong lines of the fitting references.
            for (Spectra.Ref ref : after) {
                for (Spectra.Line line : ref.lines()) {
                    if (line.strong()) {
                        burst(xOf(Analysis.place(line.nm(), offset, stretch)), stripBox.y() + stripBox.h(), ref.color(), snappedAt, 3, 6f);
                    }
                }
            }
        } else {
            Ui.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_HIT), 1.5f, 0.3f);
        }
    }

    /**
     * For far sources: pairs each visible strong line of the chosen references
     * with the nearest strong spectrum line and fits a straight line through
     * the pairs. The slope gives the stretch and the intercept the offset;
     * the fit is applied only if every pair lies on it.
     */
    private void refine() {
        // Only for far sources before a solve, since only they use stretch.
        if (source == null || !source.far() || solved) {
            return;
        }
        List<float[]> pairs = new ArrayList<>();
        for (String id : chosen) {
            Spectra.Ref ref = Spectra.ref(id);
            if (ref == null) {
                continue;
            }
            // A reference counts only if all its visible strong lines have a partner.
            List<float[]> mine = new ArrayList<>();
            boolean clean = true;
            for (Spectra.Line line : ref.lines()) {
                // Strong lines are tested at their stretched wavelength, and lines the instrument
                // cannot see are skipped.
                if (!line.strong() || !tool.sees(line.nm() * (1f + stretch))) {
                    continue;
                }
                float want = Analysis.place(line.nm(), offset, stretch);
                float nearest = Float.NaN;
                for (Analysis.Shown shown : lines) {
                    // Each reference line pairs with the nearest strong shown line to its current
                    // placement. A gap of more than 2 nm disqualifies the whole reference.
                    if (shown.line().strong() && (Float.isNaN(nearest) || Math.abs(shown.nm() - want) < Math.abs(nearest - want))) {
                        nearest = shown.nm();
                    }
                }
                if (Float.isNaN(nearest) || Math.abs(nearest - want) > 2f) {
                    clean = false;
                    break;
                }
                mine.add(new float[]{line.nm(), nearest});
            }
            // A reference adds its pairs only when all its visible strong lines paired and there
            // are at least two of them.
            if (clean && mine.size() >= 2) {
                pairs.addAll(mine);
            }
        }
        if (pairs.size() < 2) {
            return;
        }
        // Least-squares line through (reference nm, shown nm). Worked example: pairs (500, 505)
        // and (600, 606) give a denominator of 10000, a slope of 1.01 and an intercept of 0, so
        // stretch becomes 0.01 and offset 0.
        double sx = 0, sy = 0, sxx = 0, sxy = 0;
        for (float[] pair : pairs) {
            sx += pair[0];
            sy += pair[1];
            sxx += pair[0] * (double) pair[0];
            sxy += pair[0] * (double) pair[1];
        }
        double n = pairs.size();
        double denominator = n * sxx - sx * sx;
        // The denominator is n² times the variance of the reference wavelengths, so a value under
        // 1 means they nearly coincide.
        if (Math.abs(denominator) < 1.0) {
            return; // all at one wavelength: no slope to read
        }
        double slope = (n * sxy - sx * sy) / denominator;
        double intercept = (sy - slope * sx) / n;
        for (float[] pair : pairs) {
            // Every pair must lie within 0.12 nm of the fitted line, or nothing changes.
            if (Math.abs(slope * pair[0] + intercept - pair[1]) > 0.12) {
                return; // not one line to one line: refuse rather than guess
            }
        }
        float derived = (float) (slope - 1d);
        // The derived stretch may be slightly negative, down to −0.002, and may exceed zMax by up
        // to 0.01; values outside are dropped.
        if (derived < -0.002f || derived > Spectra.zMax() + 0.01f) {
            return;
        }
        // As in snap, feedback plays only when more references fit afterwards, but here no sound
        // plays otherwise.
        int before = fitting().size();
        stretch = derived;
        offset = (float) intercept;
        List<Spectra.Ref> after = fitting();
        if (after.size() > before) {
            snappedAt = Util.getMillis();
            Ui.play(ModSounds.of("act.spectrum.fit"), 1.6f, 0.8f);
            Ui.play(ModSounds.layer(SoundEvents.COPPER_BULB_TURN_ON), 1.2f, 0.5f);
            for (Spectra.Ref ref : after) {
                for (Spectra.Line line : ref.lines()) {
                    if (line.strong()) {
                        burst(xOf(Analysis.place(line.nm(), offset, stretch)), stripBox.y() + stripBox.h(),
                                ref.color(), snappedAt, 3, 6f);
                    }
                }
            }
        }
    }

    /** Changes the stretch by a step, keeping the wavelength under `pivot` still. */
    private void stretchBy(float step, float pivot) {
        // under is the reference wavelength currently at the pivot. Subtracting under·Δstretch
        // from the offset keeps under·(1 + stretch) + offset constant. For example, pivot 500,
        // offset 0, stretch 0 and a step of 0.0005 give an offset of −0.25, and 500·1.0005 − 0.25
        // = 500.
        float under = (pivot - offset) / (1f + stretch);
        // Clamped at 0, so unlike refine this never produces a negative stretch.
        float next = Mth.clamp(stretch + step, 0f, Spectra.zMax() + 0.01f);
        offset -= under * (next - stretch);
        stretch = next;
    }

    private float score(List<Spectra.Ref> refs, float offset) {
        // Per reference, each hit adds 1 and a full fit adds 100, so fitting outweighs hit count.
        // Each strong line then loses 0.3 times its distance to the nearest shown line, capped at
        // the tool tolerance, which separates candidates with equal hits.
        float score = 0f;
        for (Spectra.Ref ref : refs) {
            score += Analysis.hitCount(ref, lines, offset, stretch, tool);
            if (Analysis.fits(ref, lines, offset, stretch, tool)) {
                score += 100f;
            }
            for (Spectra.Line line : ref.lines()) {
                if (!line.strong()) {
                    continue;
                }
                float nearest = tool.tolerance();
                for (Analysis.Shown shown : lines) {
                    nearest = Math.min(nearest, Math.abs(shown.nm() - Analysis.place(line.nm(), offset, stretch)));
                }
                score -= nearest * 0.3f;
            }
        }
        return score;
    }

    private void identify() {
        // No-op with no source, after a solve, or while a verdict is pending.
        if (source == null || solved || waiting) {
            return;
        }
        // Not enough energy: report it without sending.
        if (energy >= 0 && energy < payload.cost()) {
            // A shortfall in tracked energy shows the power verdict locally and nothing is sent.
            // The block state is not checked here.
            miss("power");
            return;
        }
        waiting = true;
        Ui.play(ModSounds.of("act.spectrum.identify"), 1.4f, 0.6f);
        // Mode 0 asks for identification; eject uses 1. The chosen ids go in pick order with the
        // current offset, stretch and marks.
        Services.NETWORK.sendToServer(new SpectrumSubmitPayload(payload.pos(), source.id(), 0,
                List.copyOf(chosen), offset, stretch, List.copyOf(marks)));
    }

    private void miss(String key) {
        // Records the time of the miss for the shake and the verdict line, and the key suffix for
        // the text.
        missAt = Util.getMillis();
        missKey = key;
        Ui.play(ModSounds.of("act.spectrum.miss"), 0.5f, 0.8f);
    }

    /** The server's answer to an identification. */
    public void verdict(SpectrumVerdictPayload result) {
        // Verdicts for any other source are ignored, and waiting stays set for them.
        if (source == null || !result.source().equals(source.id())) {
            return;
        }
        waiting = false;
        // A negative energy in the verdict leaves the local value unchanged.
        if (result.energy() >= 0) {
            energy = result.energy();
        }
        // Codes 1, 4, 5, 6 and 7 each map to a named verdict, 2 and 3 are successes, and code 0 or
        // any unlisted code shows the plain miss.
        switch (result.verdict()) {
            case 1 -> miss("complex");
            case 6 -> miss("blend");
            case 7 -> miss("range");
            case 4 -> miss("power");
            case 5 -> miss("gone");
            case 2, 3 -> {
                solved = true;
                solvedAt = Util.getMillis();
                freshRef = result.ref();
                gift(result.gift());
                // Resetting the sweep index lets every feature burst again, and the state jumps to
                // the true references at the true shift and stretch with marks cleared.
                lastSwept = -1;
                // Show the full solution at the true position.
                chosen.clear();
                chosen.addAll(source.refs());
                offset = payload.shift();
                stretch = payload.stretch();
                marks.clear();
                Ui.play(ModSounds.of("act.spectrum.solved"), 1.25f, 0.9f);
                Ui.play(ModSounds.layer(SoundEvents.BEACON_POWER_SELECT), 1.5f, 0.5f);
            }
            default -> miss("miss");
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        Ui.View view = Ui.view(event.x(), event.y());

        // Far sources: grabbing between the strip and the ruler stretches.
        if (event.button() == 3 && source != null && source.far() && !handbook && !solved
                && view.mouseY() >= stripBox.y() + stripBox.h() && view.mouseY() < rulerBox.y() + rulerBox.h()
                && stripBox.has(view.mouseX(), stripBox.y())) {
            // Button 3 between the strip bottom and the ruler bottom starts a stretch grab. pivot
            // is the reference wavelength under the pointer, which mouseDragged then keeps in
            // place.
            stretching = true;
            dragMouse = view.mouseX();
            dragStretch = stretch;
            dragOffset = this.offset;
            pivot = (nmAt(view.mouseX()) - this.offset) / (1f + stretch);
            return true;
        }

        // Any click while the tutorial is up only dismisses it.
        if (tutoring()) {
            tutored = true;
            Ui.play(ModSounds.layer(SoundEvents.BOOK_PAGE_TURN), 1.1f, 0.6f);
            return true;
        }
        // Every later case needs button 1; other buttons go to the default handling.
        if (event.button() != 1) {
            return super.mouseClicked(event, doubleClick);
        }

        // The samples toggle, on the handbook pages.
        if (handbook || source == null) {
            if (samplesBox.has(view)) {
                samplesPage = !samplesPage;
                Ui.play(ModSounds.layer(SoundEvents.BOOK_PAGE_TURN), 1.2f, 0.5f);
                return true;
            }
        }

        // The card swallows clicks until it closes, but ignores them for the first 1.4 seconds
        // after the solve so that a stray click does not skip the sweep.
        if (solved && !cardClosed && solvedAt >= 0) {
            if (Util.getMillis() - solvedAt > 1400) {
                cardClosed = true;
                Ui.play(ModSounds.layer(SoundEvents.BOOK_PAGE_TURN), 1.1f, 0.6f);
            }
            return true;
        }

        // The bench "book" button and the handbook "back" button share bookBox, so the same click
        // flips either way.
        if (bookBox.has(view)) {
            flip();
            return true;
        }
        // Cards come before chips and buttons. In the handbook a known card opens its page; on the
        // bench it toggles the reference. A click on a locked card is still consumed.
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).has(view)) {
                Spectra.Ref ref = Spectra.ref(cardRefs.get(i));
                if (ref != null && knows(ref)) {
                    if (handbook || source == null) {
                        bookRef = ref.id();
                        bookSource = "";
                        Ui.play(ModSounds.layer(SoundEvents.BOOK_PAGE_TURN), 1.2f, 0.5f);
                    } else {
                        toggle(ref.id());
                    }
                }
                return true;
            }
        }
        for (int i = 0; i < chips.size(); i++) {
            if (chips.get(i).has(view)) {
                bookSource = chipSources.get(i);
                Ui.play(ModSounds.layer(SoundEvents.BOOK_PAGE_TURN), 1.2f, 0.5f);
                return true;
            }
        }

        // The handbook consumes every other left click here, so none of the bench actions below
        // can run from it.
        if (handbook || source == null) {
            return true;
        }
        if (identifyBox.has(view)) {
            identify();
            return true;
        }
        if (ejectBox.has(view) && !waiting) {
            // Mode 1 with empty data asks the server to eject, and the screen closes without
            // waiting for an answer.
            Services.NETWORK.sendToServer(new SpectrumSubmitPayload(payload.pos(), source.id(), 1,
                    List.of(), 0f, 0f, List.of()));
            onClose();
            return true;
        }
        if (solved) {
            return true;
        }

        // On the ruler, or between the strip and the ruler: drag the references.
        if (rulerBox.has(view) || (view.mouseY() >= stripBox.y() + stripBox.h() && view.mouseY() < rulerBox.y()
                && stripBox.has(view.mouseX(), stripBox.y()))) {
            // Starts an offset drag on the ruler or in the gap above it. dragged stays false until
            // the pointer moves, so a press without movement does not snap.
            dragging = true;
            dragged = false;
            dragMouse = view.mouseX();
            dragOffset = offset;
            return true;
        }
        // On the strip: mark or unmark an unexplained feature.
        if (stripBox.has(view)) {
            // A strip click with no unexplained strong feature within reach does nothing but is
            // still consumed.
            Analysis.Feature feature = featureAt(view.mouseX(), fitting());
            if (feature != null) {
                // Clicking near a marked feature removes every mark within tolerance; otherwise
                // the feature's exact wavelength is added.
                boolean removed = marks.removeIf(mark -> Math.abs(mark - feature.nm()) <= Analysis.markTolerance(tool));
                if (!removed) {
                    marks.add(feature.nm());
                    Ui.play(ModSounds.of("act.spectrum.mark"), 1.7f, 0.6f);
                } else {
                    Ui.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_HIT), 1f, 0.4f);
                }
            }
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // Stretch changes by 1 per 8000 pixels: a 40-pixel drag adds 0.005. The offset is rebuilt
        // from the press-time values, so the pivot wavelength stays under the grab point.
        if (stretching) {
            Ui.View view = Ui.view(event.x(), event.y());
            // Dragging right stretches.
            stretch = Mth.clamp(dragStretch + (view.mouseX() - dragMouse) / 8000f, 0f, Spectra.zMax() + 0.01f);
            // Re-anchored, so the wavelength under the grab stays in place.
            offset = dragOffset - pivot * (stretch - dragStretch);
            return true;
        }
        if (!dragging) {
            return super.mouseDragged(event, dx, dy);
        }
        Ui.View view = Ui.view(event.x(), event.y());
        // Movement is taken from the press position, not per event. It becomes nanometres at the
        // strip scale and is clamped to ±(shiftMax + 8).
        float delta = view.mouseX() - dragMouse;
        if (Math.abs(delta) > 1f) {
            dragged = true;
        }
        float cap = Spectra.shiftMax() + 8f;
        offset = Mth.clamp(dragOffset + delta / pixelsPerNm(), -cap, cap);
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Releasing a stretch grab always tries refine; releasing an offset drag snaps and then
        // refines only if the pointer moved.
        if (stretching) {
            stretching = false;
            refine();
            return true;
        }
        if (!dragging) {
            return super.mouseReleased(event);
        }
        dragging = false;
        if (dragged) {
            snap(); // a drag settles onto a line; a click only points
            refine();
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling is consumed but ignored in the handbook and after a solve.
        if (handbook || source == null || solved) {
            return true;
        }
        // Vertical scroll wins, and horizontal scroll is used only when there is no vertical
        // movement.
        double delta = scrollY != 0 ? scrollY : scrollX;
        // Far sources: scrolling stretches, around the wavelength under the mouse.
        if (source.far() && !InputConstants.isKeyDown(225)) {
            // On a far source without key 225 held, each notch stretches by ±0.0005 around the
            // wavelength under the pointer, or around the band middle when the pointer is off the
            // strip, then tries refine.
            Ui.View view = Ui.view(mouseX, mouseY);
            boolean over = stripBox.has(view.mouseX(), stripBox.y());
            stretchBy((float) Math.signum(delta) * 0.0005f, over ? nmAt(view.mouseX()) : (Spectra.screenLow() + hi()) / 2f);
            Ui.play(ModSounds.layer(net.minecraft.sounds.SoundEvents.NOTE_BLOCK_HAT), 1.4f, 0.15f);
            refine();
            return true;
        }
        // Shift scrolls in whole nanometres.
        nudge((float) Math.signum(delta) * (InputConstants.isKeyDown(225) ? 1f : 0.1f));
        // Otherwise the offset moves by 0.1 nm per notch, or 1 nm with key 225 held, through
        // nudge.
        return true;
    }

    private void nudge(float step) {
        float cap = Spectra.shiftMax() + 8f;
        int before = fitting().size();
        // The result is rounded to a tenth of a nanometre. For example, 3.27 + 0.1 = 3.37 becomes
        // round(33.7)/10 = 3.4. It is then clamped like a drag.
        offset = Mth.clamp(Math.round((offset + step) * 10f) / 10f, -cap, cap);
        // A newly fitting reference answers with the fit sound.
        if (fitting().size() > before) {
            snappedAt = Util.getMillis();
            Ui.play(ModSounds.of("act.spectrum.fit"), 1.6f, 0.8f);
        } else {
            Ui.play(ModSounds.layer(net.minecraft.sounds.SoundEvents.NOTE_BLOCK_HAT), 1.6f, 0.15f);
        }
    }

    private void flip() {
        // The standalone handbook has no bench to flip back to.
        if (source == null) {
            return;
        }
        handbook = !handbook;
        // On opening the handbook with no page chosen, a solved reading opens its own source page,
        // and an unsolved one opens the first known reference.
        if (handbook && bookRef.isEmpty() && bookSource.isEmpty()) {
            // Open on something known.
            if (solved) {
                bookSource = source.id();
            } else {
                for (Spectra.Ref ref : Spectra.refs()) {
                    if (knows(ref)) {
                        bookRef = ref.id();
                        break;
                    }
                }
            }
        }
        Ui.play(ModSounds.layer(SoundEvents.BOOK_PAGE_TURN), 1f, 0.7f);
    }

    @Override
    public boolean keyPressed(KeyEvent key) {
        int code = key.key();
        // 41 Escape, 40 Enter, 44 Space, 43 Tab, 80 Left, 79 Right.
        if (tutoring() && code != 41) {
            // Any key except 41 dismisses the tutorial; 41 falls through and can close the screen.
            tutored = true;
            return true;
        }
        // While the result card is open, 41, 40 and 44 close it and 41 does not close the screen.
        // Other keys pass on.
        if (solved && !cardClosed && solvedAt >= 0 && (code == 41
                || code == 40 || code == 44)) {
            cardClosed = true;
            return true;
        }
        // Tab flips to the handbook and back.
        if (code == 43) {
            // Tab is handled before the handbook check, so it also flips back from the handbook.
            flip();
            return true;
        }
        if (handbook || source == null) {
            return super.keyPressed(key);
        }
        // Enter identifies only on the bench; the handbook passes it on through the check above.
        if (code == 40) {
            identify();
            return true;
        }
        // Left and right nudge by 0.1 nm, or 1 nm with shift held, and only before a solve.
        if (!solved && (code == 80 || code == 79)) {
            nudge((code == 80 ? -1f : 1f) * (key.hasShiftDown() ? 1f : 0.1f));
            return true;
        }
        return super.keyPressed(key);
    }

    @Override
    public void onClose() {
        // Return to the screen that opened this one, if any.
        if (parent != null) {
            // Returns to the screen that opened the handbook instead of closing the whole GUI.
            minecraft.gui.setScreen(parent);
            return;
        }
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the analyzer is open.
        return false;
    }

    // Scripted drivers.

    /** Toggles a reference as a click on its card would. */
    public void choose(String ref) {
        // The public methods from here on drive the same state as player input, without any
        // layout, so a script can run a reading step by step.
        toggle(ref);
    }

    public void slide(float offset, boolean snap) {
        // Sets the offset directly. With snap, it then tries the same snap a finished drag would,
        // which can only move it by up to 1 nm.
        this.offset = offset;
        if (snap) {
            snap();
        }
    }

    /** Sets the stretch, keeping the middle of the band still. */
    public void stretchTo(float target, boolean solve) {
        // Steps from the current stretch to the target around the band middle, so it is clamped
        // the same way as scrolling.
        stretchBy(target - stretch, (Spectra.screenLow() + hi()) / 2f);
        if (solve) {
            refine();
        }
    }

    /** The true stretch of the source being read. */
    public float trueStretch() {
        return payload.stretch();
    }

    /** Offsets the ruler so a reference wavelength lands where it really is. */
    public void pin(float nm) {
        // Sets the offset so this reference wavelength, at the current stretch, lands exactly
        // where the true shift and stretch place it.
        this.offset = Analysis.place(nm, payload.shift(), payload.stretch()) - nm * (1f + stretch);
    }

    /**
     * Sets offset and stretch without clamping, optionally followed by the same refine a stretch
     * release runs.
     */
    public void place(float offset, float stretch, boolean refine) {
        this.offset = offset;
        this.stretch = stretch;
        if (refine) {
            refine();
        }
    }

    public void mark(float nm) {
        // Adds every unmarked strong feature within 1.5 nm of the wavelength, so one call can mark
        // more than one feature.
        for (Analysis.Feature feature : features) {
            if (Math.abs(feature.nm() - nm) <= 1.5f && feature.strong() && !marked(feature)) {
                marks.add(feature.nm());
            }
        }
    }

    public void markAll() {
        // Marks every strong feature no fitting reference explains, which is what a complete
        // submission with marks needs.
        List<Spectra.Ref> fits = fitting();
        for (Analysis.Feature feature : features) {
            if (feature.strong() && explainer(feature, fits) == null && !marked(feature)) {
                marks.add(feature.nm());
            }
        }
    }

    public void submit() {
        identify();
    }

    public float trueShift() {
        return payload.shift();
    }

    /** Chooses the known true references at the true position, marks the rest, and submits. */
    public void solve() {
        // Only known references are chosen, so features explained by unknown ones end up marked by
        // markAll. The submission still goes through identify's checks.
        if (source == null || solved) {
            return;
        }
        chosen.clear();
        marks.clear();
        for (String id : source.refs()) {
            Spectra.Ref ref = Spectra.ref(id);
            if (ref != null && knows(ref)) {
                chosen.add(id);
            }
        }
        offset = payload.shift();
        stretch = payload.stretch();
        markAll();
        identify();
    }

    public void book() {
        flip();
    }

    public void samples(boolean open) {
        samplesPage = open;
    }

    /** Screen-space centre of a sample slot, or (2, 2) if not laid out. */
    public float[] sampleSpot(String sourceId) {
        // Repeats drawSamples' grid and adds 14 for the slot centre. It returns (2, 2) until the
        // samples page has been drawn once or when the id is not among the sample sources.
        if (sampleSources != null) {
            Ui.View view = Ui.view(0, 0);
            int cell = 30;
            int columns = Mth.clamp((view.width() - 140) / cell, 8, 20);
            int left = (view.width() - columns * cell) / 2;
            for (int i = 0; i < sampleSources.size(); i++) {
                if (sampleSources.get(i).id().equals(sourceId)) {
                    return new float[]{left + (i % columns) * cell + 14,
                            112 + (i / columns) * cell + 14};
                }
            }
        }
        return new float[]{2, 2};
    }

    public void bookSelect(String ref, String source) {
        this.bookRef = ref;
        this.bookSource = source;
    }

    public void closeCard() {
        cardClosed = true;
    }

    /** Screen-space position of a wavelength, line or strong feature. */
    public float[] spot(String kind, float value) {
        return switch (kind) {
            // "line" places a reference wavelength at the true shift and stretch, "ruler" maps a
            // raw wavelength onto the ruler's middle, and any other kind maps a raw wavelength
            // onto the strip's middle.
            case "line" -> new float[]{xOf(Analysis.place(value, payload.shift(), payload.stretch())), stripBox.y() + stripBox.h() / 2f};
            case "ruler" -> new float[]{xOf(value), rulerBox.y() + rulerBox.h() / 2f};
            case "feature" -> {
                int found = 0;
                float[] best = new float[]{stripBox.x(), stripBox.y()};
                for (Analysis.Feature feature : features) {
                    // value picks the n-th strong feature counting from 0, after rounding. If
                    // there is no such feature, the strip's top-left corner is returned.
                    if (feature.strong() && found++ == Math.round(value)) {
                        best = new float[]{xOf(feature.nm()), stripBox.y() + stripBox.h() / 2f};
                    }
                }
                yield best;
            }
            default -> new float[]{xOf(value), stripBox.y() + stripBox.h() / 2f};
        };
    }

    public String report() {
        List<Spectra.Ref> fits = fitting();
        int strong = 0;
        int explained = 0;
        for (Analysis.Feature feature : features) {
            if (feature.strong()) {
                strong++;
                explained += explainer(feature, fits) != null ? 1 : 0;
            }
        }
        // One line of key=value pairs formatted with the root locale, so the decimal point does
        // not depend on the game language.
        return String.format(java.util.Locale.ROOT,
                "source=%s grade=%d shift=%.1f z=%.4f offset=%.2f stretch=%.4f block=%s needs=%d chosen=%s fitting=%d strong=%d explained=%d marks=%d solved=%s waiting=%s energy=%d",
                payload.source(), payload.grade(), payload.shift(), payload.stretch(), offset, stretch,
                block, needs, chosen, fits.size(), strong, explained, marks.size(), solved, waiting, energy);
    }
}
