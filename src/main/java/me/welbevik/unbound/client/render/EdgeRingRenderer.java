package me.welbevik.unbound.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.edge.EdgeRingBlockEntity;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.edge.EdgeBeacon;
import me.welbevik.unbound.util.Rgb;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.data.AtlasIds;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Draws the Edge ring's opening as a pixel-art disc: a light outline band,
 * a lighter rim band, spiral arms inside and drifting star motes, all
 * snapped to a quarter-block lattice. The current opening is reported to
 * {@link EdgeBeacon} each frame.
 */
public final class EdgeRingRenderer implements BlockEntityRenderer<EdgeRingBlockEntity, EdgeRingRenderer.State> {

    public EdgeRingRenderer() {
        EdgeBeacon.init();
    }

    // One pixel of the disc.
    private static final float PIXEL = 0.25f;
    // The painter's cell: rows and arm runs step by this.
    private static final float CELL = PIXEL * 2.0f;

    private static final int STARS = 150;
    private static final int DEEP = 0xFF02030A;
    private static final int ARM = 0xFF0A1432;
    private static final int ARM_LIGHT = 0xFF142A5E;
    private static final int WHITE = 0xFFFFFFFF;

    public static final class State extends BlockEntityRenderState {
        float opening;
        Direction.Axis axis = Direction.Axis.X;
        float time;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(
        final EdgeRingBlockEntity blockEntity, final State state, final float tickProgress,
        final Vec3 cameraPos, final ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling
    ) {
        BlockEntityRenderState.extractBase(blockEntity, state, crumbling);
        state.opening = blockEntity.opening(tickProgress);
        // The beacon is told 0 while the ring is not awake, even if its opening is above 0.
        EdgeBeacon.seen(blockEntity.getBlockPos(), blockEntity.awake() ? state.opening : 0.0f);
        state.axis = blockEntity.axis();
        // Game time is wrapped at 240,000 ticks before adding the partial tick, so the float stays
        // small enough to keep sub-tick steps. Time runs from 0 up to just under 12,000 seconds
        // and then starts again at 0.
        state.time = blockEntity.getLevel() == null
            ? 0.0f
            : (blockEntity.getLevel().getGameTime() % 240_000L + tickProgress) / 20.0f;
    }

    @Override
    public boolean shouldRenderOffScreen() {
        // The disc is centred 16.5 blocks above the block and can reach 15.5 blocks out, so it
        // must still draw when the block itself is off screen.
        return true;
    }

    @Override
    public int getViewDistance() {
        return 256;
    }

    @Override
    public void submit(
        final State state, final PoseStack poseStack,
        final SubmitNodeCollector nodeCollector, final CameraRenderState cameraRenderState
    ) {
        // A closed ring submits nothing.
        if (state.opening <= 0.0f) return;
        final TextureAtlasSprite sprite = Minecraft.getInstance()
            .getAtlasManager()
            .getAtlasOrThrow(AtlasIds.BLOCKS)
            .getSprite(ModCommon.id("block/gate/glow"));
        poseStack.pushPose();
        // Disc centre sits 16.5 blocks above the block; rotate for the Z axis.
        poseStack.translate(0.5f, 16.5f, 0.5f);
        // Unrotated, the disc lies in the X/Y plane. The 90 degree turn about Y puts it in the Z/Y
        // plane.
        if (state.axis == Direction.Axis.Z) poseStack.rotateDegrees(Axis.YP, 90.0f);
        // The render type culls back faces. paint draws each face separately by mirroring through
        // `side`.
        nodeCollector.submitCustomGeometry(
            poseStack, RenderTypes.entityCutoutCull(TextureAtlas.LOCATION_BLOCKS),
            (pose, buffer) -> paint(pose, buffer, state, sprite)
        );
        poseStack.popPose();
    }

