/*
 * Shows a server-sent roster payload as a scrolling list of destination rows, opened through
 * receive. Each render lays out the panel and records clickable boxes, then mouseClicked tests
 * those boxes and press sends a RosterActionPayload carrying the row id, -1 for the extra button
 * or -2 for the console button. The target scroll set by the constructor and mouseScrolled is
 * eased toward by the displayed scroll during rendering, so the two fields are shared between
 * input and drawing.
 */
package me.welbevik.unbound.client.comfort;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.client.gui.ConsoleArt;
import me.welbevik.unbound.client.gui.Starfield;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.network.RosterActionPayload;
import me.welbevik.unbound.network.RosterPayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

/**
 * The floor and pad pickers, drawn in the machine console language.
 *
 * <p>A scrolling column of destinations, each a bar on the glass plate with a pip on a rail, plus an optional extra button and
 * console button below.
 *
 * <p>Clicks are tested against the boxes recorded by the last render, so they always match the layout.
 */
public class RosterScreen extends Screen {
  /**
   * Used both for the panel's fade and slide-in and, offset 0.03 seconds per row, for each row's
   * staggered entry.
   */
  private static final float OPEN_SECONDS = 0.3f;
  private static final int WIDTH = 460;
  private static final int ROW = 30;
  /**
   * Caps the rows drawn at once; the scroll range is 0 to rows minus this, or 0 when everything
   * fits.
   */
  private static final int VISIBLE = 8;

  private static final String KEY = "gui.unbound.roster.";
  private static Component text(String suffix, Object... args) {
    return Component.translatable(KEY + suffix, args);
  }

  private final RosterPayload payload;
  private final Starfield stars = new Starfield(0x101F, 1000f, 600f, 5f, 1);
  private final long openedAt = Util.getMillis();

  /**
   * scroll is the target row offset; scrollShown moves 25% of the way toward it each frame, and
   * its fractional part shifts rows by part of ROW for smooth scrolling.
   */
  private float scroll, scrollShown;
  /**
   * Each entry is {x, y, width, height, id} in view coordinates, rebuilt on every render.
   */
  private final List<int[]> boxes = new ArrayList<>();

  public RosterScreen(RosterPayload payload) {
    super(payload.title());
    this.payload = payload;
    // Scroll so the selected row sits mid-view.
    for (int i = 0; i < payload.rows().size(); i++)
      if ((payload.rows().get(i).flags() & 1) != 0)
        scroll = Mth.clamp(i - VISIBLE / 2, 0, Math.max(0, payload.rows().size() - VISIBLE));
    // Starting the shown scroll at the target avoids a scroll animation when the screen opens.
    scrollShown = scroll;
  }

  public static void receive(RosterPayload payload) {
    Minecraft.getInstance().gui.setScreen(new RosterScreen(payload));
  }

  /** The payload this screen shows. */
  public RosterPayload payload() { return payload; }

  /**
   * Sends the chosen action to the server and plays the click. Anything but the console button (-2) closes the screen.
   */
  public void press(int id) {
    Services.NETWORK.sendToServer(new RosterActionPayload(payload.kind(), payload.pos(), id));
    Ui.play(SoundEvents.UI_BUTTON_CLICK, 1.4f, 0.3f);
    if (id != -2) onClose();
  }

  private boolean sounded;

  @Override
  protected void init() {
    // init can run again, for example on resize, so the flag keeps the open sound to a single
    // play; pitch is 1.3 for kind 0 and 1.7 otherwise.
    if (!sounded) {
      sounded = true;
      Ui.play(ModSounds.of("act.roster.open"), payload.kind() == 0 ? 1.3f : 1.7f, 0.3f);
    }
  }

  @Override
  public boolean isPauseScreen() { return false; }

  @Override
  public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
    float t = (Util.getMillis() - openedAt) / 1000f;
    float in = Ui.easeOut(Mth.clamp(t / OPEN_SECONDS, 0f, 1f));
    scrollShown = Mth.lerp(0.25f, scrollShown, scroll);

    int accent = 0xFF000000 | payload.accent();
    int rows = payload.rows().size();
    // At least one row of height is kept so an empty roster still has room for its "no floors" or
    // "no pads" message.
    int shown = Math.min(VISIBLE, Math.max(1, rows));
    boolean hasFooter = !payload.extra().getString().isEmpty();
    // Example: eight rows with any button gives 78 + 8 * 30 + 44 = 362 pixels tall.
    int footer = hasFooter ? 44 : (payload.console() ? 44 : 12);
    int h = 78 + shown * ROW + footer;

