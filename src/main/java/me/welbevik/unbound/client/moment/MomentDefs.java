package me.welbevik.unbound.client.moment;

import com.google.common.collect.MapMaker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import me.welbevik.unbound.ModCommon;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/**
 * What each moment stages, read from {@code assets/unbound/moments/<id>.json}: its colours, span and
 * screen distance, and the optional pieces — sounds, ground pattern, flashes, shocks, embers, beams,
 * camera, sky, grade, shakes and HUD title.
 *
 * <p>Times are ticks from the moment's start. Every piece that fades has a {@link Pulse}.
 */
public final class MomentDefs {
    private MomentDefs() {
    }

    /**
     * A rise, hold and fall: 0 before {@code at}, climbing to {@code peak} over {@code in} ticks,
     * holding for {@code hold}, falling back to 0 over {@code out}.
     */
    public record Pulse(float at, float in, float hold, float out, float peak) {
        public float value(float age) {
            float t = age - at;
            if (t < 0) return 0;
            if (t < in) return peak * t / in;
            t -= in;
            if (t < hold) return peak;
            t -= hold;
            // Example: out 10, 5 ticks into the fall gives half the peak.
            return t < out ? peak * (1 - t / out) : 0;
        }
    }

    /** A sound cue. {@code own} 1 plays only with the mod's own sounds on, -1 only with them off, 0 always. */
    public record Sound(float at, Identifier id, float volume, float pitch, int own) {
    }

    /** The pattern spreading over the ground from the origin, out to {@code radius} at {@code speed} blocks a tick. */
    public record Ground(Pulse env, String pattern, float radius, float band, float speed, float light,
                         @Nullable String sigil, float sigilSize) {
    }

    /** A ring travelling out from the origin, weakening until it reaches {@code reach}. */
    public record Shock(float at, float speed, float reach, float strength) {
    }

    public record Embers(Pulse env, String sprite, int count, float radius, float height, float rise, float size) {
    }

    /**
     * A beam standing {@code side} and {@code ahead} blocks off the origin (turned by the facing) and
     * {@code base} above it; {@code charge} ticks of charging precede its pulse.
     */
    public record Beam(Pulse env, String look, int colour, float side, float ahead, float base,
                       float height, float width, float charge, boolean down) {
    }

    /**
     * The lead player's camera from {@code at} for {@code ticks}: {@code kind} "orbit" circles the
     * origin, "rise" climbs above it, anything else holds a fixed view. {@code distance} and
     * {@code height} place it, {@code turn} is the degrees an orbit covers, {@code blend} the ticks it
     * takes to ease in and out of the player's own view.
     */
    public record Camera(String kind, float at, float ticks, float distance, float height, float turn,
                         float blend) {
    }

    /** The sign in the sky beyond the origin, ringed by {@code stars} that may drop rays. */
    public record Sky(Pulse env, @Nullable String sign, float height, float size, int stars, float spread,
                      boolean rays) {
    }

    /** How much the moment darkens and tints the view. */
    public record Grade(Pulse env, float dark, float tint) {
    }

    public record Shake(Pulse env, float strength) {
    }

    /** The title shown from {@code at} for {@code ticks}; the text comes from the moment's translation keys. */
    public record Hud(float at, float ticks) {
    }

    public record Def(
        String id,
        int colour,
        int accent,
        int duration,
        float screen,
        int reveal,
        List<Sound> sounds,
        @Nullable Ground ground,
        List<Pulse> flashes,
        List<Shock> shocks,
        @Nullable Embers embers,
        List<Beam> beams,
        @Nullable Camera camera,
        @Nullable Sky sky,
        @Nullable Grade grade,
        List<Shake> shakes,
        @Nullable Hud hud) {
    }

    /**
     * Parsed defs by id, per resource manager, so a resource reload reads the files afresh. Misses
     * are kept too (as empty), so an unknown id is looked up once.
     */
    private static final Map<ResourceManager, Map<String, Optional<Def>>> CACHE = new MapMaker().weakKeys().makeMap();

    /** The def of a moment, or null when there is no readable file for it. */
    public static @Nullable Def of(String id) {
        ResourceManager resources = Minecraft.getInstance().getResourceManager();
        Map<String, Optional<Def>> defs = CACHE.computeIfAbsent(resources, r -> new HashMap<>());
        return defs.computeIfAbsent(id, key -> read(resources, key)).orElse(null);
    }

    private static Optional<Def> read(ResourceManager resources, String id) {
        Identifier file = ModCommon.id("moments/" + id + ".json");
        Optional<Resource> resource = resources.getResource(file);
        if (resource.isEmpty()) return Optional.empty();
        try (var reader = resource.get().openAsReader()) {
            return Optional.of(def(id, JsonParser.parseReader(reader).getAsJsonObject()));
        } catch (Exception e) {
            // A broken file leaves that moment unknown instead of failing every moment.
            ModCommon.LOGGER.warn("Bad moment file {}: {}", file, e.toString());
            return Optional.empty();
        }
    }

