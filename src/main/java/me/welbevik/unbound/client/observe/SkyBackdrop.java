package me.welbevik.unbound.client.observe;

import java.util.ArrayList;
import java.util.List;

import me.welbevik.unbound.client.gui.Ui;
import me.welbevik.unbound.sky.Rift;
import me.welbevik.unbound.sky.SkyBody;
import me.welbevik.unbound.sky.SkyFrame;
import me.welbevik.unbound.sky.SkyMap;
import me.welbevik.unbound.sky.TelescopeTier;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.joml.Vector3f;

/**
 * The seeded backdrop of one telescope sky: a starfield (plus a star band
 * on the starry sky), soft nebula glows, the cracked magma floor of the
 * magma sky, and the faint stars baked around black holes for lensing.
 */
public final class SkyBackdrop {
    public record Glow(Vector3f direction, float degrees, int sprite, int color, float strength) {}

    /** A black hole's lens: its direction, its ring radius in degrees, and
     * whether a shadow hides the inner image. */
    public record Lens(Vector3f direction, float ring, boolean dark) {
        public Lens(final Vector3f direction, final float ring) { this(direction, ring, true); }

        /** The angular radius inside which inner images are hidden. */
        public float shadow() { return this.dark ? this.ring * 0.42F : 0.0F; }

        /** The lens a body casts at the given time. */
        public static Lens of(final SkyBody body, final float time) {
            // The ring radius is 1.4 times the body's apparent size.
            return new Lens(body.directionAt(time), body.degrees() * 1.4F);
        }
    }

    /**
     * Rank lower means brighter. Phase and speed drive the twinkle in radians.
     */
    private record Star(Vector3f direction, float rank, int color, float phase, float speed) {}

    private static final int STARS = 12000;
    private static final int BAND_STARS = 6000;
    /** Star count of the void sky. */
    private static final int VOID_STARS = 5000;
    private static final int MAGMA_EMBERS = 3600;
    private static final int LENS_STARS = 260;
    private static final float FAINTEST = 3.0F;

    /** Star colors of the starry sky; repeated entries weight the draw. */
    private static final int[] TINTS = {
        0xFFFFFFFF, 0xFFFFFFFF, 0xFFCFE0FF, 0xFFBCD2FF, 0xFFFFE9C4, 0xFFFFD0B0, 0xFFE0D0FF,
    };

    /** Star colors of the void sky. */
    private static final int[] VOID_TINTS = {
        0xFFFFFFFF, 0xFFE8FFF4, 0xFFC8FFE8, 0xFF8CE8D0, 0xFF8CE8D0, 0xFFC8A8FF, 0xFFA8F0E0,
    };

    /** Ember colors of the magma sky. */
    private static final int[] MAGMA_TINTS = {
        0xFFFFF4D0, 0xFFFFE0A0, 0xFFFFB850, 0xFFFF9030, 0xFFFF9030, 0xFFFF6020, 0xFFE84818,
    };

    private static final int LAYER = 96;
    /** Longitude of the main band's node, in degrees. */
    private static final float BAND_NODE = 20.0F;
    private static final float BAND_TILT = 65.0F;
    private static final float VOID_NODE = 110.0F;
    private static final float VOID_TILT = 48.0F;
    private static final float MAGMA_NODE = 60.0F;
    private static final float MAGMA_TILT = 52.0F;

    /**
     * Fixed seeds rebuild each sky identically on every run.
     */
    private static final SkyBackdrop STARRY = new SkyBackdrop(TelescopeTier.Sky.STARS, 20260929L);
    private static final SkyBackdrop VOID = new SkyBackdrop(TelescopeTier.Sky.VOID, 20260930L);
    private static final SkyBackdrop MAGMA = new SkyBackdrop(TelescopeTier.Sky.MAGMA, 20261001L);

    public static SkyBackdrop get(final TelescopeTier.Sky sky) {
        return switch (sky) {
            case STARS -> STARRY;
            case VOID -> VOID;
            case MAGMA -> MAGMA;
        };
    }

    private final TelescopeTier.Sky sky;
    private final Star[] stars;
    private final Glow[] glows;
    private final List<Star[]> lensStars = new ArrayList<>();
    /**
     * Scratch output of projections, shared by every draw call, so drawing is not reentrant.
     */
    private final float[] point = new float[2];
    private int drawn;

