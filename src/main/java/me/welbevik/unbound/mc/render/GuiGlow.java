/*
 * Draws GUI fills and textured quads with additive blending, so their colour is added to what is
 * already on screen, and registers textures built from ARGB pixel arrays. fill goes through a
 * custom RenderType whose setup and teardown lambdas switch blending on and off around the batched
 * draw. blit flushes pending GUI geometry, draws one quad immediately with the same blend state
 * and restores the default afterwards. texture stands apart from the other two, but once it has
 * registered a texture, blit can sample it.
 */
package me.welbevik.unbound.mc.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;

public final class GuiGlow {
    /**
     * Source colour times source alpha is added to the destination (factor ONE), so overlapping
     * glows brighten instead of covering each other. Depth writes are off while drawing and are
     * restored, along with the default blend function, in the teardown lambda.
     */
    private static final RenderType ADD = new RenderType(
        "unbound_gui_glow",
        DefaultVertexFormat.POSITION_COLOR,
        VertexFormat.Mode.QUADS,
        1536,
        false,
        false,
        () -> {
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            RenderSystem.depthMask(false);
        },
        () -> {
            RenderSystem.depthMask(true);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
        }
    ) {};

    private GuiGlow() {}

    public static void fill(GuiGraphics graphics, int x1, int y1, int x2, int y2, int color) {
        // Uses GuiGraphics' batched fill, so the quad is drawn only when that RenderType's buffer
        // is flushed, and the additive state above is applied at that moment.
        graphics.fill(ADD, x1, y1, x2, y2, color);
    }

    public static void blit(GuiGraphics graphics, ResourceLocation texture, int x, int y, float u, float v, int width, int height, int tw, int th, int color) {
        // Flushing first draws any batched GUI geometry under its own state, which keeps draw
        // order and stops the blend changes below from affecting it.
        graphics.flush();
        var matrix = graphics.pose().last().pose();
        // Texture coordinates are normalised by the full texture size: for u=16, width=32 and
        // tw=64 the quad spans u 0.25 to 0.75.
        float u0 = u / tw;
        float u1 = (u + width) / tw;
        float v0 = v / th;
        float v1 = (v + height) / th;
        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.setShader(Pipeline::texColor);
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.depthMask(false);
        var buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        // Vertices go top-left, bottom-left, bottom-right, top-right, and the same colour on all
        // four tints the whole texture evenly.
        buffer.addVertex(matrix, x, y, 0).setUv(u0, v0).setColor(color);
        buffer.addVertex(matrix, x, y + height, 0).setUv(u0, v1).setColor(color);
        buffer.addVertex(matrix, x + width, y + height, 0).setUv(u1, v1).setColor(color);
        buffer.addVertex(matrix, x + width, y, 0).setUv(u1, v0).setColor(color);
        BufferUploader.drawWithShader(buffer.buildOrThrow());
        // Puts back the state that GUI rendering expects, mirroring the teardown of ADD.
        RenderSystem.depthMask(true);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    public static void texture(ResourceLocation location, int size, int[] pixels, boolean blur) {
        // Makes a square texture of size by size. pixels must hold at least size*size entries in
        // row-major order, indexed y*size+x.
        var texture = new DynamicTexture(size, size, false);
        var image = texture.getPixels();
        if (image != null) {
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // Input is ARGB while the native image stores ABGR, so each pixel is converted
                    // before it is written.
                    image.setPixelRGBA(x, y, FastColor.ABGR32.fromArgb32(pixels[y * size + x]));
                }
            }
            texture.upload();
        }
        // blur selects linear filtering and the second argument leaves mipmapping off. The texture
        // is registered even when no pixel image was available to fill.
        texture.setFilter(blur, false);
        Minecraft.getInstance().getTextureManager().register(location, texture);
    }
}
