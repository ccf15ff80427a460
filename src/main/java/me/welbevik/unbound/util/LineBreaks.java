package me.welbevik.unbound.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntToDoubleFunction;
import java.util.regex.Pattern;

/**
 * Line breaking for CJK and Latin text: certain characters (closing brackets, punctuation,
 * small kana) must not start a line, others (opening brackets, currency signs) must not
 * end one. Works on code points instead of Java chars.
 */
public final class LineBreaks {
    /** Cannot start a line (closing brackets, punctuation, small kana, iteration marks). */
    private static final String NO_START =
            "!%),.:;?]}\u00a2\u00b0\u00b7\u2019\u201d\u2030\u2032\u2033\u2103\u3001\u3002\u3009\u300b\u300d\u300f\u3011\u3015\u3017\u3019\u301b\u301e\u301f\u30fb\u30fc"
                    + "\u30fd\u30fe\u309d\u309e\u3005\u303b\u309b\u309c\u2026\u2025\u301c\uff5e\u3041\u3043\u3045\u3047\u3049\u3063\u3083\u3085\u3087\u308e\u3095\u3096\u30a1\u30a3\u30a5\u30a7\u30a9\u30c3\u30e3\u30e5\u30e7\u30ee\u30f5\u30f6"
                    + "\uff01\uff05\uff09\uff0c\uff0e\uff1a\uff1b\uff1f\uff3d\uff5d\uff61\uff63\uff64\uff65\uff70";
    /** Cannot end a line (opening brackets, currency signs). */
    private static final String NO_END = "([{\u00a3\u00a5\u2018\u201c\u3008\u300a\u300c\u300e\u3010\u3014\u3016\u3018\u301a\u301d\uff08\uff3b\uff5b\uff5f\uff62\uffe1\uffe5";

    private LineBreaks() {}

    /** Whether the code point belongs to a CJK range (scripts written without spaces). */
    public static boolean dense(int codePoint) {
        return (codePoint >= 0x2E80 && codePoint <= 0x2FDF)
                || (codePoint >= 0x3000 && codePoint <= 0x30FF)
                || (codePoint >= 0x3100 && codePoint <= 0x312F)
                || (codePoint >= 0x31A0 && codePoint <= 0x33FF)
                || (codePoint >= 0x3400 && codePoint <= 0x4DBF)
                || (codePoint >= 0x4E00 && codePoint <= 0x9FFF)
                || (codePoint >= 0xF900 && codePoint <= 0xFAFF)
                || (codePoint >= 0xFE30 && codePoint <= 0xFE4F)
                || (codePoint >= 0xFF00 && codePoint <= 0xFFEF)
                || (codePoint >= 0x20000 && codePoint <= 0x3FFFF);
    }