    private SkyBackdrop(final TelescopeTier.Sky sky, final long seed) {
        this.sky = sky;
        final RandomSource random = RandomSource.create(seed);
        final boolean seek = sky == TelescopeTier.Sky.STARS;
        final boolean magma = sky == TelescopeTier.Sky.MAGMA;
        final int[] tints = seek ? TINTS : magma ? MAGMA_TINTS : VOID_TINTS;
        // the scattered stars, followed by the band stars on the starry sky
        final int count = seek ? STARS : magma ? MAGMA_EMBERS : VOID_STARS;
        this.stars = new Star[count + (seek ? BAND_STARS : 0)];
        for (int index = 0; index < count; index++) {
            final float up;
            if (magma) { // the whole sphere
                // Uniform height with a uniform heading spreads points evenly by area. The other
                // skies start 0.2 below the horizon.
                up = -1.0F + random.nextFloat() * 2.0F;
            } else {
                up = -0.2F + random.nextFloat() * 1.2F;
            }
            final float heading = random.nextFloat() * (float) (Math.PI * 2.0);
            // The max() keeps rounding from taking the root of a tiny negative.
            final float ring = Mth.sqrt(Math.max(0.0F, 1.0F - up * up));
            this.stars[index] = star(random, tints,
                new Vector3f(Mth.cos(heading) * ring, up, Mth.sin(heading) * ring),
                random.nextFloat() * FAINTEST);
        }
        // This runs only on the starry sky. Band stars lie within a Gaussian of 9° around the band
        // and are never brighter than rank 0.3.
        for (int index = count; index < this.stars.length; index++) {
            final float longitude = random.nextFloat() * 360.0F;
            final float latitude = (float) random.nextGaussian() * 9.0F;
            this.stars[index] = star(random, tints, band(longitude, latitude),
                0.3F + random.nextFloat() * 2.7F);
        }

        // glows along the band, then scattered nebulae; the magma sky adds
        // clouds below the horizon and bright glows above it
        final List<Glow> glows = new ArrayList<>();
        if (seek) {
            final int[] palette = {0xFF5870C8, 0xFF8058C0, 0xFF4C8CC0, 0xFF9C60B0};
            // This gives 29 glows. core is 1 at 62° and zero beyond 30° away, and raises the
            // chance of the warm color, the size and the strength.
            for (float longitude = -10.0F; longitude <= 190.0F; longitude += 7.0F) {
                final float core = Math.max(0.0F, 1.0F - Math.abs(longitude - 62.0F) / 30.0F);
                final int color = random.nextFloat() < core * 0.7F
                    ? 0xFFC89068 : palette[random.nextInt(palette.length)];
                glows.add(new Glow(band(longitude + (random.nextFloat() - 0.5F) * 4.0F,
                    (random.nextFloat() - 0.5F) * 14.0F),
                    32.0F + random.nextFloat() * 18.0F + core * 8.0F,
                    random.nextInt(3), color, 0.5F + core * 0.25F + random.nextFloat() * 0.15F));
            }
            for (int nebula = 0; nebula < 14; nebula++) {
                glows.add(new Glow(SkyFrame.direction(random.nextFloat() * 360.0F,
                    12.0F + random.nextFloat() * 60.0F),
                    28.0F + random.nextFloat() * 22.0F, random.nextInt(3),
                    palette[random.nextInt(palette.length)], 0.22F + random.nextFloat() * 0.14F));
            }
        } else if (magma) {
            final int[] palette = {0xFFFF6A1A, 0xFFE03808, 0xFFFFA428, 0xFFC0240A, 0xFFFF8420};
            // This gives 25 glows on the band's 180°–360° half, brightest at 270°, where the sine
            // is 1.
            for (float longitude = 184.0F; longitude <= 356.0F; longitude += 7.0F) {
                final float core = Mth.sin((longitude - 180.0F) * Mth.DEG_TO_RAD);
                glows.add(new Glow(band(longitude + (random.nextFloat() - 0.5F) * 5.0F,
                    (random.nextFloat() - 0.5F) * 16.0F),
                    30.0F + random.nextFloat() * 20.0F, random.nextInt(3),
                    palette[random.nextInt(palette.length)],
                    0.34F + core * 0.2F + random.nextFloat() * 0.14F));
            }
            // clouds below the horizon
            for (int cloud = 0; cloud < 22; cloud++) {
                glows.add(new Glow(
                    SkyFrame.direction(random.nextFloat() * 360.0F, -8.0F - random.nextFloat() * 74.0F),
                    26.0F + random.nextFloat() * 26.0F, random.nextInt(3),
                    palette[random.nextInt(palette.length)], 0.2F + random.nextFloat() * 0.18F));
            }
            // bright glows higher up
            for (int glow = 0; glow < 10; glow++) {
                glows.add(new Glow(
                    SkyFrame.direction(random.nextFloat() * 360.0F, 18.0F + random.nextFloat() * 60.0F),
                    40.0F + random.nextFloat() * 26.0F, random.nextInt(3),
                    random.nextBoolean() ? 0xFFFFC040 : 0xFFFF8020,
                    0.26F + random.nextFloat() * 0.16F));
            }
        } else {
            final int[] palette = {0xFF1E7A60, 0xFF2C9478, 0xFF4C3C90, 0xFF246C78, 0xFF3C8C84};
            // This gives 23 glows every 9°.
            for (float longitude = -10.0F; longitude <= 190.0F; longitude += 9.0F) {
                glows.add(new Glow(band(longitude + (random.nextFloat() - 0.5F) * 6.0F,
                    (random.nextFloat() - 0.5F) * 20.0F),
                    36.0F + random.nextFloat() * 22.0F, random.nextInt(3),
                    palette[random.nextInt(palette.length)], 0.36F + random.nextFloat() * 0.16F));
            }
            for (int nebula = 0; nebula < 12; nebula++) {
                glows.add(new Glow(SkyFrame.direction(random.nextFloat() * 360.0F,
                    10.0F + random.nextFloat() * 65.0F),
                    30.0F + random.nextFloat() * 26.0F, random.nextInt(3),
                    palette[random.nextInt(palette.length)], 0.18F + random.nextFloat() * 0.14F));
            }
        }
        this.glows = glows.toArray(Glow[]::new);

        // the magma floor, built from the same random sequence
        if (magma) {
            // The floor draws from the same random sequence right after the glows, and the lens
            // stars draw after it. Any change to how many values an earlier step consumes reshapes
            // every later part of this sky.
            this.crackle(random);
        }

        // faint stars baked around each black hole, shown only through its lens
        for (final SkyBody body : SkyMap.BODIES) {
            // Every body gets an entry, even an empty one, so lensStars stays index-aligned with
            // SkyMap.BODIES. Only black holes on the starry sky get LENS_STARS baked stars.
            final Star[] baked = new Star[seek && body.kind() == SkyBody.Kind.BLACK_HOLE ? LENS_STARS : 0];
            final Vector3f center = body.directionAt(0.0F);
            for (int index = 0; index < baked.length; index++) {
                baked[index] = star(random, tints,
                    Rift.offset(center, random.nextFloat() * (float) (Math.PI * 2.0),
                        Mth.sqrt(random.nextFloat()) * body.degrees() * 6.5F),
                    0.05F + random.nextFloat() * 0.6F);
            }
            this.lensStars.add(baked);
        }
    }

