/*
 * An item form of a rocket block that draws itself with GeckoLib using the rocket model for the
 * block's tier. The tier is read from the block once, at construction. The renderer, with glowing
 * and hidden-bone layers, is built on first request and then reused. Two animation controllers run
 * at once: one loops the idle animation and one plays the cabin-on gauge animation.
 */
package me.welbevik.unbound.item;

import com.geckolib.animatable.GeoItem;
import com.geckolib.animatable.client.GeoRenderProvider;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.renderer.GeoItemRenderer;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;
import com.geckolib.util.GeckoLibUtil;

import java.util.function.Consumer;

import me.welbevik.unbound.block.rocket.RocketBlock;
import me.welbevik.unbound.client.render.HiddenBonesLayer;
import me.welbevik.unbound.client.render.RocketModel;
import me.welbevik.unbound.rocket.RocketGauges;
import me.welbevik.unbound.rocket.RocketTier;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;

import org.jspecify.annotations.Nullable;

/** A rocket as an item, rendered with the rocket model of its block's tier. */
public final class RocketItem extends BlockItem implements GeoItem
{
    /**
     * Built once and shared by every rocket item; it loops the "idle" animation.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");

    private final RocketTier tier;
    /**
     * Per-item GeckoLib cache that holds the animation state for this item.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public RocketItem(RocketBlock block, Properties props)
    {
        super(block, props);
        // The tier is fixed from the block, so the item always renders its block's model.
        this.tier = block.tier();
    }

    public RocketTier tier() { return tier; }

    @Override
    public void createGeoRenderer(Consumer<com.geckolib.animatable.client.GeoRenderProvider> consumer)
    {
        consumer.accept(new com.geckolib.animatable.client.GeoRenderProvider()
        {
            private @Nullable GeoItemRenderer<RocketItem> renderer;

            @Override
            public GeoItemRenderer<?> getGeoItemRenderer()
            {
                // Built on the first call and reused; the glow and hidden-bones layers are added
                // only at that time.
                if (renderer == null)
                {
                    renderer = new GeoItemRenderer<>(new RocketModel<>(tier));
                    renderer.withRenderLayer(new AutoGlowingGeoLayer<>(renderer));
                    renderer.withRenderLayer(new HiddenBonesLayer(renderer));
                }
                return renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar c)
    {
        // Both controllers use a transition of 0 ticks. "main" keeps IDLE running while "power"
        // holds RocketGauges.CABIN_ON.
        c.add(new AnimationController<>("main", 0, s -> s.setAndContinue(IDLE)));
        c.add(new AnimationController<>("power", 0, s -> s.setAndContinue(RocketGauges.CABIN_ON)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
