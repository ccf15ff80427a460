// Stand-in for Minecraft's net.minecraft.world.level.ScheduledTickAccess: asks for a block or fluid to tick later.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;

public interface ScheduledTickAccess {
    void scheduleTick(BlockPos pos, Block block, int delay);
}
