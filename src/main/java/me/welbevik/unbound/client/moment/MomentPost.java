/*
 * Draws a screen-space post effect for beams, shock rings, flashes and darkness. Each call to
 * params() condenses the stage's beams and rings, plus the scene's flash, vignette and darkness
 * values, into 44 floats, and upload() writes them into one of three rotating buffers. draw()
 * samples the main target into a small target, blurs that across and then down between two small
 * targets, and blends the result back over the main target. With a shader pack, shade() separately
 * draws the darkness over the main target. Pipelines, targets and buffers are created lazily and
 * kept in static fields, and any failure while drawing sets broken, which makes usable() false.
 */
package me.welbevik.unbound.client.moment;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.RenderCompat;
import me.welbevik.unbound.client.render.BeamStyles;
import me.welbevik.unbound.client.render.BossBeamRenderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryStack;

public final class MomentPost {

    private MomentPost() {
    }

    /**
     * Pipelines built on first use; bright and blur overwrite their target, while overlay and
     * shade blend with premultiplied alpha.
     */
    private static @Nullable RenderPipeline bright;
    private static @Nullable RenderPipeline blur;
    private static @Nullable RenderPipeline overlay;
    private static @Nullable RenderPipeline shade;
    /**
     * Sampler-info buffer for shade(), rewritten only when shadeWidth and shadeHeight no longer
     * match the main target.
     */
    private static @Nullable GpuBuffer shadeInfo;
    private static int shadeWidth;
    private static int shadeHeight;
    /**
     * The two small targets the glow moves between; first ends up holding the blurred glow that
     * the overlay samples, even on frames that skip the refresh.
     */
    private static @Nullable TextureTarget first;
    private static @Nullable TextureTarget second;
    /**
     * Sampler-info buffers for the four passes of draw(), in pass order; infoWidth, infoHeight and
     * infoSmall hold the sizes last written, so the buffers are only rewritten on a resize.
     */
    private static final GpuBuffer[] INFO = new GpuBuffer[4];
    private static final GpuBuffer[] PARAMS = new GpuBuffer[3];
    /**
     * Slot of the last PARAMS write; it starts at 0, so the first upload lands in slot 1.
     */
    private static int paramIndex;
    private static int infoWidth;
    private static int infoHeight;
    private static int infoSmall;

    /**
     * Set when a pass throws; while it is set, usable() returns false and neither draw() nor
     * shade() does anything.
     */
    static boolean broken;
    public static boolean disabled;
    /**
     * Cleared at the start of each draw() and set only after the overlay pass has been issued.
     */
    public static boolean ran;

    /**
     * Low quality turns the whole effect off, shade() included.
     */
    public static boolean usable() {
        return !broken && !disabled && !Quality.low();
    }

    /**
     * Builds a screen-quad post pipeline whose layout names its sampled texture target +
     * "Sampler", so "In" pairs with "InSampler" and "Small" with "SmallSampler" in pass(). A null
     * blend keeps the default colour target state.
     */
    private static RenderPipeline pipeline(String id, @Nullable BlendFunction blend, String target) {
        BindGroupLayout layout = BindGroupLayout.builder()
                .withUniform(target + "Sampler", UniformType.COMBINED_IMAGE_SAMPLER)
                .withUniform("SamplerInfo", UniformType.UNIFORM_BUFFER)
                .withUniform("MomentParams", UniformType.UNIFORM_BUFFER)
                .build();
        return RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                .withLocation(ModCommon.id("pipeline/" + id))
                .withFragmentShader(ModCommon.id("post/" + id))
                .withVertexShader(Identifier.withDefaultNamespace("core/screenquad"))
                .withBindGroupLayout(layout)
                .withColorTargetState(blend == null ? ColorTargetState.DEFAULT : new ColorTargetState(blend))
                .build();
    }

    /**
     * Shared block filled by params(): 0 glow, 1 a constant (0.78 with a shader pack, else 0.55),
     * 2 flash, 3 vignette, 4 to 6 flash RGB, 7 beam count, 8 to 19 up to three rings as x, y,
     * radius, strength, 20 to 22 the first ring's pale colour, 23 darkness, 24 to 35 up to three
     * beams' end points, 36 to 38 and 40 to 42 their start and end half widths; 39 and 43 stay
     * zero.
     */
    private static final float[] VALUES = new float[44];

    /**
     * Lifts the 10 or 20 ms interval only; below High every other due frame is still skipped.
     */
    public static boolean everyFrame;

