// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement: one placeable entry of a template pool.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class StructurePoolElement {
    private final StructureTemplatePool.Projection projection;

    protected StructurePoolElement(StructureTemplatePool.Projection projection) {
        this.projection = projection;
    }

    /** A pool element placing the template of this id as it is. */
    public static Function<StructureTemplatePool.Projection, StructurePoolElement> legacy(String id) {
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
        public String toString() {
            return "Single[" + template + "]";
        }
    }
}
