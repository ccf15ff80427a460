package me.welbevik.unbound.mc.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;
import org.lwjgl.opengl.GL11;
import org.lwjgl.system.MemoryUtil;

/**
 * Off-screen render targets, created and resized on demand.
 */
public final class Targets {

	private Targets() {}

	/**
	 * Creates a colour-only target cleared to transparent black.
	 *
	 * @param name diagnostic label
	 * @param width target width, pixels
	 * @param height target height, pixels
	 */
	public static RenderTarget create(String name, int width, int height) {
		// Colour only: no depth attachment, so hasDepth() is false for these targets.
		TextureTarget target = new TextureTarget(width, height, false, Minecraft.ON_OSX);

		target.setClearColor(0.0F, 0.0F, 0.0F, 0.0F);
		return target;
	}

	/**
	 * The render target at the requested size, recreated when the size changed.
	 *
	 * @param current the existing target, if any; destroyed when it has the wrong size
	 * @param name diagnostic label
	 * @param width desired width, pixels
	 * @param height desired height, pixels
	 */
	public static RenderTarget sized(@Nullable RenderTarget current, String name, int width, int height) {
		// A target of the right size is returned unchanged, keeping its contents.
		if (current != null && current.width == width && current.height == height)
			return current;

		// The old buffers are freed before the replacement is created, so a resize does not leak
		// GL objects.
		if (current != null)
			current.destroyBuffers();

		return create(name, width, height);
	}

	/**
	 * Tells whether the target has a colour texture to draw into.
	 *
	 * @param target the target to check
	 */
	public static boolean ready(RenderTarget target) {
		// GL never hands out texture name 0, so a positive id means a colour texture was
		// allocated.
		return target.getColorTextureId() > 0;
	}

	/**
	 * Tells whether the target kept a depth it can be sampled through.
	 *
	 * @param target the target to check
	 */
	public static boolean hasDepth(RenderTarget target) {
		// Both must hold: the target was made with depth and its depth texture exists.
		return target.useDepth && target.getDepthTextureId() > 0;
	}

	/**
	 * Reads the target's colour back to the host as tightly packed RGBA rows, bottom
	 * row first.
	 *
	 * @param target the target to read
	 * @param reuse a buffer to fill, if one of the right size exists
	 */
	public static byte[] readColor(RenderTarget target, byte @Nullable [] reuse) {
		// Four bytes per pixel: 1920 × 1080 gives 8,294,400 bytes.
		int count = target.width * target.height * 4;
		// A reuse buffer is taken only if its length matches exactly. Otherwise a new array is
		// returned and reuse is left untouched.
		byte[] pixels = reuse != null && reuse.length == count ? reuse : new byte[count];
		// LWJGL needs native memory for the read, so it is allocated here and freed in the finally
		// block even if the read fails.
		ByteBuffer buffer = MemoryUtil.memAlloc(count);

		try {
			target.bindRead();
			// Alignment 1 packs rows with no padding, matching the count above.
			GlStateManager._pixelStore(GL11.GL_PACK_ALIGNMENT, 1);
			// Reads mip level 0 of the texture that bindRead() bound.
			GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buffer);

			buffer.get(0, pixels, 0, count);
		}
		finally {
			target.unbindRead();
			MemoryUtil.memFree(buffer);
		}

		return pixels;
	}

}
