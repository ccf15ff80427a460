package me.welbevik.unbound.block.crucible;

import me.welbevik.unbound.creature.boss.BossParticle;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A falling stream of molten gold, the crucible's pour. It can be walked into, and burns whatever
 * living thing stands in it that fire does not spare.
 */
public class GoldfallBlock extends Block {

    /** The stream, narrower than the block. */
    private static final VoxelShape SHAPE = Block.box(4, 0, 4, 12, 16, 12);
    private static final int GOLD = 0xFFC040;

    public GoldfallBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected boolean skipRendering(BlockState state, BlockState neighbor, Direction side) {
        // A stream several blocks long draws as one.
        return neighbor.is(this) || super.skipRendering(state, neighbor, side);
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity,
                                InsideBlockEffectApplier effects, boolean intersects) {
        // Same rule as the molten runnels: server only, living and not fire immune.
        if (!(level instanceof ServerLevel server) || !(entity instanceof LivingEntity living)
                || living.fireImmune()) {
            return;
        }
        living.igniteForSeconds(3);
        living.hurtServer(server, level.damageSources().hotFloor(), 1.0f);
    }

    /** Drops of gold fall from the bottom of the stream where it ends in the air. */
    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (random.nextInt(4) != 0 || level.getBlockState(pos.below()).is(this)) return;
        level.addParticle(new BossParticle(BossParticle.Kind.MOTE, GOLD, 0.6f + random.nextFloat() * 0.3f),
                pos.getX() + 0.3 + random.nextDouble() * 0.4, pos.getY(), pos.getZ() + 0.3 + random.nextDouble() * 0.4,
                0.0, -0.05, 0.0);
    }
}
