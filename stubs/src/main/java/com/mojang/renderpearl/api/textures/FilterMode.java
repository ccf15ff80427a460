// Stand-in for the host type com.mojang.renderpearl.api.textures.FilterMode (skeleton; members come from the callers).
package com.mojang.renderpearl.api.textures;

public class FilterMode {
}
