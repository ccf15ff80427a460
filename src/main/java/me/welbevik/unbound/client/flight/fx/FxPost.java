package me.welbevik.unbound.client.flight.fx;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.util.Num;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * Builds the per-frame parameter texture and picks the post-chain id for the
 * full-screen pass.
 *
 * All parameters are written into a single-row {@code DynamicTexture}: pixel N
 * carries float slot N as four 8-bit channels, and the wide slots carry two
 * values as hi/lo byte pairs.
 */
final class FxPost {
    /**
     * Post-chain ids. The medium variants are picked when Quality.postScale() is below 0.75, and
     * the jump variants while entryAmt is above 0.002.
     */
    static final Identifier EFFECT = ModCommon.id("flight");
    static final Identifier JUMP = ModCommon.id("flight_jump");
    static final Identifier EFFECT_MEDIUM = ModCommon.id("flight_medium");
    static final Identifier JUMP_MEDIUM = ModCommon.id("flight_jump_medium");
    /**
     * Id the parameter texture is registered under the first time a pass is requested.
     */
    private static final Identifier PARAMS = ModCommon.id("textures/effect/flight.png");
    /** Number of parameter pixels in the texture row. */
    private static final int WIDTH = 12;

    private static @Nullable NativeImage image;
    private static @Nullable DynamicTexture texture;

    /** When set, no post pass is requested. */
    static boolean disabled;

    /** Written into slot 10's alpha for the shader. */
    static boolean keepDark = true;

    /** When set, the parameter texture is not uploaded. */
    static boolean skipUpload;

    /** True once this frame's parameters were written and a pass was requested. */
    static boolean active;

    private FxPost() {
    }

    /**
     * Compose this frame's pass state and append the post-chain to run, unless
     * the composite pass takes over.
     */
    static void request(List<Identifier> chain) {
        // Cleared first so that every early return below leaves the frame marked as having no
        // pass.
        active = false;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return;
        }

        sun(mc);
        // Every call from here to craft(mc) runs before the any-check, so the sun glare, horizon
        // and craft state keep updating on frames that request no pass.
        float dim = FxDirector.distortion();
        FlightFx.Cinema c = FxDirector.cinema;
        float cineBlur = c == null ? 0 : c.blur;
        float cineAb = c == null ? 0 : c.aberration;
        float alive = FxDirector.alive;
        // boost and kick blur are weaker outside of space
        float lift = Mth.lerp(FxDirector.space, 0.55f, 1.0f);
        float blurAmt = clamp((FxDirector.rush * FxDirector.boost * 0.42f * lift
                + FxDirector.kick * 0.18f * lift
                + FxDirector.tunnel * 0.95f
                + FxDirector.charge * FxDirector.charge * 0.22f
                + FxDirector.exitPulse * 0.30f + cineBlur)
                * alive * dim);
        float shakeAmt = clamp(((FxDirector.boost * FxDirector.rush) * 0.22f
                + FxDirector.kick * 0.25f
                + FxDirector.tunnel * 0.7f
                + FxDirector.glitch * 0.7f
                + FxDirector.heat * 0.25f + FxDirector.exitPulse * 0.6f + FxDirector.charge * 0.2f + cineAb)
                * alive * dim);
        float tunnelAmt = clamp(FxDirector.tunnel * alive);
        float chargeAmt = clamp(FxDirector.charge * alive);
        float flashAmt = clamp(FxDirector.flash * alive);
        // Not scaled by alive. Any positive ring counts, which is why the any-check below uses > 0
        // for it.
        float beatAmt = FxDirector.ring > 0 ? clamp(FxDirector.ring) : 0;
        float scorchAmt = clamp(FxDirector.heat * alive);
        float dmgAmt = clamp(FxDirector.damage * alive);
        float glitchAmt = clamp(FxDirector.glitch * alive);
        float whiteAmt = clamp(FxDirector.whiteout * alive);
        float glowAmt = clamp((FxDirector.boost * FxDirector.rush * 0.85f
                + FxDirector.tunnel * 0.25f) * alive);
        // The 0.35 floor keeps the jump entry visible even when distortion damps everything else.
        // For example, tunnel 0.6, alive 1 and dim 0.1 give 0.92 * 0.35 = 0.322.
        float entryAmt = clamp(Num.smoothstep(0.05f, 0.6f, FxDirector.tunnel) * 0.92f * alive
                * Math.max(0.35f, dim));
        float sunAmt = clamp(sunPower * alive);
        float horizonAmt = horizon(mc);
        craft(mc);

