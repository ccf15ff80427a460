package me.welbevik.unbound.client.render;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.List;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.Quality;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/** A screen-space shock ring for a ray impact near the player. The impact point is projected to
 *  the screen and handed to a post effect through a small parameter texture, together with its
 *  age, strength and colour. */
public final class RayShock {

    private static final Identifier EFFECT = ModCommon.id("ray_shock");
    private static final Identifier PARAMS = ModCommon.id("textures/effect/ray_shock.png");
    private static final float LIFE = 14f; // ticks the effect lasts

    private static @Nullable NativeImage image;
    private static @Nullable DynamicTexture texture;
    private static @Nullable Vec3 at; private static int color; private static float power;
    private static double start = Double.NaN;
    private static float screenX, screenY; private static boolean onScreen;
    private static long projected = -1, frames;

    /** Impacts farther than this from the player show nothing. */
    private static final double REACH = 20;

    private RayShock() {}

    /** An impact at {@code at}. Its strength fades with distance from the player; while a recent
     *  impact is still in its first half, a weaker one does not replace it. */
    public static void shock(Vec3 at, int color, float strength) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (player == null || mc.level == null || player.position().distanceTo(at) > REACH) return;
        double now = mc.level.getGameTime();
        // Inside the first 7 of the 14 ticks, a weaker impact is dropped, but an equal or stronger
        // one replaces the current one.
        // Strength falls off linearly with distance and is floored at a quarter. At 10 blocks the
        // factor is 0.5; at 18 blocks it is 0.1, raised to 0.25.
        float p = strength * (float) Mth.clamp(1.0 - player.position().distanceTo(at) / REACH, 0.25, 1.0);
        if (!Double.isNaN(start) && now - start < 7.0 && p < power) return;
        RayShock.at = at;
        RayShock.color = color;
        power = p;
        start = now;
        // Forces the new point to be projected on the next frame.
        projected = -1;
    }

    /** Projects the impact point to screen coordinates, once per frame. */
    static void project(CameraRenderState cam) {
        // frames advances once per requestPostEffects call, so repeated calls within one frame
        // reuse the first projection.
        if (at == null || frames == projected) return;
        projected = frames;
        Vector4f v = new Vector4f((float) (at.x - cam.pos.x), (float) (at.y - cam.pos.y), (float) (at.z - cam.pos.z), 1f);
        cam.viewRotationMatrix.transform(v);
        cam.projectionMatrix.transform(v);
        // A w near or below zero means the point is at or behind the camera plane, where dividing
        // by w would flip or blow up the result.
        if (v.w <= 0.05f) { onScreen = false; return; }
        screenX = v.x / v.w * 0.5f + 0.5f;
        screenY = v.y / v.w * 0.5f + 0.5f;
        // A 0.2 margin lets a ring centred just off screen still show its edge.
        onScreen = screenX > -0.2f && screenX < 1.2f && screenY > -0.2f && screenY < 1.2f;
    }

    public static void requestPostEffects(List<Identifier> out) {
        frames++;
        Minecraft mc = Minecraft.getInstance();
        if (at == null || mc.level == null || Double.isNaN(start)) return;
        float age = (float) ((double) mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false) - start);
        // A negative age keeps the impact waiting; past LIFE it is cleared for good.
        if (age < 0 || age > LIFE) { if (age > LIFE) { at = null; start = Double.NaN; } return; }
        if (!onScreen || !Quality.post()) return; // off screen, or post effects disabled

        // The 4x1 parameter texture is created and registered on first use only.
        if (texture == null || image == null) {
            image = new NativeImage(4, 1, false);
            texture = new DynamicTexture(() -> "ray shock", image);
            mc.getTextureManager().register(PARAMS, texture);
        }
        // Packed into 16 bits each, since one 8-bit channel is too coarse for a screen position.
        wide(0, Mth.clamp(screenX, 0, 1), Mth.clamp(screenY, 0, 1)); // where the ring grows from
        pixel(1, age / LIFE, Mth.clamp(power, 0, 1), 0, 0); // life runs 0->1; g carries strength
        pixel(2, ((color >> 16) & 255) / 255f, ((color >> 8) & 255) / 255f, (color & 255) / 255f, 1); // ray colour
        pixel(3, 0, 0, 0, 0); // reserved
        texture.upload();
        out.add(EFFECT);
    }

    private static void pixel(int x, float r, float g, float b, float a) {
        int rr = Math.round(Mth.clamp(r, 0, 1) * 255), gg = Math.round(Mth.clamp(g, 0, 1) * 255),
            bb = Math.round(Mth.clamp(b, 0, 1) * 255), aa = Math.round(Mth.clamp(a, 0, 1) * 255);
        // setPixelABGR holds red in the low byte and alpha in the high byte.
        image.setPixelABGR(x, 0, (aa << 24) | (bb << 16) | (gg << 8) | rr);
    }

    /** Two values in one pixel, 16 bits each. */
    private static void wide(int x, float hi, float lo) {
        int h = Math.round(Mth.clamp(hi, 0, 1) * 65535), l = Math.round(Mth.clamp(lo, 0, 1) * 65535);
        // Channels: R = high byte of hi, G = low byte of hi, B = high byte of lo, A = low byte of
        // lo. For example, 0.5 becomes 32768, which is 0x80 then 0x00.
        image.setPixelABGR(x, 0, ((l & 255) << 24) | ((l >> 8) << 16) | ((h & 255) << 8) | (h >> 8));
    }
}