    // State for throttling how often the blurred glow is re-taken.
    private static boolean primed;
    /**
     * glowAt is the System.nanoTime() of the last refresh; because of short-circuit evaluation,
     * frames only counts due frames below High, so its parity alternates across them.
     */
    private static long glowAt;
    private static int frames;

    /**
     * Clears v and refills it from the stage, returning whether anything would show: glow above
     * 0.01, flash above 0.004, vignette or darkness above 0.01, or at least one ring. Positions
     * are made relative to stage.camera before going through the view-rotation-projection matrix.
     */
    private static boolean params(Minecraft mc, Stage.Frame stage, float[] v) {
        Arrays.fill(v, 0f);

        Camera camera = mc.gameRenderer.mainCamera();
        Matrix4f projection = camera.getViewRotationProjectionMatrix(new Matrix4f());
        // Turns world sizes at a given depth into 0..1 screen units in both segment() and the ring
        // radius.
        float tanHalfFov = (float) Math.tan(camera.getFov() * Mth.DEG_TO_RAD * 0.5);

        float heat = 0f;
        int beams = 0;
        for (Stage.Beam beam : stage.beams) {
            // Charging or near-zero beams are skipped without ending the loop, so a later beam can
            // still take one of the three slots.
            if (beams >= 3 || beam.charging() || beam.power() <= 0.02f) {
                continue;
            }

            // Half the widest style layer, at least 1.2, scaled by the beam's own width.
            float w = Math.max(1.2f, BeamStyles.of(beam.look()).layers().stream()
                    .map(BeamStyles.Layer::width).max(Float::compare).orElse(1f) * 0.5f) * beam.width();

            // Example for w: a widest layer of 4 halves to 2, which beats 1.2, and a beam width of
            // 1.5 gives 3; a style with no layers falls back to 0.5 and so to 1.2.
            Vec3 a = beam.from().subtract(stage.camera);
            Vec3 b = beam.to().subtract(stage.camera);

            // A beam with both ends behind the near limit takes no slot and adds no heat; heat
            // ends as the highest power among the beams kept.
            if (segment(projection, a, b, w, tanHalfFov, v, beams)) {
                beams++;
                heat = Math.max(heat, beam.power());
            }
        }

        // With a shader pack, daylight at the first beam dims the glow.
        boolean shader = RenderCompat.shaderPack();

        float noon = 0f;
        if (shader && !stage.beams.isEmpty() && mc.level != null) {
            // Sampled two blocks above the start of the first beam in the list, whether or not
            // that beam was kept.
            noon = BossBeamRenderer.daylight(mc.level, BlockPos.containing(stage.beams.getFirst().from()).above(2));
        }

        // Example: heat 0.8 at High without a shader pack gives 0.8 × 1.4 = 1.12; with a shader
        // pack at a noon value of 1 the factor becomes 0.26, giving about 0.29.
        v[0] = heat * (Quality.high() ? 1.4f : 1.1f) * (shader ? 0.5f - 0.24f * noon : 1f);
        v[1] = shader ? 0.78f : 0.55f;

        v[2] = MomentScene.flash() * (shader ? 0.5f : 0.85f);
        v[3] = MomentScene.vignette();
        // Darkness is non-zero only with a shader pack, the only case in which shade() draws.
        v[23] = RenderCompat.shaderPack() ? MomentScene.dark() * 0.7f : 0f;

        int flash = MomentScene.flashColour();
        v[4] = ((flash >> 16) & 0xFF) / 255f;
        v[5] = ((flash >> 8) & 0xFF) / 255f;
        v[6] = (flash & 0xFF) / 255f;

        // Stored as a float so the shader gets the beam count inside the vec4 block.
        v[7] = beams;
        int rings = 0;
        for (Stage.Shock ring : stage.shocks) {
            // Unlike the beam loop, this one stops outright once three rings are stored.
            if (rings >= 3) {
                break;
            }

            Vec3 at = ring.at().subtract(stage.camera);
            double distance = at.length();

            // Skip rings the camera is inside or right at, and very small ones.
            if (distance <= ring.radius() * 1.02 || ring.radius() < 0.5f) {
                continue;
            }
            Vector4f clip = projection.transform(new Vector4f((float) at.x, (float) at.y, (float) at.z, 1f));
            // A w at or below 0.05 means the centre is behind or nearly at the camera, where
            // dividing by w would flip or blow up the position.
            if (clip.w <= 0.05f) {
                continue;
            }

            // Screen radius of a sphere of radius R seen from distance d: tan(asin(R / d)),
            // relative to the tangent of half the field of view.
            double half = Math.asin(Math.min(0.995, ring.radius() / distance));
            // Clip x and y divided by w map from -1..1 to 0..1 screen coordinates.
            v[8 + rings * 4] = clip.x / clip.w * 0.5f + 0.5f;
            v[9 + rings * 4] = clip.y / clip.w * 0.5f + 0.5f;
            v[10 + rings * 4] = (float) (0.5 * Math.tan(half) / tanHalfFov);
            v[11 + rings * 4] = Math.min(1f, ring.strength()) * 0.8f;

            // Only the first stored ring supplies a colour, made paler before it is split into
            // channels.
            if (rings == 0) {
                int pale = MomentDefs.pale(ring.colour(), 0.6f);
                v[20] = ((pale >> 16) & 0xFF) / 255f;
                v[21] = ((pale >> 8) & 0xFF) / 255f;
                v[22] = (pale & 0xFF) / 255f;
            }
            rings++;
        }

        return v[0] > 0.01f || v[2] > 0.004f || v[3] > 0.01f || v[23] > 0.01f || rings > 0;
    }

