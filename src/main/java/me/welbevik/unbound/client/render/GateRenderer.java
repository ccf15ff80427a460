package me.welbevik.unbound.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.gate.GateBlockEntity;
import me.welbevik.unbound.block.gate.GateCoreBlock;
import me.welbevik.unbound.block.gate.GateRules;
import me.welbevik.unbound.block.gate.GateWorld;
import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.rocket.Worlds;
import me.welbevik.unbound.util.Rgb;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.data.AtlasIds;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/// Paints the portal of a [GateBlockEntity] on both faces of the arch. While the gate opens, the portal grows out of
/// the centre as a two-armed spiral edged in the destination world's colour; once fully open each face is a single
/// quad of the world's portal sprite.
public final class GateRenderer implements BlockEntityRenderer<GateBlockEntity, GateRenderer.State> {

    /// The portal face is split into a grid of this many cells a side.
    private static final int SIZE = 64;

    /// Cells left blank around the border of the grid.
    private static final int EDGE = 4;

    /// Width and height of the portal face in blocks.
    private static final float SPAN = 8.0F;

    /// Tightness of the spiral arms.
    private static final float PITCH = 0.4F;

    /// Radius, in cells, the spiral arms start winding from.
    private static final float START = 1.4F;

    /// Largest radius, in cells, the opening spiral reaches.
    private static final float REACH = 76.0F;

    private static final int WHITE = -1;

    /// Everything the portal's geometry needs, taken from the block entity each frame.
    public static final class State extends BlockEntityRenderState {

        /// How far the gate has opened, 0 closed to 1 fully open.
        float opening;

        /// The direction the gate faces.
        Direction facing = Direction.NORTH;

        /**
         * Picks the portal sprite, named `portal_` plus this world's id.
         */
        GateWorld world = GateWorld.EARTH;

        /// The destination world's colour, used for the edges of the opening spiral.
        int colour = Ui.CYAN;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(GateBlockEntity entity, State state, float partialTick, Vec3 pos, ModelFeatureRenderer.@Nullable CrumblingOverlay overlay) {
        BlockEntityRenderState.extractBase(entity, state, overlay);
        state.opening = entity.opening(partialTick);
        state.facing = entity.facing();
        
        var blockState = entity.getBlockState();
        // blocks without the world property fall back to Earth
        state.world = blockState.hasProperty(GateCoreBlock.WORLD) ? blockState.getValue(GateCoreBlock.WORLD) : GateWorld.EARTH;
        state.colour = GateRules.colour(Worlds.byId(state.world.id()));
    }

    @Override
    public void submit(State state, PoseStack stack, SubmitNodeCollector collector, CameraRenderState cameraState) {
        // nothing to draw while the gate is closed
        if (state.opening <= 0.0F) return;
        
        var atlas = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS);
        var portalSprite = atlas.getSprite(ModCommon.id("block/gate/portal_" + state.world.id()));
        var glowSprite = atlas.getSprite(ModCommon.id("block/gate/glow"));

        stack.pushPose();
        // Centres the face on the block and lifts it so the 8-block span runs from 0.5 to 8.5
        // blocks above the block's base.
        stack.translate(0.5F, 4.5F, 0.5F);
        // Turns the local frame so both faces of the portal follow the gate's facing.
        stack.rotateDegrees(Axis.YP, -state.facing.toYRot());
        collector.submitCustomGeometry(stack, RenderTypes.entityCutoutCull(TextureAtlas.LOCATION_BLOCKS),
                (pose, consumer) -> paint(pose, consumer, state, portalSprite, glowSprite));
        stack.popPose();
    }
    
    /// Paints both faces, classifying every cell of the grid with [#kind]. Each run of cells of the same kind along a
    /// row is drawn as one quad.
    private static void paint(PoseStack.Pose pose, VertexConsumer consumer, State state, TextureAtlasSprite portalSprite, TextureAtlasSprite glowSprite) {
        // Fully open: one quad per side over cells 4 to 60, which skips the rest of the grid work.
        if (state.opening >= 1.0F) {
            // fully open: the whole face is portal
            for (int side = -1; side <= 1; side += 2) quad(pose, consumer, side, EDGE, SIZE - EDGE, EDGE, SIZE - EDGE, portalSprite, -1, false);
            return;
        }

        // Eased so the spiral grows fast at first: opening 0.5 gives 0.875 × 76 = 66.5 cells.
        var reach = Ease.out(state.opening) * REACH;
        // Turns the spiral arms as the gate opens.
        var phase = -state.opening * 3.0F;
        // the outer edge glows in a lighter shade of the world's colour
        final var glow = 0xFF000000 | Rgb.lerp(state.colour, -1, 0.6F);

        var row = EDGE;
        while (row < SIZE - EDGE) {
            // Each row starts a run with the kind of its first cell.
            var kind = kind(EDGE, row, reach, phase);

            {
                var span = EDGE;
                // The loop runs one column past the last cell so the final run of the row is
                // flushed.
                for (var column = EDGE + 1; column <= SIZE - EDGE; column++) {
                    // past the last cell the run is always closed
                    var drawn = column < SIZE - EDGE ? kind(column, row, reach, phase) : -1;

                    if (drawn != kind) {
                        // Side -1 mirrors x, which reverses the winding, so each face shows from
                        // its own side under the culled render type.
                        for (int side = -1; side <= 1; side += 2) {
                            switch (kind) {
                                case Kind.RIM -> quad(pose, consumer, side, span, column, row, row + 1, portalSprite, -1, false);
                                case Kind.MARGIN -> quad(pose, consumer, side, span, column, row, row + 1, glowSprite, glow, true);
                                case Kind.MELT -> quad(pose, consumer, side, span, column, row, row + 1, glowSprite, state.colour, true);
                                // FRAGMENT cells draw nothing.
                                default -> {
                                }
                            }
                        }
                        // The next run starts at the column that broke this one.
                        span = column;
                        kind = drawn;
                    }
                }
            }

            row++;
        }
    }

