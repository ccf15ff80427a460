/*
 * Gives the console's item form a GeckoLib renderer and a spin animation that always loops. The
 * render provider builds its renderer lazily on the first request, from ShipyardModel with a
 * glowing layer and a hidden-bones layer, then returns that same instance on every later call.
 */
package me.welbevik.unbound.space.yard;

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

import me.welbevik.unbound.client.render.HiddenBonesLayer;
import me.welbevik.unbound.client.render.ShipyardModel;
import me.welbevik.unbound.item.DescribedBlockItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

import org.jspecify.annotations.Nullable;

/**
 * The shipyard console's block item, drawn with the same animated, spinning model as the placed block.
 */
public final class ShipyardItem extends DescribedBlockItem implements GeoItem {

    /**
     * Animation cache that GeckoLib reads through getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public ShipyardItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {

            // Stays null until the first getGeoItemRenderer call.
            private @Nullable GeoItemRenderer<ShipyardItem> renderer;

            @Override
            public GeoItemRenderer<?> getGeoItemRenderer() {
                // Built on first request, not when the provider is created; both layers are added
                // once, at that point.
                if (this.renderer == null) {
                    this.renderer = new GeoItemRenderer<>(new ShipyardModel<>());
                    this.renderer.withRenderLayer(new AutoGlowingGeoLayer<>(this.renderer));
                    this.renderer.withRenderLayer(HiddenBonesLayer.of(this.renderer));
                }

                return this.renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        RawAnimation spin = RawAnimation.begin().thenLoop("spin");
        // No transition and no condition: the spin loop starts at once and keeps playing wherever
        // the item is drawn.
        controllers.add(new AnimationController<>("spin", 0, test -> test.setAndContinue(spin)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
