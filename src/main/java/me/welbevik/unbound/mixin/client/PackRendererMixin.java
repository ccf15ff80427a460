/*
 * Gives avatar renderers a pack layer and copies each avatar's worn pack into its render state.
 * The constructor hook adds one PackLayer per renderer. The extraction hook writes the pack into
 * the state that PackRenderStateMixin extended, and hides the cape while a pack is present.
 */
package me.welbevik.unbound.mixin.client;

import me.welbevik.unbound.client.comfort.PackLayer;
import me.welbevik.unbound.client.comfort.PackRenderState;
import me.welbevik.unbound.pack.PackWearer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AvatarRenderer.class)
public abstract class PackRendererMixin {

    @Inject(method = "<init>", at = @At("TAIL"))
    private void unbound$addPack(EntityRendererProvider.Context context, boolean slim, CallbackInfo ci) {
        // Casting through Object is needed because the compiler sees this as the mixin class. The
        // invoker cast works because AvatarRenderer is a LivingEntityRenderer.
        RenderLayerParent parent = (RenderLayerParent) (Object) this;
        ((LivingEntityRendererInvoker) this).unbound$addLayer(new PackLayer(parent, slim));
    }

    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/Avatar;Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;F)V",
            at = @At("TAIL"))
    private void unbound$extractPack(Avatar avatar, AvatarRenderState state, float partialTick, CallbackInfo ci) {
        // Written on every extraction, so an avatar that is not a PackWearer gets EMPTY rather
        // than a pack left in the state earlier.
        ItemStack pack = avatar instanceof PackWearer wearer ? wearer.unbound$pack() : ItemStack.EMPTY;
        ((PackRenderState) state).unbound$pack(pack);
        if (!pack.isEmpty()) state.showCape = false;
    }
}
