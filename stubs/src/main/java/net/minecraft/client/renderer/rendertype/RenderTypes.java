// Stand-in for Minecraft's RenderTypes: the common render types, made once per name and texture.
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

public final class RenderTypes {
    private static final Map<String, RenderType> MADE = new ConcurrentHashMap<>();

    private static RenderType made(String name, @Nullable BlendFunction blend, @Nullable Identifier texture) {
        // Pipelines here are built from the name and a blend choice only, unlike Minecraft's
        // render types, which use the game's preset pipelines with their own shaders, depth and
        // cull settings.
        return madeWith(name, () -> RenderPipeline.builder()
                .withLocation("pipeline/" + name)
                .withColorTargetState(blend == null ? ColorTargetState.DEFAULT : new ColorTargetState(blend))
                .build(), texture);
    }

    private static RenderType madeWith(String name, Supplier<RenderPipeline> pipeline, @Nullable Identifier texture) {
        String key = texture == null ? name : name + "[" + texture + "]";
        return MADE.computeIfAbsent(key, k -> {
            RenderSetup.RenderSetupBuilder builder = RenderSetup.builder(pipeline.get());
            if (texture != null) builder.withTexture("Sampler0", texture);
            return RenderType.create(name, builder.createRenderSetup());
        });
    }

    public static RenderType entityCutout(Identifier texture) {
        return made("entity_cutout", null, texture);
    }

    public static RenderType entityCutoutCull(Identifier texture) {
        return made("entity_cutout_cull", null, texture);
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return made("entity_translucent", BlendFunction.TRANSLUCENT, texture);
    }

    public static RenderType eyes(Identifier texture) {
        return madeWith("eyes", () -> RenderPipelines.EYES, texture);
    }

    public static RenderType energySwirl(Identifier texture, float u, float v) {
        // In this stub u and v only become part of the cache name, while Minecraft's energy swirl
        // uses them as the texture's scrolling offset.
        return made("energy_swirl[" + u + "," + v + "]", BlendFunction.ADDITIVE, texture);
    }

    public static RenderType lightning() {
        return made("lightning", BlendFunction.LIGHTNING, null);
    }

    public static RenderType lines() {
        return made("lines", null, null);
    }

    public static RenderType linesTranslucent() {
        return made("lines_translucent", BlendFunction.TRANSLUCENT, null);
    }

    public static RenderType linesTranslucentNoDepthWrite() {
        return made("lines_translucent_no_depth_write", BlendFunction.TRANSLUCENT, null);
    }

    public static RenderType solidMovingBlock() {
        return made("solid_moving_block", null, null);
    }

    public static RenderType cutoutMovingBlock() {
        return made("cutout_moving_block", null, null);
    }

    public static RenderType translucentMovingBlock() {
        return made("translucent_moving_block", BlendFunction.TRANSLUCENT, null);
    }
}
