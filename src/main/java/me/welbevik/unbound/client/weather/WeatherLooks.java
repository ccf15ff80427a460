/*
 * Builds, at class initialisation, a table of particle looks keyed by flavour name, plus five
 * small tables that link a flavour to a companion flavour. The static block fills the table
 * through add, which derives each sprite list from the name and frame count, and one entry is
 * built by hand with its own sprite ids. get reads a look directly. debris, flecks, trail, decal
 * and settle first map a flavour to its companion's name and then read that name's look, so both
 * steps must succeed for a non-null result.
 */
package me.welbevik.unbound.client.weather;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.ModCommon;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** The look of every Unbound weather particle — sprites, size, lifetime, anima-
 *  tion, opacity and motion. */
public final class WeatherLooks {
    /** One particle's look. */
    public record Look(List<Identifier> sprites, float size, int lifetime,
            int frameTicks, float alpha, boolean glow, float fall, float sway, float drift) {}

    /**
     * Keyed by flavour name and filled during class initialisation by add and one direct put; a
     * second put under the same name would replace the earlier look.
     */
    private static final Map<String, Look> LOOKS = new HashMap<>();

    /** Companion effects a flavour spawns alongside it, by flavour name. */
    private static final Map<String, String> DEBRIS = Map.of(
            "impact_spark", "impact_dust",
            "rock_pop", "rock_chip");
    /**
     * As with DEBRIS, each value must itself be a key of LOOKS, or the matching accessor returns
     * null even for a listed flavour; impact_fleck is added in the static block and rock_ember in
     * innerPlanets.
     */
    private static final Map<String, String> FLECKS = Map.of(
            "impact_spark", "impact_fleck",
            "rock_pop", "rock_ember");
    /**
     * Only impact_spark has a trail, and micro_trail is the look drawn for it.
     */
    private static final Map<String, String> TRAILS = Map.of("impact_spark", "micro_trail");
    /** Flavours that leave a decal, and which one. */
    private static final Map<String, String> DECALS = Map.of("rock_pop", "rock_crack");
    /** Streaks that leave a settling particle behind — the glitter. */
    private static final Map<String, String> SETTLES = Map.of("glitter_streak", "glitter");

