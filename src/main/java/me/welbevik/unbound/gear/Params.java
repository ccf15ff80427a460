package me.welbevik.unbound.gear;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.util.Mth;

/**
 * Named parameters of an ability invocation. Values are numbers (stored as
 * doubles; booleans become 1 or 0) or text.
 *
 * <p>Two surfaces: primitives read from a JSON object, and {@code k=v} tokens
 * parsed off a command line.
 */
public final class Params {

    public static final Params EMPTY = new Params(Map.of());

    private final Map<String, Object> values;

    private Params(Map<String, Object> values) {
        this.values = values;
    }

    public static Params of(JsonObject json) {
        Map<String, Object> all = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            JsonElement value = entry.getValue();
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                all.put(entry.getKey(), value.getAsDouble());
            } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) {
                all.put(entry.getKey(), value.getAsBoolean() ? 1.0 : 0.0);
            } else if (value.isJsonPrimitive()) {
                all.put(entry.getKey(), value.getAsString());
            }
        }
        return new Params(Map.copyOf(all));
    }

    /** Parses command-line {@code k=v} tokens, e.g. "jump=2 charged=1". */
    public static Params parse(String tokens) {
        Map<String, Object> all = new LinkedHashMap<>();
        for (String token : tokens.trim().split("\\s+")) {
            int eq = token.indexOf('=');
            if (eq <= 0) continue;
            String key = token.substring(0, eq);
            String value = token.substring(eq + 1);
            try {
                all.put(key, Double.parseDouble(value));
            } catch (NumberFormatException notANumber) {
                all.put(key, value);
            }
        }
        return new Params(Map.copyOf(all));
    }

    public double number(String key, double fallback) {
        return values.get(key) instanceof Double d ? d : fallback;
    }

    public float decimal(String key, float fallback) {
        return (float) number(key, fallback);
    }

    public int whole(String key, int fallback) {
        return values.get(key) instanceof Double d ? (int) Math.round(d) : fallback;
    }

    public boolean flag(String key) {
        return number(key, 0.0) != 0.0;
    }

    /** A text value, or the fallback when absent. */
    public String text(String key, String fallback) {
        return values.get(key) instanceof String s ? s : fallback;
    }

    /** A {@code #rrggbb} hex capture as a packed int, or the fallback. */
    public int color(String key, int fallback) {
        String hex = text(key, "");
        if (!hex.startsWith("#") || hex.length() != 7) return fallback;
        try {
            return Integer.parseInt(hex.substring(1), 16);
        } catch (NumberFormatException malformed) {
            return fallback;
        }
    }

    /** Params holding only the given numbers. */
    public static Params numbers(Map<String, Double> captures) {
        return captures.isEmpty() ? EMPTY : new Params(Map.copyOf(new LinkedHashMap<>(captures)));
    }

    /** A copy whose keys all carry {@code prefix}. */
    public Params prefixed(String prefix) {
        if (values.isEmpty()) return this;
        Map<String, Object> all = new LinkedHashMap<>();
        values.forEach((key, value) -> all.put(prefix + key, value));
        return new Params(Map.copyOf(all));
    }

    /** A copy with the other params' values laid over these (theirs win). */
    public Params with(Params other) {
        if (other.values.isEmpty()) return this;
        Map<String, Object> all = new LinkedHashMap<>(values);
        all.putAll(other.values);
        return new Params(Map.copyOf(all));
    }

    /**
     * Expands {@code {name}} placeholders in text. {@code {hp}} renders the
     * value, {@code {hp%}} renders the absolute value times 100 with a percent
     * sign, {@code {t s}} renders ticks as seconds, text values print
     * themselves, and an unknown name is left as typed. Uses dot decimals.
     */
    public String fill(String template) {
        return fill(template, '.');
    }

    /** As {@link #fill(String)}, with the given decimal separator. */
    public String fill(String template, char comma) {
        StringBuilder out = new StringBuilder(template.length());
        int from = 0;
        while (from < template.length()) {
            int open = template.indexOf('{', from);
            int close = open < 0 ? -1 : template.indexOf('}', open);
            if (open < 0 || close < 0) {
                out.append(template, from, template.length());
                break;
            }
            out.append(template, from, open);
            String shown = show(template.substring(open + 1, close).trim(), comma);
            out.append(shown != null ? shown : template.substring(open, close + 1));
            from = close + 1;
        }
        return out.toString();
    }

    /** One placeholder's text, or null when nothing speaks to it. */
    private String show(String spec, char comma) {
        if (spec.endsWith("%")) {
            return values.get(spec.substring(0, spec.length() - 1).trim()) instanceof Double d
                    ? format(Math.abs(d) * 100, comma) + "%" : null;
        }
        if (spec.endsWith(" s")) {
            return values.get(spec.substring(0, spec.length() - 2).trim()) instanceof Double d
                    ? format(d / 20, comma) : null;
        }
        Object value = values.get(spec);
        if (value instanceof Double d) return format(d, comma);
        return value instanceof String s ? s : null;
    }

    /** The readable form of a number: whole when whole, else one decimal. */
    public static String format(double value) {
        return format(value, '.');
    }

    /** One decimal at most, written with the given decimal separator. */
    public static String format(double value, char decimalComma) {
        double rounded = Math.round(value * 10) / 10.0;
        if (Mth.equal(rounded, Math.rint(rounded))) return Long.toString(Math.round(rounded));
        String plain = String.format(Locale.ROOT, "%.1f", rounded);
        return decimalComma == '.' ? plain : plain.replace('.', decimalComma);
    }

    public Map<String, Object> values() {
        return values;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
