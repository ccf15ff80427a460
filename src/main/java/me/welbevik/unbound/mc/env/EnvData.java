package me.welbevik.unbound.mc.env;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.welbevik.unbound.ModCommon;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.joml.Vector4f;
import org.joml.Vector4fc;
import org.jspecify.annotations.Nullable;

/**
 * The three JSON tables of the environment data — dimensions, timelines, biome attributes — parsed
 * at data load (from the server's resource manager; the client gets them over the wire).
 *
 * Parsed tables are immutable and swapped wholesale: reloads parse into fresh objects and publish
 * them through the volatile references below, so readers never see a half-refreshed table.
 */
final class EnvData {
    private EnvData() {
    }

    private static final String DIMENSIONS = "environment/dimension";
    private static final String BIOMES = "environment/biome";
    private static final String TIMELINES = "timeline";

    /** A dimension's attribute overrides plus the timelines that apply to it. */
    record Dimension(Map<Identifier, Object> attributes, List<Identifier> timelines) {
    }

    /** One attribute's keyframes: times are ticks, bezier the `ease` curve's inner control points
     * (null = linear). */
    record Track(String modifier, float @Nullable [] bezier, int[] ticks, Object[] values) {
    }

    record Timeline(int period, Map<Identifier, Track> tracks) {
    }

    /** A value given as a modifier expression (`{"modifier", "argument"}`), resolved against a base
     * in {@link #resolve}. */
    record Modified(String modifier, Object argument) {
    }

    /** The parsed tables: dimensions by dimension id, biome overrides by biome id then attribute id,
     * timelines by timeline id. */
    record Tables(
            Map<Identifier, Dimension> dimensions,
            Map<Identifier, Map<Identifier, Object>> biomes,
            Map<Identifier, Timeline> timelines
    ) {
        /**
         * The tables read as this shared empty instance until the first install or accept.
         */
        static final Tables EMPTY = new Tables(Map.of(), Map.of(), Map.of());
    }

    /** The raw environment files by file id: the tables are parsed from them, and they double as the
     * copies synced to clients. */
    record Files(
            Map<Identifier, JsonObject> dimensions,
            Map<Identifier, JsonObject> biomes,
            Map<Identifier, JsonObject> timelines
    ) {
        static final Files EMPTY = new Files(Map.of(), Map.of(), Map.of());

        Tables parse() {
            Map<Identifier, Dimension> dimensions = new HashMap<>();
            this.dimensions.forEach((id, json) -> dimensions.put(id, EnvData.dimension(json)));
            Map<Identifier, Map<Identifier, Object>> biomes = new HashMap<>();
            this.biomes.forEach((id, json) -> biomes.put(id, EnvData.attributes(json)));
            Map<Identifier, Timeline> timelines = new HashMap<>();
            this.timelines.forEach((id, json) -> timelines.put(id, EnvData.timeline(json)));
            return new Tables(Map.copyOf(dimensions), Map.copyOf(biomes), Map.copyOf(timelines));
        }
    }

    /** The game's tables: the server's, or the ones the server sent. Volatile so readers see the
     * latest swap (via {@link #tables}). */
    private static volatile Files serverFiles = Files.EMPTY;
    private static volatile Tables server = Tables.EMPTY;
    private static volatile Tables client = Tables.EMPTY;
    /** Bumped by every {@link #install}, so anything keyed by it is invalidated on reload. */
    private static volatile int generation;
    /** The resource manager the tables were last loaded from: {@link #ensure} re-reads when handed a
     * different one. */
    private static volatile @Nullable ResourceManager loadedFrom;

    static Tables tables(boolean client) {
        return client ? EnvData.client : EnvData.server;
    }

    static Files files() {
        return serverFiles;
    }

    static int generation() {
        return generation;
    }

    /**
     * Read the tables from the server's resource manager and install them.
     */
    static void load(ResourceManager resources) {
        install(read(resources), resources);
    }

