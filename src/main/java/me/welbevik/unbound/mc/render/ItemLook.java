/*
 * Holds the inputs for drawing an item through the item renderer. The item is either loose, with a
 * given level and seed, or held by a living entity that supplies both. top and living overwrite
 * every field and return this, so a call can chain into draw, which reads the fields unchanged.
 */
package me.welbevik.unbound.mc.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public final class ItemLook {
    /**
     * Starts empty, so isEmpty is true until top or living is called.
     */
    private ItemStack stack = ItemStack.EMPTY;
    private ItemDisplayContext context = ItemDisplayContext.NONE;
    private @Nullable Level level;
    private @Nullable LivingEntity owner;
    private int seed;

    public ItemLook top(ItemStack stack, ItemDisplayContext context, @Nullable Level level, int id) {
        this.stack = stack;
        this.context = context;
        this.level = level;
        // Clears any owner left over from an earlier living call, so a reused instance does not
        // render with a stale entity.
        owner = null;
        seed = id;
        return this;
    }

    public ItemLook living(ItemStack stack, ItemDisplayContext context, LivingEntity owner) {
        this.stack = stack;
        this.context = context;
        level = owner.level();
        this.owner = owner;
        // The entity's id serves as the seed, so the same holder gets the same seed each time.
        seed = owner.getId();
        return this;
    }

    public boolean isEmpty() {
        return stack.isEmpty();
    }

    public void draw(Draw draw, PoseStack pose, int light, int overlay, int color) {
        Minecraft.getInstance().getItemRenderer().renderStatic(owner, stack, context, false, pose, draw.buffers(), level, light, overlay, seed);
    }
}
