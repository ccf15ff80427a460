// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.pools.EmptyPoolElement: the pool element that places nothing.
package net.minecraft.world.level.levelgen.structure.pools;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class EmptyPoolElement extends StructurePoolElement {
    public static final EmptyPoolElement INSTANCE = new EmptyPoolElement();

    private EmptyPoolElement() {
        super(StructureTemplatePool.Projection.RIGID);
    }

    @Override
    public Vec3i getSize(StructureTemplateManager templates, Rotation rotation) {
        return Vec3i.ZERO;
    }

    @Override
    public BoundingBox getBoundingBox(StructureTemplateManager templates, BlockPos origin, Rotation rotation) {
        // A one-block box here; Minecraft's empty element throws IllegalStateException instead.
        return new BoundingBox(origin);
    }

    @Override
    public boolean place(StructureTemplateManager templates, WorldGenLevel level, BlockPos pos, BlockPos pivot,
            Rotation rotation, BoundingBox box, RandomSource random, LiquidSettings liquidSettings) {
        // Minecraft's empty element returns true here, not false.
        return false;
    }

    @Override
    public String toString() {
        return "Empty";
    }
}
