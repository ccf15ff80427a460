// Stand-in for Minecraft's net.minecraft.world.phys.shapes.EntityCollisionContext: a collision context naming its entity.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import org.jspecify.annotations.Nullable;

public class EntityCollisionContext implements CollisionContext {
    static final CollisionContext EMPTY = new EntityCollisionContext(null);

    private final @Nullable Entity entity;

    public EntityCollisionContext(@Nullable Entity entity) {
        this.entity = entity;
    }

    public @Nullable Entity getEntity() {
        return entity;
    }

    @Override
    public boolean isDescending() {
        return entity != null && entity.isSteppingCarefully();
    }

    @Override
    public boolean isAbove(VoxelShape shape, BlockPos pos, boolean canAscend) {
        // This ignores canAscend: a null entity gives false, where Minecraft's empty context
        // returns canAscend.
        if (entity == null || shape.isEmpty()) {
            return false;
        }
        return entity.getY() > pos.getY() + shape.bounds().maxY - 1.0E-5;
    }
}
