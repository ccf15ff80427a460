/*
 * Draws the particles that the particle engine queues for the soft translucent sheet in a pass of
 * its own. beforeTranslucent sets hidden when no shader pack is active. It then draws the queue at
 * once, unless a palette pass was requested. In that case inParticlesTarget draws it later with
 * coverage blending, followed by a redraw into depth only. inParticlesTarget does nothing unless
 * beforeTranslucent has set hidden. While hidden is true, QuadParticle skips translucent particles
 * in the normal pass, so each particle is drawn once. The particle engine must implement Engine to
 * expose the queue.
 */
package me.welbevik.unbound.mc.render.particle;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;

import java.util.Queue;

import me.welbevik.unbound.client.RenderCompat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureManager;

/** Draws translucent particles in a separate pass when no shader pack is active; they are hidden from the normal pass meanwhile. */
public final class SoftParticles {
	/**
	 * Same setup as the vanilla translucent sheet but with depth writes off, so overlapping
	 * translucent quads do not cut each other out by depth.
	 */
	public static final ParticleRenderType TRANSLUCENT = new ParticleRenderType() {
		@Override
		public BufferBuilder begin(Tesselator tesselator, TextureManager textureManager) {
			BufferBuilder buffer = ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT.begin(tesselator, textureManager);
			RenderSystem.depthMask(false);
			return buffer;
		}

		@Override
		public String toString() {
			return "UNBOUND_SOFT_TRANSLUCENT";
		}
	};

	/**
	 * Read by QuadParticle.render. It stays set after draw returns, until the next
	 * beforeTranslucent.
	 */
	public static boolean hidden;

	private SoftParticles() {
	}

	public static void beforeTranslucent(LightTexture lightTexture, Camera camera, float partialTick, boolean paletteRequested) {
		hidden = !RenderCompat.shaderPack();
		if (hidden && !paletteRequested) draw(lightTexture, camera, partialTick, false);
	}

	public static void inParticlesTarget(LightTexture lightTexture, Camera camera, float partialTick) {
		if (hidden) draw(lightTexture, camera, partialTick, true);
	}

	private static void draw(LightTexture lightTexture, Camera camera, float partialTick, boolean palette) {
		Minecraft minecraft = Minecraft.getInstance();
		Queue<Particle> particles = ((Engine) minecraft.particleEngine).unbound$softQueue();
		// An empty or absent queue returns before any render state is touched, so nothing needs
		// restoring.
		if (particles == null || particles.isEmpty()) return;

		lightTexture.turnOnLightLayer();
		RenderSystem.enableDepthTest();
		RenderSystem.setShader(GameRenderer::getParticleShader);
		BufferBuilder buffer = TRANSLUCENT.begin(Tesselator.getInstance(), minecraft.getTextureManager());
		// Lowered so QuadParticle.render emits the queued particles, then raised again so the
		// normal pass keeps skipping them.
		hidden = false;
		for (Particle particle : particles) {
			particle.render(buffer, camera, partialTick);
		}
		hidden = true;
		MeshData mesh = buffer.build();
		// build gives null when no vertex was written, for example when every queued particle
		// returned without drawing.
		if (mesh != null) {
			if (palette) coverageBlend();
			BufferUploader.drawWithShader(mesh);
			if (palette) depthOnly();
		}
		// Restores depth writes and default blending, which the sheet and coverageBlend changed,
		// so later passes start from the usual state.
		RenderSystem.depthMask(true);
		RenderSystem.defaultBlendFunc();
		RenderSystem.disableBlend();
		lightTexture.turnOffLightLayer();
	}

	private static void coverageBlend() {
		ShaderInstance shader = RenderSystem.getShader();
		shader.apply();
		shader.clear();
		RenderSystem.enableBlend();
		// Colour blends by source alpha, while alpha becomes srcA plus dstA times (1 - srcA). For
		// example, two layers at 0.5 leave 0.75, so the target's alpha accumulates coverage.
		RenderSystem.blendFuncSeparate(
				GlStateManager.SourceFactor.SRC_ALPHA,
				GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
				GlStateManager.SourceFactor.ONE,
				GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
	}

	/** Redraws the last uploaded particle mesh into depth only. */
	private static void depthOnly() {
		// Reuses the immediate buffer that drawWithShader has just filled, so this must run right
		// after that call, with the same shader still set.
		VertexBuffer depth = DefaultVertexFormat.PARTICLE.getImmediateDrawVertexBuffer();
		RenderSystem.colorMask(false, false, false, false);
		RenderSystem.depthMask(true);
		depth.drawWithShader(RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix(), RenderSystem.getShader());
		RenderSystem.colorMask(true, true, true, true);
	}

	public interface Engine {
		Queue<Particle> unbound$softQueue();
	}
}
