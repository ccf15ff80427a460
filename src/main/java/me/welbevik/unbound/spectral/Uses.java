package me.welbevik.unbound.spectral;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;

import org.jspecify.annotations.Nullable;

/**
 * What spectral knowledge grants, as data, read from the "uses" section of the spectral catalogue: stardust,
 * rewards, weaknesses, bonuses, ore blocks, world lists and scanner settings.
 */
public final class Uses {
    public static final String COMPLETE = "spectrum/complete";

    /**
     * An item reward and its count.
     */
    public record Reward(Identifier item, int count) {}

    /**
     * Stardust by key.
     */
    private static final Map<String, Integer> STARDUST = new HashMap<>();

    /**
     * Rewards by key.
     */
    private static final Map<String, List<Reward>> REWARDS = new HashMap<>();

    /**
     * The entity paths weak to each source.
     */
    private static final Map<String, List<String>> WEAK = new LinkedHashMap<>();

    /**
     * Each weak entity path back to the source it is weak to.
     */
    private static final Map<String, String> WEAK_OF = new HashMap<>();

    /**
     * Bonus values by category ("boss", "creature").
     */
    private static final Map<String, Float> BONUS = new HashMap<>();

    /**
     * The ore blocks a scan can trace, mapped to the source each one belongs to.
     */
    private static final Map<Identifier, String> ORES = new LinkedHashMap<>();

    /**
     * String lists from the "worlds" table, by key.
     */
    private static final Map<String, List<String>> WORLDS = new HashMap<>();

    /**
     * Scanner settings: "radius" and "marks".
     */
    private static final Map<String, Integer> SCANNER = new HashMap<>();

    static {
        // Same file as Spectra, read separately. Without a "uses" section every query answers its
        // default.
        String path = "assets/unbound/spectral.json";
        try (InputStream in = Uses.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) {
                JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                if (root.has("uses")) {
                    read(root.getAsJsonObject("uses"));
                }
            }
        } catch (Exception e) {
            ModCommon.LOGGER.error("Cannot read what spectral knowledge gives", e);
        }
    }

    private Uses() {}

    /**
     * Once "uses" exists, each table read here must be present. A missing one throws and leaves
     * the tables read before it filled.
     */
    private static void read(JsonObject uses) {
        uses.getAsJsonObject("stardust").entrySet().forEach(e -> STARDUST.put(e.getKey(), e.getValue().getAsInt()));
        uses.getAsJsonObject("scanner").entrySet().forEach(e -> SCANNER.put(e.getKey(), e.getValue().getAsInt()));
        uses.getAsJsonObject("bonus").entrySet().forEach(e -> BONUS.put(e.getKey(), e.getValue().getAsFloat()));

        for (var entry : uses.getAsJsonObject("rewards").entrySet()) {
            List<Reward> out = new ArrayList<>();
            for (JsonElement el : entry.getValue().getAsJsonArray()) {
                JsonObject reward = el.getAsJsonObject();
                out.add(new Reward(
                        Identifier.parse(reward.get("item").getAsString()),
                        reward.get("count").getAsInt()));
            }
            REWARDS.put(entry.getKey(), List.copyOf(out));
        }

        for (var entry : uses.getAsJsonObject("weak").entrySet()) {
            List<String> ids = strings(entry.getValue().getAsJsonArray());
            // Keyed by source id; the list is immutable.
            WEAK.put(entry.getKey(), ids);
            // A path listed under several sources keeps the last one read.
            ids.forEach(id -> WEAK_OF.put(id, entry.getKey()));
        }

        for (var entry : uses.getAsJsonObject("ores").entrySet()) {
            // The key is a block id and the value a source id; neither is checked here.
            ORES.put(
                    Identifier.parse(entry.getKey()),
                    entry.getValue().getAsString());
        }
        for (var entry : uses.getAsJsonObject("worlds").entrySet()) {
            WORLDS.put(entry.getKey(), strings(entry.getValue().getAsJsonArray()));
        }
    }

    private static List<String> strings(JsonArray array) {
        List<String> out = new ArrayList<>();
        array.forEach(e -> out.add(e.getAsString()));
        return List.copyOf(out);
    }

    // Queries.
    public static int stardust(String path) {
        // 0 for an unknown key.
        return STARDUST.getOrDefault(path, 0);
    }

    public static List<Reward> rewards(String field) {
        return REWARDS.getOrDefault(field, List.of());
    }

    /**
     * The source an unbound entity is weak to, or null.
     */
    public static Spectra.@Nullable Source weakness(EntityType<?> type) {
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        // Entities in other namespaces never have a weakness.
        if (!id.getNamespace().equals("unbound")) {
            return null;
        }
        String field = WEAK_OF.get(id.getPath());
        // A path whose source is not in Spectra also answers null.
        return field == null ? null : Spectra.source(field);
    }

    public static List<String> weak(String field) {
        return WEAK.getOrDefault(field, List.of());
    }

    /**
     * The bonus for bosses or for other creatures; 0 when none is set.
     */
    public static float bonus(boolean boss) {
        // Only the keys "boss" and "creature" are read.
        return BONUS.getOrDefault(boss ? "boss" : "creature", 0f);
    }

    /**
     * The ore blocks per reference id, built on first use.
     */
    private static @Nullable Map<String, Set<Block>> blocks;

    /**
     * The blocks that trace a reference's lines, gathered once from the catalogue's own ore list.
     */
    public static Set<Block> blocks(String ref) {
        // Needs the block registry and Spectra loaded. A block id or source that does not resolve
        // at that moment is left out for good.
        Map<String, Set<Block>> built = blocks;
        if (built == null) {
            built = new HashMap<>();
            for (var entry : ORES.entrySet()) {
                Spectra.Source field = Spectra.source(entry.getValue());
                Block block =
                        BuiltInRegistries.BLOCK.getOptional(entry.getKey()).orElse(null);
                if (field == null || block == null) {
                    continue;
                }
                // A source can trace several references; file the block under each.
                for (String line : field.refs()) {
                    built.computeIfAbsent(line, k -> new HashSet<>()).add(block);
                }
            }
            blocks = built;
        }
        // An unknown ref gets an empty set, which OreScan treats as nothing to find.
        return built.getOrDefault(ref, Set.of());
    }

    /**
     * The source an ore block belongs to, or null.
     */
    public static Spectra.@Nullable Source ore(Block block) {
        // Looks the block up by its registry id.
        String field = ORES.get(BuiltInRegistries.BLOCK.getKey(block));
        return field == null ? null : Spectra.source(field);
    }

    /**
     * Whether any catalogued ore traces this reference.
     */
    public static boolean scannable(String ref) {
        // Walks the whole ore table on each call.
        for (String field : ORES.values()) {
            Spectra.Source source = Spectra.source(field);
            if (source != null && source.refs().contains(ref)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The list under this key in the "worlds" table, or null.
     */
    public static @Nullable List<String> world(String field) {
        return WORLDS.get(field);
    }

    public static int scanner(String key) {
        // 0 for a missing key; OreScan reads "radius" and "marks" through here.
        return SCANNER.getOrDefault(key, 0);
    }

}
