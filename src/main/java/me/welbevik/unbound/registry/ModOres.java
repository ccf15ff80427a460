/*
 * Reads ore definitions from a JSON resource once, at class initialisation, and keeps them in ALL.
 * registerBlocks creates one HostedOreBlock per ore. registerItems creates a block item per ore
 * and material items for ModUses' shared ids and for each ore's raw and product names. The private
 * BLOCKS and ITEMS maps back the public block(id) and item(id) lookups. ITEMS is filled with
 * computeIfAbsent, so a material named several times is registered once.
 */
package me.welbevik.unbound.registry;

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
import me.welbevik.unbound.block.HostedOreBlock;
import me.welbevik.unbound.item.LoreItem;

import net.minecraft.core.component.DataComponents;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.CookingFuel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.storage.loot.providers.number.floats.ContextFloatProviders;
import net.minecraft.world.level.storage.loot.providers.number.floats.ResolvableFloat;
import net.minecraft.world.level.storage.loot.providers.number.ints.ResolvableInt;

/** The ores, read from {@code assets/unbound/ores.json}, each registered as a
    {@link HostedOreBlock} together with its raw and product materials. */
public record ModOres(String id, String world, int light, String tier, int[] xp, String raw, String product,
                      String kind, boolean cloud) {

    /**
     * Filled during class initialisation. If the resource is missing or an entry is malformed, the
     * error is logged, and the list keeps only the ores parsed before the failure, possibly none.
     */
    public static final List<ModOres> ALL = load();

    private static List<ModOres> load() {
        List<ModOres> out = new ArrayList<>();
        final String path = "assets/unbound/ores.json";
        try (InputStream in = ModOres.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) throw new IllegalStateException("no " + path);
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement el : root.getAsJsonArray("ores")) {
                JsonObject ore = el.getAsJsonObject();
                // A JSON null for raw or product becomes a Java null, and registerItems then skips
                // that material. A missing key throws, which ends parsing at this entry.
                out.add(new ModOres(
                        ore.get("id").getAsString(),
                        ore.get("world").getAsString(),
                        ore.get("light").getAsInt(),
                        ore.get("tier").getAsString(),
                        new int[] { ore.getAsJsonArray("xp").get(0).getAsInt(), ore.getAsJsonArray("xp").get(1).getAsInt() },
                        ore.get("raw").isJsonNull() ? null : ore.get("raw").getAsString(),
                        ore.get("product").isJsonNull() ? null : ore.get("product").getAsString(),
                        ore.get("kind").getAsString(),
                        ore.get("cloud").getAsBoolean()));
            }
        } catch (Exception e) {
            ModCommon.LOGGER.error("Cannot read the ore list", e);
        }
        return Collections.unmodifiableList(out);
    }

    private static final Map<String, Supplier<Block>> BLOCKS = new LinkedHashMap<>();
    private static final Map<String, Supplier<Item>> ITEMS = new LinkedHashMap<>();

    static void registerBlocks() {
        for (ModOres ore : ALL) {
            // Diamond-tier ores take 4.5 to mine and the others 3.0, all with blast resistance
            // 3.0. Cloud ores use the ice colour and the amethyst sound.
            var props = BlockBehaviour.Properties.of()
                    .mapColor(ore.cloud ? MapColor.ICE : MapColor.STONE)
                    .strength(ore.tier.equals("diamond") ? 4.5f : 3.0f, 3.0f)
                    .sound(ore.cloud ? SoundType.AMETHYST : SoundType.STONE)
                    .requiresCorrectToolForDrops();
            // Only positive values set a light level, which then stays the same in every state.
            if (ore.light > 0) props.lightLevel(state -> ore.light);

            // The two xp values may come in either order; for example, [7, 3] gives
            // UniformInt.of(3, 7), which needs min no greater than max.
            int min = Math.min(ore.xp[0], ore.xp[1]), max = Math.max(ore.xp[0], ore.xp[1]);
            Supplier<Block> block = ModBlocks.BLOCKS.register(ore.id, key -> new HostedOreBlock(
                    UniformInt.of(min, max),
                    props.setId(key)));
            BLOCKS.put(ore.id, block);
        }
    }

    static void registerItems() {
        // Shared materials first, with their burn time where they are fuel.
        for (String id : ModUses.ITEMS) ITEMS.computeIfAbsent(id, i -> material(i, ModUses.FUELS.getOrDefault(i, 0)));

        // Shared materials were added first, so an ore naming one of them as raw or product reuses
        // that entry, along with its burn time.
        for (ModOres ore : ALL) {
            // The lambda looks up BLOCKS only when the block is needed, so registerBlocks must
            // have run by then.
            ModItems.registerBlockItem(ore.id, () -> BLOCKS.get(ore.id).get(), ModTab.WORLDS, 1);
            if (ore.raw != null) ITEMS.computeIfAbsent(ore.raw, i -> material(i));
            if (ore.product != null) ITEMS.computeIfAbsent(ore.product, i -> material(i));
        }
    }

    private static Supplier<Item> material(String id) {
        return material(id, 0);
    }

    private static Supplier<Item> material(String id, int fuel) {
        Supplier<Item> item = ModItems.ITEMS.register(id, key -> {
            var props = new Item.Properties().setId(key);
            // A positive fuel value makes the item burn for that many ticks at the default cooking
            // speed; a value of 0 leaves it as a non-fuel.
            if (fuel > 0) props.component(DataComponents.COOKING_FUEL, new CookingFuel(
                    new ResolvableInt.Constant(fuel),
                    ResolvableFloat.fromKey(ContextFloatProviders.COOKING_DEFAULT_SPEED_MULTIPLIER)));
            // The lore text key follows the item id; for example, "raw_x" gives
            // "item.unbound.raw_x.lore".
            return new LoreItem(props, "item.unbound." + id + ".lore");
        });
        ModTab.PARTS.add(4, item);
        return item;
    }

    /**
     * An id that was never registered makes get() fail with a NullPointerException.
     */
    public static Block block(String id) {
        return BLOCKS.get(id).get();
    }

    /**
     * Throws a NullPointerException for an id that is in neither the ores nor ModUses.
     */
    public static Item item(String id) {
        return ITEMS.get(id).get();
    }
}
