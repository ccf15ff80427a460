/*
 * Turns the looks object of a bundled JSON resource into immutable Style records, keyed by look
 * name in file order, and hands them out by id. The map is built lazily on the first lookup inside
 * a synchronized accessor and then kept in a static field. Each look's layers, fan, rings, embers
 * and flare groups go through small field readers that supply defaults. When no look loads, one
 * built-in look is used instead.
 */
package me.welbevik.unbound.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import me.welbevik.unbound.ModCommon;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * The boss beam's looks, as data, loaded once from {@code assets/unbound/boss_beams.json}.
 * Each look is a stack of layers plus optional flares, rings, embers and a fan; when nothing
 * loads, a single "plain" look stands in.
 */
public final class BeamStyles {
    /** How a texture is blended; defaults to {@code ADD}. */
    public enum Blend {ADD, ALPHA, SHADE}

    /** How a texture is tinted; defaults to {@code COLOR}. */
    public enum Tint {COLOR, NONE, PALE, SHADE, DARK}

    /**
     * The loader's defaults when a key is absent: frames 1, frame_ticks 2, tile 1, scroll 0, tint
     * COLOR, blend ADD, alpha 1, near 1.5, far 0, over and day false. Width has no default, so a
     * layer without it throws and ends loading at that look.
     */
    public record Layer(Identifier texture,
                        Blend blend,
                        float width, int frames, int frameTicks,
                        float tile, float scroll,
                        Tint tint, float alpha, float near, boolean over, float far,
                        boolean day) {
    }

    /** Sprite particles along the beam; {@code colors} come from "#RRGGBB" strings. */
    public record Embers(Identifier texture, int frames, int frameTicks, float perBlock, int most, float radius,
                         float drift, float rise, float flow,
                         float size, int life, Tint tint,
                         int[] colors, float alpha, float near, float far) {
    }

    /**
     * The loader's defaults: frames 1, frame_ticks 2, spin 0, tint COLOR, blend ADD, alpha 1, near
     * 1.5. Texture and size must be present.
     */
    public record Flare(Identifier texture,
                        Blend blend, int frames, int frameTicks,
                        float size, float spin, Tint tint, float alpha, float near) {
    }

    /**
     * The loader's defaults: grow 1, at 0.5, every 1, count 1, speed 0, spin 0, frames 1,
     * frame_ticks 2, alpha 1, near 1.5. Only texture and size are required.
     */
    public record Ring(Identifier texture,
                       Blend blend, int frames, int frameTicks,
                       float size, float grow,
                       float at,
                       float every, int count,
                       float speed, float spin,
                       Tint tint, float alpha, float near) {
    }

    /** A fan drawn over the listed blocks; {@code colors} come from "#RRGGBB" strings. */
    public record Fan(Set<String> blocks, Identifier texture, float length, float spread, float width, int[] colors) {
    }

    /**
     * One look's draw data. {@code scaled} makes flare size and spread follow the given value
     * instead of staying at 1.
     */
    public record Style(String id,
                        List<Layer> layers, List<Flare> origin, List<Flare> charge, List<Flare> impact, List<Flare> hit,
                        List<Ring> rings,
                        @Nullable Embers embers,
                        float jag, float jagStep,
                        float grow, float tail,
                        @Nullable Fan fan, boolean scaled) {
        /**
         * Divides near by 2.5 and clamps the result to [0.3, 1.3]. For example, near 1 gives 0.4,
         * near 5 gives 2.0, clamped to 1.3, and near 0.5 gives 0.2, raised to 0.3.
         */
        public float flares(float near) {
            return scaled ? Math.max(0.3F, Math.min(1.3F, near / 2.5F)) : 1F;
        }

        /**
         * When scaled, the result never falls below 0.4 and has no upper bound. Radius 0.2 gives
         * 0.4, and radius 3 gives 3.
         */
        public float spread(float radius) {
            return scaled ? Math.max(0.4F, radius) : 1F;
        }
    }

    /**
     * Only static members; never instantiated.
     */
    private BeamStyles() {
    }

