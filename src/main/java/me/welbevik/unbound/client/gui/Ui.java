package me.welbevik.unbound.client.gui;

import com.ibm.icu.lang.UCharacter;
import com.mojang.blaze3d.platform.Window;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.observe.SkyView;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Shared drawing helpers for the mod's screens, laid out in a logical coordinate space scaled from
 * the window size.
 */
public final class Ui {

  public static final int TEXT = 0xFFE4EAFF;
  public static final int TEXT_DIM = 0xFF8C96C0;
  public static final int TEXT_FAINT = 0xFF5A6390;
  public static final int GOLD = 0xFFF0C868;
  public static final int CYAN = 0xFF5CE0E8;
  public static final int VIOLET = 0xFFB088F0;
  public static final int RED = 0xFFFF6A5C;
  public static final int SLATE = 0xFF666E94;
  public static final int SPACE = 0xFF070914;

  /** The smallest window, in physical pixels, drawn at one logical pixel per screen pixel. */
  private static final int MIN_WIDTH = 800;
  private static final int MIN_HEIGHT = 450;

  /** Line height of text drawn at two pixels per texel. */
  public static final int LINE = 20;
  /** Line height of text drawn at one pixel per texel. */
  public static final int SMALL_LINE = 12;

  public record View(int width, int height, float scale, int mouseX, int mouseY) {

    public boolean hovers(int x, int y, int w, int h) {
      // Right and bottom edges are exclusive.
      return mouseX >= x && mouseY >= y && mouseX < x + w && mouseY < y + h;
    }
  }

  private Ui() {}

  /** Factor from GUI-scaled coordinates to this class's logical coordinates. */
  public static float scale() {
    Window window = Minecraft.getInstance().getWindow();
    // E.g. a 1920×1080 window at GUI scale 3 gives 2 / 3, so a logical unit is two thirds of a GUI
    // unit.
    return pixel(window.getWidth(), window.getHeight()) / window.getGuiScale();
  }

  /**
   * Screen pixels per logical pixel for a window: whole steps from 2 upwards, otherwise 1.5 or 1.
   */
  static float pixel(int width, int height) {
    // The tighter axis decides; e.g. 1920×1080 gives 2.4 and draws at 2, while 1280×720 gives 1.6
    // and draws at 1.5.
    float fit = Math.min(width / (float) MIN_WIDTH, height / (float) MIN_HEIGHT);
    if (fit >= 2f) {
      return Mth.floor(fit);
    }
    // Anything under 1.5, including windows smaller than the minimum, draws at 1.
    return fit >= 1.5f ? 1.5f : 1f;
  }

  /**
   * When set, text whose texels fall on fractional screen pixels is drawn as quarter-texel offset
   * passes instead of one shadowed pass.
   */
  public static boolean evenText = true;

  private static Font font() {
    return Minecraft.getInstance().font;
  }

  public static void text(GuiGraphicsExtractor g, Component component, int x, int y, int color, int pixels) {
    g.pose().pushMatrix();
    g.pose().translate(x, y);
    // Translating before scaling keeps x and y in the caller's units.
    g.pose().scale(pixels, pixels);
    glyphs(g, component.getVisualOrderText(), color, pixels);
    g.pose().popMatrix();
  }

