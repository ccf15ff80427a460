// Stand-in for Minecraft's ByteBufferBuilder: a growable byte area that vertices are written into.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.util.UncheckedAutoCloseable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteBufferBuilder implements UncheckedAutoCloseable {
    private ByteBuffer buffer;

    public ByteBufferBuilder(int capacity) {
        this.buffer = ByteBuffer.allocate(Math.max(capacity, 16)).order(ByteOrder.nativeOrder());
    }

    public static ByteBufferBuilder exactlySized(int capacity) {
        return new ByteBufferBuilder(capacity);
    }

    ByteBuffer reserve(int bytes) {
        if (buffer.remaining() < bytes) {
            ByteBuffer grown = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + bytes))
                    .order(ByteOrder.nativeOrder());
            grown.put(buffer.flip());
            buffer = grown;
        }
        return buffer;
    }

    ByteBuffer take() {
        ByteBuffer written = ByteBuffer.allocate(buffer.position()).order(ByteOrder.nativeOrder());
        written.put(buffer.flip()).flip();
        buffer.clear();
        return written;
    }

    public void clear() {
        buffer.clear();
    }

    @Override
    public void close() {
        buffer.clear();
    }
}
