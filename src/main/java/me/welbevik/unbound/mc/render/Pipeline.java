package me.welbevik.unbound.mc.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.util.function.Supplier;

import me.welbevik.unbound.client.RenderCompat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;

import org.jspecify.annotations.Nullable;

/**
 * The render state a piece of geometry draws with: blending, depth test and a shader,
 * decided once rather than at every draw site.
 *
 * <p>{@link #apply} binds the shader and sets the GL state. Shaders of our own are
 * bypassed for vanilla ones when a shader pack is active.
 */
public final class Pipeline {
	/** Vanilla's eyes shader, translucent and depth tested. */
	public static final Pipeline EYES = new Pipeline(
		"eyes",
		GameRenderer::getRendertypeEyesShader,
		BlendMode.TRANSLUCENT,
		DepthMode.TEST,
		0,
		true
	);
	final String name;

	final Supplier<ShaderInstance> shader;

	final BlendMode blend;

	final DepthMode depth;

	final float cutout;

	final boolean entity;
	public static Pipeline.Builder sky(String name) {
		return new Pipeline.Builder(name, false);
	}

	public static Pipeline.Builder entity(String name) {
		return new Pipeline.Builder(name, true);
	}

	/**
	 * Whether the shader behind this pipeline exists, so a drawer can skip itself when
	 * it failed to resolve.
	 */
	public boolean ready() {
		// Calling the supplier may compile our shader for the first time.
		return shader.get() != null;
	}

	/** Binds the shader, sets the alpha cutout of entity pipelines and applies the GL state. */
	void apply(boolean fog) {
		// The supplier is passed on, so glow() or texColor() run when the shader is asked for and
		// pick the current fallback.
		RenderSystem.setShader(shader);

		if (entity) {
			var program = shader.get();

			if (program != null) {
				// safeGetUniform hands back a dummy when the program has no AlphaCutout, so
				// vanilla fallbacks take the call without failing.
				program.safeGetUniform("AlphaCutout").set(cutout);
			}
		}

		Gl.state(blend, depth, fog);
	}

	private Pipeline(String name, Supplier<ShaderInstance> shader, BlendMode blend, DepthMode depth, float cutout, boolean entity) {
		this.name = name;
		this.shader = shader;
		this.blend = blend;
		this.depth = depth;
		this.cutout = cutout;
		this.entity = entity;
	}

	/** Our entity glow shader, bypassed when a shader pack is active. */
	private static @Nullable ShaderInstance glow;

	private static boolean glowFailed;

	/** Our sky texture-and-color shader, bypassed when a shader pack is active. */
	private static @Nullable ShaderInstance texColor;

	private static boolean texColorFailed;
	private static @Nullable ShaderInstance glow() {

		// Our shader is compiled once; if that fails, glowFailed stops retries and the vanilla
		// emissive shader is used instead.
		if (!glowFailed && glow == null) {
			glow = Gl.shader("entity_glow", DefaultVertexFormat.NEW_ENTITY);
			glowFailed = glow == null;
		}

		// The shader pack is checked on every call, so the vanilla shader takes over as soon as a
		// pack is switched on.
		return glow == null || RenderCompat.shaderPack()
			? GameRenderer.getRendertypeEntityTranslucentEmissiveShader()
			: glow;
	}

	static @Nullable ShaderInstance texColor() {

		// Like glow(): one compile attempt, with the vanilla position-texture-color shader as the
		// fallback.
		if (!texColorFailed && texColor == null) {
			texColor = Gl.shader("sky_tex_color", DefaultVertexFormat.POSITION_TEX_COLOR);
			texColorFailed = texColor == null;
		}

		return texColor == null || RenderCompat.shaderPack()
			? GameRenderer.getPositionTexColorShader()
			: texColor;
	}
	/**
	 * Meshes must match the shader's vertex layout: NEW_ENTITY for glow, POSITION_TEX_COLOR for
	 * the sky shader.
	 */
	MeshFormat format() {
		return entity
			? MeshFormat.ENTITY
			: MeshFormat.POSITION_TEX_COLOR;
	}

	public static final class Builder {
		private final String name;

		private final boolean entity;

		private BlendMode blend = BlendMode.TRANSLUCENT;

		private DepthMode depth = DepthMode.NONE;

		private float cutout = 0.1F;

		private Builder(String name, boolean entity) {
			this.name = name;
			this.entity = entity;
		}

		public Pipeline.Builder blend(BlendMode mode) {
			blend = mode;
			return this;
		}

		public Pipeline.Builder depth(DepthMode mode) {
			depth = mode;
			return this;
		}

		/**
		 * The alpha below which an entity fragment is thrown away.
		 */
		public Pipeline.Builder cutout(float alpha) {
			cutout = alpha;
			return this;
		}

		public Pipeline build() {
			// Entity pipelines draw with glow(), sky pipelines with texColor().
			return new Pipeline(name, entity ? Pipeline::glow : Pipeline::texColor, blend, depth, cutout, entity);
		}
	}
}
