package me.welbevik.unbound.mc.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.AbstractTexture;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * A sequence of draws with a pipeline, a transform (model matrix, color) and an optional texture.
 * Closing it disables the scissor and, for an opened target, binds the main target again.
 */
public final class DrawPass implements AutoCloseable {

    private final @Nullable RenderTarget target;
    private final boolean depth;

    private @Nullable Pipeline pipeline;
    /**
     * Replaced, never changed in place; transform(Transform) shares the Transform's own copy.
     */
    private Matrix4f modelView = new Matrix4f();
    private final Vector4f color = new Vector4f(1, 1, 1, 1);
    /**
     * <code>-1</code> means no texture is bound for the draws.
     */
    private int texture = -1;
    /**
     * Applies only while a texture is set.
     */
    private Sampling sampling = Sampling.OWN;
    private boolean scissor;

    private DrawPass(@Nullable RenderTarget target, boolean depth) {
        this.target = target;
        this.depth = depth;
    }

    /**
     * A pass into the target currently bound for writing, with depth.
     */
    public static DrawPass current() {
        return new DrawPass(null, true);
    }

    /**
     * A pass into the given target, bound for writing here; use inside of {@code try-with-resources}.
     *
     * @param name  a name of the pass, not used.
     * @param depth whether the pipeline is applied with depth.
     */
    public static DrawPass open(String name, RenderTarget target, boolean depth) {
        // Binds the target and sets the viewport to it; close() binds the main target again.
        target.bindWrite(true);

        return new DrawPass(target, depth);
    }

    /**
     * A copy of the current model-view matrix.
     */
    public static Matrix4f modelView() {
        return new Matrix4f(RenderSystem.getModelViewMatrix());
    }

    /**
     * Pushes the fog out of reach; the previous fog is restored when closed (<code>try-with-resources</code>).
     */
    public static Fogless fogless() {
        Fogless fogless = new Fogless(
                RenderSystem.getShaderFogStart(), RenderSystem.getShaderFogEnd(),
                RenderSystem.getShaderFogShape()
        );

        // Both ends are set to the float maximum, so no distance reaches the fog; the shape is
        // saved only for restoring.
        RenderSystem.setShaderFogStart(Float.MAX_VALUE);
        RenderSystem.setShaderFogEnd(Float.MAX_VALUE);

        return fogless;
    }

    /**
     * Does nothing, only marks a phase of the pass.
     */
    public void group(String name) {
    }

    /**
     * Does nothing, pair with {@link #group}.
     */
    public void endGroup() {
    }

    /**
     * The pipeline of the coming draws.
     */
    public void look(Pipeline pipeline) {
        this.pipeline = pipeline;
    }

    /**
     * A transform (model matrix, color) kept for later, both copied.
     */
    public static Transform transformOf(Matrix4f modelView, float r, float g, float b, float a) {
        return new Transform(new Matrix4f(modelView), new Vector4f(r, g, b, a));
    }

    public static Transform transformOf(Matrix4f modelView, Vector4f color) {
        return new Transform(new Matrix4f(modelView), new Vector4f(color));
    }

    /**
     * The transform of the coming draws.
     */
    public void transform(Transform transform) {
        // The matrix is taken from the Transform, which copied it when created, not copied again.
        this.modelView = transform.modelView;
        this.color.set(transform.color);
    }

    /**
     * The model matrix of the coming draws, with the color reset to white.
     */
    public void transform(Matrix4f modelView) {
        transform(modelView, 1, 1, 1, 1);
    }

    public void transform(Matrix4f modelView, float r, float g, float b, float a) {
        this.modelView = new Matrix4f(modelView);
        this.color.set(r, g, b, a);
    }

    public void transform(Matrix4f modelView, Vector4f color) {
        this.modelView = new Matrix4f(modelView);
        this.color.set(color);
    }