    /// Which part of the opening a cell falls in, by its distance from the centre against an edge that two arms of a
    /// logarithmic spiral push in and out.
    private static int kind(int x, int y, float reach, float phase) {
        // Offset of the cell's centre from the grid centre. Cell (32, 32) gives (0.5, 0.5).
        float dx = x + 0.5F - SIZE / 2F, dy = y + 0.5F - SIZE / 2F;
        float dist = Mth.sqrt(dx * dx + dy * dy);

        var theta = Mth.atan2(dy, dx);
        // The edge radius swings between 0.55 and 1 × reach. Doubling the angle gives two arms,
        // the log term winds them into a spiral, and clamping cos at 0 holds the gaps at 0.55. The
        // distance is floored at 0.5 so the log stays finite.
        var node = reach * (0.55F + 0.45F * Math.max(0.0F, Mth.cos(2.0F * ((float) (theta - Math.log(Math.max(dist, 0.5F) / START) / PITCH) + phase))));

        // Bands run inward from the edge: 1.5 cells of MARGIN, then 1.5 of MELT, then RIM.
        if (dist >= node) return Kind.FRAGMENT;
        if (dist >= node - 1.5F) return Kind.MARGIN;
        if (dist >= node - 3.0F) return Kind.MELT;
        return Kind.RIM;
    }
    
    private static final class Kind {
        
        private Kind() {}
        
        /// Outside the opening, not drawn.
        public static final int FRAGMENT = 0;
        
        /// Inside the opening, drawn with the portal sprite.
        public static final int RIM = 1;
        
        /// Outer band of the edge, drawn in the lighter glow colour.
        public static final int MARGIN = 2;
        
        /// Inner band of the edge, drawn in the world's colour.
        public static final int MELT = 3;
    }
    
    private static final class Ease {
        
        /**
         * Cubic ease-out with the input clamped to [0, 1]: 0.5 gives 0.875.
         */
        static float out(float t) {
            var x = Mth.clamp(t, 0, 1);
            return 1F - (1F - x) * (1F - x) * (1F - x);
        }
    }
    
    /// One quad over the cells `x0` to `x1` and rows `y0` to `y1`, on the face given by `side`. With `transfer` set
    /// every corner samples the sprite's centre, giving a flat tint; otherwise the sprite is mapped across the grid.
    private static void quad(PoseStack.Pose pose, VertexConsumer consumer, int side, int x0, int x1, int y0, int y1, TextureAtlasSprite sprite, int colour, boolean transfer) {
        // Each cell is 8 / 64 = 0.125 blocks, so cell 4 sits at -4 + 0.5 = -3.5.
        float ix0 = -SPAN / 2 + x0 * SPAN / SIZE;
        float ix1 = -SPAN / 2 + x1 * SPAN / SIZE;
        float ix2 = side * ix0, ix3 = side * ix1;
        // Rows count downward, so row 0 is at the top, +4.
        float iy0 = SPAN / 2 - y0 * SPAN / SIZE;
        float iy1 = SPAN / 2 - y1 * SPAN / SIZE;
        // UVs span the whole grid, so the runs of a row tile the sprite without seams.
        float x2 = transfer ? sprite.getU(0.5f) : sprite.getU(x0 / ((float) SIZE)), x3 = transfer ? sprite.getU(0.5f) : sprite.getU(x1 / ((float) SIZE));
        float y2 = transfer ? sprite.getV(0.5f) : sprite.getV(y0 / ((float) SIZE)), y3 = transfer ? sprite.getV(0.5f) : sprite.getV(y1 / ((float) SIZE));
        
        vertex(pose, consumer, ix2, iy1, x2, y3, colour);
        vertex(pose, consumer, ix3, iy1, x3, y3, colour);
        vertex(pose, consumer, ix3, iy0, x3, y2, colour);
        vertex(pose, consumer, ix2, iy0, x2, y2, colour);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer consumer, float x, float y, float u, float v, int colour) {
        // Full-bright light, so the portal looks the same in the dark.
        consumer.addVertex(pose, x, y, 0).setColor(colour).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0).setNormal(pose, 0, 1, 0);
    }

    @Override
    public boolean shouldRenderOffScreen() {
        // the portal extends far beyond the block itself
        return true;
    }

    @Override
    public int getViewDistance() {
        // Drawn up to 128 blocks away.
        return 128;
    }
}