    /** Re-read from {@code resources} unless already loaded from it. */
    static void ensure(ResourceManager resources) {
        // This is an identity comparison, so each new resource manager instance triggers a re-read
        // even if its contents match.
        if (resources != EnvData.loadedFrom) {
            if (EnvData.loadedFrom == null) {
                // The reload listener should have loaded the tables already; since this reads them
                // here instead, another mod has most likely replaced the listener list.
                ModCommon.LOGGER.warn(
                        "Environment data was not loaded by its reload listener "
                                + "(another mod may have replaced the listener list): reading it now");
            }
            load(resources);
        }
    }

    /**
     * Read all environment files from {@code resources} without touching the live tables.
     */
    static Files read(ResourceManager resources) {
        Map<Identifier, JsonObject> dimensions = new HashMap<>();
        Map<Identifier, JsonObject> biomes = new HashMap<>();
        Map<Identifier, JsonObject> timelines = new HashMap<>();
        readAll(resources, DIMENSIONS, dimensions);
        readAll(resources, BIOMES, biomes);
        readAll(resources, TIMELINES, timelines);
        return new Files(Map.copyOf(dimensions), Map.copyOf(biomes), Map.copyOf(timelines));
    }

    /** Parse {@code files} into the server's live tables and mark {@code resources} as loaded. */
    static void install(Files files, ResourceManager resources) {
        // This is set before parsing. If parsing throws, ensure will not re-read from this same
        // manager, and the previous tables stay live.
        EnvData.loadedFrom = resources;
        Tables tables = files.parse();
        // The files and tables are published before generation is bumped. A reader that sees the
        // new generation therefore also sees these tables.
        EnvData.serverFiles = files;
        EnvData.server = tables;
        EnvData.generation++;
        ModCommon.LOGGER.debug(
                "Environment data: {} dimensions, {} biomes, {} timelines",
                tables.dimensions().size(),
                tables.biomes().size(),
                tables.timelines().size()
        );
    }

    private static void readAll(ResourceManager resources, String folder, Map<Identifier, JsonObject> into) {
        String suffix = ".json";
        Map<Identifier, Resource> found = resources.listResources(
                folder,
                // Only files in this mod's namespace.
                id -> id.getNamespace().equals("unbound") && id.getPath().endsWith(suffix)
        );
        for (Map.Entry<Identifier, Resource> entry : found.entrySet()) {
            JsonObject json = read(entry.getKey(), entry.getValue());
            if (json != null) {
                into.put(strip(entry.getKey(), folder), json);
            }
        }
    }

    /** The bundle a sync sends a player: the raw files of the player's dimension's timelines and of
     * the given biomes, as the same JSON read on disk, which {@link #accept} parses with the same
     * code.
     *
     * @param dimensionsAreDefinitive whether to include all dimension files
     */
    static String bundle(Identifier dimension, Set<Identifier> biomes, boolean dimensionsAreDefinitive) {
        // Captured once, so all raw files below come from the same load.
        Files files = EnvData.serverFiles;
        JsonObject bundle = new JsonObject();

        // When this is false the bundle has no dimensions key, and accept keeps the client's
        // previous dimension table.
        if (dimensionsAreDefinitive) {
            JsonObject dimensions = new JsonObject();
            files.dimensions().forEach((id, json) -> dimensions.add(id.toString(), json));
            bundle.add("dimensions", dimensions);
        }

        JsonObject timelines = new JsonObject();
        // Timelines are chosen from the server's parsed dimension table. An unknown dimension
        // sends an empty timelines section.
        Dimension d = server.dimensions().get(dimension);
        if (d != null) {
            for (Identifier timeline : d.timelines()) {
                JsonObject json = files.timelines().get(timeline);
                if (json != null) {
                    timelines.add(timeline.toString(), json);
                }
            }
        }
        bundle.add("timelines", timelines);

        JsonObject biomeJson = new JsonObject();
        for (Identifier biome : biomes) {
            JsonObject json = files.biomes().get(biome);
            if (json != null) {
                biomeJson.add(biome.toString(), json);
            }
        }
        bundle.add("biomes", biomeJson);

        return bundle.toString();
    }

