package me.welbevik.unbound.client.gui;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

import org.jspecify.annotations.Nullable;

/**
 * Строки с клавишами. Куски со вставкой «keycap» рисуются колпачками, кнопки мыши — значком,
 * остальное обычным текстом; перенос не отрывает клавишу от примыкающего к ней текста.
 */
public final class KeyHint {
    /** Поля колпачка с каждой стороны. */
    private static final int PAD = 3;
    /** Наименьшая ширина содержимого колпачка. */
    private static final int NARROW = 5;
    /** Заливка колпачка. */
    private static final int FILL = 0xC00C1224;

    /** Растры знаков: строки сверху вниз, {@code #} — закрашенный пиксель. */
    private static final Map<Character, String[]> SIGNS = Map.ofEntries(
            Map.entry('.', sign("", "", "", "", "", "", "##", "##", "")),
            Map.entry(',', sign("", "", "", "", "", "", ".##", ".##", "##.")),
            Map.entry(';', sign("", "", ".##", ".##", "", "", ".##", ".##", "##.")),
            Map.entry('\'', sign("", "##", "##", "#.", "", "", "", "", "")),
            Map.entry('`', sign("", "##..", ".##.", "..##", "", "", "", "", "")),
            Map.entry('-', sign("", "", "", "", "#####", "#####", "", "", "")),
            Map.entry('=', sign("", "", "", "#####", "", "", "#####", "", "")),
            Map.entry('[', sign("", "###", "##.", "##.", "##.", "##.", "##.", "###", "")),
            Map.entry(']', sign("", "###", ".##", ".##", ".##", ".##", ".##", "###", "")),
            Map.entry('/', sign("", "...##", "...##", "..##.", "..##.", ".##..", ".##..", "##...", "")),
            Map.entry('\\', sign("", "##...", "##...", ".##..", ".##..", "..##.", "..##.", "...##", "")));

    /** Кнопки мыши, рисуемые значком: левая, правая, средняя. */
    private static final int[] MOUSE = {1, 3, 2};
    /** Ширина значка мыши. */
    private static final int MOUSE_WIDE = 9;

    /**
     * Either plain text or a key. Key text has already been unwrapped from the "[V]" form.
     */
    private record Piece(String text, boolean key) {
    }

    private KeyHint() {
    }

    /**
     * Растр знака для односимвольной клавиши или {@code null}, если знак рисуется шрифтом.
     */
    private static String @Nullable [] signOf(String text) {
        // Only single-character keys that have a raster are drawn as pixels. Everything else uses
        // the font.
        return text.length() == 1 ? SIGNS.get(text.charAt(0)) : null;
    }

    private static String[] sign(String... rows) {
        return rows;
    }

    /** Рисует строку текста, клавиши — колпачками. */
    public static void draw(GuiGraphicsExtractor extractor, Component component, int x, int y, int color) {
        // Цвет содержимого колпачков с прозрачностью самого текста.
        int ink = Ui.alpha(Ui.TEXT, (color >>> 24 & 0xFF) / 255F);
        for (Piece piece : pieces(component)) {
            Component part = Component.literal(piece.text);
            if (!piece.key) {
                Ui.text(extractor, part, x, y, color, 1);
                x += Ui.width(part, 1);
                continue;
            }
            // A key whose text equals a mouse button's display name is drawn as the mouse icon
            // instead of a cap.
            int mouse = mouse(piece.text);
            if (mouse >= 0) {
                mouse(extractor, mouse, x, y, color, ink);
                x += MOUSE_WIDE;
                continue;
            }
            String[] sign = signOf(piece.text);
            int width = sign != null ? width(sign) : Ui.width(part, 1);
            // Cap width is the content width, at least 5, plus 3 px on each side: a 3-px sign
            // gives 11.
            int w = cap(width);
            // У знаков рамка фиксированной высоты, у текста — по подъёму и спуску его глифов.
            int top = sign == null ? y - 1 - Math.max(1, Ui.rise(part)) : y - 2;
            int bottom = sign == null ? y + 8 + Ui.sink(part) : y + 8;
            // The four edges stop one pixel short of each corner, so the corners stay open and the
            // cap looks rounded.
            extractor.fill(x + 1, top, x + w - 1, top + 1, color);
            extractor.fill(x, top + 1, x + 1, bottom, color);
            extractor.fill(x + w - 1, top + 1, x + w, bottom, color);
            extractor.fill(x + 1, bottom, x + w - 1, bottom + 1, color);
            extractor.fill(x + 1, top + 1, x + w - 1, bottom, FILL);
            // Содержимое по центру колпачка.
            int at = x + (w - width + 1) / 2;
            if (sign == null) {
                Ui.text(extractor, part, at, y, ink, 1);
            } else {
                for (int row = 0; row < sign.length; row++) {
                    for (int col = 0; col < sign[row].length(); col++) {
                        if (sign[row].charAt(col) == '#') {
                            // Raster row 0 lands at y-1, matching the frame top of y-2 plus one
                            // pixel of border.
                            extractor.fill(at + col, y - 1 + row, at + col + 1, y + row, ink);
                        }
                    }
                }
            }
            // This advance must match capOf(), which width() and split() rely on.
            x += w;
        }
    }

