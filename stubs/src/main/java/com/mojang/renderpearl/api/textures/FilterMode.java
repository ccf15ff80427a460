// Stand-in for the renderpearl FilterMode: texture sampling filters.
package com.mojang.renderpearl.api.textures;

public enum FilterMode {
    NEAREST,
    LINEAR
}
