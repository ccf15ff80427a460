package me.welbevik.unbound.spectral;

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
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.progress.Progress;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** The catalogue of the spectral loop, loaded once from a bundled JSON file.
 *
 * <p>It holds the reference emitters, the sources that glow like them, the visible band and its shift, the
 * instrument grades, and the recipes each source gates. */
public final class Spectra {
    /**
     * Progress key prefixes. key() appends the id, so a Ref's key is REF followed by its id.
     */
    public static final String REF = "spectrum/ref/";

    public static final String KNOWN = "spectrum/known/";

    public static final String MARK = "spectrum/mark/";

    public static final String SUN = "sun";

    /**
     * One line of a reference emitter; strength 2 and above counts as {@link #strong()}.
     */
    public record Line(float nm, int strength, String label, float width) {
        public boolean strong() {
            return strength >= 2;
        }
    }

    /** A substance the glow is measured against. */
    public record Ref(String id, String symbol, int color, List<Line> lines) {
        public String key() {
            return REF + id;
        }
    }

    /**
     * Something with its own glow. {@link #refs} names the reference emitters it looks like.
     */
    public record Source(
            String id,
            boolean body,
            boolean emission,
            List<String> refs,
            List<Identifier> items,
            List<String> marks,
            float zMin,
            float zMax) {
        public String key() {
            return KNOWN + id;
        }

        /**
         * Whether it sits far: its upper redshift bound is above zero.
         */
        public boolean far() {
            return zMax > 0;
        }
    }

    /**
     * What the spectrograph sees and resolves, at one of its grades.
     */
    public record Instrument(int grade, float low, float high, float resolution, int zoom) {
        /**
         * Whether this light reaches its detector at all.
         */
        public boolean sees(float nm) {
            // Both ends are inclusive.
            return nm >= low && nm <= high;
        }

        /**
         * The alignment tolerance at this grade: the narrower of the global tolerance and a share of the resolution.
         */
        public float tolerance() {
            // Reads the loaded tolerance at call time. With resolution 0.6 and tolerance 0.7 this
            // is min(0.7, 0.27) = 0.27.
            return Math.min(Spectra.tolerance, resolution * 0.45f);
        }
    }

    /**
     * A recipe the catalogue gates behind a source.
     */
    public record Gated(String recipe, String source, Identifier result) {}

    /**
     * Insertion order follows the file, so refs(), sources() and recipes() list entries as
     * written.
     */
    private static final Map<String, Ref> REFS = new LinkedHashMap<>();
    private static final Map<String, Source> SOURCES = new LinkedHashMap<>();
    private static final Map<Identifier, Source> BY_ITEM = new LinkedHashMap<>();
    private static final Map<String, Gated> RECIPES = new LinkedHashMap<>();

    /**
     * Defaults kept when the file is absent or unreadable. read() sets them one by one, so a
     * failure part-way leaves the earlier ones loaded.
     */
    private static float low = 380f;
    private static float high = 900f;
    private static float tolerance = 0.7f;
    private static float shiftMin = 6f;
    private static float shiftMax = 24f;
    private static float zMax = 0.06f;

    private static final Map<Integer, Instrument> GRADES = new LinkedHashMap<>();

    /**
     * Initialised before the static block below runs, so its band is always the 380..900 defaults,
     * never the file's range.
     */
    private static final Instrument PLAIN = new Instrument(0, low, high, 0.6f, 4);

