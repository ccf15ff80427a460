// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement: one placeable entry of a template pool.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.function.Function;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class StructurePoolElement {
    private static final Codec<StructureTemplatePool.Projection> PROJECTION = Codec.STRING.comapFlatMap(
            name -> name.equals("rigid") ? DataResult.success(StructureTemplatePool.Projection.RIGID)
                    : name.equals("terrain_matching") ? DataResult.success(StructureTemplatePool.Projection.TERRAIN_MATCHING)
                    : DataResult.error(() -> "Unknown projection " + name),
            StructureTemplatePool.Projection::getSerializedName);

    /** A single-template element as a data pack writes it; its processors stay unread, it places its template as it is. */
    public static final Codec<StructurePoolElement> CODEC = RecordCodecBuilder.<Single>create(instance -> instance.group(
            Codec.STRING.validate(type -> type.equals("minecraft:single_pool_element") ? DataResult.success(type)
                    : DataResult.error(() -> "Unread element type " + type))
                    .fieldOf("element_type").forGetter(single -> "minecraft:single_pool_element"),
            Identifier.CODEC.fieldOf("location").forGetter(single -> single.template),
            PROJECTION.fieldOf("projection").forGetter(StructurePoolElement::getProjection)
    ).apply(instance, (type, location, projection) -> new Single(location, projection))).flatXmap(
            single -> DataResult.success(single),
            element -> element instanceof Single single ? DataResult.success(single) : DataResult.error(() -> "Not a single element"));

    private final StructureTemplatePool.Projection projection;

    protected StructurePoolElement(StructureTemplatePool.Projection projection) {
        this.projection = projection;
    }

    /** A pool element placing the template of this id as it is. */
    public static Function<StructureTemplatePool.Projection, StructurePoolElement> legacy(String id) {
        // Minecraft's legacy builds a LegacySinglePoolElement, which also keeps template air from
        // being placed; this stub builds an ordinary Single.
        return projection -> new Single(Identifier.parse(id), projection);
    }

    public StructureTemplatePool.Projection getProjection() {
        return projection;
    }

    public int getGroundLevelDelta() {
        return 1;
    }

    public abstract Vec3i getSize(StructureTemplateManager templates, Rotation rotation);

    public abstract BoundingBox getBoundingBox(StructureTemplateManager templates, BlockPos origin, Rotation rotation);

    /** Places the element at the position, turned by the rotation, inside the box; false when it has nothing to place. */
    public abstract boolean place(StructureTemplateManager templates, WorldGenLevel level, BlockPos pos, BlockPos pivot,
            Rotation rotation, BoundingBox box, RandomSource random, LiquidSettings liquidSettings);

    /** The element for one named template. */
    static final class Single extends StructurePoolElement {
        private final Identifier template;

        Single(Identifier template, StructureTemplatePool.Projection projection) {
            super(projection);
            this.template = template;
        }

        @Override
        public Vec3i getSize(StructureTemplateManager templates, Rotation rotation) {
            return templates.getOrCreate(template).getSize(rotation);
        }

        @Override
        public BoundingBox getBoundingBox(StructureTemplateManager templates, BlockPos origin, Rotation rotation) {
            StructureTemplate structure = templates.getOrCreate(template);
            return structure.getBoundingBox(new StructurePlaceSettings().setRotation(rotation), origin);
        }

        @Override
        public boolean place(StructureTemplateManager templates, WorldGenLevel level, BlockPos pos, BlockPos pivot,
                Rotation rotation, BoundingBox box, RandomSource random, LiquidSettings liquidSettings) {
            // Only rotation, box and liquid settings are set here, and only UPDATE_CLIENTS is
            // passed as the flag. Minecraft's single element also adds its processors, a processor
            // dropping structure blocks, the jigsaw replacement processor and the projection's
            // processors, and it sets known shape and entity finalizing. It also passes the
            // known-shape flag and then hands data markers on.
            StructurePlaceSettings settings = new StructurePlaceSettings().setRotation(rotation).setBoundingBox(box)
                    .setLiquidSettings(liquidSettings);
            return templates.getOrCreate(template).placeInWorld(level, pos, pivot, settings, random, Block.UPDATE_CLIENTS);
        }

        @Override
        public String toString() {
            return "Single[" + template + "]";
        }
    }
}
