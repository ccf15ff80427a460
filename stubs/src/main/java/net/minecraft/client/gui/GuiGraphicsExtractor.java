// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphicsExtractor: the GUI drawing context; draws nothing, keeps its size and pose stack.
package net.minecraft.client.gui;

import java.util.List;
import java.util.Optional;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.jspecify.annotations.Nullable;
import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class GuiGraphicsExtractor {
    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final GuiRenderState guiRenderState = new GuiRenderState();

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    /** Starts a new layer above everything drawn so far. */
    public void nextStratum() {
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
    }

    /**
     * No scissor stack is kept here, so enable and disable calls need not pair, whereas the game's
     * stack is popped here and throws when it is empty.
     */
    public void disableScissor() {
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    public void fill(RenderPipeline pipeline, int x0, int y0, int x1, int y1, int color) {
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int colorFrom, int colorTo) {
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight, int color) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int uWidth, int vHeight, int textureWidth, int textureHeight, int color) {
    }

    public void blit(GpuTextureView texture, GpuSampler sampler, int x0, int y0, int x1, int y1,
            float u0, float u1, float v0, float v1) {
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height, int color) {
    }

    public void blitSprite(RenderPipeline pipeline, TextureAtlasSprite sprite, int x, int y, int width, int height, int color) {
    }

    public void item(ItemStack stack, int x, int y) {
    }

    public void fakeItem(ItemStack stack, int x, int y) {
    }

    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
    }

    public void itemDecorations(Font font, ItemStack stack, int x, int y, @Nullable String count) {
    }

    public void entity(EntityRenderState state, float scale, Vector3f translation, Quaternionf rotation,
            @Nullable Quaternionf cameraOrientation, int x0, int y0, int x1, int y1) {
    }

    /**
     * Tooltips are dropped here, whereas the game keeps one deferred tooltip and draws it on top
     * at the end of the frame.
     */
    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
    }

    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) {
    }

    public void setTooltipForNextFrame(Font font, List<Component> lines, Optional<?> image, int x, int y,
            @Nullable Identifier style, boolean focused) {
    }
}
