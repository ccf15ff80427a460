// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.TemplateStructurePiece: a piece that places one template.
package net.minecraft.world.level.levelgen.structure;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class TemplateStructurePiece extends StructurePiece {
    protected final String templateName;
    protected StructureTemplate template;
    protected StructurePlaceSettings placeSettings;
    protected BlockPos templatePosition;

    public TemplateStructurePiece(StructurePieceType type, int genDepth, StructureTemplateManager manager, Identifier id,
            String templateName, StructurePlaceSettings placeSettings, BlockPos templatePosition) {
        super(type, genDepth, manager.getOrCreate(id).getBoundingBox(placeSettings, templatePosition));
        this.templateName = templateName;
        this.template = manager.getOrCreate(id);
        this.placeSettings = placeSettings;
        this.templatePosition = templatePosition;
    }

    public TemplateStructurePiece(StructurePieceType type, CompoundTag tag, StructureTemplateManager manager,
            Function<Identifier, StructurePlaceSettings> settings) {
        super(type, tag);
        this.templateName = tag.getStringOr("Template", "");
        this.templatePosition = new BlockPos(tag.getIntOr("TPX", 0), tag.getIntOr("TPY", 0), tag.getIntOr("TPZ", 0));
        Identifier id = Identifier.parse(templateName.isEmpty() ? "minecraft:empty" : templateName);
        this.template = manager.getOrCreate(id);
        this.placeSettings = settings.apply(id);
        this.boundingBox = template.getBoundingBox(placeSettings, templatePosition);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("TPX", templatePosition.getX());
        tag.putInt("TPY", templatePosition.getY());
        tag.putInt("TPZ", templatePosition.getZ());
        tag.putString("Template", templateName);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos origin) {
        placeSettings.setBoundingBox(chunkBox);
        // Minecraft recomputes the piece's bounding box from the template here, after setting the
        // chunk box and before placing; this stub keeps the box set at construction.
        if (template.placeInWorld(level, templatePosition, origin, placeSettings, random, 2)) {
            for (StructureTemplate.StructureBlockInfo marker : template.filterBlocks(templatePosition, placeSettings, Blocks.STRUCTURE_BLOCK)) {
                // Every structure block with a tag goes to handleDataMarker in this stub, whereas
                // Minecraft passes on only those in data mode and then turns the template's jigsaw
                // blocks into their final blocks; this stub leaves jigsaw blocks as placed.
                if (marker.nbt() != null) {
                    handleDataMarker(marker.nbt().getStringOr("metadata", ""), marker.pos(), level, random, chunkBox);
                }
            }
        }
    }

    protected abstract void handleDataMarker(String name, BlockPos pos, ServerLevelAccessor level, RandomSource random, BoundingBox box);
}
