/*
 * Builds one hollow crystal geode around (cx, cy, cz) and decides the material of each block. The
 * constructor sets the hollow radius, mouth and floor, then grow places the crystals from them.
 * Callers test a region with touches, gather its crystals with near and pass that list to material
 * for each block. Every random choice comes from Hashing keyed on a seed from the id, so equal
 * arguments rebuild the same geode.
 */
package me.welbevik.unbound.worldgen;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.util.Mth;

public final class GeodeShape {
    public static final int AIR = 0, CRUST = 1, RIND = 2, LINING = 3, CRYSTAL = 4, CORE = 5, BED = 6, HEART = 7, SEAM = 8, LAYERS = 9;

    /**
     * A hexagonal prism with base b, unit axis a, unit cross-section vectors u and w, and the
     * block heartX/Y/Z that becomes HEART when heart is set; it spans axis positions -1.5 to
     * length.
     */
    public record Crystal(float bx, float by, float bz, float ax, float ay, float az, float ux, float uy, float uz, float wx, float wy, float wz, float length, float width, float taper, boolean heart, int heartX, int heartY, int heartZ) { }

    private final String id;
    private final boolean cold;
    private final double cx, cy, cz;
    private final float radius, inner, floorY, mx, my, mz, mouthCos;
    private final long seed;
    private final Crystal[] crystals;

    private static final double MOUTH_DIP = 10.0, MOUTH_HALF = 17.0;

    public GeodeShape(String id, double cx, double cy, double cz, float radius, float facing, boolean cold) {
        this.id = id;
        this.cold = cold;
        this.cx = cx; this.cy = cy; this.cz = cz;
        this.radius = radius;
        // The hollow radius is 84% of the outer radius; radius 96 gives 80.64, a wall about 15
        // blocks thick before noise.
        this.inner = radius * 0.84f;
        this.seed = id.hashCode() * 0x5DEECE66DL + 7640891576956012809L;
        // The mouth vector follows facing in degrees, with 0 meaning +z, and is tilted MOUTH_DIP
        // degrees down; facing 0 gives about (0, -0.174, 0.985).
        double yaw = Math.toRadians(facing), dip = Math.toRadians(MOUTH_DIP);
        this.mx = (float) (-Math.sin(yaw) * Math.cos(dip));
        this.my = (float) (-Math.sin(dip));
        this.mz = (float) (Math.cos(yaw) * Math.cos(dip));
        this.mouthCos = (float) Math.cos(Math.toRadians(MOUTH_HALF));
        // The floor sits 27 degrees below the hollow's equator, at cy minus about 0.454 × inner;
        // radius 96 puts it about 36.6 below cy.
        this.floorY = (float) (cy - inner * Math.sin(Math.toRadians(27.0)));
        // Must stay last, because grow reads inner, seed, cold, the mouth vector and floorY.
        this.crystals = grow();
    }

    public String id() { return id; }
    public boolean cold() { return cold; }
    public double x() { return cx; }
    public double y() { return cy; }
    public double z() { return cz; }
    public float radius() { return radius; }
    public float inner() { return inner; }
    public float floorY() { return floorY; }
    public float[] mouth() { return new float[] { mx, my, mz }; }
    public Crystal[] crystals() { return crystals; }

    public boolean inside(double x, double y, double z) {
        double dx = x - cx, dy = y - cy, dz = z - cz;
        double in = inner + 2.0;
        return dx * dx + dy * dy + dz * dz < in * in;
    }

    public boolean touches(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // Clamping the center into the box gives the box's nearest point, which is compared
        // against radius + 6, the reach material uses for its early AIR exit.
        double reach = radius + 6.0;
        double dx = Math.max(minX, Math.min(cx, maxX)) - cx;
        double dy = Math.max(minY, Math.min(cy, maxY)) - cy;
        double dz = Math.max(minZ, Math.min(cz, maxZ)) - cz;
        return dx * dx + dy * dy + dz * dz < reach * reach;
    }

    /**
     * Keeps each crystal whose base-to-tip bounding box, widened by width + 1.5 on every side,
     * overlaps the query box; material expects this list.
     */
    public Crystal[] near(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        List<Crystal> out = new ArrayList<>();
        for (Crystal c : crystals) {
            float pad = c.width + 1.5f;
            float tx = c.bx + c.ax * c.length, ty = c.by + c.ay * c.length, tz = c.bz + c.az * c.length;
            if (Math.min(c.bx, tx) - pad > maxX || Math.max(c.bx, tx) + pad < minX) continue;
            if (Math.min(c.by, ty) - pad > maxY || Math.max(c.by, ty) + pad < minY) continue;
            if (Math.min(c.bz, tz) - pad > maxZ || Math.max(c.bz, tz) + pad < minZ) continue;
            out.add(c);
        }
        return out.toArray(new Crystal[0]);
    }

