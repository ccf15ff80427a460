package me.welbevik.unbound.client.space;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Direction maths and vertex builders for the sky meshes. Builders work with unit directions and push them out to
 * {@link #reach} when writing vertices.
 */
final class SkyMesh {
    /// the sky sphere's radius, the default reach
    static final float RADIUS = 100.0f;

    /**
     * Only the first vertex() uses u and v. Every vertex it writes shares that one texture
     * coordinate.
     */
    final BufferBuilder builder;
    final float u;
    final float v;
    /**
     * Each builder adds one per four vertices it writes.
     */
    int quads;

    /**
     * Builders work on unit directions and are scaled by reach only at write time. Change it
     * before building, not partway through.
     */
    float reach = RADIUS;

    SkyMesh(BufferBuilder builder, float u, float v) {
        this.builder = builder;
        this.u = u;
        this.v = v;
    }

    void vertex(double x, double y, double z, int color) {
        builder.addVertex((float) (x * reach), (float) (y * reach), (float) (z * reach)).setUv(u, v).setColor(color);
    }

    void vertex(double x, double y, double z, float u, float v, int color) {
        builder.addVertex((float) (x * reach), (float) (y * reach), (float) (z * reach)).setUv(u, v).setColor(color);
    }

    /** an orthonormal pair perpendicular to `up` */
    
    static Vec3[] basis(Vec3 up) {
        // Crosses with x instead of y when up is nearly vertical, so the cross product never
        // collapses toward zero.
        var first = up.cross(Math.abs(up.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
        var second = up.cross(first).normalize();
        return new Vec3[] { first, second };
    }

    /** a direction leaning `tilt` radians off `up`, at angle `a` around it in the plane of `ca` and `sa` */
    
    static Vec3 aside(Vec3 up, Vec3 ca, Vec3 sa, double tilt, double a) {
        // With a unit up and ca, sa orthonormal and perpendicular to it, the result is a unit
        // direction.
        double ct = Math.cos(tilt), st = Math.sin(tilt), ca_ = Math.cos(a), sa_ = Math.sin(a);
        return new Vec3(
            ct * up.x + st * (ca_ * ca.x + sa_ * sa.x),
            ct * up.y + st * (ca_ * ca.y + sa_ * sa.y),
            ct * up.z + st * (ca_ * ca.z + sa_ * sa.z)
        );
    }

    /** a ring around `centre` between the tilts `inner` and `outer`, as `segments` quads */
    
    void annulus(Vec3 centre, Vec3 ca, Vec3 sa, double inner, double outer, int cInner, int cOuter, int segments) {
        // Zero or negative segments write nothing. Each quad goes inner, outer, outer, inner.
        for (int i = 0; i < segments; i++) {
            var p0 = 2 * Math.PI * i / segments;
            var p1 = 2 * Math.PI * (i + 1) / segments;
            var i0 = aside(centre, ca, sa, inner, p0);
            var o0 = aside(centre, ca, sa, outer, p0);
            var o1 = aside(centre, ca, sa, outer, p1);
            var i1 = aside(centre, ca, sa, inner, p1);
            vertex(i0.x, i0.y, i0.z, cInner);
            vertex(o0.x, o0.y, o0.z, cOuter);
            vertex(o1.x, o1.y, o1.z, cOuter);
            vertex(i1.x, i1.y, i1.z, cInner);
            quads++;
        }
    }

    /** a ray at angle `angle` around `centre`, running from tilt `len0` to `len1`, with half-widths `width0` to
     *  `width1` and colours `cTip` to `cBase` */
    
    void ray(Vec3 centre, Vec3 ca, Vec3 sa, double angle, double len0, double len1, double width0, double width1, int cTip, int cBase) {
        var dir = ca.scale(Math.cos(angle)).add(sa.scale(Math.sin(angle)));
        // side is perpendicular to both the centre and the ray's heading, so widths open sideways
        // across the ray.
        var side = centre.cross(dir).normalize();
        var tip0 = rotate(centre, dir, len0);
        var tip1 = rotate(centre, dir, len1);
        vertex(tip0.x - side.x * width0, tip0.y - side.y * width0, tip0.z - side.z * width0, cTip);
        vertex(tip1.x - side.x * width1, tip1.y - side.y * width1, tip1.z - side.z * width1, cBase);
        vertex(tip1.x + side.x * width1, tip1.y + side.y * width1, tip1.z + side.z * width1, cBase);
        vertex(tip0.x + side.x * width0, tip0.y + side.y * width0, tip0.z + side.z * width0, cTip);
        quads++;
    }

    /** turns `centre` by `angle` toward the perpendicular `dir` */
    
    static Vec3 rotate(Vec3 centre, Vec3 dir, double angle) {
        // If centre and dir are orthonormal, the result stays a unit direction and angle is the
        // true arc turned.
        double c = Math.cos(angle), s = Math.sin(angle);
        return new Vec3(centre.x * c + dir.x * s, centre.y * c + dir.y * s, centre.z * c + dir.z * s);
    }

    /** four tapering spikes from `centre` along `a` and `b` (both ways each), reaching `angle` out, `width` wide at
     *  the base and 0.15 of that at the tip; nothing if either axis is parallel to `centre` */
    
    void cross(Vec3 centre, Vec3 a, Vec3 b, double angle, double width, int live, int made) {
        var pa = flatten(a, centre);
        var pb = flatten(b, centre);
        if (pa == null || pb == null) return;
        var sa = centre.cross(pa).normalize();
        var sb = centre.cross(pb).normalize();
        // Opposite spikes reuse the same side vector; only the heading flips.
        var dirs = new Vec3[][] { { pa, sa }, { pa.scale(-1), sa }, { pb, sb }, { pb.scale(-1), sb } };
        for (var d : dirs) {
            var dir = d[0];
            var side = d[1];
            var tip = rotate(centre, dir, angle);
            // Widths are offsets in unit-direction space, scaled by reach only when the vertex is
            // written.
            vertex(centre.x - side.x * width, centre.y - side.y * width, centre.z - side.z * width, live);
            vertex(tip.x - side.x * width * 0.15, tip.y - side.y * width * 0.15, tip.z - side.z * width * 0.15, made);
            vertex(tip.x + side.x * width * 0.15, tip.y + side.y * width * 0.15, tip.z + side.z * width * 0.15, made);
            vertex(centre.x + side.x * width, centre.y + side.y * width, centre.z + side.z * width, live);
            quads++;
        }
    }

    // projects `vec` onto the plane perpendicular to `centre` and normalises, null if `vec` is parallel to `centre`
    @org.jspecify.annotations.Nullable
    
    private static Vec3 flatten(Vec3 vec, Vec3 centre) {
        var component = vec.subtract(centre.scale(vec.dot(centre)));
        // A squared length of 1e-8 means a length of 1e-4; anything shorter counts as parallel.
        if (component.lengthSqr() < 1e-8) return null;
        return component.normalize();
    }

    /** a single-coloured square around `centre` spanned by `uu` and `uv`, `size` to each side */
    
    void dot(Vec3 centre, Vec3 uu, Vec3 uv, double size, int color) {
        vertex(centre.x - uu.x * size - uv.x * size, centre.y - uu.y * size - uv.y * size, centre.z - uu.z * size - uv.z * size, color);
        vertex(centre.x + uu.x * size - uv.x * size, centre.y + uu.y * size - uv.y * size, centre.z + uu.z * size - uv.z * size, color);
        vertex(centre.x + uu.x * size + uv.x * size, centre.y + uu.y * size + uv.y * size, centre.z + uu.z * size + uv.z * size, color);
        vertex(centre.x - uu.x * size + uv.x * size, centre.y - uu.y * size + uv.y * size, centre.z - uu.z * size + uv.z * size, color);
        quads++;
    }

    /** a {@link #dot} around a unit direction, building its own perpendicular pair */
    
    void dot(double cx, double cy, double cz, double size, int color) {
        double ax = 0;
        double ay;
        double az;
        // Either choice is perpendicular to (cx, cy, cz). For a unit direction its length is at
        // least about 0.31, so the division below never hits zero.
        if (Math.abs(cy) > 0.95) { ay = cz; az = -cy; } else { ax = -cz; ay = 0; az = cx; }
        final double len = Math.sqrt(ax * ax + ay * ay + az * az);
        ax /= len;
        ay /= len;
        az /= len;
        // b = c × a completes the perpendicular pair.
        final double bx = cy * az - cz * ay;
        final double by = cz * ax - cx * az;
        final double bz = cx * ay - cy * ax;
        final double uax = ax * size;
        final double uay = ay * size;
        final double uaz = az * size;
        final double ubx = bx * size;
        final double uby = by * size;
        final double ubz = bz * size;
        vertex(cx - uax - ubx, cy - uay - uby, cz - uaz - ubz, color);
        vertex(cx + uax - ubx, cy + uay - uby, cz + uaz - ubz, color);
        vertex(cx + uax + ubx, cy + uay + uby, cz + uaz + ubz, color);
        vertex(cx - uax + ubx, cy - uay + uby, cz - uaz + ubz, color);
        quads++;
    }

    /** a 0xAARRGGBB with the alpha channel multiplied by `alpha` 0..1. */
    
    static int argb(int color, float alpha) {
        int a = color >>> 24;
        // So argb(0x336699, 0.5) gives 0x80336699. A colour that is truly fully transparent cannot
        // be passed in this way.
        if (a == 0) a = 0xFF; // a bare colour with no A is "fully there", not transparent
        // Alpha outside 0..1 is clamped first.
        return Math.round(Mth.clamp(alpha, 0f, 1f) * a) << 24 | (color & 0xFFFFFF);
    }

    // a white vertex on the sky sphere in the nebula's direction for texture coordinate (u, v)
    
    static void corner(BufferBuilder to, float u, float v) {
        final var d = StellarNebula.direction(u, v);
        to.addVertex((float) (d.x * RADIUS), (float) (d.y * RADIUS), (float) (d.z * RADIUS)).setUv(u, v).setColor(0xFFFFFFFF);
    }

    /** a texture filled from a packed ARGB array and uploaded */
    
    static DynamicTexture texture(String name, int[] argb, int w, int h) {
        var dyn = new DynamicTexture(() -> name, w, h, false);
        var img = dyn.getPixels();
        if (img != null) {
            // The array is row-major and must hold at least w*h entries. With no pixel image
            // nothing is filled or uploaded.
            for (int py = 0; py < h; py++) for (int px = 0; px < w; px++) img.setPixel(px, py, argb[py * w + px]);
            dyn.upload();
        }
        return dyn;
    }
}
