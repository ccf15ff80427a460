// Stand-in for Minecraft's BufferBuilder: counts the vertices it is given and builds MeshData of their size; no bytes are drawn.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import java.nio.ByteBuffer;
import org.jspecify.annotations.Nullable;

public class BufferBuilder implements VertexConsumer {
    private final PrimitiveTopology topology;
    private final VertexFormat format;
    private int vertices;

    public BufferBuilder(ByteBufferBuilder bytes, PrimitiveTopology topology, VertexFormat format) {
        this.topology = topology;
        this.format = format;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        // Setter values are dropped and no element check is made; Minecraft throws when a vertex
        // lacks elements its format needs.
        vertices++;
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public VertexConsumer setColor(int argb) {
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }

    @Override
    public void addVertex(float x, float y, float z, int color, float u, float v, int overlayCoords, int lightCoords,
                          float normalX, float normalY, float normalZ) {
        vertices++;
    }

    public @Nullable MeshData build() {
        int count = vertices;
        // Counting restarts for reuse; Minecraft's builder rejects vertices after build.
        vertices = 0;
        if (count == 0) return null;
        return new MeshData(ByteBuffer.allocate(count * format.getVertexSize()),
                new MeshData.DrawState(format, count, topology.indexCount(count), topology));
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) throw new IllegalStateException("BufferBuilder was empty");
        return mesh;
    }
}
