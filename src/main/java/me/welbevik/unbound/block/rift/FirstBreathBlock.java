/*
 * Rift block that entities can pass through and that wears down living things standing in it. On
 * the server, entityInside deals 2 magic damage, but only on ticks where the entity's own
 * tickCount is a multiple of 10. Endermen, endermites, shulkers, the ender dragon and any Creature
 * of kind void_wyrmling are exempt. On the client, animateTick sometimes sends a mote upward when
 * the space above is air.
 */
package me.welbevik.unbound.block.rift;

import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.creature.boss.BossParticle;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/// A Rift block with no collision that hurts living things inside it, apart
/// from End mobs and the void wyrmling.
public class FirstBreathBlock extends Block {

    public FirstBreathBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // An empty collision shape lets entities move into the cell, so they end up inside the
        // block rather than standing on it.
        return Shapes.empty();
    }

    /**
     * Colour used only for the rising motes.
     */
    private static final int TINT = 0xC060FF;

    @Override
    protected void entityInside(
        BlockState state,
        Level level,
        BlockPos pos,
        Entity entity,
        InsideBlockEffectApplier applier,
        boolean precise
    ) {
        // The timing uses each entity's own tickCount, so entities are hurt on different ticks. An
        // entity at tickCount 20 is hit, then not again until 30.
        if (!(level instanceof ServerLevel sv)) return;
        // Every half second; End mobs and the void wyrmling are immune.
        if (
            entity instanceof LivingEntity living &&
            living.tickCount % 10 == 0 &&
            (living.getType() != EntityTypes.ENDERMAN &&
                living.getType() != EntityTypes.ENDERMITE &&
                living.getType() != EntityTypes.SHULKER &&
                living.getType() != EntityTypes.ENDER_DRAGON) &&
            !(living instanceof Creature c && "void_wyrmling".equals(c.kind().id()))
        ) living.hurtServer(sv, level.damageSources().magic(), 2.0f);
    }

    /// The breath rises as motes.
    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource r) {
        // A one-in-five chance per call, and none when a block covers the top.
        if (r.nextInt(5) != 0 || !level.getBlockState(pos.above()).isAir()) return;
        // A mote of size 0.5 to 1.0 spawns at a random spot from mid-block to just above it. It
        // drifts slowly upward at 0.015 with small sideways jitter.
        level.addParticle(
            new BossParticle(BossParticle.Kind.MOTE, TINT, 0.5f + r.nextFloat() * 0.5f),
            pos.getX() + r.nextDouble(),
            pos.getY() + 0.5 + r.nextDouble() * 0.6,
            pos.getZ() + r.nextDouble(),
            (r.nextDouble() - 0.5) * 0.02,
            0.015,
            (r.nextDouble() - 0.5) * 0.02
        );
    }
}
