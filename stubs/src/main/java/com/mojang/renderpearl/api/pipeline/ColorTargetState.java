// Stand-in for the renderpearl ColorTargetState: the blend a pipeline writes colour with (none by default).
package com.mojang.renderpearl.api.pipeline;

import org.jspecify.annotations.Nullable;

public record ColorTargetState(@Nullable BlendFunction blendFunction) {
    public static final ColorTargetState DEFAULT = new ColorTargetState(null);
}
