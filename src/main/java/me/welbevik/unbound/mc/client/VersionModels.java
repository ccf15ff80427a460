/*
 * Backports client rendering data by reading JSON files bundled under assets/unbound/backport and
 * writing their entries into vanilla lookup tables. Each table is located by reflection rather
 * than by field name: it is the first static Map field holding a known vanilla key (water, glass
 * or minecraft:lefthanded). Block and fluid entries go in with putIfAbsent, so layers already set
 * are kept, while item property functions overwrite. Each step logs or returns when its file or
 * table is missing, leaving default rendering.
 */
package me.welbevik.unbound.mc.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.mc.item.Stacks;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.item.ClampedItemPropertyFunction;
import net.minecraft.client.renderer.item.CompassItemPropertyFunction;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.renderer.item.ItemPropertyFunction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class VersionModels {
    private VersionModels() {
    }

    /**
     * The three steps read separate files and return rather than throw when a file or table is
     * missing, so one absent resource does not stop the others.
     */
    public static void init() {
        itemProperties();
        blockLayers();
        fluidLayers();
    }

    // Marks mod liquids translucent. Prefers the per-fluid setter with a fallback to the
    // fluid render table; if neither is found it warns and keeps the liquid solid.
    public static void fluidLayers() {
        JsonObject layers = read("fluid_layers.json");
        // If the file is missing or has no translucent list, nothing is changed and no warning is
        // logged.
        if (layers == null || !layers.has("translucent")) {
            return;
        }
        Method render = null;
        try {
            // getMethod finds only public methods. The setter is later invoked with a null
            // receiver, as for a static method.
            render = ItemBlockRenderTypes.class.getMethod("setRenderLayer", Fluid.class, RenderType.class);
        } catch (NoSuchMethodException ignored) {
            // no per-fluid setter, use the table below
        }
        // The reflective table search runs only when the setter is absent. Exactly one of render
        // and table is then non-null in the loop.
        Map<Fluid, RenderType> table = render == null ? fluidTable() : null;
        if (render == null && table == null) {
            ModCommon.LOGGER.warn("Liquid layers: no fluid table in ItemBlockRenderTypes, mod liquids stay opaque");
            return;
        }
        for (Iterator<JsonElement> iterator = layers.getAsJsonArray("translucent").iterator(); iterator.hasNext();) {
            JsonElement element = iterator.next();
            String base = element.getAsString();
            // Each listed name covers the still and the flowing fluid. For example, "oil" looks up
            // both oil and flowing_oil in the mod namespace.
            for (String path : new String[] {base, "flowing_" + base}) {
                Fluid fluid = BuiltInRegistries.FLUID.getOptional(ModCommon.id(path)).orElse(null);
                // Names with no registered fluid are skipped without a warning.
                if (fluid == null) {
                    continue;
                }
                if (table != null) {
                    table.putIfAbsent(fluid, RenderType.translucent());
                } else {
                    try {
                        render.invoke(null, fluid, RenderType.translucent());
                    } catch (ReflectiveOperationException e) {
                        ModCommon.LOGGER.error("Liquid layer of {}", path, e);
                    }
                }
            }
        }
    }

    // The fluid render table inside ItemBlockRenderTypes, found by shape: a static Map
    // whose keys include water.
    @SuppressWarnings("unchecked")
    private static Map<Fluid, RenderType> fluidTable() {
        for (Field field : ItemBlockRenderTypes.class.getDeclaredFields()) {
            // Only static Map fields can be the shared table, so instance fields and other types
            // are passed over.
            if (!Modifier.isStatic(field.getModifiers()) || !Map.class.isAssignableFrom(field.getType())) {
                continue;
            }
            try {
                // The table field may be private, so access must be forced before reading it.
                field.setAccessible(true);
                Map<?, ?> map = (Map<?, ?>) field.get(null);
                // Water is used as a sentinel key. The first static map that contains it is taken
                // as the fluid table.
                if (map != null && map.containsKey(Fluids.WATER)) {
                    return (Map<Fluid, RenderType>) map;
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                // A field that cannot be read is logged and the search moves on to the next field.
                ModCommon.LOGGER.warn("Fluid table: cannot read {}", field.getName(), e);
            }
        }
        return null;
    }

    private static void blockLayers() {
        JsonObject layers = read("render_layers.json");
        // The table is looked up before the file is checked, so its warning appears even when
        // render_layers.json is absent.
        Map<Block, RenderType> table = layerTable();
        if (layers == null || table == null) {
            return;
        }
        for (String layer : layers.keySet()) {
            // Only the key "translucent" maps to the translucent layer. Any other key, such as
            // "cutout_mipped", falls back to cutout.
            RenderType type = layer.equals("translucent") ? RenderType.translucent() : RenderType.cutout();
            for (Iterator<JsonElement> iterator = layers.getAsJsonArray(layer).iterator(); iterator.hasNext();) {
                JsonElement element = iterator.next();
                // Entries are full ids, so the namespace can differ from the mod's. Unregistered
                // ids are skipped.
                BuiltInRegistries.BLOCK.getOptional(ResourceLocation.parse(element.getAsString()))
                        .ifPresent(block -> table.putIfAbsent(block, type));
            }
        }
    }

    // The block render layer table inside ItemBlockRenderTypes, found by shape: a static
    // Map whose keys include glass.
    @SuppressWarnings("unchecked")
    private static Map<Block, RenderType> layerTable() {
        for (Field field : ItemBlockRenderTypes.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || !Map.class.isAssignableFrom(field.getType())) {
                continue;
            }
            try {
                field.setAccessible(true);
                Map<?, ?> map = (Map<?, ?>) field.get(null);
                if (map != null && map.containsKey(Blocks.GLASS)) {
                    return (Map<Block, RenderType>) map;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // not the table
            }
        }
        ModCommon.LOGGER.warn("Block render layers: no block table in ItemBlockRenderTypes, see-through blocks render solid");
        return null;
    }

    private static JsonObject read(String file) {
        // The path is resolved on the classpath through the class loader, so it must not start
        // with a slash.
        String path = "assets/unbound/backport/" + file;
        try (InputStream in = VersionModels.class.getClassLoader().getResourceAsStream(path)) {
            // A missing resource yields null. Parse errors and a top-level value that is not an
            // object are caught below and also yield null.
            return in == null ? null
                    : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            ModCommon.LOGGER.error("Cannot read {}", path, e);
            return null;
        }
    }

    // Registers the item model properties listed in item_properties.json into the
    // generic property table of ItemProperties.
    private static void itemProperties() {
        // The table is checked before the file, so without it the JSON is never read.
        Map<ResourceLocation, ItemPropertyFunction> generic = genericTable();
        if (generic == null) {
            ModCommon.LOGGER.warn("Item model properties: no generic table in ItemProperties, item overrides stay at their base model");
            return;
        }
        JsonObject backport = read("item_properties.json");
        if (backport == null) {
            return;
        }
        for (Iterator<JsonElement> iterator = backport.getAsJsonArray("properties").iterator(); iterator.hasNext();) {
            JsonElement element = iterator.next();
            // The id's path selects the kind. For example, "unbound:has/minecraft/custom_name" has
            // the path "has/minecraft/custom_name", which is handled by the has/ branch.
            ResourceLocation key = ResourceLocation.parse(element.getAsString());
            ItemPropertyFunction function = function(key.getPath());
            if (function == null) {
                ModCommon.LOGGER.warn("Item model property {}: unknown kind", key);
                continue;
            }
            // put replaces any function already under this key, unlike the putIfAbsent used for
            // render layers.
            generic.put(key, function);
        }
    }

    // Builds a property function from its kind: has/<namespace>/<path>, state/<name>
    // or lodestone_angle; null for anything else.
    static ItemPropertyFunction function(String kind) {
        if (kind.startsWith("has/")) {
            // Splitting with limit 2 keeps later slashes in the path. For example,
            // "minecraft/custom_name" becomes namespace minecraft and path custom_name.
            String[] component = kind.substring("has/".length()).split("/", 2);
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(component[0], component[1]);
            // Returns 1 when the stack has the component and 0 otherwise, which clamped model
            // overrides can compare against.
            return (ClampedItemPropertyFunction) (stack, level, entity, seed) -> Stacks.hasComponent(stack, id) ? 1.0f : 0.0f;
        }
        if (kind.startsWith("state/")) {
            String name = kind.substring("state/".length());
            return (ClampedItemPropertyFunction) (stack, level, entity, seed) -> {
                // A missing property value reads as 0.
                String value = Stacks.blockStateValue(stack, name);
                if (value == null) {
                    return 0.0f;
                }
                // Booleans map to 1 and 0. Numeric text parses as-is, so "3" gives 3.0, and any
                // other text falls back to 0.
                if (value.equals("true") || value.equals("false")) {
                    return value.equals("true") ? 1.0f : 0.0f;
                }
                try {
                    return Float.parseFloat(value);
                } catch (NumberFormatException e) {
                    return 0.0f;
                }
            };
        }
        if (kind.equals("lodestone_angle")) {
            // The compass angle points at the position Stacks.lodestone returns for the stack.
            return new CompassItemPropertyFunction((level, stack, entity) -> Stacks.lodestone(stack));
        }
        return null;
    }

    // The vanilla generic-property table inside ItemProperties, found by shape: a
    // static Map whose keys include minecraft:lefthanded.
    @SuppressWarnings("unchecked")
    private static Map<ResourceLocation, ItemPropertyFunction> genericTable() {
        // minecraft:lefthanded is used as the sentinel key marking the generic property table.
        ResourceLocation sentinel = ResourceLocation.withDefaultNamespace("lefthanded");
        for (Field field : ItemProperties.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || !Map.class.isAssignableFrom(field.getType())) {
                continue;
            }
            try {
                field.setAccessible(true);
                Map<?, ?> map = (Map<?, ?>) field.get(null);
                if (map != null && map.containsKey(sentinel)) {
                    return (Map<ResourceLocation, ItemPropertyFunction>) map;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // not the table
            }
        }
        // Returning null makes itemProperties log its warning and register nothing.
        return null;
    }
}