    static {
        // Arguments follow add's order: frames, size, lifetime, ticksPerFrame, alpha, glowing,
        // fall, sway, drift. For mist that means three sprites, weather/mist_0 to weather/mist_2,
        // size 1.7, lifetime 140 and zero frame ticks.
        add("mist",         3, 1.7f, 140, 0,  0.60f, false,  0f,     0f,    0.30f);
        add("lunar_dust",   3, 0.12f, 130,  0,  0.90f, true,   -0.007f, 0f,   0f);
        add("lunar_glint",  4, 0.15f, 26,  5,  1.0f, true,   -0.004f, 0f,   0f);
        // impact_spark is a key of DEBRIS, FLECKS and TRAILS, so its companions impact_dust,
        // impact_fleck and micro_trail must also be registered; they are added a few lines below.
        add("impact_spark", 4, 0.62f, 7,  2,  1.0f, true,    0f,     0f,    0f);
        add("impact_fleck", 3, 0.09f, 12,  0,  1.0f, true,    0f,     0f,    0f);
        add("micro_trail",  2, 1.5f, 4,  0,  1.0f, true,    0f,     0f,    0f);
        add("impact_dust",  3, 0.09f, 22,  0,  0.95f, false,  0f,     0f,    0f);
        add("sodium_spark", 3, 0.10f, 90,  0,  0.90f, true,   0f,     0f,    0.20f);

        add("virga",        2, 1.0f, 24,  0,  1.0f, false,  0.42f,  0f,    0.30f);
        add("sulfur_streak",2, 1.1f, 18,  0,  1.0f, false,  0f,     0f,    1.0f);
        add("co2_snow",     3, 0.15f, 150, 0,  0.90f, true,   0.07f,  0.02f, 0.60f);
        add("mushball",     3, 0.22f, 60,  0,  1.0f, false,  0.45f,  0f,    0.30f);
        add("hex_streak",   2, 1.2f, 18,  0,  1.0f, false,  0f,     0f,    1.0f);
        add("ammonia_flake",3, 0.17f, 150, 0,  0.95f, true,   0.06f,  0.03f, 0.60f);
        add("methane_glint",4, 0.10f, 72,  3,  0.95f, true,   0f,     0f,    0.15f);
        add("wind_streak",  2, 1.4f, 14,  0,  1.0f, false,  0f,     0f,    1.0f);
        add("methane_flake",3, 0.17f, 140, 0,  0.95f, true,   0.08f,  0.03f, 0.80f);
        add("prism_spark",  5, 0.13f, 100, 0,  1.0f, true,   0.05f,  0.02f, 0.20f);
        add("wax_drop",     2, 0.13f, 50,  0,  0.95f, false,  0.30f,  0f,    0.10f);
        add("acid_mist",    3, 1.5f, 140, 0,  0.55f, false,  0f,     0f,    0.30f);
        add("floater",      4, 0.9f, 170, 0,  0.50f, false,  0f,     0f,    0f);

        add("ember",        4, 0.12f, 90,  4,  1.0f, true,   0.07f,  0.025f, 0.30f);
        add("ash_flake",    3, 0.15f, 150, 0,  0.95f, false,  0.05f,  0.035f, 0.40f);
        add("spore",        4, 0.12f, 150, 0,  0.95f, true,   0.03f,  0.03f, 0.30f);
        add("tear",         2, 0.13f, 50,  0,  0.90f, false,  0.32f,  0f,    0.10f);
        add("gold_splash",  4, 0.48f, 8,  2,  1.0f, true,   0f,     0f,    0f);
        add("quench_steam", 3, 1.6f, 110, 0,  0.55f, false,  0f,     0f,    0.30f);
        add("scale_flake",  3, 0.07f, 80,  4,  1.0f, true,   0.02f,  0.02f, 0.30f);
        add("gold_mote",    4, 0.10f, 90,  3,  1.0f, true,   0f,     0f,    0.20f);
        add("heat_streak",  2, 1.2f, 16,  0,  0.85f, false,  0f,     0f,    1.0f);
        add("soul_wisp",    2, 1.2f, 18,  0,  0.95f, true,   0f,     0f,    1.0f);
        add("soul_mote",    3, 0.07f, 110, 0,  0.90f, true,   0f,     0f,    0.10f);
        add("warm_mist",    3, 1.6f, 130, 0,  0.45f, true,   0f,     0f,    0.20f);
        add("warm_spark",   3, 0.10f, 100, 4,  0.95f, true,   0f,     0f,    0.20f);
        add("bone_mote",    3, 0.12f, 130, 0,  0.90f, false,  0f,     0.03f, 0.40f);
        add("spore_cloud",  3, 1.4f, 120, 0,  0.50f, false,  0f,     0f,    0.20f);
        add("hypha_strand", 3, 0.50f, 150, 0,  0.80f, true,   0f,     0f,    0.10f);
        add("air_bubble",   3, 0.13f, 90,  0,  0.80f, true,   0f,     0f,    0.10f);
        add("thread_glint", 4, 0.11f, 80,  3,  1.0f, true,   0f,     0f,    0.10f);
        add("great_tear",   2, 0.12f, 45,  0,  0.95f, true,   0.42f,  0f,    0.10f);
        add("tear_glint",   4, 0.06f, 70,  3,  0.95f, true,   0f,     0f,    0.10f);
        add("glass_bead",   3, 0.16f, 10,  4,  1.0f, true,   0f,     0f,    0f);
        add("tear_mist",    3, 1.5f, 140, 0,  0.50f, false,  0f,     0f,    0.25f);
        add("whirl_puff",   3, 0.75f, 60,  0,  0.80f, false,  0f,     0f,    0f);
        // whirl_dust bypasses add, so its three sprite ids are dust_0 to dust_2, without the
        // weather/ prefix or a name-based id, and its frameTicks of 0 is set here directly.
        LOOKS.put("whirl_dust", new Look(List.of(
                ModCommon.id("dust_0"), ModCommon.id("dust_1"), ModCommon.id("dust_2")),
                0.13f, 45, 0, 0.80f, false, 0f, 0f, 0f));
        // The helpers run after the block's own entries. No companion lookup runs during
        // initialisation, so it does not matter whether rock_chip, rock_crack or glitter are
        // registered before or after the flavours that point to them.
        innerPlanets();
        gasGiants();
        rifts();
    }

