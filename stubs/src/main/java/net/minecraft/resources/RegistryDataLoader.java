// Stand-in for Minecraft's net.minecraft.resources.RegistryDataLoader: fills the data-driven registries from the data packs.
package net.minecraft.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

public final class RegistryDataLoader {
    /** A registry the data packs fill, with the codec of its entries. */
    public record RegistryData<T>(ResourceKey<? extends Registry<T>> key, Codec<T> elementCodec) {
    }

    /** In the order their entries name each other: pools before structures, structures before their sets. */
    public static final List<RegistryData<?>> WORLDGEN_REGISTRIES = List.of(
            new RegistryData<>(Registries.DAMAGE_TYPE, DamageType.DIRECT_CODEC),
            new RegistryData<>(Registries.DIMENSION_TYPE, DimensionType.DIRECT_CODEC),
            new RegistryData<>(Registries.BIOME, Biome.DIRECT_CODEC),
            new RegistryData<>(Registries.TEMPLATE_POOL, StructureTemplatePool.DIRECT_CODEC),
            new RegistryData<>(Registries.STRUCTURE, Structure.DIRECT_CODEC),
            new RegistryData<>(Registries.STRUCTURE_SET, StructureSet.DIRECT_CODEC));

    /** Reads every registry's files, data/<namespace>/<registry path>/<id>.json; a file that does not decode stops the load, as it stops the server. */
    public static void load(ResourceManager resources, RegistryAccess registries) {
        for (RegistryData<?> data : WORLDGEN_REGISTRIES) load(resources, registries, data);
    }

    private static <T> void load(ResourceManager resources, RegistryAccess registries, RegistryData<T> data) {
        Registry<T> registry = registries.lookupOrThrow(data.key());
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, registries);
        for (Map.Entry<Identifier, T> entry : read(resources, data.key().identifier().getPath(), ops, data.elementCodec()).entrySet()) {
            registry.add(ResourceKey.create(data.key(), entry.getKey()), entry.getValue());
        }
    }

    /** Every file under data/<namespace>/<directory>/ decoded, by its id (namespace, path without folder and extension). */
    public static <T> Map<Identifier, T> read(ResourceManager resources, String directory, RegistryOps<JsonElement> ops, Codec<T> codec) {
        Map<Identifier, T> read = new LinkedHashMap<>();
        decode(resources, directory, ops, codec).forEach((id, result) -> read.put(id, result.getOrThrow()));
        return read;
    }

    /** Every file under data/<namespace>/<directory>/ as it decodes, or the error it gives, by its id. */
    public static <T> Map<Identifier, DataResult<T>> decode(ResourceManager resources, String directory, RegistryOps<JsonElement> ops, Codec<T> codec) {
        Map<Identifier, DataResult<T>> read = new LinkedHashMap<>();
        for (Map.Entry<Identifier, Resource> file : resources.listResources(directory, id -> id.getPath().endsWith(".json")).entrySet()) {
            String path = file.getKey().getPath();
            Identifier id = Identifier.fromNamespaceAndPath(file.getKey().getNamespace(),
                    path.substring(directory.length() + 1, path.length() - ".json".length()));
            try (Reader reader = file.getValue().openAsReader()) {
                JsonElement json = JsonParser.parseReader(reader);
                read.put(id, codec.parse(ops, json).mapError(message -> directory + " " + id + ": " + message));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return read;
    }
}