    /** An unknown id falls back to "plain", else to the first look. */
    public static Style of(String id) {
        // The map is never empty, because load adds the plain look when nothing else loaded, so
        // the iterator below always has a first element.
        Map<String, Style> looks = all();
        Style style = looks.get(id);
        // The map keeps JSON order, so the first look is the first key in the file. getOrDefault
        // builds that fallback argument even when plain exists.
        return style != null ? style : looks.getOrDefault("plain", looks.values().iterator().next());
    }

    /**
     * Null until the first all() call; once set, it is never replaced.
     */
    private static @Nullable Map<String, Style> styles;

    /**
     * Synchronized so that concurrent first callers load the resource once and all see the same
     * map.
     */
    private static synchronized Map<String, Style> all() {
        if (styles == null) styles = load();
        return styles;
    }

    /**
     * Any exception while reading or parsing is logged and stops at the look being read. Looks
     * already put in out are kept; only an empty result falls back to plain.
     */
    private static Map<String, Style> load() {
        String resource = "assets/unbound/boss_beams.json";
        Map<String, Style> out = new LinkedHashMap<>();
        // Read through the class loader, so the path has no leading slash and resolves from the
        // classpath root.
        try (InputStream in = BeamStyles.class.getClassLoader().getResourceAsStream(resource)) {
            // A missing resource throws here, so the catch below logs it like any other failure.
            if (in == null) throw new IllegalStateException("no " + resource);
            // The file must be a JSON object holding a looks object; each entry's key becomes the
            // style id.
            JsonObject looks = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("looks");
            for (Map.Entry<String, JsonElement> entry : looks.entrySet()) {
                JsonObject look = entry.getValue().getAsJsonObject();
                List<Layer> layers = new ArrayList<>();
                // Layers are required: without the key, getAsJsonArray gives null and the loop
                // throws.
                for (JsonElement el : look.getAsJsonArray("layers")) {
                    JsonObject oa = el.getAsJsonObject();
                    layers.add(new Layer(texture(oa), blend(oa),
                            oa.get("width").getAsFloat(), integer(oa, "frames", 1), integer(oa, "frame_ticks", 2),
                            number(oa, "tile", 1F), number(oa, "scroll", 0F), tint(oa), number(oa, "alpha", 1F),
                            number(oa, "near", 1.5F), oa.has("over") && oa.get("over").getAsBoolean(),
                            number(oa, "far", 0F), oa.has("day") && oa.get("day").getAsBoolean()));
                }
                Fan fan = null;
                if (look.has("fan")) {
                    JsonObject fa = look.getAsJsonObject("fan");
                    Set<String> blocks = new HashSet<>();
                    // Duplicate block ids collapse in the set.
                    for (JsonElement b : fa.getAsJsonArray("blocks")) blocks.add(b.getAsString());
                    JsonArray colors = fa.getAsJsonArray("colors");
                    int[] stops = new int[colors.size()];
                    for (int i = 0; i < stops.length; i++)
                        stops[i] = Integer.parseInt(colors.get(i).getAsString().substring(1), 16);
                    fan = new Fan(blocks, texture(fa), fa.get("length").getAsFloat(), fa.get("spread").getAsFloat(),
                            fa.get("width").getAsFloat(), stops);
                }
                List<Ring> rings = new ArrayList<>();
                // Rings are optional; without the key the list stays empty.
                if (look.has("rings")) for (JsonElement el : look.getAsJsonArray("rings")) {
                    JsonObject oa = el.getAsJsonObject();
                    rings.add(new Ring(texture(oa), blend(oa), integer(oa, "frames", 1), integer(oa, "frame_ticks", 2),
                            oa.get("size").getAsFloat(), number(oa, "grow", 1F), number(oa, "at", 0.5F),
                            number(oa, "every", 1F), integer(oa, "count", 1), number(oa, "speed", 0F),
                            number(oa, "spin", 0F), tint(oa), number(oa, "alpha", 1F), number(oa, "near", 1.5F)));
                }
                Embers embers = null;
                if (look.has("embers")) {
                    JsonObject ea = look.getAsJsonObject("embers");
                    // Colours are optional for embers; without them the stops array has length
                    // zero.
                    JsonArray colors = ea.has("colors") ? ea.getAsJsonArray("colors") : new JsonArray();
                    int[] stops = new int[colors.size()];
                    for (int i = 0; i < stops.length; i++)
                        stops[i] = Integer.parseInt(colors.get(i).getAsString().substring(1), 16);
                    embers = new Embers(texture(ea), integer(ea, "frames", 1), integer(ea, "frame_ticks", 2),
                            number(ea, "per_block", 1F), integer(ea, "most", 24), number(ea, "radius", 0.4F),
                            number(ea, "drift", 0.5F), number(ea, "rise", 0F), number(ea, "flow", 0F),
                            number(ea, "size", 0.12F), integer(ea, "life", 20),
                            tint(ea), stops, number(ea, "alpha", 1F), number(ea, "near", 1.2F), number(ea, "far", 40F));
                }
                // List.copyOf makes the stored lists unmodifiable. The look-level defaults are jag
                // 0, jag_step 1.2, grow 3, tail 2 and scaled false.
                out.put(entry.getKey(), new Style(entry.getKey(), List.copyOf(layers),
                        flares(look, "origin"), flares(look, "charge"), flares(look, "impact"), flares(look, "hit"),
                        List.copyOf(rings), embers, number(look, "jag", 0F), number(look, "jag_step", 1.2F),
                        number(look, "grow", 3F), number(look, "tail", 2F), fan,
                        look.has("scaled") && look.get("scaled").getAsBoolean()));
            }
        } catch (Exception e) {
            ModCommon.LOGGER.error("Boss beam looks are broken: {}", resource, e);
        }
        // The fallback look has one alpha-blended plain_body layer of width 0.3, no flares, rings,
        // embers or fan, and the same look-level defaults the parser uses.
        if (out.isEmpty())
            out.put("plain", new Style("plain", List.of(new Layer(
                    ModCommon.id("textures/entity/boss_beam/plain_body.png"), Blend.ALPHA, 0.3F, 1, 2, 1, 0, Tint.COLOR, 1, 1, false, 0, false)),
                    List.of(), List.of(), List.of(), List.of(), List.of(), null, 0, 1.2F, 3, 2, null, false));
        return out;
    }

