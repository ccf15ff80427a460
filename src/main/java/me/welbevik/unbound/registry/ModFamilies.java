/*
 * Loads block families from a bundled JSON resource. Each family names a base block id plus ids
 * for derived cubes, slabs, stairs and walls. registerBlocks registers each derived block with a
 * full copy of the base block's properties. The base is looked up by id in ModBlocks.BLOCKS only
 * when the derived block is created. registerItems then adds an item for each derived id, reading
 * the local BLOCKS map that registerBlocks fills.
 */
package me.welbevik.unbound.registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.decor.FamilyStairBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.WallBlock;

/**
 * Семейства блоков из families.json: кубы, плиты, ступени и стены на основе базового блока.
 */
public record ModFamilies(
        String base, List<String> cubes, List<String> slabs,
        Map<String, String> stairs, List<String> walls) {

    /**
     * Built at class initialization. A missing resource or malformed family is logged and leaves
     * only the families parsed before it.
     */
    public static final List<ModFamilies> ALL = load();

    private static List<ModFamilies> load() {
        List<ModFamilies> out = new ArrayList<>();

        String path = "assets/unbound/families.json";
        try (InputStream in = ModFamilies.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) throw new IllegalStateException("no " + path);
            JsonArray arr = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("families");
            for (JsonElement el : arr) {
                JsonObject o = el.getAsJsonObject();
                Map<String, String> stairs = new LinkedHashMap<>();
                // The "stairs" object maps each stair id to the id of the block whose default
                // state shapes that stair. LinkedHashMap keeps the JSON order.
                o.getAsJsonObject("stairs").entrySet()
                        .forEach(e -> stairs.put(e.getKey(), e.getValue().getAsString()));
                out.add(new ModFamilies(
                        o.get("base").getAsString(), strings(o, "cubes"), strings(o, "slabs"),
                        stairs, strings(o, "walls")));
            }
        } catch (Exception e) {
            ModCommon.LOGGER.error("Cannot read the block families", e);
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * Throws if the key is missing, because the array is null. The error then ends the whole load
     * through the catch.
     */
    private static List<String> strings(JsonObject o, String key) {
        List<String> list = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray(key)) list.add(e.getAsString());
        return list;
    }

    /**
     * Keyed by derived block id. An id repeated in any family replaces the earlier supplier.
     */
    private static final Map<String, Supplier<Block>> BLOCKS = new LinkedHashMap<>();

    static void registerBlocks() {
        for (ModFamilies fam : ALL) {
            // Базовый блок берётся лениво, в момент создания блока семейства.
            Supplier<Block> base = () -> ModBlocks.BLOCKS.get(fam.base);

            // Every factory calls copy(base), so the base block must be in ModBlocks.BLOCKS when
            // each family block is created.
            for (String id : fam.cubes)
                BLOCKS.put(id, ModBlocks.BLOCKS.register(id, key -> new Block(copy(base).setId(key))));

            for (String id : fam.slabs)
                BLOCKS.put(id, ModBlocks.BLOCKS.register(id, key -> new SlabBlock(copy(base).setId(key))));

            for (Map.Entry<String, String> stair : fam.stairs.entrySet()) {
                // Состояние для формы ступени берётся у блока, указанного в stairs.
                String shapeId = stair.getValue();
                // The stair's shape block comes from shapeId, which may differ from the base. It
                // too is looked up only when the factory runs.
                BLOCKS.put(stair.getKey(),
                        ModBlocks.BLOCKS.register(stair.getKey(), key -> new FamilyStairBlock(
                                ModBlocks.BLOCKS.get(shapeId).defaultBlockState(),
                                copy(base).setId(key))));
            }

            for (String id : fam.walls)
                BLOCKS.put(id, ModBlocks.BLOCKS.register(id, key -> new WallBlock(copy(base).setId(key))));
        }
    }

    /** Полная копия свойств базового блока. */
    private static net.minecraft.world.level.block.state.BlockBehaviour.Properties copy(
            Supplier<Block> base) {
        // Copies every property of the base block. Callers then set the new block's own id on the
        // copy.
        return net.minecraft.world.level.block.state.BlockBehaviour.Properties.ofFullCopy(base.get());
    }

    static void registerItems() {
        for (ModFamilies fam : ALL) {
            // Items are registered cubes first, then slabs, stairs and walls, all in the WORLDS
            // tab with 2 passed as the last argument.
            List<String> all = new ArrayList<>(fam.cubes);
            all.addAll(fam.slabs);
            all.addAll(fam.stairs.keySet());
            all.addAll(fam.walls);
            for (String id : all)
                ModItems.registerBlockItem(id, () -> BLOCKS.get(id).get(), ModTab.WORLDS, 2);
        }
    }
}
