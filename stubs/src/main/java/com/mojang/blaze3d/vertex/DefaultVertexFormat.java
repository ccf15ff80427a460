// Stand-in for Minecraft's DefaultVertexFormat: the common vertex layouts.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.vertex.VertexFormat;

public final class DefaultVertexFormat {
    public static final VertexFormat POSITION = VertexFormat.builder().add("Position", 12).build();
    public static final VertexFormat POSITION_TEX_COLOR = VertexFormat.builder()
            .add("Position", 12).add("UV0", 8).add("Color", 4).build();
    public static final VertexFormat ENTITY = VertexFormat.builder()
            .add("Position", 12).add("Color", 4).add("UV0", 8).add("UV1", 4).add("UV2", 4).add("Normal", 4).build();
}
