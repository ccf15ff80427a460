/*
 * Renders an item once into an offscreen square texture, then draws that texture as a 16 by 16 GUI
 * quad as often as needed until close frees it. The constructor saves and restores the global
 * state it changes (scissor box, projection matrix, vertex sorting, model-view stack and bound
 * framebuffer), so the surrounding GUI frame carries on unchanged. The caller owns the target and
 * calls close once the icon is no longer drawn.
 */
package me.welbevik.unbound.mc.render;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

public final class IconTarget {
    private final TextureTarget target;

    public IconTarget(ItemStack stack, int size, GuiGraphics source) {
        var minecraft = Minecraft.getInstance();
        // Pending GUI geometry is drawn into the main framebuffer before the target is switched.
        source.flush();
        // Reads the raw GL scissor state so the scissor can be turned off for the offscreen draw,
        // where its screen-space box would clip wrongly, and then restored with the same box.
        boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        var old = new int[4];
        if (scissor) {
            GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, old);
            RenderSystem.disableScissor();
        }
        // The target is created with a depth buffer so the model's faces sort correctly. Clearing
        // to transparent black leaves everything outside the item at zero alpha.
        target = new TextureTarget(size, size, true, Minecraft.ON_OSX);
        target.setClearColor(0, 0, 0, 0);
        target.clear(Minecraft.ON_OSX);
        target.bindWrite(true);
        var projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        var sorting = RenderSystem.getVertexSorting();
        // The orthographic projection covers 0..16 on both axes, so the item's 16-unit GUI
        // footprint fills the whole target at any pixel size. The translation to -11000 places it
        // inside the 1000..21000 depth range.
        RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0, 16, 16, 0, 1000, 21000), VertexSorting.ORTHOGRAPHIC_Z);
        var modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        modelView.translation(0, 0, -11000);
        RenderSystem.applyModelViewMatrix();
        // A fresh GuiGraphics starts with its own pose stack, so the caller's GUI transforms don't
        // apply to the item.
        var graphics = new GuiGraphics(minecraft, minecraft.renderBuffers().bufferSource());
        graphics.renderItem(stack, 0, 0);
        graphics.flush();
        modelView.popMatrix();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setProjectionMatrix(projection, sorting);
        minecraft.getMainRenderTarget().bindWrite(true);
        if (scissor) RenderSystem.enableScissor(old[0], old[1], old[2], old[3]);
    }

    public int size() {
        // Returns the target's width in pixels, which is the size passed to the constructor.
        return target.width;
    }

    public void blit(GuiGraphics graphics, int x, int y, float z) {
        graphics.flush();
        var matrix = graphics.pose().last().pose();
        RenderSystem.setShaderTexture(0, target.getColorTextureId());
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.enableBlend();
        // The depth test is on so z decides whether the icon lands in front of or behind other GUI
        // layers.
        RenderSystem.enableDepthTest();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        var buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        // V is flipped, 1 at the top, because rows of the framebuffer texture start at the bottom.
        // The quad is always 16 by 16 GUI units, whatever the target's pixel size.
        buffer.addVertex(matrix, x, y, z).setUv(0, 1);
        buffer.addVertex(matrix, x, y + 16, z).setUv(0, 0);
        buffer.addVertex(matrix, x + 16, y + 16, z).setUv(1, 0);
        buffer.addVertex(matrix, x + 16, y, z).setUv(1, 1);
        BufferUploader.drawWithShader(buffer.buildOrThrow());
        RenderSystem.disableDepthTest();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    public void close() {
        target.destroyBuffers();
    }
}