  private static void glyphs(GuiGraphicsExtractor g, FormattedCharSequence text, int color, int pixels) {
    Window window = Minecraft.getInstance().getWindow();
    // Screen pixels per font texel, e.g. 1.5 at one pixel per texel on a 1.5 window, 3 at two.
    float texel = pixel(window.getWidth(), window.getHeight()) * pixels;
    // Whole-pixel texels, disabled even text and fully transparent colours take one shadowed pass;
    // fractional texels such as 1.5 go on to the offset passes.
    if (!evenText || texel == Mth.floor(texel) || color >>> 24 == 0) {
      g.text(font(), text, 0, 0, color, true);
      return;
    }
    // Coverage is the signed distance, at most half a device pixel, from the pose origin (its
    // translation times the GUI scale) to the nearest whole device pixel.
    float device = window.getGuiScale();
    // Distance from the current origin to the nearest device pixel, per axis.
    float coverageX = Mth.floor(g.pose().m20() * device + 0.5F) - g.pose().m20() * device;
    float coverageY = Mth.floor(g.pose().m21() * device + 0.5F) - g.pose().m21() * device;
    // Dividing a pixel distance by texel turns it into texels, the unit the scaled pose translates
    // in.
    float unit = 1 / texel;
    int shadow = ARGB.scaleRGB(color, 0.25F);
    // Styled colours in the shadow copy are darkened the same way; the mask keeps only RGB, since
    // a style colour carries no alpha.
    FormattedCharSequence shadows = sink -> text.accept(
        (position, style, codePoint) -> sink.accept(
            position,
            style.getColor() == null
                ? style
                : style.withColor(ARGB.scaleRGB(style.getColor().getValue(), 0.25F) & 0xFFFFFF),
            codePoint
        )
    );
    // Two shadow passes, then two text passes, each half at a quarter and three quarters of a texel.
    for (int pass = 0; pass < 4; pass++) {
      boolean casts = pass < 2;
      g.pose().pushMatrix();
      // Each pass sits a quarter or three quarters of a texel across and a quarter down from the
      // pixel-aligned origin; shadow passes sit one texel further right and down.
      g.pose().translate(
          (coverageX + (pass % 2 == 0 ? 0.25F : 0.75F)) * unit + (casts ? 1 : 0),
          (coverageY + 0.25F) * unit + (casts ? 1 : 0)
      );
      // The font's own shadow is off because the first two passes already draw it.
      g.text(font(), casts ? shadows : text, 0, 0, casts ? shadow : color, false);
      g.pose().popMatrix();
    }
  }

  public static void textCentered(GuiGraphicsExtractor g, Component component, int cx, int y, int color, int pixels) {
    // Halving an odd width floors, so such text sits half a unit left.
    text(g, component, cx - width(component, pixels) / 2, y, color, pixels);
  }

  public static void textRight(GuiGraphicsExtractor g, Component component, int right, int y, int color, int pixels) {
    text(g, component, right - width(component, pixels), y, color, pixels);
  }

  public static int width(Component component, int pixels) {
    return font().width(component) * pixels;
  }

  /** When cleared, accented glyphs are treated as fitting inside the line. */
  public static boolean accents = true;

  /** Combining marks above that add at most one pixel over a short lowercase letter. */
  private static final String SIMPLE_MARKS = "\u0300\u0301\u0302\u0303\u0304\u0306\u0307\u0308\u030C";

  /** Measured reach per code point, packed as {@code above | below << 8}. */
  private static final Int2IntOpenHashMap REACH = new Int2IntOpenHashMap();
  /** The language the reach cache was filled under; the cache is cleared when it changes. */
  private static @Nullable Object reachFor;

  /** Pixels the text's ink rises above the top of the line. */
  public static int rise(Component text) {
    return reach(text.getString(), true);
  }

  /** Pixels the text's ink sinks below the line. */
  public static int sink(Component text) {
    return reach(text.getString(), false);
  }

  /** Extra space needed above text drawn at {@code pixels} when only {@code top} pixels are free. */
  public static int headroom(Component text, int pixels, int top) {
    // One pixel of clearance is added; e.g. rise 2 at two pixels with 3 free needs 2 × 2 + 1 − 3 =
    // 2 more, and a fit gives zero.
    return Math.max(0, rise(text) * pixels + 1 - top);
  }

  private static int reach(String text, boolean above) {
    if (!accents) {
      return 0;
    }
    int peak = 0;
    int index = 0;
    while (index < text.length()) {
      int codePoint = text.codePointAt(index);
      index += Character.charCount(codePoint);
      // ASCII is taken as fitting the line and never measured.
      if (codePoint < 0x80) {
        continue;
      }
      int reach = reachOf(codePoint);
      // Low byte is the rise, high byte the sink; empty text reaches zero.
      peak = Math.max(peak, above ? reach & 0xFF : reach >>> 8);
    }
    return peak;
  }

  private static int reachOf(int codePoint) {
    Language language = Language.getInstance();
    // Compared by identity, so any new Language object empties the cache.
    if (language != reachFor) {
      REACH.clear();
      reachFor = language;
    }
    // Packed reach is never negative, so -1 marks a code point not yet measured.
    int reach = REACH.getOrDefault(codePoint, -1);
    if (reach < 0) {
      reach = measure(codePoint);
      REACH.put(codePoint, reach);
    }
    return reach;
  }