    /**
     * Install the client-side tables from a synced bundle. Malformed input is logged and leaves the
     * current tables in place.
     */
    static void accept(String bundle) {
        JsonObject json;
        try {
            json = JsonParser.parseString(bundle).getAsJsonObject();
        } catch (RuntimeException e) {
            ModCommon.LOGGER.warn("Bad environment data from server: {}", e.toString());
            return;
        }

        // An absent dimensions section keeps the client's current dimension table.
        Map<Identifier, Dimension> dimensions = client.dimensions();
        if (json.get("dimensions") instanceof JsonObject section) {
            Map<Identifier, Dimension> collected = new HashMap<>();
            section.entrySet()
                    .forEach(entry -> collected.put(
                            Identifier.parse(entry.getKey()), dimension(entry.getValue().getAsJsonObject())));
            dimensions = Map.copyOf(collected);
        }
        Map<Identifier, Timeline> timelines = new HashMap<>();
        if (json.get("timelines") instanceof JsonObject section) {
            section.entrySet()
                    .forEach(entry -> timelines.put(
                            Identifier.parse(entry.getKey()), timeline(entry.getValue().getAsJsonObject())));
        }
        Map<Identifier, Map<Identifier, Object>> biomes = new HashMap<>();
        if (json.get("biomes") instanceof JsonObject section) {
            section.entrySet()
                    .forEach(entry -> biomes.put(
                            Identifier.parse(entry.getKey()), attributes(entry.getValue().getAsJsonObject())));
        }
        // dimensions is already immutable here, either the old table or a fresh Map.copyOf.
        EnvData.client = new Tables(dimensions, Map.copyOf(biomes), Map.copyOf(timelines));
    }

    /** Clear the client-side tables, so a server's values never outlive its session. */
    static void forgetClient() {
        EnvData.client = Tables.EMPTY;
    }

    private static Dimension dimension(JsonObject json) {
        List<Identifier> timelines = new ArrayList<>();
        if (json.get("timelines") instanceof JsonArray array) {
            for (JsonElement element : array) {
                timelines.add(id(element.getAsString()));
            }
        }
        return new Dimension(attributes(json), List.copyOf(timelines));
    }

    private static @Nullable JsonObject read(Identifier file, Resource resource) {
        try (Reader reader = resource.openAsReader()) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (Exception e) {
            // Skip this file instead of failing the whole reload.
            ModCommon.LOGGER.warn("Bad environment file {}: {}", file, e.toString());
            return null;
        }
    }

    /** `unbound:environment/dimension/overworld.json` under {@code environment/dimension} →
     * `unbound:overworld` (nested folders stay in the id, slashes included). */
    private static Identifier strip(Identifier file, String folder) {
        String path = file.getPath();
        // The + 1 skips the slash after the folder. For example,
        // "environment/biome/cave/lush.json" gives "cave/lush".
        String key = path.substring(folder.length() + 1, path.length() - ".json".length());
        return Identifier.fromNamespaceAndPath(file.getNamespace(), key);
    }

    // ---- Attribute overrides ----------------------------------------

    private static Map<Identifier, Object> attributes(JsonObject json) {
        Map<Identifier, Object> map = new HashMap<>();
        if (json.get("attributes") instanceof JsonObject attributes) {
            for (Map.Entry<String, JsonElement> entry : attributes.entrySet()) {
                map.put(id(entry.getKey()), value(entry.getValue()));
            }
        }
        return Map.copyOf(map);
    }

    // ---- Timelines ----------------------------------------------------

