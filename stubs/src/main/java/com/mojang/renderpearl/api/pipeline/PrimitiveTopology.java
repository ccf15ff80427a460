// Stand-in for the renderpearl PrimitiveTopology: how vertices form primitives.
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology {
    TRIANGLES,
    QUADS;

    public int indexCount(int vertices) {
        return this == QUADS ? vertices / 4 * 6 : vertices;
    }
}
