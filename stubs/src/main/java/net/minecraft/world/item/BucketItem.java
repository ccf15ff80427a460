// Stand-in for Minecraft's net.minecraft.world.item.BucketItem: a bucket holding a fluid it can pour out.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.BlockHitResult;
import org.jspecify.annotations.Nullable;

public class BucketItem extends Item {
    protected final Fluid content;

    public BucketItem(Fluid content, Properties properties) {
        super(properties);
        this.content = content;
    }

    public static ItemStack getEmptySuccessItem(ItemStack stack, Player player) {
        return player.hasInfiniteMaterials() ? stack : new ItemStack(Items.BUCKET);
    }

    /// Pours the fluid's source block at the position.
    public boolean emptyContents(@Nullable LivingEntity user, Level level, BlockPos pos, @Nullable BlockHitResult hit) {
        if (!level.getBlockState(pos).canBeReplaced()) {
            return false;
        }
        // Minecraft also fills waterloggable blocks and boils water away in ultrawarm dimensions;
        // neither happens here.
        boolean placed = level.setBlock(pos, content.defaultFluidState().createLegacyBlock(), 11);
        if (placed) {
            playEmptySound(user, level, pos);
        }
        return placed;
    }

    /**
     * Plays nothing, unlike Minecraft's bucket sound and game event.
     */
    protected void playEmptySound(@Nullable LivingEntity user, LevelAccessor level, BlockPos pos) {
    }
}
