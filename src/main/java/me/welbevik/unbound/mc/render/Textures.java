package me.welbevik.unbound.mc.render;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

import net.minecraft.client.renderer.texture.DynamicTexture;

/**
 * Creates Minecraft dynamic textures and reads and writes their pixels.
 *
 * <p>{@link NativeImage} stores pixels as ABGR; the {@code argb} helpers swap red and
 * blue.
 */
public final class Textures {

	private Textures() {}

	/**
	 * Wraps a pixel image in a dynamic texture.
	 *
	 * @param name diagnostic label
	 * @param pixels the image; the texture takes ownership
	 * @return the dynamic texture
	 */
	public static DynamicTexture dynamic(Supplier<String> name, NativeImage pixels) {
		return new DynamicTexture(pixels);
	}

	/**
	 * Creates a dynamic texture backed by a new pixel image.
	 *
	 * @param name diagnostic label
	 * @param width image width, pixels
	 * @param height image height, pixels
	 * @param clear whether the image starts out cleared
	 * @return the dynamic texture, owning its image
	 */
	public static DynamicTexture dynamic(Supplier<String> name, int width, int height, boolean clear) {
		return new DynamicTexture(width, height, clear);
	}

	/**
	 * Reads a pixel back in ARGB order.
	 */
	public static int argb(NativeImage image, int x, int y) {
		// getPixelRGBA returns the image's ABGR word, so swapping it gives ARGB.
		return swap(image.getPixelRGBA(x, y));
	}

	/**
	 * Writes a pixel given in ARGB order.
	 */
	public static void argb(NativeImage image, int x, int y, int argb) {
		image.setPixelRGBA(x, y, swap(argb));
	}

	/**
	 * Writes a pixel given in ABGR order, the image's own order.
	 */
	public static void abgr(NativeImage image, int x, int y, int abgr) {
		image.setPixelRGBA(x, y, abgr);
	}

	private static int swap(int pixel) {
		// Swaps red and blue and keeps alpha and green: 0x11223344 becomes 0x11443322. The swap is
		// its own inverse, so it serves both reading and writing.
		return (pixel & 0xFF00FF00) | (pixel & 0xFF) << 16 | (pixel >> 16 & 0xFF);
	}

}
