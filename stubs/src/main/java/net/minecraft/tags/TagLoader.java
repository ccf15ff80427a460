// Stand-in for Minecraft's net.minecraft.tags.TagLoader: binds every registry's tags from the data packs.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class TagLoader {
    /**
     * Reads data/<namespace>/tags/<registry path>/<tag>.json for each registry; the files of every pack naming one tag
     * add up, in pack order, and a file with "replace": true drops what the packs before it gave.
     */
    public static void loadTags(ResourceManager resources, RegistryAccess registries) {
        registries.registries().forEach(registry -> load(resources, registry));
    }

    private static <T> void load(ResourceManager resources, Registry<T> registry) {
        String directory = "tags/" + registry.key().identifier().getPath();
        Map<Identifier, List<Holder<T>>> tags = new LinkedHashMap<>();
        for (Map.Entry<Identifier, List<Resource>> file : resources.listResourceStacks(directory, id -> id.getPath().endsWith(".json")).entrySet()) {
            String path = file.getKey().getPath();
            Identifier tag = Identifier.fromNamespaceAndPath(file.getKey().getNamespace(),
                    path.substring(directory.length() + 1, path.length() - ".json".length()));
            List<Holder<T>> holders = tags.computeIfAbsent(tag, id -> new ArrayList<>());
            for (Resource pack : file.getValue()) {
                JsonObject json;
                try (Reader reader = pack.openAsReader()) {
                    json = JsonParser.parseReader(reader).getAsJsonObject();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                if (json.has("replace") && json.get("replace").getAsBoolean()) holders.clear();
                for (JsonElement value : json.getAsJsonArray("values")) {
                    // The stand-in's registries hold only the vanilla entries the mod names, so an entry it
                    // does not hold is left out of the tag rather than failing it.
                    registry.get(ResourceKey.create(registry.key(), Identifier.parse(value.getAsString()))).ifPresent(holders::add);
                }
            }
        }
        tags.forEach((id, holders) -> registry.bindTag(TagKey.create(registry.key(), id), holders));
    }
}
