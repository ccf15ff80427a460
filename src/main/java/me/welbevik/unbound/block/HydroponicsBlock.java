package me.welbevik.unbound.block;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A hydroponic substrate that sits beneath a crop or stem block and passes its
 * random ticks on to it.
 *
 * <p>
 * A dose of phosphate salt feeds it: while fed, its crop ticks twice per random
 * tick, until the dose wears off. One piece of salt feeds one block, never the
 * whole farm.
 */
public final class HydroponicsBlock extends Block {

	/**
	 * True while a dose is active. It is set only by feeding and cleared only by the wear-off roll
	 * in randomTick.
	 */
	public static final BooleanProperty FED = BooleanProperty.create("fed");

	/** One-in-this chance per fed random tick that the dose wears off. */
	private static final int SPENT = 28;

	public HydroponicsBlock(BlockBehaviour.Properties properties) {
		super(properties);
		// New blocks start unfed.
		registerDefaultState(stateDefinition.any().setValue(FED, false));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FED);
	}

	/** Crops and stems only. */
	public static boolean grows(BlockState state) {
		return state.getBlock() instanceof CropBlock || state.getBlock() instanceof StemBlock;
	}

	/** Phosphate salt, matched by registry id. */
	private static boolean feed(ItemStack stack) {
		return BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(ModCommon.id("phosphate_salt"));
	}

	@Override
	protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
			Player player, InteractionHand hand, BlockHitResult result) {
		// An already-fed block refuses more salt, so a second piece is never spent on an active
		// dose. TRY_WITH_EMPTY_HAND lets the click fall through to empty-hand handling.
		if (!feed(stack) || state.getValue(FED)) {
			return InteractionResult.TRY_WITH_EMPTY_HAND;
		}
		// The client only reports SUCCESS. The state change, the consumed salt and the effects
		// happen on the server.
		if (level instanceof ServerLevel server) {
			level.setBlock(pos, state.setValue(FED, true), Block.UPDATE_ALL);
			stack.consume(1, player);
			level.playSound(null, pos, ModSounds.of("act.hydro.feed"), SoundSource.BLOCKS, 0.8F, 1.3F);
			server.sendParticles(new BossParticle(BossParticle.Kind.HEAL, 0x7CE070, 0.9F),
					pos.getX() + 0.5, pos.getY() + 1.1, pos.getZ() + 0.5,
					8, 0.3, 0.1, 0.3, 0.02);
		}
		return InteractionResult.SUCCESS;
	}

	@Override
	protected void randomTick(BlockState state, net.minecraft.server.level.ServerLevel level, BlockPos pos,
			RandomSource random) {
		BlockPos above = pos.above();
		BlockState crop = level.getBlockState(above);
		// With no crop or stem above, nothing is passed on, and a fed dose cannot wear off because
		// the roll comes later.
		if (!grows(crop)) {
			return;
		}
		crop.randomTick(level, above, random);
		if (state.getValue(FED)) {
			// Re-read the state above, because the first tick may have advanced or replaced the
			// crop. The second tick then acts on the current state, and only if it still grows.
			BlockState again = level.getBlockState(above);
			if (grows(again)) {
				again.randomTick(level, above, random);
			}
			// The dose ends with a 1 in 28 chance per fed tick, so one salt gives about 28 extra
			// crop ticks on average.
			if (random.nextInt(SPENT) == 0) {
				level.setBlock(pos, state.setValue(FED, false), Block.UPDATE_ALL);
			}
		}
	}

	@Override
	public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
		// Client-side sparkle on 1 in 12 animate ticks, only while fed.
		if (!state.getValue(FED) || random.nextInt(12) != 0) {
			return;
		}
		// x and z fall between 0.2 and 0.8, keeping the sparkle over the middle of the top face.
		level.addParticle(new BossParticle(BossParticle.Kind.GLEAM, 0x8CF080, 1.1F),
				pos.getX() + 0.2 + random.nextDouble() * 0.6, pos.getY() + 1.05,
				pos.getZ() + 0.2 + random.nextDouble() * 0.6, 0.0, 0.02, 0.0);
	}

}