    private static Timeline timeline(JsonObject json) {
        // A missing period gives 0, which keyframe treats as a timeline that does not repeat.
        int period = json.has("period_ticks") ? json.get("period_ticks").getAsInt() : 0;

        Map<Identifier, Track> tracks = new HashMap<>();
        if (json.get("tracks") instanceof JsonObject section) {
            for (Map.Entry<String, JsonElement> entry : section.entrySet()) {
                JsonObject track = entry.getValue().getAsJsonObject();

                // "override" matches none of modify's named cases, so it replaces the base with
                // the sampled value.
                String modifier = track.has("modifier")
                        ? track.get("modifier").getAsString()
                        : "override";

                float[] bezier = null;
                if (track.get("ease") instanceof JsonObject ease
                        && ease.get("cubic_bezier") instanceof JsonArray array) {
                    // These are stored as x1, y1, x2, y2, the order ease reads them in. At least
                    // four elements are needed.
                    bezier = new float[]{
                            array.get(0).getAsFloat(), array.get(1).getAsFloat(),
                            array.get(2).getAsFloat(), array.get(3).getAsFloat()
                    };
                }

                JsonArray keyframes = track.getAsJsonArray("keyframes");
                int[] ticks = new int[keyframes.size()];
                Object[] values = new Object[keyframes.size()];
                for (int i = 0; i < keyframes.size(); i++) {
                    JsonObject keyframe = keyframes.get(i).getAsJsonObject();
                    ticks[i] = keyframe.get("ticks").getAsInt();
                    values[i] = value(keyframe.get("value"));
                }

                tracks.put(id(entry.getKey()), new Track(modifier, bezier, ticks, values));
            }
        }

        return new Timeline(period, Map.copyOf(tracks));
    }

    private static Identifier id(String text) {
        // Bundled files use `${mod_id}`; this mod's content always lives under `unbound`.
        return Identifier.parse(text.replace("${mod_id}", "unbound"));
    }

    /**
     * Convert a JSON value into an attribute value object: modifier objects, booleans, floats and
     * colors; anything else stays JSON.
     */
    private static Object value(JsonElement json) {
        // Both keys are required. An object missing either one is kept as raw JSON. The argument
        // is converted recursively, so a "#RRGGBB" argument becomes a vector.
        if (json instanceof JsonObject object && object.has("modifier") && object.has("argument")) {
            return new Modified(object.get("modifier").getAsString(), value(object.get("argument")));
        }
        if (json.isJsonPrimitive()) {
            if (json.getAsJsonPrimitive().isBoolean()) {
                return json.getAsBoolean();
            }
            if (json.getAsJsonPrimitive().isNumber()) {
                // Every number, integer or not, becomes a Float, so modify and lerp can match
                // Float against Float.
                return json.getAsFloat();
            }
            String text = json.getAsString();
            // "#RRGGBB" becomes an RGB vector in [0, 1]. For example, "#FF8000" gives (1.0, 0.502,
            // 0.0).
            if (text.startsWith("#") && text.length() == 7) {
                int rgb = Integer.parseUnsignedInt(text.substring(1), 16);
                return new Vector3f(
                        ((rgb >> 16) & 0xFF) / 255.0f,
                        ((rgb >> 8) & 0xFF) / 255.0f,
                        (rgb & 0xFF) / 255.0f
                );
            }
            // "#AARRGGBB" puts alpha in the high byte. Unsigned parsing and >>> are needed because
            // alpha 0x80 and above exceeds a signed int. For example, "#80FF0000" gives (1, 0, 0,
            // 0.502).
            if (text.startsWith("#") && text.length() == 9) {
                int argb = Integer.parseUnsignedInt(text.substring(1), 16);
                return new Vector4f(
                        ((argb >> 16) & 0xFF) / 255.0f,
                        ((argb >> 8) & 0xFF) / 255.0f,
                        (argb & 0xFF) / 255.0f,
                        (argb >>> 24) / 255.0f
                );
            }
        }
        // Anything else (strings, unknown shapes) is kept as raw JSON.
        return json;
    }

