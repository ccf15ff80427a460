/*
 * Builds the sky geometry and backdrop tint for three far places: the Sheer, the Sampler and the
 * First Thread. build() and cover() pick a place by reference and call its builder. paint() gives
 * the per-direction backdrop tint. Every shape ends in quad(), which turns world-space corners
 * into unit directions from the eye and appends them to the SkyMesh with one colour per corner.
 * Event timing comes from WeaveFarClient.since and value under the keys "loom", "chord", "tone",
 * "wave" and "quiet". The static state is the disk colour cache and embersAt, which lets embers
 * spawn at most once per game tick.
 */
package me.welbevik.unbound.client.space;

import java.util.HashMap;
import java.util.Map;

import me.welbevik.unbound.client.ClientProgress;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.space.far.WeaveFarClient;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.far.FarPlace;
import me.welbevik.unbound.space.far.weave.FirstThread;
import me.welbevik.unbound.space.far.weave.Sampler;
import me.welbevik.unbound.space.far.weave.Sheer;
import me.welbevik.unbound.space.far.weave.WeavePlaces;
import me.welbevik.unbound.util.Rgb;
import me.welbevik.unbound.worldgen.Hashing;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * The sky for the weave places: worlds in the Sheer's windows, the Sampler's
 * floor grid and wall band, and the First Thread with its frayed end.
 * Everything is built as quads on the sky shell ({@link SkyMesh}), with soft
 * strips from {@link AnomalySky}.
 */
public final class WeaveFarSky {
    /**
     * Baked disk colour grids, keyed by world name joined with grid size (for example "earth12").
     * Each array holds (n+1)² corner colours in rows of n+1.
     */
    private static final Map<String, int[]> DISKS = new HashMap<>();
    /**
     * The time value t at which each DISKS entry was baked. colors() compares it with the current
     * t to decide whether to rebuild; the two maps are always written together.
     */
    private static final Map<String, Double> DISKS_AT = new HashMap<>();

    /** The band in the Sampler's wall, in block space. */
    private static final double BAND_Z = 44;
    /**
     * Heights of the band's bottom and top edges, shared by cover() and band().
     */
    private static final double BAND_LOW = 8;
    private static final double BAND_HIGH = 74;


    private WeaveFarSky() {}

    /** Everything this place draws beyond the painted backdrop. */
    static void build(SkyMesh mesh, ClientLevel level, Vec3 eye, FarPlace place, double t) {
        // Places are compared by reference, so any other FarPlace adds nothing here.
        if (place == WeavePlaces.SHEER) sheer(mesh, eye, place, t);
        else if (place == WeavePlaces.SAMPLER) sampler(mesh, level, eye, place, t);
        else if (place == WeavePlaces.FIRST_THREAD) thread(mesh, level, eye, place, t);
    }

    /** The event layers drawn over the base sky. */
    static void cover(SkyMesh mesh, ClientLevel level, Vec3 eye, FarPlace place, double t) {
        // The cloth is redrawn here with flat=true, which paints every non-open tile in one dark
        // colour whatever the last argument is.
        if (place == WeavePlaces.SAMPLER) {
            // The cloth drawn dark, and the wall behind the opened band darkened.
            cloth(mesh, eye, place.center(), true, eye.y > place.center().y + 0.5);
            // woven() is negative when the loom is idle, so the darkened strip only exists while
            // the weaving runs.
            float woven = woven();
            if (woven >= 0F) {
                // opened ramps from 0 to 1 over the first 4 units of woven, and lit falls from 1
                // to 0 between 17 and 20. For example, woven 2 gives opened 0.5 and lit 1; woven
                // 18.5 gives lit 0.5.
                float opened = Mth.clamp(woven / 4F, 0, 1);
                float lit = Mth.clamp((20F - woven) / 3F, 0, 1);
                Vec3 o = place.center();
                var arc = 16;
                for (int i = 0; i < arc; i++) {
                    // Sixteen slices along x let the long wall strip follow the sky shell.
                    double a = -205 + 410.0 * opened * i / arc;
                    double b = -205 + 410.0 * opened * (i + 1) / arc;
                    // The bottom corners take one colour and the top corners another, giving a
                    // vertical gradient. Scaling the alpha by lit lets the darkening fade together
                    // with the band.
                    quad(mesh, eye, o.add(a, BAND_LOW, BAND_Z), o.add(b, BAND_LOW, BAND_Z), o.add(b, BAND_HIGH, BAND_Z), o.add(a, BAND_HIGH, BAND_Z),
                            SkyMesh.argb(0x02030c, 0.9f * lit), SkyMesh.argb(0x02030c, 0.9f * lit),
                            SkyMesh.argb(0x060a20, 0.9f * lit), SkyMesh.argb(0x060a20, 0.9f * lit));
                }
            }
        } else if (place == WeavePlaces.FIRST_THREAD) {
            // While the chord sounds, a dim box of faces closes around the eye.
            float chord = WeaveFarClient.since("chord");
            // Drawn only while the chord has run for at least 0 and under 7 units.
            if (chord >= 0F && chord < 7F) {
                // The first term rises from 0 at 0.8 to 1 at 1.6. The second falls from 1 at 5.0
                // to 0 at 6.5. Their minimum, clamped and scaled by 0.8, is the alpha. For
                // example, chord 1.2 gives min(0.5, 3.53) = 0.5, so alpha 0.4.
                float alpha = Mth.clamp(Math.min((chord - 0.8F) / 0.8F, (6.5F - chord) / 1.5F), 0, 1) * 0.8f;
                // This return leaves cover() entirely; it is safe only because this branch is the
                // last work in the method.
                if (alpha <= 0f) return;
                int color = SkyMesh.argb(0x000002, alpha);
                double s = 50;
                Vec3[] corner = new Vec3[8];
                for (int i = 0; i < 8; i++) {
                    // Bit 0 of i picks x, bit 1 picks y and bit 2 picks z, each -s or +s. The
                    // eight corners form a 100-block cube centred on the eye, so it moves with the
                    // viewer.
                    corner[i] = eye.add(((i & 1) == 0 ? -s : s), ((i & 2) == 0 ? -s : s), ((i & 4) == 0 ? -s : s));
                }
                // Each row lists the four corners of one face in order around it. For example,
                // {0,1,3,2} are the four corners with z = -s.
                int[][] solids = {{0,1,3,2},{4,6,7,5},{0,4,5,1},{2,3,7,6},{0,2,6,4},{1,5,7,3}};
                for (int[] s2 : solids) {
                    Vec3 a = corner[s2[0]];
                    Vec3 b = corner[s2[1]];
                    Vec3 c = corner[s2[2]];
                    Vec3 d = corner[s2[3]];
                    // Each face is split through its edge midpoints and centre into four quads.
                    // quad() then places nine points per face on the shell instead of four.
                    Vec3 ab = a.add(b).scale(0.5f);
                    Vec3 bc = b.add(c).scale(0.5f);
                    Vec3 cd = c.add(d).scale(0.5f);
                    Vec3 da = d.add(a).scale(0.5f);
                    Vec3 mid = a.add(b).add(c).add(d).scale(0.25f);
                    quad(mesh, eye, a, ab, mid, da, color, color, color, color);
                    quad(mesh, eye, ab, b, bc, mid, color, color, color, color);
                    quad(mesh, eye, mid, bc, c, cd, color, color, color, color);
                    quad(mesh, eye, da, mid, cd, d, color, color, color, color);
                }
            }
        }
    }

    /** How far the Sampler's weaving has run, or -1 when it isn't running. */
    private static float woven() {
        // The loom's since time and its stored value are added together. Either one being negative
        // means no weaving.
        float since = WeaveFarClient.since("loom");
        float age = WeaveFarClient.value("loom", 1);
        if (since < 0F || age < 0F) return -1;
        float bloom = since + age;
        // For example, since 3 and value 2 give 5. Once the sum reaches 20 the weaving counts as
        // over, and every caller treats the -1 as off.
        return bloom < 20F ? bloom : -1;
    }

    // ------------------------------- Sheer

    /** Worlds hang in the Sheer's windows as painted discs. */
    private static void sheer(SkyMesh mesh, Vec3 eye, FarPlace place, double t) {
        Progress progress = ClientProgress.get();
        // Grid cells per disc side: 12 on high quality, 6 on low, 9 otherwise.
        int res = Quality.high() ? 12 : Quality.low() ? 6 : 9;
        for (Sheer.Window window : Sheer.WINDOWS) {
            // Windows whose world the client's progress does not unlock are skipped. state()
            // applies the same test to count discs.
            if (!Sheer.visible(progress, window)) continue;
            Vec3 center = window.disk(place);
            // The disc is drawn at 94% of the window radius.
            double radius = window.radius() * 0.94;
            // Discs more than 1100 blocks away are capped at 6 cells a side. This also changes the
            // colors() cache key, so near and far discs keep separate grids.
            int n = center.distanceTo(eye) > 1100 ? Math.min(res, 6) : res;
            int[] pixels = colors(window.world(), n, t);
            // The basis comes from the eye-to-centre direction. disk, halo and rings use b[0] and
            // b[1] as the disc's in-plane axes, so the disc always faces the viewer.
            Vec3[] b = SkyMesh.basis(center.subtract(eye).normalize());
            disk(mesh, eye, center, b, radius, n, pixels);

            // A soft glow in the world's own air colour.
            int bloom = atmosphere(window.world());
            // With glow on, the halo reaches 1.35 radii at alpha 0.45 and a plume is added.
            // Without it, the halo reaches 1.2 radii at alpha 0.35.
            if (Quality.glow()) {
                halo(mesh, eye, center, b, radius, radius * 1.35, bloom, 0.45f);
                // A faint plume rising above the world.
                Vec3 top = center.add(0, radius * 0.6 + 140, 0);
                // Crossing the upward plume axis with the view direction gives a horizontal width
                // vector that faces the eye. The plume is skipped when the two are nearly
                // parallel, such as when looking straight up at the disc.
                Vec3 across = top.subtract(center).cross(center.subtract(eye));
                if (across.lengthSqr() > 1e-6) {
                    Vec3 width = across.normalize().scale(radius * 0.55);
                    // The plume runs from half a radius above the centre to the top. It widens by
                    // 1.6 times and its alpha goes from 0.16 at the base to 0 at the top.
                    AnomalySky.soft(mesh, eye, center.add(0, radius * 0.5, 0), top, width, width.scale(1.6), bloom,
                            0.16f, 0);
                }
            } else {
                halo(mesh, eye, center, b, radius, radius * 1.2, bloom, 0.35f);
            }
            // Exact string match on the world name. Only "earth" gets a moon and only "saturn"
            // gets rings.
            if (window.world().equals("earth")) {
                // Earth keeps its moon beside it.
                Vec3 moon = center.add(b[0].scale(radius * 1.55)).add(b[1].scale(-radius * 0.35));
                disk(mesh, eye, moon, b, radius * 0.27, Math.max(4, n / 2), colors("moon", Math.max(4, n / 2), t));
            } else if (window.world().equals("saturn")) {
                rings(mesh, eye, center, b, radius, n);
            }
        }
    }


