// Stand-in for the host type com.mojang.blaze3d.vertex.VertexSorting (skeleton; members come from the callers).
package com.mojang.blaze3d.vertex;

public class VertexSorting {
}