    /**
     * Sample {@code tick} from the given track of a timeline: the keyframe pair bracketing the time
     * (wrapping around the period), eased and interpolated — folded into {@code base} per the
     * track's modifier.
     */
    static Object sample(Timeline timeline, Track track, long tick, Object base) {
        // The interpolated keyframe value is the modifier argument, and base is the value beneath
        // this track.
        return modify(track.modifier(), base, keyframe(track, timeline.period(), tick));
    }

    private static Object keyframe(Track track, int period, long tick) {
        int[] ticks = track.ticks();
        Object[] values = track.values();
        int count = ticks.length;
        // Past this point at least two keyframes are assumed, since ticks[0] and ticks[count - 1]
        // are both read as distinct ends.
        if (count == 1) {
            return values[0];
        }

        // Without a period the timeline does not repeat and its last keyframe holds forever.
        long local = period > 0 ? Math.floorMod(tick, period) : tick;

        long from;
        long to;
        Object fromValue;
        Object toValue;
        // Keyframes are read in file order, and this assumes ascending ticks within [0, period).
        // With ticks [100, 300] and period 400, local 50 takes the last keyframe as sitting at
        // tick 300 - 400 = -100.
        if (period > 0 && local < ticks[0]) {
            // Before the first keyframe: interpolate from the last (wrapped) keyframe.
            from = (long) ticks[count - 1] - period;
            to = ticks[0];
            fromValue = values[count - 1];
            toValue = values[0];
        } else if (period > 0 && local >= ticks[count - 1]) {
            // Between the last keyframe and the first (wrapped): interpolate across the wrap.
            from = ticks[count - 1];
            // Widened to long before adding the period, so a large tick plus period cannot
            // overflow int. With ticks [100, 300], period 400 and local 350: from 300 to 500, so t
            // = 50 / 200 = 0.25.
            to = (long) ticks[0] + period;
            fromValue = values[count - 1];
            toValue = values[0];
        } else {
            // Between two keyframes.
            int i = 0;
            // The scan stops at count - 2, so i + 1 always indexes a keyframe. Without a period, a
            // local before the first keyframe ends at i = 0, and one past the last ends at i =
            // count - 2. The guards below then clamp both cases to the end value.
            while (i < count - 2 && local >= ticks[i + 1]) {
                i++;
            }
            from = ticks[i];
            to = ticks[i + 1];
            fromValue = values[i];
            toValue = values[i + 1];
        }

        // These two guards also cover two keyframes on the same tick (to == from), so the division
        // below never divides by zero.
        if (local <= from) {
            return fromValue;
        }
        if (local >= to) {
            return toValue;
        }
        // Here from < local < to, so t lies strictly in (0, 1). With ticks [100, 300], period 400
        // and tick 450: local = 50, which wraps from -100 to 100, so t = 150 / 200 = 0.75.
        float t = (float) (local - from) / (to - from);
        return lerp(ease(track.bezier(), t), fromValue, toValue);
    }

    private static Object lerp(float t, Object from, Object to) {
        return switch (from) {
            case Float a when to instanceof Float b -> Mth.lerp(t, a, b);
            case Vector3fc a when to instanceof Vector3fc b -> a.lerp(b, t, new Vector3f());
            case Vector4fc a when to instanceof Vector4fc b -> a.lerp(b, t, new Vector4f());
            // Booleans and types we can't interpolate: take the nearer keyframe.
            case null, default -> t < 1.0f ? from : to;
        };
    }

