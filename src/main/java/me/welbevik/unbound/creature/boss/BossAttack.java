package me.welbevik.unbound.creature.boss;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.welbevik.unbound.creature.Ability;

import org.jspecify.annotations.Nullable;

/**
 * One named attack in a boss block of creatures.json. Which of the values matter depends on the
 * kind: each controller reads the ones it needs, so most are zero, null or empty for a given
 * attack.
 */
public record BossAttack(
        /** The key it has in the boss's attacks. */
        String name,
        Kind kind,
        /** The clip triggered on the boss controller when it starts. */
        String anim,
        /** Ticks of warning before it strikes. */
        int windup,
        /** Ticks it runs after striking. */
        int active,
        /** Ticks before it may be chosen again, one per phase; the last holds for later phases. */
        List<Integer> cooldowns,
        /** Farthest target distance it is chosen at. */
        double range,
        /** Multiplier on the boss's attack damage, or a share for heals and reflects. */
        double damage,
        double radius,
        double speed,
        int count,
        int delay,
        int duration,
        /** The ability its hits carry, or null for plain damage. */
        @Nullable Ability effect,
        /** The kind's variant ("ring", "front", "quill", ...), or null for its usual form. */
        @Nullable String pattern,
        /** The creature id it summons, or null. */
        @Nullable String creature,
        /** The beam style, or null for the plain beam. */
        @Nullable String beam,
        /** Block ids, one per phase; the last holds for later phases. */
        List<String> blocks,
        /** RGB colours: one per phase, or the tints of its copies. */
        List<Integer> colors) {

    /** What the attack does; the controller that performs it is chosen by this. */
    public enum Kind {
        SWEEP, CHARGE, SLAM, LEAP, VOLLEY, BEAM, PULL, BREATH, WATCH, RING, SUMMON, ROAR, BLINK,
        SHIELD, HEAL, ERUPT, SPIKES, DIVIDE, MIRAGE, LASH, FALL, NOVA, WEIGHT, CAST, GAZE, BURROW,
        INHALE, ARC, DRAIN, DEVILS, GULP, CYCLONE, DIVE, SPECTRUM, SORT, HALO, FORGE, EMBERS,
        TETHER, COCOON, RIFTS, ECLIPSE, TEARS, HEARTBEAT, SKY, HEXAGON, GATHER, SQUALL, BULLETS, COMB, STARE
    }

    /** The cooldown in the first phase. */
    public int cooldown() {
        return cooldown(0);
    }

    public int cooldown(int phase) {
        return cooldowns.isEmpty() ? 0 : cooldowns.get(Math.clamp(phase, 0, cooldowns.size() - 1));
    }

    /** The block id for a phase, or null when the attack names none. */
    public @Nullable String block(int phase) {
        return blocks.isEmpty() ? null : blocks.get(Math.clamp(phase, 0, blocks.size() - 1));
    }

    /** The colour for a phase, or fallback (the phase's own) when the attack gives none. */
    public int color(int phase, int fallback) {
        return colors.isEmpty() ? fallback : colors.get(Math.clamp(phase, 0, colors.size() - 1));
    }

    /**
     * Reads one attack. kind is required; a missing anim is the attack's name, a missing range
     * lets it start at any distance, and the other values are zero, null or empty when left out.
     * block, color and cooldown take one value or an array with one per phase.
     */
    public static BossAttack fromJson(String name, JsonObject o) {
        List<Integer> cooldowns = new ArrayList<>();
        for (JsonElement e : list(o, "cooldown")) {
            cooldowns.add(e.getAsInt());
        }
        List<String> blocks = new ArrayList<>();
        for (JsonElement e : list(o, "block")) {
            blocks.add(e.getAsString());
        }
        List<Integer> colors = new ArrayList<>();
        for (JsonElement e : list(o, o.has("colors") ? "colors" : "color")) {
            // "#rrggbb", as the phases' colours.
            colors.add(Integer.parseInt(e.getAsString().substring(1), 16));
        }
        String effect = text(o, "effect");
        return new BossAttack(
                name,
                Kind.valueOf(o.get("kind").getAsString().toUpperCase(Locale.ROOT)),
                o.has("anim") ? o.get("anim").getAsString() : name,
                number(o, "windup"),
                number(o, "active"),
                List.copyOf(cooldowns),
                o.has("range") ? o.get("range").getAsDouble() : Double.MAX_VALUE,
                decimal(o, "damage"),
                decimal(o, "radius"),
                decimal(o, "speed"),
                number(o, "count"),
                number(o, "delay"),
                number(o, "duration"),
                effect == null ? null : Ability.valueOf(effect.toUpperCase(Locale.ROOT)),
                text(o, "pattern"),
                text(o, "creature"),
                text(o, "beam"),
                List.copyOf(blocks),
                List.copyOf(colors));
    }

    /** A value or an array of values as a list; empty when the key is left out. */
    private static List<JsonElement> list(JsonObject o, String key) {
        if (!o.has(key) || o.get(key).isJsonNull()) {
            return List.of();
        }
        JsonElement value = o.get(key);
        if (!value.isJsonArray()) {
            return List.of(value);
        }
        List<JsonElement> out = new ArrayList<>();
        for (JsonElement e : (JsonArray) value) {
            out.add(e);
        }
        return out;
    }

    private static int number(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsInt() : 0;
    }

    private static double decimal(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsDouble() : 0;
    }

    private static @Nullable String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }
}
