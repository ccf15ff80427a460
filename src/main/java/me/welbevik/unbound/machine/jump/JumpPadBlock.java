/*
 * Block for jump pads that hands its work to the JumpPadBlockEntity at the clicked or placed
 * position. Placing the pad makes the placer its owner. Using a named name tag renames it, and a
 * bare, non-sneaking hand opens its roster. Each of these acts only when the player is a
 * ServerPlayer, so on the client the handlers change nothing. On the client, only pads whose
 * WORKING state is true get a ticker.
 */
package me.welbevik.unbound.machine.jump;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.machine.DeviceBlock;
import me.welbevik.unbound.machine.DeviceBlockEntity;
import me.welbevik.unbound.machine.Kind;
import me.welbevik.unbound.machine.Mark;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

public class JumpPadBlock extends DeviceBlock {

	public JumpPadBlock(Kind kind, Mark mark, BlockBehaviour.Properties props) {
		super(kind, mark, props);
	}

	/** The player who places the pad becomes its owner. */
	@Override
	public void setPlacedBy(Level level, BlockPos pos,
			BlockState state, @Nullable LivingEntity placer,
			ItemStack stack) {
		super.setPlacedBy(level, pos, state, placer, stack);
		// Ownership is set only for a ServerPlayer placer whose block entity is a jump pad; any
		// other placer has no owner recorded here.
		if(placer instanceof ServerPlayer player
				&& level.getBlockEntity(pos) instanceof
						JumpPadBlockEntity pad)
			pad.own(player);
	}

	/** A named name tag renames the pad if it has no owner or the
	 * player owns it; anyone else is refused. */
	@Override
	protected InteractionResult useItemOn(
			ItemStack stack, BlockState state, Level level, BlockPos pos,
			Player player, InteractionHand hand, BlockHitResult result) {
		Component name = stack.get(DataComponents.CUSTOM_NAME);
		// A name tag without a custom name skips this branch and goes to the default handling.
		if(stack.is(Items.NAME_TAG) && name != null) {
			// On the client this check fails, yet SUCCESS is still returned below, so the rename,
			// sound and notices happen only on the server.
			if(player instanceof ServerPlayer sp
					&& level.getBlockEntity(pos) instanceof
							JumpPadBlockEntity pad) {
				// A pad with a null owner can be renamed by anyone; only a differing owner UUID
				// refuses the rename.
				if(pad.owner() != null
						&& !pad.owner().equals(player.getUUID())) {
					Notice.send(sp, Notice.Kind.DENY, Component.translatable(
							"jump.unbound.foreign", pad.keeper()));
				} else {
					pad.rename(name);
					// The tag is consumed only after a successful rename; a refused player keeps
					// it.
					stack.consume(1, player);
					level.playSound(null, pos,
							ModSounds.of("act.pad.name"),
							SoundSource.BLOCKS, 0.8f, 1.2f);
					Notice.send(sp, Notice.Kind.DONE, Component.translatable(
							"jump.unbound.named", name));
				}
			}
			return InteractionResult.SUCCESS;
		}
		return super.useItemOn(
				stack, state, level, pos, player, hand, result);
	}

	/** Bare-handed use opens the pad's roster. Sneaking falls
	 * through to the default handling. */
	@Override
	protected InteractionResult useWithoutItem(
			BlockState state, Level level, BlockPos pos,
			Player player, BlockHitResult result) {
		if(player instanceof ServerPlayer sp
				&& level.getBlockEntity(pos) instanceof
						JumpPadBlockEntity pad
				&& !player.isShiftKeyDown()) {
			pad.openRoster(sp);
			return InteractionResult.SUCCESS;
		}
		return super.useWithoutItem(
				state, level, pos, player, result);
	}

	/** On the client only working pads tick; the server uses the
	 * default ticker. */
	@Override
	public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(
			Level level, BlockState state, BlockEntityType<T> type) {
		if(level.isClientSide()) {
			// Idle pads get no client ticker at all, so no per-tick client work is done for them.
			if(!state.getValue(WORKING)) return null;
			return (world, pos, blockState, be) -> {
				// The ticker is generic over the entity type, so the entity is checked before the
				// client tick is called.
				if(be instanceof DeviceBlockEntity device)
					ModCommon.client().deviceTick(device);
			};
		}
		return super.getTicker(level, state, type);
	}
}
