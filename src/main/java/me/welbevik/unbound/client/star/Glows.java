package me.welbevik.unbound.client.star;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.render.BeamPainter;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Collects camera-relative glow geometry and submits it in one go: textured quads per card, split into a translucent
 * ("plain") and an additive ("added") set, plus untextured additive quads with per-vertex colour ("lit").
 */
final class Glows {

    /**
     * These are keyed by texture so each texture becomes one submission.
     */
    private final Map<Identifier, List<float[]>> added = new LinkedHashMap<>();
    private final Map<Identifier, List<float[]>> plain = new LinkedHashMap<>();
    /** Four corners followed by two RGB colours: the first for corners 0-1, the second for corners 2-3. */
    private final List<float[]> lit = new ArrayList<>();

    private final Vec3 camera;
    private final Quaternionf facing;

    /**
     * All geometry is stored relative to camera, keeping float precision far from the origin.
     * facing turns the card's local XY plane toward the viewer.
     */
    Glows(Vec3 camera, Quaternionf facing) {
        this.camera = camera;
        this.facing = facing;
    }

    /**
     * One square card facing the camera, rotated by {@code rotation}, drawn additively.
     *
     * @param half half the edge length of the card
     * @param alpha strength of the card
     */
    void billboard(Identifier card, Vec3 center, float half, float rotation, int tint, float alpha) {
        // 0.004 × 255 is about 1, so anything this faint adds at most one step of 8-bit alpha.
        if (alpha <= 0.004F || half <= 0.0F) return;

        float x = (float) (center.x - camera.x);
        float y = (float) (center.y - camera.y);
        float z = (float) (center.z - camera.z);

        float c = Mth.cos(rotation) * half;
        float s = Mth.sin(rotation) * half;
        // These are the square's corners (±half, ±half) turned by rotation, counter-clockwise to
        // match UVs (0,0), (1,0), (1,1), (0,1).
        Vector3f a = facing.transform(new Vector3f(-c + s, -s - c, 0.0F)).add(x, y, z);
        Vector3f b = facing.transform(new Vector3f( c + s,  s - c, 0.0F)).add(x, y, z);
        Vector3f d = facing.transform(new Vector3f( c - s,  s + c, 0.0F)).add(x, y, z);
        Vector3f e = facing.transform(new Vector3f(-c - s, -s + c, 0.0F)).add(x, y, z);

        quad(this.added, card, a, b, d, e, tint, alpha, alpha, 0.0F, 0.0F, 1.0F, 1.0F);
    }

    /** A soft round halo — see {@link #spot}. */
    void halo(Vec3 center, float radius, int tint, float alpha) {
        this.halo(center, radius, tint, alpha, Float.MAX_VALUE);
    }

    /**
     * A soft round halo whose lower half is squashed toward the centre when {@code surface} is smaller than the radius;
     * {@link Float#MAX_VALUE} leaves it round.
     */
    void halo(Vec3 center, float radius, int tint, float alpha, float surface) {
        this.spot(center, radius, tint, alpha, 0.0F, 0, 0.0F, surface, false, 0.2F);
    }

    /**
     * A halo with a second, differently coloured core on top: {@code flare} is the core's radius as a fraction of
     * {@code radius}, {@code flareColor} and {@code flareAlpha} its colour and strength. Squashed like {@link #halo}.
     */
    void flare(Vec3 center, float radius, int tint, float bodyAlpha, float flare, int flareColor, float flareAlpha, float surface) {
        this.spot(center, radius, tint, bodyAlpha, flare, flareColor, flareAlpha, surface, false, 0.2F);
    }

