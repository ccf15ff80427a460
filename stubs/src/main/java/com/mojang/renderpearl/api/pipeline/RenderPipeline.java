// Stand-in for the renderpearl RenderPipeline: the location, shaders, layouts and states a pipeline was built with.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

public final class RenderPipeline {
    private final Identifier location;
    private final @Nullable Identifier vertexShader;
    private final @Nullable Identifier fragmentShader;
    private final List<BindGroupLayout> bindGroupLayouts;
    private final Map<String, Object> shaderDefines;
    private final ColorTargetState colorTargetState;
    private final @Nullable DepthStencilState depthStencilState;
    private final Map<Integer, VertexFormat> vertexBindings;
    private final PrimitiveTopology primitiveTopology;
    private final boolean cull;

    private RenderPipeline(Builder builder) {
        this.location = builder.location == null ? Identifier.withDefaultNamespace("pipeline/unnamed") : builder.location;
        this.vertexShader = builder.vertexShader;
        this.fragmentShader = builder.fragmentShader;
        this.bindGroupLayouts = List.copyOf(builder.bindGroupLayouts);
        this.shaderDefines = new LinkedHashMap<>(builder.shaderDefines);
        this.colorTargetState = builder.colorTargetState;
        this.depthStencilState = builder.depthStencilState;
        this.vertexBindings = new LinkedHashMap<>(builder.vertexBindings);
        this.primitiveTopology = builder.primitiveTopology;
        this.cull = builder.cull;
    }

    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) {
            builder.apply(snippet.builder);
        }
        return builder;
    }

    public Identifier getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return location.toString();
    }

    public static final class Snippet {
        private final Builder builder;

        private Snippet(Builder builder) {
            this.builder = builder;
        }
    }

    public static final class Builder {
        private @Nullable Identifier location;
        private @Nullable Identifier vertexShader;
        private @Nullable Identifier fragmentShader;
        private final List<BindGroupLayout> bindGroupLayouts = new ArrayList<>();
        private final Map<String, Object> shaderDefines = new LinkedHashMap<>();
        private ColorTargetState colorTargetState = ColorTargetState.DEFAULT;
        private @Nullable DepthStencilState depthStencilState;
        private final Map<Integer, VertexFormat> vertexBindings = new LinkedHashMap<>();
        private PrimitiveTopology primitiveTopology = PrimitiveTopology.TRIANGLES;
        private boolean cull = true;

        private Builder() {
        }

        private void apply(Builder other) {
            if (other.location != null) location = other.location;
            if (other.vertexShader != null) vertexShader = other.vertexShader;
            if (other.fragmentShader != null) fragmentShader = other.fragmentShader;
            bindGroupLayouts.addAll(other.bindGroupLayouts);
            shaderDefines.putAll(other.shaderDefines);
            colorTargetState = other.colorTargetState;
            if (other.depthStencilState != null) depthStencilState = other.depthStencilState;
            vertexBindings.putAll(other.vertexBindings);
            primitiveTopology = other.primitiveTopology;
            cull = other.cull;
        }

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withLocation(String location) {
            return withLocation(Identifier.withDefaultNamespace(location));
        }

        public Builder withVertexShader(Identifier shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withVertexShader(String shader) {
            return withVertexShader(Identifier.withDefaultNamespace(shader));
        }

        public Builder withFragmentShader(Identifier shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withFragmentShader(String shader) {
            return withFragmentShader(Identifier.withDefaultNamespace(shader));
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            bindGroupLayouts.add(layout);
            return this;
        }

        public Builder withShaderDefine(String name) {
            shaderDefines.put(name, Boolean.TRUE);
            return this;
        }

        public Builder withShaderDefine(String name, float value) {
            shaderDefines.put(name, value);
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTargetState = state;
            return this;
        }

        public Builder withDepthStencilState(@Nullable DepthStencilState state) {
            this.depthStencilState = state;
            return this;
        }

        public Builder withVertexBinding(int slot, VertexFormat format) {
            vertexBindings.put(slot, format);
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            this.primitiveTopology = topology;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public RenderPipeline build() {
            return new RenderPipeline(this);
        }

        public Snippet buildSnippet() {
            Builder copy = new Builder();
            copy.apply(this);
            return new Snippet(copy);
        }
    }
}
