// Stand-in for Minecraft's RenderSetup: the pipeline, textures and layering a render type draws with.
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

public record RenderSetup(RenderPipeline pipeline, @Nullable RenderPipeline oitPipeline, Map<String, Identifier> textures,
                          LayeringTransform layeringTransform, boolean sortOnUpload) {
    public static RenderSetupBuilder builder(RenderPipeline pipeline) {
        return new RenderSetupBuilder(pipeline);
    }

    public static final class RenderSetupBuilder {
        private final RenderPipeline pipeline;
        private @Nullable RenderPipeline oitPipeline;
        private final Map<String, Identifier> textures = new LinkedHashMap<>();
        private LayeringTransform layeringTransform = LayeringTransform.NO_LAYERING;
        private boolean sortOnUpload;

        private RenderSetupBuilder(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        public RenderSetupBuilder setOitPipelines(RenderPipeline oitPipeline) {
            this.oitPipeline = oitPipeline;
            return this;
        }

        public RenderSetupBuilder withTexture(String sampler, Identifier texture) {
            textures.put(sampler, texture);
            return this;
        }

        public RenderSetupBuilder setLayeringTransform(LayeringTransform layeringTransform) {
            this.layeringTransform = layeringTransform;
            return this;
        }

        public RenderSetupBuilder sortOnUpload() {
            this.sortOnUpload = true;
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup(pipeline, oitPipeline, Map.copyOf(textures), layeringTransform, sortOnUpload);
        }
    }
}
