/*
 * Loads the ship catalog once, in the static initializer, from ships.json on the classpath and
 * serves it through static lookups. Each form entry yields a ShipForm plus optional side entries
 * (eye point, moving lights, gun points, trophy) keyed by the form id. Classes, module tiers,
 * roads, goods, nodes and the atmosphere and repair limits come from their own top-level sections.
 * Any exception while reading is logged and stops parsing there, keeping whatever was already
 * collected. The public collections are unmodifiable views built after parsing, so every reader
 * sees the same fixed catalog.
 */
package me.welbevik.unbound.space;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.space.combat.RaiderKind;

import org.jspecify.annotations.Nullable;

/**
 * the ship catalog from assets/unbound/ships.json: forms, classes, modules, roads, nodes and goods.
 */
public final class ShipCatalog {
    /**
     * Forms in JSON order; form(String) scans this list, so lookup cost grows with the number of
     * forms.
     */
    public static final List<ShipForm> FORMS;
    public static final List<ShipClass> CLASSES;
    /**
     * Keyed by item id, with one entry per tier of every module kind, in JSON order.
     */
    public static final Map<String, Module> MODULES;
    /** kind order from the JSON */
    public static final List<String> MODULE_KINDS;
    /**
     * Keyed by the road's key in the roads object, keeping the JSON order.
     */
    public static final Map<String, Road> ROADS;
    public static final List<String> NODES;
    public static final List<String> GOODS;

    /** form id -> moving light entries by index, from the form's moving_lights */
    private static final Map<String, Map<Integer, String>> MOVING_LIGHTS = new HashMap<>();
    /**
     * Form id to gun mount points from the form's guns array; guns() returns an empty list for
     * forms without one.
     */
    private static final Map<String, java.util.List<net.minecraft.world.phys.Vec3>> GUNS = new HashMap<>();
    /** form id -> the trophy class it stands for and its scrap costs */
    private static final Map<String, Trophy> TROPHIES = new HashMap<>();

    /**
     * cls is the form's trophy string as written; scrap is empty when the form has no scrap array.
     */
    public record Trophy(String cls, List<ShipForm.Cost> scrap) {
    }

    /** form id -> [x, y] eye point, from the form's eye */
    private static final Map<String, double[]> EYES = new HashMap<>();

