/*
 * Builds the receiver screen for one dish block and simulates what it hears. The whole screen is
 * rebuilt every frame in a fixed order: layout sizes the panels and the waterfall ring, pickPeriod
 * seeds the fold dial, advance synthesizes any missing spectrum rows from the game tick, repaint
 * uploads them to RadioPaint, tickWow does the client's tuning bookkeeping, and the panels are
 * drawn. The server feeds the screen through apply and verdict. Clicks, drags, scrolling, keys and
 * the scripted methods turn the dials locally and send RadioActionPayloads back, each tagged with
 * an action number. The four tools share one waterfall: NARROW shows the narrow band, DISPERSE
 * undoes burst delays, FOLD swaps in a phase fold, and TEMPLATE overlays shifted lines.
 */
package me.welbevik.unbound.client.radio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import me.welbevik.unbound.block.radio.RadioReceiverBlockEntity;
import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.network.RadioActionPayload;
import me.welbevik.unbound.network.RadioStatePayload;
import me.welbevik.unbound.network.RadioVerdictPayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.radio.RadioSchedule;
import me.welbevik.unbound.radio.RadioSky;
import me.welbevik.unbound.radio.RadioSources;
import me.welbevik.unbound.radio.RadioWork;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.space.anomaly.Anomaly;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * The receiver. A sky map between the beam and log panels, and below them the tool rail, the waterfall with its trace,
 * and the meter of the current tool with its record button.
 */
public final class RadioScreen extends Screen {
    /**
     * Prefix for every translation key built by text(), so text("record") looks up the key ending
     * in "record".
     */
    private static final String KEY = "radio.unbound.ui.";
    /**
     * Length of the opening wipe. extractRenderState eases age / 0.7 into the curtain position, so
     * the curtain finishes after 0.7 seconds.
     */
    private static final float OPEN_SECONDS = 0.7f;
    /**
     * Game ticks per waterfall row. Row r covers ticks 2r and 2r + 1, and every tick-to-row
     * conversion in this class divides or multiplies by this value.
     */
    private static final int ROW_TICKS = 2;
    /** Extra rows kept in the ring beyond the visible ones. */
    private static final int EXTRA = 92;
    /** Pixels per waterfall cell. */
    private static final int CELL = 2;
    /** Phase bins of the folded channel. */
    private static final int PHASES = 128;
    private static final float FOLD_GAIN = 2.0f;
    /**
     * Upper bound of the redshift dial. It is also the z change produced by dragging across the
     * full waterfall width.
     */
    private static final float Z_RANGE = 0.3f;

    /**
     * The dish block this screen drives. Every outgoing payload carries it, receiver() looks up
     * its block entity, and pos.asLong() seeds the per-dish tone and sweeper layouts.
     */
    private final BlockPos pos;

    /**
     * Observing site, salt, interference, storm flag and machine count. All are refreshed by apply
     * on every state payload, and salt seeds the burst schedule and the per-cell hashes.
     */
    private RadioSky.Site site;
    private int salt;
    private float interference;
    private boolean storm;
    private int machines;
    /**
     * Key tick of the burst kept in the receiver's buffer, with 0 meaning nothing is kept. It is
     * only replaced when a state payload says the receiver is open, and a found burst verdict
     * clears it.
     */
    private long buffer;

    /**
     * Wall-clock open time in milliseconds, which drives the fade-in and the curtain.
     */
    private final long openedAt = Util.getMillis();
    /** Tick at which a just-replayed burst comes around. */
    private long replayAt = Long.MIN_VALUE;

    /**
     * DISPERSE is the tool on opening, and apply switches back to it whenever a buffered burst
     * arrives so the replay is seen with the dispersion dial.
     */
    private Tool tool = Tool.DISPERSE;
    private long toolAt = Util.getMillis();
    /**
     * Owns the map, shade, waterfall and trace textures. removed() closes it, so it must not be
     * drawn after the screen closes.
     */
    private final RadioPaint paint = new RadioPaint();

    /**
     * Screen rectangles are recomputed by layout each frame. These starting values only matter
     * before the first frame, and recordBox and replayBox have zero size so has() is false for
     * them until drawMeter fills them in.
     */
    private Box mapBox = new Box(0, 0, 2, 1);
    private Box leftBox = new Box(0, 0, 1, 1);
    private Box rightBox = new Box(0, 0, 1, 1);
    private Box traceBox = new Box(0, 0, 1, 1);
    private Box fallBox = new Box(0, 0, 2, 2);
    private Box toolsBox = new Box(0, 0, 1, 1);
    private Box meterBox = new Box(0, 0, 1, 1);
    private Box recordBox = new Box(0, 0, 0, 0);
    private Box replayBox = new Box(0, 0, 0, 0);
    /**
     * One hit box per tool, filled in by drawTools. The constructor fills these arrays with empty
     * boxes so a click before the first frame does not meet a null.
     */
    private final Box[] toolBoxes = new Box[Tool.values().length];
    private final Box[] hintBoxes = new Box[3];

    // -----------------------------------------------------------------------------------------------------------
    // The waterfall.
    // -----------------------------------------------------------------------------------------------------------
    /** Waterfall size in cells. */
    private int columns;
    /**
     * Waterfall height in rows. It is derived in layout from the waterfall pixel height divided by
     * CELL.
     */
    private int rows;

    /** Per-cell brightness for the wide span, indexed by source row modulo the ring length. */
    private float[][] wide = new float[1][1];
    /** The same for the narrow span around the hydrogen line. */
    private float[][] narrow = new float[1][1];
    /** Last source row written. */
    private long lastRow = Long.MIN_VALUE;
    /**
     * Set whenever a row is generated or a tool or dial changes, so that repaint rebuilds the
     * textures only when they are stale.
     */
    private boolean dirty = true;

    /** Profile drawn above the waterfall. */
    private float[] trace = new float[1];
    /** Running mean of wide-band rows since the dish settled. */
    private float[] stacked = new float[1];
    /** Rows in the running mean. */
    private int stackedRows;
    /** Settle time the running mean was started from. A change means the antenna moved. */
    private long stackedFrom = Long.MIN_VALUE;

    /**
     * Unseeded noise for makeRow, so the speckle differs every time a row is made. The hash01
     * terms stay the same for a given row.
     */
    private final Random random = new Random();

    // -----------------------------------------------------------------------------------------------------------
    // Tool state.
    // -----------------------------------------------------------------------------------------------------------
    private float dm;
    /** Period dial in milliseconds. */
    private float period = 1000.0f;
    /**
     * Id of the fold target the period dial was last seeded for, with "" meaning no target.
     * pickPeriod compares against it to re-seed only on a change.
     */
    private String periodFor = "";

    /**
     * Redshift dial, kept within 0 to Z_RANGE by turn and by dragging.
     */
    private float z;
    /**
     * Drag state for the z dial: dragX and dragZ record the mouse x and the z value at the press,
     * and mouseDragged measures from them.
     */
    private boolean draggingZ;
    private int dragX;
    private float dragZ;

    /**
     * True while the narrow receive window is held. mouseReleased and choose clear it, and
     * auto-hold sets it again every tick.
     */
    private boolean holding;
    /**
     * Frequency in MHz that tickWow sends with each tune and that drawNarrow centres the window on
     * under auto-hold.
     */
    private float holdFrequency;
    /**
     * Start tick of the Wow window that good, notched, tuned and ended belong to. tickWow resets
     * them all when a new window starts.
     */
    private long wowWindow = Long.MIN_VALUE;
    /**
     * Count of on-carrier tunes in each of the six window segments. A segment counts as kept at
     * 18, and printChar saturates at 22.
     */
    private final int[] good = new int[6];
    /**
     * Notch flags indexed like the list returned by RadioSchedule.sweepers. They are set only by a
     * successful notch verdict whose slot lies in 0..15.
     */
    private final boolean[] notched = new boolean[16];
    /**
     * Starts far in the past so the first tune of a window passes the 10-tick spacing test
     * straight away.
     */
    private long lastTune = -1000;
    /**
     * tuned records that at least one tune went out this window. ended records that the
     * end-of-tuning message has been sent, so it goes out once.
     */
    private boolean tuned;
    private boolean ended;
    /**
     * Wall-clock time of the last refused notch, which turns the notch counter red for 600 ms.
     */
    private long notchRefusedAt;

    /**
     * Verdict shown in the centre panel. drawVerdict sets it back to null once its display time
     * has passed.
     */
    private @Nullable RadioVerdictPayload verdict;
    private long verdictAt;
    /**
     * Sky position in l and b from a "where" hint, drawn as a gold ring until hintSpotUntil in
     * wall-clock milliseconds.
     */
    private double @Nullable [] hintSpot;
    private long hintSpotUntil;
    /**
     * Set from a "when" hint. It is only compared with Long.MIN_VALUE, as a sign that the almanac
     * for the Wow line should be shown.
     */
    private long almanacWow = Long.MIN_VALUE;
    /** Tick of the next predicted burst. */
    private long almanacBurst = Long.MIN_VALUE;

    /**
     * Chooses the "series" wording for the burst almanac line, from the optional fourth field of a
     * "when" hint.
     */
    private boolean almanacSeries;
    /**
     * Wall-clock time until which the tune hints show: the carrier mark, the quasar line mark and
     * the longer/shorter advice.
     */
    private long tuneHintUntil;
    /**
     * Wall-clock time of the last refused aim, which keeps the below-horizon warning up for 1.5 s.
     */
    private long refusedAt;

    /** Holds the narrow window on the carrier by itself. */
    private boolean autoHold;

    /**
     * Offset in MHz from the carrier that auto-hold keeps the window at.
     */
    private float autoOffset;

    /**
     * Builds the screen from the first state payload. The site ordinal is clamped, so an
     * out-of-range index picks the first or last site instead of throwing.
     */
    public RadioScreen(RadioStatePayload state) {
        super(Component.translatable(KEY + "title"));
        this.pos = state.pos();
        this.site = RadioSky.Site.values()[Mth.clamp(state.site(), 0, RadioSky.Site.values().length - 1)];
        // apply may set a replay here, before any boxes exist, since it only touches state fields.
        apply(state);
        for (int i = 0; i < toolBoxes.length; i++) {
            toolBoxes[i] = new Box(0, 0, 0, 0);
        }

        for (int i = 0; i < hintBoxes.length; i++) {
            hintBoxes[i] = new Box(0, 0, 0, 0);
        }
    }

    /**
     * Takes a state update from the server. Site, salt, interference, storm and machines are
     * always replaced. The buffer is only read when the payload is flagged open, and a non-zero
     * buffer schedules its replay 50 ticks (25 rows) ahead and switches to the dispersion tool.
     */
    public void apply(RadioStatePayload state) {
        this.site = RadioSky.Site.values()[Mth.clamp(state.site(), 0, RadioSky.Site.values().length - 1)];
        this.salt = state.salt();
        this.interference = state.interference();
        this.storm = state.storm();
        this.machines = state.machines();
        if (state.open()) {
            this.buffer = state.buffer();
            if (this.buffer != 0) {
                this.replayAt = now() + 50;
                this.tool = Tool.DISPERSE;
            }
        }
    }

    /**
     * Block position, exposed so callers can match incoming payloads to this screen.
     */
    public BlockPos pos() {
        return pos;
    }

    /**
     * Guards the opening sounds, because init runs again on every resize.
     */
    private boolean sounded;

    @Override
    protected void init() {
        // Plays the opening sounds only on the first init.
        if (!sounded) {
            sounded = true;
            Ui.play(ModSounds.of("act.radio.open"), 1.6f, 0.35f);
            Ui.play(ModSounds.layer(SoundEvents.SPYGLASS_USE), 0.7f, 0.6f);
        }
    }

    @Override
    public void removed() {
        // Releases the textures and tells the server the screen closed with action 7, before the
        // base screen tears down.
        paint.close();
        // Tell the server the screen closed.
        Services.NETWORK.sendToServer(new RadioActionPayload(pos, 7, 0, 0, 0));
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        // The screen does not pause the game, so game time keeps advancing and the waterfall keeps
        // scrolling.
        return false;
    }