    /** The baked nebula glows of this sky. */
    public Glow[] glows() { return this.glows; }

    /** A point on the sky's band: longitude along the band plane, latitude
     * towards its normal, both in degrees. */
    private Vector3f band(final float longitude, final float latitude) {
        final float node = switch (this.sky) {
            case STARS -> BAND_NODE;
            case MAGMA -> MAGMA_NODE;
            case VOID -> VOID_NODE;
        };
        final float tilt = switch (this.sky) {
            case STARS -> BAND_TILT;
            case MAGMA -> MAGMA_TILT;
            case VOID -> VOID_TILT;
        };
        // The band plane runs through its node on the horizon and a point 90° before it, raised by
        // the tilt. Latitude leans towards the plane's normal.
        final Vector3f ascending = SkyFrame.direction(node, 0.0F);
        final Vector3f across = SkyFrame.direction(node - 90.0F, tilt);
        final float alongRadians = longitude * Mth.DEG_TO_RAD;
        final Vector3f plane = new Vector3f(ascending).mul(Mth.cos(alongRadians))
            .add(new Vector3f(across).mul(Mth.sin(alongRadians)));
        final Vector3f normal = new Vector3f(ascending).cross(across).normalize();
        final float elevation = latitude * Mth.DEG_TO_RAD;
        return plane.mul(Mth.cos(elevation)).add(normal.mul(Mth.sin(elevation))).normalize();
    }

    private static Star star(
        final RandomSource random,
        final int[] tints,
        final Vector3f direction,
        final float rank
    ) {
        return new Star(direction, rank, tints[random.nextInt(tints.length)],
            random.nextFloat() * (float) (Math.PI * 2.0), 0.6F + random.nextFloat() * 2.2F);
    }

    /** A seam of the magma floor between two nodes: its heat, flicker phase
     * and the sideways pull of its two bends. */
    private record Crack(
        int from, int to, float heat,
        float phase, float firstBend, float secondBend
    ) {}

    /** The magma floor: jittered nodes, the seams between them, the seam
     * ends meeting at each node, and the per-frame buffers for drawing. */
    private Vector3f[] nodes = new Vector3f[0];
    private Crack[] cracks = new Crack[0];
    private int[][] ends = new int[0][];
    private static final int JOINT = 12;

    private float[] crackX = new float[0];
    private float[] crackY = new float[0];
    private float[] crackLight = new float[0];

    /**
     * There are six outline corners per seam: 0 at the start, 1–2 at the first bend, 3–4 at the
     * second, and 5 at the end.
     */
    private float[] plusX = new float[0];
    private float[] plusY = new float[0];
    private float[] minusX = new float[0];
    private float[] minusY = new float[0];
    private final float[] jointAngle = new float[JOINT];
    private final float[] jointHalf = new float[JOINT];
    private final int[] jointEntry = new int[JOINT];
    /** Scratch for {@link #node}: the two ends of the current seam. */
    private final Vector3f nodeFrom = new Vector3f();
    private final Vector3f nodeTo = new Vector3f();
    private final float[] pointTo = new float[2];
    private final Vector3f bendSide = new Vector3f();
    private final Vector3f bendAt = new Vector3f();
    private final float[] bendPoint = new float[2];