    // Paints both faces of the disc row by row: an outline band at the rim,
    // a lighter band inside it, the arms in the centre and the stars on top.
    private static void paint(
        final PoseStack.Pose pose, final VertexConsumer buffer,
        final State state, final TextureAtlasSprite sprite
    ) {
        // Cubic ease-out of the opening, snapped to whole pixels and never
        // smaller than one pixel.
        final float raw =
            15.5f
                * (1.0f - (1.0f - state.opening) * (1.0f - state.opening) * (1.0f - state.opening));
        // Example: opening 0.5 gives raw = 15.5 * 0.875 = 13.5625, which snaps to 54 pixels, or
        // 13.5. Opening 1 gives the full 15.5.
        final float eased = Math.max(
            PIXEL, Math.round(raw / PIXEL) * PIXEL
        );
        // While still opening, the outline band is wider and the centre smaller.
        final boolean incomplete = state.opening < 1.0f;
        // Once opening reaches 1, solid equals eased. The outline stones then have zero width and
        // stone() skips them.
        final float solid = incomplete ? eased - CELL : eased;
        // The centre sits 1.0 inside the edge while opening and 0.5 inside once fully open. Near
        // the smallest sizes it can be 0 or below.
        final float centre = eased - (incomplete ? 4 : 2) * PIXEL;
        final int outline = 0xFF9FE0FF;
        // Blends 65% of the way from the outline colour toward white. The alpha byte is then
        // forced to opaque.
        final int lit = 0xFF000000 | Rgb.lerp(outline, WHITE, 0.65f);

        for (final int side : new int[]{-1, 1}) {
            // Every bound is a multiple of 0.25, which float holds exactly, so stepping by CELL
            // does not drift. Each row is sampled at its centre, yc.
            for (float y0 = -eased; y0 < eased; y0 += CELL) {
                final float yc = y0 + PIXEL;
                final float solidHalf = chord(eased, yc);
                final float mainHalf = chord(solid, yc);
                final float teal = chord(centre, yc);
                // This row lies at or beyond the rim.
                if (solidHalf <= 0.0f) continue;

                // Outline band.
                stone(pose, buffer, side, -solidHalf, -mainHalf, y0, y0 + CELL, 0.0f, sprite, outline);
                stone(pose, buffer, side, mainHalf, solidHalf, y0, y0 + CELL, 0.0f, sprite, outline);
                // Lighter rim band inside the outline.
                stone(pose, buffer, side, -mainHalf, -teal, y0, y0 + CELL, 0.0f, sprite, lit);
                stone(pose, buffer, side, teal, mainHalf, y0, y0 + CELL, 0.0f, sprite, lit);
                // The centre: spiral arms.
                if (teal > 0.0f) {
                    arms(pose, buffer, side, teal, y0, state.time, sprite);
                }
            }
            if (centre > 0.0f) {
                stars(pose, buffer, side, centre, state.time, sprite);
            }
        }
    }

    // Half-width of the disc at a row, rounded to whole pixels.
    private static float chord(final float radius, final float y) {
        final float r2 = radius * radius - y * y;
        if (r2 <= 0.0f) return 0.0f;
        return Math.round(Mth.sqrt(r2) / PIXEL) * PIXEL;
    }

    // Shade of a point in the log-spiral arms, turning slowly with time and
    // fading toward the rim: 0 = deep, 1 = arm, 2 = light arm (always inside
    // the eye).
    private static int arm(final float x, final float y, final float time) {
        final float r = Mth.sqrt(x * x + y * y);
        // Inside radius 1.2 the eye is always light.
        if (r < 1.2f) return 2;
        // The factor 2 gives two arms. Dividing ln r by 0.42 sets how tightly they wind.
        final float swirl = 2.0f * ((float) (
            Mth.atan2(y, x) - Math.log(r) / 0.42 + time * 0.052
        ));
        final float cos = Mth.cos(swirl);
        final float fade = 1.0f - r / 17.5f;
        // Because fade falls with r, light arm needs r < 6.65 and any arm needs r < 12.25. Nearer
        // the rim every cell is deep.
        return cos * fade > 0.62f ? 2 : cos * fade > 0.30f ? 1 : 0;
    }

    // One row of the arms: cells are sampled left to right and runs of the
    // same shade are merged into a single quad.
    private static void arms(
        final PoseStack.Pose pose, final VertexConsumer buffer,
        final int side, final float eye, final float y0,
        final float time, final TextureAtlasSprite sprite
    ) {
        final float yc = y0 + PIXEL;
        float start = -eye;
        int kind = -1;
        // eye is a whole number of pixels, so x lands exactly on eye. There the sentinel -2
        // differs from every shade and flushes the last run. kind -1 means no run is open yet.
        for (float x = -eye; x < eye + PIXEL; x += CELL) {
            final int next = x >= eye ? -2 : arm(x + PIXEL, yc, time);
            if (next != kind) {
                if (kind >= 0) {
                    // The cell may pass eye, so the run is clipped at eye.
                    stone(
                        pose, buffer, side, start, Math.min(x, eye), y0, y0 + CELL,
                        0.0f, sprite, kind == 0 ? DEEP : kind == 1 ? ARM : ARM_LIGHT
                    );
                }
                start = x;
                kind = next;
            }
        }
    }

