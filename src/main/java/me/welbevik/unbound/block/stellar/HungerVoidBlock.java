/*
 * A void block with no collision that merges visually with neighbouring void blocks and is drawn
 * without face shading. On the server, a player standing in it has a short Darkness effect
 * re-applied every ten ticks. On the client, animateTick now and then releases a tinted mote from
 * a face that borders air.
 */
package me.welbevik.unbound.block.stellar;

import me.welbevik.unbound.creature.boss.BossParticle;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A collisionless void block that darkens players inside it and gives off faint motes. */
public class HungerVoidBlock extends Block {
    private static final int TINT = 0x6F82FF;

    public HungerVoidBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Entities pass through and can occupy the block, which is what lets entityInside reach
        // them.
        return Shapes.empty();
    }

    /** Seamless: faces between two void blocks are not rendered. */
    @Override
    protected boolean skipRendering(BlockState state, BlockState adjacent, Direction side) {
        return adjacent.is(this) || super.skipRendering(state, adjacent, side);
    }

    /**
     * Full brightness keeps ambient occlusion from darkening faces next to the void.
     */
    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) { return 1; }

    /** Players inside get Darkness, refreshed every half second. */
    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effects, boolean movedThisTick) {
        // The effect applies only on the server and only to players, so other entities pass
        // through unaffected.
        if (!(level instanceof ServerLevel) || !(entity instanceof Player player)) return;
        // The modulo limits refreshes to every tenth player tick, and spectators are skipped.
        // Overlapping void blocks all see the same tickCount, so they refresh on the same tick
        // rather than staggering.
        if (player.tickCount % 10 != 0 || player.isSpectator()) return;
        // The 40-tick duration outlasts the 10-tick gap, so Darkness stays unbroken inside and
        // fades about two seconds after the player leaves. The ambient, particle and icon flags
        // are all false.
        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 40, 0, false, false, false));
    }

    /** Now and then a faint mote drifts out of a random face that borders air. */
    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // About one call in 48 goes on, which keeps motes rare.
        if (random.nextInt(48) != 0) return;
        Direction side = Direction.getRandom(random);
        // A blocked face is skipped, not retried, so a buried block emits even less often.
        if (!level.getBlockState(pos.relative(side)).isAir()) return;
        // The mote spawns 0.55 blocks out along the side, just past the face. For example, UP
        // gives the centre y plus 1.05. It starts drifting outward at 0.01 with an extra 0.004
        // upward.
        level.addParticle(new BossParticle(BossParticle.Kind.MOTE, TINT, 0.4f + random.nextFloat() * 0.4f),
                pos.getX() + 0.5 + side.getStepX() * 0.55, pos.getY() + 0.5 + side.getStepY() * 0.55, pos.getZ() + 0.5 + side.getStepZ() * 0.55,
                side.getStepX() * 0.01, side.getStepY() * 0.01 + 0.004, side.getStepZ() * 0.01);
    }
}