    /**
     * The shared form of {@link #halo}, {@link #flare} and {@link #pool}: concentric rings from the centre outward,
     * each band coloured from its inner and outer ring. {@code pool} lays the rings flat on the horizontal plane instead
     * of facing the camera; {@code nearMin} is the lowest fade factor when the camera is close.
     */
    private void spot(Vec3 center, float radius, int tint, float alpha, float flare, int flareColor, float flareAlpha,
            float surface, boolean pool, float nearMin) {
        if (radius <= 0.0F) return;

        float distance = this.local(center).length();

        // Both parts fade as the camera comes close relative to their size.
        float fade = close(distance, radius, nearMin);
        float intense = alpha * fade;
        // The core fades by its own, smaller radius, so it stays bright while the body has already
        // dimmed.
        float flare_intensity = flare > 0.0F ? flareAlpha * close(distance, radius * flare, nearMin) : 0.0F;
        if (intense <= 0.004F && flare_intensity <= 0.004F) return;

        boolean twin = flare_intensity > 0.004F;
        float[] rings = twin ? (Quality.low() ? FLARE_LOW : FLARE) : (Quality.low() ? RINGS_LOW : RINGS);

        int wedges = wedges(distance, radius);

        float squash = squash(surface, radius);

        // Both parts fall off quadratically toward the edge; the core stops at its own radius.
        Vector3f[] previous = null;
        float[] previousColour = null;
        for (float ring : rings) {
            // Both parts fall off as (1 - r²)², so the outer ring is always black. For example,
            // ring 0.45 gives 0.7975² ≈ 0.64 of the full strength.
            float centrality = 1.0F - ring * ring;
            float body = intense * centrality * centrality;

            // Without a core the 2.0 keeps flare_core at zero and avoids dividing by a zero flare;
            // with one, rings beyond the core's own radius get no core colour.
            float flare_t = twin ? ring / flare : 2.0F;
            float flare_core = flare_t < 1.0F ? flare_intensity * (1.0F - flare_t * flare_t) * (1.0F - flare_t * flare_t) : 0.0F;

            // Colours are premultiplied by strength and capped at 255 per channel. The additive
            // pass draws them at full alpha, so the colour alone carries the brightness.
            float[] colour = new float[] {
                    Math.min(255.0F, ((tint >> 16) & 255) * body + ((flareColor >> 16) & 255) * flare_core),
                    Math.min(255.0F, ((tint >> 8) & 255) * body + ((flareColor >> 8) & 255) * flare_core),
                    Math.min(255.0F, (tint & 255) * body + (flareColor & 255) * flare_core),
            };

            // The first ring has radius 0, so all its points sit on the centre and the innermost
            // band is a fan of triangles.
            Vector3f[] sphere = pool ? this.flat(center, radius * ring, wedges)
                    : this.circle(center, radius * ring, wedges, squash);

            if (previous != null) {
                for (int i = 0; i < wedges; i++) {
                    // Corners 0-1 are the inner ring with its colour and corners 2-3 the outer
                    // ring, matching the layout of lit.
                    this.lit.add(new float[] {
                            previous[i].x, previous[i].y, previous[i].z, previous[i + 1].x, previous[i + 1].y, previous[i + 1].z,
                            sphere[i + 1].x, sphere[i + 1].y, sphere[i + 1].z, sphere[i].x, sphere[i].y, sphere[i].z,
                            previousColour[0], previousColour[1], previousColour[2], colour[0], colour[1], colour[2],
                    });
                }
            }

            previous = sphere;
            previousColour = colour;
        }
    }

    /** A hollow glow ring; see {@link #ring(Vec3, float, float, int, float, float)} for the squashed form. */
    void ring(Vec3 center, float radius, float width, int tint, float alpha) {
        this.ring(center, radius, width, tint, alpha, Float.MAX_VALUE);
    }

    /**
     * A hollow ring of light around {@code radius}, {@code width} to either side, brightest on the middle circle and
     * fading to nothing at both edges. Squashed below like {@link #halo}.
     */
    void ring(Vec3 center, float radius, float width, int tint, float alpha, float surface) {
        if (radius <= 0.0F || width <= 0.0F) return;

        float distance = this.local(center).length();

        float intense = alpha * close(distance, radius + width, 0.15F);
        if (intense <= 0.004F) return;

        int wedges = wedges(distance, radius + width);
        float squash = squash(surface, radius + width);
        // The inner edge is clamped at the centre when width exceeds radius.
        Vector3f[] inner = this.circle(center, Math.max(0.0F, radius - width), wedges, squash);
        Vector3f[] centre = this.circle(center, radius, wedges, squash);
        Vector3f[] outer = this.circle(center, radius + width, wedges, squash);

        for (int i = 0; i < wedges; i++) {
            // Bright on the middle circle, nothing left at the edges.
            this.lit(centre[i], centre[i + 1], inner[i + 1], inner[i], tint, intense, 0.0F);
            this.lit(centre[i], centre[i + 1], outer[i + 1], outer[i], tint, intense, 0.0F);
        }
    }

