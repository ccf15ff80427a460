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
    private static final Codec<LiquidSettings> LIQUID_CODEC = Codec.STRING.xmap(
            name -> name.equals(LiquidSettings.IGNORE_WATERLOGGING.getSerializedName()) ? LiquidSettings.IGNORE_WATERLOGGING : LiquidSettings.APPLY_WATERLOGGING,
            LiquidSettings::getSerializedName);
    /** Codes the jigsaw's settings, start pool and numbers; the rest of its fields (start height, aliases) stay unread. */
    public static final MapCodec<JigsawStructure> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            settingsCodec(instance),
            RegistryFileCodec.create(Registries.TEMPLATE_POOL).fieldOf("start_pool").forGetter(JigsawStructure::getStartPool),
            Codec.intRange(0, 20).fieldOf("size").forGetter(JigsawStructure::maxDepth),
            Codec.INT.fieldOf("max_distance_from_center").forGetter(jigsaw -> jigsaw.maxDistanceFromCenter.horizontal()),
            LIQUID_CODEC.optionalFieldOf("liquid_settings", DEFAULT_LIQUID_SETTINGS).forGetter(JigsawStructure::liquidSettings)
    ).apply(instance, (settings, pool, size, distance, liquid) -> new JigsawStructure(settings, pool, size,
            new MaxDistance(distance, distance), liquid)));
    private static final StructureType<JigsawStructure> TYPE = () -> CODEC;

    private final Holder<StructureTemplatePool> startPool;
    private final int maxDepth;
    private final MaxDistance maxDistanceFromCenter;
    private final LiquidSettings liquidSettings;

    public JigsawStructure(StructureSettings settings, Holder<StructureTemplatePool> startPool, int maxDepth,
            MaxDistance maxDistanceFromCenter, LiquidSettings liquidSettings) {
        super(settings);
        this.startPool = startPool;
        this.maxDepth = maxDepth;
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

    /// The start piece: an element of the start pool at the chunk's middle, at the bottom of the world (the start height
    /// stays unread). Further pieces grow only from a template's jigsaw blocks, which no shipped template holds.
    @Override
    public Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        StructurePoolElement first = startPool.value().getRandomTemplate(context.random());
        if (first == EmptyPoolElement.INSTANCE) return Optional.empty();
        StructureTemplateManager templates = context.structureTemplateManager();
        BlockPos pos = new BlockPos(context.chunkPos().getMiddleBlockX(), context.heightAccessor().getMinY(), context.chunkPos().getMiddleBlockZ());
        PoolElementStructurePiece piece = new PoolElementStructurePiece(templates, first, pos, first.getGroundLevelDelta(),
                Rotation.NONE, first.getBoundingBox(templates, pos, Rotation.NONE), liquidSettings);
        return Optional.of(new GenerationStub(pos, builder -> builder.addPiece(piece)));
    }

    @Override
    public StructureType<?> type() {
        return TYPE;
    }

    public record MaxDistance(int horizontal, int vertical) {
    }
}
