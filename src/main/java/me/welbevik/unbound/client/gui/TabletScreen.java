/*
 * Draws a tablet's phrases as rows of glyph cells on an animated stone slab and lets the player
 * open a row in the inscription screen or buy a hint for it from the server. Each frame the render
 * method polls read state from ClientProgress and ClientLexicon, recomputes the cell layout and
 * rebuilds the row and hint hit boxes. mouseClicked, drawTips and spotOf then use those boxes, so
 * they always describe the latest drawn frame. Animations key off timestamps, with 0 meaning "not
 * seen during this screen's life", so lines or tablets already read on opening appear finished.
 */
package me.welbevik.unbound.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.script.ClientLexicon;
import me.welbevik.unbound.network.InscriptionPayload;
import me.welbevik.unbound.network.TabletHintPayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.script.Script;
import me.welbevik.unbound.script.Tablets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public class TabletScreen extends Screen {
    /**
     * Length of the opening ease; at t = 0.25 s the fade factor is easeOut(0.5), and from 0.5 s on
     * it stays at 1.
     */
    private static final float OPEN_SECONDS = 0.5F;
    /**
     * ARGB stone palette; every use goes through Ui.alpha so the slab fades in with the opening
     * factor.
     */
    private static final int STONE = 0xFF1D2130;
    private static final int STONE_LIGHT = 0xFF394058;
    private static final int STONE_DARK = 0xFF10121C;


    private final Script.Tablet tablet;
    /**
     * Phrases resolved from the tablet's ids, skipping ids that Script.phrase does not know;
     * positions in this list are the indices used by rows, hints, lineRead and lineReadAt.
     */
    private final List<Script.Phrase> lines = new ArrayList<>();
    private final long openedAt = Util.getMillis();
    /**
     * init can run again for the same screen, for example on resize or when it is shown again;
     * this flag keeps the open sounds to the first call.
     */
    private boolean sounded;
    private final Starfield stars = new Starfield(4177, 1000, 600, 5, 1);
    private final ScriptArt.Runes runes = new ScriptArt.Runes();
    private final Item supply;
    private final ItemStack supplyStack;
    /**
     * Row hit boxes, cleared and refilled every frame by drawLine, one per line in order.
     */
    private final List<ScriptArt.Box> rows = new ArrayList<>();
    /**
     * Hint button boxes, one per line in order; read lines get a zero-width box so index i still
     * matches line i.
     */
    private final List<ScriptArt.Box> hints = new ArrayList<>();
    /**
     * Completion state seen on the previous frame, so the false-to-true change plays its sound and
     * sets completedAt exactly once.
     */
    private boolean wasRead;
    /**
     * 0 until the tablet becomes read while this screen is open; render turns that into since =
     * -1.
     */
    private long completedAt;
    /**
     * Truncated page copy, memoised: laid out once per text and size, not every frame.
     */
    @Nullable
    private Component pageFit;
    /**
     * Hash of page text, width and room that pageFit was computed for.
     */
    private int pageFitKey;
    /**
     * Read state per line as of the last frame; seeded from the lexicon so lines already read
     * never get a writing animation.
     */
    private final boolean[] lineRead;
    /// When each line was read; drives same-session writing of its concepts.
    private final long[] lineReadAt;
    /// Cell size, cell pitch and row height; larger when the slab has room.
    private int tile = 48;
    private int pitch = 56;
    private int rowHeight = 86;
    /// Larger cells when the slab has room; decided again every frame.
    private boolean big;

    /**
     * The constructor takes wasRead from current progress so an already read tablet does not
     * replay its completion flash.
     */
    public TabletScreen(Script.Tablet tablet) {
        super(Tablets.name(tablet));
        this.tablet = tablet;
        for (String id : tablet.phrases()) {
            Script.Phrase phrase = Script.phrase(id);
            if (phrase != null) {
                this.lines.add(phrase);
            }
        }
        this.supply = BuiltInRegistries.ITEM.getValue(Identifier.parse(tablet.supply()));
        this.supplyStack = new ItemStack(this.supply);
        // Set before lineRead is sized, since read() only needs the tablet id.
        this.wasRead = read();
        this.lineRead = new boolean[this.lines.size()];
        this.lineReadAt = new long[this.lines.size()];
        for (int i = 0; i < this.lines.size(); i++) {
            this.lineRead[i] = ClientLexicon.isRead(this.lines.get(i).id());
        }
    }

    /**
     * Opens this tablet's plate; does nothing for an unknown id or if it is already showing.
     */
    public static void open(String id) {
        Script.Tablet tablet = Script.tablet(id);
        Minecraft minecraft = Minecraft.getInstance();
        // Reopening the tablet already on screen is skipped so its animations and memoised state
        // are not reset.
        if (tablet == null
                || minecraft.gui.screen() instanceof TabletScreen screen && screen.tablet.id().equals(id)) {
            return;
        }
        minecraft.gui.setScreen(new TabletScreen(tablet));
    }

    @Override
    protected void init() {
        // Sounds only on the first init; see the sounded field.
        if (!sounded) {
            sounded = true;
            Ui.play(ModSounds.of("act.script.tablet.open"), 0.6F, 0.5F);
            Ui.play(ModSounds.layer(SoundEvents.DEEPSLATE_TILES_PLACE), 0.7F, 0.6F);
        }
    }

    /**
     * Read means client progress holds the key "ringwright/" plus the tablet id; the key is
     * checked again on every call.
     */
    private boolean read() {
        return ClientProgress.get().has("ringwright/" + this.tablet.id());
    }

    /**
     * Counts lines read right now, polled each frame for the header, not the lineRead snapshot.
     */
    private int linesRead() {
        int n = 0;
        for (Script.Phrase line : this.lines) {
            if (ClientLexicon.isRead(line.id())) {
                n++;
            }
        }
        return n;
    }

    /**
     * Counts distinct glyphs not yet known; with glyphs [a, b, a] and only b known the result is
     * 1, since the repeated a counts once.
     */
    private static int unknown(Script.Phrase line) {
        return (int) line.glyphs().stream().distinct().filter(g -> !ClientLexicon.isKnown(g)).count();
    }

    /**
     * Whether this line's hint was already bought, read from client progress under the key
     * Tablets.hinted builds.
     */
    private boolean hinted(int line) {
        return ClientProgress.get().has(Tablets.hinted(this.tablet.id(), line));
    }

    /**
     * Whether the player can pay for a hint: infinite materials, or enough of the supply item.
     */
    private boolean canPay() {
        // With no player the result is false, so hint buttons show as unaffordable.
        Minecraft client = Minecraft.getInstance();
        return client.player != null && (client.player.hasInfiniteMaterials()
                || client.player.getInventory().countItem(this.supply) >= Script.tabletHint());
    }

    /**
     * Left empty: the render method paints its own translucent backdrop scaled by the opening
     * factor.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {}

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // One frame: timing, completion check, backdrop and stars, header, layout, slab, rows,
        // rune bursts, footer, then tooltips last so they sit on top.
        long now = Util.getMillis();
        float t = (now - this.openedAt) / 1000.0F;
        float open = Ui.easeOut(Mth.clamp(t / OPEN_SECONDS, 0, 1));
        boolean read = read();
        // Detects the tablet becoming read while open; this starts the slab flash and the delayed
        // footer reveal.
        if (read && !this.wasRead) {
            this.completedAt = now;
            Ui.play(ModSounds.of("act.script.tablet.read"), 1.2F, 0.6F);
            Ui.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 0.7F, 1);
        }
        this.wasRead = read;
        // Seconds since completion, or -1 when it did not happen during this screen's life.
        float since = this.completedAt == 0 ? -1 : (now - this.completedAt) / 1000.0F;

        graphics.fill(0, 0, this.width, this.height, Ui.alpha(Ui.SPACE, 0.92F * open));
        Ui.View view = Ui.begin(graphics, mouseX, mouseY);
        this.stars.draw(graphics, 0, 0, view.width(), view.height(), 0, t * 2, t * 12, open * 0.5F);
        Ui.layer(graphics);
        drawHeader(graphics, view, open);

        // At least one row so an empty phrase list still gets a slab of one row's height.
        int rows = Math.max(1, this.lines.size());
        // Slab keeps a 24 px margin each side and never exceeds 780 px.
        int slabWidth = Math.min(view.width() - 48, 780);
        // Vertical room between the 62 px header and 72 px reserved for the footer.
        int available = view.height() - 62 - 72;
        /// Use the larger cells when both the rows and the widest line fit the slab.
        int wide = 1;
        for (Script.Phrase line : this.lines) {
            wide = Math.max(wide, line.glyphs().size());
        }
        // Because slabWidth is at most 780, the width test needs wide * 92 + 300 <= 736, so only
        // lines of up to 4 glyphs can use big cells: 4 glyphs give 668, 5 give 760.
        this.big = 44 + rows * 106 + 14 <= available && wide * 92 + 220 + 80 <= slabWidth - 44;
        this.tile = this.big ? 80 : 48;
        this.pitch = this.big ? 92 : 56;
        this.rowHeight = this.big ? 106 : 86;
        // 44 px top band, one rowHeight per line, 14 px bottom padding; three small rows give 44 +
        // 258 + 14 = 316.
        int height = 44 + rows * this.rowHeight + 14;
        int slabX = (view.width() - slabWidth) / 2;
        // Centred in the free space but never above the header, and slid down 14 px at open = 0,
        // rising into place as the screen opens.
        int slabY = 62 + Math.max(0, (available - height) / 2) + Math.round((1 - open) * 14);
        drawSlab(graphics, slabX, slabY, slabWidth, height, open, t, since);
        // Cleared before drawLine refills them, so input handlers never see boxes from a layout
        // that changed.
        this.rows.clear();
        this.hints.clear();
        for (int i = 0; i < this.lines.size(); i++) {
            if (i > 0) {
                // Two-pixel groove, dark over light, 5 px above each row after the first.
                int y = slabY + 38 + i * this.rowHeight - 5;
                graphics.fill(slabX + 26, y, slabX + slabWidth - 26, y + 1, Ui.alpha(STONE_DARK, 0.9F * open));
                graphics.fill(slabX + 26, y + 1, slabX + slabWidth - 26, y + 2, Ui.alpha(STONE_LIGHT, 0.35F * open));
            }
            drawLine(graphics, view, i, slabX + 26, slabY + 40 + i * this.rowHeight, slabWidth - 52, open, t, now);
        }
        Ui.layer(graphics);
        // Drawn after the rows on a new layer so bursts started in drawLine appear over the cells.
        this.runes.draw(graphics, now / 1000.0F);
        drawFooter(graphics, view, slabY + height, open, since);
        drawTips(graphics, view);
        Ui.end(graphics);
    }

    private void drawHeader(GuiGraphicsExtractor graphics, Ui.View view, float a) {
        Ui.text(graphics, this.getTitle(), 24, 18, Ui.alpha(Ui.GOLD, a), 2);
        Ui.text(graphics, Component.translatable("script.unbound.tablet.%s.place".formatted(this.tablet.id())),
                24, 40, Ui.alpha(Ui.TEXT_DIM, a), 1);
        Ui.textRight(graphics, ScriptArt.text("counts", ClientLexicon.known().size(),
                Script.glyphs().size()), view.width() - 24, 22, Ui.alpha(Ui.TEXT_DIM, a), 1);
        Ui.textRight(graphics, ScriptArt.text("tablet.lines", linesRead(), this.lines.size()),
                view.width() - 24, 36, Ui.alpha(Ui.TEXT_FAINT, a), 1);
        // The rule grows from the left edge to full width as the opening factor goes 0 to 1.
        Ui.line(graphics, 24, 54, 24 + (view.width() - 48) * a, 54, 1, Ui.alpha(Ui.GOLD, 0.3F * a));
    }

    private void drawSlab(GuiGraphicsExtractor graphics, int x, int y, int width, int height,
            float a, float t, float since) {
        boolean read = read();
        // Pulse swings between 0.5 and 1.0 with the sine.
        float pulse = 0.75F + 0.25F * Mth.sin(t * 1.8F);
        int shadow = 12;
        /// Shadow.
        graphics.fill(x + 5, y + 8, x + width + 5, y + height + 8, Ui.alpha(0xFF000000, 0.5F * a));
        /// Bevelled top face, lit along its upper edge.
        for (int i = 0; i < shadow; i++) {
            graphics.fill(x + shadow - i, y + i, x + width - shadow + i, y + i + 1,
                    Ui.alpha(i < 2 ? STONE_LIGHT : STONE, a));
        }
        /// Front face.
        graphics.fill(x, y + shadow, x + width, y + height, Ui.alpha(STONE, a));
        graphics.fill(x, y + shadow, x + 2, y + height, Ui.alpha(STONE_LIGHT, a));
        graphics.fill(x + width - 2, y + shadow, x + width, y + height, Ui.alpha(STONE_DARK, a));
        graphics.fill(x, y + height - 3, x + width, y + height, Ui.alpha(STONE_DARK, a));
        // Speckles are hashed from position and tablet number, so the pattern is the same every
        // frame and per tablet; only hash values under 70 of 256 draw, and since hash < 70, hash
        // >> 6 is 0 or 1, making each speck 2 or 3 px tall.
        for (int i = x + 8; i < x + width - 14; i += 19) {
            for (int j = y + shadow + 5; j < y + height - 9; j += 13) {
                int hash = Mth.murmurHash3Mixer(i * 31 + j * 131 + this.tablet.number() * 977) & 0xFF;
                if (hash < 70) {
                    graphics.fill(i + (hash & 3), j, i + (hash & 3) + (5 + (hash & 7)), j + 2 + (hash >> 6),
                            Ui.alpha(hash % 2 == 0 ? 0xFF252A3B : 0xFF181B28, a));
                }
            }
        }
        /// The ring: faint stone while unread, a pulsing glow once read.
        float cx = x + width / 2.0F;
        float cy = y + shadow + (height - shadow) / 2.0F;
        // Radius is 0.42 of the smaller of slab width and 1.5 times the front face height.
        float ringR = Math.min(width, (height - shadow) * 1.5F) * 0.42F;
        int ring = read ? Ui.alpha(Ui.CYAN, 0.1F * a * (Quality.glow() ? pulse : 1)) : Ui.alpha(STONE_LIGHT, 0.32F * a);
        float rx = ringR;
        // Vertical radius is capped at 0.44 of face height so the octagon, spanning 2 * ry, stays
        // inside the face.
        float ry = Math.min(ringR, (height - shadow) * 0.44F);
        /// Octagon outline, as fractions of the ring radii.
        float[][] seal = {
                {-0.42F, -1}, {0.42F, -1}, {1, -0.42F}, {1, 0.42F},
                {0.42F, 1}, {-0.42F, 1}, {-1, 0.42F}, {-1, -0.42F}
        };
        // Vertex i joins vertex i + 1, and the modulo joins the last back to the first to close
        // the outline.
        for (int i = 0; i < seal.length; i++) {
            float[] p = seal[i];
            float[] q = seal[(i + 1) % seal.length];
            Ui.line(graphics, cx + p[0] * rx, cy + p[1] * ry, cx + q[0] * rx, cy + q[1] * ry, 3, ring);
        }
        /// Cracks near the left and right edges, each with a light offset line.
        int stair = Ui.alpha(STONE_DARK, 0.9F * a);
        int stairShade = Ui.alpha(STONE_LIGHT, 0.3F * a);
        float[][] steps = {{0, 0.62F}, {0.035F, 0.66F}, {0.05F, 0.74F}, {0.09F, 0.78F}, {0.1F, 0.9F}};
        float[][] breaks = {{1, 0.2F}, {0.96F, 0.24F}, {0.95F, 0.3F}, {0.915F, 0.33F}};
        // Each crack is a polyline in fractions of slab width and face height; the 1 px offset
        // light line is drawn first so the dark line sits over it.
        for (float[][] path : new float[][][]{steps, breaks}) {
            for (int i = 0; i + 1 < path.length; i++) {
                float px0 = x + path[i][0] * width;
                float py0 = y + shadow + path[i][1] * (height - shadow);
                float px1 = x + path[i + 1][0] * width;
                float py1 = y + shadow + path[i + 1][1] * (height - shadow);
                Ui.line(graphics, px0 + 1, py0 + 1, px1 + 1, py1 + 1, 1, stairShade);
                Ui.line(graphics, px0, py0, px1, py1, 1, stair);
            }
        }
        /// Double border inside the front face.
        int runeTint = read ? Ui.alpha(Ui.CYAN, a * (Quality.glow() ? pulse : 0.8F)) : Ui.alpha(0xFFB08A38, a);
        int runeFaint = read ? Ui.alpha(Ui.CYAN, 0.35F * a) : Ui.alpha(0xFF5C4010, a);
        ScriptArt.frame(graphics, x + 8, y + shadow + 4, width - 16, height - shadow - 14, runeTint);
        ScriptArt.frame(graphics, x + 11, y + shadow + 7, width - 22, height - shadow - 20, runeFaint);
        /// Marks at the four corners of the border.
        int mark = read ? 0xFFE0FFFF : 0xFFFFF0B4;
        // Corners of the outer border, inset to match its 8 px side and 4 px top insets; the right
        // ones sit 3 px further in so each 3 px mark ends inside.
        for (int[] corner : new int[][]{
                {x + 8, y + shadow + 4}, {x + width - 11, y + shadow + 4},
                {x + 8, y + height - 13}, {x + width - 11, y + height - 13}}) {
            graphics.fill(corner[0], corner[1], corner[0] + 3, corner[1] + 3, Ui.alpha(mark, a));
        }
        /// Ring glyph in a niche on the top edge, with one dot per tablet number beside it.
        int nicheY = y + shadow - 6;
        graphics.fill(Math.round(cx) - 20, nicheY, Math.round(cx) + 20, nicheY + 30, Ui.alpha(STONE_DARK, a));
        ScriptArt.frame(graphics, Math.round(cx) - 20, nicheY, 40, 30, runeTint);
        Ui.sprite(graphics, "script/glyph/ring", Math.round(cx) - 12, nicheY + 3, 24, 24,
                Ui.alpha(read ? Ui.CYAN : Ui.GOLD, a));
        // Dots alternate sides and step outward in pairs: i = 0 at -30, 1 at +30, 2 at -38, 3 at
        // +38 from the centre.
        for (int i = 0; i < this.tablet.number(); i++) {
            Ui.disc(graphics, cx + (i % 2 == 0 ? -1 : 1) * (30 + (i / 2) * 8), y + shadow + 5.5F,
                    2, Ui.alpha(read ? Ui.CYAN : Ui.GOLD, 0.9F * a), 1);
        }
        // Completion flash: k goes 0 to 1 over 1.6 s and all three overlays fade linearly with 1 -
        // k.
        if (since >= 0 && since < 1.6F) {
            float k = since / 1.6F;
            graphics.fill(x + 2, y + shadow, x + width - 2, y + height - 3, Ui.alpha(0xFFE0FFFF, 0.3F * (1 - k) * a));
            ScriptArt.frame(graphics, x - 2, y + shadow - 2, width + 4, height - shadow + 4, Ui.alpha(0xFFFFFFFF, (1 - k) * a));
            ScriptArt.frame(graphics, x - 5, y + shadow - 5, width + 10, height - shadow + 10, Ui.alpha(Ui.CYAN, 0.6F * (1 - k) * a));
        }
    }

    private void drawLine(GuiGraphicsExtractor graphics, Ui.View view, int index, int x, int y, int width,
            float a, float t, long now) {
        // Besides drawing, this appends exactly one box to rows and one to hints for the line;
        // both branches below keep that count.
        Script.Phrase line = this.lines.get(index);
        List<String> glyphs = line.glyphs();
        boolean read = ClientLexicon.isRead(line.id());

        /// Each row fades in a little after the one above it.
        float delay = 0.15F + index * 0.12F;
        float la = a * Mth.clamp((t - delay) / 0.3F, 0, 1);

        // A line newly read while open gets its read time here; lines read before opening keep 0
        // and draw as already written.
        if (read && !this.lineRead[index]) {
            this.lineRead[index] = true;
            this.lineReadAt[index] = now;
        }
        float since = this.lineReadAt[index] == 0 ? -1 : (now - this.lineReadAt[index]) / 1000.0F;

        int start = x;

        // n cells plus n - 1 gaps; three small cells give 3 * 48 + 2 * 8 = 160 px.
        int span = glyphs.size() * this.tile + (glyphs.size() - 1) * (this.pitch - this.tile);
        /// Row hit box, padded around the cells.
        ScriptArt.Box row = new ScriptArt.Box(x - 8, y - 6, width + 16, this.rowHeight - 8);
        this.rows.add(row);
        boolean hover = row.contains(view.mouseX(), view.mouseY());
        if (hover && !read) {
            graphics.fill(row.x(), row.y(), row.x() + row.w(), row.y() + row.h(), Ui.alpha(0xFF2E3448, 0.5F * la));
            ScriptArt.frame(graphics, row.x(), row.y(), row.w(), row.h(), Ui.alpha(Ui.CYAN, 0.45F * la));
        }
        for (int i = 0; i < glyphs.size(); i++) {
            String id = glyphs.get(i);
            int cellX = start + i * this.pitch;
            // Writing is staggered 0.15 s per cell, so cell 2 starts 0.3 s after the line is read;
            // -1 means draw it settled.
            float written = since < 0 ? -1 : since - i * 0.15F;
            ScriptArt.tile(graphics, cellX, y, id, false, false, written, la, t, this.big);
            // The trace completes at 0.45 s, when written / 0.45 reaches 1, then fades to zero
            // over the next 0.15 s.
            if (written >= 0 && written < 0.6F) {
                /// Trace the glyph as it is written, fading out at the end.
                ScriptArt.trace(graphics, cellX, y, id, written / 0.45F,
                        Ui.alpha(0xFFFFFFFF, 1 - Math.max(0, written - 0.45F) / 0.15F), this.big);
            }
            // A burst starts on frames whose written time falls in the first 0.05 s of the cell.
            if (written >= 0 && written < 0.05F) {
                this.runes.burst(cellX + this.tile / 2.0F, y + this.tile / 2.0F, this.big ? 8 : 5, now / 1000.0F);
            }
            /// Meaning under the cell, if there is one.
            String meaning = ClientLexicon.meaning(id);
            if (!meaning.isEmpty()) {
                /// Known glyphs in the found colour, the rest dimmer.
                int color = ClientLexicon.isKnown(id) ? Ui.CYAN : 0xFFC2A2F6;
                net.minecraft.network.chat.MutableComponent word = ScriptArt.concept(meaning);
                /// Wide words on every other cell drop a line so neighbours don't overlap.
                int dy = Ui.width(word, 1) > this.pitch - 4 && i % 2 == 1 ? 10 : 0;
                Ui.textCentered(graphics, word, cellX + this.tile / 2, y + this.tile + 4 + dy,
                        Ui.alpha(color, la), 1);
            }
        }

        /// Text to the right of the cells.
        int wordsX = start + span + 26;
        int wordsWidth = x + width - wordsX;
        if (read) {
            /// The phrase in guillemets, typed out after it is read.
            net.minecraft.network.chat.MutableComponent phrase =
                    net.minecraft.network.chat.Component.literal("\u00AB")
                            .append(ScriptArt.phrase(line.id()))
                            .append("\u00BB");
            String full = phrase.getString();
            /// Letters start appearing half a second after the line is read.
            int shown = since < 0 ? full.length()
                    : Mth.clamp(Math.round((since - 0.5F) * 45), 0, full.length());
            /// Double scale when it still fits within the cell height.
            int lines = Ui.paragraphHeight(phrase, wordsWidth, 2) <= this.tile ? 2 : 1;
            // Block height at the chosen scale, used to centre the text vertically on the cells.
            int block = Ui.paragraphHeight(phrase, wordsWidth, lines);
            Ui.paragraph(graphics, net.minecraft.network.chat.Component.literal(full.substring(0, shown)),
                    wordsX, y + Math.max(0, (this.tile - block) / 2), wordsWidth,
                    Ui.alpha(Ui.GOLD, la), lines);
            /// Already read: an empty hint slot keeps the indices aligned with the lines.
            this.hints.add(new ScriptArt.Box(0, 0, 0, 0));
            // Read lines stop here, so they get no hint button and no word list.
            return;
        }
        /// Known glyphs as their meanings, unknown ones as small icons.
        int line1 = y + (this.big ? 14 : 4);
        int cursor = wordsX;
        for (String id : glyphs) {
            if (ClientLexicon.isKnown(id)) {
                net.minecraft.network.chat.MutableComponent word = ScriptArt.concept(ClientLexicon.meaning(id));
                Ui.text(graphics, word, cursor, line1 + 4, Ui.alpha(Ui.CYAN, la), 1);
                // Known words advance the cursor by their width plus 8 px; unknown glyph icons by
                // 24 px.
                cursor += Ui.width(word, 1) + 8;
            } else {
                Ui.sprite(graphics, "script/glyph/" + id, cursor, line1, 16, 16, Ui.alpha(0xFFA4ACC8, 0.75F * la));
                cursor += 24;
            }
        }
        Ui.text(graphics, ScriptArt.text("tablet.line.tip"), wordsX, line1 + 24,
                Ui.alpha(Ui.TEXT_FAINT, la * (hover ? 1 : 0.7F)), 1);

        /// Hint button at the right end of the row.
        ScriptArt.Box button = new ScriptArt.Box(x + width - 104, y + (this.tile - 34) / 2, 104, 34);
        this.hints.add(button);
        boolean paid = hinted(index);
        // Hints are refused when fewer than two distinct unknown glyphs remain.
        boolean last = unknown(line) < 2;
        boolean affordable = !paid && !last && canPay();
        boolean hovered = button.contains(view.mouseX(), view.mouseY());
        // Grey when bought, refused or unaffordable; otherwise gold on hover and cyan at rest.
        int frame = paid || last || !affordable ? Ui.TEXT_FAINT : hovered ? Ui.GOLD : Ui.CYAN;
        graphics.fill(button.x(), button.y(), button.x() + button.w(), button.y() + button.h(),
                Ui.alpha(STONE_DARK, 0.85F * la));
        ScriptArt.frame(graphics, button.x(), button.y(), button.w(), button.h(),
                Ui.alpha(frame, (affordable ? 0.9F : 0.45F) * la));
        if (paid) {
            Ui.textCentered(graphics, ScriptArt.text("tablet.hint.spent"), button.x() + button.w() / 2,
                    button.y() + 13, Ui.alpha(Ui.TEXT_FAINT, la), 1);
        } else {
            Ui.text(graphics, ScriptArt.text("tablet.hint"), button.x() + 8, button.y() + 6,
                    Ui.alpha(last ? Ui.TEXT_FAINT : Ui.TEXT, la), 1);
            Ui.item(graphics, this.supplyStack, button.x() + 8, button.y() + 16, 16);
            Ui.text(graphics, Component.literal("\u00D7 " + Script.tabletHint()), button.x() + 28, button.y() + 20,
                    Ui.alpha(last ? Ui.TEXT_FAINT : affordable ? Ui.GOLD : Ui.RED, la), 1);
        }
    }

    private void drawFooter(GuiGraphicsExtractor graphics, Ui.View view, int bottom, float a, float since) {
        int textWidth = Math.min(view.width() - 96, 640);
        int cx = view.width() / 2;
        // Read tablets show the reward and page text; unread ones show only the key tip at the
        // screen bottom.
        if (read()) {
            /// The reward line comes after the glow, not over it.
            float appear = since < 0 ? 1 : Mth.clamp((since - 0.9F) / 0.7F, 0, 1);
            Ui.textCentered(graphics, ScriptArt.text("tablet.read"), cx, bottom + 12, Ui.alpha(Ui.CYAN, a * appear), 1);
            /// Widen the page if it overflows, then clip what still doesn't fit.
            net.minecraft.network.chat.MutableComponent note =
                    net.minecraft.network.chat.Component.translatable(
                            "script.unbound.tablet.%s.page".formatted(this.tablet.id()));
            // Space from 26 px below the slab down to 6 px above the screen bottom.
            int room = view.height() - 6 - (bottom + 26);
            // If the page overflows at the normal width, it gets up to 900 px, keeping 24 px
            // margins.
            int width = Ui.paragraphHeight(note, textWidth, 1) > room ? Math.min(view.width() - 48, 900) : textWidth;
            Ui.paragraphCentered(graphics, fitPage(note, width, room),
                    cx, bottom + 26, width, Ui.alpha(Ui.TEXT_DIM, a * appear), 1);
        } else {
            Ui.textCentered(graphics, ScriptArt.text("tablet.keys"), cx, view.height() - 14, Ui.alpha(Ui.TEXT_FAINT, 0.8F * a), 1);
        }
    }

    /**
     * Returns the memoised result while text, width and room are unchanged; otherwise measures
     * and, if needed, trims once.
     */
    private Component fitPage(Component page, int width, int room) {
        String full = page.getString();
        int key = Objects.hash(full, width, room);
        if (this.pageFit != null && this.pageFitKey == key) {
            return this.pageFit;
        }
        Component fit = page;
        // Less than 12 px of room shows nothing at all.
        if (room < 12) {
            fit = Component.empty();
        } else if (Ui.paragraphHeight(page, width, 1) > room) {
            /// Trim whole words from the back until the ellipsis fits — never mid-word.
            String text = full;
            // Each pass drops the last space-separated word; with no space left the text becomes
            // empty, so the loop always ends.
            while (!text.isEmpty() && Ui.paragraphHeight(Component.literal(text + "\u2026"), width, 1) > room) {
                int cut = text.lastIndexOf(' ');
                text = cut > 0 ? text.substring(0, cut) : "";
            }
            // Trailing spaces and punctuation are stripped so the ellipsis does not follow a comma
            // or dash.
            String crumb = text.replaceAll("[\\s,.:;·—-]+$", "");
            fit = text.isEmpty() ? Component.empty() : Component.literal(crumb + "\u2026");
        }
        this.pageFit = fit;
        this.pageFitKey = key;
        return fit;
    }

    /**
     * Tooltips come from this frame's hint boxes; zero-width boxes for read lines are skipped.
     */
    private void drawTips(GuiGraphicsExtractor graphics, Ui.View view) {
        for (int i = 0; i < this.hints.size() && i < this.lines.size(); i++) {
            ScriptArt.Box box = this.hints.get(i);
            if (box.w() == 0 || !box.contains(view.mouseX(), view.mouseY())) {
                continue;
            }
            List<Component> lines = new ArrayList<>();
            // The message order matches the button states: bought first, then too few unknown
            // glyphs, then price with a shortage warning.
            if (hinted(i)) {
                lines.add(Component.translatable("message.unbound.tablet.hint.spent"));
            } else if (unknown(this.lines.get(i)) < 2) {
                lines.add(ScriptArt.text("tablet.hint.last"));
            } else {
                lines.add(ScriptArt.text("tablet.hint.tip", this.supplyStack.getHoverName(), Script.tabletHint()));
                if (!canPay()) {
                    lines.add(ScriptArt.text("tablet.hint.poor",
                            this.supplyStack.getHoverName(), Script.tabletHint()).withStyle(s -> s.withColor(0xFF6A5C)));
                }
            }
            Ui.tooltip(graphics, view, ScriptArt.text("tablet.hint"), Ui.GOLD, lines, 240);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Converts the event position into the same view coordinates the boxes were laid out in.
        Ui.View view = Ui.view(event.x(), event.y());
        /// The hint buttons sit inside their rows, so they are checked first.
        for (int i = 0; i < this.hints.size() && i < this.lines.size(); i++) {
            if (this.hints.get(i).w() > 0 && this.hints.get(i).contains(view.mouseX(), view.mouseY())) {
                hint(i);
                return true;
            }
        }
        // A click anywhere else in a row opens that line, including rows already read.
        for (int i = 0; i < this.rows.size() && i < this.lines.size(); i++) {
            if (this.rows.get(i).contains(view.mouseX(), view.mouseY())) {
                openLine(i);
                return true;
            }
        }
        // Clicks outside every box go to the base screen handling.
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * Opens the inscription screen for a plate line by index; an index out of range does nothing.
     */
    public void openLine(int index) {
        if (index < 0 || index >= this.lines.size()) {
            return;
        }
        Ui.play(SoundEvents.UI_BUTTON_CLICK, 1.4F, 0.3F);
        // Opens the line with a zero block position and both flags false, passing this screen as
        // the second argument.
        minecraft.gui.setScreen(new me.welbevik.unbound.client.gui.InscriptionScreen(
                new InscriptionPayload(BlockPos.ZERO, this.lines.get(index).id(), false, false), this));
    }

    /**
     * Asks the server for a hint on a line when one is allowed and affordable;
     * otherwise plays the deny sound.
     */
    public void hint(int index) {
        // Refuses bought, read, nearly solved or unaffordable lines, and bad indices, with the
        // deny sound; the request itself only sends the tablet id and line index.
        if (index < 0 || index >= this.lines.size() || hinted(index) || ClientLexicon.isRead(this.lines.get(index).id())
                || unknown(this.lines.get(index)) < 2 || !canPay()) {
            Ui.play(ModSounds.of("act.script.hint.deny"), 0.6F, 0.5F);
            return;
        }
        Ui.play(ModSounds.of("act.script.hint"), 1.2F, 0.7F);
        Services.NETWORK.sendToServer(new TabletHintPayload(this.tablet.id(), index));
    }

    /**
     * Screen point for a line's row or its hint button.
     * `hint` selects the button and anything else the row; null for an index without a box.
     */
    public float @Nullable [] spotOf(String what, int index) {
        // Reads boxes from the last rendered frame, so before the first frame both lists are empty
        // and every index gives null.
        List<ScriptArt.Box> boxes = what.equals("hint") ? this.hints : this.rows;
        if (index < 0 || index >= boxes.size() || boxes.get(index).w() == 0) {
            return null;
        }
        ScriptArt.Box box = boxes.get(index);
        /// Rows point near their first cell; hint buttons at their centre.
        return what.equals("hint")
                ? new float[]{box.x() + box.w() / 2.0F, box.y() + box.h() / 2.0F}
                : new float[]{box.x() + 40, box.y() + 30};
    }

    @Override
    public boolean isPauseScreen() {
        // Returns false so the screen does not pause the game while open.
        return false;
    }
}
