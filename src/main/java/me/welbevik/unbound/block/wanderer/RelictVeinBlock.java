package me.welbevik.unbound.block.wanderer;

import me.welbevik.unbound.creature.boss.BossParticle;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A vein of relict ice in the wanderer's rock, mined for the ice. Now and then it breathes a
 * cold mote out of a face open to the air.
 */
public class RelictVeinBlock extends Block {

    private static final int TINT = 0x9FE8FF;

    public RelictVeinBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (random.nextInt(24) != 0) return;
        Direction side = Direction.getRandom(random);
        // Only faces open to air breathe, so no mote starts inside the rock.
        if (!level.getBlockState(pos.relative(side)).isAir()) return;
        level.addParticle(new BossParticle(BossParticle.Kind.MOTE, TINT, 0.4f + random.nextFloat() * 0.3f),
                pos.getX() + 0.5 + side.getStepX() * 0.55, pos.getY() + 0.5 + side.getStepY() * 0.55,
                pos.getZ() + 0.5 + side.getStepZ() * 0.55,
                side.getStepX() * 0.008, side.getStepY() * 0.008 - 0.002, side.getStepZ() * 0.008);
    }
}
