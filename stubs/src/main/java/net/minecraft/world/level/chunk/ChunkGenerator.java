// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGenerator: makes chunks from a biome source; the flat kind lays its layers.
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import org.jspecify.annotations.Nullable;

public class ChunkGenerator {
    private static final Codec<Holder<Biome>> FLAT_SETTINGS = RegistryFileCodec.create(Registries.BIOME).fieldOf("biome").codec();
    /** One flat layer as a data pack writes it: a block, so many blocks high. */
    private static final Codec<List<BlockState>> LAYER = RecordCodecBuilder.create(instance -> instance.group(
            BuiltInRegistries.BLOCK.byNameCodec().fieldOf("block").forGetter(layer -> layer.getFirst().getBlock()),
            Codec.intRange(0, 4064).fieldOf("height").forGetter(List::size)
    ).apply(instance, (block, height) -> Collections.nCopies(height, block.defaultBlockState())));
    /** The flat kind's layers, read as one block state a height from the floor up. */
    private static final Codec<List<BlockState>> FLAT_LAYERS = LAYER.listOf().optionalFieldOf("layers", List.of()).codec()
            .xmap(layers -> layers.stream().flatMap(List::stream).toList(), layers -> layers.stream().map(List::of).toList());

    /** A generator as a data pack writes it; the stand-in reads the flat kind's biome and layers. */
    public static final Codec<ChunkGenerator> CODEC = RecordCodecBuilder.<ChunkGenerator>create(instance -> instance.group(
            Codec.STRING.validate(type -> type.equals("minecraft:flat") ? DataResult.success(type)
                    : DataResult.error(() -> "Unread generator type " + type))
                    .fieldOf("type").forGetter(generator -> "minecraft:flat"),
            FLAT_SETTINGS.fieldOf("settings").forGetter(generator -> generator.biomeSource.possibleBiomes().iterator().next()),
            FLAT_LAYERS.fieldOf("settings").forGetter(ChunkGenerator::layers)
    ).apply(instance, (type, biome, layers) -> new ChunkGenerator(new BiomeSource(List.of(biome)), layers)));

    protected final BiomeSource biomeSource;
    private final List<BlockState> layers;

    public ChunkGenerator(BiomeSource biomeSource) {
        this(biomeSource, List.of());
    }

    /** A flat generator laying these blocks from the world's floor up, one a height. */
    public ChunkGenerator(BiomeSource biomeSource, List<BlockState> layers) {
        this.biomeSource = biomeSource;
        this.layers = layers;
    }

    /** The flat layers, one block state a height from the world's floor up (none: a void world); a level holds them. */
    public List<BlockState> layers() {
        return layers;
    }

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    /** The first height above the flat layers (the floor without them). */
    public int getFirstOccupiedHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        return level.getMinY() + layers.size();
    }

    /** The column the generator lays: its flat layers from the floor up. */
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState randomState) {
        return new NoiseColumn(level.getMinY(), layers.toArray(BlockState[]::new));
    }

    /**
     * The nearest start of these structures, searched ring by ring of chunks out to the radius; no structure is
     * generated, so only the starts the level was given are found. Its position is its start chunk's corner.
     */
    public @Nullable Pair<BlockPos, Holder<Structure>> findNearestMapStructure(ServerLevel level, HolderSet<Structure> structures,
            BlockPos origin, int radius, boolean skipKnown) {
        ChunkPos center = ChunkPos.containing(origin);
        for (int ring = 0; ring <= radius; ring++) {
            Pair<BlockPos, Holder<Structure>> nearest = null;
            for (int x = center.x() - ring; x <= center.x() + ring; x++) {
                for (int z = center.z() - ring; z <= center.z() + ring; z++) {
                    if (Math.max(Math.abs(x - center.x()), Math.abs(z - center.z())) != ring) continue;
                    for (Holder<Structure> structure : structures) {
                        for (StructureStart start : level.structureManager().startsForStructure(x, z, s -> s == structure.value())) {
                            BlockPos at = start.getChunkPos().getWorldPosition();
                            if (start.getChunkPos().x() == x && start.getChunkPos().z() == z
                                    && (nearest == null || at.distSqr(origin) < nearest.getFirst().distSqr(origin))) {
                                nearest = Pair.of(at, structure);
                            }
                        }
                    }
                }
            }
            if (nearest != null) return nearest;
        }
        return null;
    }
}
