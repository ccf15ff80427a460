// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.Structure: a structure kind that finds where it starts.
package net.minecraft.world.level.levelgen.structure;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.RegistryCodecs;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class Structure {
    /** A structure as a data pack writes it: its "type" names the structure type whose codec reads the rest. */
    public static final Codec<Structure> DIRECT_CODEC = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Structure structure) {
            MapCodec<Structure> codec = (MapCodec<Structure>) structure.type().codec();
            Identifier type = BuiltInRegistries.STRUCTURE_TYPE.getKey(structure.type());
            return codec.encode(structure, ops, new LinkedHashMap<>(Map.of("type", ops.createString(String.valueOf(type)))))
                    .map(ops::createMap);
        }

        @Override
        public <T> DataResult<Structure> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(fields -> Identifier.CODEC.fieldOf("type").decode(ops, fields).flatMap(id -> {
                StructureType<?> type = BuiltInRegistries.STRUCTURE_TYPE.getValue(id);
                if (type == null) return DataResult.error(() -> "Unknown structure type " + id);
                return type.codec().decode(ops, fields).map(structure -> (Structure) structure);
            }));
        }
    };

    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) {
        this.settings = settings;
    }

    protected static <S extends Structure> RecordCodecBuilder<S, StructureSettings> settingsCodec(RecordCodecBuilder.Instance<S> instance) {
        return StructureSettings.CODEC.forGetter(structure -> structure.settings);
    }

    public HolderSet<Biome> biomes() {
        return settings.biomes();
    }

    public Map<MobCategory, StructureSpawnOverride> spawnOverrides() {
        return settings.spawnOverrides();
    }

    public GenerationStep.Decoration step() {
        return settings.step();
    }

    public TerrainAdjustment terrainAdaptation() {
        return settings.terrainAdaptation();
    }

    protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    /** Asks the structure where it would start in the chunk and collects the pieces it lays out there. */
    public StructureStart generate(RegistryAccess registryAccess, ChunkGenerator generator, BiomeSource biomeSource,
            RandomState randomState, StructureTemplateManager templates, long seed, ChunkPos chunkPos, int references,
            LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        random.setLargeFeatureSeed(seed, chunkPos.x(), chunkPos.z());
        GenerationContext context = new GenerationContext(registryAccess, generator, biomeSource, randomState.sampler(),
                biomeSource.createUncachedResolver(randomState), randomState, templates, random, seed, chunkPos,
                heightAccessor, validBiome);
        Optional<GenerationStub> stub = findGenerationPoint(context).filter(context::isValidBiome);
        if (stub.isEmpty()) {
            return StructureStart.INVALID_START;
        }
        PiecesContainer pieces = stub.get().getPiecesBuilder().build();
        return pieces.isEmpty() ? StructureStart.INVALID_START : new StructureStart(this, chunkPos, references, pieces);
    }

    public abstract StructureType<?> type();

    /** Runs after a start's pieces are placed in a chunk. */
    public void afterPlace(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, PiecesContainer pieces) {
    }

    public record StructureSettings(HolderSet<Biome> biomes, Map<MobCategory, StructureSpawnOverride> spawnOverrides,
            GenerationStep.Decoration step, TerrainAdjustment terrainAdaptation) {
        /** Codes the biomes from the biome registry, the step and terrain adaptation by name; spawn overrides stay unread, the stand-in spawns nothing. */
        public static final MapCodec<StructureSettings> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                RegistryCodecs.homogeneousList(Registries.BIOME).fieldOf("biomes").forGetter(StructureSettings::biomes),
                enumCodec(GenerationStep.Decoration.class).optionalFieldOf("step", GenerationStep.Decoration.SURFACE_STRUCTURES)
                        .forGetter(StructureSettings::step),
                enumCodec(TerrainAdjustment.class).optionalFieldOf("terrain_adaptation", TerrainAdjustment.NONE)
                        .forGetter(StructureSettings::terrainAdaptation)
        ).apply(instance, (biomes, step, terrain) -> new StructureSettings(biomes, Map.of(), step, terrain)));

        private static <E extends Enum<E>> Codec<E> enumCodec(Class<E> type) {
            // An unknown name makes Enum.valueOf throw an IllegalArgumentException out of
            // decoding, where Minecraft's enum codecs return an error result instead.
            return Codec.STRING.xmap(name -> Enum.valueOf(type, name.toUpperCase(Locale.ROOT)), value -> value.name().toLowerCase(Locale.ROOT));
        }
    }

    public record GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, BiomeSource biomeSource,
            Climate.Sampler climateSampler, BiomeResolver biomeResolver, RandomState randomState,
            StructureTemplateManager structureTemplateManager, WorldgenRandom random, long seed, ChunkPos chunkPos,
            LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {
        public boolean isValidBiome(GenerationStub stub) {
            BlockPos at = stub.position();
            Holder<Biome> biome = biomeResolver.getNoiseBiome(at.getX() >> 2, at.getY() >> 2, at.getZ() >> 2);
            return biome == null || validBiome.test(biome);
        }
    }

    public record GenerationStub(BlockPos position, Either<Consumer<StructurePiecesBuilder>, StructurePiecesBuilder> generator) {
        public GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
            this(position, Either.left(generator));
        }

        public StructurePiecesBuilder getPiecesBuilder() {
            return generator.map(make -> {
                StructurePiecesBuilder builder = new StructurePiecesBuilder();
                make.accept(builder);
                return builder;
            }, built -> built);
        }
    }
}
