/*
 * Reads the guide's recipe table from a JSON resource into a map keyed by result item, which
 * callers then query with of. load returns an empty table with a warning when the resource is
 * absent. Any parse or lookup error stops reading, is logged, and keeps the entries already
 * stored.
 */
package me.welbevik.unbound.client.gui;

import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.welbevik.unbound.ModCommon;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * Рецепты справочника из ресурса {@code guide/recipes.json}. Ключ записи — id результата, {@code type} — вид
 * рецепта, {@code count} — число результатов, {@code grid} — клетки рецепта. Пустая строка в {@code grid} — пустая
 * клетка, префикс {@code ~} ставит у клетки флаг {@code any}.
 */
public final class GuideRecipes {
    private GuideRecipes() {
    }

    public enum Kind {
        SHAPED, SHAPELESS, SMELTING
    }

    public record Part(Item item, boolean any) {
        /**
         * Air marks an empty cell; isEmpty compares against air, so a cell whose item is air also
         * counts as empty.
         */
        public static final Part EMPTY = new Part(Items.AIR, false);

        public boolean isEmpty() {
            return item == Items.AIR;
        }
    }

    public record Recipe(Item result, Kind kind, int count, List<Part> grid) {
    }

    /**
     * Holds one recipe per result item; a later entry with the same item replaces the earlier one.
     */
    private final Map<Item, Recipe> recipes = new HashMap<>();

    /**
     * Returns null when the item has no recipe.
     */
    public @Nullable Recipe of(Item item) {
        return recipes.get(item);
    }

    public static GuideRecipes load() {
        var out = new GuideRecipes();
        var id = ModCommon.id("guide/recipes.json");
        var resource = Minecraft.getInstance().getResourceManager().getResource(id);
        if (resource.isEmpty()) {
            ModCommon.LOGGER.warn("Missing {}", id);
            return out;
        }
        try (var reader = resource.get().openAsReader()) {
            for (var entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                var obj = entry.getValue().getAsJsonObject();
                var grid = new ArrayList<Part>();
                for (var cell : obj.getAsJsonArray("grid")) {
                    var key = cell.getAsString();
                    boolean any = key.startsWith("~");
                    // A leading "~" is stripped before lookup, so "~minecraft:oak_planks" gives
                    // oak planks with any set, and "" gives EMPTY.
                    grid.add(key.isEmpty() ? Part.EMPTY : new Part(item(any ? key.substring(1) : key), any));
                }
                var result = item(entry.getKey());
                // The type is upper-cased with Locale.ROOT, so "shaped" maps to SHAPED on any
                // system locale; an unknown name throws and is handled by the catch below.
                var kind = Kind.valueOf(obj.get("type").getAsString().toUpperCase(Locale.ROOT));
                // List.copyOf stores the grid as an unmodifiable list.
                out.recipes.put(result, new Recipe(result, kind, obj.get("count").getAsInt(), List.copyOf(grid)));
            }
        } catch (Exception ex) {
            ModCommon.LOGGER.error("Cannot read {}", id, ex);
        }
        return out;
    }

    private static Item item(String id) {
        // Identifier.parse throws on a malformed id, which ends loading through the catch in load.
        return BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
    }
}
