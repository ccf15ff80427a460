// Stand-in for Minecraft's BufferBuilder: writes vertices of a format into a ByteBufferBuilder and builds MeshData.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import java.nio.ByteBuffer;
import org.jspecify.annotations.Nullable;

public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder bytes;
    private final PrimitiveTopology topology;
    private final VertexFormat format;
    private final int vertexSize;
    private int vertices;
    private int base = -1;

    public BufferBuilder(ByteBufferBuilder bytes, PrimitiveTopology topology, VertexFormat format) {
        this.bytes = bytes;
        this.topology = topology;
        this.format = format;
        this.vertexSize = format.getVertexSize();
    }

    private void put(String element, float a, float b, float c) {
        if (base < 0 || !format.contains(element)) return;
        ByteBuffer buffer = bytes.reserve(0);
        int at = base + format.getElement(element).offset();
        buffer.putFloat(at, a);
        buffer.putFloat(at + 4, b);
        if (format.getElement(element).size() >= 12) buffer.putFloat(at + 8, c);
    }

    private void putShorts(String element, int a, int b) {
        if (base < 0 || !format.contains(element)) return;
        ByteBuffer buffer = bytes.reserve(0);
        int at = base + format.getElement(element).offset();
        buffer.putShort(at, (short) a);
        buffer.putShort(at + 2, (short) b);
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        ByteBuffer buffer = bytes.reserve(vertexSize);
        base = buffer.position();
        buffer.put(new byte[vertexSize]);
        vertices++;
        put("Position", x, y, z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        if (base < 0 || !format.contains("Color")) return this;
        ByteBuffer buffer = bytes.reserve(0);
        int at = base + format.getElement("Color").offset();
        buffer.put(at, (byte) red).put(at + 1, (byte) green).put(at + 2, (byte) blue).put(at + 3, (byte) alpha);
        return this;
    }

    @Override
    public VertexConsumer setColor(int argb) {
        return setColor(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24);
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        put("UV0", u, v, 0.0F);
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        putShorts("UV1", u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        putShorts("UV2", u, v);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        if (base < 0 || !format.contains("Normal")) return this;
        ByteBuffer buffer = bytes.reserve(0);
        int at = base + format.getElement("Normal").offset();
        buffer.put(at, (byte) (x * 127.0F)).put(at + 1, (byte) (y * 127.0F)).put(at + 2, (byte) (z * 127.0F));
        return this;
    }

    @Override
    public void addVertex(float x, float y, float z, int color, float u, float v, int overlayCoords, int lightCoords,
                          float normalX, float normalY, float normalZ) {
        addVertex(x, y, z).setColor(color).setUv(u, v).setOverlay(overlayCoords).setLight(lightCoords)
                .setNormal(normalX, normalY, normalZ);
    }

    public @Nullable MeshData build() {
        ByteBuffer written = bytes.take();
        int count = vertices;
        vertices = 0;
        base = -1;
        if (count == 0) return null;
        return new MeshData(written, new MeshData.DrawState(format, count, topology.indexCount(count), topology));
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) throw new IllegalStateException("BufferBuilder was empty");
        return mesh;
    }
}
