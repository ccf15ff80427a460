/*
 * Draws 2D sky shapes as four-vertex quads into a shared vertex buffer, placing them on a sphere
 * around the viewer. Each brush call turns its corners into vertices; every vertex's 2D point goes
 * through the sky view to get a direction, which is scaled by the fixed radius. Sprites come from
 * the atlas and are cached by name. Untextured shapes reuse the centre UV of one single-pixel
 * sprite.
 */
package me.welbevik.unbound.client.observe;

import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.HashMap;
import java.util.Map;

import me.welbevik.unbound.client.gui.Ui;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

final class MeshBrush implements SkyBrush {

    private final BufferBuilder builder;

    private final SkyView view;

    private final TextureAtlas atlas;

    private final float radius;

    /**
     * Name-to-sprite cache, so each sprite name hits the atlas at most once per brush.
     */
    private final Map<String, TextureAtlasSprite> sprites = new HashMap<>();

    /**
     * Scratch vector that every vertex call overwrites, avoiding one allocation per vertex.
     */
    private final Vector3f direction = new Vector3f();

    private final float plainU;

    private final float plainV;

    MeshBrush(BufferBuilder builder, SkyView view, TextureAtlas atlas, float radius) {
        this.builder = builder;
        this.view = view;
        this.atlas = atlas;
        this.radius = radius;
        // Untextured shapes sample the centre of a single-pixel sprite
        TextureAtlasSprite sprite = find("observatory/pixel");
        this.plainU = (sprite.getU0() + sprite.getU1()) / 2F;
        this.plainV = (sprite.getV0() + sprite.getV1()) / 2F;
    }

    private TextureAtlasSprite find(String name) {
        return sprites.computeIfAbsent(name, $ -> atlas.getSprite(Ui.sprite(name)));
    }

    private void vertex(float x, float y, float u, float v, int color) {
        // The view fills the direction for this 2D point, and scaling by radius puts the vertex on
        // the sphere's surface.
        view.direction(x, y, direction);
        builder.addVertex(direction.x * radius, direction.y * radius, direction.z * radius)
                .setUv(u, v)
                .setColor(color);
    }

    @Override
    public void fill(float x1, float y1, float x2, float y2, int color) {
        // Corners go x1y1, x1y2, x2y2, x2y1, the same winding that sprite and line use.
        vertex(x1, y1, plainU, plainV, color);
        vertex(x1, y2, plainU, plainV, color);
        vertex(x2, y2, plainU, plainV, color);
        vertex(x2, y1, plainU, plainV, color);
    }

    @Override
    public void sprite(String name, float x, float y, float width, float height, int color) {
        TextureAtlasSprite sprite = find(name);
        // The sprite's U0/V0 corner lands at (x, y) and U1/V1 at the opposite corner.
        vertex(x, y, sprite.getU0(), sprite.getV0(), color);
        vertex(x, y + height, sprite.getU0(), sprite.getV1(), color);
        vertex(x + width, y + height, sprite.getU1(), sprite.getV1(), color);
        vertex(x + width, y, sprite.getU1(), sprite.getV0(), color);
    }

    @Override
    public void quad(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4, int color) {
        // Corners are emitted in the caller's order, so they must already run around the quad's
        // edge.
        vertex(x1, y1, plainU, plainV, color);
        vertex(x2, y2, plainU, plainV, color);
        vertex(x3, y3, plainU, plainV, color);
        vertex(x4, y4, plainU, plainV, color);
    }

    @Override
    public void line(float x1, float y1, float x2, float y2,
                     float width, int color) {
        float length = Mth.length(x2 - x1, y2 - y1);
        // Skipping segments shorter than half a unit also avoids dividing by a zero length.
        if (length < 0.5F) return;
        // Half-width offset perpendicular to the line direction
        float offsetX = -(y2 - y1) / length * width / 2F;
        float offsetY = (x2 - x1) / length * width / 2F;
        vertex(x1 - offsetX, y1 - offsetY, plainU, plainV, color);
        vertex(x1 + offsetX, y1 + offsetY, plainU, plainV, color);
        vertex(x2 + offsetX, y2 + offsetY, plainU, plainV, color);
        vertex(x2 - offsetX, y2 - offsetY, plainU, plainV, color);
    }
}