    g.fill(0, 0, width, height, Ui.alpha(Ui.SPACE, 0.8f * in));
    var view = Ui.begin(g, mx, my);
    stars.draw(g, 0, 0, view.width(), view.height(), 0f, t * 2f, t * 10f, 0.4f * in);
    Ui.layer(g);

    int x = (view.width() - WIDTH) / 2;
    // The panel starts 12 pixels below its resting place and rises into it as the open easing
    // reaches 1.
    int y = (view.height() - h) / 2 + Math.round((1f - in) * 12);

    ConsoleArt.glass(g, x, y, WIDTH, h, Ui.alpha(accent, in));
    Ui.line(g, x + 18, y + 1, x + 18 + (WIDTH - 36) * in, y + 1, 2f, Ui.alpha(accent, 0.9f * in));

    Ui.text(g, getTitle(), x + 22, y + 14, Ui.alpha(accent, in), 2);
    Ui.text(g, payload.status(), x + 22, y + 42, Ui.alpha(Ui.TEXT_DIM, in), 1);
    Ui.textRight(g, text(payload.kind() == 0 ? "lift" : "jump"),
        x + WIDTH - 22, y + 20, Ui.alpha(Ui.TEXT_FAINT, in), 1);

    Ui.line(g, x + 22, y + 60, x + 22 + (WIDTH - 44) * in, y + 60, 1f, Ui.alpha(accent, 0.35f * in));

    // Rows and buttons go on the foreground layer.
    Ui.layer(g);
    // Cleared before the rows and buttons re-add theirs, so clicks never hit boxes from an earlier
    // layout.
    boxes.clear();
    int top = y + 68;
    int cx = x + 38;
    Ui.line(g, cx, top + 4, cx, top + shown * ROW - 4, 2f, Ui.alpha(accent, 0.35f * in));

    // Three pips travel along the rail: upward for kind 0, downward otherwise.
    for (int i = 0; i < 3; i++) {
      // The pips are phased a third of the rail apart, and the sine alpha fades each one out at
      // both ends of the rail.
      float f = (t * 0.35f + i / 3f) % 1f;
      Ui.disc(g, cx, payload.kind() == 0
              ? top + 4 + (shown * ROW - 8) * (1f - f) : top + 4 + (shown * ROW - 8) * f,
          2f, Ui.alpha(accent, 0.7f * in * Mth.sin(f * Mth.PI)), 1);
    }

    if (rows == 0) {
      Ui.paragraphCentered(g, text(payload.kind() == 0 ? "no_floors" : "no_pads"),
          x + WIDTH / 2 + 16, top + 8, WIDTH - 120, Ui.alpha(Ui.TEXT_DIM, in), 1);
    }

    int first = Mth.floor(scrollShown);
    // One row past the visible count is visited because a fractional scroll can expose parts of
    // two rows; the check below drops rows more than half outside. Example: scrollShown 2.4 keeps
    // row 2 at f = -0.4 and skips row 10 at f = 7.6.
    for (int i = first; i < Math.min(rows, first + shown + 1); i++) {
      float f = i - scrollShown;
      if (f < -0.5f || f > shown - 0.5f) continue;
      RosterPayload.Row row = payload.rows().get(i);

      int ry = top + Math.round(f * ROW);
      boolean selected = (row.flags() & 1) != 0;
      boolean current = (row.flags() & 2) != 0;
      boolean locked = (row.flags() & 4) != 0;
      float enter = Ui.easeOut(Mth.clamp((t - (i - first) * 0.03f) / OPEN_SECONDS, 0f, 1f));
      int rx = x + 58;
      int rw = WIDTH - 80;
      // Locked rows never report hover, so they get neither the hover highlight nor the hover
      // outline.
      boolean hover = !locked && view.mouseX() >= rx && view.mouseX() < rx + rw
          && view.mouseY() >= ry + 2 && view.mouseY() < ry + ROW - 2;

      int fill = selected ? Ui.mix(0xFF141C36, accent, 0.3f)
          : hover ? Ui.mix(0xFF141C36, accent, 0.22f) : 0xFF10162A;
      ConsoleArt.button(g, rx + Math.round((1f - enter) * 16), ry + 2, rw, ROW - 4,
          Ui.alpha(fill, 0.92f * enter),
          Ui.alpha(selected || hover ? accent : Ui.SLATE, (selected ? 0.9f : hover ? 0.8f : 0.35f) * enter));

      // The pip: large and ringed when selected, pulsing when current, dim when locked.
      float pulse = 0.6f + 0.4f * Mth.sin(t * 5f);
      if (selected) {
        Ui.disc(g, cx, ry + ROW / 2f, 6f, Ui.alpha(accent, enter), 1);
        Ui.ring(g, cx, ry + ROW / 2f, 8f + pulse * 2f, 9.5f + pulse * 2f, Ui.alpha(accent, 0.6f * enter * pulse), 1);
      } else {
        Ui.disc(g, cx, ry + ROW / 2f, current ? 4.5f : 3f,
            Ui.alpha(current ? Ui.GOLD : locked ? Ui.SLATE : accent, (current ? pulse : 0.8f) * enter), 1);
      }
      Ui.line(g, cx + 6, ry + ROW / 2f, rx - 2, ry + ROW / 2f, 1f, Ui.alpha(accent, 0.3f * enter));

      Ui.text(g, row.name(), rx + 12 + Math.round((1f - enter) * 16), ry + ROW / 2 - 5,
          Ui.alpha(locked ? Ui.TEXT_FAINT : Ui.TEXT, enter), 1);
      // Note colour: red when locked, accent when selected, warm when current.
      Ui.textRight(g, row.note(), rx + rw - 12, ry + ROW / 2 - 5,
          Ui.alpha(locked ? Ui.RED : selected ? accent : current ? Ui.GOLD : Ui.TEXT_DIM, enter), 1);

      // Locked rows add no box, so clicks on them fall through to the default handling.
      if (!locked) boxes.add(new int[]{rx, ry + 2, rw, ROW - 4, row.id()});
    }

