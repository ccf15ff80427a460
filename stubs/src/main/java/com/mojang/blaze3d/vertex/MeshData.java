// Stand-in for Minecraft's MeshData: the vertex bytes a BufferBuilder built and how many vertices and indices they make.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.util.UncheckedAutoCloseable;
import java.nio.ByteBuffer;

public class MeshData implements UncheckedAutoCloseable {
    private final ByteBuffer vertexBuffer;
    private final DrawState drawState;

    public MeshData(ByteBuffer vertexBuffer, DrawState drawState) {
        this.vertexBuffer = vertexBuffer;
        this.drawState = drawState;
    }

    public ByteBuffer vertexBuffer() {
        return vertexBuffer;
    }

    public DrawState drawState() {
        return drawState;
    }

    @Override
    public void close() {
    }

    public record DrawState(VertexFormat format, int vertexCount, int indexCount, PrimitiveTopology topology) {
    }
}
