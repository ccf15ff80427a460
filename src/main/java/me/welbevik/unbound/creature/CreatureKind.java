/*
 * Describes one creature kind as a record read from a JSON object, with nested records for natural
 * spawning, drift presentation, lights and trails. fromJson reads the required keys directly, so a
 * missing key or a value of the wrong type throws from Gson. Optional keys fall back to a default
 * or to null. These are spawn, limit, boss, spin, shed, drift, and several fields inside lights
 * and trails. Temper, Move and MobCategory are matched after upper-casing the JSON string in the
 * root locale, so "hostile" and "HOSTILE" give the same constant. Colors come as "#rrggbb" strings
 * and are stored as RGB ints through color.
 */
package me.welbevik.unbound.creature;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import me.welbevik.unbound.creature.boss.BossKind;

import net.minecraft.world.entity.MobCategory;

import org.jspecify.annotations.Nullable;

public record CreatureKind(
        String id,
        String world,
        Temper temper,
        Move move,
        String attack,
        float width,
        float height,
        double health,
        double speed,
        double damage,
        double armor,
        Set<Ability> abilities,
        MobCategory category,
        int xp,
        float scale,
        @Nullable Spawn spawn,
        int eggBase,
        int eggLight,
        /** The boss data, or null for an ordinary creature. */
        @Nullable BossKind boss,
        boolean spin,
        /** The id of what it sheds, or null. */
        @Nullable String shed,
        /** How it drifts, or null when it neither drifts nor names a drift. */
        @Nullable Drift drift) {

    /** Where a creature appears on its own. */
    public record Spawn(
            List<String> biomes,
            int weight,
            int groupMin,
            int groupMax,
            String on,
            String light,
            /** How many may stand in one spot. */
            int limit) {

        /** The default when a spawn names no limit: two-thirds of the weight,
         *  bounded to 2-8. */
        public static int limitFor(int weight) {
            // Integer division comes first, then the clamp. Weight 9 gives 18 / 3 = 6 and stays 6.
            // Weight 1 gives 0, raised to 2. Weight 20 gives 13, cut to 8.
            return Math.clamp(weight * 2 / 3, 2, 8);
        }
    }

    /**
     * How a drifting creature presents: its named motions, whether it stands
     * nose up, its lights and its trail.
     */
    public record Drift(
            Map<String, Integer> motions,
            boolean upright,
            List<Light> lights,
            @Nullable Trail trail) {

        /**
         * Shared by every drifting kind whose JSON has no drift block: no motions, not upright, no
         * lights, no trail.
         */
        public static final Drift PLAIN = new Drift(Map.of(), false, List.of(), null);

        /** How long a motion runs, in ticks; 0 for one the file does not name. */
        public int ticks(String motion) {
            // Looks the name up in the motions map, which drift() builds with Map.copyOf and so
            // cannot change afterwards.
            return motions.getOrDefault(motion, 0);
        }
    }

    /**
     * One light on a drifting creature. x, y and z come from its "at" array. When their keys are
     * absent, cross is false, pulse is 0 and shaft is 0.
     */
    public record Light(
            float x, float y, float z,
            float size,
            /** RGB. */
            int color,
            boolean cross,
            /** When it shows; "always" by default. */
            String when,
            int pulse,
            float shaft) {
    }

    /**
     * Particle trail of a drifting creature. drift() raises every to 1 when the JSON gives 0 or
     * less. Scale defaults to 1 and ribbon to 0.
     */
    public record Trail(
            String particle,
            /** RGB. */
            int color,
            /** At least 1. */
            int every,
            float x, float y, float z,
            float scale,
            float ribbon) {
    }

    public boolean hostile() {
        // Only HOSTILE counts here; NEUTRAL kinds return false.
        return temper == Temper.HOSTILE;
    }

    /** Is it one of the bosses. */
    public boolean isBoss() {
        return boss != null;
    }

    public boolean has(Ability ability) {
        // abilities is the EnumSet filled in fromJson, so the lookup matches on enum constants.
        return abilities.contains(ability);
    }

    /** The sound event name, "creature.<id>.<event>". */
    public String sound(String event) {
        // For example, id "x" and event "hurt" give "creature.x.hurt".
        return "creature." + id + "." + event;
    }

    public enum Temper { PASSIVE, NEUTRAL, HOSTILE }

    public enum Move {
        WALK, FLY, HOVER, SLITHER, CRAWL, SWIM, DRIFT;

        public boolean airborne() {
            // WALK, SLITHER, CRAWL and SWIM are not airborne.
            return this == FLY || this == HOVER || this == DRIFT;
        }
    }

    /**
     * Builds a kind from one entry of the roster's "creatures" array.
     */
    static CreatureKind fromJson(JsonObject o) {
        Set<Ability> abilities = EnumSet.noneOf(Ability.class);
        // Ability names are not upper-cased, unlike temper and move, so they must match the enum
        // constant exactly.
        for (JsonElement e : o.getAsJsonArray("abilities")) {
            // An unknown ability throws.
            abilities.add(Ability.valueOf(e.getAsString()));
        }

        Spawn spawn = null;
        // A spawn key that is absent or JSON null leaves the kind with no natural spawn.
        if (o.has("spawn") && !o.get("spawn").isJsonNull()) {
            JsonObject s = o.getAsJsonObject("spawn");
            List<String> biomes = new ArrayList<>();
            for (JsonElement e : s.getAsJsonArray("biomes")) {
                biomes.add(e.getAsString());
            }
            // group is read as [min, max]; only its first two elements are used.
            JsonArray group = s.getAsJsonArray("group");
            int w = s.get("weight").getAsInt();
            // An explicit limit is used as given. Without one, the limit is derived from the
            // weight: weight 5 gives 10 / 3 = 3.
            int lim = s.has("limit") && !s.get("limit").isJsonNull()
                    ? s.get("limit").getAsInt() : Spawn.limitFor(w);
            spawn = new Spawn(biomes, w,
                    group.get(0).getAsInt(), group.get(1).getAsInt(),
                    s.get("on").getAsString(), s.get("light").getAsString(), lim);
        }

        // The egg array holds two hex colors, base first, then light.
        JsonArray egg = o.getAsJsonArray("egg");
        // spin is false when absent. boss and shed become null when absent or JSON null.
        return new CreatureKind(
                o.get("id").getAsString(),
                o.get("world").getAsString(),
                Temper.valueOf(o.get("temper").getAsString().toUpperCase(Locale.ROOT)),
                Move.valueOf(o.get("move").getAsString().toUpperCase(Locale.ROOT)),
                o.get("attack").getAsString(),
                o.get("width").getAsFloat(),
                o.get("height").getAsFloat(),
                o.get("health").getAsDouble(),
                o.get("speed").getAsDouble(),
                o.get("damage").getAsDouble(),
                o.get("armor").getAsDouble(),
                abilities,
                MobCategory.valueOf(o.get("category").getAsString().toUpperCase(Locale.ROOT)),
                o.get("xp").getAsInt(),
                o.get("scale").getAsFloat(),
                spawn,
                color(egg.get(0).getAsString()),
                color(egg.get(1).getAsString()),
                o.has("boss") && !o.get("boss").isJsonNull()
                        ? BossKind.fromJson(o.getAsJsonObject("boss")) : null,
                o.has("spin") && o.get("spin").getAsBoolean(),
                o.has("shed") && !o.get("shed").isJsonNull() ? o.get("shed").getAsString() : null,
                drift(o));
    }

    /** A drifter without a drift block gets PLAIN; anything else without one
     *  gets null. */
    private static @Nullable Drift drift(JsonObject o) {
        // This compares the raw string in any case, as Move.valueOf accepts any case.
        boolean drifts = "drift".equalsIgnoreCase(o.get("move").getAsString());
        // Without a drift block, the result depends only on whether move is "drift".
        if (!o.has("drift") || o.get("drift").isJsonNull()) {
            return drifts ? Drift.PLAIN : null;
        }
        JsonObject d = o.getAsJsonObject("drift");
        // motions maps a motion name to its length in ticks and may be left out.
        Map<String, Integer> motions = new HashMap<>();
        if (d.has("motions")) {
            for (Map.Entry<String, JsonElement> m : d.getAsJsonObject("motions").entrySet()) {
                motions.put(m.getKey(), m.getValue().getAsInt());
            }
        }
        // Each light needs "at" with three numbers, plus size and color; the other light fields
        // are optional.
        List<Light> lights = new ArrayList<>();
        if (d.has("lights")) {
            for (JsonElement le : d.getAsJsonArray("lights")) {
                JsonObject l = le.getAsJsonObject();
                JsonArray at = l.getAsJsonArray("at");
                lights.add(new Light(
                        at.get(0).getAsFloat(), at.get(1).getAsFloat(), at.get(2).getAsFloat(),
                        l.get("size").getAsFloat(), color(l.get("color").getAsString()),
                        l.has("cross") && l.get("cross").getAsBoolean(),
                        l.has("when") ? l.get("when").getAsString() : "always",
                        l.has("pulse") ? l.get("pulse").getAsInt() : 0,
                        l.has("shaft") ? l.get("shaft").getAsFloat() : 0));
            }
        }
        // A trail that is absent or JSON null leaves the drift without one.
        Trail trail = null;
        if (d.has("trail") && !d.get("trail").isJsonNull()) {
            JsonObject t = d.getAsJsonObject("trail");
            JsonArray at = t.getAsJsonArray("at");
            // Clamping every to at least 1 keeps the stated minimum of Trail.every.
            trail = new Trail(t.get("particle").getAsString(), color(t.get("color").getAsString()),
                    Math.max(1, t.get("every").getAsInt()),
                    at.get(0).getAsFloat(), at.get(1).getAsFloat(), at.get(2).getAsFloat(),
                    t.has("scale") ? t.get("scale").getAsFloat() : 1.0f,
                    t.has("ribbon") ? t.get("ribbon").getAsFloat() : 0.0f);
        }
        // A kind whose move is not drift still gets a Drift here if it has a drift block. upright
        // is true only for the exact, case-sensitive string "top". The copies make the map and
        // list unmodifiable.
        return new Drift(Map.copyOf(motions),
                d.has("nose") && "top".equals(d.get("nose").getAsString()),
                List.copyOf(lights), trail);
    }

    /** "#ff8a1c" to 0xff8a1c. */
    private static int color(String hex) {
        // The first character is dropped without being checked, and the rest is parsed as base 16.
        // A non-hex digit throws NumberFormatException.
        return Integer.parseInt(hex.substring(1), 16);
    }
}
