package me.welbevik.unbound.client.space;

import com.mojang.blaze3d.platform.NativeImage;

import me.welbevik.unbound.space.SpaceMap;

import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/**
 * Procedural surface detail for the stellar globes.
 *
 * <p>The detail is synthesised onto a small tiling {@link #SIZE} square: gas
 * giants get a banded pattern and everything else a pitted, grainy one. Both
 * textures are built once on demand and shared by every body.
 */
final class GlobeDetail {
	private static final int SIZE = 64;

	/**
	 * Built on first use and shared. close releases them and clears the field, so the next texture
	 * call rebuilds.
	 */
	private static @Nullable DynamicTexture gas;
	private static @Nullable DynamicTexture rock;

	private GlobeDetail() {
	}

	/** Large planets count as gas giants. Everything else is treated as rock. */
	static boolean gaseous(SpaceMap.Body body) {
		// Only planets with a radius above 450 count. A planet of exactly 450 is rock.
		return body.kind() == SpaceMap.Kind.PLANET && body.radius() > 450;
	}

	static DynamicTexture texture(SpaceMap.Body body) {
		if (gaseous(body)) {
			if (gas == null) gas = make("space detail gas", true);
			return gas;
		}
		if (rock == null) rock = make("space detail rock", false);
		return rock;
	}

	/**
	 * How many times the detail tile repeats around the body's circumference.
	 */
	static int repeats(SpaceMap.Body body) {
		// Gas bands are stretched wider than rock grain.
		double frequency = gaseous(body) ? 6.0 : 2.5;
		double around = body.radius() * Math.PI * 2;
		// A rock body of radius 500 is about 3141.6 around. Divided by 64 * 2.5 = 160 that is
		// 19.6, so 20 repeats. Results are clamped to 4..48.
		return Mth.clamp(Math.round((float) (around / (SIZE * frequency))), 4, 48);
	}

	static void close() {
		if (gas != null) {
			gas.close();
			gas = null;
		}
		if (rock != null) {
			rock.close();
			rock = null;
		}
	}

	private static DynamicTexture make(String label, boolean gaseous) {
		DynamicTexture texture = new DynamicTexture(() -> label, SIZE, SIZE, true);
		NativeImage pixels = texture.getPixels();
		// Without a pixel buffer the texture is returned unfilled and never uploaded.
		if (pixels != null) {
			for (int z = 0; z < SIZE; z++)
				for (int x = 0; x < SIZE; x++)
					pixels.setPixel(x, z, pixel(gaseous, x, z));
			texture.upload();
		}
		return texture;
	}

	/**
	 * @return a pixel whose alpha is the strength of the detail and whose colour
	 * is white where it lightens and black where it darkens.
	 */
	static int pixel(boolean gaseous, int x, int z) {
		double field = gaseous ? streak(x, z) : grain(x, z);
		// Spread away from the midpoint so the detail doesn't sit mostly near zero.
		double strength = Mth.clamp((field - 0.5) * (gaseous ? 2.0 : 3.2), -1.0, 1.0);
		double depth = Math.min(1.0, Math.abs(strength) * 1.3);
		int light = strength > 0 ? 0xFFFFFF : 0x000000;
		// Alpha sits in the top byte. White and black have equal colour bytes, so channel order
		// does not matter.
		return ((int) Math.round(depth * 255.0)) << 24 | light;
	}

	private static double streak(int x, int z) {
		double turn = Math.PI * 2 / SIZE;
		// Warps the bands so they wave instead of running in straight lines.
		double fold = 2.0 * Math.sin(x * turn * 2 + z * turn * 3) + 1.2 * Math.sin(x * turn * 5 - z * turn);
		// Six bands over the tile height, bent by fold.
		double latitude = 0.5 + 0.5 * Math.sin((z + fold) * turn * 6);
		double broad = noise(x, z + fold, 4, 16, 11);
		double cross = noise(x, z + fold * 0.6, 8, 32, 23);
		// The fine layer ignores fold, so it stays straight under the waving bands.
		double fine = noise(x, z, 16, 32, 37);
		return 0.20 * latitude + 0.45 * broad + 0.25 * cross + 0.10 * fine;
	}

	private static double grain(int x, int z) {
		double field = 0.5 * noise(x, z, 8, 8, 5) + 0.3 * noise(x, z, 16, 16, 7) + 0.2 * noise(x, z, 32, 32, 13);
		// Crater-like pockets: a dip inside each one and a raised rim just outside,
		// measured with wrap-around so they tile.
		for (int i = 0; i < 22; i++) {
			// Centres come from a fixed salt, so every build gives the same 22 craters.
			double cx = hash(i, 1, 91) * SIZE;
			double cz = hash(i, 2, 91) * SIZE;
			// Radius runs 1.2 to 5.2 pixels. The product of two hashes favours small ones.
			double rr = 1.2 + hash(i, 3, 91) * hash(i, 4, 91) * 4;
			double dx = Math.abs(x + 0.5 - cx), dz = Math.abs(z + 0.5 - cz);
			// Measuring the shorter way around the tile lets craters cross the edge and tile
			// cleanly.
			dx = Math.min(dx, SIZE - dx);
			dz = Math.min(dz, SIZE - dz);
			double d = Math.sqrt(dx * dx + dz * dz) / rr;
			// The dip is 0.18 at the centre. Between 1 and 1.4 radii the rim rises by up to 0.12
			// and fades out at 1.4.
			if (d < 1) field -= 0.18 * (1 - d * d);
			else if (d < 1.4) field += 0.12 * (1 - (d - 1) / 0.4);
		}
		return Mth.clamp(field, 0.0, 1.0);
	}

	/** Smoothed value noise that wraps across the tile on both axes. */
	private static double noise(double px, double pz, int cellsX, int cellsZ, int salt) {
		// One tile spans exactly cellsX by cellsZ cells. Lattice indices wrap with floorMod, so
		// opposite edges match, even for warped coordinates outside the tile.
		double gx = px / SIZE * cellsX, gz = pz / SIZE * cellsZ;
		int x0 = Mth.floor(gx), z0 = Mth.floor(gz);
		double fx = smooth(gx - x0), fz = smooth(gz - z0);
		double a = hash(Math.floorMod(x0, cellsX), Math.floorMod(z0, cellsZ), salt);
		double b = hash(Math.floorMod(x0 + 1, cellsX), Math.floorMod(z0, cellsZ), salt);
		double c = hash(Math.floorMod(x0, cellsX), Math.floorMod(z0 + 1, cellsZ), salt);
		double d = hash(Math.floorMod(x0 + 1, cellsX), Math.floorMod(z0 + 1, cellsZ), salt);
		return Mth.lerp(fz, Mth.lerp(fx, a, b), Mth.lerp(fx, c, d));
	}

	private static double smooth(double t) {
		// Smoothstep: zero slope at 0 and 1, so cell borders show no creases.
		return t * t * (3 - 2 * t);
	}

	private static double hash(int x, int z, int salt) {
		long h = x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL ^ salt * 0x165667B19E3779F9L;
		h = (h ^ (h >>> 33)) * 0xFF51AFD7ED558CCDL;
		// The top 53 bits scaled by 2^-53 give a double in [0, 1).
		return ((h ^ (h >>> 33)) >>> 11) * (1.0 / (1L << 53));
	}
}
