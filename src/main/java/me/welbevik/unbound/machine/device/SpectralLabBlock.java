/*
 * Routes player clicks on the spectral rig. An item click either loads one sample into slot 0 of
 * the block entity or falls back to the device block. An empty-hand click opens the analyst on the
 * server once a sample is present. The item checks run in a fixed order: tool items first, then an
 * occupied slot, then whether the held item is a recognised sample.
 */
package me.welbevik.unbound.machine.device;

import me.welbevik.unbound.item.MeterItem;
import me.welbevik.unbound.machine.DeviceBlock;
import me.welbevik.unbound.machine.Kind;
import me.welbevik.unbound.machine.Mark;
import me.welbevik.unbound.machine.Upgrade;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.spectral.Analyst;
import me.welbevik.unbound.spectral.Spectra;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The analysis rig. Right-clicking with a sample slots it in; with an empty
 * hand the analyst opens once a sample is loaded. Tools, meters and upgrades
 * are handed on to the device block untouched.
 */
public class SpectralLabBlock extends DeviceBlock {
    public SpectralLabBlock(Kind kind, Mark mark, BlockBehaviour.Properties properties) {
        super(kind, mark, properties);
    }

    /**
     * Only a non-empty stack used on a real spectral lab reaches the sample logic; an empty hand,
     * or a block entity of another type at pos, falls back to the device block.
     */
    @Override
    protected InteractionResult useItemOn(
        ItemStack held, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit
    ) {
        if (!held.isEmpty() && level.getBlockEntity(pos) instanceof SpectralLabBlockEntity lab) {
            // Tools always pass straight through to the device block.
            boolean tool =
                held.is(ModItems.TUNER.get()) || held.getItem() instanceof MeterItem || Upgrade.of(held) != null;
            if (tool) {
                return super.useItemOn(held, state, level, pos, player, hand, hit);
            }

            if (!lab.getItem(0).isEmpty()) {
                // Already loaded: leave the click to the device block.
                return super.useItemOn(held, state, level, pos, player, hand, hit);
            }

            // An item that Spectra.sample does not recognise gets a deny notice and sound. SUCCESS
            // is still returned, so the click counts as handled and the item is not used any
            // further.
            if (Spectra.sample(held) == null) {
                refuse(level, pos, player, "refuse.item");
                return InteractionResult.SUCCESS;
            }

            // The sample is slotted even without charge; the notice warns when
            // there is no power.
            if (!level.isClientSide()) {
                // consumeAndReturn splits one item off the held stack, so exactly one sample is
                // loaded even when the player holds several.
                lab.setItem(0, held.consumeAndReturn(1, player));
                level.playSound(
                    null, pos, ModSounds.of("act.spectrum.sample"), SoundSource.BLOCKS, 0.9f, 1.1f
                );
                // The notice kind and its message key follow the same energy check: zero or less
                // gives WARN with placed.no_power, otherwise HINT with placed.
                Notice.send(
                    player, lab.energy() <= 0 ? Notice.Kind.WARN : Notice.Kind.HINT,
                    message(lab.energy() <= 0 ? "placed.no_power" : "placed")
                );
            }

            // This is returned on both sides, so the client and server agree that the click was
            // handled, while only the server changes state.
            return InteractionResult.SUCCESS;
        }

        return super.useItemOn(held, state, level, pos, player, hand, hit);
    }

    /**
     * On the client this does nothing; the notice and sound come from the server alone.
     */
    private static void refuse(Level level, BlockPos pos, Player player, String key) {
        if (!level.isClientSide()) {
            Notice.send(player, Notice.Kind.DENY, message(key));
            level.playSound(
                null, pos, ModSounds.of("act.spectrum.deny"), SoundSource.BLOCKS, 0.7f, 0.6f
            );
        }
    }

    /**
     * For example, the key placed.no_power becomes message.unbound.spectral.placed.no_power.
     */
    private static Component message(String key) {
        return Component.translatable("message.unbound.spectral." + key);
    }

    /**
     * The analyst opens only for a server-side player who is not sneaking, on a lab whose slot
     * holds a recognised sample. The client, sneaking players and empty rigs fall through to the
     * device block.
     */
    @Override
    protected InteractionResult useWithoutItem(
        BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit
    ) {
        if (player instanceof ServerPlayer serverPlayer
            && !player.isSecondaryUseActive()
            && level.getBlockEntity(pos) instanceof SpectralLabBlockEntity lab
            && lab.source() != null) {
            Analyst.open(serverPlayer, lab);
            return InteractionResult.SUCCESS;
        }

        return super.useWithoutItem(state, level, pos, player, hit);
    }
}
