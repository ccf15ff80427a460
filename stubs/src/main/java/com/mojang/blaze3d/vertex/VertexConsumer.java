// Stand-in for the host type com.mojang.blaze3d.vertex.VertexConsumer (skeleton; members come from the callers).
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
}
