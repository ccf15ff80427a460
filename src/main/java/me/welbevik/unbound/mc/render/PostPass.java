package me.welbevik.unbound.mc.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.opengl.GL20;

/**
 * One screen-space pass: samplers and uniform blocks in, a full-screen triangle out.
 *
 * <p>Closing the pass binds the main render target for writing again.
 *
 * <p>Samplers and blocks are collected first and only applied to the shader in
 * {@link #draw()}.
 */
public final class PostPass implements AutoCloseable {

	/**
	 * One sampler to set in draw(): the name the shader declares, the GL texture name read at the
	 * time of the call, and the filtering to apply.
	 */
	private record Texture(String name, int id, Sampling sampling) {}

	/**
	 * A uniform block bound by name in {@link #draw()}.
	 */
	private record Block(String name, UniformBlock block) {}

	private final PostPipeline look;
	private final List<Texture> textures = new ArrayList<>();
	private final List<Block> blocks = new ArrayList<>();

	private PostPass(PostPipeline look) {
		this.look = look;
	}

	/**
	 * Starts a pass that draws into {@code target}.
	 *
	 * @param name     diagnostic label
	 * @param look     what the pass draws with
	 * @param target   what the pass draws into; must have a colour image
	 * @return the pass, ready to be given samplers and blocks
	 */
	public static PostPass into(String name, PostPipeline look, RenderTarget target) {
		if (!Targets.ready(target))
			throw new IllegalStateException("render target " + name + " has no colour");

		// The flag also sets the viewport to the target's size. The target stays bound for writing
		// until close() rebinds the main target.
		target.bindWrite(true);
		return new PostPass(look);
	}

	/**
	 * Samples a colour image under the name the shader declares it by.
	 *
	 * @param name      sampler name in the shader
	 * @param source    the target to sample
	 * @param sampling  filtering to sample with
	 * @return this pass
	 */
	public PostPass sample(String name, RenderTarget source, Sampling sampling) {
		this.textures.add(new Texture(name, source.getColorTextureId(), sampling));
		return this;
	}

	/**
	 * Samples a target's depth.
	 *
	 * <p>When {@code target} has no depth texture, the colour image of {@code fallback}
	 * is sampled instead.
	 *
	 * @param name     sampler name
	 * @param target   the target whose depth is wanted
	 * @param fallback what to read when {@code target} kept no depth
	 * @param sampling filtering to sample with
	 * @return this pass
	 */
	public PostPass sampleDepth(String name, RenderTarget target, RenderTarget fallback, Sampling sampling) {
		// Picks the texture id now, while the pass is being set up. A target without depth falls
		// back to the colour image of fallback under the same sampler name.
		this.textures.add(new Texture(name, Targets.hasDepth(target) ? target.getDepthTextureId()
				: fallback.getColorTextureId(), sampling));
		return this;
	}

	/**
	 * Samples a raw GL texture under the name the shader declares it by.
	 *
	 * @param name      sampler name in the shader
	 * @param id        the GL name
	 * @param sampling  filtering to sample with
	 * @return this pass
	 */
	PostPass sampleTexture(String name, int id, Sampling sampling) {
		this.textures.add(new Texture(name, id, sampling));
		return this;
	}

	/**
	 * Binds a whole uniform block to the pass.
	 *
	 * @param name   block name, as the shader declares it
	 * @param block  the block to bind
	 * @return this pass
	 */
	public PostPass block(String name, UniformBlock block) {
		this.blocks.add(new Block(name, block));
		return this;
	}

	/**
	 * Draws the pass: binds the shader, sets the samplers and uniform blocks declared so
	 * far, and draws the triangle.
	 */
	public void draw() {
		ShaderInstance shader = this.look.shader();
		// A shader that failed to build draws nothing and changes no GL state. The target bound in
		// into() stays bound.
		if (shader == null)
			return;

		// Apply each sampler's filtering, keeping the previous state to restore afterwards.
		int[][] samplers = new int[this.textures.size()][];
		// samplers[index] holds the state Gl.sample replaced for textures[index]. The finally
		// block needs it to put that state back.
		for (int index = 0; index < this.textures.size(); index++) {
			Texture texture = this.textures.get(index);
			samplers[index] = Gl.sample(texture.id(), texture.sampling());
			shader.setSampler(texture.name(), texture.id());
		}

		// Standard uniforms, set only where the shader declares them.
		Uniform uTime = shader.getUniform("GameTime");
		if (uTime != null)
			uTime.set(RenderSystem.getShaderGameTime());
		Uniform uSize = shader.getUniform("ScreenSize");
		if (uSize != null) {
			RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
			uSize.set(main.width, main.height);
		}
		Uniform uDepth = shader.getUniform("DepthRange");
		if (uDepth != null)
			uDepth.set(0.05F, Minecraft.getInstance().gameRenderer.getDepthFar());

		// GL state is saved before the pass forces its own blend and turns depth off. The finally
		// block restores it even if the draw throws.
		int[] saved = Gl.save();
		Gl.state(this.look.blend, DepthMode.NONE, false);
		try {
			// The shader's program must be current before the glUniform4fv calls, because
			// glUniform writes to the currently bound program.
			shader.apply();
			for (Block block : this.blocks) {
				int location = Uniform.glGetUniformLocation(shader.getId(), block.name());
				// A location of -1 means the shader has no such uniform, so the block is skipped
				// without error. Each block goes up as vec4 values.
				if (location >= 0)
					GL20.glUniform4fv(location, block.block().values);
			}

			// One oversized triangle covering the whole screen.
			BufferBuilder builder = Tesselator.getInstance()
					.begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION);

			// The corners (-1,-1), (3,-1) and (-1,3) cover the whole clip square. The long edge
			// satisfies x + y = 2, so it passes exactly through the corner (1,1).
			builder.addVertex(-1.0F, -1.0F, 0.0F);
			builder.addVertex(3.0F, -1.0F, 0.0F);
			builder.addVertex(-1.0F, 3.0F, 0.0F);

			BufferUploader.draw(builder.buildOrThrow());
			shader.clear();
		}
		finally {
			Gl.load(saved);
			// Restored in reverse order, so if one texture is sampled twice, the state saved
			// first, the original one, is what remains.
			for (int index = samplers.length - 1; index >= 0; index--)
				Gl.restore(samplers[index]);
		}
	}

	/**
	 * Returns the bind to the main target.
	 */
	@Override
	public void close() {
		// Rebinds the main target whatever draw() did, so later rendering does not land in the
		// pass's target.
		Minecraft.getInstance().getMainRenderTarget().bindWrite(true);
	}

}
