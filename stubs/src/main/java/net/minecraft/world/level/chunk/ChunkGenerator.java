// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGenerator: makes chunks from a biome source; generation does nothing.
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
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
    /** The flat kind's layers, by their heights alone: the stand-in lays no blocks, it answers how high they reach. */
    private static final Codec<Integer> FLAT_HEIGHT = Codec.INT.fieldOf("height").codec().listOf().optionalFieldOf("layers", List.of())
            .codec().xmap(layers -> layers.stream().mapToInt(Integer::intValue).sum(), height -> List.of(height));

    /** A generator as a data pack writes it; the stand-in reads the flat kind's biome and how high its layers reach. */
    public static final Codec<ChunkGenerator> CODEC = RecordCodecBuilder.<ChunkGenerator>create(instance -> instance.group(
            Codec.STRING.validate(type -> type.equals("minecraft:flat") ? DataResult.success(type)
                    : DataResult.error(() -> "Unread generator type " + type))
                    .fieldOf("type").forGetter(generator -> "minecraft:flat"),
            FLAT_SETTINGS.fieldOf("settings").forGetter(generator -> generator.biomeSource.possibleBiomes().iterator().next()),
            FLAT_HEIGHT.fieldOf("settings").forGetter(generator -> generator.surface)
    ).apply(instance, (type, biome, surface) -> new ChunkGenerator(new BiomeSource(List.of(biome)), surface)));

    protected final BiomeSource biomeSource;
    private final int surface;

    public ChunkGenerator(BiomeSource biomeSource) {
        this(biomeSource, 0);
    }

    private ChunkGenerator(BiomeSource biomeSource, int surface) {
        this.biomeSource = biomeSource;
        this.surface = surface;
    }

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    /** The first height above the flat layers (none without them): the stand-in answers it, it lays no terrain. */
    public int getFirstOccupiedHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        return level.getMinY() + surface;
    }

    /** No terrain is generated, so the column is empty. */
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState randomState) {
        return new NoiseColumn(level.getMinY(), new BlockState[0]);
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
