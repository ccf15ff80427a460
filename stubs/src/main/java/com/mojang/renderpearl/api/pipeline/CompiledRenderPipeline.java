// Stand-in for the renderpearl compiled pipeline: the pipeline a render pass is set to.
package com.mojang.renderpearl.api.pipeline;

public record CompiledRenderPipeline(RenderPipeline pipeline) {
}
