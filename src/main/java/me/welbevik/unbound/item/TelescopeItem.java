/*
 * Block item for a telescope that copies the block's tier at construction and uses it for both
 * rendering and animation. The GeckoLib renderer is built lazily from the tier's TelescopeModel
 * with a glowing layer. The controllers always loop the idle clip and add the block entity's spin
 * clip only for tiers that TelescopeBlockEntity reports as spinning.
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

import me.welbevik.unbound.block.telescope.TelescopeBlock;
import me.welbevik.unbound.block.telescope.TelescopeBlockEntity;
import me.welbevik.unbound.client.render.TelescopeModel;
import me.welbevik.unbound.sky.TelescopeTier;

import net.minecraft.world.item.Item;

import org.jspecify.annotations.Nullable;

/** The telescope block as an item, rendered with the animated model of its tier. */
public final class TelescopeItem extends DescribedBlockItem implements GeoItem {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Fixed for each item from its block; the renderer and the controllers both read it.
     */
    private final TelescopeTier tier;

    public TelescopeItem(TelescopeBlock block, Properties properties) {
        super(block, properties);
        this.tier = block.tier();
    }

    public TelescopeTier tier() {
        return tier;
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private @Nullable GeoItemRenderer<TelescopeItem> renderer;

            @Override
            public GeoItemRenderer<?> getGeoItemRenderer() {
                // Created on the first request and cached in the provider, so the model and glow
                // layer are set up once.
                if (renderer == null) {
                    renderer = new GeoItemRenderer<>(new TelescopeModel<>(tier));
                    renderer.withRenderLayer(new AutoGlowingGeoLayer<>(renderer));
                }
                return renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("main", 0, test -> test.setAndContinue(IDLE)));
        // A held telescope spins by the same rule and with the same animation as the placed block.
        if (TelescopeBlockEntity.spins(tier))
            controllers.add(new AnimationController<>("motion", 0,
                    test -> test.setAndContinue(TelescopeBlockEntity.SPIN)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
