// Stand-in for Minecraft's net.minecraft.client.resources.model.geometry.BakedQuad: one baked model face, its four corners and material.
package net.minecraft.client.resources.model.geometry;

import java.util.List;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import org.joml.Vector3fc;

/** positions and packedUVs hold the four corners in order. */
public record BakedQuad(List<Vector3fc> positions, long[] packedUVs, Direction direction, MaterialInfo materialInfo) {
    public Vector3fc position(int corner) {
        return positions.get(corner);
    }

    public long packedUV(int corner) {
        return packedUVs[corner];
    }

    public record MaterialInfo(TextureAtlasSprite sprite, ChunkSectionLayer layer, int lightEmission) {
    }
}