    static {
        // Parsing fills these local collections, so the final fields can each be assigned exactly
        // once after the try, whether or not the read succeeded.
        final List<ShipForm> forms = new ArrayList<>();
        final List<ShipClass> classes = new ArrayList<>();
        final Map<String, Module> modules = new LinkedHashMap<>();
        final List<String> kinds = new ArrayList<>();
        final Map<String, Road> roads = new LinkedHashMap<>();
        final List<String> nodes = new ArrayList<>();
        final List<String> goods = new ArrayList<>();
        // defaults, overridden by the JSON limits
        float boost = 45F, cruise = 30F, repair = 0.25F;
        final var file = "assets/unbound/ships.json";
        // The stream is closed by try-with-resources; a missing resource gives null, and the throw
        // below is caught and logged like any parse error.
        try (final var stream = ShipCatalog.class.getClassLoader().getResourceAsStream(file)) {
            if (stream == null) throw new IllegalStateException("no " + file);
            final var root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // Unlike the other sections, forms is read without a has check.
            for (final JsonElement element : root.getAsJsonArray("forms")) {
                final var object = element.getAsJsonObject();
                forms.add(form(object));
                // Only the first two numbers of eye are kept, as [x, y].
                if (object.has("eye")) {
                    final var eye = object.getAsJsonArray("eye");
                    EYES.put(object.get("id").getAsString(),
                            new double[]{eye.get(0).getAsDouble(), eye.get(1).getAsDouble()});
                }
                if (object.has("moving_lights")) {
                    // A TreeMap keeps the lights sorted by numeric index; a key that is not an
                    // integer throws and ends the whole load.
                    final Map<Integer, String> lights = new TreeMap<>();
                    for (final var entry : object.getAsJsonObject("moving_lights").entrySet())
                        lights.put(Integer.parseInt(entry.getKey()), entry.getValue().getAsString());
                    MOVING_LIGHTS.put(object.get("id").getAsString(), java.util.Collections.unmodifiableMap(lights));
                }
                if (object.has("guns"))
                    GUNS.put(object.get("id").getAsString(), points(object, "guns"));
                // A trophy entry needs the trophy key; scrap is optional and holds [item, count]
                // pairs.
                if (object.has("trophy")) {
                    final List<ShipForm.Cost> scrap = new ArrayList<>();
                    if (object.has("scrap"))
                        for (final JsonElement cost : object.getAsJsonArray("scrap")) {
                            final var pair = cost.getAsJsonArray();
                            scrap.add(new ShipForm.Cost(pair.get(0).getAsString(), pair.get(1).getAsInt()));
                        }
                    TROPHIES.put(object.get("id").getAsString(),
                            new Trophy(object.get("trophy").getAsString(), List.copyOf(scrap)));
                }
            }
            if (root.has("classes"))
                for (final JsonElement element : root.getAsJsonArray("classes")) {
                    final var object = element.getAsJsonObject();
                    // Every class field is required except colour, which falls back to 0xFF9CA4B8.
                    classes.add(new ShipClass(object.get("id").getAsString(), object.get("speed").getAsFloat(),
                            object.get("turn").getAsFloat(), object.get("hull").getAsFloat(),
                            object.get("hold").getAsFloat(), object.get("jump").getAsFloat(),
                            object.get("scanner").getAsFloat(), object.get("slots").getAsInt(),
                            colour(object, "colour", 0xFF9CA4B8)));
                }
            if (root.has("modules"))
                for (final JsonElement element : root.getAsJsonArray("modules")) {
                    final var object = element.getAsJsonObject();
                    // A module's id is its kind name, and kinds records them in JSON order.
                    final var kind = object.get("id").getAsString();
                    kinds.add(kind);
                    final var stacks = object.has("stacks") && object.get("stacks").getAsBoolean();
                    // Tier indexes count from 0 within each kind in array order, so three tiers
                    // get 0, 1 and 2.
                    var tier = 0;
                    for (final JsonElement row : object.getAsJsonArray("tiers")) {
                        final var tierObject = row.getAsJsonObject();
                        final Map<String, Float> values = new HashMap<>();
                        for (final var entry : tierObject.entrySet())
                            if (!entry.getKey().equals("item")) values.put(entry.getKey(), entry.getValue().getAsFloat());
                        final var item = tierObject.get("item").getAsString();
                        // Keyed by item id, so a later tier with the same item replaces the
                        // earlier one in the map.
                        modules.put(item, new Module(item, kind, tier++, Map.copyOf(values), stacks));
                    }
                }
            if (root.has("roads"))
                for (final var entry : root.getAsJsonObject("roads").entrySet())
                    roads.put(entry.getKey(), road(entry.getKey(), entry.getValue().getAsJsonObject()));
            if (root.has("goods"))
                for (final JsonElement element : root.getAsJsonArray("goods"))
                    goods.add(element.getAsString());
            if (root.has("nodes"))
                for (final JsonElement element : root.getAsJsonArray("nodes"))
                    nodes.add(element.getAsString());
            // Once limits is present, all three keys are required; without it the defaults 45, 30
            // and 0.25 stay.
            if (root.has("limits")) {
                final var limits = root.getAsJsonObject("limits");
                boost = limits.get("atmosphere_boost").getAsFloat();
                cruise = limits.get("atmosphere_cruise").getAsFloat();
                repair = limits.get("wreck_repair").getAsFloat();
            }
        } catch (final Exception exception) {
            ModCommon.LOGGER.error("Cannot read the ship forms", exception);
        }
        if (classes.isEmpty())
            classes.add(new ShipClass("c", 1, 1, 1, 1, 1, 1, 0, 0xFF9CA4B8));
        // Unmodifiable views over the locals; nothing else keeps a reference to the locals
        // afterwards.
        FORMS = java.util.Collections.unmodifiableList(forms);
        CLASSES = java.util.Collections.unmodifiableList(classes);
        MODULES = java.util.Collections.unmodifiableMap(modules);
        MODULE_KINDS = java.util.Collections.unmodifiableList(kinds);
        ROADS = java.util.Collections.unmodifiableMap(roads);
        NODES = java.util.Collections.unmodifiableList(nodes);
        GOODS = java.util.Collections.unmodifiableList(goods);
        // The limits are assigned after the try, so they hold either the JSON values or the
        // defaults.
        ATMOSPHERE_BOOST = boost;
        ATMOSPHERE_CRUISE = cruise;
        WRECK_REPAIR = repair;
    }

    /** the hull class in the spec sheet */
    public record ShipClass(String id, float speed, float turn, float hull, float hold, float jump,
                            float scanner, int slots, int colour) {
        /**
         * Uses the ROOT locale so the upper-casing does not change with the system language.
         */
        public String letter() {
            return id.toUpperCase(java.util.Locale.ROOT);
        }
    }

    /** one module tier: its item, kind, tier index and values */
    public record Module(String item, String kind, int tier, Map<String, Float> values, boolean stacks) {
        /**
         * Returns the fallback when the tier has no entry for the key.
         */
        public float value(final String key, final float fallback) {
            final var found = values.get(key);
            return found == null ? fallback : found;
        }
    }