  /**
   * Ink of one glyph above the line and below the baseline, packed as {@code above | below << 8}.
   * For decomposable letters the parts are kept only where the marks account for them, and a single
   * simple accent over a short lowercase letter counts as at most one pixel.
   */
  private static int measure(int codePoint) {
    String glyph = Character.toString(codePoint);
    ScreenRectangle bounds = font().prepareText(glyph, 0f, 0f, -1, false, 0).bounds();
    if (bounds == null) {
      return 0;
    }
    // Ink above row 0 counts as rising, ink past the eight rows of the line as sinking.
    int above = Math.max(0, -bounds.top());
    int below = Math.max(0, bounds.bottom() - 8);
    int measured = above | below << 8;
    String decomposed = Normalizer.normalize(glyph, Normalizer.Form.NFD);
    // Glyphs with no ink outside the line, or with no canonical decomposition, keep the raw
    // measurement.
    if (measured == 0 || decomposed.equals(glyph)) {
      return measured;
    }
    int base = decomposed.codePointAt(0);
    int marksAbove = 0;
    boolean simple = true;
    boolean marksBelow = false;
    int index = Character.charCount(base);
    while (index < decomposed.length()) {
      int mark = decomposed.codePointAt(index);
      index += Character.charCount(mark);
      // Canonical combining classes 202 and 220 sit below and 230 above; any other class keeps the
      // raw measurement.
      switch (UCharacter.getCombiningClass(mark)) {
        case 202, 220 -> marksBelow = true;
        case 230 -> {
          marksAbove++;
          simple &= SIMPLE_MARKS.indexOf(mark) >= 0;
        }
        default -> {
          return measured;
        }
      }
    }
    // Marks under a descending letter can't account for the sink on their own, so the measurement
    // stands.
    if (marksBelow && "gjpqy".indexOf(base) >= 0) {
      return measured;
    }
    // Letters with ascenders and long s are left out, since their own height could explain the
    // rise.
    boolean shortLower = Character.getType(base) == Character.LOWERCASE_LETTER && "bdfhklt\u017F".indexOf(base) < 0;
    // No marks above drops the rise; one simple mark over a short lowercase letter, as in é,
    // counts as one pixel at most; otherwise the full rise stands.
    int top = marksAbove == 0 ? 0 : shortLower && marksAbove == 1 && simple ? Math.min(above, 1) : above;
    // The sink is kept only when marks below account for it.
    return top | (marksBelow ? below : 0) << 8;
  }

  private static final Pattern DOT = Pattern.compile("\\s+·\\s+");

  /** Draws dot-separated text wrapped to {@code width}; {@code align} below, at or above zero is left, centre or right. */
  public static int dotted(GuiGraphicsExtractor g, Component component, int left, int y, int width, int color, int align, int height) {
    List<Component> lines = dottedLines(component, width);
    for (int index = 0; index < lines.size(); index++) {
      Component body = lines.get(index);
      // For centre and right alignment, left acts as the centre or right edge.
      text(
          g,
          body,
          align < 0 ? left : align == 0
              ? left - width(body, 1) / 2
              : left - width(body, 1),
          y + index * height,
          color,
          1
      );
    }
    return lines.size();
  }

  /** Wraps at the dot separators, and between words only where a single segment is too wide. */
  public static List<Component> dottedLines(Component component, int width) {
    // Text that fits comes back unchanged with all its styling; wrapped lines keep only the root
    // style.
    if (width(component, 1) <= width) {
      return List.of(component);
    }
    String text = component.getString();
    Matcher gap = DOT.matcher(text);
    // Rejoined segments reuse the first separator's exact spacing, or " · " when there is none.
    String dot = gap.find() ? gap.group() : " · ";
    List<Component> lines = new ArrayList<>();
    StringBuilder line = new StringBuilder();
    for (String segment : DOT.split(text)) {
      if (!line.isEmpty() && font().width(line + dot + segment) > width) {
        lines.add(Component.literal(line.toString()).withStyle(component.getStyle()));
        line.setLength(0);
      }
      // A segment too wide alone is split at single spaces; a word wider than width still takes
      // its own line, and the last word line stays open for the next segment.
      if (line.isEmpty() && font().width(segment) > width) {
        for (String item : segment.split(" ")) {
          if (!line.isEmpty() && font().width(line + " " + item) > width) {
            lines.add(Component.literal(line.toString()).withStyle(component.getStyle()));
            line.setLength(0);
          }
          line.append(line.isEmpty() ? "" : " ").append(item);
        }
      } else {
        line.append(line.isEmpty() ? "" : dot).append(segment);
      }
    }
    if (!line.isEmpty()) {
      lines.add(Component.literal(line.toString()).withStyle(component.getStyle()));
    }
    return lines;
  }

