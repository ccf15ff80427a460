package me.welbevik.unbound.block;

import me.welbevik.unbound.mixin.LivingEntityAccessor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/// A soft block: solid only to what stands on top, and it slows whatever sinks into it.
public class CloudBlock extends Block {
	/// Upward speed while jumping inside a cloud.
	private static final double RISE_SPEED = 0.2;
	/// Fastest sink through a cloud.
	private static final double MAX_SINK_SPEED = -0.12;

	private final int color;
	private final int wispColor;

	public CloudBlock(int color, Properties properties) {
		super(properties);
		this.color = color;
		// The wisp colour is the block colour moved 55% of the way toward white.
		wispColor = net.minecraft.util.ARGB.srgbLerp(0.55F, color, 0xFFFFFF);
	}

	public int color() {
		return color;
	}

	/// Solid for falling blocks, and for entities above the block that are not
	/// descending; empty otherwise.
	@Override
	protected VoxelShape getCollisionShape(BlockState state, net.minecraft.world.level.BlockGetter level, BlockPos pos, CollisionContext context) {
		// Placement contexts and contexts without an entity fall through to the empty shape.
		if (!context.isPlacement() && context instanceof EntityCollisionContext ecc) {
			final net.minecraft.world.entity.Entity entity = ecc.getEntity();
			//falling blocks land on clouds
			if (entity instanceof FallingBlockEntity) {
				return Shapes.block();
			}

			// The top face holds only an entity above the full cube that is not descending. A
			// descending entity passes in and sinks.
			if (entity != null && context.isAbove(Shapes.block(), pos, false) && !context.isDescending()) {
				return Shapes.block();
			}
		}

		return Shapes.empty();
	}

	@Override
	protected VoxelShape getEntityInsideCollisionShape(BlockState state, net.minecraft.world.level.BlockGetter level, BlockPos pos, net.minecraft.world.entity.Entity entity) {
		// The full cube counts as inside, so entityInside is reached for entities overlapping the
		// block even though collision is empty.
		return Shapes.block();
	}

	@Override
	protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effects, boolean stillInside) {
		// Acts only while the entity's in-block state is this cloud block.
		if (!entity.getInBlockState().is(this)) {
			return;
		}

		//inside the cloud: no fall damage builds up, jumping lifts you, sinking is capped
		entity.resetFallDistance();
		final Vec3 motion = entity.getDeltaMovement();
		// Jumping is read through the accessor and takes priority over the sink cap.
		if (entity instanceof net.minecraft.world.entity.LivingEntity living && ((LivingEntityAccessor) living).isJumping()) {
			entity.setDeltaMovement(motion.x, RISE_SPEED, motion.z);
		} else if (motion.y < MAX_SINK_SPEED) {
			entity.setDeltaMovement(motion.x, MAX_SINK_SPEED, motion.z);
		}
	}

	//no fall damage on clouds
	@Override
	public void fallOn(Level level, BlockState state, BlockPos pos, Entity entity, double distance) {
	}

	/// An occasional wisp above an open cloud.
	@Override
	public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
		// About one tick in a hundred, and only when the block directly above is air.
		if (random.nextInt(100) != 0 || !level.getBlockState(pos.above()).isAir()) {
			return;
		}

		// The alpha byte is masked off the wisp colour before it is handed to the particle.
		level.addParticle(new me.welbevik.unbound.creature.boss.BossParticle(me.welbevik.unbound.creature.boss.BossParticle.Kind.WISP, wispColor & 0xFFFFFF, 0.9F + random.nextFloat() * 0.4F),
				pos.getX() + random.nextDouble(), pos.getY() + 1.0 + random.nextDouble() * 0.3, pos.getZ() + random.nextDouble(), 0.0, 0.02, 0.0);
	}

	//faces between neighbouring clouds are not drawn
	@Override
	protected boolean skipRendering(BlockState state, BlockState neighbor, Direction side) {
		return neighbor.getBlock() instanceof CloudBlock || super.skipRendering(state, neighbor, side);
	}

	@Override
	protected VoxelShape getVisualShape(BlockState state, net.minecraft.world.level.BlockGetter level, BlockPos pos, CollisionContext context) {
		return Shapes.empty();
	}

	@Override
	protected boolean propagatesSkylightDown(BlockState state) {
		return true;
	}

	/// Full brightness, so it shades like air.
	@Override
	protected float getShadeBrightness(BlockState state, net.minecraft.world.level.BlockGetter level, BlockPos pos) {
		return 1.0F;
	}

	@Override
	protected boolean isPathfindable(BlockState state, PathComputationType type) {
		return true;
	}
}
