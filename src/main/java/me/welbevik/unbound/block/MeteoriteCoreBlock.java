package me.welbevik.unbound.block;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A meteorite core that vents embers and smoke and now and then creaks.
 * Pure presentation: client-side particles and sounds only, no gameplay. */
public class MeteoriteCoreBlock extends Block {

	public MeteoriteCoreBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	/**
	 * Runs on the client only. Each effect rolls its own chance, so several can fire on one tick.
	 */
	@Override
	public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
		// embers rising off the top face
		if (random.nextInt(5) == 0) {
			// One tick in 5. Embers spawn anywhere on the top face, drift sideways by at most
			// ±0.06 and rise at 0.2 to 0.32.
			level.addParticle(new BossParticle(BossParticle.Kind.CINDER, 0xFFB050, 2.4F),
					pos.getX() + random.nextDouble(), pos.getY() + 1,
					pos.getZ() + random.nextDouble(),
					(random.nextDouble() - 0.5) * 0.12, 0.2 + random.nextDouble() * 0.12,
					(random.nextDouble() - 0.5) * 0.12);
		}
		// a thin smoke rising behind the embers
		if (random.nextInt(3) == 0) {
			// One tick in 3. Smoke starts slightly above the embers and rises straight up at 0.05.
			level.addParticle(new BossParticle(BossParticle.Kind.SMOKE, 0x5A524C, 1.2F),
					pos.getX() + random.nextDouble(), pos.getY() + 1.05,
					pos.getZ() + random.nextDouble(), 0, 0.05, 0);
		}
		// an occasional creak
		if (random.nextInt(40) == 0) {
			// One tick in 40. The pitch ranges from 0.6 to 0.9, and false plays it without a
			// distance delay.
			level.playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
					ModSounds.of("act.meteor.core"), SoundSource.BLOCKS,
					0.4F, 0.6F + random.nextFloat() * 0.3F, false);
		}
	}

}
