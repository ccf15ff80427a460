/*
 * Loads the Ringwright script from a JSON resource once, in the static initializer, and fills
 * insertion-ordered static tables of glyphs, concepts, phrases, hints, rules and tablets. Static
 * getters expose these tables read-only, and lookups by id or index return null for unknown keys.
 * If the resource is missing, or a section is absent or has the wrong type, the error is logged
 * and any tables already filled stay as they are, so later tables may be empty. The concepts
 * method combines concept unlock rules, read phrases and learned hints with a player's Progress,
 * using has for prefix matching.
 */
package me.welbevik.unbound.script;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.progress.Progress;

import org.jspecify.annotations.Nullable;

/**
 * The Ringwright script as data, read from {@code assets/unbound/script.json}.
 */
public final class Script {

    /** A glyph: one stroke is one polyline of points (x, y). */
    public record Glyph(String id, int index, String concept, String kind, List<float[][]> strokes) {}

    /** A concept, an entry of the Codex. */
    public record Concept(String id, String group, String icon, List<String> unlock, int number) {}

    /** A phrase of the cloud. */
    public record Phrase(String id, List<String> glyphs, String world, String place, List<String> shows,
            String nativeSpecies, boolean cache, String source) {}

    /** A hint key of a native species. */
    public record Hint(String key, String species, String glyph, String rule) {
        /**
         * Builds the Progress key that the concepts method checks; for species "wolf" and key
         * "howl" it gives "native/wolf/learned/howl".
         */
        public String progressKey() {
            return "native/" + species + "/" + "learned/" + key;
        }
    }

    /** A tablet and the phrases it holds. */
    public record Tablet(String id, int number, String world, String supply, String gift, List<String> phrases) {}

    /**
     * Filled only when the JSON has a "tablets" object, and keyed by that object's keys.
     */
    private static final Map<String, Tablet> TABLETS = new LinkedHashMap<>();
    /**
     * These defaults of 8 and 4 stay in force unless the JSON has tablets, in which case
     * tablet_reward and tablet_hint replace them.
     */
    private static int tabletReward = 8;
    private static int tabletHint = 4;

    private static final Map<String, Glyph> GLYPHS = new LinkedHashMap<>();
    /**
     * Keyed by the glyph's index rather than its id. If two glyphs share an index, the one read
     * later replaces the earlier one here, while both stay in GLYPHS.
     */
    private static final Map<Integer, Glyph> BY_INDEX = new LinkedHashMap<>();
    private static final Map<String, Concept> CONCEPTS = new LinkedHashMap<>();
    private static final Map<String, Phrase> PHRASES = new LinkedHashMap<>();
    private static final Map<String, Hint> HINTS = new LinkedHashMap<>();
    private static final Map<String, List<String>> RULES = new LinkedHashMap<>();
    private static final List<String> GROUPS = new ArrayList<>();
    /**
     * Stays 0 if reading fails before the "runes" field is reached.
     */
    private static int runes;

    public static final String SEEN = "script/" + "seen";
    /**
     * Ends with a slash, so if it is passed to has it matches every key that begins with it.
     */
    public static final String READ = "script/" + "read/";
    /** The caches found, by phrase id. */
    public static final String CACHE = "script/" + "cache";
    /** The Scholar's milestones. */
    public static final String SCHOLAR = "script/" + "scholar";
    /** Ancient Gates opened. */
    public static final String GATES = "script/" + "gates";

    public static final int SCHOLAR_SIGNS = 16;
    public static final int GATE_PHRASES = 4;

