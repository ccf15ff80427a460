/*
 * Loads the uses table once, when the class initializes, from a classpath JSON resource into three
 * read-only collections. It also turns the names in that table into registry lookups. id() settles
 * each name's namespace, item() and block() look names up in the built-in registries, and
 * pumpable() scans the pump rows for a block.
 */
package me.welbevik.unbound.registry;

import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.ModCommon;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * Block uses read from {@code assets/unbound/uses.json}: pump conversions,
 * fuel values and the listed item names.
 */
public final class ModUses {

    public static final List<Pump> PUMP;

    public static final Map<String, Integer> FUELS;

    public static final List<String> ITEMS;

    static {
        List<Pump> use = new ArrayList<>();
        // The linked map keeps the fuels in file order.
        Map<String, Integer> fuel = new LinkedHashMap<>();
        List<String> items = new ArrayList<>();
        String path = "assets/unbound/uses.json";
        // Any failure is only logged, whether it is the missing-resource exception thrown just
        // below, a malformed file or a missing key. Whatever was parsed before it stays, so fuels
        // can end up empty while pump rows are present.
        try (var in = ModUses.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) throw new IllegalStateException("no " + path);
            var root = JsonParser
                    .parseReader(new InputStreamReader(in,
                            StandardCharsets.UTF_8))
                    .getAsJsonObject();
            for (var row : root.getAsJsonArray("pump")) {
                var o = row.getAsJsonObject();
                use.add(new Pump(o.get("source").getAsString(),
                        o.get("left").getAsString(), o.get("output").getAsString(),
                        o.get("count").getAsInt()));
            }
            for (var f : root.getAsJsonObject("fuels").entrySet())
                fuel.put(f.getKey(), f.getValue().getAsInt());
            for (var item : root.getAsJsonArray("items"))
                items.add(item.getAsString());
        } catch (Exception e) {
            ModCommon.LOGGER.error("Cannot read the block uses", e);
        }
        // The wrappers are the only references left to the lists, so their contents are fixed from
        // here on.
        PUMP = Collections.unmodifiableList(use);
        FUELS = Collections.unmodifiableMap(fuel);
        ITEMS = Collections.unmodifiableList(items);
    }

    public record Pump(String source, String left, String output, int count) {}

    private ModUses() {}

    /** A name with a namespace is taken as written; a bare one belongs to this mod. */
    public static Identifier id(String name) {
        return name.contains(":") ? Identifier.parse(name) : ModCommon.id(name);
    }

    public static Item item(String name) {
        return BuiltInRegistries.ITEM.getValue(id(name));
    }

    public static Block block(String name) {
        return BuiltInRegistries.BLOCK.getValue(id(name));
    }

    /** The pump conversion whose source is the given block, or null where there is none. */
    public static Pump pumpable(Block block) {
        // Looks each source up again on every call and compares by identity; if two rows name the
        // same block, the first in file order wins.
        for (Pump pump : PUMP) {
            if (block(pump.source()) == block) {
                return pump;
            }
        }
        return null;
    }
}