    /** Four crossed rays; see {@link #glint(Vec3, float, float, float, int, float, float)}. */
    void glint(Vec3 center, float length, float width, float rotation, int tint, float alpha) {
        this.glint(center, length, width, rotation, tint, alpha, Float.MAX_VALUE);
    }

    /**
     * Four rays crossed at the core, alternating full and half {@code length}, each brightest at the centre and fading
     * toward its tip. {@code rotation} turns the whole cross. A ray reaching further than {@code surface} below the
     * centre is shortened to end there.
     */
    void glint(Vec3 center, float length, float width, float rotation, int tint, float alpha, float surface) {
        if (length <= 0.0F) return;

        Vector3f origin = this.local(center);
        float intense = alpha * close(origin.length(), length, 0.0F);
        if (intense <= 0.004F) return;

        for (int i = 0; i < 4; i++) {
            float direction = rotation + i * (float) (Math.PI / 2.0);
            float ray = i % 2 == 0 ? length : length * 0.5F;

            Vector3f tip = this.facing.transform(new Vector3f(
                    Mth.cos(direction) * ray, Mth.sin(direction) * ray, 0.0F
            ));
            // This scales the whole tip vector, so the ray keeps its direction and ends exactly
            // surface below the centre. For example, tip.y = -4 with surface 2 halves it.
            // Float.MAX_VALUE never triggers this.
            if (tip.y < -surface) tip.mul(surface / -tip.y);
            tip.add(origin);

            Vector3f side_a = this.facing.transform(new Vector3f(
                    -Mth.sin(direction) * width, Mth.cos(direction) * width, 0.0F
            )).add(origin);
            Vector3f side_b = this.facing.transform(new Vector3f(
                    Mth.sin(direction) * width, -Mth.cos(direction) * width, 0.0F
            )).add(origin);

            // Repeating the origin makes a triangle: full strength at the core and nothing at the
            // side and tip.
            this.lit(origin, origin, side_a, tip, tint, intense, 0.0F);
            this.lit(origin, origin, tip, side_b, tint, intense, 0.0F);
        }
    }

    /**
     * A soft dark disc facing the camera: full {@code intense} inside 82% of the radius, fading to nothing at the edge.
     */
    void shadow(Vec3 at, float radius, float intense) {
        if (intense <= 0.004F || radius <= 0.0F) return;

        Vector3f centre = this.local(at);
        int wedges = wedges(centre.length(), radius);
        // Squash 1 keeps the shadow round. Tint 0 with UV fixed at the texture centre gives a flat
        // dark disc in the translucent set.
        Vector3f[] inner = this.circle(at, radius * 0.82F, wedges, 1.0F);
        Vector3f[] outer = this.circle(at, radius, wedges, 1.0F);

        for (int i = 0; i < wedges; i++) {
            // A fan to the edge rather than one quad: only the corners could fade to nothing, and a shadow read from
            // its corners is a square.
            this.quad(this.plain, StarFx.GLOW, centre, centre, inner[i + 1], inner[i], 0, intense, intense, 0.5F, 0.5F, 0.5F, 0.5F);
            this.quad(this.plain, StarFx.GLOW, inner[i], inner[i + 1], outer[i + 1], outer[i], 0, intense, 0.0F, 0.5F, 0.5F, 0.5F, 0.5F);
        }
    }

    /** Ring radii as fractions of the full radius, for a plain glow and for one with a core. */
    private static final float[] RINGS = {0.0F, 0.2F, 0.45F, 0.72F, 1.0F};
    private static final float[] RINGS_LOW = {0.0F, 0.3F, 0.64F, 1.0F};
    private static final float[] FLARE = {0.0F, 0.06F, 0.13F, 0.21F, 0.3F, 0.4F, 0.52F, 0.66F, 0.82F, 1.0F};
    private static final float[] FLARE_LOW = {0.0F, 0.12F, 0.26F, 0.42F, 0.64F, 1.0F};

    /** Lowest fade factor of a pool when the camera is close. */
    private static final float POOL_MIN = 0.45F;

    /** Segments per circle: more for larger apparent size, capped by the quality level. */
    private static int wedges(float distance, float radius) {
        int cap = Quality.high() ? 40 : (Quality.low() ? 24 : 32);
        // The distance floor of 0.5 keeps a camera inside the source from driving the count up
        // without limit. For example, radius 1 at distance 4 gives 10 + 9 = 19 wedges, always
        // within 10 to the cap.
        return Mth.clamp(Math.round(10.0F + 36.0F * radius / Math.max(0.5F, distance)), 10, cap);
    }

