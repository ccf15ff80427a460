package me.welbevik.unbound.space.far.deep;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.creature.boss.BossParticle;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Blocks of the Core Quarry, with their ambient particles.
 */
public class CoreQuarryBlock extends Block {

	public enum Kind {
		CRYSTAL, // The ore
		FACET, // Cell edges and the shaft ring
		INNER, // The shaft and its columns
		SEAL // The seal at the shaft's bottom
	}

	private final Kind kind;

	public CoreQuarryBlock(Kind kind, BlockBehaviour.Properties properties) {
		super(properties);
		this.kind = kind;
	}

	public Kind kind() {
		return kind;
	}

	/** Whether the player looks roughly along the z axis (within 30°). */
	public static boolean along(Player player) {
		// getLookAngle is a unit vector, so |z| ≥ 0.866 (cos 30°) means within 30° of +z or −z.
		// This is the same threshold as CoreQuarry.ALONG.
		return Math.abs(player.getLookAngle().z) >= 0.866;
	}

	/** Crystal breaks three times slower unless mined along the cut. */
	@Override
	protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
		float destroyProgress = super.getDestroyProgress(state, player, level, pos);
		// Progress is a per-tick fraction, so dividing by 3 triples the break time. Other kinds
		// are unchanged.
		return kind == Kind.CRYSTAL && !along(player) ? destroyProgress / 3.0f
				: destroyProgress;
	}

	/** Client side: occasional particles, most often from the seal. */
	@Override
	public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
		// The switch expression is exhaustive, so a new Kind will not compile until it has a rate.
		// One chance in N per call: 400 for crystal down to 3 for seal.
		if (random.nextInt(switch (kind) {
			case CRYSTAL -> 400;
			case FACET -> 60;
			case INNER -> 24;
			case SEAL -> 3;
		}) != 0 || !Quality.particle(random))
			return;

		// Seal and facet emit upward, the rest from a random side
		Direction side = kind == Kind.SEAL || kind == Kind.FACET ? Direction.UP : Direction.getRandom(random);

		// Skipped where the face is covered, so particles never spawn inside a neighbour.
		if (!level.getBlockState(pos.relative(side)).isAir())
			return;

		// 0.56 puts the particle just past the chosen face. Along the other two axes it spreads
		// over ±0.5 of the face.
		double x = pos.getX() + 0.5 + side.getStepX() * 0.56 + (side.getStepX() == 0 ? random.nextDouble() - 0.5 : 0);
		double y = pos.getY() + 0.5 + side.getStepY() * 0.56 + (side.getStepY() == 0 ? random.nextDouble() - 0.5 : 0);
		double z = pos.getZ() + 0.5 + side.getStepZ() * 0.56 + (side.getStepZ() == 0 ? random.nextDouble() - 0.5 : 0);

		switch (kind) {
			case CRYSTAL -> level.addParticle(new BossParticle(BossParticle.Kind.GLEAM, 0xE8F0FF), x, y, z, 0, 0, 0);
			// Seal particles rise at 0.25 to 0.55, far faster than facet (0.02) or inner (0.01).
			case SEAL -> level.addParticle(new BossParticle(
							random.nextInt(3) == 0 ? BossParticle.Kind.GLEAM : BossParticle.Kind.MOTE,
							random.nextBoolean() ? 0xFFF4D0 : 0xFFC860, 1.4F),
					x, y, z, 0, 0.25 + random.nextDouble() * 0.3, 0);
			case FACET -> level.addParticle(new BossParticle(
							BossParticle.Kind.GLEAM, random.nextBoolean() ? 0xFFF0C8 : 0xD0E8FF),
					x, y, z, 0, 0.02, 0);
			case INNER -> level.addParticle(new BossParticle(
							BossParticle.Kind.MOTE, random.nextBoolean() ? 0x70E0D0 : 0xC8A0FF),
					x, y, z, 0, 0.01, 0);
		}
	}

	/** Passes the break on to the place's handler. */
	@Override
	public void playerDestroy(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state,
							  @Nullable BlockEntity entity, ItemStack tool) {
		// The block's own handling runs first; the place handler is then given no ship.
		super.playerDestroy(level, player, pos, state, entity, tool);
		DeepWork.broken(level, player, null, pos, state);
	}


}
