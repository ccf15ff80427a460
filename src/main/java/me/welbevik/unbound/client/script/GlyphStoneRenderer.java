/*
 * Renders a glyph-stone block's glyph as glowing quads on its facing side, choosing the look from
 * the client lexicon. extractRenderState runs first each frame: it reads the block state, camera
 * distance and ClientLexicon into a State. submit then reads only that State to look up atlas
 * sprites and emit up to three stacked passes: halo, glyph and white flare. A lit value above 1 is
 * how extraction tells submit to add the flare.
 */
package me.welbevik.unbound.client.script;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.block.script.GlyphStoneBlock;
import me.welbevik.unbound.block.script.GlyphStoneBlockEntity;
import me.welbevik.unbound.client.Quality;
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
 * Draws the stone's glyph glowing on its facing side: a white flash fading to teal when a read
 * phrase reaches it, a steady teal pulse once known, and a dim violet glow while only guessed.
 */
public final class GlyphStoneRenderer implements BlockEntityRenderer<GlyphStoneBlockEntity, GlyphStoneRenderer.State> {
    /**
     * Per-frame snapshot handed from extraction to submit. A null glyph or a lit at or below zero
     * means nothing is drawn.
     */
    public static final class State extends BlockEntityRenderState {
        @Nullable String glyph;
        Direction facing = Direction.NORTH;
        /**
         * Brightness factor: 0.32 while guessed, 0.66 to 0.90 while known, and 1.0 to 1.6 during a
         * fresh flash, where the part above 1 drives the flare.
         */
        float lit;
        int colour = TEAL;
        /**
         * Whether a halo sprite is drawn under the glyph; it is only assigned once the glyph is
         * known to be lit.
         */
        boolean halo;
    }

    private static final int TEAL = 0x5ce0e8;
    private static final int VIOLET = 0xb088f0;
    private static final int WHITE = 0xffffff;
    /** Seconds the activation flash lasts. */
    private static final float FLASH = 2.4f;

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public int getViewDistance() {
        // View distance in blocks for this renderer; extraction also culls by its own
        // Quality.far(32.0) range.
        return 48;
    }

    @Override
    public void extractRenderState(
            GlyphStoneBlockEntity blockEntity, State state, float partialTicks, Vec3 cameraPosition, ModelFeatureRenderer.@Nullable CrumblingOverlay crumblingOverlay) {
        BlockEntityRenderState.extractBase(blockEntity, state, crumblingOverlay);
        // Reset every frame because the State is reused, so any early return below leaves glyph
        // null or lit at zero and submit draws nothing. colour and halo keep their earlier values,
        // but submit never reads them in that case.
        state.glyph = null;
        state.lit = 0f;
        BlockState blockState = blockEntity.getBlockState();
        // Guards the getValue calls below, which need the GLYPH and FACING properties of this
        // block.
        if (!(blockState.getBlock() instanceof GlyphStoneBlock)) return;
        Script.Glyph glyph = Script.glyph(blockState.getValue(GlyphStoneBlock.GLYPH));
        if (glyph == null) return;
        double distance = Vec3.atCenterOf(blockEntity.getBlockPos()).distanceTo(cameraPosition);
        if (distance > Quality.far(32.0)) return;

        state.glyph = glyph.id();
        state.facing = blockState.getValue(GlyphStoneBlock.FACING);
        float seconds = Util.getMillis() / 1000f;
        // Activation flash: flares white when the read reaches this glyph, then fades to teal.
        float flashAge = ClientLexicon.glyphFlash(glyph.id());
        // flashAge is negative for glyphs outside the latest read phrase and for positions whose
        // staggered delay hasn't begun, so those fall through to the steady states.
        if (flashAge >= 0 && flashAge < FLASH) {
            // Example: flashAge 1.2 s gives t 0.5, so the colour is 80% of the way to teal (t *
            // 1.6 = 0.8) and lit is 1.3. The colour reaches full teal at t 0.625 (1.5 s) while the
            // flare keeps fading until 2.4 s.
            float t = flashAge / FLASH;
            state.colour = mix(WHITE, TEAL, Mth.clamp(t * 1.6f, 0f, 1f));
            state.lit = 1f + 0.6f * (1f - t); // above 1 adds a white flare pass
        } else if (ClientLexicon.isKnown(glyph.id())) {
            // Per-block phase so neighbouring known stones pulse out of step; e.g. x 1, z 2 gives
            // (7 + 26) * 0.37 = 12.21 rad.
            float phase = (blockEntity.getBlockPos().getX() * 7 + blockEntity.getBlockPos().getZ() * 13) * 0.37f;
            state.colour = TEAL;
            state.lit = 0.78f + 0.12f * Mth.sin(seconds * 1.6f + phase);
        } else if (ClientLexicon.guessed(glyph.id())) {
            // Guessed but not known: a dim violet glow.
            state.colour = VIOLET;
            state.lit = 0.32f;
        } else {
            // lit stays 0 from the reset, so submit skips this stone even though glyph has been
            // set.
            return; // neither known nor guessed: stays dark
        }
        // The halo needs glow enabled and a closer range than the draw cull.
        state.halo = Quality.glow() && distance < Quality.far(20.0);
    }

