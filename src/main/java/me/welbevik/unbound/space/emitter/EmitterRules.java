/*
 * Reads the station rules from a bundled JSON resource on first use and caches them for the rest
 * of the run. Every public accessor goes through data(), which parses the world costs, modules,
 * levels and the optional crew table into an immutable Data record plus the shared CREW map. If
 * the resource is absent the defaults stand: 8 slots, no costs or modules, and a single "outpost"
 * tier. Parse errors are logged, and whatever was read before the error is still kept.
 */
package me.welbevik.unbound.space.emitter;

import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.gate.GateRules;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.realm.RealmSpaces;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * The station's rules, read once from {@code assets/unbound/emitter.json}.
 */
public final class EmitterRules {
    /** A pair of an item and how many of it. */
    public record Cost(Item item, int count) {}

    /** One station module: whether it starts built, and the level it needs. */
    public record Module(String id, boolean built, int level) {
        /**
         * The kit name is the module id with a fixed prefix, so id "dock" gives
         * "station_kit_dock".
         */
        public String kit() {
            return "station_kit_" + id;
        }

        public String nameKey() {
            return "station.unbound.module." + id;
        }
    }

    /** One station level, in order. */
    public record Tier(
            String id,
            int modules,
            int crew,
            int routes,
            List<Cost> needs,
            /** Trust required, 0 if unset. */
            int trust,
            /** Peoples required, 0 if unset. */
            int peoples) {
        public String nameKey() {
            return "station.unbound.level." + id;
        }
    }

    /**
     * Built once by data(); modules and tiers are copied into immutable lists before being stored
     * here.
     */
    private record Data(
            int slots,
            Map<String, List<Cost>> costs,
            List<Module> modules,
            List<Tier> tiers) {}

    private EmitterRules() {}

    /**
     * Stays null until the first data() call, then always points at the same instance.
     */
    private static @Nullable Data data;

    public static int slots() {
        return data().slots();
    }

    /** The slots on a body: 2 for a realm reached through a portal, the configured count otherwise. */
    public static int slots(SpaceMap.@Nullable Body body) {
        // The portal check comes first, so a portal realm gets 2 slots whatever the configured
        // count is; a null body gets the configured count.
        return body != null && RealmSpaces.portal(body) != null ? 2 : slots();
    }

    /** The cost listed for a world, or an empty list. */
    public static List<Cost> cost(String id) {
        // A world missing from the file and a world whose listed items all failed to resolve both
        // give an empty list.
        return data().costs().getOrDefault(id, List.of());
    }

    /** Whether this body takes an emitter: it has a world and a listed cost. */
    public static boolean serves(SpaceMap.@Nullable Body body) {
        // An empty cost means the body is not served, so a world whose cost items all failed to
        // resolve takes no emitter.
        return body != null && body.world() != null && !cost(body.id()).isEmpty();
    }

    public static List<Module> modules() {
        return data().modules();
    }

    public static @Nullable Module module(String id) {
        for (Module m : data().modules()) {
            if (m.id().equals(id)) return m;
        }
        return null;
    }

    /** The tier at an index, clamped to the known tiers. */
    public static Tier tier(int index) {
        List<Tier> tiers = data().tiers();
        // Clamps at both ends: with 3 tiers, index -1 gives tier 0 and index 7 gives tier 2. The
        // list is never empty because data() adds a fallback tier.
        return tiers.get(Math.max(0, Math.min(tiers.size() - 1, index)));
    }

    /** The colour of a body's world, or a default when it has none. */
    public static int colour(SpaceMap.@Nullable Body body) {
        if (body == null || body.world() == null) {
            return 0x5CE0E8;
        }
        // The mask keeps only the low 24 RGB bits and drops any alpha, so 0xFF112233 becomes
        // 0x112233.
        return GateRules.colour(body.world()) & 0xFFFFFF;
    }

    /** people → crew job, from the {@code crew} section. */
    private static final Map<String, String> CREW = new LinkedHashMap<>();

