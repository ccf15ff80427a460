/*
 * Base for sprite particles that choose their render sheet and light value through overridable
 * hooks, while the vanilla entry points stay final. render stores the vertex consumer in a field
 * only for the duration of frame, so draw and drawRotated work only when called from inside frame
 * or an override of it. Outside that window the field is null. A particle on the translucent sheet
 * skips the normal pass while SoftParticles.hidden is set, and is drawn by the soft pass instead.
 */
package me.welbevik.unbound.mc.render.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.joml.Quaternionf;

/** Base class for sprite particles that choose their render sheet; translucent ones are drawn by the soft particle pass. */
public abstract class QuadParticle extends TextureSheetParticle {
	/**
	 * Set only while render runs, and read by draw and drawRotated.
	 */
	private VertexConsumer target;

	protected QuadParticle(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
		super(level, x, y, z);
		setSprite(sprite);
	}

	protected QuadParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed, TextureAtlasSprite sprite) {
		super(level, x, y, z, xSpeed, ySpeed, zSpeed);
		setSprite(sprite);
	}

	protected abstract Sheet sheet();

	protected int light(float partialTick) {
		return super.getLightColor(partialTick);
	}

	protected void frame(Camera camera, float partialTick) {
		draw(camera, partialTick);
	}

	protected final void draw(Camera camera, float partialTick) {
		super.render(target, camera, partialTick);
	}

	protected final void drawRotated(Camera camera, Quaternionf rotation, float partialTick) {
		renderRotatedQuad(target, camera, rotation, partialTick);
	}

	@Override
	public final void render(VertexConsumer target, Camera camera, float partialTick) {
		// The soft pass clears hidden around its own loop, so the same render call goes through
		// there.
		if (SoftParticles.hidden && sheet() == Sheet.TRANSLUCENT) return;

		this.target = target;
		frame(camera, partialTick);
		// Cleared so the consumer is not kept after the frame.
		this.target = null;
	}

	@Override
	public final ParticleRenderType getRenderType() {
		return sheet().type;
	}

	@Override
	protected final int getLightColor(float partialTick) {
		return light(partialTick);
	}

	/**
	 * The type field is private, so subclasses can only choose among these instances, and TERRAIN
	 * is reached only through of.
	 */
	public static final class Sheet {
		public static final Sheet OPAQUE = new Sheet(ParticleRenderType.PARTICLE_SHEET_OPAQUE);
		public static final Sheet TRANSLUCENT = new Sheet(SoftParticles.TRANSLUCENT);
		private static final Sheet TERRAIN = new Sheet(ParticleRenderType.TERRAIN_SHEET);

		private final ParticleRenderType type;

		private Sheet(ParticleRenderType type) {
			this.type = type;
		}

		/**
		 * A sprite from the block atlas needs the terrain sheet, which binds that atlas. A sprite
		 * from any other atlas gets the opaque particle sheet.
		 */
		public static Sheet of(TextureAtlasSprite sprite) {
			return sprite.atlasLocation().equals(TextureAtlas.LOCATION_BLOCKS) ? TERRAIN : OPAQUE;
		}
	}
}
