/*
 * Builds a seeded, fixed set of stars and nebulae over a tile of the given size, then paints them
 * shifted by the scroll times each item's parallax and wrapped modulo the tile. draw and
 * drawBatched paint one wrapped copy into a window, and drawBatched sends the star squares through
 * a single batch; drawIn instead repeats every copy that reaches an area. Each method draws
 * nebulae before stars, and a star's brightness follows its own sine of the time, scaled by its
 * parallax.
 */
package me.welbevik.unbound.client.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * A drifting, wrapping sky of twinkling stars and nebulae.
 * <p>
 * Each star and nebula has its own parallax depth, so scrolling moves
 * the nearer ones faster.
 */
public final class Starfield {
	private static final int[] TINTS = {
		0xFFFFFFFF, 0xFFCFE0FF, 0xFFFFE9C4, 0xFFFFD0C0, 0xFFD8C8FF
	};

	private record Star(float x, float y, float parallax, int size, int color, float phase, float speed) {
	}

	private record Cloud(float x, float y, float parallax, int size, int variant, int tint) {
	}

	private final Star[] stars;
	private final Cloud[] clouds;
	private final float width;
	private final float height;

	public Starfield(long seed, float width, float height, float starsPer10kPx, int nebulae) {
		this.width = width;
		this.height = height;
		var random = RandomSource.create(seed);
		// The star count scales with area: a 400 by 250 tile is 10 units of 10,000 px, so 3 stars
		// per unit gives 30 stars.
		this.stars = new Star[Math.round(width * height / 10_000f * starsPer10kPx)];
		for (int i = 0; i < stars.length; i++) {
			// Parallax lies between 0.25 and 1 and also scales a star's alpha, so slow, distant
			// stars are also dimmer.
			float parallax = 0.25f + random.nextFloat() * 0.75f;
			int size = random.nextFloat() < 0.1f ? 2 : 1;
			stars[i] = new Star(
				random.nextFloat() * width,
				random.nextFloat() * height,
				parallax,
				size,
				TINTS[random.nextInt(TINTS.length)],
				random.nextFloat() * Mth.TWO_PI,
				0.02f + random.nextFloat() * 0.06f
			);
		}
		var tints = new int[]{0xFF7C4CD0, 0xFF2CB0B4, 0xFF4468D8, 0xFFB0508C};
		this.clouds = new Cloud[nebulae];
		for (int i = 0; i < clouds.length; i++) {
			// Nebulae move at 0.2 to 0.5 of the scroll, are 180 to 379 px across and pick one of
			// three texture variants.
			clouds[i] = new Cloud(
				random.nextFloat() * width,
				random.nextFloat() * height,
				0.2f + random.nextFloat() * 0.3f,
				180 + random.nextInt(200),
				random.nextInt(3),
				tints[random.nextInt(tints.length)]
			);
		}
	}

	/**
	 * Draws the sky into the window cornered at {@code (left, top)} with
	 * extent {@code width} by {@code height}, skipping whatever wraps past
	 * its far edges.
	 */
	public void draw(
		GuiGraphicsExtractor extractor, int left, int top, int width, int height, float scrollX, float scrollY, float time, float alpha
	) {
		for (var cloud : clouds) {
			// Wrapping over width plus size and then subtracting half the size lets a nebula's
			// centre run from -size/2 to width+size/2, so it slides fully off one edge before it
			// reappears; with width 300 and size 200 the centre spans -100 to 400.
			float x = wrap(cloud.x - scrollX * cloud.parallax, this.width + cloud.size) - cloud.size / 2f;
			float y = wrap(cloud.y - scrollY * cloud.parallax, this.height + cloud.size) - cloud.size / 2f;
			if (x >= width + cloud.size || y >= height + cloud.size) {
				continue;
			}
			Ui.centered(extractor, "observatory/nebula_" + cloud.variant, left + x, top + y, cloud.size, Ui.alpha(cloud.tint, 0.55f * alpha));
		}
		for (var star : stars) {
			float x = wrap(star.x - scrollX * star.parallax, this.width);
			float y = wrap(star.y - scrollY * star.parallax, this.height);
			// The tile may be larger than the window, so stars wrapped past the window's extent
			// are skipped.
			if (x >= width || y >= height) {
				continue;
			}
			// Twinkle swings between 0.1 and 1.0 at each star's own speed and phase.
			float twinkle = 0.55f + 0.45f * Mth.sin(time * star.speed + star.phase);
			int px = left + Mth.floor(x);
			int py = top + Mth.floor(y);
			extractor.fill(px, py, px + star.size, py + star.size, Ui.alpha(star.color, twinkle * star.parallax * alpha));
		}
	}

