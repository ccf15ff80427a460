package me.welbevik.unbound.mc.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4fStack;
import org.jspecify.annotations.Nullable;
import org.lwjgl.opengl.GL11;

/**
 * Quad render types built from a {@link Pipeline}.
 */
public final class RenderKind {

	/**
	 * Whether a quad is nudged toward the camera.
	 */
	public enum Layer {
		/** The quad is left where it was placed. */
		NONE,
		/** Scaled slightly toward the view origin. */
		VIEW_OFFSET
	}

	/** Fraction the model-view is scaled down by per unit of lift. */
	private static final float STEP = 0.125F / 512.0F;

	private RenderKind() {}

	/** Begins a render type with the given name and pipeline. */
	public static Builder of(String name, Pipeline look) {
		return new Builder(name, look);
	}

	/**
	 * Builds a {@link RenderType}, a quad pass, piecewise.
	 */
	public static final class Builder {

		private final String name;
		private final Pipeline look;
		private @Nullable ResourceLocation texture;
		private Layer layer = Layer.NONE;
		private float lift;
		private boolean sorted;

		private Builder(String name, Pipeline look) {
			this.name = name;
			this.look = look;
		}

		/** Binds {@code texture} to texture unit 0. */
		public Builder texture(ResourceLocation texture) {
			this.texture = texture;
			return this;
		}

		/**
		 * Selects order-independent transparency; currently has no effect.
		 *
		 * @param oit the transparency mode
		 *
		 * @return this builder
		 */
		public Builder oit(Oit oit) {
			return this;
		}

		/**
		 * Sets the layer, which decides the default offset toward the camera.
		 *
		 * @param layer the layer
		 *
		 * @return this builder
		 */
		public Builder layer(Layer layer) {
			this.layer = layer;
			return this;
		}

		/**
		 * Gives this geometry an explicit offset toward the camera, overriding the layer's.
		 *
		 * @return this builder
		 */
		public Builder lift(String name, float lift) {
			this.lift = lift;
			return this;
		}

		/**
		 * Marks the render type as sorted.
		 *
		 * @return this builder
		 */
		public Builder sorted() {
			this.sorted = true;
			return this;
		}

		/**
		 * Builds the render type.
		 *
		 * @return the render type
		 */
		public RenderType build() {
			Pipeline look = this.look;
			ResourceLocation texture = this.texture;

			// Scale the model-view slightly toward the camera so this geometry wins the
			// depth test against coplanar geometry drawn without an offset.
			float scale = 1.0F - STEP * (this.lift > 0.0F ? this.lift : this.layer == Layer.VIEW_OFFSET ? 1.0F : 0.0F);
			// When scale is exactly 1, setup and clear both skip the matrix stack, so push and pop
			// always come in pairs.
			boolean scaled = scale != 1.0F;

			VertexFormat format = MeshBuffer.vertex(look.format());

			Runnable setup = () -> {
				look.apply(true);
				if (texture != null)
					RenderSystem.setShaderTexture(0, texture);
				if (scaled) {
					Matrix4fStack stack = RenderSystem.getModelViewStack();

					// Pushed here and popped in clear. Applying the model-view matrix sends the
					// scaled matrix to the shader.
					stack.pushMatrix();
					stack.scale(scale, scale, scale);

					RenderSystem.applyModelViewMatrix();
				}
			};
			Runnable clear = () -> {
				if (scaled) {
					RenderSystem.getModelViewStack().popMatrix();
					RenderSystem.applyModelViewMatrix();
				}
				// Clear restores fixed defaults (no blend, depth test LEQUAL with writes on,
				// culling on), not whatever state was there before setup.
				RenderSystem.defaultBlendFunc();
				RenderSystem.disableBlend();

				RenderSystem.enableDepthTest();
				RenderSystem.depthFunc(GL11.GL_LEQUAL);
				RenderSystem.depthMask(true);

				RenderSystem.enableCull();
			};

			// Quad mode with a buffer size of 512 * 3 = 1536 and crumbling off. sorted is passed
			// through as set on the builder.
			return new RenderType(this.name, format, VertexFormat.Mode.QUADS, 512 * 3, false, this.sorted, setup, clear) {};
		}

	}

	/**
	 * One render type per texture. A concurrent map, so lookups from more than one thread share
	 * it.
	 */
	private static final Map<ResourceLocation, RenderType> EYES =
			new ConcurrentHashMap<>();

	/**
	 * A sorted render type drawing {@code texture} with the eyes pipeline, cached per
	 * texture.
	 *
	 * @param texture the eye texture
	 *
	 * @return the render type
	 */
	public static RenderType eyes(ResourceLocation texture) {
		// computeIfAbsent builds the type only the first time a texture is seen, so every call for
		// the same texture returns the same instance.
		return EYES.computeIfAbsent(texture,
			key -> RenderKind.of("eyes", Pipeline.EYES).texture(key).sorted().build());
	}

	/** Order-independent transparency modes accepted by {@link Builder#oit}. */
	public enum Oit {
		NONE,
		ENERGY_SWIRL,
		EYES
	}

}
