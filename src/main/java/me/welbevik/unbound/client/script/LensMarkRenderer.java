/*
 * Renders what the lens reveals on mark block entities. Hidden signs get their glyph drawn on a
 * face; every other mark block gets a glowing path on its top and dim strips along its upper
 * sides. extractRenderState combines LensView's reveal amount, camera distance and the block into
 * a State. submit draws from that State, picking teal or violet from ClientLexicon at draw time.
 * Brightness is the reveal times a distance fade, modulated by a wave that travels across
 * neighbouring blocks.
 */
package me.welbevik.unbound.client.script;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.script.HiddenSignBlock;
import me.welbevik.unbound.block.script.LensMarkBlockEntity;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.RenderCompat;
import me.welbevik.unbound.script.Script;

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
import net.minecraft.util.Util;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * What the lens reveals, eased in by {@link LensView#reveal(float)}:
 * <ul>
 *   <li>a {@code hidden_sign} shows its glyph on its face — teal once known, violet before that;</li>
 *   <li>any other mark block shows a glowing path on its top with a dim strip down its sides.</li>
 * </ul>
 * Nothing is drawn during shadow passes.
 */
public final class LensMarkRenderer implements BlockEntityRenderer<LensMarkBlockEntity, LensMarkRenderer.State> {
    /**
     * Per-frame data passed from extraction to submit; a lit at or below 0.01 means nothing is
     * drawn.
     */
    public static final class State extends BlockEntityRenderState {
        @Nullable String glyph;
        /**
         * True for every mark block that isn't a hidden sign; in that case glyph is null and
         * facing is UP.
         */
        boolean path;
        Direction facing = Direction.NORTH;
        float lit;
        boolean halo;
        /** Brightness pulse, 0 to 1. */
        float wave;
    }

    private static final int TEAL = 0x5ce0e8;
    private static final int VIOLET = 0xb088f0;
    private static final int PATH = 0x8cf0f4;

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public int getViewDistance() {
        return 48;
    }

    @Override
    public void extractRenderState(
            LensMarkBlockEntity blockEntity, State state, float partialTicks, Vec3 cameraPosition, ModelFeatureRenderer.@Nullable CrumblingOverlay crumblingOverlay) {
        BlockEntityRenderState.extractBase(blockEntity, state, crumblingOverlay);
        // Only lit is reset, and each early return below leaves it at 0, which submit's threshold
        // rejects whatever the other fields hold from earlier frames.
        state.lit = 0f;
        float reveal = LensView.reveal(partialTicks);
        double distance = Vec3.atCenterOf(blockEntity.getBlockPos()).distanceTo(cameraPosition);
        // With Quality.far(40.0) at 40, a block 36 away later gets lit = reveal * (40 - 36) / 8 =
        // reveal * 0.5.
        if (reveal <= 0.01f || distance > Quality.far(40.0)) return;

        BlockState blockState = blockEntity.getBlockState();
        state.path = !(blockState.getBlock() instanceof HiddenSignBlock);
        state.facing = state.path ? Direction.UP : blockState.getValue(HiddenSignBlock.FACING);
        // A hidden sign whose stored glyph id Script doesn't recognise ends up with a null glyph
        // and is dropped on the next line.
        state.glyph = state.path ? null : (Script.glyph(blockEntity.glyph()) == null ? null : blockEntity.glyph());
        if (!state.path && state.glyph == null) return;

        float seconds = Util.getMillis() / 1000f;
        // Blocks with the same x + z pulse together, and each step along x or z lags the wave by
        // 0.7 rad.
        int phase = blockEntity.getBlockPos().getX() + blockEntity.getBlockPos().getZ();
        // Ranges 0 to 1, with one cycle about every 2.6 s (2π / 2.4).
        state.wave = 0.5f + 0.5f * Mth.sin(seconds * 2.4f - phase * 0.7f);
        // Brightness follows the reveal and fades out over the last 8 blocks of range.
        state.lit = reveal * (float) Mth.clamp((Quality.far(40.0) - distance) / 8.0, 0.0, 1.0);
        // The halo needs glow enabled and a closer range than the fade limit.
        state.halo = Quality.glow() && distance < Quality.far(24.0);
    }

    @Override
    public void submit(
            State state, PoseStack poseStack, SubmitNodeCollector nodeCollector, CameraRenderState cameraRenderState) {
        // Uses the same 0.01 floor as extraction's reveal check, and also skips shadow passes.
        if (state.lit <= 0.01f || RenderCompat.shadowPass()) return;
        TextureAtlas atlas = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS);
        if (state.path) {
            TextureAtlasSprite sprite = atlas.getSprite(ModCommon.id("block/script/lens_path"));
            // The top swings from 55% to 100% of lit with the wave; e.g. lit 0.8 at wave 0 gives
            // 0.44.
            int top = LensView.scale(PATH, state.lit * (0.55f + 0.45f * state.wave));
            nodeCollector.submitCustomGeometry(poseStack, RenderTypes.eyes(TextureAtlas.LOCATION_BLOCKS), (pose, buffer) -> {
                // Top face, raised slightly above the block.
                quad(pose, buffer, sprite, top, 0, 1.004f, 0, 1, 1.004f, 0, 1, 1.004f, 1, 0, 1.004f, 1, 0, 1f, 0f);
                // Dimmer strip along the top of each horizontal side.
                int side = LensView.scale(top, 0.45f);
                // Four strips, one per horizontal side, each at 45% of the top colour.
                for (Direction direction : Direction.Plane.HORIZONTAL) side(pose, buffer, sprite, side, direction);
            });
            // Returns here so path blocks never reach the glyph branch, where state.glyph would be
            // null.
            return;
        }

        // Colour is chosen at draw time, so a glyph that becomes known while the lens is up turns
        // from violet to teal on the next submit.
        int colour = ClientLexicon.isKnown(state.glyph) ? TEAL : VIOLET;
        // Glyphs only dip to 80% of lit at the wave's low point, a smaller swing than the path.
        int rgb = LensView.scale(colour, state.lit * (0.8f + 0.2f * state.wave));
        TextureAtlasSprite sprite = atlas.getSprite(ModCommon.id("block/script/glow_" + state.glyph));
        TextureAtlasSprite halo = atlas.getSprite(ModCommon.id("block/script/halo_" + state.glyph));
        Direction facing = state.facing;
        boolean wantHalo = state.halo;
        nodeCollector.submitCustomGeometry(poseStack, RenderTypes.eyes(TextureAtlas.LOCATION_BLOCKS), (pose, buffer) -> {
            // The glyph is inset 0.006 and the halo 0.004 at 70% of the glyph colour, so the glyph
            // sits further inside the block than its halo.
            float stroke = 0.006f;
            if (wantHalo) sign(pose, buffer, halo, LensView.scale(rgb, 0.7f), facing, 0.004f);
            sign(pose, buffer, sprite, rgb, facing, stroke);
        });
    }

    /** One full-block glyph face on the side opposite the facing, moved in by the offset. */
    private static void sign(PoseStack.Pose pose, VertexConsumer buffer, TextureAtlasSprite sprite, int rgb, Direction facing, float stroke) {
        // The face is inset rather than pushed out; e.g. facing north (nz -1) with stroke 0.006
        // gives cz 0.5 + 0.494 = 0.994, just inside the south face.
        float nx = facing.getStepX(), ny = facing.getStepY(), nz = facing.getStepZ();
        // Centre of the face on the side opposite the facing direction.
        float cx = 0.5f - nx * (0.5f - stroke), cy = 0.5f - ny * (0.5f - stroke), cz = 0.5f - nz * (0.5f - stroke);
        // Horizontal axis of the face; up/down faces use east.
        Direction right = facing.getAxis().isVertical() ? Direction.EAST : facing.getCounterClockWise();
        float rx = right.getStepX() * 0.5f, rz = right.getStepZ() * 0.5f;
        // up stays 0 in every case, so the ±up terms in the corners add nothing.
        float up = 0f;
        // Side faces extend half a block up and down along y; flat faces extend along z instead,
        // through upZ.
        float upY = facing.getAxis().isVertical() ? 0f : 0.5f;
        // On up/down faces the sprite's vertical runs along Z.
        float upZ = facing.getAxis().isVertical() ? (facing == Direction.UP ? -0.5f : 0.5f) : 0f;
        float u0 = sprite.getU0(), u1 = sprite.getU1(), v0 = sprite.getV0(), v1 = sprite.getV1();
        // Corners run top-left, bottom-left, bottom-right, top-right, with v0 on the upper edge.
        vertex(pose, buffer, cx - rx + up, cy + upY, cz - rz + upZ, u0, v0, rgb, nx, ny, nz);
        vertex(pose, buffer, cx - rx - up, cy - upY, cz - rz - upZ, u0, v1, rgb, nx, ny, nz);
        vertex(pose, buffer, cx + rx - up, cy - upY, cz + rz - upZ, u1, v1, rgb, nx, ny, nz);
        vertex(pose, buffer, cx + rx + up, cy + upY, cz + rz + upZ, u1, v0, rgb, nx, ny, nz);
    }

    /** A strip over the top fifth of one side face, using the top fifth of the sprite. */
    private static void side(PoseStack.Pose pose, VertexConsumer buffer, TextureAtlasSprite sprite, int rgb, Direction facing) {
        float nx = facing.getStepX(), nz = facing.getStepZ();
        // 0.502 puts the strip 0.002 outside the side so it isn't on the block's own face; e.g.
        // facing east gives cx 1.002.
        float cx = 0.5f + nx * 0.502f, cz = 0.5f + nz * 0.502f;
        Direction right = facing.getCounterClockWise();
        float rx = right.getStepX() * 0.5f, rz = right.getStepZ() * 0.5f;
        float v1 = Mth.lerp(0.2f, sprite.getV0(), sprite.getV1()); // top fifth of the sprite
        // The strip spans y 0.8 to 1, matching the top fifth of the sprite so the texture keeps
        // its proportions.
        vertex(pose, buffer, cx - rx, 1f, cz - rz, sprite.getU0(), sprite.getV0(), rgb, nx, 0f, nz);
        vertex(pose, buffer, cx - rx, 0.8f, cz - rz, sprite.getU0(), v1, rgb, nx, 0f, nz);
        vertex(pose, buffer, cx + rx, 0.8f, cz + rz, sprite.getU1(), v1, rgb, nx, 0f, nz);
        vertex(pose, buffer, cx + rx, 1f, cz + rz, sprite.getU1(), sprite.getV0(), rgb, nx, 0f, nz);
    }

    /** A quad of the whole sprite over the four given corners. */
    private static void quad(PoseStack.Pose pose, VertexConsumer buffer, TextureAtlasSprite sprite, int rgb, float ax, float ay, float az, float bx, float by, float bz, float cx, float cy, float cz, float dx, float dy, float dz, float nx, float ny, float nz) {
        float u0 = sprite.getU0(), u1 = sprite.getU1(), v0 = sprite.getV0(), v1 = sprite.getV1();
        // Emitted in the order a, d, c, b, so a and b form the v0 edge; for the path top, that
        // edge runs along x at z 0.
        vertex(pose, buffer, ax, ay, az, u0, v0, rgb, nx, ny, nz);
        vertex(pose, buffer, dx, dy, dz, u0, v1, rgb, nx, ny, nz);
        vertex(pose, buffer, cx, cy, cz, u1, v1, rgb, nx, ny, nz);
        vertex(pose, buffer, bx, by, bz, u1, v0, rgb, nx, ny, nz);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer buffer, float x, float y, float z, float u, float v, int rgb, float nx, float ny, float nz) {
        // Alpha is forced opaque and full-bright light is used, so only the rgb scaling controls
        // how strongly a mark shows.
        buffer.addVertex(pose, x, y, z).setColor(0xff000000 | rgb).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xf000f0).setNormal(pose, nx, ny, nz);
    }
}
