package me.welbevik.unbound.mc.render.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * A neutral reader of block geometry. It exposes already baked block model data: a quad, its render layer,
 * its culling direction, whether its texture glows, and whether its block fully hides the adjacent side.
 */
public final class BlockFaces {
    private BlockFaces() {}

    /**
     * Render layer of a face. Only translucent faces switch to the moving-block variant; solid and
     * cutout keep their chunk render types.
     */
    public enum Layer {
        SOLID,
        CUTOUT,
        TRANSLUCENT;

        public RenderType moving() {
            return switch (this) {
                case SOLID -> RenderType.solid();
                case CUTOUT -> RenderType.cutout();
                case TRANSLUCENT -> RenderType.translucentMovingBlock();
            };
        }
    }
    /**
     * Color is not stored in a baked quad, so it is passed in as an argument; one Paint can be
     * reused for many quads.
     */
    public static final class Paint {
        private float r = 1F;
        private float g = 1F;
        private float b = 1F;
        private float a = 1F;
        /**
         * Packed light coordinates, passed unchanged to putBulkData.
         */
        private int light;

        public Paint(int argb, int light) {
            set(argb, light);
        }

        public Paint set(int argb, int light) {
            // The unsigned shift keeps alpha in 0..255 when the top bit is set: 0x80FFFFFF gives a
            // = 128/255. The other channels are masked with 0xFF.
            a = (argb >>> 24) / 255F;
            r = ((argb >> 16) & 0xFF) / 255F;
            g = ((argb >> 8) & 0xFF) / 255F;
            b = (argb & 0xFF) / 255F;
            this.light = light;
            return this;
        }
    }
    /**
     * Immutable declaration of a face of the model: where it looks, in which layer it is drawn and which
     * side it closes. The geometry itself is read from the {@link BakedQuad} by index, without copying arrays.
     */
    public static final class Face {
        private final BakedQuad quad;
        public final Layer layer;
        /** the side this face is culled against; {@code null} - an internal face */
        @Nullable
        public final Direction cull;
        public final boolean glowing;

        private Face(BakedQuad quad, Layer layer, @Nullable Direction cull, boolean glowing) {
            this.quad = quad;
            this.layer = layer;
            this.cull = cull;
            this.glowing = glowing;
        }

        public Direction direction() {
            return quad.getDirection();
        }

        public ResourceLocation atlas() {
            return quad.getSprite().atlasLocation();
        }

        // The raw BLOCK format: one vertex is eight ints, position first, UV at offsets 4 and 5.
        public float x(int vertex) {
            // Vertex is 0..3 for a quad. Its data starts at vertex * 8, so vertex 2 has x at index
            // 16 and u at index 20.
            return Float.intBitsToFloat(quad.getVertices()[vertex * 8]);
        }

        public float y(int vertex) {
            return Float.intBitsToFloat(quad.getVertices()[vertex * 8 + 1]);
        }

        public float z(int vertex) {
            return Float.intBitsToFloat(quad.getVertices()[vertex * 8 + 2]);
        }

        public float u(int vertex) {
            return Float.intBitsToFloat(quad.getVertices()[vertex * 8 + 4]);
        }

        public float v(int vertex) {
            return Float.intBitsToFloat(quad.getVertices()[vertex * 8 + 5]);
        }

        public void put(PoseStack.Pose pose, VertexConsumer target, Paint paint) {
            // The paint color multiplies the quad's own vertex colors; the overlay is always none.
            target.putBulkData(pose, quad, paint.r, paint.g, paint.b, paint.a, paint.light, OverlayTexture.NO_OVERLAY);
        }
    }

    /** Whether the block at the given position fully occludes, as placed in the world. */
    public static boolean solid(BlockGetter level, BlockPos pos) {
        return level.getBlockState(pos).isSolidRender(level, pos);
    }

    /** Whether the state fully occludes on its own, checked in an empty world at the origin. */
    public static boolean solid(BlockState state) {
        // Judges the state alone, so any answer that depends on neighbours or position is not
        // captured.
        return state.isSolidRender(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
    }

    public static TextureAtlasSprite particle(BlockState state) {
        return Minecraft.getInstance().getBlockRenderer()
                .getBlockModelShaper().getParticleIcon(state);
    }

    /** The model used for missing states. */
    public static Object models() {
        return Minecraft.getInstance().getModelManager().getMissingModel();
    }

    /**
     * Collects the faces of the state's model: the culled faces of each direction, then the unculled ones.
     */
    public static List<Face> of(BlockState state, RandomSource random) {
        var out = new ArrayList<Face>();
        // Other render shapes have no baked model to read and give an empty list.
        if (state.getRenderShape() != RenderShape.MODEL) {
            return out;
        }
        BakedModel model = Minecraft.getInstance().getBlockRenderer().getBlockModel(state);
        // Every face gets the block's chunk layer. Faces built here are never glowing.
        Layer fallback = layer(ItemBlockRenderTypes.getChunkRenderType(state));
        // One seed is drawn and restored before every getQuads call. Each side and the unculled
        // pass then see the same random sequence, so a model with random variants yields one
        // consistent variant instead of a mix.
        long seed = random.nextLong();
        for (Direction dir : Direction.values()) {
            random.setSeed(seed);
            for (BakedQuad quad : model.getQuads(state, dir, random)) {
                out.add(new Face(quad, fallback, dir, false));
            }
        }
        random.setSeed(seed);
        // A null direction selects the quads that are never culled; they come last in the list.
        for (BakedQuad quad : model.getQuads(state, null, random)) out.add(new Face(quad, fallback, null, false));
        return out;
    }

    private static Layer layer(RenderType type) {
        if (type == RenderType.solid()) return Layer.SOLID;
        // Tripwire counts as translucent. Every other type, mipped cutout included, falls back to
        // CUTOUT.
        if (type == RenderType.translucent() || type == RenderType.tripwire()) return Layer.TRANSLUCENT;
        return Layer.CUTOUT;
    }

}
