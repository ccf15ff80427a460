// Stand-in for the renderpearl BlendFunction: named blend equations.
package com.mojang.renderpearl.api.pipeline;

public record BlendFunction(String name) {
    public static final BlendFunction TRANSLUCENT = new BlendFunction("translucent");
    public static final BlendFunction TRANSLUCENT_PREMULTIPLIED_ALPHA = new BlendFunction("translucent_premultiplied_alpha");
    public static final BlendFunction LIGHTNING = new BlendFunction("lightning");
    public static final BlendFunction ADDITIVE = new BlendFunction("additive");
}
