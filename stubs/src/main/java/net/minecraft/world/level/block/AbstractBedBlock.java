// Stand-in for Minecraft's net.minecraft.world.level.block.AbstractBedBlock: the base of beds, with the bed rule of where they stand.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.attribute.BedRule;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;

public abstract class AbstractBedBlock extends HorizontalDirectionalBlock {
    protected AbstractBedBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** What a bed may do here: the level's bed rule environment value at the bed. */
    public BedRule getBedRule(Level level, BlockPos pos) {
        return level.environmentAttributes().getValue(EnvironmentAttributes.BED_RULE, pos);
    }
}