    /** A single flare or a list of them; an absent or null field gives none. */
    private static List<Flare> flares(JsonObject style, String field) {
        // An absent field and an explicit null both give an empty list; a lone object is wrapped
        // as a one-element list.
        if (!style.has(field) || style.get(field).isJsonNull()) return List.of();
        List<Flare> out = new ArrayList<>();
        JsonElement el = style.get(field);
        for (JsonElement item : el.isJsonArray() ? el.getAsJsonArray() : List.of(el)) {
            out.add(flare(item.getAsJsonObject()));
        }
        return List.copyOf(out);
    }

    private static Flare flare(JsonObject oa) {
        return new Flare(texture(oa), blend(oa), integer(oa, "frames", 1), integer(oa, "frame_ticks", 2),
                oa.get("size").getAsFloat(), number(oa, "spin", 0F), tint(oa), number(oa, "alpha", 1F),
                number(oa, "near", 1.5F));
    }

    /**
     * The value is a bare file name; the folder and the .png suffix are added here, in the mod's
     * namespace. A missing texture key throws.
     */
    private static Identifier texture(JsonObject oa) {
        return ModCommon.id("textures/entity/boss_beam/" + oa.get("texture").getAsString() + ".png");
    }

    /**
     * Upper-cased with Locale.ROOT, so "add" and "Add" both give ADD whatever the system locale.
     * An unknown name throws IllegalArgumentException and ends the load.
     */
    private static Blend blend(JsonObject oa) {
        return oa.has("blend") ? Blend.valueOf(oa.get("blend").getAsString().toUpperCase(Locale.ROOT)) : Blend.ADD;
    }

    /**
     * Same matching rules as blend, defaulting to COLOR.
     */
    private static Tint tint(JsonObject oa) {
        return oa.has("tint") ? Tint.valueOf(oa.get("tint").getAsString().toUpperCase(Locale.ROOT)) : Tint.COLOR;
    }

    /**
     * Only a missing key selects the fallback; an explicit JSON null is read as a value and
     * throws.
     */
    private static int integer(JsonObject oa, String key, int fallback) {
        return oa.has(key) ? oa.get(key).getAsInt() : fallback;
    }

    /**
     * Same rule as integer: a present key must hold a number.
     */
    private static float number(JsonObject oa, String key, float fallback) {
        return oa.has(key) ? oa.get(key).getAsFloat() : fallback;
    }
}