    /** 1 from 1.4 radii away, falling off to {@code min} as the camera nears the source. */
    private static float close(float distance, float radius, float min) {
        // At 1.4 radii or more this gives 1, and at 0.5 radii or less it gives min. For example,
        // at distance equal to the radius it gives (1 - 0.5) / 0.9 ≈ 0.56.
        return Mth.clamp((distance / radius - 0.5F) / 0.9F, min, 1.0F);
    }

    /** A glow lying flat in the horizontal plane — see {@link #spot}. */
    void pool(Vec3 center, float radius, int tint, float alpha) {
        this.spot(center, radius, tint, alpha, 0.0F, 0, 0.0F, Float.MAX_VALUE, true, POOL_MIN);
    }

    /** A flat glow with a second coloured core, as {@link #flare} does for a halo. */
    void pool(Vec3 center, float radius, int tint, float alpha, float flare, int flareColor, float flareAlpha) {
        this.spot(center, radius, tint, alpha, flare, flareColor, flareAlpha, Float.MAX_VALUE, true, POOL_MIN);
    }

    /** A ring lying in the horizontal plane through {@code center}, camera-relative. */
    private Vector3f[] flat(Vec3 center, float radius, int wedges) {
        Vector3f origin = this.local(center);
        Vector3f[] sphere = new Vector3f[wedges + 1];
        for (int i = 0; i <= wedges; i++) {
            // The i % wedges makes the last point equal the first exactly, so the ring closes
            // without a seam. The extra entry lets callers read index i + 1 for every wedge.
            float theta = (i % wedges) * (float) (Math.PI * 2.0) / wedges;
            sphere[i] = new Vector3f(Mth.cos(theta) * radius, 0.0F, Mth.sin(theta) * radius).add(origin);
        }
        return sphere;
    }

    /** How far the lower half of a glow is compressed: 1 when {@code surface} reaches the radius, never below 0.04. */
    private static float squash(float surface, float radius) {

        // Surface at or below zero still leaves 0.04. For example, surface 0.5 under radius 2
        // gives 0.25.
        return surface >= radius ? 1.0F : Mth.clamp(surface / radius, 0.04F, 1.0F);
    }

    /**
     * One ring around {@code center} facing the camera, camera-relative. Points below the centre have their vertical
     * offset scaled by {@code squash}.
     */
    private Vector3f[] circle(Vec3 center, float radius, int wedges, float squash) {
        Vector3f origin = this.local(center);
        Vector3f[] sphere = new Vector3f[wedges + 1];

        for (int i = 0; i <= wedges; i++) {
            float theta = (i % wedges) * (float) (Math.PI * 2.0) / wedges;

            Vector3f local = this.facing.transform(new Vector3f(
                    Mth.cos(theta) * radius, Mth.sin(theta) * radius, 0.0F
            ));

            // Only points below the centre in world Y are scaled; the upper half stays round.
            if (local.y < 0.0F) local.y *= squash;

            sphere[i] = local.add(origin);
        }

        return sphere;
    }

    /** An additive quad whose corners a and b use {@code alpha0} and c and d use {@code alpha1}. */
    private void lit(Vector3f a, Vector3f b, Vector3f c, Vector3f d, int tint, float alpha0, float alpha1) {
        float tr = tint >> 16 & 255;
        float tg = tint >> 8 & 255;
        float tb = tint & 255;
        // Alphas are clamped before scaling the tint, so each stored channel stays within 0 to
        // 255.
        float a0 = Mth.clamp(alpha0, 0.0F, 1.0F);
        float a1 = Mth.clamp(alpha1, 0.0F, 1.0F);

        this.lit.add(new float[] {
                a.x, a.y, a.z, b.x, b.y, b.z, c.x, c.y, c.z, d.x, d.y, d.z,
                tr * a0, tg * a0, tb * a0,
                tr * a1, tg * a1, tb * a1,
        });
    }