  /** Shortens the text to fit {@code width}, ending it with an ellipsis. */
  public static Component clip(Component text, int width) {
    if (font().width(text) <= width) {
      return text;
    }
    String string = text.getString();
    // Characters are dropped from the end until text plus ellipsis fits; when nothing fits, only
    // the ellipsis remains.
    while (!string.isEmpty() && font().width(string + "…") > width) {
      string = string.substring(0, string.length() - 1);
    }
    // Trailing spaces and punctuation are trimmed after fitting, so the result can be narrower
    // than width; child styles are flattened into the root style.
    return Component.literal(string.replaceAll("[\\s,.:;·—-]+$", "") + "…").withStyle(text.getStyle());
  }

  /** Renders the wrapped paragraph and returns its height. */
  public static int paragraph(GuiGraphicsExtractor g, FormattedText text, int x, int y, int width, int color, int pixels) {
    // Lines are drawn scaled, so wrapping uses width / pixels; e.g. 200 wide at two pixels wraps
    // at 100 texels.
    List<FormattedCharSequence> lines = font().split(text, width / pixels);
    // 12 per line at one pixel, LINE for any larger multiplier.
    int step = pixels == 1 ? SMALL_LINE : Ui.LINE;
    for (int index = 0; index < lines.size(); index++) {
      g.pose().pushMatrix();
      g.pose().translate(x, y + index * step);
      g.pose().scale(pixels, pixels);
      glyphs(g, lines.get(index), color, pixels);
      g.pose().popMatrix();
    }
    return lines.size() * step;
  }

  /** Like {@link #paragraph}, with each line centred on {@code cx}. */
  public static int paragraphCentered(GuiGraphicsExtractor g, FormattedText text, int cx, int y, int width, int color, int pixels) {
    List<FormattedCharSequence> lines = font().split(text, width / pixels);
    int step = pixels == 1 ? SMALL_LINE : Ui.LINE;
    for (int index = 0; index < lines.size(); index++) {
      g.pose().pushMatrix();
      g.pose().translate(cx - font().width(lines.get(index)) * pixels / 2f, y + index * step);
      g.pose().scale(pixels, pixels);
      glyphs(g, lines.get(index), color, pixels);
      g.pose().popMatrix();
    }
    return lines.size() * step;
  }

  /** Height {@link #paragraph} would take for the same arguments. */
  public static int paragraphHeight(FormattedText text, int width, int pixels) {
    // Must wrap and step exactly as paragraph does, or measured and drawn heights part.
    List<FormattedCharSequence> lines = font().split(text, width / pixels);
    return lines.size() * (pixels == 1 ? SMALL_LINE : Ui.LINE);
  }

  /** Left and right text on one line, or the left wrapped with the right below it when they don't fit. */
  public static int pair(GuiGraphicsExtractor g, Component left, Component right, int x, int y, int width, int leftColor, int rightColor) {
    // Side by side needs at least 8 units between the two texts.
    if (width(left, 1) + 8 + width(right, 1) <= width) {
      text(g, left, x, y, leftColor, 1);
      textRight(g, right, x + width, y, rightColor, 1);
      return 12;
    }
    int height = paragraph(g, left, x, y, width, leftColor, 1);
    textRight(g, right, x + width, y + height, rightColor, 1);
    // Wrapped left text plus one more line for the right text under it.
    return height + 12;
  }

  public static void tooltip(GuiGraphicsExtractor g, View view, Component title, int titleColor, List<? extends FormattedText> body, int bodyWidth) {
    tooltip(g, view, title, titleColor, body, bodyWidth, view.width());
  }