        // When every amount is below its small threshold, no pass is requested and the texture is
        // not created or written.
        boolean any = horizonAmt > 0.003f || blurAmt > 0.004f || shakeAmt > 0.004f
                || tunnelAmt > 0.003f || chargeAmt > 0.003f || flashAmt > 0.003f
                || beatAmt > 0 || scorchAmt > 0.003f || dmgAmt > 0.003f || glitchAmt > 0.003f
                || whiteAmt > 0.003f
                || glowAmt > 0.003f || sunAmt > 0.003f;
        if (!any || disabled || FxCompat.noPost()) {
            return;
        }

        // Created once, lazily, and registered under PARAMS. The same image is then rewritten
        // every frame.
        if (texture == null || image == null) {
            image = new NativeImage(WIDTH, 1, false);
            texture = new DynamicTexture(() -> "flight effects", image);
            mc.getTextureManager().register(PARAMS, texture);
        }

        boolean composite = FxComposite.usable();

        // heat uses its own road and colour whenever it outweighs the tunnel
        boolean heatRoad = FxDirector.heat > FxDirector.tunnel;
        FlightFx.Road r = heatRoad ? FxDirector.heatRoad : FxDirector.road;
        // The switch below covers exactly three roads, so this gives 0, 0.5 or 1.
        float roadW = r.ordinal() / 2f;
        int tint = heatRoad ? FxDirector.heatColor : FxDirector.atmosphere;
        // Zero means no colour was supplied, so a per-road default is used. Only the RGB bytes are
        // read below.
        if (tint == 0) {
            tint = switch (r) {
                case PLANETS -> 0xff87b8ff;
                case RIFTS -> 0xffa070ff;
                case VENTS -> 0xffff7a2a;
            };
        }
        // pack all parameters into a single-row RGBA8 texture.
        pixel(0, blurAmt, shakeAmt, tunnelAmt, chargeAmt);
        pixel(1, flashAmt, beatAmt, scorchAmt, dmgAmt);
        pixel(2, glitchAmt, whiteAmt, glowAmt, roadW);
        wide(3, sunX, sunY);
        // Slot 4 carries a fixed 0.3 in green. Frame time is mapped so that 0.1 s or more reads as
        // 1; for example, dt 0.05 gives 0.5.
        pixel(4, sunAmt, 0.3f, entryAmt, Mth.clamp(FxDirector.dt / 0.1f, 0f, 1f));
        // Slot 5 always holds the screen centre.
        wide(5, 0.5f, 0.5f);
        pixel(6, (float) ((tint >> 16) & 0xff) / 255f, (float) ((tint >> 8) & 0xff) / 255f,
                (float) (tint & 0xff) / 255f, FxDirector.space);
        // wide() clamps to [0, 1], so flow saturates at 64 and negative flow reads as 0.
        wide(7, FxDirector.flow / 64f, 0f);
        wide(8, horizonX, horizonY);
        wide(9, horizonAngle, 0f);
        pixel(10, horizonAmt, craftRadius, Quality.postScale(), keepDark ? 1f : 0f);
        wide(11, craftX, craftY);

        // the composite pass does not read the uploaded texture
        if (!composite && !skipUpload) {
            // Runs after all twelve slots are written, so the shader never samples a half-filled
            // row.
            texture.upload();
        }
        active = true;

