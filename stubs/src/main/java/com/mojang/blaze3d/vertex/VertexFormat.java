// Stand-in for the host type com.mojang.blaze3d.vertex.VertexFormat (skeleton; members come from the callers).
package com.mojang.blaze3d.vertex;

public class VertexFormat {
}