  /** Tooltip beside the mouse, flipped to its left when it would pass {@code maxRight}. */
  public static void tooltip(GuiGraphicsExtractor g, View view, Component title, int titleColor, List<? extends FormattedText> body, int bodyWidth, int maxRight) {
    int[] size = tooltipSize(title, body, bodyWidth);
    int width = size[0];
    int height = size[1];
    int x = view.mouseX() + 14;
    // Flips when the box would come within 4 of the nearer of maxRight and the view's right edge.
    if (x + width > Math.min(maxRight, view.width()) - 4) {
      x = view.mouseX() - 14 - width;
    }
    // Keeps a 4-unit margin; the Math.max keeps the range valid for a box larger than the view,
    // pinning it at 4.
    tooltipAt(
        g,
        title,
        titleColor,
        body,
        bodyWidth,
        Mth.clamp(x, 4, Math.max(4, view.width() - width - 4)),
        Mth.clamp(view.mouseY() + 14, 4, Math.max(4, view.height() - height - 4))
    );
  }

  /** Width and height of the tooltip box. */
  public static int[] tooltipSize(Component title, List<? extends FormattedText> body, int bodyWidth) {
    int width = width(title, 2);
    // 22 for the title area; each paragraph adds 12 per line plus a 3-unit gap.
    int height = 22;
    for (FormattedText paragraph : body) {
      List<FormattedCharSequence> lines = font().split(paragraph, bodyWidth);
      for (FormattedCharSequence line : lines) {
        width = Math.max(width, font().width(line));
      }
      height += lines.size() * 12 + 3;
    }
    // 10 padding on each side and 14 below; these figures must stay in step with tooltipAt's
    // layout.
    return new int[]{width + 20, height + 14};
  }

  /** The tooltip box at a given position; clamping is the caller's. */
  public static void tooltipAt(GuiGraphicsExtractor g, Component title, int titleColor, List<? extends FormattedText> body, int bodyWidth, int x, int y) {
    int[] size = tooltipSize(title, body, bodyWidth);
    layer(g);
    sprite(g, "journal/tooltip", x, y, size[0], size[1]);
    text(g, title, x + 10, y + 8, titleColor, 2);
    // Body starts 8 padding, one LINE and 2 more below the top.
    int cursor = y + 8 + LINE + 2;
    for (FormattedText paragraph : body) {
      cursor += paragraph(g, paragraph, x + 10, cursor, bodyWidth, TEXT_DIM, 1) + 3;
    }
  }

  /** Pushes the logical scale onto the pose; pair with {@link #end}. */
  public static View begin(GuiGraphicsExtractor g, double mouseX, double mouseY) {
    View view = view(mouseX, mouseY);
    // Every begin needs a matching end, or the pose stack stays unbalanced for later drawing.
    g.pose().pushMatrix();
    g.pose().scale(view.scale(), view.scale());
    return view;
  }

  /** The screen size and mouse position in logical coordinates. */
  public static View view(double mouseX, double mouseY) {
    Window window = Minecraft.getInstance().getWindow();
    float scale = scale();
    // Floored to whole units; e.g. GUI width 640 at scale 2 / 3 gives 960.
    return new View(
        Mth.floor(window.getGuiScaledWidth() / scale),
        Mth.floor(window.getGuiScaledHeight() / scale),
        scale,
        Mth.floor(mouseX / scale),
        Mth.floor(mouseY / scale)
    );
  }

  public static void end(GuiGraphicsExtractor g) {
    g.pose().popMatrix();
  }

  public static Identifier sprite(String path) {
    return ModCommon.id(path);
  }

  /** Starts a new draw stratum so what follows draws over everything before. */
  public static void layer(GuiGraphicsExtractor g) {
    g.nextStratum();
  }

  public static void sprite(GuiGraphicsExtractor g, String path, int x, int y, int width, int height) {
    g.blitSprite(RenderPipelines.GUI_TEXTURED, sprite(path), x, y, width, height);
  }

  public static void sprite(GuiGraphicsExtractor g, String path, int x, int y, int width, int height, int tint) {
    g.blitSprite(RenderPipelines.GUI_TEXTURED, sprite(path), x, y, width, height, tint);
  }

  /** A square sprite centred on a point. */
  public static void centered(GuiGraphicsExtractor g, String path, float cx, float cy, int size, int tint) {
    // The corner is rounded to a whole unit.
    g.blitSprite(
        RenderPipelines.GUI_TEXTURED,
        sprite(path),
        Math.round(cx - size / 2f),
        Math.round(cy - size / 2f),
        size,
        size,
        tint
    );
  }