    private static void rifts() {
        add("vein_mote",    3, 0.11f, 90,  0,  0.95f, true,   0f, 0f, 0.10f);
        add("resonance_note", 4, 0.20f, 32,  8,  0.90f, true, 0f, 0f, 0f);
        add("bloom_glint",  4, 0.08f, 60,  3,  1f,    true,  0f, 0f, 0f);
        // glitter_streak is the only key of SETTLES, and its settled look, glitter, is registered
        // on the next line.
        add("glitter_streak", 2, 0.85f, 16,  0,  1f,    true,  0f, 0f, 1.0f);
        add("glitter",      4, 0.09f, 80,  3,  1f,    true,  0f, 0f, 0.60f);
        add("pillar_glint", 3, 0.42f, 70,  0,  0.85f, true,  0f, 0f, 0f);
        add("hive_mote",    3, 0.07f, 120, 0,  0.90f, true,  0f, 0f, 0.10f);
        add("chorus_pollen", 4, 0.12f, 120, 0, 0.95f, true,  0f, 0f, 0.20f);
        add("amber_mote",   3, 0.11f, 100, 0,  0.95f, true,  0f, 0f, 0.10f);
        add("storm_spark",  4, 0.22f, 20,  2,  1f,    true,  0f, 0f, 0.10f);
        add("breath_wisp",  3, 1.4f, 140, 0,  0.50f, false, 0f, 0f, 0.20f);
        add("elmo_flame",   4, 0.30f, 16,  2,  0.95f, true,  0f, 0f, 0f);
        add("rising_vapour", 3, 3.2f, 120, 0,  0.50f, false, 0f, 0f, 0.10f);
        add("lift_streak",  2, 1.3f, 20,  0,  0.80f, false, 0f, 0f, 0f);
        add("phosphene",    4, 0.50f, 150, 0,  0.70f, true,  0f, 0f, 0f);
        add("cataract_wisp", 3, 1.6f, 150, 0,  0.55f, false, 0f, 0f, 0.20f);
        add("saccade_streak", 2, 1.2f, 16, 0,  1f,    true,  0f, 0f, 1.0f);
    }

    private static void innerPlanets() {
        add("quake_dust",  3, 0.30f, 40,  0, 0.75f, false, 0f, 0f, 0.10f);
        add("earth_glint", 3, 0.10f, 80,  0, 0.80f, true,  0f, 0f, 0.10f);
        add("sulfide_glint", 4, 0.07f, 70, 3, 0.95f, true, 0f, 0f, 0.10f);
        add("plasma_mote", 4, 0.07f, 60,  3, 0.95f, true,  0f, 0f, 0.20f);
        add("flare_mote",  4, 0.07f, 80,  4, 1.0f, true,   0f, 0f, 0.20f);
        // rock_pop links to three companions, debris rock_chip, fleck rock_ember and decal
        // rock_crack, and all three are added just below in this method.
        add("rock_pop",    4, 0.55f, 7,  2, 1.0f, true,    0f, 0f, 0f);
        add("rock_ember",  3, 0.09f, 14,  0, 1.0f, true,   0f, 0f, 0f);
        add("rock_crack",  3, 0.85f, 64,  0, 1.0f, true,   0f, 0f, 0f);
        add("rock_chip",   3, 0.08f, 22,  0, 0.95f, false, 0f, 0f, 0f);
        add("acid_rain",   2, 0.30f, 30,  0, 0.85f, false, 0.60f, 0f, 0.30f);
        add("volcanic_ash", 3, 0.09f, 140, 0, 0.95f, false, 0.06f, 0.030f, 0.40f);
        add("metal_flake", 3, 0.08f, 150, 4, 1.0f, false,  0.05f, 0.030f, 0.40f);
        add("bismuth_flake", 3, 0.07f, 150, 0, 1.0f, false, 0.05f, 0.030f, 0.40f);
        add("frost_glint", 4, 0.09f, 60,  3, 0.95f, true,  0f, 0f, 0f);
        add("ray_hit",     3, 0.13f, 10,  0, 1.0f, true,   0f, 0f, 0f);
    }

