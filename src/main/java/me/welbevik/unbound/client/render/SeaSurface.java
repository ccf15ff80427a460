/*
 * Retextures and recolours the surface of four liquids so that it reads as one continuous sheet
 * across blocks. covers() picks the liquids. wrap() looks up the liquid's still sprite and counts
 * how many 16-pixel cells it holds, then hands each render layer a Vertices wrapper around that
 * layer's builder. In the full addVertex call, the wrapper moves corner UVs onto the block's cell
 * and scales the colour by summed cosine wave fields sampled at the world position. It then
 * forwards the vertex, and every other call passes straight through.
 */
package me.welbevik.unbound.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.liquid.Liquid;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.FluidRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.data.AtlasIds;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

/**
 * Draws a liquid as one continuous surface. The liquid's still sprite is a grid of cells; each
 * block takes the cell matching its world position, so neighbouring blocks no longer repeat the
 * same texture. Vertex colours are additionally shaded by fixed wave fields in world space.
 */
public final class SeaSurface {

    /**
     * Pixel width of one cell; a 64-pixel-wide sprite gives 4 cells.
     */
    private static final int BLOCK = 16;

    /** Current field used for the cooling and depth shading. */
    private static final float[][] CURRENTS = {
            // kA, kB, phase, amplitude
            { 0.0402f, 0.0231f, 0.60f, 1.0f },
            { -0.0127f, 0.0304f, 2.10f, 0.8f },
            { 0.0218f, -0.0441f, 4.00f, 0.7f },
            { -0.0335f, -0.0098f, 5.30f, 0.6f },
            { 0.0071f, 0.0189f, 1.20f, 0.9f }
    };
    /**
     * Equals the sum of the CURRENTS amplitudes (1.0+0.8+0.7+0.6+0.9), so sum/WEIGHT stays within
     * [-1, 1] before waves() recentres and clamps it.
     */
    private static final float WEIGHT = 4.0f;
    /** Swell field: a second, longer set of waves layered over the currents. */
    private static final float[][] SWELL = {
            { 0.131f, 0.047f, 0.30f, 1.0f },
            { -0.052f, 0.118f, 1.70f, 0.9f },
            { 0.089f, -0.101f, 3.10f, 0.8f },
            { -0.117f, -0.071f, 4.60f, 0.7f }
    };
    /**
     * Equals the sum of the SWELL amplitudes (1.0+0.9+0.8+0.7), so it normalises that field the
     * same way.
     */
    private static final float SWELL_WEIGHT = 3.4f;
    /** Molten metals: cooler areas lose more blue than green, shifting them toward red. */
    private static final float COOL_GREEN = 0.09f;
    private static final float COOL_BLUE = 0.18f;
    private static final float SWELL_GREEN = 0.04f;
    private static final float SWELL_BLUE = 0.08f;
    /** Other liquids: a shifted current field dims the surface and takes out a little red and green. */
    private static final float DEEP_DIM = 0.11f;
    private static final float DEEP_RED = 0.03f;
    private static final float DEEP_GREEN = 0.02f;
    private static final float TEAR_SWELL = 0.04f;
    private static final float TEAR_SHIFT_X = 37f;
    private static final float TEAR_SHIFT_Z = -53f;

    private SeaSurface() {}

    /**
     * MOLTEN_GOLD and MOLTEN_IRON take the metal shading in Vertices; TEARS and METHANE take the
     * dimming branch.
     */
    public static boolean covers(Liquid liquid) {
        return liquid == Liquid.MOLTEN_GOLD || liquid == Liquid.TEARS || liquid == Liquid.METHANE
                || liquid == Liquid.MOLTEN_IRON;
    }