    /** Builds the magma floor: 460 jittered nodes on a Fibonacci sphere,
     * linked within 24° where no third node lies inside the circle around
     * the link's midpoint, with about a sixth of the links dropped. */
    private void crackle(final RandomSource random) {
        final int count = 460;
        this.nodes = new Vector3f[count];
        final float golden = (float) Math.PI * (3.0F - Mth.sqrt(5.0F));
        for (int index = 0; index < count; index++) {
            // Evenly spaced heights with golden-angle turns spread nodes evenly over the sphere.
            final float y = 1.0F - 2.0F * (index + 0.5F) / count;
            final float ring = Mth.sqrt(1.0F - y * y);
            final Vector3f base = new Vector3f(Mth.cos(golden * index) * ring, y, Mth.sin(golden * index) * ring);
            this.nodes[index] = Rift.offset(base, random.nextFloat() * (float) (Math.PI * 2.0),
                random.nextFloat() * 4.2F);
        }
        final List<Crack> ring = new ArrayList<>();
        // A dot product of at least this value means the nodes are within 24°.
        final float reach = Mth.cos(24.0F * Mth.DEG_TO_RAD);
        final Vector3f middle = new Vector3f();
        for (int index = 0; index < count; index++) {
            for (int other = index + 1; other < count; other++) {
                if (this.nodes[index].dot(this.nodes[other]) < reach) {
                    continue;
                }
                middle.set(this.nodes[index]).add(this.nodes[other]).mul(0.5F);
                // This is the squared half-length of the link, compared with squared distances to
                // the midpoint. A link survives only if no third node lies strictly inside the
                // circle on it as diameter.
                final float radiusSq = this.nodes[index].distanceSquared(this.nodes[other]) / 4.0F;
                boolean corridor = false;
                for (int third = 0; third < count && !corridor; third++) {
                    corridor = third != index && third != other
                        && this.nodes[third].distanceSquared(middle) < radiusSq;
                }
                // Random values are drawn only for links that pass the geometry test, so node
                // jitter also shifts which values later seams receive.
                if (!corridor && random.nextFloat() > 0.16F) {
                    final float power = random.nextFloat();
                    // Heat lies in [0.3, 1.0) and is skewed low. For example, power 0.5 gives
                    // 0.475. About 54% of seams pass the 0.45 core threshold and about 15% pass
                    // 0.8.
                    ring.add(new Crack(index, other, 0.3F + 0.7F * power * power,
                        random.nextFloat() * (float) (Math.PI * 2.0),
                        (random.nextFloat() - 0.5F) * 0.34F, (random.nextFloat() - 0.5F) * 0.34F));
                }
            }
        }
        this.cracks = ring.toArray(Crack[]::new);
        // seam ends per node: 2·seam is the seam's start, 2·seam+1 its end
        final List<List<Integer>> joints = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            joints.add(new ArrayList<>());
        }
        for (int index = 0; index < this.cracks.length; index++) {
            joints.get(this.cracks[index].from).add(index * 2);
            joints.get(this.cracks[index].to).add(index * 2 + 1);
        }
        this.ends = new int[count][];
        for (int index = 0; index < count; index++) {
            this.ends[index] = joints.get(index).stream().mapToInt(Integer::intValue).toArray();
        }
        // 4 screen points per seam (from, two bends, to) and 6 outline
        // corners per seam
        this.crackX = new float[this.cracks.length * 4];
        this.crackY = new float[this.cracks.length * 4];
        this.crackLight = new float[this.cracks.length];
        this.plusX = new float[this.cracks.length * 6];
        this.plusY = new float[this.cracks.length * 6];
        this.minusX = new float[this.cracks.length * 6];
        this.minusY = new float[this.cracks.length * 6];
    }

    /** A floor node's position at the given time: its base direction with
     * a small slow wobble. */
    private Vector3f node(final int index, final float time, final Vector3f out) {
        // Each wobble axis moves at most 0.011 before normalizing.
        final float shift = 0.011F;
        return out.set(this.nodes[index])
            .add(Mth.sin(time * 0.23F + index) * shift,
                Mth.sin(time * 0.19F + index * 1.7F) * shift,
                Mth.cos(time * 0.21F + index * 2.3F) * shift)
            .normalize();
    }

    /** Projects each seam in view and draws the floor in three layers: a
     * wide steady halo, a flickering rim and a thin core on the hottest
     * seams. */
    private void drawCracks(
        final SkyBrush brush,
        final SkyView view,
        final SkyPainter painter,
        final float zoom,
        final float time,
        final float frustum
    ) {
        for (int index = 0; index < this.cracks.length; index++) {
            final Crack crack = this.cracks[index];
            this.crackLight[index] = 0.0F;
            // A seam is skipped only if both base nodes fall outside the frustum. Its light was
            // zeroed just before, so later layers ignore it.
            if (this.nodes[crack.from].dot(view.aim()) < frustum
                && this.nodes[crack.to].dot(view.aim()) < frustum) {
                continue;
            }
            final Vector3f from = this.node(crack.from, time, this.nodeFrom);
            final Vector3f to = this.node(crack.to, time, this.nodeTo);
            // fade the seams out towards the horizon and above it
            final float belt = Mth.clamp((0.3F - Math.max(from.y, to.y)) / 0.5F, 0.0F, 1.0F);
            final float visible = Math.min(painter.seen(from), painter.seen(to)) * belt;
            if (visible <= 0.02F || !view.project(from, this.point) || !view.project(to, this.pointTo)) {
                continue;
            }
            // bends pulled sideways, across the plane of the two ends; a seam
            // whose bends don't project stays dark
            this.bendSide.set(from).cross(to);
            final float span = from.distance(to);
            // If the ends are parallel the cross product is near zero and stays unnormalized, so
            // the bends barely move.
            if (this.bendSide.lengthSquared() > 1.0E-8F) {
                this.bendSide.normalize();
            }
            this.crackX[index * 4] = this.point[0];
            this.crackY[index * 4] = this.point[1];
            this.crackX[index * 4 + 3] = this.pointTo[0];
            this.crackY[index * 4 + 3] = this.pointTo[1];
            boolean viable = true;
            for (int part = 1; part <= 2 && viable; part++) {
                final float bend = (part == 1 ? crack.firstBend : crack.secondBend) * span;
                this.bendAt.set(from).lerp(to, part / 3.0F)
                    .add(this.bendSide.x * bend, this.bendSide.y * bend, this.bendSide.z * bend).normalize();
                viable = view.project(this.bendAt, this.bendPoint);
                this.crackX[index * 4 + part] = this.bendPoint[0];
                this.crackY[index * 4 + part] = this.bendPoint[1];
            }
            if (viable) {
                this.crackLight[index] = crack.heat * visible;
            }
        }
        // widths grow with the square root of the zoom
        final float flare = Mth.sqrt(zoom);
        // Heat is at least 0.3, so a threshold of 0 lets every lit seam into the halo.
        this.drawCrackLayer(brush, time, 10.0F * flare, 0xFFD83808, 0.15F, false, 0.0F);
        this.drawCrackLayer(brush, time, 4.0F * flare, 0xFFFF7A18, 0.5F, true, 0.0F);
        // the core, only on seams hotter than 0.45
        this.drawCrackLayer(brush, time, 1.6F * flare, 0xFFFFE090, 0.85F, true, 0.45F);
    }

    /** Draws every lit seam hotter than {@code minHeat} as mitered quads
     * of the given width and color, flushing the brush every ten seams. */
    private void drawCrackLayer(
        final SkyBrush brush,
        final float time,
        final float reach,
        final int color,
        final float base,
        final boolean flicker,
        final float minHeat
    ) {
            // Three passes run in order: node joints, then bend joints, then quads. Every corner
            // must be written before any quad reads it.
            for (final int[] ringPoint : this.ends) {
                int ringC = 0;
                float cx = 0.0F;
                float cy = 0.0F;
                for (final int ringMask : ringPoint) {
                    final int ci = ringMask >> 1;
                    // The low bit of the mask picks the end and the rest is the seam index. Ends
                    // beyond JOINT are left out because the joint scratch arrays hold only that
                    // many.
                    if (this.crackLight[ci] <= 0.0F || this.cracks[ci].heat <= minHeat || ringC >= JOINT) {
                        continue;
                    }
                    final boolean atEnd = (ringMask & 1) == 1;
                    // Every end at a node projects to the same screen point because the wobble
                    // depends only on the node index. Keeping the last accepted one is therefore
                    // enough.
                    cx = this.crackX[ci * 4 + (atEnd ? 3 : 0)];
                    cy = this.crackY[ci * 4 + (atEnd ? 3 : 0)];
                    // The angle points from the node towards the seam's neighbouring bend, screen
                    // point 1 for a start and 2 for an end.
                    final int measure = ci * 4 + (atEnd ? 2 : 1);
                    this.jointAngle[ringC] = (float) Mth.atan2(this.crackY[measure] - cy, this.crackX[measure] - cx);
                    this.jointHalf[ringC] = this.half(ci, reach);
                    // Outline slot 0 belongs to a seam's start and slot 5 to its end.
                    this.jointEntry[ringC++] = ci * 6 + (atEnd ? 5 : 0);
                }
                this.join(cx, cy, ringC);
            }
            for (int index = 0; index < this.cracks.length; index++) {
                if (this.crackLight[index] <= 0.0F || this.cracks[index].heat <= minHeat) {
                    continue;
                }
                for (int bend = 1; bend <= 2; bend++) {
                    final float cx = this.crackX[index * 4 + bend];
                    final float cy = this.crackY[index * 4 + bend];
                    for (int end = 0; end < 2; end++) {
                        final int measure = index * 4 + bend + (end == 0 ? -1 : 1);
                        this.jointAngle[end] = (float) Mth.atan2(this.crackY[measure] - cy, this.crackX[measure] - cx);
                        this.jointHalf[end] = this.half(index, reach);
                        // Bend 1 uses slots 1 (towards the start) and 2 (towards bend 2). Bend 2
                        // uses slots 3 and 4.
                        this.jointEntry[end] = index * 6 + bend * 2 - 1 + end;
                    }
                    this.join(cx, cy, 2);
                }
            }
            int crackQuads = 0;
            for (int index = 0; index < this.cracks.length; index++) {
                if (this.crackLight[index] <= 0.0F || this.cracks[index].heat <= minHeat) {
                    continue;
                }
                final Crack crack = this.cracks[index];
                // The flicker swings the alpha between 0.44 and 1.0 of its base.
                final float pulse = flicker ? 0.72F + 0.28F * Mth.sin(time * 0.9F + crack.phase) : 1.0F;
                final int crackAlpha = Ui.alpha(color, base * this.crackLight[index] * pulse);
                for (int part = 0; part < 3; part++) {
                    // Part p spans slots 2p and 2p+1: the start to bend 1, bend 1 to bend 2, then
                    // bend 2 to the end.
                    final int slot = index * 6 + part * 2;
                    brush.quad(
                        this.plusX[slot], this.plusY[slot],
                        this.minusX[slot + 1], this.minusY[slot + 1],
                        this.plusX[slot + 1], this.plusY[slot + 1],
                        this.minusX[slot], this.minusY[slot],
                        crackAlpha
                    );
                }
                // This is a cap triangle, a quad with a repeated corner, from the seam's end point
                // to its two outline corners.
                for (int end = 0; end < 2; end++) {
                    final int slot = index * 6 + end * 5;
                    brush.quad(
                        this.crackX[index * 4 + (end == 0 ? 0 : 3)], this.crackY[index * 4 + (end == 0 ? 0 : 3)],
                        this.minusX[slot], this.minusY[slot],
                        this.plusX[slot], this.plusY[slot],
                        this.plusX[slot], this.plusY[slot],
                        crackAlpha
                    );
                }
                crackQuads++;
                // The brush is flushed every ten seams and once more after the loop.
                if (crackQuads % 10 == 0) {
                    brush.layer();
                }
            }
            brush.layer();
    }

    /** A seam's half-width at a layer's width; seams above 0.8 heat are
     * drawn wider. */
    private float half(final int index, final float reach) {
        // At width 4, heat 0.9 gives 3.4 and heat 0.5 gives 2.
        return reach * (this.cracks[index].heat > 0.8F ? 1.7F : 1.0F) / 2.0F;
    }

    /** Computes the outline corners around one joint: the ends are sorted
     * by angle and each pair of neighbours gets a shared miter corner,
     * clamped to three half-widths. A lone end gets a square cap. */
    private void join(final float cx, final float cy, final int ringC) {
        if (ringC == 0) {
            return;
        }
        // insertion sort by angle, at most JOINT entries
        for (int read = 1; read < ringC; read++) {
            int place = read;
            while (place > 0 && this.jointAngle[place] < this.jointAngle[place - 1]) {
                float swap = this.jointAngle[place];
                this.jointAngle[place] = this.jointAngle[place - 1];
                this.jointAngle[place - 1] = swap;
                swap = this.jointHalf[place];
                this.jointHalf[place] = this.jointHalf[place - 1];
                this.jointHalf[place - 1] = swap;
                final int exchange = this.jointEntry[place];
                this.jointEntry[place] = this.jointEntry[place - 1];
                this.jointEntry[place - 1] = exchange;
                place--;
            }
        }
        for (int step = 0; step < ringC; step++) {
            final int next = (step + 1) % ringC;
            // The left point is offset by the half-width at +90° from this end's direction. Its
            // plus corner becomes the next end's minus corner.
            final float leftX = cx - Mth.sin(this.jointAngle[step]) * this.jointHalf[step];
            final float leftY = cy + Mth.cos(this.jointAngle[step]) * this.jointHalf[step];
            // A lone end gets a square cap with one corner on each side, and the method returns.
            if (ringC == 1) {
                this.plusX[this.jointEntry[step]] = leftX;
                this.plusY[this.jointEntry[step]] = leftY;
                this.minusX[this.jointEntry[step]] = cx + Mth.sin(this.jointAngle[step]) * this.jointHalf[step];
                this.minusY[this.jointEntry[step]] = cy - Mth.cos(this.jointAngle[step]) * this.jointHalf[step];
                return;
            }
            // The turn is counter-clockwise from this end to the next, in [0, 2π). Sorting by
            // angle makes the neighbours adjacent.
            final float turn = Mth.positiveModulo(this.jointAngle[next] - this.jointAngle[step], (float) (Math.PI * 2.0));
            final float sine = Mth.sin(turn);
            float mergeX = leftX;
            float mergeY = leftY;
            // When the two ends are nearly parallel or opposite, the left point is kept without a
            // miter, since the division would blow up.
            if (Math.abs(sine) > 0.001F) {
                final float along = Math.max(this.jointHalf[step], this.jointHalf[next]);
                // The miter offset along this end is (h_next + h_step·cos turn) / sin turn. With
                // equal halves h and a 90° turn it is h. The clamp to three half-widths stops
                // sharp turns from spiking.
                final float weight = Mth.clamp(
                    (this.jointHalf[next] + this.jointHalf[step] * Mth.cos(turn)) / sine,
                    -3.0F * along, 3.0F * along
                );
                mergeX += Mth.cos(this.jointAngle[step]) * weight;
                mergeY += Mth.sin(this.jointAngle[step]) * weight;
            }
            this.plusX[this.jointEntry[step]] = mergeX;
            this.plusY[this.jointEntry[step]] = mergeY;
            this.minusX[this.jointEntry[next]] = mergeX;
            this.minusY[this.jointEntry[next]] = mergeY;
        }
    }

    /**
     * Draws the backdrop as seen from {@code view}: the magma floor first,
     * then every star within the view that is bright enough for the tier
     * and zoom. {@code lenses} bend the stars near them, and the stars
     * baked around a black hole show when one of the lenses sits on it.
     */
    public void draw(
        final SkyBrush brush,
        final SkyView view,
        final SkyPainter painter,
        final TelescopeTier tier,
        final List<Lens> lenses,
        final float zoom,
        final float time
    ) {
        // the faintest rank shown grows with the tier (on the starry sky)
        // and with the zoom
        final float rank = Math.min(
            FAINTEST,
            (0.34F + 0.22F * (this.sky == TelescopeTier.Sky.STARS ? tier.ordinal() : 2.5F))
                * (float) Math.pow(zoom, 0.9)
        );
        // the view's half-diagonal, widened by 15 %, as a dot-product limit
        final float frustum = Mth.cos(Math.min(
            (float) Math.PI,
            (float) Math.hypot(view.centerX(), view.centerY()) / view.pixelsPerDegree() * Mth.DEG_TO_RAD * 1.15F
        ));
        this.drawn = 0;

        if (this.sky == TelescopeTier.Sky.MAGMA) {
            this.drawCracks(brush, view, painter, zoom, time, frustum);
        }
        for (final Star dot : this.stars) {
            // Lower rank is brighter, and a star shows only below the limit. At zoom 1, the starry
            // sky's first tier gives 0.34 and the fourth gives 1.0. Other skies use 0.89. Zoom
            // raises it by zoom^0.9 up to FAINTEST.
            if (dot.rank < rank && dot.direction.dot(view.aim()) > frustum) {
                this.draw(brush, view, painter, dot, lenses, time, rank);
            }
        }
        if (!lenses.isEmpty()) {
            int index = 0;
            for (final SkyBody body : SkyMap.BODIES) {
                // This relies on SkyMap.BODIES iterating in the same order as in the constructor,
                // where one array was added per body.
                final Star[] baked = this.lensStars.get(index++);
                final Vector3f center = body.directionAt(0.0F);
                // The body's direction at time zero is used, matching where its stars were baked.
                // A lens within 1.0 of it, in the unit SkyFrame.between shares with the lens ring,
                // switches them on.
                if (baked.length > 0 && lenses.stream().anyMatch(lens -> SkyFrame.between(lens.direction(), center) < 1.0F)) {
                    for (final Star dot : baked) {
                        // A rank limit of 1.0 with baked ranks of 0.05 to 0.65 bypasses the tier
                        // and zoom limit. The frustum test is skipped too, leaving plot's
                        // on-screen test.
                        this.draw(brush, view, painter, dot, lenses, time, 1.0F);
                    }
                }
            }
        }
        brush.layer();
    }

    /** One star, bent by any lens near it: an arc around the ring when
     * nearly aligned, otherwise a main image pushed outwards and a mirrored
     * inner image unless the shadow hides it. */
    private void draw(
        final SkyBrush brush, final SkyView view, final SkyPainter painter, final Star star,
        final List<Lens> lenses, final float time, final float rank
    ) {
        Vector3f main = star.direction;
        float magnification = 1.0F;
        for (final Lens lens : lenses) {
            final float gap = SkyFrame.between(star.direction, lens.direction);
            // Stars beyond six ring radii are unaffected. A gap under 0.05 is skipped because
            // umbra divides into strength.
            if (gap > lens.ring * 6.0F || gap < 0.05F) {
                continue;
            }
            // point-lens image positions and magnification
            final float beta = Mth.sqrt(gap * gap + 4.0F * lens.ring * lens.ring);
            final float plus = (gap + beta) / 2.0F;
            final float umbra = gap / lens.ring;
            final float strength = (umbra * umbra + 2.0F)
                / (umbra * Mth.sqrt(umbra * umbra + 4.0F));
            final float minus = (beta - gap) / 2.0F;
            // The sky direction from the lens towards the star, perpendicular to the lens axis.
            final Vector3f side = new Vector3f(star.direction)
                .sub(new Vector3f(lens.direction).mul(star.direction.dot(lens.direction)))
                .normalize();
            // Visibility is taken at the lens, not at the star.
            final float through = painter.seen(lens.direction);
            // nearly aligned: the images smear into arcs along the ring
            if (umbra < 1.1F) {
                // The half-span is in radians. An umbra of 0.2 gives 0.6, and 1.0 gives 0.12.
                final float half = Math.min(0.6F, 0.12F / umbra);
                this.arc(brush, view, lens.direction, side, plus,
                    half, 1.5F,
                    Ui.alpha(star.color, Math.min(1.0F,
                        through * (1.0F - star.rank / rank * 0.62F)
                            * Math.min(2.2F, strength))));
                if (minus > lens.shadow()) {
                    this.arc(brush, view, lens.direction,
                        new Vector3f(side).negate(), minus, half, 1.0F,
                        Ui.alpha(star.color, Math.min(1.0F,
                            through * (1.0F - star.rank / rank * 0.62F)
                                * Math.min(1.6F, strength - 1.0F))));
                }
                this.drawn += 8;
                return;
            }
            if (minus > lens.shadow()) {
                this.plot(brush, view, painter,
                    along(lens.direction, new Vector3f(side).negate(), minus), star, time,
                    Math.min(1.6F, strength - 1.0F), rank);
            }
            // Each lens recomputes the main image from the unbent direction, so with several
            // lenses in range the last one sets it. Each lens still plots its own inner image.
            main = along(lens.direction, side, plus);
            magnification = Math.min(2.2F, strength);
        }
        this.plot(brush, view, painter, main, star, time, magnification, rank);
    }

    /**
     * Turns center towards side by the given degrees. The result is unit length when side is a
     * unit vector perpendicular to center.
     */
    private static Vector3f along(final Vector3f center, final Vector3f side, final float degrees) {
        final float radians = degrees * Mth.DEG_TO_RAD;
        return new Vector3f(center).mul(Mth.cos(radians))
            .add(new Vector3f(side).mul(Mth.sin(radians)));
    }

    /** An arc around a lens, drawn as a screen-space polyline that breaks
     * where points don't project. */
    private void arc(
        final SkyBrush brush, final SkyView view, final Vector3f center, final Vector3f side,
        final float degrees, final float span, final float width, final int color
    ) {
        final Vector3f across = new Vector3f(center).cross(side).normalize();
        // About one segment per 6 pixels of arc length, with at least 2.
        final int steps = Math.max(2, Mth.ceil(span * 2.0F * degrees * view.pixelsPerDegree() / 6.0F));
        float prevX = 0.0F;
        float prevY = 0.0F;
        boolean prev = false;
        for (int index = 0; index <= steps; index++) {
            final float radians = Mth.lerp((float) index / steps, -span, span);
            if (!view.project(
                along(center, new Vector3f(side).mul(Mth.cos(radians)).add(new Vector3f(across).mul(Mth.sin(radians))), degrees),
                this.point
            )) {
                // A point that doesn't project breaks the polyline rather than bridging the gap.
                prev = false;
                continue;
            }
            if (prev) {
                brush.line(prevX, prevY, this.point[0], this.point[1], width, color);
            }
            prevX = this.point[0];
            prevY = this.point[1];
            prev = true;
        }
    }

    /** Draws one star image: glow sprites for the brightest, a small sprite
     * for bright ones, and a one- or two-pixel dot for the rest. */
    private void plot(
        final SkyBrush brush, final SkyView view, final SkyPainter painter,
        final Vector3f direction, final Star star, final float time, final float lensBoost,
        final float rank
    ) {
        if (!view.project(direction, this.point) || !view.onScreen(this.point[0], this.point[1], 4.0F)) {
            return;
        }
        final float through = painter.seen(direction);
        if (through <= 0.02F) {
            return;
        }
        // stars near the rank limit fade in; fainter ranks are dimmer
        final float apparent = Mth.clamp((rank - star.rank) / (0.12F * rank), 0.25F, 1.0F);
        final float twinkle = 0.72F + 0.28F * Mth.sin(time * star.speed + star.phase);
        final float brightness = Mth.clamp((1.0F - star.rank / rank * 0.62F) * twinkle * apparent * through * lensBoost, 0.0F, 1.0F);
        if (brightness < 0.04F) {
            return;
        }
        // The brush is flushed every LAYER images so one layer doesn't grow unbounded.
        if (++this.drawn % LAYER == 0) {
            brush.layer();
        }
        final int x = Mth.floor(this.point[0]);
        final int y = Mth.floor(this.point[1]);
        // A smaller ratio means a brighter star and a larger image: glow below 0.006, a small
        // sprite below 0.04, 2 px below 0.16, otherwise 1 px.
        final float diameter = star.rank / rank;
        if (diameter < 0.006F) {
            brush.centered("observatory/glow", x + 0.5F, y + 0.5F, 16, Ui.alpha(star.color, brightness * 0.5F));
            brush.centered("observatory/star_medium", x + 0.5F, y + 0.5F, 9, Ui.alpha(star.color, brightness));
        } else if (diameter < 0.04F) {
            brush.centered("observatory/star_small", x + 0.5F, y + 0.5F, 5, Ui.alpha(star.color, brightness));
        } else {
            final int size = diameter < 0.16F ? 2 : 1;
            brush.fill(x, y, x + size, y + size, Ui.alpha(star.color, brightness));
        }
    }
}
