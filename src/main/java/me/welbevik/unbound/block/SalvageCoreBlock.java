/*
 * Turns a use of the wreck core into a one-time trade. The server counts the player's frame and
 * drive items across all inventory slots and takes them, unless the player is creative. It then
 * marks the block spent, hands over the ship item and grants two progress keys. Only the SPENT
 * state carries over between uses, and the light level is read from it too.
 */
package me.welbevik.unbound.block;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The core of a wreck: spend ship nodes (two frames and a drive) and the wreck
 * gives up its ship item, once, granting the matching blueprint at the same
 * time. Creative players pay no nodes.
 */
public final class SalvageCoreBlock extends WreckFxBlock {

	/** Set once salvaged; a spent core gives off less light. */
	public static final BooleanProperty SPENT = BooleanProperty.create("spent");

	/**
	 * Names both the rewarded item id ("ship_" plus this) and the blueprint progress key.
	 */
	private static final String FORM = "swift";
	/**
	 * Paired with COUNTS by index, so both arrays must stay the same length; the shortfall notice
	 * also reads exactly entries 0 and 1.
	 */
	private static final String[] NODES = {"ship_frame", "ship_drive"};
	private static final int[] COUNTS = {2, 1};

	public SalvageCoreBlock(BlockBehaviour.Properties properties) {
		super(Effect.CORE, properties);
		registerDefaultState(stateDefinition.any().setValue(SPENT, false));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(SPENT);
	}

	/**
	 * Light level for a state: 2 once spent, otherwise 10.
	 */
	public static int light(BlockState state) {
		return state.getValue(SPENT) ? 2 : 10;
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
			Player player, BlockHitResult result) {
		// A spent core still reports SUCCESS, but it only sends the server player a denial notice.
		if (state.getValue(SPENT)) {
			if (player instanceof ServerPlayer denied) {
				Notice.send(denied, Notice.Kind.DENY, Component.translatable(KEY + "spent"));
			}
			return InteractionResult.SUCCESS;
		}
		// On the client this falls through to SUCCESS without doing anything; the trade runs only
		// server-side.
		if (level instanceof ServerLevel server && player instanceof ServerPlayer sp) {
			salvage(server, pos, state, sp);
		}
		return InteractionResult.SUCCESS;
	}

	private static void salvage(ServerLevel level, BlockPos pos, BlockState state, ServerPlayer player) {
		Item artifact = BuiltInRegistries.ITEM.getValue(ModCommon.id("ship_" + FORM));
		Item[] materials = new Item[NODES.length];
		boolean enough = true;
		// Every material is resolved and counted even after a shortfall, because the shortfall
		// notice needs all of them. Stacks of 1 and 1 frames in two slots give held 2, which meets
		// the count of 2. In creative, the or-check keeps enough true whatever is held.
		for (int i = 0; i < NODES.length; i++) {
			materials[i] = BuiltInRegistries.ITEM.getValue(ModCommon.id(NODES[i]));
			int held = 0;
			for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
				ItemStack stack = player.getInventory().getItem(slot);
				held += stack.is(materials[i]) ? stack.getCount() : 0;
			}
			// creative players skip the cost
			enough &= player.getAbilities().instabuild || held >= COUNTS[i];
		}
		if (!enough) {
			Notice.send(player, Notice.Kind.DENY, Component.translatable(KEY + "need",
					new ItemStack(materials[0]).getHoverName(), COUNTS[0],
					new ItemStack(materials[1]).getHoverName(), COUNTS[1]));
			level.playSound(null, pos, ModSounds.of("act.salvage.need"), SoundSource.BLOCKS, 0.6F, 0.7F);
			return;
		}

		// Takes from slots in order until each count is met. For 2 frames held as stacks of 1 and
		// 3, the first slot gives 1 and the next gives 1, leaving 2. The earlier check guarantees
		// the loop finds enough.
		if (!player.getAbilities().instabuild) {
			for (int i = 0; i < NODES.length; i++) {
				int toTake = COUNTS[i];
				for (int slot = 0; slot < player.getInventory().getContainerSize() && toTake > 0; slot++) {
					ItemStack stack = player.getInventory().getItem(slot);
					if (stack.is(materials[i])) {
						int taken = Math.min(toTake, stack.getCount());
						stack.shrink(taken);
						toTake -= taken;
					}
				}
			}
		}

		// The spent state is set before the reward, so any later use takes the denial branch.
		level.setBlock(pos, state.setValue(SPENT, true), Block.UPDATE_ALL);
		player.getInventory().placeItemBackInInventory(new ItemStack(artifact), Prediction.SERVER_ONLY);
		// salvaging also unlocks the ship's blueprint
		ProgressManager.grant(player, "blueprint/" + FORM);
		ProgressManager.grant(player, "wreck/salvaged");

		double cx = pos.getX() + 0.5, cy = pos.getY() + 0.5, cz = pos.getZ() + 0.5;
		level.sendParticles(new BossParticle(BossParticle.Kind.RING, 0x7CE8FF, 2.2F),
				cx, cy, cz, 1, 0, 0, 0, 0);
		level.sendParticles(new BossParticle(BossParticle.Kind.SPARK, 0xFFE8A0, 1.4F),
				cx, cy, cz, 26, 0.9, 0.9, 0.9, 0.20);
		level.sendParticles(new BossParticle(BossParticle.Kind.GLEAM, 0x9FE8FF, 1.6F),
				cx, cy, cz, 14, 1.6, 1.2, 1.6, 0.02);
		level.playSound(null, pos, ModSounds.of("act.salvage.done"), SoundSource.BLOCKS, 1.0F, 1.3F);
		level.playSound(null, pos, ModSounds.layer(SoundEvents.ANVIL_USE), SoundSource.BLOCKS, 0.7F, 1.4F);

		Notice.send(player, Notice.Kind.DONE,
				Component.translatable(KEY + "done", new ItemStack(artifact).getHoverName()));
		me.welbevik.unbound.ModCommon.LOGGER.debug("{} salvaged a {} from a wreck at {}",
				player.getScoreboardName(), FORM, pos);
	}

	/**
	 * Prefix for the spent, need and done translation keys.
	 */
	private static final String KEY = "space.unbound.wreck.salvage.";

}
