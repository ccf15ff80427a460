package me.welbevik.unbound.mc.render.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Base for {@link ModBlockRenderer} frames: the block entity data that {@code draw} needs, so that it
 * does not have to take the entity itself.
 */
public class BlockFrame {
    /**
     * Holds the origin until the first render fills it. blockEntityType stays null until then.
     */
    public BlockPos blockPos = BlockPos.ZERO;
    public BlockEntityType<?> blockEntityType;
    public int lightCoords;
}
