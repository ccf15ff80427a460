package me.welbevik.unbound.mc.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.minecraft.client.renderer.ShaderInstance;

import org.jspecify.annotations.Nullable;

/**
 * A full-screen shader and how to draw with it: the fragment source name and the
 * blending.
 *
 * <p>It carries no depth mode; the pass always draws with depth off.
 *
 * <p>Samplers and uniform blocks are bound on {@link PostPass}.
 */
public final class PostPipeline {

	final String fragment;
	/**
	 * Handed to Gl.state on every PostPass.draw(), together with depth off.
	 */
	final BlendMode blend;

	/** Resolved on first use. */
	private @Nullable ShaderInstance shader;
	/**
	 * Set once the shader fails to build. After that shader() returns null without trying again.
	 */
	private boolean failed;

	private PostPipeline(String fragment, BlendMode blend) {
		this.fragment = fragment;
		this.blend = blend;
	}

	/**
	 * Starts a pipeline from the full-screen triangle and its fragment.
	 *
	 * @param fragment fragment source name, resolved under {@code post/}
	 * @return a builder for the pipeline
	 */
	public static Builder of(String fragment) {
		return new Builder(fragment);
	}

	/**
	 * Whether the shader compiled; resolves it on first call.
	 *
	 * @return {@code true} if the shader was built
	 */
	public boolean ready() {
		return this.shader() != null;
	}

	/**
	 * Returns the compiled shader, resolving it on first use.
	 *
	 * <p>Failure is remembered, so a broken shader is not retried every frame.
	 *
	 * @return the live shader, or {@code null} if the shader failed to build
	 */
	@Nullable ShaderInstance shader() {
		// Resolves at most once: either a shader is cached or the failure is remembered.
		if (this.shader == null && !this.failed) {
			// POSITION matches the vertices PostPass.draw() emits for its triangle.
			this.shader = Gl.shader("post/" + this.fragment, DefaultVertexFormat.POSITION);
			this.failed = this.shader == null;
		}
		return this.shader;
	}

	/**
	 * Builds a {@link PostPipeline} piecewise; nothing happens until {@link #build()}.
	 */
	public static final class Builder {

		private final String fragment;
		private BlendMode blend = BlendMode.NONE;

		private Builder(String fragment) {
			this.fragment = fragment;
		}

		/**
		 * Declares a sampler the shader reads.
		 *
		 * <p>Has no effect; samplers are bound on {@link PostPass}.
		 *
		 * @param name sampler name
		 * @return this builder
		 */
		public Builder sampler(String name) {
			return this;
		}

		/**
		 * Declares a uniform block the shader reads.
		 *
		 * <p>Has no effect; blocks are bound on {@link PostPass}.
		 *
		 * @param name block name as declared in the shader
		 * @return this builder
		 */
		public Builder block(String name) {
			return this;
		}

		/**
		 * Sets how the pass blends with what is already there; {@link BlendMode#NONE}
		 * unless set.
		 *
		 * @param blend the blending mode
		 * @return this builder
		 */
		public Builder blend(BlendMode blend) {
			this.blend = blend;
			return this;
		}

		/**
		 * Closes the pipeline.
		 *
		 * @return the built {@link PostPipeline}
		 */
		public PostPipeline build() {
			return new PostPipeline(this.fragment, this.blend);
		}

	}

}