    private static void gasGiants() {
        add("sulfide_mist", 3, 3.0f, 140, 0, 0.90f, false, 0f, 0f, 0.30f);
        add("storm_scud",   3, 3.6f, 150, 0, 0.80f, false, 0f, 0f, 0.40f);
        add("methane_wisp", 3, 3.4f, 160, 0, 0.55f, true,  0f, 0f, 0.30f);
        add("helium_drop",  3, 0.19f, 40,  0, 1.0f, true,  0.62f, 0f, 0.25f);
        add("diamond_dust", 4, 0.10f, 80,  3, 1.0f, true,  0f, 0f, 0.15f);
        add("diamond_fall", 4, 0.15f, 46,  3, 1.0f, true,  0.34f, 0f, 0.20f);
        add("eye_wall",     3, 2.8f, 80,  0, 0.92f, false, 0f, 0f, 0f);
        add("eye_streak",   2, 1.2f, 34,  0, 1.0f, true,  0f, 0f, 0f);
    }

    private WeatherLooks() {}

    /**
     * The frames count sets how many sprite ids are made. For frames 4 and the name lunar_glint,
     * the ids are weather/lunar_glint_0 to weather/lunar_glint_3, and a count of zero gives an
     * empty sprite list. ticksPerFrame and glowing are stored as the record's frameTicks and glow.
     */
    private static void add(String name, int frames, float size, int lifetime,
            int ticksPerFrame, float alpha, boolean glowing,
            float fall, float sway, float drift) {
        List<Identifier> sprites = new ArrayList<>();
        for (int i = 0; i < frames; i++) {
            sprites.add(ModCommon.id("weather/" + name + "_" + i));
        }
        // List.copyOf yields an unmodifiable list, so a registered Look's sprite list cannot be
        // changed.
        LOOKS.put(name, new Look(List.copyOf(sprites), size, lifetime,
                ticksPerFrame, alpha, glowing, fall, sway, drift));
    }

    /** @return the look of one named particle, or null when it has none. */
    @Nullable
    public static Look get(String name) {
        // A name that was never registered returns null rather than throwing.
        return LOOKS.get(name);
    }

    /** @return the flavour's debris particle, or null when it throws none. */
    @Nullable
    public static Look debris(String name) {
        // Resolves in two lookups, flavour to companion name and then companion name to look. For
        // impact_spark this returns the impact_dust look, and for any flavour absent from DEBRIS
        // it returns null without reading LOOKS.
        String child = DEBRIS.get(name);
        return child == null ? null : LOOKS.get(child);
    }

    /** @return the flavour's fleck particle, or null when it has none. */
    @Nullable
    public static Look flecks(String name) {
        // Same two-step resolution against FLECKS; rock_pop resolves to the rock_ember look.
        String child = FLECKS.get(name);
        return child == null ? null : LOOKS.get(child);
    }

    /** @return the flavour's trail particle, or null when it trails nothing. */
    @Nullable
    public static Look trail(String name) {
        // Any flavour other than impact_spark yields null here.
        String child = TRAILS.get(name);
        return child == null ? null : LOOKS.get(child);
    }

    /** @return the flavour's decal particle, or null when it leaves none. */
    @Nullable
    public static Look decal(String name) {
        // rock_pop resolves to rock_crack, which is registered like any other look with its own
        // three sprites.
        String child = DECALS.get(name);
        return child == null ? null : LOOKS.get(child);
    }

    /** @return what a flavour's streaks settle into, or null when they vanish. */
    @Nullable
    public static Look settle(String name) {
        // glitter_streak resolves to the glitter look, and every other name yields null.
        String child = SETTLES.get(name);
        return child == null ? null : LOOKS.get(child);
    }

    /** Every registered look, by name. */
    public static Map<String, Look> all() {
        // Returns the backing map itself rather than a copy, so iteration sees every look added
        // during initialisation, including companion-only looks such as rock_crack and
        // micro_trail.
        return LOOKS;
    }
}
