package me.welbevik.unbound.mc.render.block;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;

/**
 * Wraps a vertex consumer for fluid surfaces so that one sprite is spread over a grid of blocks
 * instead of being repeated on each block, and so that vertex colors can depend on position.
 */
public final class FluidSurface {
    private FluidSurface() {}

    /**
     * Lets callers skip wrapping twice, which would remap UVs and colors a second time.
     */
    public static boolean wrapped(Object target) {
        return target instanceof Vertices;
    }

    public static <O> O wrap(O target, Cell cell) {
        // An already wrapped target is returned as is, and the new cell is ignored. Anything else
        // must be a VertexConsumer, or the cast fails.
        return wrapped(target) ? target : (O) new Vertices((VertexConsumer) target, cell);
    }

    /** per-vertex surface coloring */
    @FunctionalInterface
    public interface Paint {
        int color(int argb, float x, float z);
    }
    /**
     * The block's cell within the sprite grid. It only remaps U/V values that lie on the sprite's corners;
     * other values pass through unchanged.
     */
    public static final class Cell {
        /**
         * Tolerance as a fraction of the sprite's extent: a value within 1% of an edge counts as
         * lying on it.
         */
        private static final float CORNER = 0.01F;
        private final float u0, u1;
        private final float v0, v1;
        private final int cells, cellX, cellZ;
        /** origin of the chunk section; vertex coordinates are relative to it */
        final int originX;
        final int originZ;
        private final Paint paint;

        public Cell(TextureAtlasSprite sprite, int cells, BlockPos pos, Paint paint) {
            u0 = sprite.getU0();
            u1 = sprite.getU1();
            v0 = sprite.getV0();
            v1 = sprite.getV1();
            this.cells = cells;
            // floorMod keeps the cell in 0..cells-1 for negative coordinates: x = -1 with 4 cells
            // gives 3.
            cellX = Math.floorMod(pos.getX(), cells);
            cellZ = Math.floorMod(pos.getZ(), cells);
            // Clearing the low four bits rounds down to a multiple of 16: x = 20 gives 16, x = -5
            // gives -16.
            originX = pos.getX() & ~0xF;
            originZ = pos.getZ() & ~0xF;
            this.paint = paint;
        }

        /** Which boundary the value lies on: 0 for min, 1 for max, -1 for neither. */
        private static int side(float value, float min, float max) {
            // On a zero-width sprite t is NaN or infinite, both comparisons fail, and the result
            // is -1, so the value passes through.
            float t = (value - min) / (max - min);
            return Math.abs(t) < CORNER ? 0 : Math.abs(t - 1F) < CORNER ? 1 : -1;
        }

        public float u(float u, float v) {
            int su = side(u, u0, u1);
            // Remaps only when both u and v lie on corners. With 4 cells, cellX = 1 and u on the
            // max edge, u becomes u0 + (u1 - u0) * 2 / 4, halfway across the sprite.
            return cells <= 1 || su < 0 || side(v, v0, v1) < 0
                    ? u : u0 + (u1 - u0) * (cellX + su) / cells;
        }

        public float v(float u, float v) {
            int sv = side(v, v0, v1);
            return cells <= 1 || sv < 0 || side(u, u0, u1) < 0
                    ? v : v0 + (v1 - v0) * (cellZ + sv) / cells;
        }

        /** coloring of a surface vertex at the world coordinates {@code x} and {@code z} */
        public int color(int argb, float x, float z) {
            return paint.color(argb, x, z);
        }
    }
    /**
     * Remaps UVs and colors of the vertices passing through; everything else is forwarded untouched.
     */
    private static final class Vertices implements VertexConsumer {
        private final VertexConsumer delegate;
        private final Cell cell;
        private float x;
        private float z;

        Vertices(VertexConsumer delegate, Cell cell) {
            this.delegate = delegate;
            this.cell = cell;
        }

        // Vertices may come either whole or element by element; both paths remap UV and color.
        @Override
        public void addVertex(float x, float y, float z, int color, float u, float v,
                int overlayUV, int lightmapUV, float normalX, float normalY, float normalZ) {
            delegate.addVertex(x, y, z, cell.color(color, cell.originX + x, cell.originZ + z),
                    cell.u(u, v), cell.v(u, v), overlayUV, lightmapUV,
                    normalX, normalY, normalZ);
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // Remembers x and z for the following setColor. Color must therefore be set after
            // addVertex of the same vertex.
            this.x = x;
            this.z = z;
            delegate.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            int color = cell.color((a << 24) | (r << 16) | (g << 8) | b,
                    cell.originX + x, cell.originZ + z);
            // Repacked into the r, g, b, a argument order; alpha uses the unsigned shift.
            delegate.setColor((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, color >>> 24);
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) {
            // Routed through the four-channel overload so the paint is applied exactly once.
            return setColor((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, argb >>> 24);
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            delegate.setUv(cell.u(u, v), cell.v(u, v));
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            // Overlay and light coordinates pass through unchanged.
            delegate.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            delegate.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            delegate.setNormal(x, y, z);
            return this;
        }
    }
}
