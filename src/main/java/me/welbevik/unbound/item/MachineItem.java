/*
 * Block item for a machine, drawn in hand and inventory by a Geckolib item renderer with looping
 * animations. The renderer is built on demand from a model selected by the item's name, with a
 * glowing layer and a hidden-bones layer. registerControllers adds one controller for each pose
 * entry, looping the animation of that name. The tooltip appends an optional translated hint after
 * the block item's own lines.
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

import java.util.List;
import java.util.function.Consumer;

import me.welbevik.unbound.client.render.HiddenBonesLayer;
import me.welbevik.unbound.client.render.MachineModel;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;

import org.jspecify.annotations.Nullable;

/**
 * Block item of a machine, rendered through a Geckolib item renderer with glowing and hidden-bone layers.
 * Each pose name gets its own controller looping that animation.
 */
public class MachineItem extends BlockItem implements GeoItem {

    /**
     * Geckolib keeps this item's animation state here. It is created once with the item and handed
     * out by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final String name;
    /**
     * Animation names. Each entry becomes one controller, named after the entry, that loops the
     * animation of the same name.
     */
    private final List<String> pose;

    public MachineItem(Block block, String name, List<String> pose, Properties properties) {
        super(block, properties);
        this.name = name;
        this.pose = pose;
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {

            // Held per provider, so each render provider builds its renderer at most once.
            private @Nullable GeoItemRenderer<MachineItem> renderer;

            @Override
            public GeoItemRenderer<?> getGeoItemRenderer() {
                // Built on the first request and reused afterwards, so the model and both layers
                // are set up only once.
                if (renderer == null) {
                    renderer = new GeoItemRenderer<>(new MachineModel<>(name));
                    renderer.withRenderLayer(new AutoGlowingGeoLayer(renderer));
                    renderer.withRenderLayer(new HiddenBonesLayer(renderer));
                }
                return renderer;
            }
        });
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> builder, TooltipFlag flag) {
        // The parent's lines come first. The hint follows only when its translation key exists.
        super.appendHoverText(stack, context, display, builder, flag);
        String hint = getDescriptionId() + ".hint";
        if (Language.getInstance().has(hint)) {
            TooltipParagraph.add(Language.getInstance().getOrDefault(hint), builder, ChatFormatting.GRAY);
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller per pose name lets several animations run side by side, each on its own
        // controller.
        for (String state : pose) {
            RawAnimation anim = RawAnimation.begin().thenLoop(state);
            AnimationController<MachineItem> controller =
                    new AnimationController<>(state, 0, test -> test.setAndContinue(anim));
            controllers.add(controller);
        }
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
