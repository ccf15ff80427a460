/*
 * Hooks FieldCanvas into the level renderer's two transparency methods. In
 * executeClassicTransparency it draws first, using the render pass vanilla passes in. After
 * executeOit it draws with the main render target's colour and depth views. Both injections use
 * require = 0, so a missing target method skips that hook instead of failing mixin loading.
 */
package me.welbevik.unbound.mixin.client;

import com.mojang.renderpearl.api.commands.RenderPass;

import me.welbevik.unbound.client.render.field.FieldCanvas;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {

    @Inject(method = "executeClassicTransparency", at = @At("HEAD"), require = 0)
    private void unbound$storedFields(ChunkSectionsToRender chunkSectionsToRender,
                                      FeatureRenderDispatcher.PreparedFrame preparedFrame,
                                      RenderPass renderPass, CallbackInfo ci) {
        FieldCanvas.drawInWorld(renderPass);
    }

    @Inject(method = "executeOit", at = @At("TAIL"), require = 0)
    private void unbound$storedFieldsOverOit(ChunkSectionsToRender chunkSectionsToRender,
                                             FeatureRenderDispatcher.PreparedFrame preparedFrame, CallbackInfo ci) {
        // The target is fetched from the game renderer on each call, so the views passed on belong
        // to the target in use now.
        var target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        FieldCanvas.drawOverOit(target.getColorTextureView(), target.getDepthTextureView());
    }
}
