package me.welbevik.unbound.client.gui;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.util.LineBreaks;

import net.minecraft.client.StringSplitter;
import net.minecraft.client.gui.Font;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.StringDecomposer;

/**
 * Word wrap that can also split text without space characters.
 *
 * <p>{@link StringSplitter} wraps at whitespace, so dense text with no spaces can end up as one overlong
 * line. Dense text is broken between codepoints instead (see {@link LineBreaks}).
 *
 * <p>Where the text is not dense, the vanilla splitter runs untouched.
 */
public final class Wrap {
	private Wrap() {}

	/** Wrap to pixel width, visually ordered. */
	public static List<FormattedCharSequence> split(Font font, FormattedText text, int wrapWidth) {
		// Text that is not dense goes through the vanilla split unchanged.
		if (!LineBreaks.dense(text.getString())) return font.split(text, wrapWidth);
		// Lines are put into visual order only after splitting.
		return Language.getInstance().getVisualOrder(lines(font, text, wrapWidth));
	}

	/** Just the splitting: pixels in, lines out. */
	public static List<FormattedText> lines(Font font, FormattedText text, int wrapWidth) {
		StringSplitter splitter = font.getSplitter();
		if (!LineBreaks.dense(text.getString())) return splitter.splitLines(text, wrapWidth, Style.EMPTY);

		// Zip each codepoint to its style, then split the codepoints: the style rides along untouched.
		List<Integer> codePoints = new ArrayList<>();
		List<Style> styles = new ArrayList<>();
		StringDecomposer.iterateFormatted(text, Style.EMPTY, (index, style, codePoint) -> {
			codePoints.add(codePoint);
			styles.add(style);
			return true;
		});
		int[] cp = codePoints.stream().mapToInt(Integer::intValue).toArray();

		List<FormattedText> out = new ArrayList<>();
		// Each line is a {start, end} pair of codepoint indices, with end exclusive. The same
		// indices read cp and styles.
		for (int[] line : LineBreaks.lines(cp,
				i -> splitter.stringWidth(FormattedCharSequence.codepoint(cp[i], styles.get(i))),
				wrapWidth, wrapWidth)) {
			// Regroup each line into runs of the same style.
			List<FormattedText> parts = new ArrayList<>();
			StringBuilder buffer = new StringBuilder();
			// A line with no codepoints never sets a run and comes out as FormattedText.EMPTY.
			Style run = null;
			for (int i = line[0]; i < line[1]; i++) {
				// Styles are compared with equals, so equal styles held in separate objects join
				// one run.
				if (run != null && !run.equals(styles.get(i))) {
					parts.add(FormattedText.of(buffer.toString(), run));
					buffer.setLength(0);
				}
				run = styles.get(i);
				buffer.appendCodePoint(cp[i]);
			}
			// The loop only flushes a run when the style changes, so the final run is flushed
			// here.
			if (run != null) parts.add(FormattedText.of(buffer.toString(), run));
			out.add(parts.isEmpty() ? FormattedText.EMPTY : FormattedText.composite(parts));
		}
		return out;
	}

	/**
	 * Wrap a plain string to pixel width, measuring each codepoint in the given style.
	 */
	public static List<String> lines(Font font, String text, Style base, int firstWidth, int restWidth) {
		StringSplitter splitter = font.getSplitter();
		// The first line can have a different width from the lines after it, and every codepoint
		// is measured in the base style.
		return LineBreaks.lines(text,
				codePoint -> splitter.stringWidth(FormattedCharSequence.codepoint(codePoint, base)),
				firstWidth, restWidth);
	}

	/** {@link #lines} with no style and the same width for every line. */
	public static List<String> lines(Font font, String text, int wrapWidth) {
		return lines(font, text, Style.EMPTY, wrapWidth, wrapWidth);
	}

	/**
	 * The same wrapping, reported as {@code {start, end}} character slices instead of strings.
	 */
	public static List<int[]> spans(Font font, String text, int wrapWidth) {
		List<int[]> spans = new ArrayList<>();
		if (!LineBreaks.dense(text)) {
			// Here the vanilla splitter already reports UTF-16 offsets.
			font.getSplitter().splitLines(text, wrapWidth, Style.EMPTY, false,
					(style, start, end) -> spans.add(new int[] {start, end}));
			return spans;
		}
		int[] cp = text.codePoints().toArray();
		StringSplitter splitter = font.getSplitter();
		for (int[] line : LineBreaks.lines(cp,
				i -> splitter.stringWidth(FormattedCharSequence.codepoint(cp[i], Style.EMPTY)),
				wrapWidth, wrapWidth)) {
			// Back to UTF-16 positions: codepoint indices drift past a surrogate pair.
			spans.add(new int[] {text.offsetByCodePoints(0, line[0]), text.offsetByCodePoints(0, line[1])});
		}
		return spans;
	}
}