    /** Рисует строку текста по центру заданной X. */
    public static void drawCentered(GuiGraphicsExtractor extractor, Component component, int centerX, int y, int color) {
        // Integer halving, so odd widths sit one pixel left.
        draw(extractor, component, centerX - width(component) / 2, y, color);
    }

    public static void drawRight(GuiGraphicsExtractor extractor, Component component, int rightX, int y, int color) {
        draw(extractor, component, rightX - width(component), y, color);
    }

    /**
     * Насколько строка поднимается над своей базовой линией, с учётом рамок колпачков.
     */
    public static int rise(Component component) {
        int rise = 0;
        for (Piece piece : pieces(component)) {
            Component part = Component.literal(piece.text);
            if (!piece.key) rise = Math.max(rise, Ui.rise(part));
            else if (mouse(piece.text) < 0) {
                // These values must match the frame tops in draw(). A sign cap and the mouse icon
                // start at y-2, and a text cap at y-1-max(1, rise).
                rise = Math.max(rise, signOf(piece.text) != null ? 2 : 1 + Math.max(1, Ui.rise(part)));
            } else rise = Math.max(rise, 2);
        }
        return rise;
    }

    /**
     * Есть ли здесь настоящие клавиши.
     */
    public static boolean has(Component component) {
        // Stops at the first non-empty keycap piece.
        return component.visit((style, string) -> {
            if ("keycap".equals(style.getInsertion()) && !string.isEmpty()) return Optional.of(Boolean.TRUE);
            return Optional.empty();
        }, Style.EMPTY).isPresent();
    }

    /**
     * Текст в верхнем регистре; имена клавиш остаются как есть.
     */
    public static Component upper(Component component) {
        var result = Component.empty();
        for (Piece piece : pieces(component)) {
            // Keys keep the keycap insertion so they still draw as caps. Other styling of the
            // pieces is not carried over.
            result.append(piece.key
                                  ? Component.literal(piece.text).withStyle(style -> style.withInsertion("keycap"))
                                  : Component.literal(piece.text.toUpperCase(Locale.ROOT)));
        }
        return result;
    }