    /** Baked disk pixels, cached per world and size and rebuilt once the time
     *  has moved on by a quarter or more.
     */
    private static int[] colors(String world, int n, double t) {
        // The key joins the name and the grid size, so each world keeps one grid per resolution.
        String key = world + n;
        int[] fit = DISKS.get(key);
        Double age = DISKS_AT.get(key);
        // A cached grid is reused while the time differs from its bake time by less than 0.25
        // either way. Otherwise the grid is rebuilt and the entry replaced.
        if (fit != null && age != null && Math.abs(t - age) < 0.25) return fit;
        // The grid holds corners, not cells: n cells a side need n+1 colours a side, because
        // disk() reads both x and x+1.
        int[] colors = new int[(n + 1) * (n + 1)];
        for (int y = 0; y <= n; y++) {
            for (int x = 0; x <= n; x++) {
                // Grid corners map to [-1,1]. Corners outside the unit circle are pulled onto its
                // rim. For example, n=6, x=y=0 gives (-1,-1), which becomes about (-0.707,-0.707)
                // with d=1, so corner cells take rim colours.
                double fx = -1 + 2.0 * x / n;
                double fy = -1 + 2.0 * y / n;
                double d = Math.sqrt(fx * fx + fy * fy);
                if (d > 1) {
                    fx /= d;
                    fy /= d;
                    d = 1;
                }
                // depth is the sphere's height toward the viewer at this point: 1 at the centre
                // and 0 on the rim.
                double depth = Math.sqrt(Math.max(0, 1 - d * d));
                // Longitude comes from the point's sideways position and depth. Adding 0.02·t
                // spins every world slowly.
                double lon = Math.atan2(-fx, depth) + t * 0.02;
                double lat = Math.asin(Mth.clamp(fy, -1, 1));
                int shape = surface(world, lon, lat, t);
                // Darker toward the limb.
                float limb = (float) (0.3 + 0.7 * Math.pow(depth, 0.6));
                colors[y * (n + 1) + x] = StellarNebula.scale(shape, limb);
            }
        }
        DISKS.put(key, colors);
        DISKS_AT.put(key, t);
        return colors;
    }

    /** The surface, from the same (lon,lat) every world shares. */
    private static int surface(String drawer, double lon, double lat, double t) {
        // Longitude and latitude become a point on the unit sphere. The noise is then sampled in
        // 3D, so it has no seam where longitude wraps.
        double cy = Math.cos(lat) * Math.cos(lon);
        double cz = Math.sin(lat);
        double cx = Math.cos(lat) * Math.sin(lon);
        // Two noise fields at different scales: n1 (scale 2.4) gives the broad shapes and n2
        // (scale 5) the finer detail. Each case below mixes them in its own way.
        double n1 = StellarNebula.fbm(cy * 2.4 + 3, cz * 2.4, cx * 2.4 - 1, 3);
        double n2 = StellarNebula.fbm(cy * 5 - 2, cz * 5 + 4, cx * 5, 2);
        // Absolute latitude in degrees, used by the cases that paint polar caps.
        double deg = Math.abs(Math.toDegrees(lat));
        // Unknown world names fall to the default case, a plain blend driven by n1.
        return switch (drawer) {
            case "earth" -> {
                // Below 0.5, n1 picks water shades scaled by n1/0.5. Above it, the land shade is
                // set by n2·1.4-0.2, clamped to [0,1].
                int land = n1 < 0.5 ? Rgb.mix(0x123e9c, 0x2a78dc, (float) (n1 / 0.5))
                        : Rgb.mix(0x3f8a3a, 0x8a6a3a, (float) Mth.clamp(n2 * 1.4 - 0.2, 0, 1));
                // A third noise field that drifts with time lays a cloud layer over the surface,
                // mixing in at most 0.85.
                int surface = Rgb.mix(land, 0xf4f8ff, (float) StellarNebula.smooth(0.55, 0.75,
                        StellarNebula.fbm(cy * 3.6 + t * 0.01, cz * 3.6, cx * 3.6, 3)) * 0.85f);
                // Latitudes beyond 72° are mostly replaced by a polar tone.
                yield deg > 72 ? Rgb.mix(surface, 0xf0f6ff, 0.85f) : surface;
            }
            case "moon" -> {
                // n1 sets the shade, lowered by 0.3 wherever n2 is above 0.62.
                double maria = Mth.clamp(n1 * 1.3 - 0.1 - (n2 > 0.62 ? 0.3 : 0), 0, 1);
                yield Rgb.mix(0x7a7a80, 0xd6d6d6, (float) maria);
            }
            case "mars" -> {
                int iron = Rgb.mix(0x6a2a16, 0xc8582a, (float) Mth.clamp(n1 * 1.5 - 0.2, 0, 1));
                // Mars has its polar caps beyond 76°.
                yield deg > 76 ? Rgb.mix(iron, 0xf6eee8, 0.8f) : iron;
            }
            case "venus" -> {
                // Latitude bands at frequency 7, bent by n1 and drifting with time.
                double deck = 0.5 + 0.5 * Math.sin(lat * 7 + n1 * 5 + t * 0.05);
                yield Rgb.mix(0xb88c48, 0xf0dca0, (float) deck);
            }
            case "jupiter" -> {
                // Latitude bands at frequency 16. Values above 0.3 and below -0.3 pick two blend
                // pairs shaded by n2, and the middle gets a fixed colour.
                double ry = Math.sin(lat * 16 + n1 * 2.2);
                int base = ry > 0.3 ? Rgb.mix(0xf0e0c8, 0xd8b890, (float) n2)
                        : ry < -0.3 ? Rgb.mix(0xa06a48, 0x8a5434, (float) n2) : 0xc89a70;
                // atan2 of sin and cos wraps lon-0.4 into (-π,π], so the spot is not cut where
                // longitude wraps. dx uses a half-width of 0.35 rad and dy centres the spot on
                // -22° latitude with a half-height of 7°.
                double dx = Math.atan2(Math.sin(lon - 0.4), Math.cos(lon - 0.4)) / 0.35;
                double dy = (Math.toDegrees(lat) + 22) / 7;
                double spot = dx * dx + dy * dy;
                // Inside the ellipse (spot < 1) the spot colour is mixed in by 1-spot. For
                // example, lon 0.4 and lat -22° give spot 0, so the full spot colour.
                yield spot < 1 ? Rgb.mix(base, 0xc84a30, (float) (1 - spot)) : base;
            }
            case "saturn" -> {
                // Bands at frequency 12, lightly bent by n1.
                double rim = 0.5 + 0.5 * Math.sin(lat * 12 + n1 * 1.6);
                yield Rgb.mix(0xc8a868, 0xf0e0a8, (float) rim);
            }
            case "end" -> {
                int dim = Rgb.mix(0x0c0614, 0x2a1238, (float) n1);
                // Above 0.6, n1 adds a second tone, and wherever n2 passes 0.7 a third tone is
                // mixed in at 0.6.
                if (n1 > 0.6) dim = Rgb.mix(dim, 0xe8e0a0, (float) StellarNebula.smooth(0.6, 0.68, n1));
                yield n2 > 0.7 ? Rgb.mix(dim, 0xa060d0, 0.6f) : dim;
            }
            case "facet" -> {
                // Bands, quantised like flat shading.
                double band = Math.floor(n1 * 9) * 0.37;
                yield Rgb.mix(0x5040a0, 0xe8e0ff, (float) (band % 1));
            }
            case "hive" -> {
                // Hexagon-like cells: v is stretched by 1/0.866, and every odd row shifts u by
                // half a cell. d is the smaller distance from the cell centre line in u or v.
                // Values above 0.42 lie next to a cell edge and are painted as the dark wall.
                double u = lon * 9, v = lat * 9 / 0.866;
                double r = Math.floor(v);
                double f = u + (r % 2 == 0 ? 0 : 0.5);
                double d = Math.min(Math.abs(f - Math.floor(f) - 0.5), Math.abs(v - r - 0.5));
                yield d > 0.42 ? 0x5a300c : Rgb.mix(0xc07a18, 0xf6c050, (float) n1);
            }
            case "breath" -> {
                double beat = 0.5 + 0.5 * Math.sin(lon * 3 + n1 * 6 + t * 0.04);
                yield Rgb.mix(0xc050a8, 0xffd8f4, (float) beat);
            }
            case "eye" -> {
                // clear is 1 at the equator and 0 at the poles.
                double clear = (Math.PI / 2 - Math.abs(lat)) / (Math.PI / 2);
                double latDeg = Math.toDegrees(lat);
                // Three latitude zones: above 64° a fixed colour, from 30° to 64° stripes around
                // longitude, and below that a blend set by clear plus 0.3·n2.
                if (latDeg > 64) yield 0x020402;
                if (latDeg > 30) yield Rgb.mix(0x2a7a22, 0x9af080, (float) (0.5 + 0.5 * Math.sin(lon * 24 + n1 * 3)));
                yield Rgb.mix(0xd8e8d0, 0x90a888, (float) Mth.clamp(clear + n2 * 0.3, 0, 1));
            }
            case "forge" -> {
                double seam = Math.abs(n1 - 0.5);
                // A glowing seam where n1 is within 0.035 of 0.5, brightest at exactly 0.5.
                // Elsewhere the shade is set by n2.
                if (seam < 0.035) yield Rgb.mix(0xff6010, 0xffd060, (float) (1 - seam / 0.035));
                yield Rgb.mix(0x1a0e08, 0x4a2a16, (float) n2);
            }
            case "ash" -> {
                int stone = Rgb.mix(0x3e3c42, 0x8e8a90, (float) n1);
                // Spots where n2 is above 0.7 get half of a second colour.
                yield n2 > 0.7 ? Rgb.mix(stone, 0xe07030, 0.5f) : stone;
            }
            case "mycelium" -> {
                int forest = Rgb.mix(0x061a18, 0x18403a, (float) n1);
                // Patches where n2 is above 0.66 blend toward a glow colour, using
                // StellarNebula.smooth between 0.66 and 0.8.
                yield n2 > 0.66 ? Rgb.mix(forest, 0x50f0c0, (float) StellarNebula.smooth(0.66, 0.8, n2)) : forest;
            }
            case "lament" -> {
                // Thin lines where |sin(lon·11 + n1·2)| is under 0.08 cross the n1-shaded stone.
                double fig = Math.abs(Math.sin(lon * 11 + n1 * 2));
                int stone = Rgb.mix(0x2a1446, 0x6a3a9a, (float) n1);
                yield fig < 0.08 ? Rgb.mix(stone, 0xd8a0ff, 0.7f) : stone;
            }
            default -> Rgb.mix(0x404040, 0xa0a0a0, (float) n1);
        };
    }