    /**
     * Game time of the client level, or 0 when there is no level. All schedule and waterfall math
     * runs on this tick.
     */
    private long now() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null ? 0 : mc.level.getGameTime();
    }

    /**
     * Block entity at pos if it is still a receiver, else null. Every caller falls back to a
     * default for the null case.
     */
    private @Nullable RadioReceiverBlockEntity receiver() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null && mc.level.getBlockEntity(pos) instanceof RadioReceiverBlockEntity entity ? entity : null;
    }

    /**
     * Where the dish points at the given tick as {l, b}, or {0, 0} when there is no receiver.
     */
    private float[] pointing(long tick) {
        RadioReceiverBlockEntity entity = receiver();
        return entity == null ? new float[] {0f, 0f} : entity.pointing(tick);
    }

    /**
     * False without a receiver, so measuring tools never count as settled then.
     */
    private boolean settled(long tick) {
        RadioReceiverBlockEntity entity = receiver();
        return entity != null && tick >= entity.settledAt();
    }

    /**
     * Long.MAX_VALUE without a receiver. tick - settledAt() then stays negative, so the dwell
     * meters never fill and stack() discards every row.
     */
    private long settledAt() {
        RadioReceiverBlockEntity entity = receiver();
        return entity == null ? Long.MAX_VALUE : entity.settledAt();
    }

    /** How strongly a source is in the beam. */
    private float inBeam(RadioSources.Source source, float[] aim, long tick) {
        if (!RadioSky.reachable(site, source.l(), source.b(), tick)) {
            return 0;
        }

        double sep = RadioSky.separation(aim[0], aim[1], source.l(), source.b());
        return sep > 8 ? 0 : (float)Math.exp(-(sep / 5) * (sep / 5) * 1.2);
    }

    /**
     * Source under the dish's target aim, not its current pointing. It is null while slewing, when
     * nothing is in the beam, or when the source is below the horizon. The lock tests and tuning
     * depend on this.
     */
    private RadioSources.@Nullable Source pointed(long tick) {
        RadioReceiverBlockEntity entity = receiver();
        if (entity == null || tick < entity.settledAt()) {
            return null;
        }

        RadioSources.Source found = RadioSources.inBeam(entity.aimL(), entity.aimB());
        return found != null && RadioSky.reachable(site, found.l(), found.b(), tick) ? found : null;
    }

    private static Progress progress() {
        return ClientProgress.get();
    }

    /** Effective dwell after interference costs its fraction. */
    private long integration(int ticks) {
        return Math.round(ticks * (1 + 2.0f * interference));
    }

    // -----------------------------------------------------------------------------------------------------------
    // The waterfall buffer.
    // -----------------------------------------------------------------------------------------------------------
    private void layout(Ui.View view) {
        int pad = 12;
        int top = 28;
        int bottomH = Math.round(view.height() * 0.47f);

        int availH = view.height() - bottomH - top - 16;
        // Rounded down to even so the map's half-size textures keep an integer scale.
        int innerH = (availH / 2) * 2;
        int map = innerH * 2;
        int slot = (view.width() - pad * 2 - map - 20) / 2;
        mapBox = new Box((view.width() - map) / 2, top + 4, map, innerH);
        leftBox = new Box(pad, top + 4, slot, innerH);
        rightBox = new Box(view.width() - pad - slot, top + 4, slot, innerH);

        int lr = view.height() - bottomH;
        int toolsW = 96;
        int meterW = 172;
        // Waterfall width rounded down to an even number of pixels, so it divides into whole CELL
        // columns.
        int width = (view.width() - pad * 2 - toolsW - meterW - 16) / 2 * 2;
        traceBox = new Box(pad + toolsW + 8, lr, width, 34);
        int fallH = bottomH - 34 - 6 - 16 - pad;
        fallBox = new Box(pad + toolsW + 8, lr + 34 + 6, width, (fallH / 2) * 2);
        toolsBox = new Box(pad, lr, toolsW, bottomH - pad);
        meterBox = new Box(fallBox.x() + width + 8, lr, meterW, bottomH - pad);

        // Grid size in cells. rows uses the unrounded fallH, so one extra row can appear relative
        // to the even-height box.
        int columnsA = width / CELL;
        int rowsA = fallH / CELL;
        if (columnsA != columns || rowsA != rows) {
            columns = columnsA;
            rows = rowsA;
            wide = new float[rows + EXTRA][columns];
            narrow = new float[rows + EXTRA][columns];
            trace = new float[columns];
            stacked = new float[columns];
            stackedRows = 0;
            lastRow = Long.MIN_VALUE;
            dirty = true;
        }
    }

    /**
     * Centre frequency of a column: 700 to 1500 MHz wide, or 1419.4 to 1421.4 MHz narrow. With 86
     * columns, column 0 of the wide band is 700 + 0.5/86 × 800 ≈ 704.65 MHz.
     */
    private float frequency(int column, boolean narrowBand) {
        float lo = narrowBand ? 1419.4f : 700f;
        float hi = narrowBand ? 1421.4f : 1500f;
        return lo + (column + 0.5f) / columns * (hi - lo);
    }

    /** Exact inverse of {@link #frequency}. */
    private float columnOf(float frequency, boolean narrowBand) {
        float lo = narrowBand ? 1419.4f : 700f;
        float hi = narrowBand ? 1421.4f : 1500f;
        return (frequency - lo) / (hi - lo) * columns - 0.5f;
    }

    /** Frequency under a pixel. Inverse of {@link #xOf}. */
    private float frequencyAt(int x) {
        boolean narrowBand = tool == Tool.NARROW;
        float lo = narrowBand ? 1419.4f : 700f;
        float hi = narrowBand ? 1421.4f : 1500f;
        return lo + (float)(x - fallBox.x()) / fallBox.w() * (hi - lo);
    }

    /**
     * Pixel x of a frequency in the band of the current tool. It draws the axis, markers and
     * sweepers, and notch() compares it with clicks.
     */
    private int xOf(float frequency) {
        boolean narrowBand = tool == Tool.NARROW;
        float lo = narrowBand ? 1419.4f : 700f;
        float hi = narrowBand ? 1421.4f : 1500f;
        return fallBox.x() + Math.round((frequency - lo) / (hi - lo) * fallBox.w());
    }

    /** Hash to [0, 1), stable per cell. */
    private static float hash01(long a, long b) {
        long h = a * 0x9E3779B97F4A7C15L ^ b * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ (h >>> 29)) * 0xBF58476D1CE4E5B9L;
        return ((h ^ (h >>> 32)) & 0xFFFFFF) / (float)0x1000000;
    }

    /**
     * Scheduled burst within the span of the whole ring, (rows + EXTRA) × 2 ticks of this tick.
     */
    private RadioSchedule.@Nullable Burst live(long tick) {
        return RadioSchedule.burstWithin(tick, (long)(rows + EXTRA) * ROW_TICKS, salt);
    }

    /**
     * The buffered burst moved in time to replayAt with its original dm and repeater flag. It is
     * null with no buffer, no replay scheduled, or nothing in the schedule at the buffered tick.
     */
    private RadioSchedule.@Nullable Burst replay() {
        if (buffer == 0 || replayAt == Long.MIN_VALUE) {
            return null;
        }

        RadioSchedule.Burst rec = RadioSchedule.burstAt(buffer, salt);
        return rec == null ? null
                : new RadioSchedule.Burst(replayAt, rec.dm(), rec.repeater());
    }

    /** Whether a dispersed burst can still be caught right now: the replay if it is running, else a live one. */
    private Object @Nullable [] catchable(long tick) {
        long reach = (long)rows * ROW_TICKS - 12;
        RadioSchedule.Burst mine = replay();
        if (mine != null && tick >= mine.tick() && tick - mine.tick() <= reach) {
            return new Object[] {mine, buffer};
        }

        RadioSchedule.Burst live = RadioSchedule.burstWithin(tick, Math.min(reach, 320), salt);
        return live == null ? null : new Object[] {live, live.tick()};
    }

    private void makeRow(long row) {
        long tick = row * ROW_TICKS;
        float[] aim = pointing(tick);
        float galaxy = RadioChart.brightness(aim[0], aim[1]);
        float hi = RadioChart.hydrogen(aim[0], aim[1]);
        float rotation = RadioChart.rotation(aim[0], aim[1]);

        int slot = (int)Math.floorMod(row, (long)wide.length);
        float[] wideRow = wide[slot];
        float[] narrowRow = narrow[slot];

        // Base noise rises with the galaxy brightness under the beam and with interference.
        float noise = 0.11f + 0.20f * galaxy + 0.10f * interference;
        // In a storm about 7 % of rows, chosen stably by hash, get a rain level of 0.28 to 0.58.
        float rainy = storm && hash01(row, salt + 5L) < 0.07f ? 0.28f + 0.30f * hash01(row, 77) : 0f;

        // Every pulsar in the beam at once, not the pointed one alone.
        float pulsar = 0;
        float pulsarBand = 0;
        float phaseOffset = 0;
        for (RadioSources.Source source : RadioSources.PULSARS) {
            float gain = inBeam(source, aim, tick);
            if (gain <= 0.02f) {
                continue;
            }

            // value is the pulsar period in milliseconds, so every is its period in 50 ms ticks;
            // 1000 ms gives 20 ticks. For slow pulsars a row lights when the phase fraction is
            // below 2/every, which is one row in ten at 20 ticks.
            double every = source.value() / 50.0;
            if (every > 4) {
                double turns = tick / every;
                if (turns - Math.floor(turns) < ROW_TICKS / every) {
                    pulsar += 0.30f * gain;
                    // Each pulse gets its own spectral phase, so successive pulses peak at
                    // different columns.
                    phaseOffset = (float)Math.floor(turns) * 1.9f;
                }
            } else {
                // Pulsars of 4 ticks or less cannot be resolved per row, so they add a faint band
                // that swells with a 7.3-row (Crab) or 11.9-row cycle. The Crab also throws a full
                // pulse in about 3 % of rows.
                pulsarBand += 0.07f * gain * (0.5f + 0.5f * (float)Math.cos(row
                        / (source == RadioSources.CRAB ? 7.3 : 11.9) * Math.PI * 2));
                if (source == RadioSources.CRAB && hash01(row, 31) < 0.03f) {
                    pulsar += 0.30f * gain;
                    phaseOffset = row * 0.7f;
                }
            }
        }

        float quasar = inBeam(RadioSources.QUASAR, aim, tick);
        float wowBeam = inBeam(RadioSources.WOW, aim, tick);
        // Wow strength comes from the slot position within the window, with time counted in
        // 240-tick units.
        long wowStart = RadioSchedule.wowStart(tick);
        boolean wowLive = tick >= wowStart && tick < wowStart + RadioSchedule.WOW_TICKS;
        float wowSlot = wowLive ? RadioSchedule.wowStrengthAt((tick - wowStart) / 240f) : 0;

        // Machine combs.
        int tones = Math.min(9, machines * 2 + (interference > 0.3f && machines == 0 ? 1 : 0));

        for (int c = 0; c < columns; c++) {
            float frequency = frequency(c, false);
            // The edge taper reaches full gain 5 % of the width in. With 86 columns that is 4.3
            // columns, so column 2 gets about 0.47.
            float bandpass = Math.min(1.0f, Math.min(c, columns - 1 - c) / (columns * 0.05f));
            float ripple = 0.86f + 0.14f * Mth.sin(c * 0.047f + 1.3f) + 0.05f * Mth.sin(c * 0.31f);
            float n = random.nextFloat();
            float cell = noise * ripple * (0.45f + 0.55f * bandpass)
                    + n * n * 0.17f
                    + rainy * (0.6f + 0.4f * random.nextFloat())
                    + pulsarBand
                    + pulsar * Mth.clamp(0.3f + 0.95f * Mth.sin(c * 0.052f + phaseOffset), 0, 1);

            // H I, shifted by the rotation curve.
            if (Math.abs(frequency - (1420.406f + rotation)) <= 800f / columns * 0.5f) {
                cell += 0.30f * hi + (wowLive ? 0.35f * wowSlot * wowBeam : 0);
            }

            // Quasar: a level, the shifted H I region cut deeper, and two shifted OH lines raised.
            if (quasar > 0.02f) {
                cell += 0.05f * quasar;
                float sway = Math.abs(frequency - RadioSources.shifted(1420.406f, RadioSources.QUASAR.value()));
                if (sway < (800f / columns) * 0.8f) {
                    cell -= 0.10f * quasar;
                }

                float oh1 = Math.abs(frequency - RadioSources.shifted(1665.402f, RadioSources.QUASAR.value()));
                float oh2 = Math.abs(frequency - RadioSources.shifted(1667.359f, RadioSources.QUASAR.value()));
                if (oh1 < (800f / columns) * 0.8f || oh2 < (800f / columns) * 0.8f) {
                    cell += 0.09f * quasar;
                }
            }

            wideRow[c] = cell;
        }

        // Machine tones, brighter at the centre than at the skirts.
        for (int i = 0; i < tones; i++) {
            // Tone position is fixed per salt and block, kept 4 columns from each edge.
            float f = hash01(i * 7919L + salt, pos.asLong()) * (columns - 8) + 4;
            // Each tone switches on or off in blocks of 3 to 6 rows and is on about 72 % of the
            // time.
            boolean live = hash01(row / (3 + i % 4), i * 131L + 1) < 0.72f;
            if (!live) {
                continue;
            }

            int center = Math.round(f + Mth.sin(row * 0.05f + i) * 1.2f);
            for (int o = -2; o <= 2; o++) {
                // Five teeth per tone spaced 7 to 11 columns apart, with the middle tooth 0.62 and
                // the others 0.26, scaled up with interference.
                int k = center + o * (7 + i % 5);
                if (k < 0 || k >= columns) {
                    continue;
                }

                float strength = o == 0 ? 0.62f : 0.26f;
                wideRow[k] += strength * (0.6f + 0.4f * interference);
            }
        }

        // Bursts, live and replayed.
        addBurst(wideRow, live(tick), tick, aim, 1.0f);
        addBurst(wideRow, replay(), tick, aim, 1.0f);

        // Narrow band.
        float wideNoise = 0.10f + 0.08f * galaxy + 0.10f * interference;
        // Carrier frequency and sweepers are only fetched while the Wow window is live.
        float wowFreq = wowLive ? RadioSchedule.wowFrequency(wowStart, tick, salt) : 0;
        List<RadioSchedule.Sweeper> sweep = wowLive
                ? RadioSchedule.sweepers(wowStart, pos.asLong(), salt, interference) : List.of();
        for (int c = 0; c < columns; c++) {
            float frequency = frequency(c, true);
            float n = random.nextFloat();
            float h = (frequency - 1420.406f - rotation) / 0.26f;
            float value = wideNoise + n * n * 0.20f + 0.17f * hi * (float)Math.exp(-h * h) + rainy * 0.80f;

            // The Wow carrier, while it is on the air and in the beam.
            if (wowLive && wowBeam > 0.02f) {
                // The carrier is a gaussian about 0.011 MHz wide. Even outside the strength
                // envelope it keeps a 0.10 floor while in the beam.
                float off = (frequency - wowFreq) / 0.011f;
                value += (0.10f + 0.85f * wowSlot) * wowBeam * (float)Math.exp(-off * off);
            }

            narrowRow[c] = value;
        }

        // Sweepers, dimmed once notched.
        for (int i = 0; i < sweep.size(); i++) {
            RadioSchedule.Sweeper sweeper = sweep.get(i);
            // A sweeper also drops out for about 22 % of 3-row blocks, so it flickers.
            if (!sweeper.alive(tick) || hash01(row / 3, i * 17 + 3) > 0.78f) {
                continue;
            }

            float center = columnOf(wowFreq + sweeper.offset(tick), true);
            // A notched sweeper fades from 0.78 to 0.10 but stays faintly visible.
            float depth = notched[i] ? 0.10f : 0.78f;
            for (int c = Math.max(0, Math.round(center) - 2);
                    c <= Math.min(columns - 1, Math.round(center) + 2); c++) {
                // Spread as a triangle over ±2 columns around the fractional centre.
                narrowRow[c] += depth * (1 - Math.abs(c - center) / 3f);
            }
        }

        // One fixed spike column per quarter of interference, so 0.5 gives 2. Each spike is on in
        // about 60 % of 5-row blocks.
        int hits = Math.round(interference * 4);
        for (int i = 0; i < hits; i++) {
            int c = (int)(hash01(i * 53L + salt, pos.asLong() + 9) * columns);
            if (hash01(row / 5, i * 3) < 0.6f) {
                narrowRow[Mth.clamp(c, 0, columns - 1)] += 0.30f;
            }
        }
    }

    /** Adds a burst to a wide-band row, delayed per column by its dispersion. */
    private void addBurst(float[] row, RadioSchedule.@Nullable Burst burst, long tick, float[] aim, float gain) {
        if (burst == null || tick < burst.tick() - 2) {
            return;
        }

        float pulse = gain;
        if (burst.repeater()) {
            pulse *= 0.55f + 0.45f * inBeam(RadioSources.REPEATER, aim, tick);
        }

        for (int c = 0; c < columns; c++) {
            float due = burst.tick() + RadioSources.delay(burst.dm(), frequency(c, false)) * 20f;
            float gauss = (tick - due) / 1.5f;
            if (gauss > -2.5f && gauss < 2.5f) {
                row[c] += 0.95f * pulse * (float)Math.exp(-gauss * gauss);
            }
        }
    }

    /** Fold a freshly generated wide-band row into the current integration stack. */
    private void stack(long row) {
        long settled = settledAt();
        // Only rows seen after this settle count.
        if (settled != stackedFrom || row * ROW_TICKS < settled) {
            // The antenna moved: restart the stack.
            stackedFrom = settled;
            stackedRows = 0;
            Arrays.fill(stacked, 0f);
            // A row from before the settle clears the stack but is not counted.
            if (row * ROW_TICKS < settled) {
                return;
            }
        }

        // The row must already be in the ring, which is why advance calls makeRow before stack.
        float[] src = wide[(int)Math.floorMod(row, (long)wide.length)];
        stackedRows++;
        // Running mean over at most the last 400 rows' weight.
        float w = 1f / Math.min(stackedRows, 400);
        for (int c = 0; c < columns; c++) {
            stacked[c] += (src[c] - stacked[c]) * w;
        }
    }

    /** Dispersion delay in rows for a column. */
    private int delayRows(float dm, int c) {
        return Math.round(RadioSources.delay(dm, frequency(c, false)) * 20f / ROW_TICKS);
    }

    /** Age the stream to the current tick and stack any rows brought along. */
    private void advance(long tick) {
        long target = Math.floorDiv(tick, ROW_TICKS);
        if (lastRow == Long.MIN_VALUE || target - lastRow > rows + EXTRA || target < lastRow) {
            lastRow = target - rows - EXTRA;
        }

        while (lastRow < target) {
            lastRow++;
            makeRow(lastRow);
            dirty = true;
            stack(lastRow);
        }
    }

    /** Upload the visible span to the paint canvas when the data has changed. */
    private void repaint(long tick) {
        if (!dirty) {
            return;
        }
        dirty = false;

        // FOLD draws its own picture and trace, and uses the fold trace colour.
        if (tool == Tool.FOLD) {
            paintFold(tick);
            paint.trace(trace, columns, traceBox.h() / 2, 0xF0C868);
            return;
        }

        paint.fallSize(columns, rows);
        boolean narrowBand = tool == Tool.NARROW;
        // Dispersion is only undone while the dispersion tool is active.
        float dm = tool == Tool.DISPERSE ? this.dm : 0;
        float[][] band = narrowBand ? narrow : wide;
        for (int c = 0; c < columns; c++) {
            // The narrow band is never dedispersed.
            int delay = narrowBand ? 0 : delayRows(dm, c);
            float profileSum = 0;
            int profileCount = 0;
            for (int y = 0; y < rows; y++) {
                // Rows newer than the latest one are not written yet.
                long source = lastRow - y + delay;
                if (source > lastRow) {
                    paint.fallPixel(c, y, (c + y) % 3 == 0 ? 0.07f : 0);
                    continue;
                }

                float value = band[(int)Math.floorMod(source, (long)band.length)][c];
                paint.fallPixel(c, y, value);
                if (y < 40) {
                    profileSum += value;
                    profileCount++;
                }
            }

            trace[c] = profileCount == 0 ? 0 : profileSum / profileCount;
        }

        paint.fallUpload();
        boolean templateMode = tool == Tool.TEMPLATE;
        // TEMPLATE shows the settled running mean once more than 4 rows are stacked, and the live
        // top-row profile otherwise.
        paint.trace(templateMode && stackedRows > 4 ? stacked : trace, columns, traceBox.h() / 2, 0x5CE0E8);
    }

    // -----------------------------------------------------------------------------------------------------------
    // Folding mode: phase against time.
    // -----------------------------------------------------------------------------------------------------------
    private RadioSources.@Nullable Source foldTarget(long tick) {
        float[] aim = pointing(tick);
        RadioSources.Source best = null;
        float bestBeam = 0.2f;
        for (RadioSources.Source pulsar : RadioSources.PULSARS) {
            float in = inBeam(pulsar, aim, tick);
            if (in > bestBeam) {
                bestBeam = in;
                best = pulsar;
            }
        }
        return best;
    }

    /**
     * Phase x slow time. A pulse folded at the right period sits in a fixed column; a wrong period makes it drift
     * across the rows.
     */
    private void paintFold(long tick) {
        paint.fallSize(PHASES, rows);
        RadioSources.Source target = foldTarget(tick);
        float gain = target == null ? 0 : (inBeam(target, pointing(tick), tick)
                * (settled(tick) ? 1.0f : 0.4f));
        float drift = target == null ? 0 : (period / target.value() - 1);
        float width = target == null ? 0.05f : Math.max(0.02f, target.extra());
        // Noise floor grows from 0.30 with interference, which hides weak pulses.
        float floor = 0.30f + 0.25f * interference;

        // Column means of the folded picture.
        Arrays.fill(trace, 0f);
        float[] accum = new float[PHASES];
        for (int y = 0; y < rows; y++) {
            long turn = lastRow - y;
            float phase = 0.5f + turn * ROW_TICKS * drift;

            // LGM's phase wobbles.
            if (target == RadioSources.LGM) {
                phase += 0.012f * Mth.sin(turn * 0.45f);
            }

            // Only the fractional phase matters. centre lies in [0, 1).
            int centerBin = Mth.floor(phase);
            float centre = phase - centerBin;
            // About 6 % of Crab turns are giant pulses, drawn at full gain instead of 0.62.
            boolean giant = target == RadioSources.CRAB && hash01(turn, 911) < 0.06f;
            for (int i = 0; i < PHASES; i++) {
                float frac = (i + 0.5f) / PHASES;
                // Wrap, or the pulse slides off the right edge after one period.
                float d = Math.abs(frac - centre);
                d = Math.min(d, 1 - d);
                float pulse = (float)Math.exp(-(d / width) * (d / width));

                if (target == RadioSources.CRAB) {
                    // The Crab also gets a second, weaker peak 0.4 of a turn after the main one,
                    // wrapped the same way.
                    float e = Math.abs(frac - (centre + 0.4f - Mth.floor(centre + 0.4f)));
                    e = Math.min(e, 1 - e);
                    pulse += 0.45f * (float)Math.exp(-(e / width) * (e / width));
                }

                // Hashed noise, so the fold picture stays the same for each turn and bin between
                // repaints.
                float noise = hash01(turn * 131 + i, salt + 17L);
                float value = 0.10f + noise * noise * floor + pulse * gain * (giant ? 1.0f : 0.62f);
                paint.fallPixel(i, y, value);
                accum[i] += value / rows;
            }
        }

        // Resample the phase bins onto the trace width.
        for (int x = 0; x < columns; x++) {
            // Nearest-bin resample. For example, 86 columns and 128 bins map x 43 to bin 64.
            trace[x] = accum[Math.min(PHASES - 1, x * PHASES / columns)];
        }
        paint.fallUpload();
    }

    // -----------------------------------------------------------------------------------------------------------
    // Rendering.
    // -----------------------------------------------------------------------------------------------------------
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * Steps run in order each frame. layout first, since it can resize the ring; pickPeriod before
     * repaint, so a new period is drawn at once; advance before repaint, so new rows are uploaded.
     * tickWow runs every frame, and its own tick checks limit it.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        long real = Util.getMillis();
        float age = (real - openedAt) / 1000f;
        float open = Ui.easeOut(Mth.clamp(age / OPEN_SECONDS, 0, 1));
        long tick = now();

        // The backdrop fades in over the first quarter second.
        graphics.fill(0, 0, width, height, Ui.alpha(0xFF03040A, 0.97f * Math.min(1, age / 0.25f)));
        Ui.View view = Ui.begin(graphics, mouseX, mouseY);
        layout(view);

        pickPeriod(tick);
        advance(tick);
        repaint(tick);

        tickWow(tick);

        drawHeader(graphics, view, tick, open);
        drawMap(graphics, view, tick, real, open);
        Ui.layer(graphics);
        drawBeamPanel(graphics, tick, open);
        drawLogPanel(graphics, view, tick, open);
        Ui.layer(graphics);
        drawWaterfall(graphics, view, tick, real, open);
        Ui.layer(graphics);
        drawTools(graphics, view, open);
        drawMeter(graphics, view, tick, real, open);
        Ui.layer(graphics);
        drawVerdict(graphics, view, real);

        // The curtain covers everything below the eased line. At open 0.5 the lower half is still
        // dark, with a cyan edge.
        if (open < 1) {
            int y = Math.round(view.height() * open);
            graphics.fill(0, y, view.width(), view.height(), Ui.alpha(0xFF03040A, 1));
            graphics.fill(0, y - 2, view.width(), y + 1, Ui.alpha(Ui.CYAN, 0.8f));
        }
        Ui.end(graphics);
    }

    private Component text(String key, Object... args) {
        return Component.translatable(KEY + key, args);
    }

    private static String number(float value, int decimals) {
        String raw = String.format(Locale.ROOT, "%." + decimals + "f", value);
        // Russian uses a decimal comma.
        return Minecraft.getInstance().getLanguageManager().getSelected().startsWith("ru") ? raw.replace('.', ',') : raw;
    }

    /**
     * Ticks to minutes and seconds at 20 per second. For example, 1250 ticks is 62 s, shown as
     * "1:02"; negative values show "0:00".
     */
    private static String clock(long ticks) {
        long total = Math.max(0, ticks) / 20;
        return String.format(Locale.ROOT, "%d:%02d", total / 60, total % 60);
    }

    /** Shared panel chrome: fill, hairline frame, accents in two corners. */
    private void panel(GuiGraphicsExtractor graphics, Box box, float open) {
        graphics.fill(box.x(), box.y(), box.x() + box.w(), box.y() + box.h(), Ui.alpha(0xFF070A18, 0.9f * open));
        int rule = Ui.alpha(0xFF24406A, open);
        graphics.fill(box.x(), box.y(), box.x() + box.w(), box.y() + 1, rule);
        graphics.fill(box.x(), box.y() + box.h() - 1, box.x() + box.w(), box.y() + box.h(), rule);
        graphics.fill(box.x(), box.y(), box.x() + 1, box.y() + box.h(), rule);
        graphics.fill(box.x() + box.w() - 1, box.y(), box.x() + box.w(), box.y() + box.h(), rule);
        int inkColor = Ui.alpha(Ui.CYAN, 0.8f * open);
        graphics.fill(box.x(), box.y(), box.x() + 6, box.y() + 1, inkColor);
        graphics.fill(box.x(), box.y(), box.x() + 1, box.y() + 6, inkColor);
        graphics.fill(box.x() + box.w() - 6, box.y() + box.h() - 1, box.x() + box.w(), box.y() + box.h(), inkColor);
        graphics.fill(box.x() + box.w() - 1, box.y() + box.h() - 6, box.x() + box.w(), box.y() + box.h(), inkColor);
    }

    private void drawHeader(GuiGraphicsExtractor graphics, Ui.View view, long tick, float open) {
        Ui.text(graphics, text("title"), 12, 6, Ui.alpha(Ui.GOLD, open), 2);
        Ui.text(graphics, text("site." + site.name().toLowerCase(Locale.ROOT)), 12 + Ui.width(text("title"), 2) + 14,
                11, Ui.alpha(Ui.TEXT_DIM, open), 1);

        // Sidereal angle in radians to hours. π gives 12.0, shown as "12:00".
        double lst = (RadioSky.sidereal(site, tick) / (Math.PI * 2)) * 24;
        String lstText = String.format(Locale.ROOT, "%02d:%02d", (int)lst, (int)((lst - Math.floor(lst)) * 60));
        Component rfi = storm ? text(machines > 0 ? "rfi.both" : "rfi.storm", machines)
                : machines > 0 ? text("rfi.machines", machines) : text("rfi.clean");
        // Red above 0.6, gold above 0.2, cyan otherwise.
        int rfiColor = interference > 0.6f ? Ui.RED : interference > 0.2f ? Ui.GOLD : Ui.CYAN;
        Ui.textRight(graphics, rfi, view.width() - 12, 11, Ui.alpha(rfiColor, open), 1);

        // Interference meter beside the label.
        int meterX = view.width() - 12 - Ui.width(rfi, 1) - 58;
        for (int i = 0; i < 10; i++) {
            graphics.fill(meterX + i * 5, 10, meterX + i * 5 + 3, 19,
                    Ui.alpha(interference * 10 > i + 0.01f ? rfiColor : 0xFF1A2440, open));
        }
        Ui.textRight(graphics, text("lst", lstText), meterX - 14, 11, Ui.alpha(Ui.TEXT_DIM, open), 1);

        graphics.fill(12, 25, view.width() - 12, 26, Ui.alpha(0xFF24406A, open));
    }

    /**
     * RadioChart projects to [-1, 1] on both axes, and this scales that onto mapBox.
     */
    private int[] mapPoint(double l, double b) {
        float[] p = RadioChart.project(l, b);
        return new int[] {mapBox.x() + Math.round((p[0] + 1) / 2 * mapBox.w()),
                mapBox.y() + Math.round((p[1] + 1) / 2 * mapBox.h())};
    }

    /**
     * Inverse of mapPoint. It can be null where the pixel falls outside the projection, and the
     * click handler then ignores it.
     */
    private double @Nullable [] mapSky(int x, int y) {
        double nx = ((double)(x - mapBox.x()) / mapBox.w()) * 2 - 1;
        double ny = ((double)(y - mapBox.y()) / mapBox.h()) * 2 - 1;
        return RadioChart.unproject(nx, ny);
    }

    private void drawMap(GuiGraphicsExtractor graphics, Ui.View view, long tick, long real, float open) {
        // Milliseconds per animation step of the sky texture. It is faster at high quality and
        // slower at low.
        int animDelay = Quality.high() ? 60 : Quality.low() ? 250 : 110;
        paint.map(mapBox.w() / 2, mapBox.h() / 2, Quality.low() ? 14 : 22, Quality.low() ? 0.04f : 0.075f, real / animDelay);
        paint.shade(mapBox.w() / 2, mapBox.h() / 2, site, tick);
        paint.map.draw(graphics, mapBox.x(), mapBox.y(), mapBox.w(), mapBox.h(), open);
        paint.shade.draw(graphics, mapBox.x(), mapBox.y(), mapBox.w(), mapBox.h(), open);
        Ui.layer(graphics);

        Progress progress = progress();

        // Found sources as small coloured marks at their sky position.
        for (RadioSources.Source source : RadioSources.ALL) {
            if (!RadioWork.found(progress, source)) {
                continue;
            }

            int[] p = mapPoint(source.l(), source.b());
            int rgba = Ui.alpha(0xFF000000 | source.color(), open);
            // The hash of the id offsets each pulse, so marks do not pulse in unison.
            float pulse = 0.5f + 0.5f * Mth.sin(real / 300f + source.id().hashCode());
            Ui.ring(graphics, p[0], p[1], 4f + pulse, 5.5f + pulse, rgba, 1);
            graphics.fill(p[0] - 1, p[1] - 1, p[0] + 1, p[1] + 1, rgba);
        }

        // Where a successful hint pointed, drawn as a circle.
        if (hintSpot != null && real < hintSpotUntil) {
            int[] p = mapPoint(hintSpot[0], hintSpot[1]);
            float r = 0.06666667f * mapBox.h() + 2f * Mth.sin(real / 200f);
            Ui.ring(graphics, p[0], p[1], r, r + 1.5f, Ui.alpha(Ui.GOLD, 0.9f * open), 1);
        }

        RadioReceiverBlockEntity entity = receiver();
        float[] beam = pointing(tick);
        int[] point = mapPoint(beam[0], beam[1]);
        // Beam ring radius as a fixed fraction of map height.
        float radius = (float)(0.027777777777777776 * mapBox.h());

        // While slewing, a dashed line to where the dish is headed.
        boolean settled = settled(tick);
        // While slewing, a dashed line and faint ring lead from the current pointing to the target
        // aim.
        if (entity != null && !settled) {
            int[] to = mapPoint(entity.aimL(), entity.aimB());
            Ui.dashes(graphics, point[0], point[1], to[0], to[1], 1, Ui.alpha(Ui.CYAN, 0.6f * open), 4, 3, real / 60f);
            Ui.ring(graphics, to[0], to[1], radius, radius + 1, Ui.alpha(Ui.CYAN, 0.35f * open), 1);
        }
        float pulse = settled ? 0.5f * Mth.sin(real / 400f) : 0;
        Ui.ring(graphics, point[0], point[1], radius + pulse, radius + 1.5f + pulse,
                Ui.alpha(settled ? 0xFFFFFFFF : Ui.CYAN, open), 1);
        graphics.fill(point[0] - 7, point[1], point[0] - 2, point[1] + 1, Ui.alpha(0xFFFFFFFF, open));
        graphics.fill(point[0] + 3, point[1], point[0] + 8, point[1] + 1, Ui.alpha(0xFFFFFFFF, open));
        graphics.fill(point[0], point[1] - 7, point[0] + 1, point[1] - 2, Ui.alpha(0xFFFFFFFF, open));
        graphics.fill(point[0], point[1] + 3, point[0] + 1, point[1] + 8, Ui.alpha(0xFFFFFFFF, open));

        // Landmarks near the dish or under the cursor.
        double[] aim = mapBox.has(view.mouseX(), view.mouseY()) ? mapSky(view.mouseX(), view.mouseY()) : null;
        List<Box> labels = new ArrayList<>(4);
        for (RadioSources.Landmark landmark : RadioSources.LANDMARKS) {
            // A landmark is labelled within 14 degrees of the beam or 9 degrees of the cursor.
            boolean near = RadioSky.separation(beam[0], beam[1], landmark.l(), landmark.b()) < 14
                    || (aim != null && RadioSky.separation(aim[0], aim[1], landmark.l(), landmark.b()) < 9);
            if (!near) {
                continue;
            }

            int[] spot = mapPoint(landmark.l(), landmark.b());
            Component label = Component.translatable("radio.unbound.landmark." + landmark.id());
            // Label x is kept inside the map.
            int lx = Mth.clamp(spot[0] + 8, mapBox.x() + 2, mapBox.x() + mapBox.w() - Ui.width(label, 1) - 2);
            Box box = new Box(lx - 2, spot[1] - 14, Ui.width(label, 1) + 4, 11);

            // Stack instead of overlap when two names land on the same patch of sky.
            for (int tries = 0; tries < 4; tries++) {
                boolean hit = false;
                for (Box other : labels) {
                    if (box.x() < other.x() + other.w() && other.x() < box.x() + box.w()
                            && box.y() < other.y() + other.h() && other.y() < box.y() + box.h()) {
                        hit = true;
                    }
                }

                if (!hit) {
                    break;
                }
                box = new Box(box.x(), box.y() - 12, box.w(), box.h());
            }

            labels.add(box);
            graphics.fill(box.x(), box.y(), box.x() + box.w(), box.y() + box.h(), Ui.alpha(0xFF03040A, 0.7f * open));
            Ui.text(graphics, label, lx, box.y() + 1, Ui.alpha(Ui.TEXT, open), 1);
        }

        // The below-horizon warning shows while hovering an unreachable point and for 1.5 s after
        // a refused aim.
        if (aim != null && !RadioSky.reachable(site, aim[0], aim[1], tick)) {
            Ui.textCentered(graphics, text("map.below"), mapBox.x() + mapBox.w() / 2, mapBox.y() + 4,
                    Ui.alpha(Ui.RED, open), 1);
        } else if (real - refusedAt < 1500) {
            Ui.textCentered(graphics, text("map.below"), mapBox.x() + mapBox.w() / 2, mapBox.y() + 4,
                    Ui.alpha(Ui.RED, open), 1);
        }
    }

    /**
     * Left panel: coordinates, alt-az for limited sites, slew countdown, the name of what is in
     * the beam, the how-to text and an alt-az dial.
     */
    private void drawBeamPanel(GuiGraphicsExtractor graphics, long tick, float open) {
        panel(graphics, leftBox, open);
        int x = leftBox.x() + 10;
        int y = leftBox.y() + 8;
        int tw = leftBox.w() - 20;

        Ui.text(graphics, text("beam"), x, y, Ui.alpha(Ui.GOLD, open), 1);
        y += 16;

        float[] aim = pointing(tick);
        Ui.text(graphics, text("beam.coords", number(aim[0], 1), number(aim[1], 1)), x, y, Ui.alpha(Ui.TEXT, open), 1);
        y += 12;

        if (!site.wholeSky()) {
            RadioSky.Aim altaz = RadioSky.aim(site, aim[0], aim[1], tick);
            Ui.text(graphics, text("beam.alt", Math.round(altaz.altitude()), Math.round(altaz.azimuth())),
                    x, y, Ui.alpha(Ui.TEXT_DIM, open), 1);
            y += 12;
        }

        boolean settled = settled(tick);
        Ui.text(graphics,
                settled ? text("beam.on") : text("beam.slew", number(Math.max(0, settledAt() - tick) / 20f, 1)),
                x, y, Ui.alpha(settled ? Ui.CYAN : Ui.GOLD, open), 1);
        y += 18;

        graphics.fill(x, y, x + tw, y + 1, Ui.alpha(0xFF24406A, open));
        y += 6;

        Progress progress = progress();
        RadioSources.Source pointedAt = null;
        // Strongest source above 0.3 in the current pointing.
        float bestBeam = 0.3f;
        for (RadioSources.Source source : RadioSources.ALL) {
            float in = inBeam(source, aim, tick);
            if (in > bestBeam) {
                bestBeam = in;
                pointedAt = source;
            }
        }

        Component name = null;
        Component note = null;
        int nameColor = Ui.TEXT;
        if (pointedAt != null && RadioWork.found(progress, pointedAt)) {
            name = Component.translatable("radio.unbound.source." + pointedAt.id());
            nameColor = 0xFF000000 | pointedAt.color();
        } else if (pointedAt != null && settled && (switch (pointedAt.kind()) {
            case NARROW -> RadioSchedule.wowOnAir(tick);
            case REPEATER -> false;
            default -> true;
        })) {
            name = text("beam.unknown");
            nameColor = Ui.GOLD;
            note = text("cue." + pointedAt.kind().name().toLowerCase(Locale.ROOT));
        }

        // Otherwise name a nearby landmark.
        if (name == null) {
            // Within 5 degrees; when several match, the last one in the list is shown.
            for (RadioSources.Landmark landmark : RadioSources.LANDMARKS) {
                if (RadioSky.separation(aim[0], aim[1], landmark.l(), landmark.b()) < 5) {
                    name = Component.translatable("radio.unbound.landmark." + landmark.id());
                    note = Component.translatable("radio.unbound.landmark." + landmark.id() + ".note");
                }
            }
        }
        if (name == null) {
            // With nothing named, it reports "beam.plane" when |b| is under 8, else "beam.empty".
            name = text(Math.abs(aim[1]) < 8 ? "beam.plane" : "beam.empty");
            nameColor = Ui.TEXT_DIM;
        }

        y += Ui.paragraph(graphics, name, x, y, tw, Ui.alpha(nameColor, open), 1) + 2;
        if (note != null) {
            y += Ui.paragraph(graphics, note, x, y, tw, Ui.alpha(Ui.TEXT_DIM, open), 1) + 2;
        }

        // How-to text at the foot of the panel, if it fits.
        Component rule = text("beam.how");
        int ruleH = Ui.paragraphHeight(rule, tw, 1);
        int ruleY = leftBox.y() + leftBox.h() - ruleH - 6;
        // The how-to text is drawn only if it clears the text above by 6 px.
        if (y + ruleH + 6 < leftBox.y() + leftBox.h()) {
            Ui.paragraph(graphics, rule, x, ruleY, tw, Ui.alpha(Ui.TEXT_FAINT, open), 1);
        }

        // Alt-az dial for sites that do not see the whole sky.
        int dial = ruleY - y - 10;
        if (!site.wholeSky() && dial >= 56) {
            float r = Math.min(40, dial / 2f - 6);
            float cx = leftBox.x() + leftBox.w() / 2f;
            float cy = y + 4 + dial / 2f;
            Ui.disc(graphics, cx, cy, r, Ui.alpha(0xFF0A1022, open), 1);
            Ui.ring(graphics, cx, cy, r - 1, r, Ui.alpha(0xFF3A5C8C, open), 1);
            Ui.ring(graphics, cx, cy, r * 0.8666667f - 1, r * 0.8666667f, Ui.alpha(Ui.CYAN, 0.35f * open), 1);
            graphics.fill(Math.round(cx - r), Math.round(cy), Math.round(cx + r), Math.round(cy) + 1,
                    Ui.alpha(0xFF24406A, 0.6f * open));
            graphics.fill(Math.round(cx), Math.round(cy - r), Math.round(cx) + 1, Math.round(cy + r),
                    Ui.alpha(0xFF24406A, 0.6f * open));
            Ui.textCentered(graphics, text("dial.north"), Math.round(cx), Math.round(cy - r) - 10,
                    Ui.alpha(Ui.TEXT_FAINT, open), 1);

            RadioReceiverBlockEntity dish = receiver();
            if (dish != null && !settled) {
                RadioSky.Aim to = RadioSky.aim(site, dish.aimL(), dish.aimB(), tick);
                // Altitude 90 maps to the centre and 0 to the rim, so 45 lands at half radius.
                // Azimuth 0 points up and 90 points right.
                float rr = r * (float)((90 - Mth.clamp(to.altitude(), 0, 90)) / 90);
                float ax = cx + rr * Mth.sin((float)Math.toRadians(to.azimuth()));
                float ay = cy - rr * Mth.cos((float)Math.toRadians(to.azimuth()));
                Ui.ring(graphics, ax, ay, 2.5f, 3.5f, Ui.alpha(Ui.CYAN, 0.7f * open), 1);
            }
            RadioSky.Aim altaz = RadioSky.aim(site, aim[0], aim[1], tick);
            float rr = r * (float)((90 - Mth.clamp(altaz.altitude(), 0, 90)) / 90);
            float ax = cx + rr * Mth.sin((float)Math.toRadians(altaz.azimuth()));
            float ay = cy - rr * Mth.cos((float)Math.toRadians(altaz.azimuth()));
            Ui.line(graphics, cx, cy, ax, ay, 1, Ui.alpha(settled ? 0xFFFFFFFF : Ui.CYAN, 0.5f * open));
            Ui.disc(graphics, ax, ay, 2.5f, Ui.alpha(settled ? 0xFFFFFFFF : Ui.CYAN, open), 1);
        }
    }

    private void dot(GuiGraphicsExtractor graphics, int x, int y, boolean lit, int on, float open) {
        Ui.disc(graphics, x + 3, y + 4, 3, Ui.alpha(lit ? on : 0xFF1F2A48, open), 1);
    }

    /**
     * Right panel: discovery lines with coloured dots, what they unlock, almanac countdowns, the
     * buffer countdown and three hint buttons.
     */
    private void drawLogPanel(GuiGraphicsExtractor graphics, Ui.View view, long tick, float open) {
        panel(graphics, rightBox, open);
        int x = rightBox.x() + 10;
        int y = rightBox.y() + 8;
        int tw = rightBox.w() - 20;
        Progress progress = progress();

        Ui.text(graphics, text("log"), x, y, Ui.alpha(Ui.GOLD, open), 1);
        y += 16;

        boolean wow = progress.has("radio/wow/bearing");
        dot(graphics, x, y, wow, 0xFF000000 | RadioSources.WOW.color(), open);
        Ui.text(graphics, text("log.wow", Anomaly.WOW.collected(progress), Anomaly.WOW.data()), x + 11, y,
                Ui.alpha(wow ? Ui.TEXT : Ui.TEXT_DIM, open), 1);
        y += 12;

        int bursts = Anomaly.BURST.collected(progress);
        dot(graphics, x, y, bursts > 0, 0xFF000000 | RadioSources.REPEATER.color(), open);
        Ui.text(graphics, text("log.bursts", bursts, Anomaly.BURST.data()), x + 11, y,
                Ui.alpha(bursts > 0 ? Ui.TEXT : Ui.TEXT_DIM, open), 1);
        y += 12;

        int found = 0;
        int px = x;
        for (RadioSources.Source pulsar : RadioSources.PULSARS) {
            boolean has = progress.has(Anomaly.PULSAR.deedKey(pulsar.id()));
            if (has) {
                found++;
            }

            dot(graphics, px, y, has, 0xFF000000 | pulsar.color(), open);
            px += 9;
        }
        Ui.text(graphics, text("log.pulsars", found, 3), px + 2, y,
                Ui.alpha(found > 0 ? Ui.TEXT : Ui.TEXT_DIM, open), 1);
        y += 12;

        boolean quasar = progress.has("radio/quasar/redshift");
        dot(graphics, x, y, quasar, 0xFF000000 | RadioSources.QUASAR.color(), open);
        Ui.text(graphics, text("log.quasar", Anomaly.QUASAR.collected(progress), Anomaly.QUASAR.data()), x + 11, y,
                Ui.alpha(quasar ? Ui.TEXT : Ui.TEXT_DIM, open), 1);
        y += 16;

        // What the log has bought so far, stated plainly.
        graphics.fill(x, y, x + tw, y + 1, Ui.alpha(0xFF24406A, open));
        y += 5;
        // Six per found pulsar; two pulsars show 12.
        Component earned = progress.has("radio/navigator") ? text("gain.navigator")
                : found > 0 ? text("gain.pulsars", found * 6) : null;
        if (earned != null) {
            y += Ui.paragraph(graphics, earned, x, y, tw, Ui.alpha(Ui.CYAN, open), 1) + 1;
        }
        if (progress.has("radio/wow/fix")) {
            y += Ui.paragraph(graphics, text("gain.fix"), x, y, tw, Ui.alpha(Ui.CYAN, open), 1) + 1;
        } else if (wow) {
            y += Ui.paragraph(graphics, text("gain.bearing"), x, y, tw, Ui.alpha(Ui.CYAN, open), 1) + 1;
        }

        if (quasar && !progress.has(Anomaly.QUASAR.deedKey("spectrum"))) {
            y += Ui.paragraph(graphics, text("gain.light"), x, y, tw, Ui.alpha(Ui.CYAN, open), 1) + 1;
        }

        // Almanac lines, as waiting times.
        long wowStart = RadioSchedule.wowStart(tick);
        // Wow almanac lines show only once the bearing is logged or a "when" hint has answered.
        if (wowStart <= tick && tick < wowStart + RadioSchedule.WOW_TICKS && (wow || almanacWow != Long.MIN_VALUE)) {
            Ui.text(graphics, text("almanac.wow.now"), x, y, Ui.alpha(Ui.GOLD, open), 1);
            y += 12;
        } else if (wow || almanacWow != Long.MIN_VALUE) {
            Ui.text(graphics, text("almanac.wow", clock(wowStart - tick)), x, y, Ui.alpha(Ui.TEXT_DIM, open), 1);
            y += 12;
        }

        if (almanacBurst != Long.MIN_VALUE && almanacBurst > tick) {
            Ui.text(graphics, text(almanacSeries ? "almanac.series" : "almanac.burst", clock(almanacBurst - tick)),
                    x, y, Ui.alpha(Ui.TEXT_DIM, open), 1);
            y += 12;
        }

        // The buffer lasts 2400 ticks, 120 s, after its key tick. The countdown shows what
        // remains.
        if (buffer != 0 && tick - buffer <= 2400L) {
            Ui.text(graphics, text("buffer", clock(2400L - (tick - buffer))), x, y, Ui.alpha(Ui.GOLD, open), 1);
        }

        // Hint buttons at the foot of the panel.
        String[] labels = {"where", "when", "tune"};
        int nudgeH = 13;
        // Three 13-pixel buttons with 2-pixel gaps, stacked up from 6 px above the panel bottom.
        int nudgeY = rightBox.y() + rightBox.h() - 6 - labels.length * (nudgeH + 2);
        Ui.text(graphics, text("hint.title", 3), x, nudgeY - 12, Ui.alpha(Ui.TEXT_FAINT, open), 1);
        for (int i = 0; i < labels.length; i++) {
            Box box = new Box(x, nudgeY + i * (nudgeH + 2), tw, nudgeH);
            // Box i is what mouseClicked sends as the hint index, in the order where, when, tune.
            hintBoxes[i] = box;
            boolean hit = box.has(view.mouseX(), view.mouseY());
            graphics.fill(box.x(), box.y(), box.x() + box.w(), box.y() + box.h(),
                    Ui.alpha(hit ? 0xFF16305A : 0xFF0C1630, open));
            graphics.fill(box.x(), box.y(), box.x() + 2, box.y() + box.h(), Ui.alpha(Ui.GOLD, open));
            Ui.text(graphics, text("hint." + labels[i]), box.x() + 7, box.y() + 3, Ui.alpha(hit ? Ui.TEXT : Ui.TEXT_DIM, open), 1);
        }
    }

    // -----------------------------------------------------------------------------------------------------------
    // The waterfall and its trace.
    // -----------------------------------------------------------------------------------------------------------
    private void drawWaterfall(GuiGraphicsExtractor graphics, Ui.View view, long tick, long real, float open) {
        // Frame and the waterfall itself.
        graphics.fill(fallBox.x() - 1, fallBox.y() - 1, fallBox.x() + fallBox.w() + 1,
                fallBox.y() + fallBox.h() + 1, Ui.alpha(0xFF24406A, open));
        paint.fall.draw(graphics, fallBox.x(), fallBox.y(), fallBox.w(), fallBox.h(), open);

        // A faint line marks the live edge.
        graphics.fill(fallBox.x(), fallBox.y(), fallBox.x() + fallBox.w(), fallBox.y() + 1,
                Ui.alpha(0xFFFFFFFF, 0.25f * open));

        graphics.fill(traceBox.x() - 1, traceBox.y(), traceBox.x() + traceBox.w() + 1, traceBox.y() + traceBox.h(),
                Ui.alpha(0xFF070A18, 0.9f * open));
        // Height rounded to even to match the trace texture's half-height.
        paint.trace.draw(graphics, traceBox.x(), traceBox.y(), traceBox.w(), (traceBox.h() / 2) * 2, open);
        Ui.layer(graphics);

        // Axis under the waterfall.
        int ruler = fallBox.y() + fallBox.h() + 3;
        if (tool == Tool.FOLD) {
            // Phase axis in quarters.
            for (int i = 0; i <= 4; i++) {
                // Ticks at phase 0, 0.25, 0.5, 0.75 and 1. The middle label is skipped because the
                // axis title is centred there.
                int x = fallBox.x() + fallBox.w() * i / 4;
                graphics.fill(Math.min(x, fallBox.x() + fallBox.w() - 1), ruler - 2,
                        Math.min(x, fallBox.x() + fallBox.w() - 1) + 1, ruler + 2, Ui.alpha(Ui.TEXT_FAINT, open));
                if (i != 2) {
                    Component label = Component.literal(number(i / 4f, 2));
                    Ui.text(graphics, label, Mth.clamp(x - Ui.width(label, 1) / 2, fallBox.x(),
                            fallBox.x() + fallBox.w() - Ui.width(label, 1)), ruler + 3, Ui.alpha(Ui.TEXT_FAINT, open), 1);
                }
            }
            Ui.textCentered(graphics, text("axis.phase"), fallBox.x() + fallBox.w() / 2, ruler + 3,
                    Ui.alpha(Ui.TEXT_DIM, open), 1);
        } else {
            boolean narrowBand = tool == Tool.NARROW;
            float lo = narrowBand ? 1419.4f : 700f;
            float hi = narrowBand ? 1421.4f : 1500f;
            float every = narrowBand ? 0.5f : 100f;
            // Wide band: ticks every 100 MHz from 700 to 1500. Narrow band: every 0.5 MHz from
            // 1419.5 to 1421.0. The 0.001 slack absorbs float build-up, and the last tick gets the
            // unit.
            for (float mhz = (float)Math.ceil(lo / every) * every; mhz <= hi + 0.001f; mhz += every) {
                int x = Math.min(xOf(mhz), fallBox.x() + fallBox.w() - 1);
                graphics.fill(x, ruler - 2, x + 1, ruler + 2, Ui.alpha(Ui.TEXT_FAINT, open));
                Component label = mhz + every > hi + 0.001f
                        ? text("axis.mhz", number(mhz, narrowBand ? 1 : 0))
                        : Component.literal(number(mhz, narrowBand ? 1 : 0));
                Ui.text(graphics, label, Mth.clamp(x - Ui.width(label, 1) / 2, fallBox.x(),
                        fallBox.x() + fallBox.w() - Ui.width(label, 1)), ruler + 3, Ui.alpha(Ui.TEXT_FAINT, open), 1);
            }

            int hiX = xOf(1420.406f);
            graphics.fill(hiX, traceBox.y(), hiX + 1, traceBox.y() + 5, Ui.alpha(Ui.GOLD, open));
            if (tool != Tool.TEMPLATE || Math.abs(z) > 0.012f) {
                Ui.text(graphics, Component.literal("H I"), hiX + 3, traceBox.y() + 1, Ui.alpha(Ui.GOLD, 0.9f * open), 1);
            }
        }

        // Time labels at the top and bottom edges, on a dark ground.
        Component now = text("axis.now");
        Component past = text("axis.ago", number(rows * ROW_TICKS / 20f, 0));
        graphics.fill(fallBox.x(), fallBox.y() + 2, fallBox.x() + Ui.width(now, 1) + 6, fallBox.y() + 13,
                Ui.alpha(0xFF03040A, 0.6f * open));
        Ui.text(graphics, now, fallBox.x() + 3, fallBox.y() + 3, Ui.alpha(Ui.TEXT_DIM, open), 1);
        graphics.fill(fallBox.x(), fallBox.y() + fallBox.h() - 12, fallBox.x() + Ui.width(past, 1) + 6,
                fallBox.y() + fallBox.h() - 1, Ui.alpha(0xFF03040A, 0.6f * open));
        Ui.text(graphics, past, fallBox.x() + 3, fallBox.y() + fallBox.h() - 11, Ui.alpha(Ui.TEXT_DIM, open), 1);

        boolean hover = fallBox.has(view.mouseX(), view.mouseY());
        switch (tool) {
            case NARROW -> drawNarrow(graphics, view, tick, real, open, hover);
            case DISPERSE -> {
                if (hover) {
                    // A vertical reference across the rows: "did this rise straight or did it tilt".
                    graphics.fill(view.mouseX(), fallBox.y(), view.mouseX() + 1, fallBox.y() + fallBox.h(),
                            Ui.alpha(0xFFFFFFFF, 0.25f * open));
                }
            }
            case TEMPLATE -> drawTemplate(graphics, view, tick, real, open);
            case FOLD -> {
                // A dashed marker down the middle.
                int center = fallBox.x() + fallBox.w() / 2;
                Ui.dashes(graphics, center, fallBox.y(), center, fallBox.y() + fallBox.h(), 1,
                        Ui.alpha(0xFFFFFFFF, 0.22f * open), 3, 5, 0);
            }
        }
    }

    /**
     * Narrow-band overlay: the receive window, sweeper marks during a Wow window, and the carrier
     * hint.
     */
    private void drawNarrow(GuiGraphicsExtractor graphics, Ui.View view, long tick, long real, float open, boolean hover) {
        if (hover || holding) {
            // Receiver window around the tuned frequency.
            int center = Mth.clamp(autoHold ? xOf(holdFrequency) : view.mouseX(), fallBox.x(), fallBox.x() + fallBox.w() - 1);
            // Half-width is 3 % of the width, which in the 2 MHz narrow band is 0.06 MHz, the same
            // tolerance tickWow uses for on-carrier tunes.
            int half = Math.round(0.03f * fallBox.w());
            int rgb = holding ? Ui.GOLD : 0xFFFFFFFF;
            graphics.fill(center - half, fallBox.y(), center - half + 1, fallBox.y() + fallBox.h(), Ui.alpha(rgb, 0.6f * open));
            graphics.fill(center + half, fallBox.y(), center + half + 1, fallBox.y() + fallBox.h(), Ui.alpha(rgb, 0.6f * open));
            graphics.fill(center - half, fallBox.y(), center + half, fallBox.y() + 14, Ui.alpha(rgb, 0.18f * open));
        }

        // The sweepers currently on-screen during a Wow window.
        long startTick = RadioSchedule.wowStart(tick);
        if (tick < startTick || tick >= startTick + RadioSchedule.WOW_TICKS) {
            return;
        }

        float wowAt = RadioSchedule.wowFrequency(startTick, tick, salt);
        List<RadioSchedule.Sweeper> sweep = RadioSchedule.sweepers(startTick, pos.asLong(), salt, interference);
        for (int i = 0; i < sweep.size(); i++) {
            RadioSchedule.Sweeper sweeper = sweep.get(i);
            if (!sweeper.alive(tick)) {
                continue;
            }

            int x = xOf(wowAt + sweeper.offset(tick));
            if (x < fallBox.x() || x >= fallBox.x() + fallBox.w()) {
                continue;
            }

            if (notched[i]) {
                graphics.fill(x - 3, fallBox.y() + 2, x + 4, fallBox.y() + 3, Ui.alpha(Ui.CYAN, open));
                graphics.fill(x, fallBox.y() + 2, x + 1, fallBox.y() + 9, Ui.alpha(Ui.CYAN, open));
            } else {
                // A sweeper less than 0.264 MHz from the carrier blinks red and gold every 150 ms.
                boolean inside = Math.abs(sweeper.offset(tick)) < 0.264f;
                int color = inside && (real / 150 % 2 == 0) ? Ui.RED : Ui.GOLD;
                graphics.fill(x - 2, fallBox.y() + 2, x + 3, fallBox.y() + 4, Ui.alpha(color, open));
            }
        }

        // Tune hint: the carrier's column.
        if (tuneHintUntil > real) {
            int x = xOf(wowAt);
            graphics.fill(x - 1, fallBox.y() - 5, x + 2, fallBox.y() + 6, Ui.alpha(Ui.GOLD, open));
        }
    }

    /** Markers for the template lines at the current redshift. Lines outside the wide band are skipped. */
    private void drawTemplate(GuiGraphicsExtractor graphics, Ui.View view, long tick, long real, float open) {
        float[] lines = {1420.406f, 1665.402f, 1667.359f};
        String[] short_ = {"H I", "OH", "OH"};
        boolean lock = templateLocked(tick);
        int color = lock ? Ui.GOLD : 0xFFFFFFFF;
        int top = traceBox.y() + 2;
        for (int i = 0; i < lines.length; i++) {
            float frequency = RadioSources.shifted(lines[i], z);
            if (frequency < 700 || frequency > 1500) {
                continue;
            }

            int x = Math.min(xOf(frequency), fallBox.x() + fallBox.w() - 1);
            Ui.dashes(graphics, x, top + 8, x, fallBox.y() + fallBox.h(), 1, Ui.alpha(color, 0.75f * open), 4, 3, 0);
            graphics.fill(x - 2, top, x + 3, top + 2, Ui.alpha(color, open));
            graphics.fill(x, top, x + 1, top + 8, Ui.alpha(color, open));
            if (i != 2) {
                Ui.text(graphics, Component.literal(short_[i]), x + 4, top + 9, Ui.alpha(color, 0.9f * open), 1);
            }
        }

        // Tune hint: the quasar's redshifted hydrogen line.
        long quasarHint = tuneHintUntil;
        // The quasar line hint shows only while a tune hint is active and the quasar's gain
        // exceeds 0.3.
        if (quasarHint > real && inBeam(RadioSources.QUASAR, pointing(tick), tick) > 0.3f) {
            int x = xOf(RadioSources.shifted(1420.406f, RadioSources.QUASAR.value()));
            graphics.fill(x - 1, fallBox.y() + fallBox.h() - 10, x + 2, fallBox.y() + fallBox.h(), Ui.alpha(Ui.GOLD, open));
        }
    }

    // -----------------------------------------------------------------------------------------------------------
    // The tool rail and the measure/record rail.
    // -----------------------------------------------------------------------------------------------------------
    private void drawTools(GuiGraphicsExtractor graphics, Ui.View view, float open) {
        int buttonH = Math.min(38, (toolsBox.h() - 6) / Tool.values().length - 4);
        for (Tool candidate : Tool.values()) {
            int y = toolsBox.y() + candidate.ordinal() * (buttonH + 4);
            Box box = new Box(toolsBox.x(), y, toolsBox.w(), buttonH);
            toolBoxes[candidate.ordinal()] = box;

            boolean active = candidate == tool;
            boolean hovering = box.has(view.mouseX(), view.mouseY());
            graphics.fill(box.x(), box.y(), box.x() + box.w(), box.y() + box.h(),
                    Ui.alpha(active ? 0xFF10284C : hovering ? 0xFF0E1C38 : 0xFF080C1C, 0.95f * open));
            graphics.fill(box.x(), box.y(), box.x() + 2, box.y() + box.h(),
                    Ui.alpha(active ? Ui.GOLD : 0xFF24406A, open));

            int glyphX = box.x() + 8;
            drawToolGlyph(graphics, candidate, glyphX, y + box.h() / 2 - 8, Ui.alpha(active ? Ui.GOLD : Ui.CYAN, open));
            Ui.text(graphics, text("tool." + candidate.id()), box.x() + 22 + 8, y + box.h() / 2 - 9,
                    Ui.alpha(active ? Ui.TEXT : Ui.TEXT_DIM, open), 1);
            Ui.text(graphics, Component.literal(String.valueOf(candidate.ordinal() + 1)), box.x() + 22 + 8,
                    y + box.h() / 2 + 2, Ui.alpha(Ui.TEXT_FAINT, open), 1);
        }
    }

    /**
     * Sixteen-pixel glyphs, one per tool.
     */
    private static void drawToolGlyph(GuiGraphicsExtractor graphics, Tool candidate, int x, int y, int rgb) {
        switch (candidate) {
            case NARROW -> {
                graphics.fill(x + 7, y, x + 9, y + 16, rgb);
                graphics.fill(x + 2, y + 2, x + 3, y + 14, Ui.alpha(rgb, 0.4f));
                graphics.fill(x + 13, y + 2, x + 14, y + 14, Ui.alpha(rgb, 0.4f));
            }
            case DISPERSE -> {
                // A falling sweep: the arc tilting flat as frequency increases.
                for (int i = 0; i < 8; i++) {
                    // The power curve makes the arc drop steeply at the left and flatten to the
                    // right.
                    int fy = Math.round(13f * (1 - (float)Math.pow(i / 7f, 0.45)));
                    graphics.fill(x + i * 2, y + 1 + fy, x + i * 2 + 2, y + 3 + fy, rgb);
                }
            }
            case FOLD -> {
                for (int i = 0; i < 4; i++) {
                    graphics.fill(x + 7, y + i * 4, x + 9, y + i * 4 + 2, rgb);
                    graphics.fill(x + 2 + i, y + i * 4, x + 3 + i, y + i * 4 + 2, Ui.alpha(rgb, 0.35f));
                }
            }
            case TEMPLATE -> {
                graphics.fill(x + 1, y + 2, x + 15, y + 4, rgb);
                graphics.fill(x + 2, y + 2, x + 4, y + 14, rgb);
                graphics.fill(x + 10, y + 2, x + 11, y + 11, rgb);
                graphics.fill(x + 13, y + 2, x + 14, y + 11, rgb);
            }
        }
    }

    /**
     * Needs the settled target to be the quasar, with z within 0.0025 of its redshift.
     */
    private boolean templateLocked(long tick) {
        RadioSources.Source source = pointed(tick);
        return source == RadioSources.QUASAR && Math.abs(z - RadioSources.QUASAR.value()) <= 0.0025f;
    }

    /**
     * Within 0.12 % of the pointed pulsar's period; 1000 ms allows ±1.2 ms. A fine scroll step is
     * 0.05 %, so this is about two fine steps.
     */
    private boolean foldLocked(long tick) {
        RadioSources.Source source = pointed(tick);
        return source != null && source.kind() == RadioSources.Kind.PULSAR
                && Math.abs(period / source.value() - 1) <= 0.0012f;
    }

    /**
     * Within 14 of the catchable burst's dm. Fine steps are 6 and coarse steps 50.
     */
    private boolean arcLocked(long tick) {
        Object[] found = catchable(tick);
        return found != null && Math.abs(dm - ((RadioSchedule.Burst)found[0]).dm()) <= 14;
    }

    /**
     * recordBox and replayBox are cleared first, so only what is drawn ready this frame can be
     * clicked.
     */
    private void drawMeter(GuiGraphicsExtractor graphics, Ui.View view, long tick, long real, float open) {
        panel(graphics, meterBox, open);
        int x = meterBox.x() + 10;
        int y = meterBox.y() + 8;
        int tw = meterBox.w() - 20;
        Ui.text(graphics, text("tool." + tool.id() + ".title"), x, y, Ui.alpha(Ui.GOLD, open), 1);
        y += 15;

        recordBox = new Box(0, 0, 0, 0);
        replayBox = new Box(0, 0, 0, 0);
        boolean ready = false;
        Component status = null;

        switch (tool) {
            case NARROW -> y = meterNarrow(graphics, view, tick, real, x, y, tw, open);
            case DISPERSE -> {
                Ui.text(graphics, text("dm", number(dm, 0)), x, y, Ui.alpha(Ui.TEXT, open), 2);
                Ui.text(graphics, text("dm.unit"), x + Ui.width(text("dm", number(dm, 0)), 2) + 6, y + 8,
                        Ui.alpha(Ui.TEXT_DIM, open), 1);
                y += 22;

                Object[] burst = catchable(tick);
                // Closeness is 1 - |Δdm| / 260. For example, being 130 off fills half the bar.
                y = bar(graphics, x, y, tw, burst == null ? 0 : 1 - Math.min(1, Math.abs(dm - ((RadioSchedule.Burst)burst[0]).dm()) / 260),
                        arcLocked(tick) ? Ui.GOLD : Ui.CYAN, open);
                ready = arcLocked(tick);
                status = burst == null ? text("wait.burst") : ready ? null : text("wait.arc");

                // The replay button shows while the buffer is within 120 s and the catchable burst
                // is not already the buffered one, compared by key tick.
                if (buffer != 0 && tick - buffer <= 2400L
                        && (burst == null || (Long)burst[1] != buffer)) {
                    // Replay button while the buffered burst is still kept.
                    replayBox = new Box(x, meterBox.y() + meterBox.h() - 46, tw, 15);
                }
            }
            case FOLD -> {
                RadioSources.Source target = foldTarget(tick);
                Ui.text(graphics, period >= 1000 ? text("period.s", number(period / 1000f, 4)) : text("period.ms", number(period, 3)),
                        x, y, Ui.alpha(Ui.TEXT, open), 2);
                y += 22;

                float offset = target == null ? 1 : Math.abs(period / target.value() - 1);
                // Square-root scale, so a 3.75 % error fills half the bar.
                float closeness = target == null ? 0 : 1 - Math.min(1, (float)Math.sqrt(offset / 0.15f));
                boolean locked = foldLocked(tick);
                y = bar(graphics, x, y, tw, closeness, locked ? Ui.GOLD : Ui.CYAN, open);

                // Dwell counts from settle against 60 ticks stretched by interference.
                boolean enough = tick - settledAt() >= integration(60);
                ready = locked && enough;
                status = target == null ? text("wait.pulsar")
                        : !locked ? text("wait.column")
                        : enough ? null : text("wait.integrate", number((integration(60)
                        - (tick - settledAt())) / 20f, 1));
                if (tuneHintUntil > real && target != null && !locked) {
                    Ui.text(graphics, text(period < target.value() ? "hint.longer" : "hint.shorter"), x, y,
                            Ui.alpha(Ui.GOLD, open), 1);
                    y += 12;
                }
            }
            case TEMPLATE -> {
                Ui.text(graphics, text("z", number(z, 3)), x, y, Ui.alpha(Ui.TEXT, open), 2);
                y += 22;

                boolean onQuasar = inBeam(RadioSources.QUASAR, pointing(tick), tick) > 0.3f;
                // Closeness 1 - |Δz| / 0.06, times the fraction of the 100-tick dwell done.
                float peaky = onQuasar ? 1 - Math.min(1, Math.abs(z - RadioSources.QUASAR.value()) / 0.06f) : 0;
                long dwell = integration(100);
                float got = Mth.clamp((tick - settledAt()) / (float)dwell, 0, 1);
                boolean locked = templateLocked(tick);
                y = bar(graphics, x, y, tw, peaky * got, (locked && got >= 1) ? Ui.GOLD : Ui.CYAN, open);

                ready = locked && got >= 1;
                // Off the quasar, at z near 0 with strong hydrogen in the beam, the hint is to
                // look at the galaxy's own line.
                status = !onQuasar ? text(Math.abs(z) < 0.003f
                        && RadioChart.hydrogen(pointing(tick)[0], pointing(tick)[1]) > 0.5f ? "wait.galaxy" : "wait.lines")
                        : got < 1 ? text("wait.integrate", number((dwell - (tick - settledAt())) / 20f, 1))
                        : locked ? null : text("wait.comb");
            }
        }

        // Caption, status and record button for the measuring tools.
        if (tool != Tool.NARROW) {
            y += 2;
            y += Ui.paragraph(graphics, text("tool." + tool.id() + ".how"), x, y, tw, Ui.alpha(Ui.TEXT_FAINT, open), 1) + 4;
            if (status != null) {
                Ui.paragraph(graphics, status, x, y, tw, Ui.alpha(Ui.TEXT_DIM, open), 1);
            } else if (ready) {
                Ui.paragraph(graphics, text("ready"), x, y, tw, Ui.alpha(Ui.GOLD, open), 1);
            }

            // The button sits at the bottom of the panel, clear of whatever the status lines above grew to.
            Box button = new Box(x, meterBox.y() + meterBox.h() - 28, tw, 20);
            // Clickable only when ready. Otherwise a zero box, so the click falls through to later
            // targets.
            recordBox = ready ? button : new Box(0, 0, 0, 0);
            boolean hover = button.has(view.mouseX(), view.mouseY());
            float glow = ready ? 0.75f + 0.25f * Mth.sin(real / 160f) : 1;
            graphics.fill(button.x(), button.y(), button.x() + button.w(), button.y() + button.h(),
                    Ui.alpha(ready ? (hover ? 0xFF7A5A18 : 0xFF4A3810) : 0xFF0C1020, open));
            int ruleColor = Ui.alpha(ready ? Ui.GOLD : 0xFF24304C, open * glow);
            graphics.fill(button.x(), button.y(), button.x() + button.w(), button.y() + 1, ruleColor);
            graphics.fill(button.x(), button.y() + button.h() - 1, button.x() + button.w(),
                    button.y() + button.h(), ruleColor);
            graphics.fill(button.x(), button.y(), button.x() + 1, button.y() + button.h(), ruleColor);
            graphics.fill(button.x() + button.w() - 1, button.y(), button.x() + button.w(),
                    button.y() + button.h(), ruleColor);
            Ui.textCentered(graphics, text("record"), button.x() + button.w() / 2, button.y() + 6,
                    Ui.alpha(ready ? Ui.TEXT : Ui.TEXT_FAINT, open), 1);
            if (replayBox.w() > 0) {
                boolean hoverReplay = replayBox.has(view.mouseX(), view.mouseY());
                graphics.fill(replayBox.x(), replayBox.y(), replayBox.x() + replayBox.w(), replayBox.y() + replayBox.h(),
                        Ui.alpha(hoverReplay ? 0xFF16305A : 0xFF0C1630, open));
                Ui.textCentered(graphics, text("buffer.replay"), replayBox.x() + replayBox.w() / 2,
                        replayBox.y() + 4, Ui.alpha(Ui.GOLD, open), 1);
            }
        }
    }

    /**
     * Draws a six-pixel bar and returns the next line's y, 12 below.
     */
    private int bar(GuiGraphicsExtractor graphics, int x, int y, int w, float fraction, int color, float open) {
        graphics.fill(x, y, x + w, y + 6, Ui.alpha(0xFF10182E, open));
        graphics.fill(x, y, x + Math.round(w * Mth.clamp(fraction, 0, 1)), y + 6, Ui.alpha(color, open));
        return y + 12;
    }

    /**
     * Six segment cells for this window. Each shows its printout glyph once reached, gold when
     * kept (18 good tunes) and red when passed unkept. Then come advice, the notch count and the
     * how-to text.
     */
    private int meterNarrow(GuiGraphicsExtractor graphics, Ui.View view, long tick, long real, int x, int y, int tw, float open) {
        long startTick = RadioSchedule.wowStart(tick);
        boolean inWow = tick >= startTick && tick < startTick + RadioSchedule.WOW_TICKS;
        boolean pointedAt = pointed(tick) == RadioSources.WOW;

        int segW = Math.min(22, (tw - 10) / 6);
        int gap = 2;
        // Segment index during the window, -1 outside it.
        int currentSlot = inWow ? (int)((tick - startTick) / RadioSchedule.WOW_BIN_TICKS) : -1;
        for (int i = 0; i < 6; i++) {
            int sx = x + i * (segW + gap);
            boolean passed = wowWindow == startTick && i < currentSlot;
            boolean current = i == currentSlot && wowWindow == startTick;
            boolean kept = good[i] >= 18;

            graphics.fill(sx, y, sx + segW, y + 24, Ui.alpha(current ? 0xFF18305A : 0xFF0A1022, open));
            int bar = passed ? (kept ? Ui.GOLD : Ui.RED) : current ? Ui.CYAN : 0xFF24304C;
            graphics.fill(sx, y + 23, sx + segW, y + 24, Ui.alpha(bar, open));

            if (passed || current) {
                char bins = printChar(i, good[i]);
                Ui.textCentered(graphics, Component.literal(String.valueOf(bins)), sx + segW / 2, y + 4,
                        Ui.alpha(kept ? Ui.TEXT : Ui.TEXT_DIM, open), 2);
            }

            if (current) {
                // Progress inside the current segment, filling over 240 ticks.
                int inner = Math.round(segW * ((tick - startTick) % 240L / 240f));
                graphics.fill(sx, y + 21, sx + inner, y + 23, Ui.alpha(Ui.CYAN, open));
            }
        }
        y += 30;

        Component advice;
        int adviceColor = Ui.TEXT_DIM;
        if (inWow && pointedAt) {
            advice = text(holding ? "hold.on" : "hold.press");
            adviceColor = holding ? Ui.GOLD : Ui.CYAN;
            Ui.text(graphics, text("hold.left", clock(startTick + RadioSchedule.WOW_TICKS - tick)), x, y,
                    Ui.alpha(Ui.TEXT, open), 1);
            y += 12;
        } else if (inWow) {
            advice = text("hold.elsewhere");
        } else {
            advice = text("hold.quiet");
        }

        y += Ui.paragraph(graphics, advice, x, y, tw, Ui.alpha(adviceColor, open), 1) + 3;

        if (inWow) {
            // Counts notched sweepers that are still alive.
            int notchedNow = 0;
            List<RadioSchedule.Sweeper> sweep = RadioSchedule.sweepers(startTick, pos.asLong(), salt, interference);
            for (int i = 0; i < sweep.size(); i++) {
                if (notched[i] && sweep.get(i).alive(tick)) {
                    notchedNow++;
                }
            }

            int refusalColor = real - notchRefusedAt < 600 ? Ui.RED : Ui.TEXT_DIM;
            Ui.text(graphics, text("notch", notchedNow, 2), x, y, Ui.alpha(refusalColor, open), 1);
            y += 14;
        }

        Ui.paragraph(graphics, text("tool.narrow.how"), x, y, tw, Ui.alpha(Ui.TEXT_FAINT, open), 1);
        // Returns y above the how-to paragraph. drawMeter does not read it afterwards, because
        // NARROW skips the caption block.
        return y;
    }

    /** One glyph of the printout: a middle dot for nothing, then digits, then letters. */
    private static char printChar(int segment, int goodCount) {
        int shade = Math.round(RadioSchedule.WOW_PRINT[segment] * Math.min(1, goodCount / 22f));
        if (shade <= 0) {
            return '\u00b7';
        }
        if (shade < 10) {
            return (char)('0' + shade);
        }
        return (char)('A' + Math.min(25, shade - 10));
    }

    // -----------------------------------------------------------------------------------------------------------
    // Verdicts.
    // -----------------------------------------------------------------------------------------------------------
    private void drawVerdict(GuiGraphicsExtractor graphics, Ui.View view, long real) {
        RadioVerdictPayload verdict = this.verdict;
        if (verdict == null) {
            return;
        }

        boolean wow = verdict.kind() == 0;
        long hold = wow ? 9000 : verdict.result() == 1 ? 6000 : 2600;
        long age = real - verdictAt;
        if (age > hold) {
            this.verdict = null;
            return;
        }

        float opacity = Math.min(1, age / 200f) * Math.min(1, (hold - age) / 400f);
        boolean found = verdict.result() == 1;
        // The -1 limit keeps empty trailing fields, so fields[0] always exists.
        String[] fields = verdict.text().split("\\|", -1);

        int boxW = wow ? 300 : 280;
        int boxH = wow ? 118 : found ? 74 : 40;
        int x = (view.width() - boxW) / 2;
        int y = fallBox.y() + (fallBox.h() - boxH) / 2;

        graphics.fill(x - 2, y - 2, x + boxW + 2, y + boxH + 2, Ui.alpha(0xFF03040A, 0.92f * opacity));
        int frame = Ui.alpha(found ? Ui.GOLD : verdict.result() == 2 ? Ui.CYAN : Ui.RED,
                opacity);
        graphics.fill(x - 2, y - 2, x + boxW + 2, y - 1, frame);
        graphics.fill(x - 2, y + boxH + 1, x + boxW + 2, y + boxH + 2, frame);

        int line = y + 8;
        if (wow) {
            // The first field is drawn one glyph every 22 px on a paper strip.
            String cipher = fields[0];
            int printX = x + 28;
            graphics.fill(printX, line, printX + 150, line + 44, Ui.alpha(0xFFE8E2CC, opacity));
            for (int i = 0; i < 3; i++) {
                graphics.fill(printX, line + 6 + i * 14, printX + 150, line + 7 + i * 14,
                        Ui.alpha(0xFFB8C8B0, 0.7f * opacity));
            }

            for (int i = 0; i < cipher.length(); i++) {
                Ui.textCentered(graphics, Component.literal(String.valueOf(cipher.charAt(i))), printX + 18 + i * 22,
                        line + 15, Ui.alpha(0xFF1A1A28, opacity), 2);
            }

            // The ring is drawn in after the first half second.
            float ring = Mth.clamp((age - 500) / 700f, 0, 1);
            if (found || verdict.result() == 2) {
                int stroke = Ui.alpha(0xFFD02A20, opacity);
                int arcs = Math.round(44 * ring);
                for (int i = 0; i < arcs; i++) {
                    float a0 = -0.5f + (float)(Math.PI * 2) * i / 44;
                    float a1 = -0.5f + (float)(Math.PI * 2) * (i + 1) / 44;
                    float scale = 1 + 0.05f * i / 44f;
                    Ui.line(graphics, printX + 75 + Mth.sin(a0) * 79 * scale, line + 22 - Mth.cos(a0) * 25 * scale,
                            printX + 75 + Mth.sin(a1) * 79 * scale, line + 22 - Mth.cos(a1) * 25 * scale, 2, stroke);
                }
                if (ring >= 1) {
                    Ui.text(graphics, Component.literal("Wow!"), printX + 166, line + 12, stroke, 2);
                }
            }
            line += 52;
        }

        Component heading = verdictTitle(verdict);
        Ui.textCentered(graphics, heading, x + boxW / 2, line, Ui.alpha(found ? Ui.GOLD : Ui.TEXT, opacity), found ? 2 : 1);
        line += found ? 22 : 14;

        Component note = verdictNote(verdict, fields);
        if (note != null) {
            line += Ui.paragraphCentered(graphics, note, x + boxW / 2, line, boxW - 16, Ui.alpha(Ui.TEXT_DIM, opacity), 1);
        }

        // The dust line is shown for every kind but hints.
        if (verdict.dust() > 0 && verdict.kind() != 4) {
            Ui.textCentered(graphics, text("verdict.dust", verdict.dust()), x + boxW / 2, y + boxH - 13,
                    Ui.alpha(Ui.CYAN, opacity), 1);
        }
    }

    /**
     * Kind 0 to 3 map to wow, burst, pulsar, quasar and anything else to hint; results 1 to 5 map
     * to found, again, early, off, poor and others to miss. Hints take the count 3 as an argument,
     * and a found pulsar shows the source's own name.
     */
    private Component verdictTitle(RadioVerdictPayload verdict) {
        String kind = switch (verdict.kind()) {
            case 0 -> "wow";
            case 1 -> "burst";
            case 2 -> "pulsar";
            case 3 -> "quasar";
            default -> "hint";
        };
        String result = switch (verdict.result()) {
            case 1 -> "found";
            case 2 -> "again";
            case 3 -> "early";
            case 4 -> "off";
            case 5 -> "poor";
            default -> "miss";
        };
        if (verdict.kind() == 4) {
            return text("verdict.hint." + result, 3);
        }
        if (verdict.result() == 1 && verdict.kind() == 2) {
            return Component.translatable("radio.unbound.source." + verdict.id());
        }
        return text("verdict." + kind + "." + result);
    }

    /**
     * Only found verdicts get a detail note, except that non-found Wow verdicts show extra out of
     * 6. The mode is the third ';' field of the detail, which for Wow is the second '|' field.
     */
    private @Nullable Component verdictNote(RadioVerdictPayload verdict, String[] fields) {
        if (verdict.result() != 1) {
            return verdict.kind() == 0
                    ? text("verdict.wow.bins", verdict.extra(), 6) : null;
        }

        String detail = verdict.kind() == 0 ? (fields.length > 1 ? fields[1] : "")
                : verdict.text();
        String[] parts = detail.split(";", -1);
        String mode = parts.length > 2 ? parts[2] : "";
        return switch (verdict.kind()) {
            case 0 -> text(mode.equals("bearing") ? "verdict.wow.bearing" : "verdict.wow.site");
            case 1 -> text(verdict.id().isEmpty() ? "verdict.burst.charge" : "verdict.burst.repeater");
            case 2 -> text(mode.equals("navigator") ? "verdict.pulsar.navigator" : "verdict.pulsar.clock");
            case 3 -> text(mode.equals("redshift") ? "verdict.quasar.redshift"
                    : mode.equals("reference") ? "verdict.quasar.reference" : "verdict.quasar.record");
            default -> null;
        };
    }

    // -----------------------------------------------------------------------------------------------------------
    // Interaction and the client-side half of tool bookkeeping.
    // -----------------------------------------------------------------------------------------------------------
    /** Starts the period dial at a per-target offset from the true period whenever the fold target changes. */
    private void pickPeriod(long tick) {
        RadioSources.Source target = foldTarget(tick);
        String id = target == null ? "" : target.id();
        if (!id.equals(periodFor)) {
            periodFor = id;
            if (target != null) {
                float drift = (0.05f + 0.09f * hash01(target.id().hashCode(), salt + 3L)) * (hash01(target.id().hashCode(), salt + 4L) < 0.5f ? -1 : 1);
                period = target.value() * (1 + drift);
                dirty = true;
            }
        }
    }

    /** Client side of Wow tuning: sends tunes while holding and counts good ones per segment. */
    private void tickWow(long tick) {
        long startTick = RadioSchedule.wowStart(tick);
        boolean inWow = tick >= startTick && tick < startTick + RadioSchedule.WOW_TICKS;
        if (inWow && wowWindow != startTick) {
            wowWindow = startTick;
            Arrays.fill(good, 0);
            Arrays.fill(notched, false);
            tuned = false;
            ended = false;
            lastTune = -1000;
        }

        if (inWow && tool == Tool.NARROW && holding && pointed(tick) == RadioSources.WOW
                && tick - lastTune >= 10) {
            lastTune = tick;
            tuned = true;
            Services.NETWORK.sendToServer(
                    new RadioActionPayload(pos, 1, holdFrequency, 0, 0));

            float carrier = RadioSchedule.wowFrequency(startTick, tick, salt);
            boolean onCarrier = Math.abs(holdFrequency - carrier) <= 0.06f;
            List<RadioSchedule.Sweeper> sweep = RadioSchedule.sweepers(startTick, pos.asLong(), salt, interference);
            for (int i = 0; i < sweep.size() && onCarrier; i++) {
                onCarrier = notched[i] || !sweep.get(i).alive(tick)
                        || Math.abs(sweep.get(i).offset(tick)) >= 0.12f;
            }
            if (onCarrier) {
                // Segment index capped at 5.
                int segment = (int) Math.min(5L, (tick - startTick) / RadioSchedule.WOW_BIN_TICKS);
                good[segment]++;
                // The chime sounds exactly once per segment, when the count reaches 18.
                if (good[segment] == 18) {
                    Ui.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_CHIME), 0.9f + segment * 0.12f, 0.7f);
                }
            }
        }

        // Tell the server tuning is done, one second before the window closes.
        if (!ended && tuned && wowWindow != Long.MIN_VALUE && tick >= wowWindow + RadioSchedule.WOW_TICKS - 20) {
            ended = true;
            Services.NETWORK.sendToServer(
                    new RadioActionPayload(pos, 8, 0, 0, 0));
        }
    }

    /**
     * Handles server answers. Kind 5 updates notches, found kind 4 sets hint markers, and
     * everything else becomes the displayed verdict with a sound.
     */
    public void verdict(RadioVerdictPayload verdict) {
        long real = Util.getMillis();

        // Notch verdicts only update the notch table.
        if (verdict.kind() == 5) {
            // The notch slot is the extra field. A refusal or an out-of-range slot only flashes
            // the counter.
            int slot = (int)verdict.extra();
            if (verdict.result() == 1 && slot >= 0 && slot < notched.length) {
                notched[slot] = true;
                Ui.play(ModSounds.layer(SoundEvents.NOTE_BLOCK_HAT), 0.7f, 0.6f);
            } else {
                notchRefusedAt = real;
                Ui.play(ModSounds.layer(SoundEvents.NOTE_BLOCK_BASS), 0.6f, 0.5f);
            }

            return;
        }

        // Hint answers set their own markers instead of the verdict panel.
        if (verdict.kind() == 4 && verdict.result() == 1) {
            // Parsed as "where;l;b", "when;wowDelta;burstDelta[;1]" with deltas in ticks from now,
            // or any other first field for the tune hint. A negative burst delta means no burst is
            // predicted.
            String[] parts = verdict.text().split(";");
            switch (parts[0]) {
                case "where" -> {
                    hintSpot = new double[] {Float.parseFloat(parts[1]), Float.parseFloat(parts[2])};
                    hintSpotUntil = real + 60 * 1000;
                }

                case "when" -> {
                    almanacWow = now() + Long.parseLong(parts[1]);
                    long burst = Long.parseLong(parts[2]);
                    almanacBurst = burst < 0 ? Long.MIN_VALUE : now() + burst;
                    almanacSeries = parts.length > 3 && parts[3].equals("1");
                }

                default -> tuneHintUntil = real + 9000;
            }

            Ui.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_CHIME), 1.4f, 0.6f);
            return;
        }

        this.verdict = verdict;
        this.verdictAt = real;
        if (verdict.result() == 1) {
            Ui.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_CHIME), 0.8f, 1.0f);
            Ui.play(verdict.kind() != 4
                    ? ModSounds.of("act.radio.found") : ModSounds.layer(SoundEvents.BEACON_POWER_SELECT), 1.4f, 0.5f);
            // A found burst empties the buffer, so the replay stops.
            if (verdict.kind() == 1) {
                // A recorded burst empties the buffer, so the replay button goes away.
                buffer = 0;
                replayAt = Long.MIN_VALUE;
            }
        } else {
            Ui.play(ModSounds.of("act.radio.lost"), 0.6f, 0.6f);
        }
    }

    /**
     * Switching tools drops the held window and forces a repaint in the new band or mode.
     */
    private void choose(Tool next) {
        if (tool == next) {
            return;
        }

        tool = next;
        toolAt = Util.getMillis();
        holding = false;
        dirty = true;
        Ui.play(SoundEvents.UI_BUTTON_CLICK.value(), 1.3f, 0.4f);
    }

    /**
     * Sends the current tool's measurement: DISPERSE sends action 3 with dm and the burst's key
     * tick, FOLD action 4 with the period, TEMPLATE action 5 with z. NARROW sends nothing.
     */
    private void record() {
        long tick = now();
        switch (tool) {
            case DISPERSE -> {
                Object[] burst = catchable(tick);
                if (burst != null) {
                    Services.NETWORK.sendToServer(new RadioActionPayload(pos, 3, dm, 0, (Long)burst[1]));
                }
            }
            case FOLD -> Services.NETWORK.sendToServer(new RadioActionPayload(pos, 4, period, 0, 0));
            case TEMPLATE -> Services.NETWORK.sendToServer(new RadioActionPayload(pos, 5, z, 0, 0));
            default -> {
            }
        }
    }

    /**
     * Unreachable targets are refused locally without sending. Otherwise action 0 goes out with l
     * and b.
     */
    private void aim(double l, double b) {
        if (!RadioSky.reachable(site, l, b, now())) {
            refusedAt = Util.getMillis();
            Ui.play(ModSounds.of("act.radio.unreachable"), 0.6f, 0.5f);
            return;
        }

        Services.NETWORK.sendToServer(new RadioActionPayload(pos, 0, (float)l, (float)b, 0));
        Ui.play(SoundEvents.UI_BUTTON_CLICK.value(), 0.8f, 0.4f);
    }

    /**
     * Picks the live, un-notched sweeper whose marker is nearest the click within 18 px, and asks
     * to notch it with action 2. The answer returns as a kind 5 verdict.
     */
    private void notch(int x) {
        long tick = now();
        long startTick = RadioSchedule.wowStart(tick);
        if (tick < startTick || tick >= startTick + RadioSchedule.WOW_TICKS) {
            return;
        }

        float carrier = RadioSchedule.wowFrequency(startTick, tick, salt);
        List<RadioSchedule.Sweeper> sweep = RadioSchedule.sweepers(startTick, pos.asLong(), salt, interference);
        int best = -1;
        int bestX = 18;
        for (int i = 0; i < sweep.size(); i++) {
            if (!sweep.get(i).alive(tick) || notched[i]) {
                continue;
            }

            int sx = xOf(carrier + sweep.get(i).offset(tick));
            if (Math.abs(sx - x) < bestX) {
                bestX = Math.abs(sx - x);
                best = i;
            }
        }

        if (best >= 0) {
            Services.NETWORK.sendToServer(new RadioActionPayload(pos, 2, 0, 0, best));
        }
    }

    /**
     * Targets are tried in order: tools, hints, record, replay, map, then waterfall or trace.
     * Button 3 is always consumed and notches only in NARROW.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        Ui.View view = Ui.view(event.x(), event.y());
        int mx = view.mouseX();
        int my = view.mouseY();

        if (event.button() == 3) {
            if (tool == Tool.NARROW && fallBox.has(mx, my)) {
                notch(mx);
            }
            return true;
        }

        if (event.button() != 1) {
            return super.mouseClicked(event, doubleClick);
        }

        for (Tool next : Tool.values()) {
            if (toolBoxes[next.ordinal()].has(mx, my)) {
                choose(next);
                return true;
            }
        }

        for (int i = 0; i < hintBoxes.length; i++) {
            if (hintBoxes[i].has(mx, my)) {
                Services.NETWORK.sendToServer(new RadioActionPayload(pos, 6, 0, 0, i));
                return true;
            }
        }

        if (recordBox.has(mx, my)) {
            record();
            return true;
        }

        if (replayBox.has(mx, my)) {
            // Replay is set to restart 30 ticks ahead.
            replayAt = now() + 30;
            Ui.play(SoundEvents.UI_BUTTON_CLICK.value(), 1.0f, 0.4f);
            return true;
        }

        if (mapBox.has(mx, my)) {
            double[] lb = mapSky(mx, my);
            if (lb != null) {
                aim(lb[0], lb[1]);
            }

            return true;
        }

        // In NARROW a press starts holding at the pixel's frequency. In TEMPLATE it starts a z
        // drag from the current value.
        if (fallBox.has(mx, my) || traceBox.has(mx, my)) {
            if (tool == Tool.NARROW) {
                holding = true;
                holdFrequency = frequencyAt(mx);
            } else if (tool == Tool.TEMPLATE) {
                draggingZ = true;
                dragX = mx;
                dragZ = z;
            }

            return true;
        }

        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        Ui.View view = Ui.view(event.x(), event.y());
        if (draggingZ) {
            // Dragging right lowers z, and a full width spans Z_RANGE. For example, half a width
            // right from 0.20 gives 0.05.
            z = Mth.clamp(dragZ - (view.mouseX() - this.dragX) / (float)fallBox.w() * Z_RANGE, 0, Z_RANGE);
            return true;
        }

        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public void mouseMoved(double rawX, double rawY) {
        if (holding) {
            holdFrequency = frequencyAt(Ui.view(rawX, rawY).mouseX());
        }

        super.mouseMoved(rawX, rawY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Release ends both holding and dragging, whatever the button.
        holding = false;
        draggingZ = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        // Only the sign of the scroll is used, with the vertical axis preferred. Shift makes the
        // step coarse.
        turn((float)Math.signum(vertical == 0 ? horizontal : vertical), minecraft != null && minecraft.hasShiftDown());
        return true;
    }

    /**
     * dm moves by 6 or 50 within 0 to 900. period is multiplied by 1 ± 0.0005 or 1 ± 0.01 within 5
     * to 5000 ms, so 1000 coarse up gives 1010. z moves by 0.0005 or 0.005. The sound plays even
     * when no dial moves.
     */
    private void turn(float direction, boolean coarse) {
        switch (tool) {
            case DISPERSE -> {
                dm = Mth.clamp(dm + direction * (coarse ? 50 : 6), 0, 900);
                dirty = true;
            }
            case FOLD -> {
                period = Mth.clamp(period * (1 + direction * (coarse ? 0.01f : 0.0005f)), 5, 5000);
                dirty = true;
            }
            case TEMPLATE -> z = Mth.clamp(z + direction * (coarse ? 0.005f : 0.0005f), 0, Z_RANGE);
            default -> {
            }
        }

        Ui.play(ModSounds.layer(SoundEvents.NOTE_BLOCK_HAT), coarse ? 1.2f : 1.6f, 0.12f);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Raw key codes, as the comments below list.
        int key = event.key();
        // Digit keys 1 to 4 pick a tool.
        if (key >= 30 && key <= 33) {
            choose(Tool.values()[key - 30]);
            return true;
        }

        // Enter or space records.
        if (key == 40 || key == 44) {
            // Records only when the record button is live this frame.
            if (recordBox.w() > 0) {
                record();
            }

            return true;
        }

        // Left and right arrows turn the dial, coarsely with shift.
        if (key == 80 || key == 79) {
            turn(key == 80 ? -1 : 1, event.hasShiftDown());
            return true;
        }

        // Up and down arrows always turn it coarsely.
        if (key == 82 || key == 81) {
            // Down (81) lowers and up (82) raises.
            turn(key == 81 ? -1 : 1, true);
            return true;
        }

        return super.keyPressed(event);
    }

    // -----------------------------------------------------------------------------------------------------------
    // Scripted control.
    // -----------------------------------------------------------------------------------------------------------
    /** Selects a tool without a click. */
    public void tool(Tool next) {
        choose(next);
    }

    public void aimAt(double l, double b) {
        aim(l, b);
    }

    /**
     * Sets the dial directly, without the clamps that turn applies.
     */
    public void dial(float value) {
        switch (tool) {
            case DISPERSE -> dm = value;
            case FOLD -> period = value;
            case TEMPLATE -> z = value;
            default -> {
            }
        }

        dirty = true;
    }

    /** Auto-hold: follow the drifting carrier at a fixed offset. */
    public void hold(boolean on, float offset) {
        holding = on;
        autoHold = on;
        autoOffset = offset;
    }

    /**
     * Picks the live, un-notched sweeper closest to the carrier in frequency, with no distance
     * limit and no window check, and sends action 2.
     */
    public void notchNearest() {
        long tick = now();
        List<RadioSchedule.Sweeper> sweep = RadioSchedule.sweepers(RadioSchedule.wowStart(tick), pos.asLong(), salt, interference);
        int best = -1;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < sweep.size(); i++) {
            if (!sweep.get(i).alive(tick) || notched[i]) {
                continue;
            }

            if (Math.abs(sweep.get(i).offset(tick)) < bestDistance) {
                bestDistance = Math.abs(sweep.get(i).offset(tick));
                best = i;
            }
        }

        if (best >= 0) {
            Services.NETWORK.sendToServer(new RadioActionPayload(pos, 2, 0, 0, best));
        }

    }

    public void pressRecord() {
        record();
    }

    /**
     * Asks for hint index 0, 1 or 2 as the hint buttons do.
     */
    public void askHint(int index) {
        Services.NETWORK.sendToServer(new RadioActionPayload(pos, 6, 0, 0, index));
    }

    /**
     * Auto-hold is applied once per client tick, which keeps holding set even after a mouse
     * release.
     */
    @Override
    public void tick() {
        super.tick();

        // Auto-hold keeps the window on the drifting carrier.
        if (autoHold) {
            long tick = now();
            long startTick = RadioSchedule.wowStart(tick);
            holding = true;
            holdFrequency = RadioSchedule.wowFrequency(startTick, tick, salt) + autoOffset;
        }
    }

    /** One line describing the screen state. */
    public String report() {
        long tick = now();
        float[] aimed = pointing(tick);
        RadioSources.Source pointed = pointed(tick);
        Object[] burst = catchable(tick);
        return "tool=" + tool.id() + " site=" + site + " aim=" + aimed[0] + "," + aimed[1]
                + " settled=" + settled(tick) + " pointed=" + (pointed == null ? "-" : pointed.id())
                + " dm=" + dm + " period=" + period + " z=" + z + " interference=" + interference
                + " machines=" + machines + " storm=" + storm + " buffer=" + buffer
                + " burst=" + (burst == null ? "-" : burst[0])
                + " wow_on_air=" + RadioSchedule.wowOnAir(tick)
                + " wow_in=" + (RadioSchedule.wowStart(tick) - tick) + " good=" + Arrays.toString(good)
                + " columns=" + columns + " rows=" + rows
                + " verdict=" + (verdict == null ? "-" : verdict.kind() + ":" + verdict.result() + ":" + verdict.text() + ":" + verdict.dust());
    }

    /**
     * Ordinal order is both the rail order and the digit key order. id() is the lower-case name
     * used in translation keys.
     */
    public enum Tool {
        NARROW, DISPERSE, FOLD, TEMPLATE;

        String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Screen rectangle with half-open bounds, so a zero-sized box never contains a point.
     */
    private record Box(int x, int y, int w, int h) {
        boolean has(int mx, int my) {
            return mx >= x && my >= y && mx < x + w && my < y + h;
        }
    }
}
