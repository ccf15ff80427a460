// Stand-in for the host type com.mojang.renderpearl.api.vertex.VertexFormat (skeleton; members come from the callers).
package com.mojang.renderpearl.api.vertex;

public class VertexFormat {
}