    /** The glow colour around each world. */
    private static int atmosphere(String world) {
        // One glow colour per world name, used for both the halo and the plume. Unknown names get
        // the default.
        return switch (world) {
            case "earth" -> 0x60b0ff;
            case "mars" -> 0xe08050;
            case "venus" -> 0xf0d890;
            case "jupiter" -> 0xe8c8a0;
            case "saturn" -> 0xf0e0a0;
            case "end" -> 0xb080e0;
            case "facet" -> 0xb0a8ff;
            case "hive" -> 0xf0b040;
            case "breath" -> 0xf088d8;
            case "eye" -> 0x90e878;
            case "forge" -> 0xff9040;
            case "ash" -> 0xc0b8b0;
            case "mycelium" -> 0x40e0b0;
            case "lament" -> 0xc070ff;
            default -> 0xffffff;
        };
    }

    /** One disc as a grid of quads, clipped to the unit circle. */
    private static void disk(SkyMesh mesh, Vec3 eye, Vec3 center, Vec3[] b, double radius, int n, int[] colors) {
        // Each of the n×n cells spans [-1,1] on both axes before scaling by radius. ax and ay are
        // the cell's nearest coordinates to the centre.
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                double fx0 = -1 + 2 * x / (double) n;
                double fx1 = -1 + 2 * (x + 1) / (double) n;
                double fy0 = -1 + 2 * y / (double) n;
                double fy1 = -1 + 2 * (y + 1) / (double) n;
                double ax = Math.min(Math.abs(fx0), Math.abs(fx1));
                double ay = Math.min(Math.abs(fy0), Math.abs(fy1));
                // A cell that straddles an axis touches it.
                if (fx0 < 0 && fx1 > 0) ax = 0;
                if (fy0 < 0 && fy1 > 0) ay = 0;
                // A cell is skipped only when even its nearest point lies on or outside the unit
                // circle. Cells that are partly outside are drawn, and point() folds their outer
                // corners onto the rim. For example, n=6, cell (0,0) has ax=ay=0.667, sum 0.889,
                // so it is drawn.
                if (ax * ax + ay * ay >= 1) continue;
                Vec3 v00 = point(center, b, radius, fx0, fy0);
                Vec3 v10 = point(center, b, radius, fx1, fy0);
                Vec3 v11 = point(center, b, radius, fx1, fy1);
                Vec3 v01 = point(center, b, radius, fx0, fy1);
                // The corner colours are read with the same (n+1) stride colors() used, so the
                // colour grid must have been baked with this n.
                quad(mesh, eye, v00, v10, v11, v01,
                        SkyMesh.argb(colors[y * (n + 1) + x], 1),
                        SkyMesh.argb(colors[y * (n + 1) + x + 1], 1),
                        SkyMesh.argb(colors[(y + 1) * (n + 1) + x + 1], 1),
                        SkyMesh.argb(colors[(y + 1) * (n + 1) + x], 1));
            }
        }
    }

    /**
     * Maps disc coordinates (u,v) to world space along the basis. Points outside the unit circle
     * are pulled onto it, which gives clipped cells a round edge.
     */
    private static Vec3 point(Vec3 center, Vec3[] b, double radius, double u, double v) {
        double d = Math.sqrt(u * u + v * v);
        if (d > 1) {
            u /= d;
            v /= d;
        }
        return center.add(b[0].scale(u * radius)).add(b[1].scale(v * radius));
    }

    /** A soft ring in the disc's own plane, fading to nothing at its outer edge. */
    private static void halo(SkyMesh mesh, Vec3 eye, Vec3 center, Vec3[] b, double inner, double outer, int color, float alpha) {
        // Rings whose outer radius is under 3.5% of their distance use 12 segments; larger ones
        // use 24.
        int n = outer < center.distanceTo(eye) * 0.035 ? 12 : 24;
        int edge = SkyMesh.argb(color, alpha);
        int clear = SkyMesh.argb(color, 0);
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2 * i / n;
            double a1 = Math.PI * 2 * (i + 1) / n;
            Vec3 i0 = center.add(b[0].scale(Math.cos(a0) * inner)).add(b[1].scale(Math.sin(a0) * inner));
            Vec3 i1 = center.add(b[0].scale(Math.cos(a1) * inner)).add(b[1].scale(Math.sin(a1) * inner));
            Vec3 o1 = center.add(b[0].scale(Math.cos(a1) * outer)).add(b[1].scale(Math.sin(a1) * outer));
            Vec3 o0 = center.add(b[0].scale(Math.cos(a0) * outer)).add(b[1].scale(Math.sin(a0) * outer));
            // The inner corners carry the alpha and the outer corners are clear, so the ring fades
            // from inner to outer. When outer is smaller than inner, as in far(), the fade runs
            // inward; inner 0 gives a filled disc that fades toward its edge.
            quad(mesh, eye, i0, i1, o1, o0, edge, edge, clear, clear);
        }
    }

    /** A small star: six soft wedges and a streak across. */
    private static void spark(SkyMesh mesh, Vec3 eye, Vec3 at, Vec3[] b, double size, int color, float alpha) {
        int edge = SkyMesh.argb(color, alpha);
        int clear = SkyMesh.argb(color, 0);
        int rays = 6;
        for (int i = 0; i < rays; i++) {
            double a0 = Math.PI * 2 * i / rays;
            double a1 = Math.PI * 2 * (i + 1) / rays;
            Vec3 r0 = at.add(b[0].scale(Math.cos(a0) * size)).add(b[1].scale(Math.sin(a0) * size));
            Vec3 r1 = at.add(b[0].scale(Math.cos(a1) * size)).add(b[1].scale(Math.sin(a1) * size));
            // Repeating at as the first and last corner makes each quad a triangle from the centre
            // to the rim, bright at the centre and clear at the rim.
            quad(mesh, eye, at, r0, r1, at, edge, clear, clear, edge);
        }
        // The streak runs 1.8 sizes each way along b[0] and is 0.12 sizes thick, at 60% of the
        // star's alpha.
        AnomalySky.soft(mesh, eye, at.add(b[0].scale(-size * 1.8)), at.add(b[0].scale(size * 1.8)),
                b[1].scale(size * 0.12), b[1].scale(size * 0.12), 0xffffff, alpha * 0.6f, alpha * 0.6f);
    }

    /** Saturn's two rings, tilted across the disc. */
    private static void rings(SkyMesh mesh, Vec3 eye, Vec3 center, Vec3[] b, double radius, int n) {
        // At least 16 segments, or three per disc cell.
        int steps = Math.max(16, n * 3);
        Vec3 across = b[0].scale(1);
        // The ring ellipse uses b[0] as its long axis and a short, skewed axis (0.32 b[1] + 0.12
        // b[0]). This flattens and tilts the ring across the disc.
        Vec3 fore = b[1].scale(0.32).add(b[0].scale(0.12));
        for (int band = 0; band < 2; band++) {
            // Inner ring from 1.3 to 1.7 radii, outer ring from 1.75 to 2.1.
            double inner = radius * (band == 0 ? 1.3 : 1.75);
            double outer = radius * (band == 0 ? 1.7 : 2.1);
            int color = band == 0 ? 0xe8d8a8 : 0xb8a070;
            for (int i = 0; i < steps; i++) {
                double a0 = Math.PI * 2 * i / steps;
                double a1 = Math.PI * 2 * (i + 1) / steps;
                // Segments whose start angle has a negative sine get alpha 0.55, and the rest get
                // 0.3, so one half of the ring looks denser.
                float lift = Math.sin(a0) < 0 ? 0.55f : 0.3f;
                Vec3 i0 = center.add(across.scale(Math.cos(a0) * inner)).add(fore.scale(Math.sin(a0) * inner));
                Vec3 i1 = center.add(across.scale(Math.cos(a1) * inner)).add(fore.scale(Math.sin(a1) * inner));
                Vec3 o1 = center.add(across.scale(Math.cos(a1) * outer)).add(fore.scale(Math.sin(a1) * outer));
                Vec3 o0 = center.add(across.scale(Math.cos(a0) * outer)).add(fore.scale(Math.sin(a0) * outer));
                int top = SkyMesh.argb(color, lift);
                quad(mesh, eye, i0, i1, o1, o0, top, top, top, top);
            }
        }
    }

    // ----------------------------- Sampler

    /** The Sampler's floor grid, the ships mirrored in it, and the band in the wall. */
    private static void sampler(SkyMesh mesh, ClientLevel level, Vec3 eye, FarPlace place, double t) {
        // The cloth plane sits half a block above the place centre.
        Vec3 center = place.center();
        // The cloth lies half a block above the centre.
        double surface = center.y + 0.5;
        // The viewer's side of the cloth sets the tile brightness and whether ship reflections are
        // drawn.
        boolean above = eye.y > surface;

        // The rim, cloth, seams and sun are drawn before the open tiles and reflections.
        far(mesh, eye, center, above);

        // The open tiles of the grid, out to the frame.
        for (int gx = -3; gx <= 3; gx++) {
            for (int gz = -3; gz <= 3; gz++) {
                // The centre tile is never drawn as open here.
                if (gx == 0 && gz == 0) continue;
                if (Sampler.weave(gx, gz) != 2) continue; // other tiles belong to the cloth
                // Each tile is 64 blocks wide, but only 62 are drawn, starting one block in from
                // its edge, which leaves a gap for the seam strips.
                double x0 = gx * 64 - 32 + 1, z0 = gz * 64 - 32 + 1;
                // Skip tiles wholly outside the frame.
                double minX = Math.max(0, Math.abs(gx * 64) - 32);
                double minZ = Math.max(0, Math.abs(gz * 64) - 32);
                if (minX * minX + minZ * minZ > 205 * 205) continue;
                int n = Quality.low() ? 3 : 6;
                // Open tiles are split into 6×6 pieces (3×3 on low quality), and any piece whose
                // centre is beyond 202 blocks is dropped, so the tiles follow the round frame.
                double step = 62.0 / n;
                for (int i = 0; i < n; i++) {
                    for (int j = 0; j < n; j++) {
                        double x = x0 + i * step, z = z0 + j * step;
                        double centerX = x + step * 0.5;
                        double centerZ = z + step * 0.5;
                        if (centerX * centerX + centerZ * centerZ > 202 * 202) continue;
                        // The colour runs in a wave along x+z that moves with time. Alpha is 0.22
                        // from above and 0.12 from below.
                        int color = SkyMesh.argb(Rgb.mix(0x8a88a8, 0xe8e8ff, (float) (0.5 + 0.5
                                        * Math.sin((x + z) * 0.05 - t * 0.6))),
                                above ? 0.22f : 0.12f);
                        quad(mesh, eye, center.add(x, 0.5, z), center.add(x + step, 0.5, z),
                                center.add(x + step, 0.5, z + step), center.add(x, 0.5, z + step),
                                color, color, color, color);
                    }
                }
            }
        }

        if (above) {
            // shown counts only the ships actually reflected, capped at eight per frame in entity
            // order.
            int shown = 0;
            for (Entity e : level.entitiesForRendering()) {
                // Ships more than 1400 blocks from the eye are skipped.
                if (!(e instanceof ShipEntity ship) || shown >= 8 || ship.position().distanceTo(eye) > 1400) continue;
                Vec3 at = ship.position().add(0, ship.getBbHeight() * 0.5, 0);
                // A ship is reflected only above an open tile and above the cloth. Its height is
                // taken at the middle of its bounding box.
                if (Sampler.weaveAt(place, at) != 2 || at.y < surface) continue;
                shown++;
                // The mirror image lies as far below the surface as the ship is above it. For
                // example, surface 64.5 and mid-height 80 give 49.
                twin(mesh, eye, new Vec3(at.x, 2 * surface - at.y, at.z), ship, t);
            }
        }

        float woven = woven();
        if (woven >= 0f) band(mesh, eye, center, woven, t);
    }

    /**
     * The frame's rim, the cloth and its seams, and the small sun above.
     */
    private static void far(SkyMesh mesh, Vec3 eye, Vec3 center, boolean above) {
        int gate = 0xf0c880;
        Vec3[] axes = {new Vec3(1, 0, 0), new Vec3(0, 0, 1)};
        Vec3 hub = center.add(0, 0.5, 0);
        // Both rings are laid flat in the floor plane with the x and z axes. One fades outward
        // from 205 to 219 and the other inward from 205 to 197, so together they make a bright
        // line at radius 205.
        halo(mesh, eye, hub, axes, 205, 219, gate, 0.9f);
        halo(mesh, eye, hub, axes, 205, 197, gate, 0.9f);
        // surface2 is the squared radius, 202, that clips the seams and tiles.
        double surface2 = 202 * 202, grid = 32;
        double gx0 = -grid, gz0 = -grid;
        cloth(mesh, eye, center, false, above);
        if (!Quality.low()) {
            int grout = SkyMesh.argb(0xc84060, above ? 0.8f : 0.4f);
            // k from -2 to 3 places lines at -160, -96, …, 160, the borders between the 64-block
            // tiles, along both x and z.
            for (int k = -2; k <= 3; k++) {
                double a = k * 64 + gx0, c = k * 64 + gz0;
                // span is half the chord of the 202 circle at this offset. For example, offset -32
                // gives about 199.4, split into ceil(398.8/40)=… at most 40-block pieces; here
                // ceil(199.4/40)=5 pieces.
                double span = Math.sqrt(Math.max(0, surface2 - a * a));
                int parts = Math.max(1, (int) Math.ceil(span / 40));
                for (int i = 0; i < parts; i++) {
                    double t0 = -span + 2 * span * i / parts;
                    double t1 = -span + 2 * span * (i + 1) / parts;
                    // Each seam is a strip 3 blocks wide at cloth height, one along x and one
                    // along z. a and c are equal because gx0 and gz0 are equal.
                    quad(mesh, eye, center.add(t0, 0.5, a - 1.5), center.add(t1, 0.5, a - 1.5),
                            center.add(t1, 0.5, a + 1.5), center.add(t0, 0.5, a + 1.5), grout, grout, grout, grout);
                    quad(mesh, eye, center.add(c - 1.5, 0.5, t0), center.add(c - 1.5, 0.5, t1),
                            center.add(c + 1.5, 0.5, t1), center.add(c + 1.5, 0.5, t0), grout, grout, grout, grout);
                }
            }
        }
        Vec3 sun = center.add(0, 56, 5);
        // band is 0 within 100 blocks of the sun and 1 beyond 220. The halo grows from 30 to 44
        // and brightens, and the spark only appears once band is above 0.
        float band = (float) Mth.clamp((sun.distanceTo(eye) - 100) / 120, 0, 1);
        Vec3[] sky = SkyMesh.basis(sun.subtract(eye).normalize());
        halo(mesh, eye, sun, sky, 0, 30 + 14 * band, 0xffd890, 0.3f + 0.35f * band);
        if (band > 0f) spark(mesh, eye, sun, sky, 9, 0xfff0c0, 0.9f * band);
    }

    /** The woven tiles of the Sampler's floor; {@code flat} paints them all dark. */
    private static void cloth(SkyMesh mesh, Vec3 eye, Vec3 center, boolean flat, boolean better) {
        double surface2 = 202 * 202, grid = 32;
        double gx0 = -grid, gz0 = -grid;
        for (int gx = -3; gx <= 3; gx++) {
            for (int gz = -3; gz <= 3; gz++) {
                // Open tiles (weave 2) are left to sampler(). Weave 1 and 3 get their own tints,
                // and every other value shares a third.
                int woven = Sampler.weave(gx, gz);
                if (woven == 2) continue;
                int tint = woven == 1 ? 0x6080d8 : woven == 3 ? 0xe09848 : 0xd0c090;
                int color = flat ? SkyMesh.argb(0x140e1c, 0.88f)
                        : SkyMesh.argb(tint, better ? 0.5f : 0.25f);
                double x0 = gx * 64 + gx0 + 1, z0 = gz * 64 + gz0 + 1;
                // Tiles wholly inside the frame are drawn whole; the rest are split and clipped.
                double farX = Math.abs(gx * 64) + grid, farZ = Math.abs(gz * 64) + grid;
                int n = (farX * farX + farZ * farZ < surface2) ? 1 : Quality.low() ? 2 : 4;
                double step = 62.0 / n;
                for (int i = 0; i < n; i++) {
                    for (int j = 0; j < n; j++) {
                        double x = x0 + i * step, z = z0 + j * step;
                        // Only split tiles are clipped piece by piece. A piece is dropped when its
                        // centre lies beyond 202 blocks.
                        if (n > 1 && (x + step * 0.5) * (x + step * 0.5)
                                + (z + step * 0.5) * (z + step * 0.5) > surface2) continue;
                        quad(mesh, eye, center.add(x, 0.5, z), center.add(x + step, 0.5, z),
                                center.add(x + step, 0.5, z + step), center.add(x, 0.5, z + step),
                                color, color, color, color);
                    }
                }
            }
        }
    }

    /** A ship's reflection in the cloth: a faint arrowhead with a glint. */
    private static void twin(SkyMesh mesh, Vec3 eye, Vec3 at, ShipEntity ship, double t) {
        // Yaw in degrees becomes radians. The forward vector follows Minecraft's yaw convention,
        // and right is its horizontal perpendicular.
        float yaw = ship.getYRot() * (float) (Math.PI / 180);
        Vec3 forward = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Vec3 right = new Vec3(forward.z, 0, -forward.x);
        // The arrowhead is at least 3 blocks long and 2 wide; bigger ships scale it by their
        // bounding-box width.
        double length = Math.max(3, ship.getBbWidth() * 1.2);
        double width = Math.max(2, ship.getBbWidth() * 0.6);
        // Grows with distance so it stays visible far away.
        double size = Math.max(1, at.distanceTo(eye) / 140.0);
        Vec3 nose = at.add(forward.scale(length * size));
        Vec3 tail = at.subtract(forward.scale(length * 0.8 * size));
        Vec3 side = at.add(right.scale(width * size));
        Vec3 other = at.subtract(right.scale(width * size));
        int lit = SkyMesh.argb(0xdde6ff, 0.55f), dim = SkyMesh.argb(0x8890c8, 0.25f);
        // The corners nose, side, tail and other form a kite. Only the nose corner is bright, so
        // the shape points along the ship's heading.
        quad(mesh, eye, nose, side, tail, other, lit, dim, dim, dim);
        // The pulse runs from 0.2 to 1.0. Using x as the phase offset keeps ships at different x
        // out of step.
        float pulse = (float) (0.6 + 0.4 * Math.sin(t * 4 + at.x));
        Vec3[] b = SkyMesh.basis(at.subtract(eye).normalize());
        halo(mesh, eye, at, b, 0, length * size * 2.4, 0xc8d4ff, 0.35f * pulse);
        // A cross of two streaks.
        double half = length * size * 3;
        AnomalySky.soft(mesh, eye, at.add(b[0].scale(-half)), at.add(b[0].scale(half)),
                b[1].scale(0.6 * size), b[1].scale(0.6 * size), 0xffffff, 0.5f * pulse, 0.5f * pulse);
        AnomalySky.soft(mesh, eye, at.add(b[1].scale(-half)), at.add(b[1].scale(half)),
                b[0].scale(0.6 * size), b[0].scale(0.6 * size), 0xffffff, 0.5f * pulse, 0.5f * pulse);
    }

    /** The band in the Sampler's wall, opening from west to east as the weaving runs. */
    private static void band(SkyMesh mesh, Vec3 eye, Vec3 center, float woven, double t) {
        // opened and lit follow the same ramps as cover(), so the lit band and the darkened strip
        // behind it keep the same length and fade together.
        float opened = Mth.clamp(woven / 4F, 0, 1);
        float lit = Mth.clamp((20 - woven) / 3F, 0, 1);
        double left = -205, right = -205 + 410.0 * opened, top = BAND_HIGH, bottom = BAND_LOW;
        // Two thin golden lines along the bottom and top edges, each with a wider faint glow when
        // glow quality is on.
        for (double y : new double[]{bottom, top}) {
            Vec3 a = center.add(left, y, BAND_Z);
            Vec3 b = center.add(right, y, BAND_Z);
            AnomalySky.soft(mesh, eye, a, b, new Vec3(0, 2.4, 0), new Vec3(0, 2.4, 0), 0xf0d080, 0.9f * lit, 0.9f * lit);
            if (Quality.glow()) {
                AnomalySky.soft(mesh, eye, a, b, new Vec3(0, 8, 0), new Vec3(0, 8, 0), 0xf0b050, 0.25f * lit, 0.25f * lit);
            }
        }
        for (int i = 0; i < 6; i++) {
            double frac = (i + 0.5) / 6;
            double y = Mth.lerp(frac, bottom + 4, top - 4);
            // Six horizontal streaks follow the opening edge over its last 120 blocks, clear at
            // their left end. For example, right 0 gives a from -120 to 0.
            double a = Math.max(left, right - 120), b = right;
            AnomalySky.soft(mesh, eye, center.add(a, y, BAND_Z - 0.5), center.add(b, y, BAND_Z - 0.5),
                    new Vec3(0, 0.8, 0), new Vec3(0, 0.8, 0), 0xfff0c0, 0, 0.5f * lit);
        }
        // While the band is still opening, two stacked halos mark its moving right edge at
        // mid-height.
        if (opened < 1f) {
            Vec3 firing = center.add(right, (top + bottom) * 0.5, BAND_Z);
            Vec3[] b = SkyMesh.basis(firing.subtract(eye).normalize());
            halo(mesh, eye, firing, b, 0, 26, 0xfff0c0, 0.95f);
            halo(mesh, eye, firing, b, 0, 9, 0xffffff, 1);
        }
        int motes = Quality.high() ? 140 : Quality.low() ? 50 : 90;
        for (int i = 0; i < motes; i++) {
            // Motes use fixed hash seeds per index, so each keeps the same place from frame to
            // frame. Motes right of the opening edge are skipped.
            double x = -205 + Hashing.cell(i, 1, 7) * 2 * 205;
            if (x > right) continue;
            // A mote lights 0.3 units after the opening edge passes it and reaches full strength
            // 0.8 units later. For example, x=0 is reached at woven 2, so it starts at 2.3 and is
            // full at 3.1.
            float visible = Mth.clamp((woven - (float) ((x + 205) / 410 * 4 + 0.3)) / 0.8f, 0, 1) * lit;
            if (visible <= 0) continue;
            // Heights run 11 blocks up plus a hashed 0–60. The z offset of -0.5 moves the motes
            // half a block from the wall plane toward the place centre.
            Vec3 p = center.add(x, 11 + Hashing.cell(i, 2, 7) * 60, BAND_Z - 0.5);
            float gild = (float) (0.7 + 0.3 * Math.sin(t * 3 + i));
            double size = 0.5 + Hashing.cell(i, 3, 7) * 1.4;
            // The fourth hash picks the colour: below 0.3 one tone, above 0.85 another, and white
            // otherwise.
            int hue = Hashing.cell(i, 4, 7) < 0.3 ? 0xbfd8ff : Hashing.cell(i, 4, 7) > 0.85 ? 0xffd8a0 : 0xffffff;
            spark(mesh, eye, p, SkyMesh.basis(p.subtract(eye).normalize()), size * 3, hue, 0.95f * visible * gild);
        }
    }

    // ---------------------------- First Thread

    /** The First Thread: the line, its ends, the frayed end, beads, echoes and the chord's effects. */
    private static void thread(SkyMesh mesh, ClientLevel level, Vec3 eye, FarPlace place, double t) {
        Vec3 center = place.center();
        // Everything along the thread is placed relative to this point, half a block up and half a
        // block along z from the centre.
        Vec3 origin = center.add(0, 0.5, 0.5);

        // Quiet mode, and how far the chord has run.
        boolean known = WeaveFarClient.value("quiet", 0) > 0.5f;
        float chorus = WeaveFarClient.since("chord");
        // awake rises from 0 at chord 1 to 1 at chord 2 and falls back to 0 between 6 and 7.5.
        // burst starts at 1 and drops linearly to 0 by chord 3.
        float awake = chorus >= 0 && chorus < 8
                ? Mth.clamp(Math.min((chorus - 1) / 1f, (7.5f - chorus) / 1.5f), 0, 1) : 0;
        float burst = chorus >= 0 && chorus < 3 ? 1 - chorus / 3f : 0;

        int segments = Quality.low() ? 24 : 48;
        int frame = Quality.glow() ? 2 : 1;
        // The line runs from x -1750 to 1240. With 48 segments each is about 62 blocks long.
        double from = -1750, to = 1240;
        for (int i = 0; i < segments; i++) {
            double x0 = Mth.lerp(i / (double) segments, from, to);
            double x1 = Mth.lerp((i + 1) / (double) segments, from, to);
            Vec3 a = origin.add(x0, 0, 0);
            Vec3 b = origin.add(x1, 0, 0);
            // Crossing the segment with the direction to the eye gives a width vector that faces
            // the viewer. A segment seen exactly end-on gives a zero vector and is skipped.
            Vec3 side = b.subtract(a).cross(a.add(b).scale(0.5).subtract(eye));
            if (side.lengthSqr() < 1e-9) continue;
            Vec3 up = side.normalize();
            // Fades in from the near end, with a slow shimmer.
            float front = (float) Mth.clamp((x0 - from) / 500, 0.05, 1)
                    * (float) (0.8 + 0.2 * Math.sin(x0 * 0.01 - t * 1.5))
                    * (known ? 1.15f : 1) + burst;
            double distance = a.add(b).scale(0.5).distanceTo(eye);
            if (frame > 1) {
                // Wide and middle glow; the last segment fades out at its far end.
                float head = i == segments - 1 ? 0 : 1;
                // Each width is the larger of a fixed minimum and a share of the distance, so the
                // line keeps a similar apparent width far away. For example, at 1000 blocks the
                // wide glow is 70 blocks and the core is 7.
                AnomalySky.soft(mesh, eye, a, b, up.scale(Math.max(26, distance * 0.07)), up.scale(Math.max(26, distance * 0.07)), 0xff7030, 0.12f * front, 0.12f * front * head);
                AnomalySky.soft(mesh, eye, a, b, up.scale(Math.max(9, distance * 0.025)), up.scale(Math.max(9, distance * 0.025)), known ? 0xffd890 : 0xff9a50, 0.35f * front, 0.35f * front * head);
            }
            AnomalySky.soft(mesh, eye, a, b, up.scale(Math.max(3.2, distance * 0.007)), up.scale(Math.max(3.2, distance * 0.007)), 0xfff4dc, 0.85f * front, 0.85f * front);
        }

        // Markers at ±640 give the thread's two ends, each drawn as a wide halo and a brighter
        // small one.
        for (double end : new double[]{-640, 640}) {
            Vec3 terminal = origin.add(end, 0, 0);
            double d = terminal.distanceTo(eye);
            Vec3[] marker = SkyMesh.basis(terminal.subtract(eye).normalize());
            halo(mesh, eye, terminal, marker, 0, Math.max(30, d * 0.03),
                    0xa070f0, 0.45f);
            halo(mesh, eye, terminal, marker, 0, Math.max(10, d * 0.01),
                    0xe8d8ff, 0.7f);
        }

        // fray() draws the far end and embers() spawns particles. Neither returns anything that
        // the rest of this method uses.
        fray(mesh, eye, place, t, known, burst);
        embers(level, eye, place, known);

        // Distant beads along the thread.
        for (double[] bead : FirstThread.beads(place)) {
            Vec3 at = new Vec3(bead[0], bead[1], bead[2]);
            double d = at.distanceTo(eye);
            // Beads within 160 blocks are left out here. Beyond that their size grows with
            // distance.
            if (d > 160) spark(mesh, eye, at, SkyMesh.basis(at.subtract(eye).normalize()),
                    Math.max(bead[3] * 1.5, d * 0.008), 0x9ad8f0, 0.55f);
        }

        // A standing wave along the line after a tone.
        float noted = WeaveFarClient.since("tone");
        if (noted >= 0 && noted < 4) {
            // The tone's value, cast to int and at least 1, sets how many half-waves fit between
            // the two ends. Degrees 2 and 3 get their own colours.
            int degree = Math.max(1, (int) WeaveFarClient.value("tone", 0));
            float hush = Mth.clamp(1 - noted / 4, 0, 1);
            // The amplitude swings through two full cycles per unit of time and shrinks linearly
            // to 0 by 4. Since sin(π·degree·frac) is 0 at frac 0 and 1, the ends at ±640 stay
            // fixed.
            double wave = 26.0 * Math.cos(noted * Math.PI * 2 * 2) * hush;
            int res = 64;
            Vec3 last = null;
            // The wave is drawn as 64 pieces, each given a 1.4-block width that faces the eye.
            for (int i = 0; i <= res; i++) {
                double frac = i / (double) res;
                Vec3 px = origin.add(-640 + 1280 * frac, wave * Math.sin(Math.PI * degree * frac), 0);
                if (last != null) {
                    Vec3 normal = px.subtract(last).cross(px.subtract(eye));
                    if (normal.lengthSqr() > 1e-9) {
                        Vec3 biased = normal.normalize().scale(1.4);
                        AnomalySky.soft(mesh, eye, last, px, biased, biased,
                                degree == 2 ? 0xfff0a0 : degree == 3 ? 0xa0e8ff : 0xf0a0ff, 0.8f * hush, 0.8f * hush);
                    }
                }
                last = px;
            }
        }

        // A ring spreading out from where the wave was struck.
        float bored = WeaveFarClient.since("wave");
        if (bored >= 0 && bored < 20) {
            // The wave value maps 0..1 onto the thread from -640 to 640. For example, 0.25 gives
            // -320.
            double along = WeaveFarClient.value("wave", 0) * 2.0 * 640 - 640;
            Vec3 ring = center.add(along, 0.5, 0.5);
            // The ring lies in the y-z plane around the thread. It grows 80 blocks per unit of
            // time and fades to nothing by 20.
            double radius = bored * 80.0;
            float fade = Mth.clamp(1 - bored / 20, 0, 1);
            int n = 36;
            for (int i = 0; i < n; i++) {
                double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n;
                Vec3 p0 = ring.add(0, Math.cos(a0) * radius, Math.sin(a0) * radius);
                Vec3 p1 = ring.add(0, Math.cos(a1) * radius, Math.sin(a1) * radius);
                Vec3 nrm = p1.subtract(p0).cross(p0.subtract(eye));
                if (nrm.lengthSqr() <= 1e-9) continue;
                Vec3 biased = nrm.normalize().scale(6);
                AnomalySky.soft(mesh, eye, p0, p1, biased, biased, 0xff8060, 0.5f * fade, 0.5f * fade);
            }
        }

        // Echoes show outside the chord and fade out while it sounds.
        float passed = Mth.clamp(chorus >= 0 && chorus < 8
                ? Math.min(chorus / 2, (8 - chorus) / 1f) : 0, 0, 1);
        float fade = 1 - passed;
        // Beads first, up to the quality's cap; ships may add a few more.
        int cap = Quality.high() ? 24 : Quality.low() ? 8 : 16, echoes = 0;
        // ghost() reports whether it drew anything, so only drawn echoes count toward the cap.
        for (double[] bead : FirstThread.beads(place)) {
            if (echoes >= cap) break;
            echoes += ghost(mesh, eye, origin, new Vec3(bead[0], bead[1], bead[2]),
                    bead[3] * 1.6, 0x9ad8f0, fade) ? 1 : 0;
        }
        for (double end : new double[]{-640, 640})
            ghost(mesh, eye, origin, origin.add(end, 0, 0).add(0, 0, 0.001), 18, 0xb080ff, fade);
        Vec3 stump = FirstThread.frayed(place);
        ghost(mesh, eye, origin, stump.add(0, 0, 0.001), 34, known ? 0xffd8a0 : 0xff6040, fade);
        for (Entity entity : level.entitiesForRendering()) {
            // The ship the local player is riding is left out, and ship echoes may add up to six
            // past the bead cap.
            if (entity instanceof ShipEntity ship && ship != Minecraft.getInstance().player.getVehicle()
                    && echoes < cap + 6) {
                echoes += ghost(mesh, eye, origin, ship.position(), Math.max(4, ship.getBbWidth() * 1.5),
                        0xe0e8ff, fade) ? 1 : 0;
            }
        }

        // While the chord sounds, a huge faint ring far beyond the thread's near end.
        if (awake > 0f) {
            // The ring's axes are y and z, so it faces along the thread, centred 9000 blocks past
            // the near end and 600 up.
            Vec3 moon = center.add(-9000, 600, 0);
            Vec3[] assumed = {new Vec3(0, 1, 0), new Vec3(0, 0, 1)};
            // One halo fades outward from 3300 and one inward, which makes a bright circle at
            // radius 3300. A wide, dim band surrounds it out to 4600.
            halo(mesh, eye, moon, assumed, 3300, 3650, 0x8090b0, 0.4f * awake);
            halo(mesh, eye, moon, assumed, 3300, 2950, 0x8090b0, 0.4f * awake);
            // And a wider, dimmer ring around it.
            halo(mesh, eye, moon, assumed, 3650, 4600, 0x404860, 0.14f * awake);
        }
    }

    /**
     * The frayed end of the thread: fibres fanning out from its mouth, sparks
     * at their tips, a bright knot at the mouth, and a glow between the mouth
     * and the frayed end.
     */
    private static void fray(
            SkyMesh mesh, Vec3 eye, FarPlace place, double t, boolean known, float burst) {
        // The mouth is the thread's far end at x 1240.
        Vec3 mouth = place.center().add(1240, 0.5, 0.5);
        Vec3 anchor = FirstThread.frayed(place);
        double range = anchor.distanceTo(eye);
        Vec3 norm = anchor.subtract(eye);
        // Nothing is drawn when the frayed end is out of view, with a margin of at least 80 blocks
        // or 12% of its distance.
        if (!WeavePlaceSky.inView(norm.x, norm.y, norm.z, Math.max(80, range * 0.12)))
            return;
        boolean rich = Quality.glow();
        float pulse = (float) (0.7 + 0.3 * Math.sin(t * 2.3));
        boolean far = range > 600;
        // Pieces per fibre: 3 or 4 past 600 blocks; up close, 14, 10 or 7 by quality.
        int strands = far ? (Quality.low() ? 3 : 4) : Quality.high() ? 14 : Quality.low() ? 7 : 10;
        // Moving sparks off the fibre tips, only up close and when not quiet.
        int packets = !known && Quality.skyMotion() && !far
                ? (Quality.high() ? 2 : 1) : 0;
        int ember = known ? 0xfff6e0 : 0xfff0d0;
        int glow = known ? 0xffd8a0 : 0xff9040;
        int core = known ? 0xe0a060 : 0xff3818;
        // The loop always walks 14 fibres, and embers() picks from the same 14 indices.
        for (int i = 0; i < 14; i++) {
            double spread = FirstThread.fibreEnd(i);
            Vec3 prev = mouth, point = mouth;
            float prevLit = 1;
            double prevBore = 0;
            for (int s = 1; s <= strands; s++) {
                // Each fibre runs from the mouth out to its own end fraction from
                // FirstThread.fibreEnd, in equal steps.
                double fraction = spread * s / strands;
                Vec3 next = FirstThread.fibre(place, i, fraction);
                // lit goes from just under 1 at the first piece to 0 at the tip. It sets both
                // width and colour.
                float lit = 1 - s / (float) strands;
                Vec3 deep = point.add(next).scale(0.5);
                double depth = deep.distanceTo(eye);
                Vec3 across = next.subtract(point).cross(deep.subtract(eye));
                // Outside quiet mode, a brightness wave runs along each fibre, with its phase
                // moving along fraction and over time.
                float current = known ? 1f
                        : (float) (0.8 + 0.2 * Math.sin(t * 2.6 - fraction * 14 + i * 1.7));
                float shine = current + burst;
                // The width is 1.6 blocks near the mouth, 0.85 at the tip, and never under 0.18%
                // of the distance.
                double bore = Math.max(0.85 + 0.75 * lit, depth * 0.0018);
                // prevBore starts at 0, so copying the current values keeps the first piece from
                // tapering to a point at the mouth.
                if (s == 1) {
                    // The first piece starts with its own width and brightness.
                    prevBore = bore;
                    prevLit = shine;
                }
                // Pieces seen end-on or within 6 blocks of the eye are skipped. The values still
                // advance below, so later pieces keep their continuity.
                if (across.lengthSqr() > 1e-9 && depth > 6) {
                    Vec3 up = across.normalize();
                    // lit above 0.5 blends two outer colours and below it blends toward the core.
                    // For example, lit 0.75 gives an even mix of glow and ember.
                    int hot = lit > 0.5f ? Rgb.mix(glow, ember, (lit - 0.5f) * 2)
                            : Rgb.mix(core, glow, lit * 2);
                    if (rich) {
                        // The wide underglow starts at alpha 0 on the first piece, so it grows out
                        // of the mouth instead of showing a hard edge.
                        AnomalySky.soft(mesh, eye, point, next, up.scale(prevBore * 3.6), up.scale(bore * 3.6), core,
                                s == 1 ? 0 : 0.26f * prevLit, 0.26f * shine);
                    }
                    AnomalySky.soft(
                            mesh,
                            eye,
                            point,
                            next,
                            up.scale(prevBore),
                            up.scale(bore),
                            hot,
                            0.92f * prevLit,
                            0.92f * shine);
                }
                // prev keeps the second-to-last point, which gives the tip's direction for the
                // packets.
                prev = point;
                point = next;
                prevBore = bore;
                prevLit = shine;
            }
            double tipRange = point.distanceTo(eye);
            // Tips within 6 blocks are skipped, and at range only the even fibres get a tip spark,
            // which is 7 of the 14.
            if (tipRange <= 6 || (far && (i & 1) != 0)) continue;
            Vec3[] basis = SkyMesh.basis(point.subtract(eye).normalize());
            float hot = known ? 0.6f : (float) (0.6 + 0.4 * Math.sin(t * 3.1 + i * 2.3));
            spark(
                    mesh,
                    eye,
                    point,
                    basis,
                    Math.max(1.5, tipRange * (far ? 0.0045 : 0.008)),
                    known ? 0xffe8c0 : 0xffc080,
                    0.9f * hot);
            Vec3 along = point.subtract(prev).normalize();
            for (int packet = 0; packet < packets; packet++) {
                // Each packet's position loops from 0 toward 1 at its own speed, offset by a fibre
                // hash. It moves 2 to 18 blocks out past the tip, bobs up and down, and fades as
                // (1-r)² on the way.
                double packetRipple = (t * (0.22 + packet * 0.06) + Hashing.cell(i, 6 + packet, 9)) % 1;
                Vec3 at = point.add(along.scale(2 + packetRipple * 16))
                        .add(0, Math.sin(packetRipple * 5 + i) * 1.4, 0);
                spark(mesh, eye, at, basis, Math.max(0.5, tipRange * 0.003),
                        0xffb070, (float) ((1 - packetRipple) * (1 - packetRipple) * 0.85));
            }
        }
        // The bright knot at the mouth, with rays when glowing.
        Vec3 centre = mouth.subtract(eye);
        double centreRange = centre.length();
        Vec3[] burn = SkyMesh.basis(centre.normalize());
        // The knot is at least 7 blocks wide, or 0.9% of its distance.
        double blot = Math.max(7, centreRange * 0.009);
        if (rich) halo(mesh, eye, mouth, burn, 0, blot * 2.4, known ? 0xffd8a0 : 0xff8040,
                0.32f + 0.3f * burst);
        halo(mesh, eye, mouth, burn, 0, blot, 0xfff8ec, 0.75f);
        if (rich && centreRange > 120) {
            Vec3 along = centre.normalize();
            // side is horizontal and at right angles to the view. When looking straight up or down
            // the cross product is zero, so the basis axis is used instead. fin is the third axis.
            Vec3 side = along.cross(new Vec3(0, 1, 0));
            side = side.lengthSqr() < 1e-6 ? burn[0] : side.normalize();
            Vec3 fin = side.cross(along).normalize();
            float pulse2 = known ? 0.8f : (float) (0.85 + 0.15 * Math.sin(t * 1.7));
            // Ray length grows with distance and ramps in from 0 at 120 blocks to full at 320.
            double reach = centreRange * (Quality.high() ? 0.11 : 0.075) * pulse2
                    * Mth.clamp((centreRange - 120) / 200, 0, 1);
            double bore = centreRange * 0.0026;
            int ray = known ? 0xffe8c0 : 0xffe0b0;
            for (Vec3 b : new Vec3[]{side, side.scale(-1), fin.scale(0.6), fin.scale(-0.6)}) {
                // The two side rays take fin as their width, and the two shorter fin rays take
                // side, so each ray is widened across its own length.
                Vec3 width = b != side && !(b.dot(side) < -0.5) ? side : fin;
                if (Quality.high()) AnomalySky.soft(mesh, eye, mouth, mouth.add(b.scale(reach * 0.8)),
                        width.scale(bore * 3.5), width.scale(bore), 0xff9a50, 0.3f * pulse2, 0);
                AnomalySky.soft(mesh, eye, mouth, mouth.add(b.scale(reach)),
                        width.scale(bore), width.scale(bore * 0.3), ray, pulse2, 0);
            }
        }
        // A glow between the mouth and the frayed end, growing with distance.
        float lit = Mth.clamp((float) ((range - 240) / 460), 0, 1);
        if (lit > 0f) {
            Vec3 middle = mouth.add(anchor).scale(0.5);
            Vec3[] b = SkyMesh.basis(middle.subtract(eye).normalize());
            halo(mesh, eye, middle, b, 0, Math.max(14, range * 0.014),
                    known ? 0xffe0b0 : 0xff8a40, (known ? 0.3f : 0.45f) * pulse * lit);
            if (rich) {
                halo(mesh, eye, middle, b, 0, Math.max(40, range * 0.036),
                        known ? 0xffd8a0 : 0xff4020, (known ? 0.12f : 0.2f) * pulse * lit);
            }
        }
    }

    /** The game tick embers were last spawned on. */
    private static long embersAt = -1;

    /**
     * Game time is used, not frame time, so the same spawn rate holds at any frame rate. The
     * fields embersAt and now keep it to one batch per tick.
     */
    private static void embers(ClientLevel level, Vec3 eye, FarPlace place, boolean known) {
        long now = level.getGameTime();
        if (now == embersAt) return; // once per tick, not once per rendered frame
        embersAt = now;
        // No embers in quiet mode or when the eye is more than 160 blocks from the frayed end.
        if (known || FirstThread.frayed(place).distanceTo(eye) > 160) return;
        RandomSource rng = level.getRandom();
        int per = Quality.particles(4);
        for (int i = 0; i < per; i++) {
            int fibre = rng.nextInt(14);
            // This t is a random fraction of the way along the chosen fibre, not the sky time.
            // Below 0.35 gives one colour, up to 0.7 a second, and a third beyond.
            double t = 0.1 + rng.nextDouble() * 0.9;
            Vec3 at = FirstThread.fibre(place, fibre, t * FirstThread.fibreEnd(fibre));
            int colour = t < 0.35 ? 0xffd890 : t < 0.7 ? 0xffa040 : 0xff5a24;
            // Each ember is jittered by up to 0.7 blocks sideways, lifted 0.9, and given a slow
            // upward drift of 0.02 to 0.05 per tick.
            level.addParticle(new BossParticle(BossParticle.Kind.EMBER, colour, 5.5f),
                    at.x + (rng.nextDouble() - 0.5) * 1.4, at.y + 0.9,
                    at.z + (rng.nextDouble() - 0.5) * 1.4,
                    (rng.nextDouble() - 0.5) * 0.04, 0.02 + rng.nextDouble() * 0.03,
                    (rng.nextDouble() - 0.5) * 0.04);
        }
    }

    /** An echo of a point, turned about the thread toward the eye; false when nothing is drawn. */
    private static boolean ghost(SkyMesh mesh, Vec3 eye, Vec3 origin, Vec3 point,
                             double diameter, int tint, float alpha) {
        // Points outside x -1750 to 1380 from the origin, or with alpha at most 0.02, draw
        // nothing.
        if (point.x - origin.x < -1750 || point.x - origin.x > 1380 || alpha <= 0.02f) return false;
        // The angle around the thread between the point and the side opposite the eye.
        double towardLine = Math.atan2(eye.z - origin.z, eye.y - origin.y);
        double side = Math.atan2(point.z - origin.z, point.y - origin.y) - towardLine - Math.PI;
        // The angle is wrapped into (-180°,180°] and turned back to radians. Only points within
        // 0.5 rad of the far side are echoed.
        double turn = Mth.wrapDegrees(Math.toDegrees(side)) * Mth.DEG_TO_RAD;
        if (Math.abs(turn) > 0.5) return false;
        // Turning by -2·turn mirrors the point across the line opposite the eye, and a small push
        // of 0.14·alpha moves it further. For example, turn 0.2 at alpha 1 gives -0.54 rad.
        double angle = (-2 * turn) - Math.signum(turn == 0 ? 1 : turn) * 0.14 * alpha;
        double cosine = Math.cos(angle), sine = Math.sin(angle);
        // A rotation in the y-z plane about the origin's axis. x is left unchanged.
        double y = origin.y + (point.y - origin.y) * cosine - (point.z - origin.z) * sine;
        double z = origin.z + (point.y - origin.y) * sine + (point.z - origin.z) * cosine;
        Vec3 at = new Vec3(point.x, y, z);
        Vec3[] b = SkyMesh.basis(at.subtract(eye).normalize());
        // The echo dims to nothing as |turn| nears 0.5. It is at least the given diameter wide, or
        // 1.2% of its distance.
        float dim = (float) (0.4 * alpha * (1 - Math.abs(turn) / 0.5));
        double core = Math.max(diameter, at.distanceTo(eye) * 0.012);
        halo(mesh, eye, at, b, 0, core, tint, dim);
        halo(mesh, eye, at, b, core * 0.9, core * 1.15, 0xffffff, dim * 0.5f);
        return true;
    }

    /** The per-place tint of the painted backdrop. */
    static int paint(FarPlace place, Vec3 eye, int color, double t) {
        // The eye here is used as a view direction. Other places keep the colour unchanged.
        if (place == WeavePlaces.SHEER) return glass(eye, color);
        if (place == WeavePlaces.SAMPLER) return squares(eye, color, t);
        if (place == WeavePlaces.FIRST_THREAD) return pairs(eye, color);
        return color;
    }

    // Pane centres spread evenly over the sphere; the nearest one tints each
    // direction, and the seams lie where two are nearly as near.
    private static final Vec3[] PANES = panes(72);
    /**
     * Twelve tones, given to the panes in turn by index mod 12.
     */
    private static final int[] PANE_TONES = {
            0x2a78dc, 0xc8582a, 0xf0dca0, 0xd8b890, 0xb0a8ff, 0xf6c050,
            0xf088d8, 0x90e878, 0xff9040, 0x40e0b0, 0xc070ff, 0xe8e0a0
    };

    private static Vec3[] panes(int n) {
        Vec3[] out = new Vec3[n];
        double golden = Math.PI * (3 - Math.sqrt(5));
        for (int i = 0; i < n; i++) {
            double up = 1 - 2 * (i + 0.5) / n;
            double around = Math.sqrt(1 - up * up);
            double lon = golden * i;
            out[i] = new Vec3(Math.cos(lon) * around, up, Math.sin(lon) * around);
        }
        return out;
    }

    /** Stained-glass panes over the Sheer's sky, stronger toward the bottom. */
    private static int glass(Vec3 eye, int color) {
        double best = -2, second = -2;
        int nearest = 0;
        // A single pass keeps the largest and second-largest dot products. The start value of -2
        // is below any dot of two unit vectors.
        for (int i = 0; i < PANES.length; i++) {
            double dot = eye.dot(PANES[i]);
            if (dot > best) {
                second = best;
                best = dot;
                nearest = i;
            } else if (dot > second) second = dot;
        }
        // The tint strength goes from 0.05 to 0.25 as the direction moves from y 0.2 down to -0.8.
        double surface = StellarNebula.smooth(0.2, -0.8, eye.y);
        // A small gap between the two nearest pane centres means the direction is near a boundary.
        // Under 0.006 it becomes a dark seam, and under 0.012 a faint light edge.
        double seam = best - second;
        int tinted = StellarNebula.add(color, StellarNebula.scale(PANE_TONES[nearest % PANE_TONES.length],
                (float) (0.05 + 0.2 * surface)));
        if (seam < 0.006) return Rgb.mix(tinted, 0x050308, 0.85f); // dark seams
        if (seam < 0.012) tinted = StellarNebula.add(tinted, StellarNebula.scale(0x8890b8, 0.08f));
        return tinted;
    }

    // A patchwork of woven patterns over the Sampler's sky, with seams
    // between the patches.
    private static int squares(Vec3 eye, int color, double t) {
        // Longitude and latitude are both mapped into [0,1]. That gives 24 by 12 patches, each
        // split into 8 by 8 cells.
        double lon = Math.atan2(eye.z, eye.x) / (Math.PI * 2) + 0.5;
        double lat = Math.asin(Mth.clamp(eye.y, -1, 1)) / Math.PI + 0.5;
        int nx = (int) Math.floor(lon * 24), ny = (int) Math.floor(lat * 12);
        // Each patch picks one of four kinds from a hash of its grid cell, so the patchwork stays
        // fixed across frames.
        int kind = (int) Math.floor(Hashing.cell(nx, ny, 3) * 4);
        // Four kinds of patch, each with its own pattern of cells.
        double u = lon * 24 * 8, v = lat * 12 * 8;
        int iu = (int) Math.floor(u), iv = (int) Math.floor(v);
        boolean body = switch (kind) {
            case 1 -> Math.floorMod(iu + iv, 4) < 2;          // diagonal bands
            case 2 -> Math.floorMod(iu * 2 + iv, 5) == 0;     // sparse diagonals
            case 3 -> Math.floorMod(iu / 2 + iv / 2, 2) == 0; // two-cell checks
            default -> Math.floorMod(iu + iv, 2) == 0;        // checkerboard
        };
        int painted = StellarNebula.add(color, StellarNebula.scale(0x6a5490, body ? 0.42f : 0.1f));
        if (kind == 2) painted = StellarNebula.add(painted, StellarNebula.scale(0xc8c4f0, (float) (0.2 + 0.12 * t)));
        // Seams between patches.
        double gridU = Math.abs(lon * 24 - Math.round(lon * 24)), gridV = Math.abs(lat * 12 - Math.round(lat * 12));
        if (gridU < 0.03 || gridV < 0.03) painted = Rgb.mix(painted, 0xa04060, 0.55f);
        return painted;
    }

    /** Sparse stars over the First Thread, each with a fainter twin beside it. */
    private static int pairs(Vec3 eye, int color) {
        int sky = StellarNebula.add(color, StellarNebula.scale(0xffe0c0, star(eye)));
        // The same field turned slightly about the x axis, at lower strength.
        double a = 0.05;
        Vec3 beside = new Vec3(eye.x, eye.y * Math.cos(a) - eye.z * Math.sin(a), eye.y * Math.sin(a) + eye.z * Math.cos(a));
        return StellarNebula.add(sky, StellarNebula.scale(0xffe0c0, star(beside) * 0.6f));
    }

    /** One faint point in some cells of an equirectangular grid, fewer toward the poles. */
    private static float star(Vec3 eye) {
        double lon = Math.atan2(eye.z, eye.x) / (Math.PI * 2) + 0.5;
        double lat = Math.asin(Mth.clamp(eye.y, -1, 1)) / Math.PI + 0.5;
        // An equirectangular grid of 160 by 80 cells over the sphere.
        double cols = 160, rows = 80;
        int u = (int) Math.floor(lon * cols), v = (int) Math.floor(lat * rows);
        // A cell holds a star only when its hash reaches 1 - 0.075·cos(latitude). That is about
        // 7.5% of cells at the equator, falling to none at the poles.
        if (Hashing.cell(u, v, 11) < 1 - 0.075 * Math.cos((lat - 0.5) * Math.PI)) return 0;
        // The star is placed between 0.2 and 0.8 across its cell. du is scaled by cos(latitude) to
        // undo the grid's widening toward the poles.
        double su = (u + 0.2 + Hashing.cell(u, v, 12) * 0.6) / cols;
        double sv = (v + 0.2 + Hashing.cell(u, v, 13) * 0.6) / rows;
        double du = (lon - su) * cols * Math.cos((lat - 0.5) * Math.PI);
        double dv = (lat - sv) * rows;
        double core = Math.hypot(du, dv);
        // Brightness falls to 0 by 0.22 cells from the star, scaled by 0.35 plus 0.65 times a
        // squared hash.
        return (float) (StellarNebula.smooth(0.22, 0, core)
                * (0.35 + 0.65 * Hashing.cell(u, v, 14) * Hashing.cell(u, v, 14)));
    }

    /**
     * Each corner becomes its unit direction from the eye. The quad is therefore placed on the sky
     * shell whatever its world distance, and the four colours stay paired with corners a to d in
     * order.
     */
    private static void quad(SkyMesh mesh, Vec3 eye, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int ca, int cb, int cc, int cd) {
        Vec3 na = a.subtract(eye).normalize();
        Vec3 nb = b.subtract(eye).normalize();
        Vec3 nc = c.subtract(eye).normalize();
        Vec3 nd = d.subtract(eye).normalize();
        mesh.vertex(na.x, na.y, na.z, ca);
        mesh.vertex(nb.x, nb.y, nb.z, cb);
        mesh.vertex(nc.x, nc.y, nc.z, cc);
        mesh.vertex(nd.x, nd.y, nd.z, cd);
        mesh.quads++;
    }

    /** Status line: how many disks are visible. */
    public static String state() {
        // Counts the windows the client's progress makes visible, with the same test sheer() uses,
        // and reports them as "disks=N".
        Progress progress = ClientProgress.get();
        int lit = 0;
        for (Sheer.Window w : Sheer.WINDOWS) {
            lit += Sheer.visible(progress, w) ? 1 : 0;
        }
        return "disks=" + lit;
    }
}
