/*
 * Registers a villager type for each people listed in the mod's `villages.json` resource, and for
 * each `Job` a POI type and a villager profession. `PEOPLES` is loaded once when the class
 * initializes, before the static block that registers from it. `bind()` must run after the POI
 * registry holds each job's POI. It then links job site block states to those POIs and fills the
 * game's biome-to-villager-type map. `peopleOf` reads the same loaded map to answer biome lookups.
 */
package me.welbevik.unbound.registry;

import com.google.common.collect.ImmutableSet;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.mixin.PoiTypesAccessor;
import me.welbevik.unbound.mixin.VillagerTypeAccessor;
import me.welbevik.unbound.village.Job;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Villager types, professions and POI types of the mod's settlements.
 */
public final class ModVillagers {
    public static final Registrar<PoiType> POI_TYPES = new Registrar<>(Registries.POINT_OF_INTEREST_TYPE);
    public static final Registrar<VillagerProfession> PROFESSIONS = new Registrar<>(Registries.VILLAGER_PROFESSION);
    public static final Registrar<VillagerType> TYPES = new Registrar<>(Registries.VILLAGER_TYPE);

    /**
     * Declared above the static block so it is initialized first, because static initializers run
     * in textual order.
     */
    private static final Map<String, List<String>> PEOPLES = peoples();

    static {
        // Each people becomes a villager type; each job gets a POI type and a profession with five trade levels.
        PEOPLES.keySet().forEach(nation -> TYPES.register(nation, key -> new VillagerType()));
        for (Job job : Job.values()) {
            // The POI matches every block state of the job's site block, and allows one claiming
            // villager within a range of 1.
            POI_TYPES.register(job.id(), key -> new PoiType(states(job), 1, 1));
            PROFESSIONS.register(job.id(), key -> {
                // Trade lists are keyed by villager level, holding one entry from
                // `job.trades(level)` for each of levels 1 through 5.
                Int2ObjectMap trades = new Int2ObjectOpenHashMap();
                for (int level = 1; level <= 5; level++) {
                    trades.put(level, job.trades(level));
                }
                // Both the held and acquirable job-site predicates match holders of this one POI
                // key. The two empty sets mean no requested items and no secondary POI blocks.
                var poi = job.poi();
                return new VillagerProfession(Component.translatable("entity.unbound.villager." + job.id()),
                        holder -> holder.is(poi), holder -> holder.is(poi), ImmutableSet.of(),
                        ImmutableSet.of(), job.sound(), trades);
            });
        }
    }

    private ModVillagers() {
    }

    /**
     * Reads the peoples and their biomes from `villages.json`; an unreadable file is logged and leaves the map
     * empty.
     */
    private static Map<String, List<String>> peoples() {
        // Insertion order follows the JSON file, which fixes the order `peopleOf` scans and the
        // order in which `bind` writes biomes.
        Map<String, List<String>> peoples = new LinkedHashMap<>();
        String path = "assets/unbound/villages.json";
        try (InputStream stream = ModVillagers.class.getClassLoader().getResourceAsStream(path)) {
            // A missing resource gives a null stream, so the map stays empty without any log
            // entry.
            if (stream != null) {
                JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                // Each value under `peoples` must be an object with a `biomes` array of strings. A
                // wrong shape throws mid-loop, and the peoples already put before the failing one
                // stay in the map.
                for (var entry : root.getAsJsonObject("peoples").entrySet()) {
                    List<String> biomes = new ArrayList<>();
                    for (JsonElement biome : entry.getValue().getAsJsonObject().getAsJsonArray("biomes")) {
                        biomes.add(biome.getAsString());
                    }
                    peoples.put(entry.getKey(), List.copyOf(biomes));
                }
            }
        } catch (Exception exception) {
            ModCommon.LOGGER.error("Cannot read the peoples of the settlements", exception);
        }
        return Collections.unmodifiableMap(peoples);
    }

    /**
     * The villager type of the first people listing the given biome, or null if none does.
     */
    public static @Nullable ResourceKey<VillagerType> peopleOf(String biome) {
        // Linear scan in file order, comparing the biome string exactly as written in the JSON.
        for (var people : PEOPLES.entrySet()) {
            if (people.getValue().contains(biome)) {
                // The key is built from the people's name in the same way `bind` builds it.
                return ResourceKey.create(Registries.VILLAGER_TYPE, ModCommon.id(people.getKey()));
            }
        }
        return null;
    }

    private static Set<BlockState> states(Job job) {
        // Takes every possible state of the site block, so each combination of its properties
        // counts as a job site.
        return ImmutableSet.copyOf(job.site().getStateDefinition().getPossibleStates());
    }

    /**
     * Binds the job site states not yet mapped to their POI type and maps every people's biomes to its villager
     * type.
     */
    public static void bind() {
        for (Job job : Job.values()) {
            // Throws if the job's POI key is not registered yet, which is why this must run after
            // registration.
            Holder.Reference<PoiType> poi = BuiltInRegistries.POINT_OF_INTEREST_TYPE.getOrThrow(job.poi());
            // Copied into a mutable set because the set from `states` is immutable and `removeIf`
            // needs to change it.
            Set<BlockState> unclaimed = new HashSet<>(states(job));
            // Drops states that already resolve to this same POI. States mapped to another POI, or
            // to none, stay in the set. If every state already maps here, the set ends empty and
            // no call is made.
            unclaimed.removeIf(state -> PoiTypes.forState(state).filter(poi::equals).isPresent());
            if (!unclaimed.isEmpty()) {
                PoiTypesAccessor.unbound$registerBlockStates(poi, unclaimed);
            }
        }
        // `put` replaces any earlier entry for the same biome key, so when a biome is listed twice
        // in this map, the later people in file order wins.
        PEOPLES.forEach((nation, biomes) -> {
            ResourceKey<VillagerType> type = ResourceKey.create(Registries.VILLAGER_TYPE, ModCommon.id(nation));
            for (String biome : biomes) {
                VillagerTypeAccessor.unbound$byBiome().put(ResourceKey.create(Registries.BIOME, ModCommon.id(biome)),
                        type);
            }
        });
    }

    public static boolean ours(ResourceKey<VillagerProfession> profession) {
        // True only for ids in the `unbound` namespace, so a `minecraft:farmer` key gives false.
        return profession.identifier().getNamespace().equals("unbound");
    }

    public static List<Job> jobs() {
        // Returns a new immutable list in enum declaration order on each call.
        return List.of(Job.values());
    }
}
