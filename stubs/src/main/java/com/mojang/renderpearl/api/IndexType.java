// Stand-in for the renderpearl index type: the width of one index.
package com.mojang.renderpearl.api;

public enum IndexType {
    SHORT(2),
    INT(4);

    public final int bytes;

    IndexType(int bytes) {
        this.bytes = bytes;
    }
}