    /**
     * The curve's y at x for the cubic bezier through (0,0), (x1,y1), (x2,y2), (1,1) (`ease`'s
     * `cubic_bezier`; null = linear). Newton's method on x(t) with a bisection fallback.
     */
    private static float ease(float @Nullable [] bezier, float linearT) {
        if (bezier == null) {
            return linearT;
        }
        // These are the power-basis coefficients of x(t) = 3(1-t)²t·x1 + 3(1-t)t²·x2 + t³,
        // expanded as ax·t³ + bx·t² + cx·t. For instance, x1 = x2 = 0.25 gives cx = 0.75, bx =
        // -0.75 and ax = 1.
        float cx = 3.0f * bezier[0];
        float bx = -6.0f * bezier[0] + 3.0f * bezier[2];
        float ax = 3.0f * bezier[0] - 3.0f * bezier[2] + 1.0f;
        float cy = 3.0f * bezier[1];
        float by = -6.0f * bezier[1] + 3.0f * bezier[3];
        float ay = 3.0f * bezier[1] - 3.0f * bezier[3] + 1.0f;

        float t = linearT;
        boolean converged = false;
        // This runs at most four Newton steps, each clamped to ±0.25. A slope below 1e-5,
        // including a negative one, stops Newton and leaves the rest to bisection.
        for (int i = 0; i < 4; i++) {
            float x = ((ax * t + bx) * t + cx) * t - linearT;
            if (Math.abs(x) < 0.00001f) {
                converged = true;
                break;
            }
            float d = (3.0f * ax * t + 2.0f * bx) * t + cx;
            if (d < 0.00001f) {
                break;
            }
            t -= Mth.clamp(x / d, -0.25f, 0.25f);
        }
        // Bisection starts from Newton's last t and assumes x(t) rises with t. That holds when
        // both x control values lie in [0, 1].
        if (!converged) {
            float lo = 0.0f;
            float hi = 1.0f;
            while (lo < hi) {
                float x = ((ax * t + bx) * t + cx) * t - linearT;
                if (Math.abs(x) < 0.00001f) {
                    break;
                }
                if (x < 0.0f) {
                    lo = t;
                } else {
                    hi = t;
                }
                float next = (hi + lo) / 2.0f;
                // The loop ends once the midpoint no longer changes in float precision, so it
                // always terminates.
                if (next == t) {
                    break;
                }
                t = next;
            }
        }
        // y is not clamped, so y control values outside [0, 1] make the curve overshoot the
        // keyframe values.
        return ((ay * t + by) * t + cy) * t;
    }

    /**
     * Apply a layer's entry to the value accumulated so far: a plain value replaces it outright,
     * a modifier object combines with it through {@link #modify}.
     */
    static Object resolve(Object base, Object entry) {
        return entry instanceof Modified m ? modify(m.modifier(), base, m.argument()) : entry;
    }

    /**
     * Combine a base value with a modifier argument. Floats support multiply, add, subtract, maximum
     * and minimum; 3- and 4-component vectors support multiply, add and subtract; any other modifier
     * or value kind replaces the base with the argument.
     */
    static Object modify(String modifier, Object base, Object argument) {
        return switch (base) {
            case Float a when argument instanceof Float b -> switch (modifier) {
                case "multiply" -> a * b;
                case "add" -> a + b;
                case "subtract" -> a - b;
                case "maximum" -> Math.max(a, b);
                case "minimum" -> Math.min(a, b);
                default -> b;
            };
            case Vector3fc a when argument instanceof Vector3fc b -> switch (modifier) {
                // The vector operations are componentwise and write into a new vector, leaving
                // base and argument unchanged.
                case "multiply" -> a.mul(b, new Vector3f());
                case "add" -> a.add(b, new Vector3f());
                case "subtract" -> a.sub(b, new Vector3f());
                default -> b;
            };
            case Vector4fc a when argument instanceof Vector4fc b -> switch (modifier) {
                case "multiply" -> a.mul(b, new Vector4f());
                case "add" -> a.add(b, new Vector4f());
                case "subtract" -> a.sub(b, new Vector4f());
                default -> b;
            };
            // Mismatched kinds also land here, so a Float base with a vector argument yields the
            // argument.
            case null, default -> argument;
        };
    }
}