    /**
     * Draws the darkness straight onto the target; only used while a shader pack is active.
     */
    public static void shade(RenderTarget main, Vec3 camera, float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (!usable() || mc.level == null || !RenderCompat.shaderPack()) {
            return;
        }

        Stage.Frame stage = Stage.frame(mc.level, camera, partial);
        // Runs params() only to learn the darkness; it returns unless slot 23 exceeds 0.01, even
        // when glow or rings are active.
        if (!params(mc, stage, VALUES) || VALUES[23] <= 0.01f) {
            return;
        }

        try {
            if (shade == null) {
                // Nothing is sampled here, so the layout holds only the two buffers.
                BindGroupLayout layout = BindGroupLayout.builder()
                        .withUniform("SamplerInfo", UniformType.UNIFORM_BUFFER)
                        .withUniform("MomentParams", UniformType.UNIFORM_BUFFER)
                        .build();
                shade = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                        .withLocation(ModCommon.id("pipeline/moment_shade"))
                        .withFragmentShader(ModCommon.id("post/moment_shade"))
                        .withVertexShader(Identifier.withDefaultNamespace("core/screenquad"))
                        .withBindGroupLayout(layout)
                        .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA))
                        .build();
            }
            // A pipeline that did not compile is handled like any draw failure: the throw reaches
            // the catch below and sets broken.
            if (RenderSystem.getCompiledPipelineNullable(shade) == null) {
                throw new IllegalStateException("moment shade pipeline did not compile");
            }

            GpuTextureView target = main.getColorTextureView();
            if (target == null) {
                return;
            }
            if (shadeInfo == null) {
                shadeInfo = RenderSystem.getDevice()
                        .createBuffer(() -> "Moment shade info", 136, 32L);
            }
            // The sampler info only holds sizes, so it is rewritten in place when the target resizes.
            if (shadeWidth != main.width || shadeHeight != main.height) {
                // Destination and texture sizes are both the main target's, since no texture is
                // sampled.
                info(shadeInfo, main.width, main.height, main.width, main.height, 0f, 0f);
                shadeWidth = main.width;
                shadeHeight = main.height;
            }
            // Goes to its own rotating slot, so the upload in draw() later in the frame writes a
            // different buffer.
            GpuBuffer params = upload(VALUES);

