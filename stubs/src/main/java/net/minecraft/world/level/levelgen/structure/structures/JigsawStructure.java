// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.structures.JigsawStructure: a structure grown from a template pool.
package net.minecraft.world.level.levelgen.structure.structures;

import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pools.EmptyPoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;

public class JigsawStructure extends Structure {
    public static final LiquidSettings DEFAULT_LIQUID_SETTINGS = LiquidSettings.APPLY_WATERLOGGING;
    /**
     * Any name but ignore_waterlogging reads as apply_waterlogging here, whereas Minecraft's
     * liquid settings codec rejects an unknown name.
     */
    private static final Codec<LiquidSettings> LIQUID_CODEC = Codec.STRING.xmap(
            name -> name.equals(LiquidSettings.IGNORE_WATERLOGGING.getSerializedName()) ? LiquidSettings.IGNORE_WATERLOGGING : LiquidSettings.APPLY_WATERLOGGING,
            LiquidSettings::getSerializedName);
    /** A constant start height as the data writes it: an absolute anchor. */
    private static final Codec<Integer> ABSOLUTE = Codec.INT.fieldOf("absolute").codec();
    /** Codes the jigsaw's settings, start pool, start height and numbers; the rest of its fields (aliases) stay unread. */
    public static final MapCodec<JigsawStructure> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            settingsCodec(instance),
            RegistryFileCodec.create(Registries.TEMPLATE_POOL).fieldOf("start_pool").forGetter(JigsawStructure::getStartPool),
            Codec.intRange(0, 20).fieldOf("size").forGetter(JigsawStructure::maxDepth),
            ABSOLUTE.fieldOf("start_height").forGetter(jigsaw -> jigsaw.startHeight),
            Heightmap.Types.CODEC.optionalFieldOf("project_start_to_heightmap").forGetter(jigsaw -> jigsaw.projectStartToHeightmap),
            Codec.INT.fieldOf("max_distance_from_center").forGetter(jigsaw -> jigsaw.maxDistanceFromCenter.horizontal()),
            LIQUID_CODEC.optionalFieldOf("liquid_settings", DEFAULT_LIQUID_SETTINGS).forGetter(JigsawStructure::liquidSettings)
    ).apply(instance, (settings, pool, size, height, projection, distance, liquid) -> new JigsawStructure(settings, pool, size,
            height, projection, new MaxDistance(distance, distance), liquid)));
    private static final StructureType<JigsawStructure> TYPE = () -> CODEC;

    private final Holder<StructureTemplatePool> startPool;
    private final int maxDepth;
    private final int startHeight;
    private final Optional<Heightmap.Types> projectStartToHeightmap;
    private final MaxDistance maxDistanceFromCenter;
    private final LiquidSettings liquidSettings;

    public JigsawStructure(StructureSettings settings, Holder<StructureTemplatePool> startPool, int maxDepth,
            int startHeight, Optional<Heightmap.Types> projectStartToHeightmap,
            MaxDistance maxDistanceFromCenter, LiquidSettings liquidSettings) {
        super(settings);
        this.startPool = startPool;
        this.maxDepth = maxDepth;
        this.startHeight = startHeight;
        this.projectStartToHeightmap = projectStartToHeightmap;
        this.maxDistanceFromCenter = maxDistanceFromCenter;
        this.liquidSettings = liquidSettings;
    }

    public Holder<StructureTemplatePool> getStartPool() {
        return startPool;
    }

    public int maxDepth() {
        return maxDepth;
    }

    public LiquidSettings liquidSettings() {
        return liquidSettings;
    }

    /// The start piece: an element of the start pool at the chunk's middle, its ground level (its bottom and the element's
    /// ground level delta) at the start height, counted from the surface of the heightmap the data names, if any. Further
    /// pieces grow only from a template's jigsaw blocks, which no shipped template holds.
    @Override
    public Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        StructurePoolElement first = startPool.value().getRandomTemplate(context.random());
        if (first == EmptyPoolElement.INSTANCE) return Optional.empty();
        StructureTemplateManager templates = context.structureTemplateManager();
        // Minecraft's jigsaw placement anchors the start element at the chunk's minimum corner
        // with a random rotation, samples the heightmap at the centre of the element's box and
        // centres the start position there; this stub puts the element's origin at the chunk's
        // middle block, unrotated.
        int x = context.chunkPos().getMiddleBlockX();
        int z = context.chunkPos().getMiddleBlockZ();
        int y = startHeight + projectStartToHeightmap.map(type -> context.chunkGenerator().getFirstOccupiedHeight(x, z, type,
                context.heightAccessor(), context.randomState())).orElse(0);
        BlockPos pos = new BlockPos(x, y - first.getGroundLevelDelta(), z);
        PoolElementStructurePiece piece = new PoolElementStructurePiece(templates, first, pos, first.getGroundLevelDelta(),
                Rotation.NONE, first.getBoundingBox(templates, pos, Rotation.NONE), liquidSettings);
        return Optional.of(new GenerationStub(new BlockPos(x, y, z), builder -> builder.addPiece(piece)));
    }

    @Override
    public StructureType<?> type() {
        return TYPE;
    }

    public record MaxDistance(int horizontal, int vertical) {
    }
}