    static {
        // The class loader takes a path without a leading slash, relative to the classpath root.
        String path = "assets/" + "unbound" + "/script.json";
        // Try-with-resources closes the stream whether or not parsing succeeds.
        try (InputStream in = Script.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) {
                read(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject());
            } else {
                ModCommon.LOGGER.error("No {}: run tools/language/generate.py", path);
            }
        } catch (Exception ex) {
            ModCommon.LOGGER.error("Cannot read the Ringwright script", ex);
        }
    }

    private Script() {}

    /**
     * Sections are read in a fixed order: glyphs, groups, concepts, phrases, hints, rules, runes,
     * then tablets. A failure stops reading at that point, so every table after the failing
     * section stays empty.
     */
    private static void read(JsonObject json) {
        for (JsonElement el : json.getAsJsonArray("glyphs")) {
            JsonObject o = el.getAsJsonObject();
            List<float[][]> strokes = new ArrayList<>();
            for (JsonElement se : o.getAsJsonArray("strokes")) {
                JsonArray pts = se.getAsJsonArray();
                // Each point must have at least two numbers; only the first two are kept, as x and
                // y.
                float[][] stroke = new float[pts.size()][];
                for (int k = 0; k < pts.size(); k++) {
                    JsonArray p = pts.get(k).getAsJsonArray();
                    stroke[k] = new float[] {p.get(0).getAsFloat(), p.get(1).getAsFloat()};
                }
                strokes.add(stroke);
            }
            Glyph glyph = new Glyph(
                    o.get("id").getAsString(),
                    o.get("index").getAsInt(),
                    o.get("concept").getAsString(),
                    o.get("class").getAsString(),
                    List.copyOf(strokes));
            GLYPHS.put(glyph.id(), glyph);
            BY_INDEX.put(glyph.index(), glyph);
        }
        for (JsonElement el : json.getAsJsonArray("groups")) {
            GROUPS.add(el.getAsString());
        }
        for (var e : json.getAsJsonObject("concepts").entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            List<String> unlock = new ArrayList<>();
            o.getAsJsonArray("unlock").forEach(x -> unlock.add(x.getAsString()));
            CONCEPTS.put(e.getKey(), new Concept(
                    e.getKey(),
                    o.get("group").getAsString(),
                    o.get("icon").getAsString(),
                    List.copyOf(unlock),
                    o.has("number") ? o.get("number").getAsInt() : 0));
        }
        for (var e : json.getAsJsonObject("phrases").entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            List<String> glyphs = new ArrayList<>();
            o.getAsJsonArray("glyphs").forEach(x -> glyphs.add(x.getAsString()));
            List<String> shows = new ArrayList<>();
            o.getAsJsonArray("shows").forEach(x -> shows.add(x.getAsString()));
            PHRASES.put(e.getKey(), new Phrase(
                    e.getKey(),
                    List.copyOf(glyphs),
                    o.get("world").getAsString(),
                    o.get("place").getAsString(),
                    List.copyOf(shows),
                    o.get("native").getAsString(),
                    o.get("cache").getAsBoolean(),
                    o.has("source") ? o.get("source").getAsString() : "world"));
        }
        for (var e : json.getAsJsonObject("hints").entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            HINTS.put(e.getKey(), new Hint(
                    e.getKey(),
                    o.get("species").getAsString(),
                    o.get("glyph").getAsString(),
                    o.get("rule").getAsString()));
        }
        for (var e : json.getAsJsonObject("rules").entrySet()) {
            List<String> order = new ArrayList<>();
            e.getValue().getAsJsonArray().forEach(x -> order.add(x.getAsString()));
            RULES.put(e.getKey(), List.copyOf(order));
        }
        runes = json.get("runes").getAsInt();
        // tablets are optional; without them the default rewards stay
        if (json.has("tablets")) {
            for (var e : json.getAsJsonObject("tablets").entrySet()) {
                JsonObject o = e.getValue().getAsJsonObject();
                List<String> phrases = new ArrayList<>();
                o.getAsJsonArray("phrases").forEach(x -> phrases.add(x.getAsString()));
                TABLETS.put(e.getKey(), new Tablet(
                        e.getKey(),
                        o.get("number").getAsInt(),
                        o.get("world").getAsString(),
                        o.get("supply").getAsString(),
                        o.get("gift").getAsString(),
                        List.copyOf(phrases)));
            }
            // Both of these fields are required once "tablets" is present; if either is missing,
            // reading fails after the tablets are already stored.
            tabletReward = json.get("tablet_reward").getAsInt();
            tabletHint = json.get("tablet_hint").getAsInt();
        }
    }

    public static @Nullable Tablet tablet(String id) {
        return TABLETS.get(id);
    }

    public static Collection<Tablet> tablets() {
        return Collections.unmodifiableCollection(TABLETS.values());
    }

    /** The tablet a phrase comes from, or null if its source is not a tablet. */
    public static @Nullable Tablet tabletOf(Phrase phrase) {
        // For a source of "tablet/t1" this looks up "t1". An unknown tablet id also gives null.
        return phrase.source().startsWith("tablet/") ? TABLETS.get(phrase.source().substring("tablet/".length())) : null;
    }

    public static int tabletReward() {
        return tabletReward;
    }

    public static int tabletHint() {
        return tabletHint;
    }

    public static @Nullable Glyph glyph(String id) {
        return GLYPHS.get(id);
    }

    public static @Nullable Glyph glyph(int index) {
        return BY_INDEX.get(index);
    }

    public static Collection<Glyph> glyphs() {
        return Collections.unmodifiableCollection(GLYPHS.values());
    }

    public static @Nullable Concept concept(String id) {
        return CONCEPTS.get(id);
    }

    public static Collection<Concept> concepts() {
        return Collections.unmodifiableCollection(CONCEPTS.values());
    }

    public static List<String> groups() {
        return Collections.unmodifiableList(GROUPS);
    }

    public static @Nullable Phrase phrase(String id) {
        return PHRASES.get(id);
    }

    public static Collection<Phrase> phrases() {
        return Collections.unmodifiableCollection(PHRASES.values());
    }

    public static Collection<Hint> hints() {
        return Collections.unmodifiableCollection(HINTS.values());
    }

    public static Map<String, List<String>> rules() {
        return Collections.unmodifiableMap(RULES);
    }

    public static int runes() {
        return runes;
    }

    /** The concepts a player can recognise, in concept order: unlocked by keys, read phrases and learned hints. */
    public static Set<String> concepts(Progress p, Collection<String> readPhrases) {
        Set<String> shows = new LinkedHashSet<>();
        for (Concept c : CONCEPTS.values()) {
            for (String rule : c.unlock()) {
                if (rule.equals("start") || (rule.startsWith("key:") && has(p, rule.substring(4)))) {
                    shows.add(c.id());
                    break;
                }
            }
        }
        // Unknown phrase ids are skipped. The ids a phrase shows are added unchecked, and any that
        // are not concepts are dropped by the ordering pass below.
        for (String id : readPhrases) {
            Phrase phrase = PHRASES.get(id);
            if (phrase != null) {
                shows.addAll(phrase.shows());
            }
        }
        for (Hint hint : HINTS.values()) {
            // Hints with an empty glyph id never add a concept.
            if (!hint.glyph().isEmpty() && p.has(hint.progressKey())) {
                Glyph glyph = GLYPHS.get(hint.glyph());
                if (glyph != null) {
                    shows.add(glyph.concept());
                }
            }
        }
        // in the order the concepts were read
        List<String> ordered = new ArrayList<>();
        // Walking CONCEPTS' keys gives script order no matter which source added an id, and it
        // drops ids that are not known concepts.
        for (String id : CONCEPTS.keySet()) {
            if (shows.contains(id)) {
                ordered.add(id);
            }
        }
        return new LinkedHashSet<>(ordered);
    }

    /** A progress key, with a trailing slash or * matching any with that prefix. */
    static boolean has(Progress p, String key) {
        if (key.endsWith("/") || key.endsWith("*")) {
            String prefix = key.endsWith("*") ? key.substring(0, key.length() - 1) : key;
            for (String have : p.all()) {
                if (have.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        }
        return p.has(key);
    }

    /** The sum of the concepts' numbers; 0 if any of them is unknown or not a number. */
    public static int number(List<String> concepts) {
        // Returns 0 for an empty list. For concepts numbered 3 and 5 the result is 8, but if
        // either concept had no number the result would be 0.
        int sum = 0;
        for (String id : concepts) {
            Concept c = CONCEPTS.get(id);
            if (c == null || c.number() == 0) {
                return 0;
            }
            sum += c.number();
        }
        return sum;
    }
}