    static {
        // A missing or broken file is only logged; the class then serves the defaults and empty
        // maps.
        String path = "assets/unbound/spectral.json";
        try (InputStream in = Spectra.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) {
                read(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject());
            } else {
                ModCommon.LOGGER.error("No {}: run tools/spectral/generate.py", path);
            }
        } catch (Exception e) {
            ModCommon.LOGGER.error("Cannot read the spectral catalogue", e);
        }
    }

    private Spectra() {}

    /**
     * Every key read here must be present. A missing one throws and stops the rest, and the static
     * block logs it.
     */
    private static void read(JsonObject root) {
        low = root.getAsJsonArray("range").get(0).getAsFloat();
        high = root.getAsJsonArray("range").get(1).getAsFloat();
        tolerance = root.get("tolerance").getAsFloat();
        shiftMin = root.getAsJsonArray("shift").get(0).getAsFloat();
        shiftMax = root.getAsJsonArray("shift").get(1).getAsFloat();
        zMax = root.get("zmax").getAsFloat();

        for (var entry : root.getAsJsonObject("grades").entrySet()) {
            JsonObject grade = entry.getValue().getAsJsonObject();
            // Grade keys must be decimal integers.
            int n = Integer.parseInt(entry.getKey());
            GRADES.put(
                    n,
                    new Instrument(
                            n,
                            grade.get("low").getAsFloat(),
                            grade.get("high").getAsFloat(),
                            grade.get("resolution").getAsFloat(),
                            grade.get("zoom").getAsInt()));
        }

        for (JsonElement el : root.getAsJsonArray("refs")) {
            JsonObject o = el.getAsJsonObject();
            List<Line> lines = new ArrayList<>();
            for (JsonElement line : o.getAsJsonArray("lines")) {
                JsonObject m = line.getAsJsonObject();
                lines.add(new Line(
                        m.get("nm").getAsFloat(), m.get("strength").getAsInt(), m.get("label").getAsString(), m.get("width").getAsFloat()));
            }
            // The colour is stored without alpha; make it fully opaque.
            Ref ref = new Ref(
                    o.get("id").getAsString(),
                    o.get("symbol").getAsString(),
                    0xff000000 | Integer.parseInt(o.get("color").getAsString(), 16),
                    List.copyOf(lines));
            // A later entry with the same id replaces the earlier one.
            REFS.put(ref.id(), ref);
        }

        for (JsonElement el : root.getAsJsonArray("sources")) {
            JsonObject o = el.getAsJsonObject();
            List<String> refs = new ArrayList<>();
            o.getAsJsonArray("refs").forEach(e -> refs.add(e.getAsString()));
            List<Identifier> items = new ArrayList<>();
            o.getAsJsonArray("items").forEach(e -> items.add(Identifier.parse(e.getAsString())));
            List<String> marks = new ArrayList<>();
            o.getAsJsonArray("marks").forEach(e -> marks.add(e.getAsString()));
            Source source = new Source(
                    o.get("id").getAsString(),
                    o.get("kind").getAsString().equals("body"),
                    o.get("emission").getAsBoolean(),
                    List.copyOf(refs),
                    List.copyOf(items),
                    List.copyOf(marks),
                    o.getAsJsonArray("z").get(0).getAsFloat(),
                    o.getAsJsonArray("z").get(1).getAsFloat());
            SOURCES.put(source.id(), source);
            // An item listed under several sources maps to the last one read.
            items.forEach(item -> BY_ITEM.put(item, source));
        }

        for (var entry : root.getAsJsonObject("recipes").entrySet()) {
            JsonObject o = entry.getValue().getAsJsonObject();
            // Keyed by the recipe name, which gate() looks up as an item path without its
            // namespace.
            RECIPES.put(entry.getKey(), new Gated(entry.getKey(), o.get("source").getAsString(), Identifier.parse(o.get("result").getAsString())));
        }
    }

    // Lookups.
    public static Collection<Ref> refs() {
        // A read-only view of the live map, not a copy.
        return Collections.unmodifiableCollection(REFS.values());
    }

    public static @Nullable Ref ref(String id) {
        return REFS.get(id);
    }

    public static Collection<Source> sources() {
        return Collections.unmodifiableCollection(SOURCES.values());
    }

    public static @Nullable Source source(String id) {
        return SOURCES.get(id);
    }

    public static @Nullable Source sample(ItemStack stack) {
        // An empty stack never matches.
        return stack.isEmpty() ? null : BY_ITEM.get(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    public static Collection<Gated> recipes() {
        return Collections.unmodifiableCollection(RECIPES.values());
    }

    public static List<Gated> recipes(Source source) {
        // Linear over all recipes. Returns a fresh list, empty when none match.
        List<Gated> out = new ArrayList<>();
        for (Gated gated : RECIPES.values()) {
            if (gated.source().equals(source.id())) {
                out.add(gated);
            }
        }
        return out;
    }

    /**
     * The data-driven gate: an unbound recipe waits on the source its catalogue entry names.
     */
    public static @Nullable Source gate(Identifier item) {
        // Only ids in the "unbound" namespace are gated.
        if (!item.getNamespace().equals("unbound")) {
            return null;
        }
        Gated gated = RECIPES.get(item.getPath());
        return gated == null ? null : SOURCES.get(gated.source());
    }

    public static float low() {
        return low;
    }

    public static float high() {
        return high;
    }

    public static float tolerance() {
        return tolerance;
    }

    public static float shiftMin() {
        return shiftMin;
    }

    public static float shiftMax() {
        return shiftMax;
    }

    /** The nearby band, with room for the largest shift. */
    public static float screenLow() {
        // With the defaults this is 380 - 24 - 4 = 352, and screenHigh() is 900 + 24 + 4 = 928.
        return low - shiftMax - 4;
    }

    public static float screenHigh() {
        return high + shiftMax + 4;
    }

    /**
     * The band as it is watched: a far source's lines reach further.
     */
    public static float screenHigh(@Nullable Source source) {
        // With the defaults a far source reaches 900 * 1.06 + 28 = 982.
        return source == null || !source.far() ? screenHigh() : high * (1 + zMax) + shiftMax + 4;
    }

    public static float zMax() {
        return zMax;
    }

    /**
     * The instrument for a grade, clamped to 0..5; a grade with no entry answers as the plain instrument.
     */
    public static Instrument instrument(int grade) {
        // Grade 7 answers as grade 5, and -1 as grade 0.
        return GRADES.getOrDefault(Math.clamp(grade, 0, 5), PLAIN);
    }

    /**
     * Whether the progress already holds this reference or source.
     */
    public static boolean knows(Progress progress, Ref ref) {
        return progress.has(ref.key());
    }

    public static boolean knows(Progress progress, Source source) {
        return progress.has(source.key());
    }
}