    /** The crew job of a people, or null. */
    public static @Nullable String crewJob(String body) {
        // Called only for its side effect: CREW is filled while the file is first parsed, so
        // reading it before that would find it empty.
        data();
        return CREW.get(body);
    }

    public static Set<String> crewPeoples() {
        data();
        // Returns the live key set of CREW, in the order the JSON listed the peoples.
        return CREW.keySet();
    }

    /**
     * Synchronized so that callers racing on first use parse the file only once, and later calls
     * read the cached field under the same lock.
     */
    private static synchronized Data data() {
        if (data != null) {
            return data;
        }
        Map<String, List<Cost>> costs = new LinkedHashMap<>();
        List<Module> modules = new ArrayList<>();
        List<Tier> tiers = new ArrayList<>();
        // Stays 8 only when the resource cannot be found; otherwise the "slots" field is required.
        int slots = 8;
        var path = "assets/unbound/emitter.json";
        try (var in = EmitterRules.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) {
                var root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                slots = root.get("slots").getAsInt();
                for (var e : root.getAsJsonObject("worlds").entrySet()) {
                    List<Cost> needs = new ArrayList<>();
                    for (var c : e.getValue().getAsJsonObject().getAsJsonArray("cost")) {
                        var o = c.getAsJsonObject();
                        var item = BuiltInRegistries.ITEM
                                .getOptional(Identifier.parse(o.get("item").getAsString()))
                                .orElse(Items.AIR);
                        // An unknown item is logged and skipped, while the world keeps its other
                        // cost entries.
                        if (item == Items.AIR) {
                            ModCommon.LOGGER.error(
                                    "Emitter cost of {} names an unknown item {}",
                                    e.getKey(), o.get("item").getAsString());
                            continue;
                        }
                        needs.add(new Cost(item, o.get("count").getAsInt()));
                    }
                    costs.put(e.getKey(), List.copyOf(needs));
                }
                for (var el : root.getAsJsonArray("modules")) {
                    var o = el.getAsJsonObject();
                    modules.add(new Module(
                            o.get("id").getAsString(),
                            o.get("built").getAsBoolean(),
                            o.get("level").getAsInt()));
                }
                for (var el : root.getAsJsonArray("levels")) {
                    var o = el.getAsJsonObject();
                    List<Cost> needs = new ArrayList<>();
                    if (o.has("needs")) {
                        for (var c : o.getAsJsonObject("needs").entrySet()) {
                            var item = BuiltInRegistries.ITEM
                                    .getOptional(Identifier.parse(c.getKey()))
                                    .orElse(Items.AIR);
                            // Unlike world costs, unknown items in a level's needs are dropped
                            // without logging.
                            if (item != Items.AIR) {
                                needs.add(new Cost(item, c.getValue().getAsInt()));
                            }
                        }
                    }
                    tiers.add(new Tier(
                            o.get("id").getAsString(),
                            o.get("modules").getAsInt(),
                            o.get("crew").getAsInt(),
                            o.get("routes").getAsInt(),
                            List.copyOf(needs),
                            o.has("trust") ? o.get("trust").getAsInt() : 0,
                            o.has("peoples") ? o.get("peoples").getAsInt() : 0));
                }
                if (root.has("crew")) {
                    for (var c : root.getAsJsonObject("crew").entrySet()) {
                        CREW.put(c.getKey(), c.getValue().getAsString());
                    }
                }
            }
        } catch (Exception e) {
            // Any missing field or wrong JSON type ends parsing here. Costs, modules, tiers and
            // crew entries read before the error are kept and used.
            ModCommon.LOGGER.error("Emitter rules could not be read from {}", path, e);
        }
        // Guarantees at least one tier so that tier() never indexes an empty list.
        if (tiers.isEmpty()) {
            tiers.add(new Tier("outpost", 3, 0, 0, List.of(), 0, 0));
        }
        // Assigned even after a failed read, so the file is read at most once per run and a broken
        // file is not retried.
        data = new Data(slots, costs, List.copyOf(modules), List.copyOf(tiers));
        return data;
    }
}
