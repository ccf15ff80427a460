/*
 * Shows a settings page where the player picks one of three quality levels from animated preview
 * cards, with a sounds switch and a done button. The box layout is rebuilt from the screen size on
 * every frame, click and tutorial lookup, so drawing and hit-testing share the same geometry. A
 * level suggested from the GPU name is worked out once, cached in static fields, and shown both as
 * a line of text and as a badge on the matching card. Each pick is written to ModSettings at once.
 * Closing goes either to the stored back screen or, on the first-run path, to the supplied next
 * screen.
 */
package me.welbevik.unbound.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.device.DeviceInfo;

import java.util.Locale;
import java.util.function.Supplier;

import me.welbevik.unbound.client.ModSettings;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.RenderCompat;
import me.welbevik.unbound.client.sound.OwnSounds;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * Lets the player pick the mod's visual quality level from three preview cards.
 *
 * <p>Opened from the game as a settings page, or once before the journal on first run
 * ({@link #beforeJournal}), in which case closing it commits the pick and moves on.
 */
public class SettingsScreen extends Screen {

    /**
     * Seconds the fade-in and slide-up of the whole panel take.
     */
    private static final float OPEN_SECONDS = 0.35F;
    /**
     * Extra start delay per card index, so the three cards enter one after another.
     */
    private static final float CARD_DELAY = 0.07F;
    private static final int CARD_GAP = 14;
    private static final int MARGIN = 32;
    /**
     * Height reserved at the bottom of the panel for the hint text, sounds switch and done button.
     */
    private static final int FOOTER = 58;
    /** Share of a card's height given to its preview scene. */
    private static final float SCENE = 0.56F;

    /**
     * Screen restored by onClose on the normal path; null returns to no screen.
     */
    @Nullable
    private final Screen back;
    /** Set on the first-run path; {@link #onClose} hands this screen out instead of {@link #back}. */
    @Nullable
    private final Supplier<Screen> next;
    /**
     * Start time for every animation clock and for the fresh-open check in init.
     */
    private final long openedAt = Util.getMillis();
    /**
     * Constructor arguments are passed through as given; their meaning lives in Starfield.
     */
    private final Starfield stars = new Starfield(9117L, 1000F, 600F, 6F, 2);

    /**
     * Starts as the stored level, so the current setting is highlighted before any click.
     */
    private Quality.Level picked;
    /**
     * Stays -1 until pick runs; the glow swell and the init sound check both treat a negative
     * value as "nothing picked yet".
     */
    private long pickedAt = -1;
    /**
     * Rebuilt on every frame from the mouse position; compared with the previous frame's value to
     * play the hover sound only on entry.
     */
    private Quality.@Nullable Level hovered;
    private boolean doneHovered;

    public SettingsScreen(@Nullable Screen back) {
        super(text("title"));
        this.back = back;
        this.next = null;
        // The settings-page constructor; the first-run path uses the private one below.
        this.picked = Quality.level();
    }

    /**
     * Once a quality level has been chosen, goes straight to the journal; otherwise shows
     * the first-run picker in front of it.
     */
    public static Screen beforeJournal(Supplier<Screen> journal) {
        // When a level was already chosen, the supplier is called right away and no picker is
        // built.
        return ModSettings.chosen() ? journal.get() : new SettingsScreen(journal);
    }

    private SettingsScreen(Supplier<Screen> next) {
        super(text("first.title"));
        this.back = null;
        this.next = next;
        this.picked = Quality.level();
    }

    /**
     * True only for the first-run instance, which is the one with a next supplier; it switches
     * titles, texts and whether the sounds switch exists.
     */
    private boolean first() {
        return next != null;
    }

    private static Component text(String path, Object... args) {
        // Every text key is prefixed with "gui.unbound.settings.", so text("done") resolves to
        // "gui.unbound.settings.done".
        return Component.translatable("gui.unbound.settings." + path, args);
    }

    public static Component levelName(Quality.Level level) {
        // Builds "gui.unbound.settings.level." plus the level's key; drawCard uses the same prefix
        // for the ".for" and ".l1" to ".l3" lines.
        return text("level." + level.key());
    }

    @Override
    protected void init() {
        // Only on a fresh open, not when init runs again later (e.g. after a resize).
        if (pickedAt < 0 && openedAt > Util.getMillis() - 50L) {
            Ui.play(ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 0.9F, 0.45F);
            Ui.play(SoundEvents.BOOK_PAGE_TURN, 1.1F, 0.4F);
        }
    }

    // ─────────────────────────── layout ───────────────────────────

    private record Box(int x, int y, int w, int h) {
        boolean contains(double mx, double my) {
            // Left and top edges are inside, right and bottom edges are outside, so neighbouring
            // boxes never both claim a pixel.
            return mx >= x && my >= y && mx < x + w && my < y + h;
        }

        int right() {
            return x + w;
        }

        int bottom() {
            return y + h;
        }
    }

    /**
     * sounds is null on the first-run path, where no switch is shown.
     */
    private record Layout(Box panel, Box[] cards, Box done, int textTop, @Nullable Box sounds) {
    }

    /**
     * Example for a 1000×600 view: the panel is 900×500 at (50,50), the inner width is 836, and
     * each card is (836 − 28) / 3 = 269 wide. The cards end at 550 − 58 − 10 = 482. The mouse
     * position plays no part, so any view of the same size gives the same boxes.
     */
    private Layout layout(Ui.View ui) {
        int width = Math.min(ui.width() - 40, 900);
        int height = Math.min(ui.height() - 20, 500);
        Box panel = new Box((ui.width() - width) / 2, (ui.height() - height) / 2, width, height);

        int inset = MARGIN;
        int innerWidth = width - inset * 2;
        int headerY = panel.y() + 22;
        int textTop = headerY + 26;
        // Measures the intro at the full inner width, the same width drawHeader wraps it at, so
        // the cards start just below the drawn text.
        int lines = Ui.paragraphHeight(intro(), innerWidth, 1) + 4;
        if (!first()) {
            // Room for the section heading above the intro.
            textTop += 16;
        }
        // The extra 14 px when advice exists leaves room for the advice line that drawHeader
        // places under the intro.
        int cardsTop = textTop + lines + (advice() == null ? 8 : 22);
        int cardWidth = (innerWidth - CARD_GAP * 2) / 3;
        // Cards take whatever height the intro leaves, but never less than 150.
        int cardsBottom = panel.bottom() - FOOTER - 10;
        int cardHeight = Math.max(150, cardsBottom - cardsTop);

        Box[] cards = new Box[3];
        for (int i = 0; i < 3; i++) {
            cards[i] = new Box(panel.x() + inset + i * (cardWidth + CARD_GAP), cardsTop, cardWidth, cardHeight);
        }

        // The done button is sized to its label at scale 2 plus 40 px of padding, and is
        // right-aligned to the inner margin.
        int doneWidth = Ui.width(first() ? text("first.done") : text("done"), 2) + 40;
        Box done = new Box(panel.right() - inset - doneWidth, panel.bottom() - FOOTER + 4, doneWidth, 30);
        Box sounds = null;
        if (!first()) {
            // Sized to the widest of its three labels plus 60 px, so the toggle knob fits at the
            // right whatever the language.
            int soundsWidth = Math.max(Ui.width(text("sounds"), 1),
                Math.max(Ui.width(text("sounds.on"), 1), Ui.width(text("sounds.off"), 1))) + 60;
            // Placed 12 px left of the done button and aligned with its top.
            sounds = new Box(done.x() - 12 - soundsWidth, done.y(), soundsWidth, 30);
        }
        return new Layout(panel, cards, done, textTop, sounds);
    }

    // ─────────────────────────── the advice ───────────────────────────

    /** A quality level suggested from the GPU's name and device type. */
    private record Advice(String gpu, Quality.Level level) {
    }

    /**
     * Shared by all instances; once computed it is reused for every later open.
     */
    @Nullable
    private static Advice advice;
    private static boolean advised;

    @Nullable
    private static Advice advice() {
        if (!advised) {
            // Set before the lookup, so a lookup that throws or finds no name is not retried;
            // advice then stays null for the session.
            advised = true;
            try {
                DeviceInfo info = RenderSystem.getDevice().getDeviceInfo();
                String gpu = info.name() == null ? "" : info.name().trim();
                String n = gpu.toLowerCase(Locale.ROOT);
                boolean appleSilicon = n.contains("apple");
                // Apple Pro / Max / Ultra chips
                int class_ = appleSilicon && (n.contains(" pro") || n.contains(" max") || n.contains(" ultra")) ? 1 : 0;
                // "AMD Radeon RX 7900 XTX" matches through "rx 7900". "rx 5700" also matches, but
                // "rx 580" does not, because after "rx 5" the pattern needs a digit from 6 to 9
                // followed by two more digits.
                boolean discrete = n.contains("rtx") || n.matches(".*rx ?(5[6-9]|[6-9])\\d\\d.*")
                    || n.contains("arc a7") || n.contains("arc b");
                // A discrete card with a strong-looking name gets HIGH and any other discrete card
                // MEDIUM. Integrated Apple Pro, Max or Ultra chips get HIGH, other Apple chips
                // MEDIUM and other integrated GPUs LOW.
                Quality.Level level = switch (info.type()) {
                    case DISCRETE -> discrete ? Quality.Level.HIGH : Quality.Level.MEDIUM;
                    case INTEGRATED -> class_ != 0 ? Quality.Level.HIGH
                        : appleSilicon ? Quality.Level.MEDIUM
                        : Quality.Level.LOW;
                    case CPU, VIRTUAL -> Quality.Level.LOW;
                    case OTHER -> class_ != 0 ? Quality.Level.HIGH : Quality.Level.MEDIUM;
                };
                // No advice without a device name to show.
                advice = gpu.isEmpty() ? null : new Advice(gpu, level);
            } catch (RuntimeException ignored) {
                advice = null;
            }
        }
        // Null either when the device reported no usable name or when querying it threw.
        return advice;
    }

    /**
     * Gives the suggested level without its GPU name, or null whenever advice() is null.
     */
    public static Quality.@Nullable Level recommended() {
        Advice advice = advice();
        return advice == null ? null : advice.level();
    }

    private Component intro() {
        return first() ? text("first.text") : text("graphics.text");
    }

    // ─────────────────────────── rendering ───────────────────────────

    private static Quality.Level levelOf(int i) {
        // The switch in drawCard covers exactly LOW, MEDIUM and HIGH, so indexes 0 to 2 are valid
        // and follow the enum's declaration order.
        return Quality.Level.values()[i];
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float partial) {
        // The default background is drawn only when no world is loaded; over a world the only
        // backdrop is the translucent fill in extractRenderState.
        if (minecraft == null || minecraft.level == null) {
            super.extractBackground(g, mx, my, partial);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partial) {
        float t = (Util.getMillis() - openedAt) / 1000F;
        // Rises from 0 to 1 over the first 0.35 s and then stays at 1. It scales the backdrop
        // alpha, the star opacity and the 24 px upward slide.
        float open = Ui.easeOut(Mth.clamp(t / OPEN_SECONDS, 0F, 1F));
        g.fill(0, 0, width, height, Ui.alpha(0xFF02030A, 0.78F * open));

        Ui.View ui = Ui.begin(g, mx, my);
        stars.draw(g, 0, 0, ui.width(), ui.height(), t * 3F, t * 1.5F, t * 15F, open * 0.5F);
        Ui.layer(g);
        g.pose().translate(0F, (1F - open) * 24F);
        Layout layout = layout(ui);

        Box panel = layout.panel();
        Ui.sprite(g, "journal/panel", panel.x(), panel.y(), panel.w(), panel.h(), Ui.alpha(0xFFFFFFFF, open));
        drawHeader(g, layout, open, t);

        Ui.layer(g);
        Quality.Level hoveredWas = hovered;
        hovered = null;
        // If cards ever overlapped, the later index would win, because each match overwrites
        // hovered.
        for (int i = 0; i < 3; i++) if (layout.cards()[i].contains(ui.mouseX(), ui.mouseY())) hovered = levelOf(i);
        // Compared with the previous frame, so the tick plays once on entering a card. Its pitch
        // rises 0.1 per ordinal.
        if (hovered != null && hovered != hoveredWas) {
            Ui.play(ModSounds.layer(SoundEvents.NOTE_BLOCK_HAT), 1.6F + hovered.ordinal() * 0.1F, 0.25F);
        }

        for (int i = 0; i < 3; i++) drawCard(g, layout.cards()[i], levelOf(i), t, open, i);
        Ui.layer(g);
        drawFooter(g, ui, layout, t, open);
        Ui.end(g);
    }

    private void drawHeader(GuiGraphicsExtractor g, Layout layout, float open, float t) {
        Box panel = layout.panel();
        int x = panel.x() + MARGIN;
        int y = panel.y() + 22;

        // The dial keeps turning slowly.
        g.pose().pushMatrix();
        // The dial is drawn around its own centre, so the rotation spins it in place instead of
        // swinging it around the panel corner.
        g.pose().translate(x + 10F, y + 7F);
        g.pose().rotate(t * 0.35F);
        Ui.sprite(g, "journal/settings", -12, -12, 24, 24, Ui.alpha(0xFFFFFFFF, open));
        g.pose().popMatrix();
        Ui.text(g, getTitle(), x + 28, y, Ui.alpha(Ui.GOLD, open), 2);

        // The rule under the title grows with open until it spans the inner width.
        Ui.line(g, x, y + 21, x + (panel.w() - MARGIN * 2) * open, y + 21, 1F, Ui.alpha(Ui.GOLD, 0.3F * open));
        int textTop = layout.textTop();
        if (!first()) {
            Ui.text(g, text("graphics"), x, textTop - 16, Ui.alpha(Ui.CYAN, open), 1);
        }
        int lines = Ui.paragraph(g, intro(), x, textTop, panel.w() - MARGIN * 2, Ui.alpha(Ui.TEXT_DIM, open), 1);
        Advice advice = advice();
        if (advice != null) {
            int adviceY = textTop + lines + 3;
            g.fill(x + 1, adviceY + 3, x + 5, adviceY + 7, Ui.alpha(Ui.CYAN, open));
            Ui.text(g, text("advice", advice.gpu(), levelName(advice.level())), x + 10, adviceY,
                Ui.alpha(Ui.CYAN, open), 1);
        }
        Component keys = first() ? text("first.keys") : text("keys");
        Ui.textRight(g, keys, panel.right() - MARGIN, y + 6, Ui.alpha(Ui.TEXT_FAINT, open), 1);
    }

    private void drawCard(GuiGraphicsExtractor g, Box box, Quality.Level level, float t, float open, int index) {
        // Each card fades in over 0.3 s after a delay of 0.08 s plus 0.07 s per index. The third
        // card is fully in at 0.08 + 0.14 + 0.3 = 0.52 s, and the result is scaled again by open.
        float enter = Ui.easeOut(Mth.clamp((t - 0.08F - index * CARD_DELAY) / 0.3F, 0F, 1F)) * open;
        boolean hover = level == hovered;
        boolean on = level == picked;
        float rise = (1F - enter) * 14F;
        // The box is rebuilt shifted down by the remaining rise, and lifted 2 px when hovered;
        // everything below in this method uses the shifted box.
        box = new Box(box.x(), box.y() + Math.round(rise - (hover ? 2 : 0)), box.w(), box.h());

        // A glow around the picked card that fades out after the pick.
        if (on) {
            // The swell goes from 1 at the moment of the pick down to 0 after 450 ms. Before any
            // pick it is 0, so the glow sits at its base strength.
            float swell = pickedAt < 0 ? 0F : Math.max(0F, 1F - (Util.getMillis() - pickedAt) / 450F);
            // Four rings, each 2 px further out, with alpha factors 0.8, 0.6, 0.4 and 0.2, so the
            // glow fades with distance.
            for (int pad = 1; pad <= 4; pad++) {
                outline(g, box.x() - 1 - pad * 2, box.y() - 1 - pad * 2,
                    box.w() + 2 + pad * 4, box.h() + 2 + pad * 4, 2,
                    Ui.alpha(Ui.GOLD, enter * (0.22F + 0.45F * swell) * (1F - pad / 5F)));
            }
        }

        g.fill(box.x(), box.y(), box.right(), box.bottom(), Ui.alpha(0xFF0A0D20, enter));
        Ui.sprite(g, "journal/inset", box.x(), box.y(), box.w(), box.h(), Ui.alpha(0xFFFFFFFF, enter));

        Ui.layer(g);
        // The preview area takes 56% of the card height, inset 6 px; the texts below start from
        // its bottom edge.
        Box stage = new Box(box.x() + 6, box.y() + 6, box.w() - 12, Math.round(box.h() * SCENE));
        // Clips the preview drawing to the stage box; the matching pop comes right after the draw.
        Clip.push(g, stage.x(), stage.y(), stage.right(), stage.bottom());
        QualityPreview.draw(g, level, stage.x(), stage.y(), stage.w(), stage.h(), (Util.getMillis() - openedAt) / 1000F, enter);
        Clip.pop(g);

        Ui.layer(g);
        outline(g, stage.x(), stage.y(), stage.w(), stage.h(), 1, Ui.alpha(0xFF2A3470, enter));

        if (on) {
            float pulse = 0.8F + 0.2F * Mth.sin(t * 3F);
            outline(g, box.x() - 1, box.y() - 1, box.w() + 2, box.h() + 2, 2, Ui.alpha(Ui.GOLD, enter * pulse));
        } else if (hover) {
            outline(g, box.x(), box.y(), box.w(), box.h(), 1, Ui.alpha(Ui.CYAN, enter * 0.8F));
        }

        int tx = box.x() + 12;
        int y = stage.bottom() + 9;
        // The recommendation badge only shows on cards that are not picked; the picked card
        // gets its own badge instead.
        int nameColour = on ? Ui.GOLD : hover ? Ui.TEXT : Ui.TEXT;
        Ui.text(g, levelName(level), tx, y, Ui.alpha(nameColour, enter), 2);
        Advice advice = advice();
        // A card can show the advice badge or the selected badge but not both, since both sit at
        // the same right-hand spot.
        if (!on && advice != null && advice.level() == level) {
            Component badge = text("advice.badge");
            int bw = Ui.width(badge, 1) + 12;
            int bx = box.right() - 10 - bw;
            g.fill(bx, y + 2, bx + bw, y + 16, Ui.alpha(0xFF0C2A30, enter));
            outline(g, bx, y + 2, bw, 14, 1, Ui.alpha(Ui.CYAN, enter * 0.8F));
            Ui.text(g, badge, bx + 6, y + 5, Ui.alpha(Ui.CYAN, enter), 1);
        }
        if (on) {
            Component badge = text("selected");
            int bw = Ui.width(badge, 1) + 18;
            int bx = box.right() - 10 - bw;
            g.fill(bx, y + 2, bx + bw, y + 16, Ui.alpha(0xFF2A2008, enter));
            outline(g, bx, y + 2, bw, 14, 1, Ui.alpha(Ui.GOLD, enter * 0.8F));
            check(g, bx + 7, y + 9, Ui.alpha(Ui.GOLD, enter));
            Ui.text(g, badge, bx + 14, y + 5, Ui.alpha(Ui.GOLD, enter), 1);
        }

        y += 21;
        int accent = switch (level) {
            case LOW -> 0xFF8CE0A0;
            case MEDIUM -> Ui.CYAN;
            case HIGH -> Ui.VIOLET;
        };
        // Each paragraph call returns its height, and y advances by it, so wrapped lines push the
        // next block down.
        y += Ui.paragraph(g, text("level." + level.key() + ".for"), tx, y, box.w() - 24, Ui.alpha(accent, enter), 1) + 6;
        for (int line = 1; line <= 3; line++) {
            g.fill(tx + 1, y + 3, tx + 4, y + 6, Ui.alpha(on ? Ui.GOLD : Ui.TEXT_FAINT, enter));
            y += Ui.paragraph(g, text("level." + level.key() + ".l" + line), tx + 9, y,
                box.w() - 33, Ui.alpha(Ui.TEXT_DIM, enter), 1) + 3;
        }

        // Shows the number key that picks this card, which keyPressed maps back to the same index.
        Ui.textRight(g, Component.literal(String.valueOf(index + 1)), box.right() - 8, box.bottom() - 14,
            Ui.alpha(hover ? Ui.TEXT_DIM : Ui.TEXT_FAINT, enter), 1);
    }

    private void drawFooter(GuiGraphicsExtractor g, Ui.View ui, Layout layout, float t, float open) {
        Box panel = layout.panel();
        Box done = layout.done();
        int left = panel.x() + MARGIN;

        // The footer text stops 18 px before the sounds switch, or before the done button when
        // there is no switch.
        int right = (layout.sounds() == null ? done.x() : layout.sounds().x()) - 18;
        int ty = done.y() + 2;
        if (first()) {
            g.fill(left, ty + 1, left + 3, ty + 25, Ui.alpha(0xFF8CE0A0, open * 0.8F));
            Ui.paragraph(g, text("first.hint"), left + 10, ty, right - left - 10, Ui.alpha(Ui.TEXT, open), 1);
        } else {
            // Names the current vanilla particle setting.
            MutableComponent particles = Component.translatable(minecraft == null
                ? "options.particles.all" : particleKey(minecraft.options.particles().get()));
            if (RenderCompat.shaderPack()) {
                // The shader pack warning takes the first lines, and the vanilla line moves down
                // by its height.
                ty += Ui.paragraph(g, text("shaderpack"), left, ty - 2, right - left, Ui.alpha(Ui.GOLD, open), 1);
            }
            Ui.paragraph(g, text("vanilla", particles), left, ty, right - left, Ui.alpha(Ui.TEXT_FAINT, open), 1);
        }

        if (layout.sounds() != null) drawSounds(g, ui, layout.sounds(), open);

        // Updated only while drawing; no other method shown reads it.
        doneHovered = done.contains(ui.mouseX(), ui.mouseY());
        Ui.sprite(g, doneHovered ? "journal/tab_hover" : "journal/tab_selected",
            done.x(), done.y(), done.w(), done.h(), Ui.alpha(0xFFFFFFFF, open));
        Ui.textCentered(g, first() ? text("first.done") : text("done"), done.x() + done.w() / 2, done.y() + 8,
            Ui.alpha(doneHovered ? Ui.GOLD : Ui.TEXT, open), 2);
    }

    private static String particleKey(ParticleStatus setting) {
        return switch (setting) {
            case ALL -> "options.particles.all";
            case DECREASED -> "options.particles.decreased";
            case MINIMAL -> "options.particles.minimal";
        };
    }

    // ─────────────────────── our sounds ───────────────────────

    private boolean soundsHovered;
    /**
     * Time of the last toggle; -1 means the knob is drawn at rest with no slide.
     */
    private long soundsAt = -1;

    private void drawSounds(GuiGraphicsExtractor g, Ui.View ui, Box box, float open) {
        boolean on = OwnSounds.on();
        boolean hover = box.contains(ui.mouseX(), ui.mouseY());
        if (hover && !soundsHovered) Ui.play(ModSounds.layer(SoundEvents.NOTE_BLOCK_HAT), 1.5F, 0.25F);
        soundsHovered = hover;

        g.fill(box.x(), box.y(), box.right(), box.bottom(), Ui.alpha(0xFF0A0D20, open));
        outline(g, box.x(), box.y(), box.w(), box.h(), 1,
            Ui.alpha(hover ? Ui.CYAN : on ? Ui.GOLD : 0xFF2A3470, open * (hover ? 0.9F : 0.7F)));
        Ui.text(g, text("sounds"), box.x() + 9, box.y() + 5, Ui.alpha(Ui.TEXT, open), 1);
        Ui.text(g, text(on ? "sounds.on" : "sounds.off"), box.x() + 9, box.y() + 17,
            Ui.alpha(on ? Ui.GOLD : Ui.TEXT_DIM, open), 1);

        // The switch knob slides over rather than snapping.
        float slide = soundsAt < 0 ? 1F : Ui.easeOut(Mth.clamp((Util.getMillis() - soundsAt) / 220F, 0F, 1F));
        float knob = on ? slide : 1F - slide;
        int tw = 28, th = 10;
        int tx = box.right() - tw - 10, ty = box.y() + 10;
        g.fill(tx, ty, tx + tw, ty + th, Ui.alpha(on ? 0xFF3A2E10 : 0xFF1A1A36, open));
        outline(g, tx, ty, tw, th, 1, Ui.alpha(on ? Ui.GOLD : Ui.TEXT_FAINT, open * 0.8F));
        // The knob travels 28 − 10 − 2 = 16 px. At knob 1 it spans tx+18 to tx+26, leaving 2 px
        // inside the track on each side.
        int knobX = tx + 2 + Math.round(knob * (tw - th - 2));
        g.fill(knobX, ty + 2, knobX + th - 2, ty + th - 2, Ui.alpha(on ? Ui.GOLD : Ui.TEXT_DIM, open));
    }

    public void toggleSounds() {
        // Writes the inverse of the current state; drawSounds reads OwnSounds.on() on the next
        // frame, and soundsAt below starts the knob slide.
        ModSettings.ownSounds(!OwnSounds.on());
        soundsAt = Util.getMillis();
        Ui.play(ModSounds.of("scope.chime"), 1.5F, 0.8F);
        Ui.play(ModSounds.of("scope.reward"), 1.1F, 0.5F);
    }

    /**
     * The side strips run only between the top and bottom strips, so translucent corners are not
     * filled twice and do not look darker.
     */
    private static void outline(GuiGraphicsExtractor g, int x, int y, int w, int h, int t, int color) {
        g.fill(x, y, x + w, y + t, color);
        g.fill(x, y + h - t, x + w, y + h, color);
        g.fill(x, y + t, x + t, y + h - t, color);
        g.fill(x + w - t, y + t, x + w, y + h - t, color);
    }

    /** A check mark drawn from two strokes. */
    private static void check(GuiGraphicsExtractor g, float x, float y, int color) {
        Ui.line(g, x - 3F, y, x - 1F, y + 2.5F, 1.6F, color);
        Ui.line(g, x - 1F, y + 2.5F, x + 3.2F, y - 2.5F, 1.6F, color);
    }

    // ─────────────────────────── choosing ───────────────────────────

    /** Selects a quality level and stores it in the settings right away. */
    public void pick(Quality.Level level) {
        // Re-picking the standing choice stays quiet.
        boolean moved = level != picked || !ModSettings.chosen();
        picked = level;
        // Set even on a quiet re-pick, so the glow around the picked card swells again.
        pickedAt = Util.getMillis();
        // Stored at once rather than on close, so the choice holds even if the screen is left some
        // other way.
        ModSettings.choose(level);
        if (moved) {
            Ui.play(ModSounds.of("act.ui.pick"), 1.2F + level.ordinal() * 0.15F, 0.5F);
            Ui.play(SoundEvents.UI_BUTTON_CLICK, 1.3F, 0.25F);
        }
    }

    // ─────────────────────────── tutorial hooks ───────────────────────────

    /** Centre of the named control ("done", "sounds" or a level key), or null if there is none. */
    public int @Nullable [] spotOf(String target) {
        // Any mouse position gives the same layout, so a view at 0,0 is used; coordinates match
        // those of drawing.
        Layout layout = layout(Ui.view(0, 0));
        if (target.equals("done")) {
            return new int[]{layout.done().x() + layout.done().w() / 2,
                layout.done().y() + layout.done().h() / 2};
        }
        // On the first-run screen there is no sounds switch, so "sounds" falls through and can end
        // up returning null.
        if (target.equals("sounds") && layout.sounds() != null) {
            return new int[]{layout.sounds().x() + layout.sounds().w() / 2,
                layout.sounds().y() + layout.sounds().h() / 2};
        }
        for (int i = 0; i < 3; i++) {
            if (levelOf(i).key().equals(target)) {
                Box box = layout.cards()[i];
                return new int[]{box.x() + box.w() / 2, box.y() + box.h() / 2};
            }
        }
        return null;
    }

    // ─────────────────────────── input ───────────────────────────

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean focused) {
        Ui.View ui = Ui.view(event.x(), event.y());
        Layout layout = layout(ui);
        // Cards are checked first, then the sounds switch, then the done button; the first hit
        // consumes the click.
        for (int i = 0; i < 3; i++) {
            if (layout.cards()[i].contains(ui.mouseX(), ui.mouseY())) {
                pick(levelOf(i));
                return true;
            }
        }
        if (layout.sounds() != null && layout.sounds().contains(ui.mouseX(), ui.mouseY())) {
            toggleSounds();
            return true;
        }
        if (layout.done().contains(ui.mouseX(), ui.mouseY())) {
            onClose();
            return true;
        }
        return super.mouseClicked(event, focused);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // 1-3 on the number row or keypad pick a card; left/right step; enter, keypad enter and space close.
        int key = event.key();
        // Keys 30 to 32 and 89 to 91 map to card indexes 0 to 2; for example key 31 gives 1, the
        // second card. Any other key gives -1.
        int number = key >= 30 && key <= 32 ? key - 30 :
            key >= 89 && key <= 91 ? key - 89 : -1;
        if (number >= 0) {
            pick(levelOf(number));
            return true;
        }
        if (key == 80 || key == 79) {
            int step = key == 80 ? -1 : 1;
            // Clamped to 0 to 2, so stepping past either end re-picks the edge card; that stays
            // quiet once a choice is stored.
            pick(levelOf(Mth.clamp(picked.ordinal() + step, 0, 2)));
            return true;
        }
        if (key == 40 || key == 88 || key == 44) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    private boolean leaving;

    @Override
    public void onClose() {
        // Guards against a second close from another click or key, which would play the sound
        // again and call setScreen again.
        if (leaving) return;
        leaving = true;
        Ui.play(SoundEvents.BOOK_PAGE_TURN, 1F, 0.45F);
        if (next != null) {
            // Leaving the first-run picker commits the current pick even if no card was clicked.
            if (!ModSettings.chosen() || picked != Quality.level()) ModSettings.choose(picked);
            // The journal is built only now, through the supplier, after the choice has been
            // stored.
            Minecraft.getInstance().gui.setScreen(next.get());
        } else {
            Minecraft.getInstance().gui.setScreen(back);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }
}
