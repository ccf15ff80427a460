// Stand-in for Minecraft's BindGroupLayouts: the shared uniform layouts pipelines bind.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.UniformType;

public final class BindGroupLayouts {
    public static final BindGroupLayout GLOBALS = uniform("Globals");
    public static final BindGroupLayout PROJECTION = uniform("Projection");
    public static final BindGroupLayout DYNAMIC_TRANSFORMS = uniform("DynamicTransforms");
    public static final BindGroupLayout FOG = uniform("Fog");
    public static final BindGroupLayout SAMPLER0 = BindGroupLayout.builder()
            .withUniform("Sampler0", UniformType.COMBINED_IMAGE_SAMPLER).build();

    private static BindGroupLayout uniform(String name) {
        return BindGroupLayout.builder().withUniform(name, UniformType.UNIFORM_BUFFER).build();
    }
}