    /** Номер кнопки мыши в {@link #MOUSE}, если кусок — её имя, иначе {@code -1}. */
    private static int mouse(String text) {
        for (int i = 0; i < MOUSE.length; i++) {
            // The text is compared with the current display name, ignoring case, so it follows the
            // game's language.
            if (text.equalsIgnoreCase(InputConstants.Type.MOUSE.getOrCreate(MOUSE[i]).getDisplayName().getString())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Значок мыши: контур цветом текста, нужная кнопка закрашена.
     */
    private static void mouse(GuiGraphicsExtractor extractor, int button, int x, int y, int body, int fill) {
        int top = y - 2;
        // The interior is drawn first, then the pressed button, then the outline over both.
        extractor.fill(x + 1, top + 1, x + 8, top + 10, FILL);
        // Левая и правая кнопки — половинки верха, средняя — колёсико.
        switch (button) {
            // Indexes follow MOUSE: 0 is the left half, 1 the right half, anything else the wheel.
            case 0 -> extractor.fill(x + 1, top + 1, x + 4, top + 5, fill);
            case 1 -> extractor.fill(x + 5, top + 1, x + 8, top + 5, fill);
            default -> extractor.fill(x + 3, top + 2, x + 6, top + 4, fill);
        }
        extractor.fill(x + 2, top, x + 7, top + 1, body);
        extractor.fill(x + 2, top + 10, x + 7, top + 11, body);
        extractor.fill(x, top + 2, x + 1, top + 9, body);
        extractor.fill(x + 8, top + 2, x + 9, top + 9, body);
        extractor.fill(x + 1, top + 1, x + 2, top + 2, body);
        extractor.fill(x + 7, top + 1, x + 8, top + 2, body);
        extractor.fill(x + 1, top + 9, x + 2, top + 10, body);
        extractor.fill(x + 7, top + 9, x + 8, top + 10, body);
        // This horizontal line separates the buttons from the lower body.
        extractor.fill(x + 1, top + 5, x + 8, top + 6, body);
        // For the wheel, the centre divider is broken around it. Otherwise it runs the full button
        // height between the halves.
        if (button == 2) {
            extractor.fill(x + 4, top + 1, x + 5, top + 2, body);
            extractor.fill(x + 4, top + 4, x + 5, top + 5, body);
        } else extractor.fill(x + 4, top + 1, x + 5, top + 5, body);
    }

    /**
     * Must agree with what draw() advances per piece, or centred and right-aligned text is offset.
     */
    public static int width(Component component) {
        int w = 0;
        for (Piece piece : pieces(component)) {
            if (piece.key) w += capOf(piece.text);
            else w += Ui.width(Component.literal(piece.text), 1);
        }
        return w;
    }

    /** Ширина колпачка для содержимого заданной ширины. */
    private static int cap(int width) {
        return Math.max(width, NARROW) + 6;
    }

    private static int capOf(String text) {
        if (mouse(text) >= 0) return MOUSE_WIDE;
        String[] sign = signOf(text);
        return cap(sign != null ? width(sign) : Ui.width(Component.literal(text), 1));
    }

    private static int width(String[] rows) {
        int w = 0;
        for (String row : rows) {
            w = Math.max(w, row.length());
        }
        return w;
    }

    /**
     * Бьёт строку на части шириной не больше {@code wrapWidth}, не разрывая клавиши. Пробелы и
     * разделители «·», «•» на краях частей отбрасывает. Если строка умещается целиком, возвращает её как есть.
     */
    public static List<Component> split(Component component, int wrapWidth) {
        // Only this early return keeps the component's original styles. Split lines are rebuilt as
        // plain literals plus keycaps.
        if (width(component) <= wrapWidth) return List.of(component);
        // Текст режется по пробелам, клавиши остаются целыми кусками.
        var pieces = new ArrayList<Piece>();
        for (Piece piece : pieces(component)) {
            if (piece.key) {
                pieces.add(piece);
                continue;
            }
            String word = piece.text;
            int begin = 0;
            for (int i = 0; i < word.length(); i++) {
                if (word.charAt(i) != ' ') continue;
                // Пробел остаётся в конце своего куска.
                pieces.add(new Piece(word.substring(begin, i + 1), false));
                begin = i + 1;
            }
            if (begin < word.length()) pieces.add(new Piece(word.substring(begin), false));
        }
        // Клавиша и примыкающий к ней без пробела текст переносятся вместе.
        var groups = new ArrayList<List<Piece>>();
        for (Piece piece : pieces) {
            // Only a key and text touching it without a space stick together. Two text pieces
            // never do.
            if (!groups.isEmpty() && glued(groups.getLast().getLast(), piece)) groups.getLast().add(piece);
            else groups.add(new ArrayList<>(List.of(piece)));
        }
        var lines = new ArrayList<List<Piece>>();
        var line = new ArrayList<Piece>();
        int line_width = 0;
        for (List<Piece> group : groups) {
            int parts = 0;
            for (Piece piece : group) {
                parts += piece.key ? capOf(piece.text) : Ui.width(Component.literal(piece.text), 1);
            }
            // A group is moved only off a non-empty line, so a group wider than wrapWidth still
            // gets a line of its own.
            if (line_width > 0 && line_width + parts > wrapWidth) {
                lines.add(line);
                line = new ArrayList<>();
                line_width = 0;
            }
            line.addAll(group);
            line_width += parts;
        }
        lines.add(line);
        List<Component> result = new ArrayList<>();
        for (List<Piece> piece : lines) {
            // Пробелы и разделители на краях строки не нужны.
            while (!piece.isEmpty() && !piece.getFirst().key && piece.getFirst().text.trim().matches("[·•]?")) {
                piece.removeFirst();
            }
            while (!piece.isEmpty() && !piece.getLast().key && piece.getLast().text.trim().matches("[·•]?")) {
                piece.removeLast();
            }
            var out = Component.empty();
            for (Piece part : piece) {
                out.append(part.key
                                   ? Component.literal(part.text).withStyle(style -> style.withInsertion("keycap"))
                                   : Component.literal(part.text));
            }
            // Строку, от которой ничего не осталось, не добавляем.
            if (!piece.isEmpty()) result.add(out);
        }
        // If every line emptied out, the original is returned so callers still get one line.
        return result.isEmpty() ? List.of(component) : result;
    }

    /** Держатся ли два куска вместе: клавиша и текст, примыкающий к ней без пробела. */
    private static boolean glued(Piece a, Piece b) {
        if (a.key == b.key) return false;
        return a.key ? !b.text.startsWith(" ") : !a.text.endsWith(" ");
    }

    /**
     * Разбивает компонент на куски текста; куски со вставкой «keycap» — клавиши.
     */
    private static List<Piece> pieces(Component component) {
        var pieces = new ArrayList<Piece>();
        component.visit((style, string) -> {
            // Empty strings are skipped, so no zero-width cap is ever made.
            if (string.isEmpty()) return Optional.empty();
            boolean key = "keycap".equals(style.getInsertion());
            // «[V]» с пометкой клавиши — это клавиша V.
            if (key && string.length() == 3 && string.charAt(0) == '[' && string.charAt(2) == ']') string = string.substring(1, 2);
            pieces.add(new Piece(string, key));
            return Optional.empty();
        }, Style.EMPTY);
        return pieces;
    }
}