    /** one road: fuel, supply, master, hearts, repair and processor prices, and its upgrade tree */
    public record Road(String id, String fuel, String supply, String master, String first, String theme,
                       List<String> hearts, Map<String, Integer> repair, Map<String, Integer> processor,
                       Map<String, List<ShipForm.Cost>> upgrades) {
    }

    private ShipCatalog() {
    }

    /**
     * Keyed by form id; returns the stored array itself, so callers see shared data.
     */
    public static double @Nullable [] eye(final String itemId) {
        return EYES.get(itemId);
    }

    /** moving light entries of a form by index; empty when the form has none */
    public static Map<Integer, String> movingLights(final String formId) {
        // Forms without moving_lights get an immutable empty map.
        return MOVING_LIGHTS.getOrDefault(formId, Map.of());
    }

    /**
     * Keyed by form id, as filled from each form's guns array.
     */
    public static java.util.List<net.minecraft.world.phys.Vec3> guns(final String itemId) {
        return GUNS.getOrDefault(itemId, java.util.List.of());
    }

    public static @org.jspecify.annotations.Nullable Trophy trophy(final String itemId) {
        return TROPHIES.get(itemId);
    }

    /** the trophy form for a raider kind */
    public static @org.jspecify.annotations.Nullable ShipForm trophyForm(final RaiderKind kind) {
        // Builds the id trophy_<cls>_<road>; a raider with cls "b" and road "x" looks up
        // trophy_b_x, and null comes back when no such form exists.
        return form("trophy_" + kind.cls() + "_" + kind.road());
    }

    /**
     * A linear scan where the first match wins, so of two forms sharing an id only the earlier is
     * found.
     */
    public static @Nullable ShipForm form(final String id) {
        for (final ShipForm form : FORMS)
            if (form.id().equals(id)) return form;
        return null;
    }

    /** an unknown id falls back to the first form */
    public static ShipForm formOr(final String id) {
        final var found = form(id);
        if (found != null) return found;
        // Only reachable when loading failed or the file had no forms.
        if (FORMS.isEmpty())
            throw new IllegalStateException("no ship forms: ships.json is missing");
        return FORMS.getFirst();
    }

    public static ShipClass shipClass(final int cls) {
        // Clamps the index into range: -3 gives class 0, and an index past the end gives the last
        // class.
        return CLASSES.get(Math.max(0, Math.min(CLASSES.size() - 1, cls)));
    }

    public static @Nullable Module module(final String item) {
        return MODULES.get(item);
    }

    public static @Nullable Road road(final String id) {
        return ROADS.get(id);
    }

    /**
     * id, road, role, item, width, height, seat, camera, seats, both flight models, hull, tank,
     * hold, jump, scanner and slots are required. weapons, fuel, lights, beam, abilities, build
     * and accent have defaults.
     */
    private static ShipForm form(final JsonObject object) {
        final var seat = object.getAsJsonArray("seat");
        final List<ShipForm.Cost> nodes = new ArrayList<>();
        if (object.has("nodes"))
            for (final JsonElement element : object.getAsJsonArray("nodes")) {
                final var pair = element.getAsJsonArray();
                nodes.add(new ShipForm.Cost(pair.get(0).getAsString(), pair.get(1).getAsInt()));
            }
        // The LinkedHashSet drops duplicate abilities; Set.copyOf then makes the set immutable.
        final java.util.LinkedHashSet<String> abilities = new java.util.LinkedHashSet<>();
        if (object.has("abilities"))
            for (final JsonElement element : object.getAsJsonArray("abilities"))
                abilities.add(element.getAsString());
        // Without a beam entry, the beam point defaults to (0, 8, -24) in model space.
        final var beam = object.has("beam") ? point(object.getAsJsonArray("beam"))
                : new net.minecraft.world.phys.Vec3(0, 8, -24);
        // The trailing Extras values (shipClass 0, jumpCost 1, boostCost 1, beamRange 0, beamPower
        // 0, beamRate 0, processor 0) are fixed here and not read from the JSON.
        final var extras = new ShipForm.Extras(
                object.has("weapons") ? object.get("weapons").getAsInt() : 0,
                object.has("fuel") ? object.get("fuel").getAsString() : "helium",
                points(object, "lights"), beam,
                java.util.Set.copyOf(abilities),
                object.has("build") ? object.get("build").getAsInt() : 60,
                colour(object, "accent", 0xFFF0C868), List.copyOf(nodes),
                0, 1, 1, 0, 0, 0, 0);
        // The engine colour has its alpha masked off, so "#6CE4FF" becomes 0x6CE4FF.
        return new ShipForm(
                object.get("id").getAsString(), object.get("road").getAsString(),
                object.get("role").getAsString(), object.get("item").getAsString(),
                object.get("width").getAsFloat(), object.get("height").getAsFloat(),
                seat.get(0).getAsFloat(), seat.get(1).getAsFloat(), object.get("camera").getAsFloat(),
                object.get("seats").getAsInt(),
                flight(object.getAsJsonObject("atmosphere")), flight(object.getAsJsonObject("space")),
                object.get("hull").getAsInt(), object.get("tank").getAsInt(), object.get("hold").getAsInt(),
                object.get("jump").getAsInt(), object.get("scanner").getAsInt(), object.get("slots").getAsInt(),
                colour(object, "engine", 0xFF6CE4FF) & 0xFFFFFF, points(object, "nozzles"),
                extras);
    }

