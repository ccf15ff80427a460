// Stand-in for the renderpearl DepthStencilState: depth test and depth write of a pipeline.
package com.mojang.renderpearl.api.pipeline;

public record DepthStencilState(CompareOp depthTest, boolean writeDepth) {
}