    /**
     * Outside the noisy cavity wall a block is shell or air; inside the cavity it is floor, a
     * crystal from near, or air, so crystals left out of near are not drawn.
     */
    public int material(int x, int y, int z, Crystal[] near) {
        float fx = (float) (x + 0.5 - cx), fy = (float) (y + 0.5 - cy), fz = (float) (z + 0.5 - cz);
        float d2 = fx * fx + fy * fy + fz * fz;
        float reach = radius + 6f;
        if (d2 > reach * reach) return AIR;
        float d = (float) Math.sqrt(d2);
        float nx = d < 0.001f ? 0f : fx / d, ny = d < 0.001f ? 1f : fy / d, nz = d < 0.001f ? 0f : fz / d;
        float px = (float) (x + 0.5), py = (float) (y + 0.5), pz = (float) (z + 0.5);
        float waveI = inner * (1f + 0.03f * noise(seed ^ 0x33L, nx * 4f, ny * 4f, nz * 4f));
        float interior = waveI + 1.2f * noise(seed ^ 0x44L, fx / 5f, fy / 5f, fz / 5f);
        if (d >= interior) {
            // Blocks at most inner - 6 from the center skip the mouth test; others whose direction
            // falls in the noisy cone around the mouth vector become AIR.
            if (d <= inner - 6.0f) { }
            else if (nx * mx + ny * my + nz * mz > mouthCos + 0.03f * noise(seed ^ 0x55L, nx * 7f, ny * 7f, nz * 7f)) return AIR;
            float wave = radius * (1f + 0.045f * noise(seed ^ 0x11L, nx * 3.1f, ny * 3.1f, nz * 3.1f));
            float shell = wave + 1.6f * noise(seed ^ 0x22L, fx / 7f, fy / 7f, fz / 7f);
            if (d > shell) return AIR;
            // SEAM forms thin sheets where the band noise is near zero, and only where the coarser
            // second noise exceeds -0.15, so parts of the wall have no seam.
            float band = noise(seed ^ 0x66L, nx * 5.5f, ny * 5.5f, nz * 5.5f);
            float south = noise(seed ^ 0x67L, nx * 2.3f + 9f, ny * 2.3f, nz * 2.3f);
            if (Math.abs(band) < 0.035f && south > -0.15f) return SEAM;
            // From inside out: LINING within 2.2 of the cavity, CRUST within 2.6 of the outer
            // surface, and RIND between them; LINING wins where the wall is thin.
            float fromIn = d - interior;
            if (fromIn < 2.2f) return LINING;
            return shell - d < 2.6f ? CRUST : RIND;
        }
        // The floor is a plane made noisy in x and z only, by up to 1.6 blocks; below it the top
        // 2.6 blocks are BED and deeper ones RIND.
        float bed = floorY + 1.6f * noise(seed ^ 0x77L, fx / 11f, 0.37f, fz / 11f);
        if (py < bed) return bed - py < 2.6f ? BED : RIND;
        for (Crystal c : near) {
            int r = within(c, px, py, pz, x, y, z);
            if (r != AIR) return r;
        }
        return AIR;
    }

    /**
     * Returns the index of the first crystal containing the block, or -1; unlike material it tests
     * every crystal, with no box filter.
     */
    public int crystalAt(int x, int y, int z) {
        float px = x + 0.5f, py = y + 0.5f, pz = z + 0.5f;
        for (int i = 0; i < crystals.length; i++) {
            if (within(crystals[i], px, py, pz, x, y, z) != AIR) return i;
        }
        return -1;
    }

    /**
     * Projects the point onto the axis to get t and onto u and w for the cross-section, then
     * compares a hexagonal radius with a width that narrows toward the tip.
     */
    private static int within(Crystal c, float px, float py, float pz, int x, int y, int z) {
        float rx = px - c.bx, ry = py - c.by, rz = pz - c.bz;
        float t = rx * c.ax + ry * c.ay + rz * c.az;
        if (t < -1.5f || t > c.length) return AIR;
        float sx = rx * c.ux + ry * c.uy + rz * c.uz;
        float sy = rx * c.wx + ry * c.wy + rz * c.wz;
        // hexagonal cross-section distance
        float r = Math.max(Math.abs(sx), 0.5f * Math.abs(sx) + 0.866f * Math.abs(sy));
        // Example with width 3, taper 0.7 and prog 0.85: the 14% narrowing gives 3 × 0.881 =
        // 2.643, and the taper factor 1 - 0.15/0.3 = 0.5 leaves about 1.32; at prog 1 allow is 0.
        float prog = Math.max(0f, t) / c.length;
        float allow = c.width * (1f - 0.14f * prog);
        if (prog > c.taper) allow *= Math.max(0f, 1f - (prog - c.taper) / (1f - c.taper));
        if (r >= allow + 0.25f) return AIR;
        if (c.heart && x == c.heartX && y == c.heartY && z == c.heartZ) return HEART;
        // CORE is the inner part of the prism and ends before the last 8% of its length, so the
        // tip stays CRYSTAL.
        if (r < allow * 0.42f - 0.35f && prog < 0.92f) return CORE;
        return CRYSTAL;
    }