    public static boolean dense(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Chars below 0x2E80 are skipped cheaply; a high surrogate is read as a full code
            // point, while a lone low surrogate is never dense.
            if (c >= 0x2E80 && (dense(c) || Character.isSurrogate(c)
                    && dense(Character.codePointAt(text, i)))) return true;
        }
        return false;
    }

    /** Characters that take two columns on a monospace grid (CJK, Hangul). */
    public static boolean wide(int codePoint) {
        // The halfwidth part of the FF00 to FFEF block (FF61 to FFDC) takes one column although it
        // counts as dense.
        return (dense(codePoint) && (codePoint < 0xFF61 || codePoint > 0xFFDC))
                || (codePoint >= 0x1100 && codePoint <= 0x115F)   // Hangul Jamo
                || (codePoint >= 0xAC00 && codePoint <= 0xD7A3);  // Hangul Syllables
    }

    /** Space, tab or ideographic space. */
    public static boolean space(int codePoint) {
        return codePoint == ' ' || codePoint == '\t' || codePoint == '\u3000';
    }

    /** Whether a line may break between the two characters. */
    public static boolean between(int prev, int next) {
        if (!dense(prev) && !dense(next)) return false; // no break between two non-CJK characters
        // indexOf(int) matches code points, and every table entry is in the BMP. Two equal
        // ideographs may still break; only the three listed characters are held together.
        if (NO_START.indexOf(next) >= 0 || NO_END.indexOf(prev) >= 0) return false;
        // Runs of the same dash or ellipsis stay together.
        return prev != next || (prev != '\u2014' && prev != '\u22EF' && prev != '\u2500');
    }

    /** Char indexes in the text at which a new piece may begin. */
    public static List<Integer> starts(String text) {
        var starts = new ArrayList<Integer>();
        // pendingBreak is the last visible code point, -1 before the first, so the first visible
        // character never starts a piece. Example: "ab cd" gives [3].
        int pendingBreak = -1;
        boolean space = false;
        for (int i = 0; i < text.length();) {
            int c = text.codePointAt(i);
            if (space(c) || c == '\n') {
                // Whitespace after a visible character allows a break before the next one.
                space = pendingBreak >= 0;
            } else {
                if (space || (pendingBreak >= 0 && between(pendingBreak, c))) {
                    starts.add(i);
                }
                space = false;
                pendingBreak = c;
            }
            i += Character.charCount(c);
        }
        return starts;
    }

    /**
     * Splits the text into unbreakable pieces: at whitespace and at the allowed
     * CJK break positions. Pieces keep their whitespace ({@link #join} rebuilds text).
     */
    public static List<String> pieces(String text) {
        var pieces = new ArrayList<String>();
        int from = 0;
        for (int start : starts(text)) {
            pieces.add(text.substring(from, start));
            from = start;
        }
        // Empty text yields one empty piece; otherwise this adds the tail after the last start.
        if (from < text.length() || pieces.isEmpty()) pieces.add(text.substring(from));
        // Leading whitespace of the first piece becomes a piece of its own.
        String first = pieces.get(0);
        // Example: "  ab cd" gives ["  ", "ab ", "cd"]; an all-whitespace first piece stays whole.
        int lead = first.length() - first.stripLeading().length();
        if (lead > 0 && lead < first.length()) {
            pieces.set(0, first.substring(lead));
            pieces.add(0, first.substring(0, lead));
        }
        return pieces;
    }

    /**
     * \s covers ASCII whitespace only, so the ideographic space is listed separately. Example:
     * "Hello, world. " gives "Hello, world".
     */
    private static final Pattern TAIL =
            Pattern.compile("[\\s,.:;\u00b7\u2014\\-\uff0c\u3002\u3001\uff1b\uff1a\uff01\uff1f\u2026\u3000]+$");

    /** Removes trailing whitespace and punctuation. */
    public static String trimTail(String line) {
        return TAIL.matcher(line).replaceAll("");
    }

    /** Joins two pieces, with a space between them unless either side is CJK. */
    public static String join(String into, String piece) {
        // An empty side joins without a space.
        if (into.isEmpty() || piece.isEmpty()) return into + piece;
        return dense(into.codePointBefore(into.length()))
                || dense(piece.codePointAt(0))
                ? into + piece : into + " " + piece;
    }

    /**
     * Wraps code points to the given width (first line {@code width}, later lines
     * {@code widthNext}): breaks at spaces and allowed CJK positions, otherwise between
     * characters. \n forces a break. Returns [start, end) index pairs.
     */
    public static List<int[]> lines(int[] codePoints, IntToDoubleFunction advance,
                                    double width, double widthNext) {
        var lines = new ArrayList<int[]>();
        int n = codePoints.length;
        double[] adv = new double[n];
        // advance receives the code point index, not the code point, and is called once per index.
        for (int i = 0; i < n; i++) adv[i] = advance.applyAsDouble(i);
        int lineStart = 0;
        double limit = width;
        double w = 0;
        int bp = -1;   // Candidate break point: line ends before the index ...
        int bs = -1;   // ... and the following line begins at this index.
        for (int idx = 0; idx < n; idx++) {
            int cp = codePoints[idx];
            if (cp == '\n') {
                // The newline itself belongs to neither line.
                lines.add(new int[]{lineStart, trimEnd(codePoints, lineStart, idx)});
                lineStart = idx + 1;
                limit = widthNext;
                w = 0; bp = -1;
                continue;
            }
            // Spaces never trigger a wrap, so trailing spaces may run past the limit; trimEnd
            // drops them from the line.
            if (space(cp)) {
                // Spaces at the line start are no break point, but still take width.
                if (idx > lineStart) { bp = idx; bs = idx + 1; }
                w += adv[idx];
                continue;
            }
            // After a space the break point was already set at the space.
            boolean breakable = idx > lineStart && !space(codePoints[idx - 1])
                    && between(codePoints[idx - 1], cp);
            if (breakable) { bp = idx; bs = idx; }

            // Requiring idx > lineStart lets a single character wider than the limit stand alone
            // on a line instead of looping.
            if (idx > lineStart && w + adv[idx] > limit) {
                // Without a break point on this line, the line ends before the current character.
                int end = bp > lineStart ? bp : idx;
                int next = bp > lineStart ? bs : idx;
                lines.add(new int[]{lineStart, trimEnd(codePoints, lineStart, end)});
                lineStart = next;
                while (lineStart < n && space(codePoints[lineStart])) lineStart++;
                limit = widthNext;
                w = 0; bp = -1;
                // Re-measures the characters carried over to the new line.
                for (int k = lineStart; k < idx; k++) w += adv[k];
                // The current character is handled again on the new line.
                idx = Math.max(idx, lineStart) - 1;
                continue;
            }
            w += adv[idx];
        }
        // Empty input gives one empty line [0, 0], and a trailing newline adds an empty last line:
        // "a\n" gives [0, 1] and [2, 2]. The short-circuit keeps n - 1 from being read when n is
        // 0.
        if (lineStart < n || lines.isEmpty() || codePoints[n - 1] == '\n') {
            lines.add(new int[]{lineStart, trimEnd(codePoints, lineStart, n)});
        }
        return lines;
    }

    /** String variant of {@link #lines(int[], IntToDoubleFunction, double, double)}. */
    public static List<String> lines(String text, IntToDoubleFunction advance,
                                     double width, double widthNext) {
        // Code point indexes keep surrogate pairs whole.
        int[] codePoints = text.codePoints().toArray();
        var lines = new ArrayList<String>();
        for (int[] line : lines(codePoints, i -> advance.applyAsDouble(codePoints[i]),
                width, widthNext)) {
            lines.add(new String(codePoints, line[0], line[1] - line[0]));
        }
        return lines;
    }

    /** Wraps on a monospace grid (2 columns for {@link #wide} characters, 1 otherwise). */
    public static List<String> columns(String text, int terminalColumns) {
        // Every line gets the same column width.
        return lines(text, cp -> wide(cp) ? 2 : 1, terminalColumns, terminalColumns);
    }

    /**
     * Drops trailing spaces, tabs and ideographic spaces; returns from when the range is all
     * blank.
     */
    private static int trimEnd(int[] codePoints, int from, int to) {
        while (to > from && space(codePoints[to - 1])) to--;
        return to;
    }
}