    @Override
    public void submit(
            State state, PoseStack poseStack, SubmitNodeCollector nodeCollector, CameraRenderState cameraRenderState) {
        if (state.glyph == null || state.lit <= 0f) return;
        TextureAtlas atlas = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS);
        // Sprites are named glow_ and halo_ plus the glyph id under block/script/ in the block
        // atlas.
        TextureAtlasSprite sprite = atlas.getSprite(ModCommon.id("block/script/glow_" + state.glyph));
        TextureAtlasSprite halo = atlas.getSprite(ModCommon.id("block/script/halo_" + state.glyph));
        // Base and halo are capped at full brightness; anything above drives the white flare pass.
        int colorArgb = scale(state.colour, Math.min(1f, state.lit));
        // The halo sits at three quarters of the glyph brightness; e.g. lit 0.8 gives 0.6.
        int haloArgb = scale(state.colour, Math.min(1f, state.lit * 0.75f));
        // All passes share the eyes render type over the block atlas and are drawn halo, glyph,
        // flare at offsets 0.004, 0.006, 0.008, so each layer sits slightly in front of the one
        // before.
        nodeCollector.submitCustomGeometry(poseStack, RenderTypes.eyes(TextureAtlas.LOCATION_BLOCKS), (pose, buffer) -> {
            if (state.halo) face(pose, buffer, state.facing, halo, haloArgb, 0.004f);
            face(pose, buffer, state.facing, sprite, colorArgb, 0.006f);
            // The flare: a white second pass on top near the peak.
            if (state.lit > 1f) face(pose, buffer, state.facing, sprite, scale(WHITE, state.lit - 1f), 0.008f);
        });
    }

    /** Paints one sprite as a quad over the stone's facing side, pushed out by the offset. */
    private static void face(PoseStack.Pose pose, VertexConsumer buffer, Direction facing, TextureAtlasSprite sprite, int argb, float offset) {
        // The quad spans along the counter-clockwise direction of facing and from y 0 to 1,
        // covering the full side.
        Direction right = facing.getCounterClockWise();
        float nx = facing.getStepX(), nz = facing.getStepZ();
        float rx = right.getStepX(), rz = right.getStepZ();
        // Centre of the side, pushed out past the block surface; e.g. facing north (nz -1) with
        // offset 0.006 gives cz -0.006, cx 0.5.
        float cx = 0.5f + nx * (0.5f + offset), cz = 0.5f + nz * (0.5f + offset);
        float u0 = sprite.getU0(), u1 = sprite.getU1(), v0 = sprite.getV0(), v1 = sprite.getV1();

        // Corners run top-left, bottom-left, bottom-right, top-right with v0 at the top, so the
        // sprite stands upright.
        vertex(pose, buffer, cx - rx * 0.5f, 1f, cz - rz * 0.5f, u0, v0, argb, nx, nz);
        vertex(pose, buffer, cx - rx * 0.5f, 0f, cz - rz * 0.5f, u0, v1, argb, nx, nz);
        vertex(pose, buffer, cx + rx * 0.5f, 0f, cz + rz * 0.5f, u1, v1, argb, nx, nz);
        vertex(pose, buffer, cx + rx * 0.5f, 1f, cz + rz * 0.5f, u1, v0, argb, nx, nz);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer buffer, float x, float y, float z, float u, float v, int argb, float nx, float nz) {
        // Alpha is forced opaque and 0xf000f0 is full block and sky light, so the glyph ignores
        // world lighting and its brightness comes only from the colour.
        buffer.addVertex(pose, x, y, z).setColor(0xff000000 | argb).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xf000f0).setNormal(pose, nx, 0f, nz);
    }

    private static int scale(int rgb, float factor) {
        // The factor is clamped to 0..1 so lit values above 1 never overflow a channel; e.g.
        // teal's red 0x5c (92) at 0.5 rounds to 46.
        int r = Math.round(((rgb >> 16) & 0xff) * Mth.clamp(factor, 0f, 1f));
        int g = Math.round(((rgb >> 8) & 0xff) * Mth.clamp(factor, 0f, 1f));
        int b = Math.round((rgb & 0xff) * Mth.clamp(factor, 0f, 1f));
        return (r << 16) | (g << 8) | b;
    }

    private static int mix(int from, int to, float t) {
        // Linear blend per channel, with t 0 giving from and t 1 giving to; the caller clamps t to
        // 0..1, so channels stay within 0..255.
        int r = Math.round(((from >> 16) & 0xff) + (((to >> 16) & 0xff) - ((from >> 16) & 0xff)) * t);
        int g = Math.round(((from >> 8) & 0xff) + (((to >> 8) & 0xff) - ((from >> 8) & 0xff)) * t);
        int b = Math.round((from & 0xff) + ((to & 0xff) - (from & 0xff)) * t);
        return (r << 16) | (g << 8) | b;
    }
}