    // Murmur3-style integer finalizer.
    private static int scramble(final int value) {
        final int mixed = (value ^ value >>> 16) * 0x85EBCA6B;
        final int mixed2 = (mixed ^ mixed >>> 13) * 0xC2B2AE35;
        return mixed2 ^ mixed2 >>> 16;
    }

    // Hashed star motes drifting outward from the centre, fading in and out
    // over their life; late in life they grow and some gain a cross.
    private static void stars(
        final PoseStack.Pose pose, final VertexConsumer buffer,
        final int side, final float eye, final float time,
        final TextureAtlasSprite sprite
    ) {
        final int count = Quality.particles(STARS);
        for (int i = 0; i < count; i++) {
            // Consecutive indices are spread by an odd multiplier before hashing. The same star
            // always gets the same angle, rate and phase.
            final int h0 = scramble(i * -0x61C8864F);
            final int h1 = scramble(h0 + 0x7F4A7C15);
            final float angle = (h0 >>> 8 & 0xFFFF) / 65536.0f * (float) (Math.PI * 2.0);
            // Each star completes 0.03 to 0.11 lives per second, so one life lasts about 9 to 33
            // seconds.
            final float rate = 0.03f + (h1 & 0xFF) / 255.0f * 0.08f;
            final float phase = (h1 >>> 8 & 0xFFF) / 4096.0f;
            final float life = (time * rate + phase) % 1.0f;
            // Starts at 5% of the radius and speeds up outward, reaching the full radius as life
            // nears 1.
            final float dist = (0.05f + 0.95f * life * life) * eye;
            final float px = Math.round(Mth.cos(angle) * dist / PIXEL) * PIXEL;
            final float py = Math.round(Mth.sin(angle) * dist / PIXEL) * PIXEL;
            // Drops motes whose snapped position falls more than one pixel outside the centre
            // radius.
            if (px * px + py * py > (eye - PIXEL) * (eye - PIXEL)) {
                continue;
            }
            // About one star in four takes the outline colour instead of white.
            final boolean bright = (h0 & 3) == 0;
            // Ramps in over the first sixth of life and out over the last fifth. For example, life
            // 0.1 gives 0.6 and life 0.9 gives 0.5.
            final float fade = Math.min(1.0f, life * 6.0f) * Math.min(1.0f, (1.0f - life) * 5.0f);
            final int color = 0xFF000000
                | Rgb.lerp(DEEP, bright ? 0xFF9FE0FF : WHITE, 0.25f + 0.75f * fade);
            // Motes are one pixel, two pixels late in life.
            final float mote = life > 0.72f ? 2.0f * PIXEL : PIXEL;
            // The 0.012 depth puts motes in front of the arms at 0. It is mirrored per face as
            // well.
            stone(
                pose, buffer, side, px, px + mote, py, py + mote, 0.012f, sprite, color
            );
            // About half the stars grow a one-pixel cross once life passes 0.86.
            if (life > 0.86f && (h0 & 4) != 0) {
                final int arm = 0xFF000000 | Rgb.lerp(DEEP, color, 0.60f);
                stone(
                    pose, buffer, side, px - PIXEL, px, py, py + mote,
                    0.012f, sprite, arm
                );
                stone(
                    pose, buffer, side, px + mote, px + mote + PIXEL, py,
                    py + mote, 0.012f, sprite, arm
                );
                stone(
                    pose, buffer, side, px, px + mote, py - PIXEL, py,
                    0.012f, sprite, arm
                );
                stone(
                    pose, buffer, side, px, px + mote, py + mote,
                    py + mote + PIXEL, 0.012f, sprite, arm
                );
            }
        }
    }

    // One flat-coloured quad, mirrored on X and Z by `side`. UV is pinned to
    // the sprite's centre.
    private static void stone(
        final PoseStack.Pose pose, final VertexConsumer buffer,
        final int side, final float x0, final float x1,
        final float y0, final float y1, final float z,
        final TextureAtlasSprite sprite, final int color
    ) {
        if (x1 <= x0) return;
        // With side -1 the X order reverses, so the winding flips and the quad faces the other way
        // under culling.
        final float ax = side * x0, bx = side * x1, az = side * z;
        // Every vertex samples the sprite centre, so the quad is a single texel tinted by color.
        final float u = sprite.getU(0.5f), v = sprite.getV(0.5f);
        BrightVertex.put(pose, buffer, ax, y0, az, u, v, color);
        BrightVertex.put(pose, buffer, bx, y0, az, u, v, color);
        BrightVertex.put(pose, buffer, bx, y1, az, u, v, color);
        BrightVertex.put(pose, buffer, ax, y1, az, u, v, color);
    }
}