    /** A camera-facing rectangle, {@code widthRad} by {@code heightRad} half-extents, rotated and drawn additively. */
    void blob(Identifier card, Vec3 center, float widthRad, float heightRad, float rotation, int tint, float alpha) {
        if (alpha <= 0.004F) return;

        float x = (float) (center.x - this.camera.x);
        float y = (float) (center.y - this.camera.y);
        float z = (float) (center.z - this.camera.z);

        float cos = Mth.cos(rotation);
        float sin = Mth.sin(rotation);

        Vector3f a = this.facing.transform(new Vector3f(-widthRad * cos + heightRad * sin, -widthRad * sin - heightRad * cos, 0.0F)).add(x, y, z);
        Vector3f b = this.facing.transform(new Vector3f( widthRad * cos + heightRad * sin,  widthRad * sin - heightRad * cos, 0.0F)).add(x, y, z);
        Vector3f d = this.facing.transform(new Vector3f( widthRad * cos - heightRad * sin,  widthRad * sin + heightRad * cos, 0.0F)).add(x, y, z);
        Vector3f e = this.facing.transform(new Vector3f(-widthRad * cos - heightRad * sin, -widthRad * sin + heightRad * cos, 0.0F)).add(x, y, z);

        this.quad(this.added, card, a, b, d, e, tint, alpha, alpha, 0.0F, 0.0F, 1.0F, 1.0F);
    }

    /**
     * A camera-facing band through a trail of points, with a width and strength per point. V runs along the band at
     * half the travelled distance, offset by {@code where}.
     */
    void ribbon(Identifier card, List<Vec3> points, float[] widths, float[] alphas, int tint, boolean additive, float where) {
        // widths and alphas need at least as many entries as points.
        if (points.size() < 2) return;

        float along = 0.0F;
        Vector3f a = null, b = null;
        float previousAlpha = 0.0F, previousV = 0.0F;
        for (int i = 0; i < points.size(); i++) {
            Vec3 point = points.get(i);
            // At both ends the neighbour clamps to the point itself, giving a one-sided direction.
            Vec3 ahead = points.get(Math.min(points.size() - 1, i + 1));
            Vec3 behind = points.get(Math.max(0, i - 1));

            Vec3 along_ribbon = ahead.subtract(behind);
            // The fallback direction covers duplicate neighbouring points, where ahead minus
            // behind is zero.
            if (along_ribbon.lengthSqr() < 1.0e-8) along_ribbon = new Vec3(0.0, 1.0, 0.0);

            Vec3 width = along_ribbon.cross(this.camera.subtract(point));
            // The fallback is used when the trail points straight at the camera and the cross
            // product vanishes.
            if (width.lengthSqr() < 1.0e-8) width = new Vec3(widths[i] * 0.5, 0.0, 0.0); else width = width.normalize().scale(widths[i] * 0.5);

            Vector3f p = new Vector3f((float) (point.x + width.x - this.camera.x), (float) (point.y + width.y - this.camera.y), (float) (point.z + width.z - this.camera.z));
            Vector3f q = new Vector3f((float) (point.x - width.x - this.camera.x), (float) (point.y - width.y - this.camera.y), (float) (point.z - width.z - this.camera.z));

            // For example, 4 blocks of trail advance V by 2, plus where.
            if (i > 0) along += (float) point.distanceTo(points.get(i - 1));

            float v = along * 0.5F + where;

            // The previous pair takes previousAlpha and the current pair takes alphas[i]. The
            // order a, b, q, p keeps the winding the same for every segment.
            if (a != null) this.quad(additive ? this.added : this.plain, card, a, b, q, p, tint, previousAlpha, alphas[i],
                    0.0F, previousV, 1.0F, v);

            a = p;
            b = q;
            previousAlpha = alphas[i];
            previousV = v;
        }
    }

    /** A single quad between four world points with the given UV window. */
    void plate(Identifier card, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int tint, float alpha, boolean additive, float u00, float v00, float u11, float v11) {
        this.quad(additive ? this.added : this.plain, card, this.local(a), this.local(b), this.local(c), this.local(d), tint, alpha, alpha, u00, v00, u11, v11);
    }

    private Vector3f local(Vec3 world) {
        return new Vector3f((float) (world.x - this.camera.x), (float) (world.y - this.camera.y), (float) (world.z - this.camera.z));
    }