  public static void item(GuiGraphicsExtractor g, ItemStack stack, int x, int y, int size) {
    g.pose().pushMatrix();
    g.pose().translate(x, y);
    // Items draw 16 units wide, so this scales them to size.
    g.pose().scale(size / 16f, size / 16f);
    g.fakeItem(stack, 0, 0);
    g.pose().popMatrix();
  }

  /** A filled circle drawn as horizontal strips {@code step} high. */
  public static void disc(GuiGraphicsExtractor g, float cx, float cy, float radius, int color, int step) {
    for (int y = Mth.floor(cy - radius); y < cy + radius; y += step) {
      // Each strip is sized at its middle row; e.g. radius 10, step 2, 9 from centre gives
      // half-width √19 ≈ 4.36; strips under half a unit are skipped.
      float dy = y + step / 2f - cy;
      float half = Mth.sqrt(Math.max(0f, radius * radius - dy * dy));
      if (half >= 0.5f) {
        g.fill(Math.round(cx - half), y, Math.round(cx + half), y + step, color);
      }
    }
  }

  /** A filled annulus drawn as horizontal strips {@code step} high. */
  public static void ring(GuiGraphicsExtractor g, float cx, float cy, float inner, float outer, int color, int step) {
    for (int y = Mth.floor(cy - outer); y < cy + outer; y += step) {
      float dy = y + step / 2f - cy;
      float outerHalf = Mth.sqrt(Math.max(0f, outer * outer - dy * dy));
      // Outside the inner radius innerHalf is zero and the strip is drawn whole.
      float innerHalf = Math.abs(dy) < inner ? Mth.sqrt(inner * inner - dy * dy) : 0f;
      if (outerHalf < 0.5f) {
        continue;
      }
      if (innerHalf <= 0f) {
        g.fill(Math.round(cx - outerHalf), y, Math.round(cx + outerHalf), y + step, color);
      } else {
        g.fill(Math.round(cx - outerHalf), y, Math.round(cx - innerHalf), y + step, color);
        g.fill(Math.round(cx + innerHalf), y, Math.round(cx + outerHalf), y + step, color);
      }
    }
  }

  /** Fills the whole view except a circular hole. */
  public static void vignette(GuiGraphicsExtractor g, View view, float cx, float cy, float radius, int color, int step) {
    for (int y = 0; y < view.height(); y += step) {
      float dy = y + step / 2f - cy;
      // Rows clear of the hole are filled across the full width.
      float half = Math.abs(dy) < radius ? Mth.sqrt(radius * radius - dy * dy) : 0f;
      if (half < 0.5f) {
        g.fill(0, y, view.width(), y + step, color);
      } else {
        g.fill(0, y, Math.round(cx - half), y + step, color);
        g.fill(Math.round(cx + half), y, view.width(), y + step, color);
      }
    }
  }

  /** An arc between two angles measured clockwise from straight up, drawn as short line segments. */
  public static void arc(GuiGraphicsExtractor g, float cx, float cy, float radius, float from, float to, float pixels, int color) {
    // Angles are radians, about one segment per 5 units of arc; radius 50 over a quarter turn
    // gives ⌈78.5 / 5⌉ = 16.
    int segments = Math.max(1, Mth.ceil(Math.abs(to - from) * radius / 5f));
    for (int index = 0; index < segments; index++) {
      float a = Mth.lerp(index / (float) segments, from, to);
      float b = Mth.lerp((index + 1) / (float) segments, from, to);
      line(
          g,
          cx + Mth.sin(a) * radius,
          cy - Mth.cos(a) * radius,
          cx + Mth.sin(b) * radius,
          cy - Mth.cos(b) * radius,
          pixels,
          color
      );
    }
  }

  /** Fills a square of half-size {@code spikes} around the centre except a circular hole of radius {@code closed}. */
  public static void mask(GuiGraphicsExtractor g, float cx, float cy, float closed, int spikes, int color, int step) {
    int left = Math.round(cx) - spikes;
    int right = Math.round(cx) + spikes;
    // Square edges are snapped around the rounded centre.
    for (int y = Math.round(cy) - spikes; y < cy + spikes; y += step) {
      float dy = y + step / 2f - cy;
      float half = Math.abs(dy) < closed ? Mth.sqrt(closed * closed - dy * dy) : 0f;
      if (half < 0.5f) {
        g.fill(left, y, right, y + step, color);
      } else {
        g.fill(left, y, Math.round(cx - half), y + step, color);
        g.fill(Math.round(cx + half), y, right, y + step, color);
      }
    }
  }