            try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                    .createRenderPass(() -> "Moment shade", target, Optional.empty())) {
                pass.setPipeline(RenderSystem.getCompiledPipeline(shade));
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("SamplerInfo", shadeInfo);
                pass.setUniform("MomentParams", params);
                // Three vertices with no vertex buffer set; the screenquad vertex shader makes
                // them cover the target.
                pass.draw(3, 1, 0, 0);
            }
        } catch (RuntimeException ex) {
            broken = true;
            ModCommon.LOGGER.warn("Moment glow is off: its passes could not be drawn", ex);
        }
    }

    // Projects a beam's ends to screen space and stores their screen-space half widths,
    // derived from the world width and each end's depth.
    private static boolean segment(Matrix4f proj, Vec3 a, Vec3 b, float width, float tanHalfFov, float[] v, int beam) {
        Vector4f na = proj.transform(new Vector4f((float) a.x, (float) a.y, (float) a.z, 1f));
        Vector4f nb = proj.transform(new Vector4f((float) b.x, (float) b.y, (float) b.z, 1f));
        // An end behind the near limit is clipped towards the other end instead of dropping the beam.
        float near = 0.3f;
        // With both ends too close or behind, the caller leaves this beam's slot free.
        if (na.w < near && nb.w < near) {
            return false;
        }
        if (na.w < near) {
            // Moves na along the segment until its w equals near; for example na.w -1 and nb.w 9
            // give t = 1.3 / 10 = 0.13, and -1 + 0.13 × 10 = 0.3.
            na.lerp(nb, (near - na.w) / (nb.w - na.w));
        } else if (nb.w < near) {
            nb.lerp(na, (near - nb.w) / (na.w - nb.w));
        }
        v[24 + beam * 4] = na.x / na.w * 0.5f + 0.5f;
        v[25 + beam * 4] = na.y / na.w * 0.5f + 0.5f;
        v[26 + beam * 4] = nb.x / nb.w * 0.5f + 0.5f;
        v[27 + beam * 4] = nb.y / nb.w * 0.5f + 0.5f;
        // At depth w the screen height spans 2 × w × tanHalfFov world units, so this is a fraction
        // of it; for example, 3 at w 20 with tanHalfFov 0.7 gives 3 / 20 / 1.4 ≈ 0.107, inside the
        // 0.02 to 0.6 clamp.
        v[36 + beam] = Mth.clamp(width / na.w / (2f * tanHalfFov), 0.02f, 0.6f);
        v[40 + beam] = Mth.clamp(width / nb.w / (2f * tanHalfFov), 0.02f, 0.6f);
        return true;
    }

    public static void draw(RenderTarget main, Vec3 camera, float partial) {
        // Cleared first so every early return leaves it false for describe().
        ran = false;
        Minecraft mc = Minecraft.getInstance();
        if (!usable() || mc.level == null) {
            return;
        }

        Stage.Frame stage = Stage.frame(mc.level, camera, partial);
        if (!params(mc, stage, VALUES)) {
            // Nothing visible, so primed drops and the next visible frame takes the glow at once
            // instead of showing the old blur.
            primed = false;
            return;
        }

        try {
            // If any of the three is missing, all three are rebuilt.
            if (bright == null || blur == null || overlay == null) {
                bright = pipeline("moment_bright", null, "In");
                blur = pipeline("moment_blur", null, "In");
                overlay = pipeline("moment_overlay", BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA, "Small");
            }
            if (RenderSystem.getCompiledPipelineNullable(bright) == null
                    || RenderSystem.getCompiledPipelineNullable(blur) == null
                    || RenderSystem.getCompiledPipelineNullable(overlay) == null) {
                throw new IllegalStateException("moment pipelines did not compile");
            }

            GpuTextureView target = main.getColorTextureView();
            if (target == null) {
                return;
            }

            // The glow is blurred in small fixed-size targets, smaller still when the post scale is turned down.
            boolean small = Quality.postScale() < 0.75f;
            int sw = small ? 320 : 480;
            int sh = small ? 180 : 270;
            // A change of size destroys both targets and drops primed, since the new targets hold
            // no glow yet.
            if (first == null || second == null || first.width != sw || first.height != sh) {
                if (first != null) {
                    first.destroyBuffers();
                }
                if (second != null) {
                    second.destroyBuffers();
                }
                primed = false;
                first = new TextureTarget("Moment glow A", sw, sh, GpuFormat.RGBA8_UNORM, null);
                second = new TextureTarget("Moment glow B", sw, sh, GpuFormat.RGBA8_UNORM, null);
            }

            // All four are created together, so checking the first is enough.
            if (INFO[0] == null) {
                for (int i = 0; i < INFO.length; i++) {
                    INFO[i] = RenderSystem.getDevice()
                            .createBuffer(() -> "Moment glow info", 136, 32L);
                }
            }
            // sh follows from sw, so comparing sw covers the small size. In each call below, the
            // first size is the pass's destination and the second its sampled texture; the last
            // pair is the blur step, one small texel across for INFO[1] and down for INFO[2].
            if (infoWidth != main.width || infoHeight != main.height || infoSmall != sw) {
                info(INFO[0], sw, sh, main.width, main.height, 0f, 0f);
                info(INFO[1], sw, sh, sw, sh, 1f / sw, 0f);
                info(INFO[2], sw, sh, sw, sh, 0f, 1f / sh);
                info(INFO[3], main.width, main.height, sw, sh, 0f, 0f);
                infoWidth = main.width;
                infoHeight = main.height;
                infoSmall = sw;
            }
            GpuBuffer params = upload(VALUES);
            GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);

            // Once primed, the blurred glow is re-taken at most every 10 ms (20 ms below High),
            // and below High only on every other such frame; everyFrame lifts the time limit.
            boolean glowing = VALUES[0] > 0.01f;
            long now = System.nanoTime();

            boolean due = everyFrame || now - glowAt >= (Quality.high() ? 10_000_000L : 20_000_000L);
            // Example below High at 60 fps, in the steady state: after a refresh the next frame is
            // not yet due, the one after is due but fails the parity check, and the third
            // refreshes, so about every 50 ms.
            boolean refresh = !primed || due && (Quality.high() || (++frames & 1) == 0);

            if (glowing && refresh) {
                glowAt = now;
                // Order matters: main into first, first into second across, second back into first
                // down, leaving the blurred glow in first for the overlay.
                pass("Moment glow bright", bright, first.getColorTextureView(), "InSampler", target, sampler, INFO[0], params);
                pass("Moment glow across", blur, second.getColorTextureView(), "InSampler", first.getColorTextureView(), sampler, INFO[1], params);
                pass("Moment glow down", blur, first.getColorTextureView(), "InSampler", second.getColorTextureView(), sampler, INFO[2], params);
                primed = true;
            } else if (!glowing) {
                // With no glow, primed drops so a glow that starts later is taken at once; the
                // overlay below still runs for flash, vignette or rings.
                primed = false;
            }
            // The overlay is drawn every frame, reusing the last blurred glow.
            pass("Moment overlay", overlay, target, "SmallSampler", first.getColorTextureView(), sampler, INFO[3], params);
            // Reached only when every pass above was issued without throwing.
            ran = true;
        } catch (RuntimeException ex) {
            broken = true;
            ModCommon.LOGGER.warn("Moment glow is off: its passes could not be drawn", ex);
        }
    }

    /**
     * Records one full-screen draw from source into target with the compiled pipeline, the default
     * uniforms, the sizes buffer, the source under the sampler name its layout declared, and the
     * params.
     */
    private static void pass(String label, RenderPipeline pipeline, GpuTextureView target, String sampler, GpuTextureView source, GpuSampler sourceSampler, GpuBuffer info, GpuBuffer params) {
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
                .createRenderPass(() -> label, target, Optional.empty())) {
            pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("SamplerInfo", info);
            pass.setUniform(sampler, source, sourceSampler);
            pass.setUniform("MomentParams", params);
            pass.draw(3, 1, 0, 0);
        }
    }

    // Writes the values into the next of three rotating parameter buffers.
    private static GpuBuffer upload(float[] values) {
        // Advances before writing, so consecutive calls such as shade() and then draw() land in
        // different buffers; a slot's buffer is created the first time it is reached.
        paramIndex = (paramIndex + 1) % PARAMS.length;
        if (PARAMS[paramIndex] == null) {
            PARAMS[paramIndex] = RenderSystem.getDevice()
                    .createBuffer(() -> "Moment glow params", 136, 176L);
        }
        GpuBuffer buffer = PARAMS[paramIndex];

        try (MemoryStack stack = MemoryStack.stackPush()) {
            Std140Builder std = Std140Builder.onStack(stack, 176);
            // 44 floats packed as 11 vec4.
            for (int i = 0; i < 11; i++) {
                std.putVec4(values[i * 4], values[i * 4 + 1], values[i * 4 + 2], values[i * 4 + 3]);
            }
            ByteBuffer data = std.get();
            RenderSystem.getDevice().createCommandEncoder().writeToBuffer(buffer.slice(0L, data.remaining()), data);
        }
        return buffer;

    }

    /**
     * Writes three vec2, a destination size, a sampled texture size and a per-sample step given by
     * right and up, into the front of a 32-byte buffer.
     */
    private static void info(GpuBuffer buffer, int inputW, int inputH, int textureW, int textureH, float right, float up) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer data = Std140Builder.onStack(stack, 32)
                    .putVec2(inputW, inputH)
                    .putVec2(textureW, textureH)
                    .putVec2(right, up)
                    .get();
            RenderSystem.getDevice().createCommandEncoder().writeToBuffer(buffer.slice(0L, data.remaining()), data);
        }

    }

    /**
     * What the effect is currently doing, for a log line. {@code ring} is the first ring's
     * screen radius@strength.
     */
    public static String describe() {
        // Reads whatever the latest params() call left in VALUES, from either draw() or shade();
        // the shade figure is slot 3, the vignette.
        return String.format(Locale.ROOT, "glow=%.2f flash=%.2f shade=%.2f beams=%d ring=%.3f@%.2f ran=%s broken=%s post=%s",
                VALUES[0], VALUES[2], VALUES[3], (int) VALUES[7], VALUES[10], VALUES[11], ran, broken, Quality.post());
    }
}
