// Stand-in for the renderpearl PrimitiveTopology: how vertices form primitives.
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology {
    LINES(2),
    TRIANGLES(3),
    TRIANGLE_STRIP(3),
    QUADS(4);

    public final int primitiveLength;

    PrimitiveTopology(int primitiveLength) {
        this.primitiveLength = primitiveLength;
    }

    public int indexCount(int vertices) {
        return this == QUADS ? vertices / 4 * 6 : vertices;
    }
}
