// Stand-in for Minecraft's RenderPipelines: the host's named pipelines and the post-processing snippet.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import org.jspecify.annotations.Nullable;

public final class RenderPipelines {
    public static final RenderPipeline.Snippet POST_PROCESSING_SNIPPET = RenderPipeline.builder()
            .withVertexShader("core/screenquad")
            .withVertexBinding(0, DefaultVertexFormat.POSITION)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withCull(false)
            .buildSnippet();

    /**
     * Each pipeline here has only a location and a colour target, unlike Minecraft's, which also
     * set shaders, vertex format and depth state.
     */
    public static final RenderPipeline EYES = named("eyes", BlendFunction.TRANSLUCENT);
    public static final RenderPipeline OIT_EYES = named("oit_eyes", BlendFunction.TRANSLUCENT);
    public static final RenderPipeline OIT_ENERGY_SWIRL = named("oit_energy_swirl", BlendFunction.ADDITIVE);
    public static final RenderPipeline GUI = named("gui", BlendFunction.TRANSLUCENT);
    public static final RenderPipeline GUI_TEXTURED = named("gui_textured", BlendFunction.TRANSLUCENT);
    public static final RenderPipeline GUI_TEXT_HIGHLIGHT = named("gui_text_highlight", BlendFunction.TRANSLUCENT);
    public static final RenderPipeline GUI_NAUSEA_OVERLAY = named("gui_nausea_overlay", BlendFunction.ADDITIVE);

    private static RenderPipeline named(String name, @Nullable BlendFunction blend) {
        return RenderPipeline.builder()
                .withLocation("pipeline/" + name)
                .withColorTargetState(blend == null ? ColorTargetState.DEFAULT : new ColorTargetState(blend))
                .build();
    }
}