    /**
     * Places wall crystals first, then floor clusters; each loop caps its attempts, so when many
     * candidates are rejected, fewer crystals than the target come back.
     */
    private Crystal[] grow() {
        List<Crystal> out = new ArrayList<>();
        float s = radius / 96f;
        int wall = cold ? 40 : 84;
        // crystals growing inward from the inner wall, away from the mouth and above the floor
        for (int n = 0, attempt = 0; n < wall && attempt < wall * 8; attempt++) {
            long w = Hashing.mix(seed, attempt, 0xC0FFEE);
            // Drawing u uniformly in [-1, 1] with a uniform theta spreads the directions evenly
            // over the sphere.
            float u = 1f - 2f * Hashing.unit(w);
            float theta = Mth.TWO_PI * Hashing.unit(Hashing.mix(w, 1, 0));
            float root = (float) Math.sqrt(Math.max(0f, 1f - u * u));
            float nx = root * (float) Math.cos(theta), ny = u, nz = root * (float) Math.sin(theta);
            if (nx * mx + ny * my + nz * mz > Math.cos(Math.toRadians(26.0))) continue;
            float baseY = (float) cy + ny * inner;
            if (baseY < floorY + 3f) continue;
            float big = Hashing.unit(Hashing.mix(w, 2, 0));
            // Squaring big favors short crystals: lengths run from 0.14 to 0.58 of radius, or from
            // 0.10 to 0.36 when cold.
            float length = radius * (cold ? 0.10f + 0.26f * big * big : 0.14f + 0.44f * big * big);
            float bx = Hashing.unit(Hashing.mix(w, 3, 0)) - 0.5f, by = Hashing.unit(Hashing.mix(w, 4, 0)) - 0.5f, bz = Hashing.unit(Hashing.mix(w, 5, 0)) - 0.5f;
            float ax = -nx + bx * 0.9f, ay = -ny + by * 0.9f, az = -nz + bz * 0.9f;
            float width = 1.7f + length * 0.085f + 1.2f * Hashing.unit(Hashing.mix(w, 6, 0));
            float ox = (float) cx + nx * (inner + 1.5f), oy = baseY + 1.5f * ny, oz = (float) cz + nz * (inner + 1.5f);
            // Only long crystals get a heart; when not cold, that needs big above about 0.77,
            // since 0.14 + 0.44 × 0.77² ≈ 0.40.
            out.add(crystal(ox, oy, oz, ax, ay, az, length, width, w, length > radius * (cold ? 0.22f : 0.40f)));
            n++;
        }
        // clusters standing upright on the floor, kept clear of the mouth
        float bedRadius = (float) Math.sqrt(Math.max(1f, inner * inner - (floorY - (float) cy) * (floorY - (float) cy)));
        int cells = cold ? 9 : 18;
        float px0 = (float) cx + mx * (bedRadius - 12f), pz0 = (float) cz + mz * (bedRadius - 12f);
        for (int n = 0, attempt = 0; n < cells && attempt < cells * 10; attempt++) {
            long w = Hashing.mix(seed, attempt, 987147);
            float d = bedRadius * 0.82f * (float) Math.sqrt(Hashing.unit(w));
            float th = Mth.TWO_PI * Hashing.unit(Hashing.mix(w, 1, 0));
            float cxh = (float) cx + d * (float) Math.cos(th), czh = (float) cz + d * (float) Math.sin(th);
            // Clusters keep clear of a spot near the floor edge toward the mouth, by 34 blocks
            // when s = 1; a rejected spot does not add to n.
            if ((float) Math.hypot(cxh - px0, czh - pz0) < 26f * s + 8f) continue;
            n++;
            int drusen = 3 + (int) (Hashing.unit(Hashing.mix(w, 2, 0)) * 4);
            float pick = (cold ? 7f : 10f) + (cold ? 12f : 22f) * s * Hashing.unit(Hashing.mix(w, 3, 0));
            for (int k = 0; k < drusen; k++) {
                long v = Hashing.mix(w, 10 + k, 0);
                // Crystal 0 stands at the cluster center; the others sit 1.5 to 5 blocks out and
                // lean outward along their angle.
                float spread = k == 0 ? 0f : 1.5f + 3.5f * Hashing.unit(v);
                float sa = Mth.TWO_PI * Hashing.unit(Hashing.mix(v, 1, 0));
                float ccx = cxh + spread * (float) Math.cos(sa), ccz = czh + spread * (float) Math.sin(sa);
                float size = k == 0 ? pick : pick * (0.35f + 0.40f * Hashing.unit(Hashing.mix(v, 2, 0)));
                float lean = k == 0 ? 0.12f : 0.28f + 0.30f * Hashing.unit(Hashing.mix(v, 3, 0));
                float ax = k == 0 ? Hashing.unit(Hashing.mix(v, 4, 0)) - 0.5f : (float) Math.cos(sa);
                float az = k == 0 ? Hashing.unit(Hashing.mix(v, 5, 0)) - 0.5f : (float) Math.sin(sa);
                float width = 1.2f + size * 0.09f + 0.7f * Hashing.unit(Hashing.mix(v, 6, 0));
                // Bases sit 1.5 below floorY and lengths add 1.5, so about size shows above the
                // floor; only the center crystal of a large cluster gets a heart.
                out.add(crystal(ccx, floorY - 1.5f, ccz, ax * lean, 1f, az * lean,
                        size + 1.5f, width, v, k == 0 && size > (cold ? 10f : 26f)));
            }
        }
        return out.toArray(new Crystal[0]);
    }

