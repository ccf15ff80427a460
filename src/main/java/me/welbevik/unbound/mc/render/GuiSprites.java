/*
 * Batches many axis-aligned rectangles that all show one GUI-atlas sprite, each with its own tint,
 * and draws them in a single immediate-mode call. begin resolves the sprite and snapshots the pose
 * matrix, add records rectangles, and submit flushes pending GUI batches, binds the atlas and
 * emits every rectangle.
 */
package me.welbevik.unbound.mc.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Arrays;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

public final class GuiSprites {
    private final TextureAtlasSprite sprite;
    private final Matrix4f pose;
    /**
     * Holds four ints per rectangle as left, top, right and bottom. Rectangle i occupies
     * rects[i*4..i*4+3] and its tint is colors[i].
     */
    private int[] rects = new int[64 * 4];
    private int[] colors = new int[64];
    private int count;

    private GuiSprites(Matrix4f pose, TextureAtlasSprite sprite) {
        this.pose = pose;
        this.sprite = sprite;
    }

    public static GuiSprites begin(GuiGraphics graphics, ResourceLocation location, @Nullable ScreenRectangle scissor) {
        return new GuiSprites(new Matrix4f(graphics.pose().last().pose()), Atlases.gui().getSprite(location));
    }

    public void add(int x, int y, int width, int height, int colour) {
        // Both arrays double together: at 64 rectangles colors grows to 128 and rects to 64*8 =
        // 512 ints, which is 128*4.
        if (count == colors.length) {
            colors = Arrays.copyOf(colors, count * 2);
            rects = Arrays.copyOf(rects, count * 8);
        }
        int i = count * 4;
        rects[i] = x;
        rects[i + 1] = y;
        // Stores the right and bottom edges so submit can use them directly as vertex coordinates;
        // x 5 with width 10 gives a right edge of 15.
        rects[i + 2] = x + width;
        rects[i + 3] = y + height;
        colors[count++] = colour;
    }

    public void submit(GuiGraphics graphics) {
        if (count == 0) return;
        // Flushing draws batched GUI geometry first, so it lands beneath these sprites and is not
        // drawn with the atlas and shader bound below.
        graphics.flush();
        // Each rectangle is mapped to the whole sprite, so the sprite is stretched to the
        // rectangle's size rather than tiled.
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();
        RenderSystem.setShaderTexture(0, sprite.atlasLocation());
        RenderSystem.setShader(Pipeline::texColor);
        RenderSystem.enableBlend();
        var buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        for (int i = 0; i < count; i++) {
            int j = i * 4;
            int color = colors[i];
            buffer.addVertex(pose, rects[j], rects[j + 1], 0).setUv(u0, v0).setColor(color);
            buffer.addVertex(pose, rects[j], rects[j + 3], 0).setUv(u0, v1).setColor(color);
            buffer.addVertex(pose, rects[j + 2], rects[j + 3], 0).setUv(u1, v1).setColor(color);
            buffer.addVertex(pose, rects[j + 2], rects[j + 1], 0).setUv(u1, v0).setColor(color);
        }
        BufferUploader.drawWithShader(buffer.buildOrThrow());
        // Only blending is switched off here. The blend function in effect during the draw is
        // whatever was already set.
        RenderSystem.disableBlend();
    }
}