    /**
     * The texture of the coming draws, with its own sampling.
     * Only its id is kept, so the texture has to stay alive until it is drawn.
     */
    public void texture(AbstractTexture texture) {
        texture(texture, Sampling.OWN);
    }

    public void texture(AbstractTexture texture, Sampling sampling) {
        this.texture = texture.getId();
        this.sampling = sampling;
    }

    /**
     * Draws all indices of the buffer.
     */
    public void draw(MeshBuffer buffer) {
        draw(buffer, buffer.indices());
    }

    public void draw(MeshBuffer buffer, int indexCount) {
        run(buffer, 0, indexCount);
    }

    /**
     * Draws a slice of the buffer, starting at the vertex at the given byte offset;
     * nothing is drawn unless the second value is positive.
     */
    public void drawSlice(MeshBuffer buffer, long indexOffset, long indexStart, int indexCount) {
        // Only the sign of indexStart matters; its value is not used otherwise.
        if (indexStart <= 0L) {
            return;
        }

        // The byte offset becomes a vertex offset: 96 bytes at a 24-byte stride start at vertex 4.
        run(buffer, (int) (indexOffset / buffer.stride()), indexCount);
    }

    /**
     * Limits the drawing to a rectangle of the target, until the pass is closed.
     */
    public void scissorInTarget(int x, int y, int w, int h) {
        RenderSystem.enableScissor(x, y, w, h);
        this.scissor = true;
    }

    /**
     * Draws quads: four vertices and six indices each.
     */
    public void drawQuads(MeshBuffer buffer, int quadOffset, int quadCount) {
        // Quad 3 onward, 2 quads: vertex offset 12 and 12 indices.
        run(buffer, quadOffset * 4, quadCount * 6);
    }

    /**
     * Callers pass the offset in vertices.
     */
    private void run(MeshBuffer buffer, int indexOffset, int indexCount) {
        Pipeline pipeline = this.pipeline;
        // No pipeline or no indices draws nothing and touches no GL state.
        if (pipeline == null || indexCount <= 0) {
            return;
        }

        // GL state is saved before the pipeline changes it, so every exit path can restore it.
        int[] gl = Gl.save();

        pipeline.apply(depth);

        ShaderInstance shader = RenderSystem.getShader();
        // A pipeline that leaves no shader set skips the draw, and the state is restored.
        if (shader == null) {
            Gl.load(gl);

            return;
        }

        int[] samplers = null;
        if (texture >= 0) {
            RenderSystem.setShaderTexture(0, texture);
            samplers = Gl.sample(this.texture, this.sampling);
        }

        RenderSystem.setShaderColor(color.x, color.y, color.z, color.w);

        // The finally block restores the samplers and GL state even if the draw throws.
        try {
            buffer.draw(shader, modelView, indexOffset, indexCount);
        } finally {
            Gl.restore(samplers);
            Gl.load(gl);
        }
    }

    @Override
    public void close() {
        // The scissor is disabled only if this pass enabled it.
        if (scissor) {
            RenderSystem.disableScissor();

            scissor = false;
        }

        // A pass from current() binds nothing on close.
        if (target != null) {
            // back on the render target of the main frame
            Minecraft.getInstance().getMainRenderTarget().bindWrite(true);
        }
    }

    /** A model matrix and color kept for later. */
    public static final class Transform {
        private final Matrix4f modelView;
        private final Vector4f color;

        private Transform(Matrix4f modelView, Vector4f color) {
            this.modelView = modelView;
            this.color = color;
        }
    }

    /**
     * Restores start, end and shape as they were when fogless() was called.
     */
    public static final class Fogless implements AutoCloseable {
        private final float start;
        private final float end;
        private final FogShape shape;

        private Fogless(float start, float end, FogShape shape) {
            this.start = start;
            this.end = end;
            this.shape = shape;
        }

        @Override
        public void close() {
            RenderSystem.setShaderFogStart(start);
            RenderSystem.setShaderFogEnd(end);
            RenderSystem.setShaderFogShape(shape);
        }
    }
}