    if (rows > shown) {
      int bar = shown * ROW - 8;
      // The thumb is the visible fraction of the bar, at least 18 pixels. Example: bar 232, 16
      // rows, 8 shown gives 116, travelling (232 - 116) * scrollShown / 8 pixels.
      int thumb = Math.max(18, bar * shown / rows);
      int ty = top + 4 + Math.round((bar - thumb) * scrollShown / (float) (rows - shown));
      g.fill(x + WIDTH - 12, top + 4, x + WIDTH - 10, top + 4 + bar, Ui.alpha(Ui.SLATE, 0.4f * in));
      g.fill(x + WIDTH - 13, ty, x + WIDTH - 9, ty + thumb, Ui.alpha(accent, 0.8f * in));
    }

    int by = top + shown * ROW + 10;
    // The extra button sends -1 and closes the screen; the console button sends -2, which press
    // leaves open.
    if (hasFooter) button(g, view, x + 22, by, 220, payload.extra(), Ui.RED, -1, t, in);
    if (payload.console())
      button(g, view, x + WIDTH - 22 - 150, by, 150, text("console"), accent, -2, t, in);

    Ui.textRight(g, text("leave", Component.literal("Esc")), view.width() - 24, 20, Ui.alpha(Ui.TEXT_FAINT, in), 1);

    Ui.end(g);
  }

  private void button(GuiGraphicsExtractor g, Ui.View view, int x, int y, int w, Component label, int tint, int id, float t, float in) {
    boolean hover = view.mouseX() >= x && view.mouseX() < x + w && view.mouseY() >= y && view.mouseY() < y + 26;
    ConsoleArt.button(g, x, y, w, 26,
        Ui.alpha(Ui.mix(0xFF141C36, tint, hover ? 0.35f : 0.15f), 0.95f * in),
        Ui.alpha(tint, (hover ? 1f : 0.6f + 0.2f * Mth.sin(t * 4f)) * in));
    Ui.textCentered(g, label, x + w / 2, y + 9, Ui.alpha(Ui.TEXT, in), 1);
    boxes.add(new int[]{x, y, w, 26, id});
  }

  @Override
  public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
    // Raw mouse coordinates are converted into the same view space the render used when recording
    // boxes.
    var v = Ui.view(event.x(), event.y());
    for (int[] b : boxes) {
      if (v.mouseX() >= b[0] && v.mouseX() < b[0] + b[2] && v.mouseY() >= b[1] && v.mouseY() < b[1] + b[3]) {
        press(b[4]);
        return true;
      }
    }
    return super.mouseClicked(event, doubleClick);
  }

  @Override
  public boolean mouseScrolled(double mx, double my, double sx, double sy) {
    // Each wheel step moves exactly one row whatever its size, clamped to the same range as the
    // constructor.
    scroll = Mth.clamp(scroll - (float) Math.signum(sy), 0, Math.max(0, payload.rows().size() - VISIBLE));
    return true;
  }

  /** The picker as one line of text: title, status, and every row with its id, name, note and flags. */
  public String describe() {
    // Flags are appended as the raw integer, so selected, current and locked show as bits 1, 2 and
    // 4.
    var sb = new StringBuilder(getTitle().getString()).append(" | ").append(payload.status().getString());
    for (var r : payload.rows())
      sb.append(" | ").append(r.id()).append(':').append(r.name().getString()).append(" [")
          .append(r.note().getString()).append("] ").append(r.flags());
    return sb.toString();
  }
}