    /**
     * hearts, repair, processor, upgrades, fuel, supply, master and theme are required; first
     * falls back to master.
     */
    private static Road road(final String id, final JsonObject object) {
        final List<String> hearts = new ArrayList<>();
        for (final JsonElement element : object.getAsJsonArray("hearts"))
            hearts.add(element.getAsString());
        final Map<String, Integer> repair = new LinkedHashMap<>();
        for (final var entry : object.getAsJsonObject("repair").entrySet())
            repair.put(entry.getKey(), entry.getValue().getAsInt());
        final Map<String, Integer> processor = new LinkedHashMap<>();
        for (final var entry : object.getAsJsonObject("processor").entrySet())
            processor.put(entry.getKey(), entry.getValue().getAsInt());
        // Each upgrade key maps to its list of [item, count] pairs, keeping the JSON order.
        final Map<String, List<ShipForm.Cost>> upgrades = new LinkedHashMap<>();
        for (final var entry : object.getAsJsonObject("upgrades").entrySet()) {
            final List<ShipForm.Cost> costs = new ArrayList<>();
            for (final JsonElement element : entry.getValue().getAsJsonArray()) {
                final var cost = element.getAsJsonArray();
                costs.add(new ShipForm.Cost(cost.get(0).getAsString(), cost.get(1).getAsInt()));
            }
            upgrades.put(entry.getKey(), List.copyOf(costs));
        }
        return new Road(id, object.get("fuel").getAsString(), object.get("supply").getAsString(),
                object.get("master").getAsString(),
                object.has("first") ? object.get("first").getAsString() : object.get("master").getAsString(),
                object.get("theme").getAsString(), List.copyOf(hearts), java.util.Collections.unmodifiableMap(repair),
                java.util.Collections.unmodifiableMap(processor), java.util.Collections.unmodifiableMap(upgrades));
    }

    /**
     * Drops the first character of the string, reads the rest as hex and forces full alpha, so
     * "#9CA4B8" becomes 0xFF9CA4B8.
     */
    private static int colour(final JsonObject object, final String field, final int fallback) {
        if (!object.has(field)) return fallback;
        return 0xFF000000 | Integer.parseInt(object.get(field).getAsString().substring(1), 16);
    }

    /**
     * Reads the first three numbers as x, y, z.
     */
    private static net.minecraft.world.phys.Vec3 point(final JsonArray array) {
        return new net.minecraft.world.phys.Vec3(array.get(0).getAsDouble(),
                array.get(1).getAsDouble(), array.get(2).getAsDouble());
    }

    /**
     * An absent field gives an empty list; the result is always an immutable copy.
     */
    private static java.util.List<net.minecraft.world.phys.Vec3> points(final JsonObject object,
                                                                        final String field) {
        final java.util.List<net.minecraft.world.phys.Vec3> points = new java.util.ArrayList<>();
        if (object.has(field))
            for (final var valve : object.getAsJsonArray(field))
                points.add(point(valve.getAsJsonArray()));
        return java.util.List.copyOf(points);
    }

    /**
     * All six flight keys are required; a missing one fails the whole load.
     */
    private static ShipForm.Flight flight(final JsonObject object) {
        return new ShipForm.Flight(object.get("cruise").getAsFloat(), object.get("boost").getAsFloat(),
                object.get("accel").getAsFloat(), object.get("turn").getAsFloat(),
                object.get("lift").getAsFloat(), object.get("strafe").getAsFloat());
    }

    /** atmosphere speed caps, from the JSON limits */
    public static final float ATMOSPHERE_BOOST;
    /**
     * Defaults to 30 when the JSON has no limits.
     */
    public static final float ATMOSPHERE_CRUISE;
    /** wreck repair pace, from the JSON limits */
    public static final float WRECK_REPAIR;
}
