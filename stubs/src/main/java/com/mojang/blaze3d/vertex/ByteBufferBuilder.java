// Stand-in for Minecraft's ByteBufferBuilder: the byte area a BufferBuilder writes into; nothing is kept here.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.util.UncheckedAutoCloseable;

public class ByteBufferBuilder implements UncheckedAutoCloseable {
    public ByteBufferBuilder(int capacity) {
    }

    public static ByteBufferBuilder exactlySized(int capacity) {
        return new ByteBufferBuilder(capacity);
    }

    @Override
    public void close() {
    }
}
