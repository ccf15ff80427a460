/*
 * Bucket for one of the mod's liquids. It places its fluid as a vanilla bucket does, but takes the
 * emptying sound from a Liquid object and adds an optional translated hint to the tooltip.
 * emptyContents first decides whether the target cell can take the fluid. If it cannot, it retries
 * once on the neighbour across the hit face, and only after that breaks and replaces the block.
 */
package me.welbevik.unbound.item;

import java.util.function.Consumer;

import me.welbevik.unbound.liquid.Liquid;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

public class LiquidBucketItem extends BucketItem {

    private final Liquid liquid;

    public LiquidBucketItem(Liquid liquid, Fluid fluid, Properties properties) {
        super(fluid, properties);
        this.liquid = liquid;
    }

    public Liquid liquid() {
        return liquid;
    }

    @Override
    public boolean emptyContents(@Nullable LivingEntity player, Level level, BlockPos pos,
                                 @Nullable BlockHitResult hit) {
        BlockState state = level.getBlockState(pos);
        boolean replaceable = state.canBeReplaced(content);
        // Air always takes the fluid. A replaceable block takes it unless a sneaking entity aimed
        // at it with a hit, in which case the fluid goes next to it instead.
        boolean canPlace = state.isAir() || (replaceable && !(player != null && player.isShiftKeyDown() && hit != null));
        if (!canPlace) {
            // The retry passes a null hit, so it cannot recurse again: if the neighbour also
            // refuses, the result is false.
            return hit != null && emptyContents(player, level,
                    hit.getBlockPos().relative(hit.getDirection()), null);
        }
        // Replaceable blocks that are not liquids are broken with drops on the server before the
        // fluid overwrites them. A liquid already in the cell is simply replaced.
        if (!level.isClientSide() && replaceable && !state.liquid()) {
            level.destroyBlock(pos, true);
        }
        // Flags 11 request a neighbour update, a client sync and an immediate re-render. A
        // setBlock that fails still counts as success when the cell already holds a fluid source.
        if (!level.setBlock(pos, content.defaultFluidState().createLegacyBlock(), 11) && !state.getFluidState().isSource()) {
            return false;
        }
        playEmptySound(player, level, pos);
        return true;
    }

    @Override
    protected void playEmptySound(@Nullable LivingEntity player, LevelAccessor level, BlockPos pos) {
        // The sound comes from the Liquid rather than the fluid. The FLUID_PLACE game event lets
        // vibration listeners notice the placement.
        level.playSound(player, pos, liquid.emptySound(), SoundSource.BLOCKS, 1.0F, 1.0F);
        level.gameEvent(player, GameEvent.FLUID_PLACE, pos);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> builder, TooltipFlag flag) {
        // The hint appears only when the language has a key made of the description id plus .hint,
        // so buckets without one get no extra line.
        String hint = getDescriptionId() + ".hint";
        if (Language.getInstance().has(hint)) {
            TooltipParagraph.add(Language.getInstance().getOrDefault(hint), builder, ChatFormatting.GRAY);
        }
    }
}
