package me.welbevik.unbound.client.render;

import com.geckolib.cache.GeckoLibResources;

import me.welbevik.unbound.client.RenderCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;

/**
 * Frustum tests for models, sized from the model's reach
 * ({@link ModelReach}). With a shader pack active every model counts as
 * visible.
 */
public final class FrameBox {
    // When false, every model counts as visible.
    public static boolean enabled = true;

    private FrameBox() {}

    // The model's reach around the block, raised to cullTop when that is
    // given and higher.
    public static boolean block(final Identifier model, final BlockPos pos, final double cullTop) {
        if (!enabled || RenderCompat.shaderPack()) return true;
        final ModelReach reach = ModelReach.of(GeckoLibResources.getBakedModels().getModel(model));
        AABB box = reach.block(pos);
        // NaN means no cullTop. A lower cullTop never shrinks the box.
        if (!Double.isNaN(cullTop) && cullTop > box.maxY)
            box = box.setMaxY(cullTop);
        return visible(box);
    }

    // A box around the block centre sized from the model's sphere reach with
    // a margin, reaching one block below the model's bottom.
    public static boolean sphere(final Identifier model, final BlockPos pos) {
        if (!enabled || RenderCompat.shaderPack()) return true;
        final ModelReach reach = ModelReach.of(GeckoLibResources.getBakedModels().getModel(model));
        // Example: a sphere reach of 4 gives 4 * 1.25 + 1 = 6. Reaches under 1 count as 1.
        final double radius = Math.max(1, reach.sphere()) * 1.25 + 1;
        final double cx = pos.getX() + 0.5, cz = pos.getZ() + 0.5;
        // The bottom is the lower of the block and the model's bottom, then one block more.
        return visible(new AABB(
            cx - radius, pos.getY() + Math.min(0, reach.bottom()) - 1, cz - radius,
            cx + radius, pos.getY() + radius, cz + radius
        ));
    }

    private static boolean visible(final AABB box) {
        return Minecraft.getInstance().gameRenderer.mainCamera()
            .getCullFrustum().isVisible(box);
    }
}
