// Stand-in for the renderpearl UniformType: kinds of pipeline uniforms.
package com.mojang.renderpearl.api.pipeline;

public enum UniformType {
    UNIFORM_BUFFER,
    COMBINED_IMAGE_SAMPLER
}