    private Crystal crystal(float bx, float by, float bz, float ax, float ay, float az, float length, float width, long w, boolean heart) {
        float l = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        ax /= l; ay /= l; az /= l;
        // The helper vector is y unless the axis is nearly vertical, in which case it is x, so the
        // cross product never vanishes for a normalized axis.
        float tx = Math.abs(ay) < 0.9f ? 0f : 1f, ty = Math.abs(ay) < 0.9f ? 1f : 0f;
        float ux = ty * az, uy = -tx * az, uz = tx * ay - ty * ax;
        float ul = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);
        ux /= ul; uy /= ul; uz /= ul;
        float vx = ay * uz - az * uy, vy = az * ux - ax * uz, vz = ax * uy - ay * ux;
        // random spin of the cross-section around the axis
        float spin = Mth.TWO_PI * Hashing.unit(Hashing.mix(w, 21, 0));
        float cs = (float) Math.cos(spin), sn = (float) Math.sin(spin);
        float wx = ux * cs + vx * sn, wy = uy * cs + vy * sn, wz = uz * cs + vz * sn;
        vx = vx * cs - ux * sn; vy = vy * cs - uy * sn; vz = vz * cs - uz * sn;
        ux = wx; uy = wy; uz = wz;
        // Cold crystals narrow to a point over only their last 1% to 10%, and others over their
        // last 22% to 38%.
        float taper = cold ? 0.90f + 0.09f * Hashing.unit(Hashing.mix(w, 22, 0)) : 0.62f + 0.16f * Hashing.unit(Hashing.mix(w, 22, 0));
        float f = cold ? 0.50f : 0.36f;
        int hx = (int) Math.floor(bx + ax * length * f), hy = (int) Math.floor(by + ay * length * f), hz = (int) Math.floor(bz + az * length * f);
        return new Crystal(bx, by, bz, ax, ay, az, ux, uy, uz, vx, vy, vz, length, width, taper, heart, hx, hy, hz);
    }

    /**
     * Value noise in [-1, 1]: hashed lattice corners are blended trilinearly after a smoothstep is
     * applied to each fraction.
     */
    static float noise(long seed, float x, float y, float z) {
        int ix = (int) Math.floor(x), iy = (int) Math.floor(y), iz = (int) Math.floor(z);
        float fx = x - ix, fy = y - iy, fz = z - iz;
        fx = fx * fx * (3f - 2f * fx);
        fy = fy * fy * (3f - 2f * fy);
        fz = fz * fz * (3f - 2f * fz);
        float a = lerp(fx, corner(seed, ix, iy, iz), corner(seed, ix + 1, iy, iz));
        float b = lerp(fx, corner(seed, ix, iy + 1, iz), corner(seed, ix + 1, iy + 1, iz));
        float c = lerp(fx, corner(seed, ix, iy, iz + 1), corner(seed, ix + 1, iy, iz + 1));
        float d = lerp(fx, corner(seed, ix, iy + 1, iz + 1), corner(seed, ix + 1, iy + 1, iz + 1));
        return lerp(fz, lerp(fy, a, b), lerp(fy, c, d));
    }

    private static float corner(long seed, int x, int y, int z) {
        return Hashing.unit(Hashing.mix(Hashing.mix(seed, x, z), y, 43)) * 2f - 1f;
    }

    private static float lerp(float t, float a, float b) { return a + t * (b - a); }
}