    /**
     * Layout: 0-11 are four corners, 12-14 the RGB tint, 15-16 the alpha of corners 0-1 and 2-3 on
     * a 0-255 scale, and 17-20 u0, v0, u1, v1.
     */
    private static void quad(Map<Identifier, List<float[]>> out, Identifier card, Vector3f a, Vector3f b, Vector3f c, Vector3f d, int tint, float alpha0, float alpha1, float u0, float v0, float u1, float v1) {
        // A quad is dropped only if both edges are invisible, so a band fading in from zero on one
        // side is kept.
        if (alpha0 <= 0.004F && alpha1 <= 0.004F) return;

        out.computeIfAbsent(card, k -> new ArrayList<>()).add(new float[] {
                a.x, a.y, a.z, b.x, b.y, b.z, c.x, c.y, c.z, d.x, d.y, d.z,
                tint >> 16 & 255, tint >> 8 & 255, tint & 255, Mth.clamp(alpha0, 0.0F, 1.0F) * 255.0F, Mth.clamp(alpha1, 0.0F, 1.0F) * 255.0F,
                u0, v0, u1, v1,
        });
    }

    /**
     * Lets a caller skip flush when nothing was added.
     */
    boolean empty() {
        return this.added.isEmpty() && this.plain.isEmpty() && this.lit.isEmpty();
    }

    void flush(PoseStack poses, SubmitNodeCollector submits) {
        // The translucent part first, then the additive parts over it.
        for (Map.Entry<Identifier, List<float[]>> entry : this.plain.entrySet()) {
            // Insertion order of the LinkedHashMap sets the order of submissions per texture.
            submit(poses, submits, RenderTypes.entityTranslucent(entry.getKey()), entry.getValue(), true);
        }

        for (Map.Entry<Identifier, List<float[]>> entry : this.added.entrySet()) {
            submit(poses, submits, BeamPainter.glowOver(entry.getKey()), entry.getValue(), false);
        }

        if (!this.lit.isEmpty()) {
            // Additive: this brightens what is behind it rather than covering it.
            submits.submitCustomGeometry(poses, BeamPainter.glowOver(StarFx.GLOW), (pose, buffer) -> {
                for (float[] quad : this.lit) {
                    for (int i = 0; i < 4; i++) {
                        // In lit, the first colour starts at index 12 and serves corners 0-1; the
                        // second starts at 15 and serves corners 2-3.
                        int o = i < 2 ? 12 : 15;
                        // 15728880 is the packed full-brightness light value, so world light never
                        // dims the glow.
                        buffer.addVertex(pose, quad[i * 3], quad[i * 3 + 1], quad[i * 3 + 2])
                                .setColor(Math.round(quad[o]), Math.round(quad[o + 1]), Math.round(quad[o + 2]), 255)
                                .setUv(0.5F, 0.5F)
                                .setOverlay(OverlayTexture.NO_OVERLAY)
                                .setLight(15728880)
                                .setNormal(pose, 0.0F, 1.0F, 0.0F);
                    }
                }
            });
        }
    }

    /** Mirrored into a second winding when the pass blends normally, never for additive. */
    private static void submit(PoseStack poses, SubmitNodeCollector submits, RenderType type, List<float[]> verts, boolean normal) {
        submits.submitCustomGeometry(poses, type, (pose, buffer) -> {
            for (float[] q : verts) {
                // Alpha per edge, UV window from the quad itself.
                int a0 = Math.round(q[15]), a1 = Math.round(q[16]);
                // Corner 0 maps to (u0, v0), 1 to (u1, v0), 2 to (u1, v1) and 3 to (u0, v1).
                vertex(pose, buffer, q, 0, a0, q[17], q[18]);
                vertex(pose, buffer, q, 3, a0, q[19], q[18]);
                vertex(pose, buffer, q, 6, a1, q[19], q[20]);
                vertex(pose, buffer, q, 9, a1, q[17], q[20]);

                if (normal) {
                    // This is the same four corners in reverse winding, each keeping its own UV
                    // and alpha.
                    vertex(pose, buffer, q, 9, a1, q[17], q[20]);
                    vertex(pose, buffer, q, 6, a1, q[19], q[20]);
                    vertex(pose, buffer, q, 3, a0, q[19], q[18]);
                    vertex(pose, buffer, q, 0, a0, q[17], q[18]);
                }
            }
        });
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer buffer, float[] q, int o, int alpha, float u, float v) {
        // The tint channels were stored as whole numbers, so the cast loses nothing.
        buffer.addVertex(pose, q[o], q[o + 1], q[o + 2]).setColor((int) q[12], (int) q[13], (int) q[14], alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15728880)
                .setNormal(pose, 0.0F, 1.0F, 0.0F);
    }
}