    private static Def def(String id, JsonObject json) {
        List<Sound> sounds = new ArrayList<>();
        for (JsonObject o : list(json, "sounds")) {
            sounds.add(new Sound(num(o, "at", 0), Identifier.parse(o.get("id").getAsString()),
                num(o, "volume", 1), num(o, "pitch", 1), (int) num(o, "own", 0)));
        }
        // Cues are consumed in order, so they are kept sorted by time.
        sounds.sort((a, b) -> Float.compare(a.at(), b.at()));
        List<Pulse> flashes = new ArrayList<>();
        for (JsonObject o : list(json, "flashes")) flashes.add(pulse(o));
        List<Shock> shocks = new ArrayList<>();
        for (JsonObject o : list(json, "shocks")) {
            shocks.add(new Shock(num(o, "at", 0), num(o, "speed", 1), num(o, "reach", 16), num(o, "strength", 1)));
        }
        List<Beam> beams = new ArrayList<>();
        for (JsonObject o : list(json, "beams")) {
            beams.add(new Beam(pulse(o), text(o, "look", "column"), colour(o, "colour"), num(o, "side", 0),
                num(o, "ahead", 0), num(o, "base", 0), num(o, "height", 24), num(o, "width", 1),
                num(o, "charge", 0), bool(o, "down")));
        }
        List<Shake> shakes = new ArrayList<>();
        for (JsonObject o : list(json, "shakes")) shakes.add(new Shake(pulse(o), num(o, "strength", 1)));

        JsonObject g = object(json, "ground");
        JsonObject e = object(json, "embers");
        JsonObject c = object(json, "camera");
        JsonObject s = object(json, "sky");
        JsonObject gr = object(json, "grade");
        JsonObject h = object(json, "hud");
        return new Def(id, colour(json, "colour"), colour(json, "accent"), (int) num(json, "duration", 100),
            num(json, "screen", 48), (int) num(json, "reveal", 0), List.copyOf(sounds),
            g == null ? null : new Ground(pulse(g), text(g, "pattern", "rings"), num(g, "radius", 8),
                num(g, "band", 2), num(g, "speed", 0.5f), num(g, "light", 6), nullableText(g, "sigil"),
                num(g, "sigil_size", 4)),
            List.copyOf(flashes), List.copyOf(shocks),
            e == null ? null : new Embers(pulse(e), text(e, "sprite", "ember"), (int) num(e, "count", 24),
                num(e, "radius", 4), num(e, "height", 3), num(e, "rise", 0.05f), num(e, "size", 0.15f)),
            List.copyOf(beams),
            c == null ? null : new Camera(text(c, "kind", "fixed"), num(c, "at", 0), num(c, "ticks", 60),
                num(c, "distance", 8), num(c, "height", 3), num(c, "turn", 90), num(c, "blend", 10)),
            s == null ? null : new Sky(pulse(s), nullableText(s, "sign"), num(s, "height", 24), num(s, "size", 12),
                (int) num(s, "stars", 0), num(s, "spread", 8), bool(s, "rays")),
            gr == null ? null : new Grade(pulse(gr), num(gr, "dark", 0), num(gr, "tint", 0)),
            List.copyOf(shakes),
            h == null ? null : new Hud(num(h, "at", 0), num(h, "ticks", 60)));
    }

    /** A piece's envelope, from its own {@code at}, {@code in}, {@code hold}, {@code out} and {@code peak}. */
    private static Pulse pulse(JsonObject o) {
        return new Pulse(num(o, "at", 0), num(o, "in", 0), num(o, "hold", 0), num(o, "out", 0), num(o, "peak", 1));
    }

    private static List<JsonObject> list(JsonObject json, String key) {
        List<JsonObject> out = new ArrayList<>();
        if (json.get(key) instanceof JsonArray array) {
            for (JsonElement element : array) out.add(element.getAsJsonObject());
        }
        return out;
    }

    private static @Nullable JsonObject object(JsonObject json, String key) {
        return json.get(key) instanceof JsonObject object ? object : null;
    }

    private static float num(JsonObject json, String key, float fallback) {
        return json.has(key) ? json.get(key).getAsFloat() : fallback;
    }

    private static boolean bool(JsonObject json, String key) {
        return json.has(key) && json.get(key).getAsBoolean();
    }

    private static String text(JsonObject json, String key, String fallback) {
        return json.has(key) ? json.get(key).getAsString() : fallback;
    }

    private static @Nullable String nullableText(JsonObject json, String key) {
        return json.has(key) ? json.get(key).getAsString() : null;
    }

    /** A colour written as "#RRGGBB" or a number; 0 (absent) means the moment's own colour. */
    private static int colour(JsonObject json, String key) {
        if (!json.has(key)) return 0;
        JsonElement value = json.get(key);
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            String text = value.getAsString();
            return Integer.parseUnsignedInt(text.startsWith("#") ? text.substring(1) : text, 16) & 0xFFFFFF;
        }
        return value.getAsInt() & 0xFFFFFF;
    }

    /* ── Colour ──────────────────────────────────────────────────────────── */

    /**
     * The colour with its saturation raised to at least {@code saturation}, keeping hue and
     * brightness. Greys have no hue to strengthen and come back unchanged.
     */
    public static int vivid(int rgb, float saturation) {
        int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
        int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        if (max == 0 || max == min) return rgb & 0xFFFFFF;
        float have = (max - min) / (float) max;
        if (have >= saturation) return rgb & 0xFFFFFF;
        // Each channel's distance below the brightest grows by the same factor. Example: (200,
        // 180, 160) has saturation 0.2; at 0.42 the factor is 2.1, giving (200, 158, 116).
        float stretch = saturation / have;
        return channel(max - (max - r) * stretch) << 16 | channel(max - (max - g) * stretch) << 8
            | channel(max - (max - b) * stretch);
    }

    /** The colour moved {@code amount} of the way to white. */
    public static int pale(int rgb, float amount) {
        float t = Mth.clamp(amount, 0, 1);
        return channel(Mth.lerp(t, rgb >> 16 & 255, 255)) << 16 | channel(Mth.lerp(t, rgb >> 8 & 255, 255)) << 8
            | channel(Mth.lerp(t, rgb & 255, 255));
    }

    private static int channel(float value) {
        return Mth.clamp(Math.round(value), 0, 255);
    }
}