  /** Corner brackets of a square with half-size {@code reach}. */
  public static void corners(GuiGraphicsExtractor g, float cx, float cy, float reach, int color) {
    // Arms are 35% of reach, at least 3; reach 20 gives 7.
    int arm = Math.max(3, Math.round(reach * 0.35f));
    int left = Math.round(cx - reach);
    int right = Math.round(cx + reach);
    int top = Math.round(cy - reach);
    int bottom = Math.round(cy + reach);
    g.fill(left, top, left + arm, top + 1, color);
    g.fill(left, top, left + 1, top + arm, color);
    g.fill(right - arm, top, right, top + 1, color);
    g.fill(right - 1, top, right, top + arm, color);
    g.fill(left, bottom - 1, left + arm, bottom, color);
    g.fill(left, bottom - arm, left + 1, bottom, color);
    g.fill(right - arm, bottom - 1, right, bottom, color);
    g.fill(right - 1, bottom - arm, right, bottom, color);
  }

  /** Outline of a diamond with half-diagonal {@code radius}. */
  public static void diamond(GuiGraphicsExtractor g, float cx, float cy, float radius, float inset, int color) {
    line(g, cx - radius, cy, cx, cy - radius, inset, color);
    line(g, cx, cy - radius, cx + radius, cy, inset, color);
    line(g, cx + radius, cy, cx, cy + radius, inset, color);
    line(g, cx, cy + radius, cx - radius, cy, inset, color);
  }

  /** A line of any angle and thickness, drawn as a rotated and scaled fill. */
  public static void line(GuiGraphicsExtractor g, float x1, float y1, float x2, float y2, float inset, int color) {
    float length = Mth.length(x2 - x1, y2 - y1);
    // Under half a unit nothing is drawn, which also keeps a zero length out of the rotation.
    if (length < 0.5f) {
      return;
    }
    g.pose().pushMatrix();
    g.pose().translate(x1, y1);
    g.pose().rotate((float) Mth.atan2(y2 - y1, x2 - x1));
    // The 16 × 2 fill centred on y 0 scales to the full length, with inset as its whole thickness.
    g.pose().scale(length / 16f, inset / 2f);
    g.fill(0, -1, 16, 1, color);
    g.pose().popMatrix();
  }

  /** A dashed line; {@code phase} shifts the dash pattern along it. */
  public static void dashes(GuiGraphicsExtractor g, float x1, float y1, float x2, float y2, float inset, int color, float dash, float gap, float phase) {
    float length = Mth.length(x2 - x1, y2 - y1);
    float px = (x2 - x1) / length;
    float py = (y2 - y1) / length;
    // dash + gap must be positive or the loop never advances; starting at phase mod period minus
    // dash lets a dash begin before the line and be clipped.
    for (float at = Mth.positiveModulo(phase, dash + gap) - dash; at < length; at += dash + gap) {
      float from = Math.max(0f, at);
      float to = Math.min(length, at + dash);
      if (to > from) {
        line(g, x1 + px * from, y1 + py * from, x1 + px * to, y1 + py * to, inset, color);
      }
    }
  }

  /** An arrow head with its tip at ⟨tx,ty⟩ pointing along the unit vector ⟨ux,uy⟩. */
  public static void arrow(GuiGraphicsExtractor g, float tx, float ty, float ux, float uy, int color) {
    float back = 8f;
    float spread = 5f;
    // Barbs run 8 back and 5 out along the perpendicular ⟨−uy, ux⟩; a non-unit vector scales both.
    float bx = tx - ux * back;
    float by = ty - uy * back;
    line(g, tx, ty, bx - uy * spread, by + ux * spread, 1.5f, color);
    line(g, tx, ty, bx + uy * spread, by - ux * spread, 1.5f, color);
  }

