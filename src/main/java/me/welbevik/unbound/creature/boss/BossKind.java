package me.welbevik.unbound.creature.boss;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * The boss block of a creature kind in creatures.json: its phases, its named attacks, its death,
 * its reach, the heart it leaves and, for a lair guard, its elite settings.
 */
public record BossKind(
        /** In order; the first is the fight's start. Never empty. */
        List<Phase> phases,
        /** By name, in file order; the names are what `/unbound boss attack` takes. */
        Map<String, BossAttack> attacks,
        /** The clip played and held on death. */
        String death,
        /** How long the death lasts; the boss holds at least 20. */
        int deathTicks,
        /** Every clip played on the "boss" controller, which plays only the names it was given. */
        Set<String> triggered,
        /** Melee reach beyond the body, in blocks; 0 for none. */
        double reach,
        /** How far from its hitbox it keeps its target, in blocks. */
        double standoff,
        /** The item id given to first-time victors, bare ids in the mod's namespace; null for none. */
        @Nullable String heart,
        /** The guard settings, or null for a boss that does not guard a lair. */
        @Nullable Elite elite) {

    /**
     * One phase of the fight. It starts once health falls under health (a share of max health),
     * and its look and sound play out over reveal ticks.
     */
    public record Phase(
            /** Share of max health under which the phase starts; 1 for the first. */
            float health,
            /** RGB, for the bar, the particles and the attacks' tint. */
            int color,
            BossParticle.Kind particle,
            /** Ticks from the phase change to its reveal. */
            int reveal,
            /** The clip played on entering it, or null. */
            @Nullable String transition,
            /** The sound event id played at the reveal, or null for the mod's own. */
            @Nullable String sound,
            /** The alternate texture's suffix, or null for the plain one. */
            @Nullable String skin,
            /** Model parts hidden while it shows. */
            Set<String> hidden,
            /** Model parts that grow in at its reveal. */
            Set<String> shown,
            /** Model parts that shrink away before its reveal. */
            Set<String> gone,
            /** Names of the attacks it may choose. */
            List<String> attacks) {
    }

    /** A boss that sleeps in its lair and wakes when someone comes near. */
    public record Elite(
            /** The looping sleep clip. */
            String sleep,
            /** The clip played and held while waking. */
            String wake,
            /** Blocks from home it follows a target before turning back. */
            double leash,
            /** Blocks from home at which a player wakes it. */
            double reach,
            /** Ticks the waking takes. */
            int wakeTicks) {
    }

    /**
     * The phase at an index. The index comes from synced data and bar names, so it is clamped to
     * the phases the file gives rather than trusted.
     */
    public Phase phase(int index) {
        return phases.get(Math.clamp(index, 0, phases.size() - 1));
    }

    /** The last phase whose share of max health the health has fallen under; 0 while none has. */
    public int phaseAt(float health) {
        int at = 0;
        for (int i = 1; i < phases.size(); i++) {
            if (health < phases.get(i).health()) {
                at = i;
            }
        }
        return at;
    }

    /** The attacks the phase at an index may choose, in the order the phase names them. */
    public List<BossAttack> attacksOf(int index) {
        // fromJson has checked that every name is in attacks.
        return phase(index).attacks().stream().map(attacks::get).toList();
    }

    /**
     * Reads a boss block. phases is required and non-empty; everything else may be left out. A
     * missing required key throws, as in CreatureKind.fromJson.
     */
    public static BossKind fromJson(JsonObject o) {
        Map<String, BossAttack> attacks = new LinkedHashMap<>();
        if (o.has("attacks")) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("attacks").entrySet()) {
                attacks.put(e.getKey(), BossAttack.fromJson(e.getKey(), e.getValue().getAsJsonObject()));
            }
        }
        List<Phase> phases = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray("phases")) {
            Phase phase = phase(e.getAsJsonObject());
            // Checked here, so a wrong name fails at load rather than mid-fight.
            for (String name : phase.attacks()) {
                if (!attacks.containsKey(name)) {
                    throw new IllegalArgumentException("phase names unknown attack " + name);
                }
            }
            phases.add(phase);
        }
        if (phases.isEmpty()) {
            throw new IllegalArgumentException("a boss needs at least one phase");
        }
        Elite elite = null;
        if (o.has("elite") && !o.get("elite").isJsonNull()) {
            JsonObject e = o.getAsJsonObject("elite");
            elite = new Elite(text(e, "sleep", "sleep"), text(e, "wake", "wake"),
                    e.get("leash").getAsDouble(), e.get("reach").getAsDouble(),
                    e.get("wake_ticks").getAsInt());
        }
        // The clips the file lists, then every phase transition and attack clip, so whatever the
        // boss triggers is registered on its controller.
        Set<String> triggered = new LinkedHashSet<>(names(o, "triggered"));
        for (Phase phase : phases) {
            if (phase.transition() != null) {
                triggered.add(phase.transition());
            }
        }
        for (BossAttack attack : attacks.values()) {
            triggered.add(attack.anim());
        }
        return new BossKind(List.copyOf(phases), Collections.unmodifiableMap(attacks),
                text(o, "death", "death"),
                o.has("death_ticks") ? o.get("death_ticks").getAsInt() : 20,
                Collections.unmodifiableSet(triggered),
                o.has("reach") ? o.get("reach").getAsDouble() : 0,
                o.has("standoff") ? o.get("standoff").getAsDouble() : 0,
                text(o, "heart", null), elite);
    }

    private static Phase phase(JsonObject p) {
        return new Phase(
                p.get("health").getAsFloat(),
                // "#rrggbb", as the roster's other colours.
                Integer.parseInt(p.get("color").getAsString().substring(1), 16),
                BossParticle.Kind.byId(p.get("particle").getAsString()),
                p.has("reveal") ? p.get("reveal").getAsInt() : 0,
                text(p, "transition", null),
                text(p, "sound", null),
                text(p, "skin", null),
                names(p, "hidden"),
                names(p, "shown"),
                names(p, "gone"),
                List.copyOf(names(p, "attacks")));
    }

    private static @Nullable String text(JsonObject o, String key, @Nullable String fallback) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : fallback;
    }

    /** A string array as an ordered set; empty when the key is left out. */
    private static Set<String> names(JsonObject o, String key) {
        Set<String> out = new LinkedHashSet<>();
        if (o.has(key)) {
            for (JsonElement e : o.getAsJsonArray(key)) {
                out.add(e.getAsString());
            }
        }
        return Collections.unmodifiableSet(out);
    }
}