	/**
	 * {@link #draw} with the stars gathered into one quad batch.
	 */
	public void drawBatched(
		GuiGraphicsExtractor extractor, int left, int top, int width, int height, float scrollX, float scrollY, float time, float alpha
	) {
		for (var cloud : clouds) {
			float x = wrap(cloud.x - scrollX * cloud.parallax, this.width + cloud.size) - cloud.size / 2f;
			float y = wrap(cloud.y - scrollY * cloud.parallax, this.height + cloud.size) - cloud.size / 2f;
			if (x >= width + cloud.size || y >= height + cloud.size) {
				continue;
			}
			Ui.centered(extractor, "observatory/nebula_" + cloud.variant, left + x, top + y, cloud.size, Ui.alpha(cloud.tint, 0.55f * alpha));
		}
		// Star rectangles go into the batch between begin and submit; the nebulae are drawn
		// directly before this, so they stay beneath the stars.
		var batch = QuadBatch.begin(extractor);
		for (var star : stars) {
			float x = wrap(star.x - scrollX * star.parallax, this.width);
			float y = wrap(star.y - scrollY * star.parallax, this.height);
			if (x >= width || y >= height) {
				continue;
			}
			float twinkle = 0.55f + 0.45f * Mth.sin(time * star.speed + star.phase);
			int px = left + Mth.floor(x);
			int py = top + Mth.floor(y);
			batch.rect(px, py, px + star.size, py + star.size, Ui.alpha(star.color, twinkle * star.parallax * alpha));
		}
		batch.submit(extractor);
	}

	/**
	 * Draws every wrapped copy of the sky that reaches the area from
	 * {@code (left, top)} to {@code (right, bottom)}, tiling it instead
	 * of relying on a scissor.
	 */
	public void drawIn(
		GuiGraphicsExtractor extractor, int left, int top, int right, int bottom, float scrollX, float scrollY, float time, float alpha
	) {
		for (var cloud : clouds) {
			float wrapWidth = this.width + cloud.size;
			float wrapHeight = this.height + cloud.size;
			float x = wrap(cloud.x - scrollX * cloud.parallax, wrapWidth) - cloud.size / 2f;
			float y = wrap(cloud.y - scrollY * cloud.parallax, wrapHeight) - cloud.size / 2f;
			int tint = Ui.alpha(cloud.tint, 0.55f * alpha);
			// Starts at the first copy whose centre is not left of left minus half the size: with
			// x 450, left 0, size 200 and wrap 500, ceil(-1.1) is -1, so copies land at -50 and
			// 450 until the right bound.
			for (float cx = x + Mth.ceil((left - cloud.size / 2f - x) / wrapWidth) * wrapWidth; cx < right + cloud.size / 2f; cx += wrapWidth) {
				for (float cy = y + Mth.ceil((top - cloud.size / 2f - y) / wrapHeight) * wrapHeight; cy < bottom + cloud.size / 2f; cy += wrapHeight) {
					Ui.centered(extractor, "observatory/nebula_" + cloud.variant, cx, cy, cloud.size, tint);
				}
			}
		}
		// the stars start on a layer of their own, above the nebulae.
		Ui.layer(extractor);
		int submitted = 0;
		for (var star : stars) {
			float x0 = wrap(star.x - scrollX * star.parallax, this.width);
			float y0 = wrap(star.y - scrollY * star.parallax, this.height);
			float twinkle = 0.55f + 0.45f * Mth.sin(time * star.speed + star.phase);
			int color = Ui.alpha(star.color, twinkle * star.parallax * alpha);
			// Stars tile by the plain tile size, repeating every copy that falls between left and
			// right and between top and bottom.
			for (float x = x0 + Mth.ceil((left - x0) / this.width) * this.width; x < right; x += this.width) {
				for (float y = y0 + Mth.ceil((top - y0) / this.height) * this.height; y < bottom; y += this.height) {
					int px = Mth.floor(x);
					int py = Mth.floor(y);
					extractor.fill(px, py, px + star.size, py + star.size, color);
					if (++submitted % 160 == 0) {
						// a new layer every 160 fills.
						Ui.layer(extractor);
					}
				}
			}
		}
	}

	/**
	 * positiveModulo keeps the result in [0, range) even for negative input: wrap(-30, 400) is
	 * 370.
	 */
	private static float wrap(float value, float range) {
		return Mth.positiveModulo(value, range);
	}
}
