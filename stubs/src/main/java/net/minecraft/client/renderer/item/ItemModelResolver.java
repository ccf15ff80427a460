// Stand-in for Minecraft's ItemModelResolver: fills an item render state with the stack to show.
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

public class ItemModelResolver {
    /**
     * This stub ignores the display context, level, entity and seed, while Minecraft's resolver
     * uses them to pick and fill the item's model.
     */
    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context,
                                 @Nullable Level level, @Nullable LivingEntity entity, int seed) {
        state.clear();
        state.set(stack);
    }

    public void updateForLiving(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context,
                                LivingEntity entity) {
        state.clear();
        state.set(stack);
    }
}