        if (FxComposite.usable()) {
            FxComposite.pending = true;
            // The cell pass uses a lower threshold of 0.001 and only these three amounts.
            FxComposite.cellsWanted =
                    tunnelAmt > 0.001f || scorchAmt > 0.001f || chargeAmt > 0.001f;
        } else {
            // lower post quality picks the medium-resolution variants
            boolean coarse = Quality.postScale() < 0.75f;
            chain.add(entryAmt > 0.002f
                    ? (coarse ? JUMP_MEDIUM : JUMP)
                    : (coarse ? EFFECT_MEDIUM : EFFECT));
        }
    }

    private static float clamp(float v) {
        return Mth.clamp(v, 0f, 1f);
    }

    /** The quantised channel values written to the texture this frame ([i*4+c]). */
    static final float[] PACKED = new float[4 * 12];
    /** The unquantised values written this frame ([i*4+c]). */
    static final float[] SENT = new float[4 * 12];

    /**
     * Expects values in [0, 1], since no clamping is done here. Each channel rounds to one of 256
     * steps; for example, 0.5 becomes 128, which decodes as 0.502.
     */
    private static void pixel(int i, float r, float g, float b, float a) {
        SENT[i * 4] = r;
        SENT[i * 4 + 1] = g;
        SENT[i * 4 + 2] = b;
        SENT[i * 4 + 3] = a;
        int rr = Math.round(r * 255.0f);
        int gg = Math.round(g * 255.0f);
        int bb = Math.round(b * 255.0f);
        int aa = Math.round(a * 255.0f);
        PACKED[i * 4] = rr / 255.0f;
        PACKED[i * 4 + 1] = gg / 255.0f;
        PACKED[i * 4 + 2] = bb / 255.0f;
        PACKED[i * 4 + 3] = aa / 255.0f;
        // ABGR order: alpha in the top byte, red in the low byte.
        image.setPixelABGR(i, 0, (aa << 24) | (bb << 16) | (gg << 8) | rr);
    }

    /** Two values as 16-bit hi/lo byte pairs: u in R/G, v in B/A. */
    private static void wide(int i, float u, float v) {
        // 16-bit precision. For example, u = 0.5 gives 32768, which splits into hi 128 and lo 0.
        int ui = Math.round(Mth.clamp(u, 0f, 1f) * 65535.0f);
        int vi = Math.round(Mth.clamp(v, 0f, 1f) * 65535.0f);
        SENT[i * 4] = u;
        SENT[i * 4 + 1] = 0f;
        SENT[i * 4 + 2] = v;
        SENT[i * 4 + 3] = 0f;
        PACKED[i * 4] = (ui >> 8) / 255.0f;
        PACKED[i * 4 + 1] = (ui & 255) / 255.0f;
        PACKED[i * 4 + 2] = (vi >> 8) / 255.0f;
        PACKED[i * 4 + 3] = (vi & 255) / 255.0f;
        image.setPixelABGR(i, 0, ((vi & 255) << 24) | ((vi >> 8) << 16) | ((ui & 255) << 8) | (ui >> 8));
    }

    // craft screen position + on-screen radius (slots 10 and 11)
    private static float craftX = 0.5f;
    private static float craftY = 0.5f;
    private static float craftRadius = 0f;

    /**
     * Measures only a craft that is not the player itself. Each early return leaves the radius at
     * 0 and keeps the previous screen position.
     */
    private static void craft(Minecraft mc) {
        FlightFx.Feed f = FlightFx.source();
        craftRadius = 0;
        if (f == null || f.craft == null || f.craft == mc.player) {
            return;
        }
        Camera camera = mc.gameRenderer.mainCamera();
        float pt = FlightFx.framePartial();
        // Aims at the middle of the bounding box height.
        Vec3 at = f.craft.getPosition(pt).add(0, f.craft.getBbHeight() * 0.5, 0).subtract(camera.position());
        double dist = at.length();
        // Closer than half a block, the projection and the radius division are skipped.
        if (dist < 0.5) {
            return;
        }
        Matrix4f vp = camera.getViewRotationProjectionMatrix(new Matrix4f());
        float[] uv = screen(vp, new Vector3f((float) at.x, (float) at.y, (float) at.z));
        if (uv == null) {
            return;
        }
        double fovTan = Math.tan(camera.getFov() * Mth.DEG_TO_RAD / 2.0);
        float worldR = Math.max(f.craft.getBbWidth(), f.craft.getBbHeight()) * 1.15f;
        craftX = Mth.clamp(uv[0], 0f, 1f);
        craftY = Mth.clamp(uv[1], 0f, 1f);
        // Fraction of screen height. For example, a 2-block box gives worldR 2.3; at distance 10
        // with a 70° FOV this is 2.3 / 10 / (2 * 0.700) ≈ 0.164.
        craftRadius = Mth.clamp((float) (worldR / dist / (2.0 * fovTan)), 0f, 1f);
    }

    private static float horizonX;
    private static float horizonY;
    private static float horizonAngle;

    /**
     * Projects a short horizon line ahead of the camera and stores its screen
     * position and angle (as a fraction of a full turn). Returns the horizon
     * strength, or 0 when off.
     */
    private static float horizon(Minecraft mc) {
        float edge = atmosphereStrength();
        if (edge <= 0.003f) {
            return 0;
        }

        Camera camera = mc.gameRenderer.mainCamera();
        Matrix4f vp = camera.getViewRotationProjectionMatrix(new Matrix4f());

        // These are horizontal forward and right axes from the camera yaw alone, so the line
        // ignores pitch.
        float yaw = camera.yRot() * (float) (Math.PI / 180.0);
        Vector3f forward = new Vector3f(-Mth.sin(yaw), 0f, Mth.cos(yaw));
        Vector3f right = new Vector3f(Mth.cos(yaw), 0f, Mth.sin(yaw));

        // the line sits a little below eye level, lower the higher the climb
        float drop = -0.02f - 0.06f * FxDirector.climb;
        float span = 0.30f;

        float[] nr = screen(vp, new Vector3f(forward).add(new Vector3f(right).mul(span)).add(0f, drop, 0f));
        float[] nl = screen(vp, new Vector3f(forward).sub(new Vector3f(right).mul(span)).add(0f, drop, 0f));
        // A point above the line, used only to tell which screen side is up.
        float[] nu = screen(vp, new Vector3f(forward).add(0f, drop + 0.25f, 0f));
        if (nr == null || nl == null || nu == null) {
            return 0;
        }

        // Math.max guards against a zero window height, for example when minimised.
        float aspect = (float) mc.getWindow().getWidth() / Math.max(1, mc.getWindow().getHeight());
        float cx = (nr[0] + nl[0]) * 0.5f;
        float cy = (nr[1] + nl[1]) * 0.5f;

        // aspect-corrected screen direction (y flipped)
        float rx = (nl[0] - nr[0]) * aspect;
        float ry = -(nl[1] - nr[1]);
        float ux = nu[0] - cx;
        float uy = nu[1] - cy;

        // orient the direction toward the projected point above the line
        if (ry * ux * aspect + rx * uy < 0f) {
            ry = -ry;
            rx = -rx;
        }

        horizonX = Mth.clamp(cx, 0f, 1f);
        float hy = Mth.clamp(cy, -0.5f, 1.5f);
        // Maps [-0.5, 1.5] to [0, 1], so the line can sit up to half a screen off either edge and
        // still be encoded.
        horizonY = hy * 0.5f + 0.25f;
        // Adding one turn before % 1 keeps the result in [0, 1).
        horizonAngle = (float) (((Math.atan2(rx, ry) / (Math.PI * 2.0)) + 1.0) % 1.0);
        return Mth.clamp(edge, 0f, 1f);
    }

    /** Horizon weight: grows with climb, none in space or without an atmosphere. */
    private static float atmosphereStrength() {
        if (FxDirector.atmosphere == 0) {
            return 0;
        }
        // Climb 0.2 gives 0 and climb 0.8 gives full strength.
        return Num.smoothstep(0.2f, 0.8f, FxDirector.climb) * (1f - FxDirector.space)
                * FxDirector.alive;
    }

    /** Project a direction (normalised, far-out) to normalised screen UV, or null if behind. */
    private static float @Nullable [] screen(Matrix4f vp, Vector3f dir) {
        // Normalises the caller's vector in place. Scaling by 100 then places the point far out
        // along that direction.
        dir.normalize();
        Vector4f clip = vp.transform(new Vector4f(dir.x * 100f, dir.y * 100f, dir.z * 100f, 1f));
        // w <= 0 means the point is behind the camera. Points in front may still give UVs outside
        // [0, 1].
        if (clip.w <= 0f) {
            return null;
        }
        return new float[]{clip.x / clip.w * 0.5f + 0.5f, clip.y / clip.w * 0.5f + 0.5f};
    }

    // sun screen position and smoothed glare strength
    static float sunX = 0.5f;
    static float sunY = 0.5f;
    static float sunPower = 0f;

    private static void sun(Minecraft mc) {
        FlightFx.Feed feed = FlightFx.source();
        Vec3 light = feed == null ? null : feed.sun;
        float want = 0f;
        if (light != null && light.lengthSqr() > 1.0e-6) {
            Camera camera = mc.gameRenderer.mainCamera();
            Matrix4f vp = camera.getViewRotationProjectionMatrix(new Matrix4f());
            Vec3 d = light.normalize();
            Vector4f clip = vp.transform(new Vector4f((float) d.x * 100f, (float) d.y * 100f,
                    (float) d.z * 100f, 1f));
            // Behind the camera, sunX and sunY keep their last values and want stays 0, so the
            // glare fades out.
            if (clip.w > 0f) {
                float nx = clip.x / clip.w;
                float ny = clip.y / clip.w;
                sunX = nx * 0.5f + 0.5f;
                sunY = ny * 0.5f + 0.5f;
                // how centred the sun is in view: forward axis vs sun direction.
                Vector3f forward = camera.rotation().transform(new Vector3f(0f, 0f, -1f));
                float align = (float) (forward.x * d.x + forward.y * d.y + forward.z * d.z);
                float off = Math.max(Math.abs(nx), Math.abs(ny));
                // Full while the sun is inside the screen; it drops to 0 by 1.25 NDC, a
                // quarter-screen past the edge.
                float onscreen = 1f - Num.smoothstep(1.0f, 1.25f, off);
                want = Num.smoothstep(0.55f, 0.97f, align) * onscreen;
            }
        }
        // Eased rather than set, so the glare does not pop when the sun crosses the edge.
        sunPower = FxDirector.approach(sunPower, want, 8f);
    }
}
