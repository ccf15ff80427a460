// Stand-in for Minecraft's Std140Builder: writes floats and vectors into a ByteBuffer with std140 alignment.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.lwjgl.system.MemoryStack;

public final class Std140Builder {
    private final ByteBuffer buffer;

    private Std140Builder(ByteBuffer buffer) {
        this.buffer = buffer.order(ByteOrder.nativeOrder());
    }

    public static Std140Builder onStack(MemoryStack stack, int size) {
        return new Std140Builder(stack.calloc(size));
    }

    private void align(int alignment) {
        int position = buffer.position();
        buffer.position((position + alignment - 1) / alignment * alignment);
    }

    public Std140Builder putVec2(float x, float y) {
        align(8);
        buffer.putFloat(x).putFloat(y);
        return this;
    }

    public Std140Builder putVec4(float x, float y, float z, float w) {
        align(16);
        buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
        return this;
    }

    public ByteBuffer get() {
        return buffer.flip();
    }
}