    public static FluidRenderer.Output wrap(FluidRenderer.Output output, Liquid liquid, BlockPos pos) {
        TextureAtlasSprite sprite = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS)
                .getSprite(ModCommon.id("block/fluid/" + liquid.id() + "_still"));
        // A sprite narrower than 16 pixels still yields 1 cell, so the floorMod in Vertices never
        // divides by zero; a 48-pixel sprite gives 3.
        int cells = Math.max(1, sprite.contents().width() / BLOCK);
        // Each getBuilder call gets its own wrapper; the flag selects the metal shading for both
        // molten metals.
        return layer -> new Vertices(output.getBuilder(layer), sprite, cells, pos,
                liquid == Liquid.MOLTEN_GOLD || liquid == Liquid.MOLTEN_IRON);
    }

    /** Cooling factor in [0, 1] from the current field at a world position. */
    static float cooling(float x, float z) {
        float crest = waves(CURRENTS, WEIGHT, x, z);
        // The exponent keeps the result in [0, 1] but lowers mid values, so 0.5 becomes about 0.33
        // and only strong crests cool much.
        return (float) Math.pow(crest, 1.6);
    }

    private static float waves(float[][] waves, float weight, float x, float z) {
        float sum = 0;
        for (float[] w : waves)
            sum += w[3] * Mth.cos(Mth.TWO_PI * (w[0] * x + w[1] * z) + w[2]);
        // Each wave row is read as x-frequency, z-frequency, phase and amplitude; a zero sum maps
        // to 0.5.
        return Mth.clamp(0.5f + sum / weight, 0.0f, 1.0f);
    }

    private static final class Vertices implements VertexConsumer {

        private final VertexConsumer delegate;
        private final float u0;
        private final float u1;
        private final float v0;
        private final float v1;
        private final int cells;
        private final int cellX;
        private final int cellZ;
        private final int originX;
        private final int originZ;
        private final boolean gold;

        /**
         * The sprite's UV bounds are read once here, so addVertex only compares and interpolates.
         */
        Vertices(VertexConsumer delegate, TextureAtlasSprite sprite, int cells, BlockPos pos, boolean gold) {
            this.delegate = delegate;
            this.u0 = sprite.getU0();
            this.u1 = sprite.getU1();
            this.v0 = sprite.getV0();
            this.v1 = sprite.getV1();
            this.cells = cells;
            this.cellX = Math.floorMod(pos.getX(), cells); // the block's slice on the world-wide sheet
            // floorMod keeps the cell non-negative for negative coordinates; for example, z = -1
            // with 4 cells gives cell 3.
            this.cellZ = Math.floorMod(pos.getZ(), cells);
            // The position is rounded down to a multiple of 16 (37 gives 32, -5 gives -16), and
            // addVertex adds the vertex x and z to it as the world position.
            this.originX = pos.getX() & ~0xF;
            this.originZ = pos.getZ() & ~0xF;
            this.gold = gold;
        }

        @Override
        public void addVertex(float x, float y, float z, int color, float u, float v, int oX, int oY, float nX,
                float nY, float nZ) {
            // Corners on the sprite's edges are remapped to this block's cell of the sheet.
            if (cells > 1 && (u == u0 || u == u1) && (v == v0 || v == v1)) {
                // Only exact edge values are remapped, and interior UVs pass unchanged. With 4
                // cells, cellX 1 and u == u1, u becomes u0 + (u1-u0)*2/4, halfway across the
                // sprite.
                u = u0 + (u1 - u0) * (cellX + (u == u0 ? 0 : 1)) / cells;
                v = v0 + (v1 - v0) * (cellZ + (v == v0 ? 0 : 1)) / cells;
            }
            float worldX = originX + x;
            float worldZ = originZ + z;
            int shaded;
            if (gold) {
                // Red is never scaled. At troughs 1 and swell 0, green drops to 0.91 and blue to
                // 0.82.
                float troughs = cooling(worldX, worldZ);
                float swell = waves(SWELL, SWELL_WEIGHT, worldX, worldZ);
                shaded = ARGB.scaleRGB(color, 1.0f,
                    (1.0f - COOL_GREEN * troughs) * (1.0f - SWELL_GREEN * swell),
                    (1.0f - COOL_BLUE * troughs) * (1.0f - SWELL_BLUE * swell));
            } else {
                // Both fields are sampled at offset positions: the currents at (x+37, z-53) and
                // the swell at (x+53, z+37).
                float depth = (float)
                        Math.pow(waves(CURRENTS, WEIGHT, worldX + TEAR_SHIFT_X, worldZ + TEAR_SHIFT_Z), 1.4);
                float light = (1.0f - DEEP_DIM * depth)
                        * (1.0f - TEAR_SWELL * waves(SWELL, SWELL_WEIGHT, worldX - TEAR_SHIFT_Z, worldZ + TEAR_SHIFT_X));
                // Blue is scaled only by light. At depth 1 and swell 0, light is 0.89, red is
                // about 0.863 and green is about 0.872.
                shaded = ARGB.scaleRGB(color, light * (1.0f - DEEP_RED * depth), light * (1.0f - DEEP_GREEN * depth),
                    light);
            }
            // Position, overlay, light and normal go through untouched; only UV and colour change.
            delegate.addVertex(x, y, z, shaded, u, v, oX, oY, nX, nY, nZ);
        }

        @Override
        public VertexConsumer addVertex(float f, float f1, float f2) {
            // This and the other pass-through overloads return the wrapper rather than the
            // delegate, so chained calls stay on it; they get no remapping or shading.
            delegate.addVertex(f, f1, f2);
            return this;
        }

        @Override
        public VertexConsumer setColor(int i, int i1, int i2, int i3) {
            delegate.setColor(i, i1, i2, i3);
            return this;
        }

        @Override
        public VertexConsumer setColor(int i) {
            delegate.setColor(i);
            return this;
        }

        @Override
        public VertexConsumer setUv(float f, float f1) {
            delegate.setUv(f, f1);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int i, int i1) {
            delegate.setUv1(i, i1);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int i, int i1) {
            delegate.setUv2(i, i1);
            return this;
        }

        @Override
        public VertexConsumer setUv3(float f, float f1) {
            delegate.setUv3(f, f1);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float f, float f1, float f2) {
            delegate.setNormal(f, f1, f2);
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float f) {
            delegate.setLineWidth(f);
            return this;
        }
    }
}