  /** Gradients fading inwards from all four edges, {@code depth} deep. */
  public static void edgeVignette(GuiGraphicsExtractor g, int width, int height, int depth, int color, float strength) {
    int opaque = alpha(color, Mth.clamp(strength, 0f, 1f));
    int clear = color & 0xFFFFFF;
    g.fillGradient(0, 0, width, depth, opaque, clear);
    // Colours swap so the bottom edge is also opaque at the border.
    g.fillGradient(0, height - depth, width, height, clear, opaque);
    g.pose().pushMatrix();
    // A quarter turn back from the bottom-left corner makes x run up the edge, reusing the
    // top-edge gradient; the right edge mirrors it from the top-right.
    g.pose().translate(0, height);
    g.pose().rotate(-Mth.HALF_PI);
    g.fillGradient(0, 0, height, depth, opaque, clear);
    g.pose().popMatrix();
    g.pose().pushMatrix();
    g.pose().translate(width, 0);
    g.pose().rotate(Mth.HALF_PI);
    g.fillGradient(0, 0, height, depth, opaque, clear);
    g.pose().popMatrix();
  }

  /** Projects the direction from {@code eye} to {@code point} into {@code out}; false when off screen. */
  public static boolean project(SkyView view, Vec3 point, Vec3 eye, float[] out) {
    Vec3 toward = point.subtract(eye);
    double range = toward.length();
    // A point within 1e-3 of the eye has no direction to project.
    if (range < 1e-3) {
      return false;
    }
    return view.project(
        new Vector3f((float) (toward.x / range), (float) (toward.y / range), (float) (toward.z / range)),
        out
    ) && view.onScreen(out[0], out[1], -6f);
  }

  /** Whether {@code box} ({@code x1, y1, x2, y2}) intersects any of {@code boxes}. */
  public static boolean overlaps(List<int[]> boxes, int[] box) {
    for (int[] other : boxes) {
      // Edges are exclusive, so boxes that only touch don't overlap.
      if (box[0] < other[2] && other[0] < box[2] && box[1] < other[3] && other[1] < box[3]) {
        return true;
      }
    }
    return false;
  }

  /** A label and value row with a rule under it; returns the y of the next row. */
  public static int row(GuiGraphicsExtractor g, Component label, Component value, int left, int right, int y, int color) {
    text(g, label, left, y, TEXT_DIM, 1);
    textRight(g, value, right, y, color, 1);
    // One-unit rule at y + 11; the next row starts 5 below it.
    g.fill(left, y + 11, right, y + 12, alpha(SLATE, 0.35f));
    return y + 12 + 5;
  }

  /** Maps mouse button 1 to 0 and 3 to 1; other buttons pass through. */
  public static int slotButton(MouseButtonEvent event) {
    return switch (event.button()) {
      case 1 -> 0;
      case 3 -> 1;
      default -> event.button();
    };
  }

  /** Scales the alpha channel of {@code argb} by {@code a}. */
  public static int alpha(int argb, float a) {
    // E.g. alpha(SLATE, 0.35f) is 255 × 0.35 = 89.25, rounded to 89; the clamp holds factors above
    // 1 to a byte.
    return (argb & 0xFFFFFF) | (Mth.clamp(Math.round((argb >>> 24 & 0xFF) * a), 0, 255) << 24);
  }

  /** Interpolates each ARGB channel. */
  public static int mix(int from, int to, float t) {
    float k = Mth.clamp(t, 0f, 1f);
    // Unsigned shift so the alpha byte isn't sign-extended; black to white at 0.5 gives 127.5,
    // rounded to 128, i.e. 0xFF808080.
    return (Math.round(Mth.lerp(k, from >>> 24 & 0xFF, to >>> 24 & 0xFF)) << 24)
        | (Math.round(Mth.lerp(k, from >> 16 & 0xFF, to >> 16 & 0xFF)) << 16)
        | (Math.round(Mth.lerp(k, from >> 8 & 0xFF, to >> 8 & 0xFF)) << 8)
        | Math.round(Mth.lerp(k, from & 0xFF, to & 0xFF));
  }

  public static void play(Holder<SoundEvent> sound, float volume, float pitch) {
    play(sound.value(), volume, pitch);
  }

  public static void play(SoundEvent sound, float volume, float pitch) {
    Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(sound, volume, pitch));
  }

  public static float easeOut(float t) {
    float k = 1f - Mth.clamp(t, 0f, 1f);
    // Cubic ease-out; 0.5 gives 0.875.
    return 1f - k * k * k;
  }

  /** Smoothstep of {@code t} clamped to 0..1. */
  public static float easeInOut(float t) {
    float k = Mth.clamp(t, 0f, 1f);
    // E.g. 0.25 gives 0.0625 × 2.5 = 0.15625.
    return k * k * (3f - 2f * k);
  }
}
