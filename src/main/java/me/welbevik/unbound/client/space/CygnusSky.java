package me.welbevik.unbound.client.space;

import java.util.List;
import java.util.Random;
import java.util.stream.IntStream;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.space.stellar.DeepClient;
import me.welbevik.unbound.space.stellar.CygnusWork;
import me.welbevik.unbound.space.stellar.DeepBodies;
import me.welbevik.unbound.util.Num;
import me.welbevik.unbound.util.Rgb;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Cygnus X-1 sky: the galactic band nebula, backdrop stars and puffs, the blue
 * supergiant HDE 226868 beside the black hole, the stream from the star, the lensed
 * accretion disk with its shadow and rim, the jets, and the X-ray flares from
 * {@link CygnusWork}.
 */
final class CygnusSky extends StellarLook {

  static final CygnusSky LOOK = new CygnusSky();

  /** HDE 226868's position relative to the hole. */
  private static final Vec3 GIANT_LOCAL = DeepBodies.GIANT.scale(2400.0);
  private static final StellarLooks.Star[] STARS = {
    new StellarLooks.Star("hde_226868", GIANT_LOCAL, 0.55f, 0xD8E6FF)
  };

  /** Galactic plane normal: shapes the nebula band, the backdrop stars and the puffs. */
  private static final Vec3 GALAXY = new Vec3(0.32, 0.84, 0.44).normalize();

  /** Disk temperature palette inner → outer. */
  private static final int[] HEAT = {0xFFF6E8, 0xFFE0A0, 0xFFB45A, 0xF0782E, 0xC04A1C, 0x6E2412};

  private static final int MAX_AROUND = 144;
  private static final int MAX_ACROSS = 10;
  /** Per-sample direction (and lensed direction) + per-sample colour/fade scratch, allocated once. */
  private static final double[] DIRECT = new double[MAX_AROUND * (MAX_ACROSS + 1) * 3];
  private static final double[] LENSED = new double[MAX_AROUND * (MAX_ACROSS + 1) * 3];
  private static final boolean[] LENS_OK = new boolean[MAX_AROUND * (MAX_ACROSS + 1)];
  private static final int[] BASE = new int[MAX_AROUND * (MAX_ACROSS + 1)];
  private static final int[] GLOW = new int[MAX_AROUND * (MAX_ACROSS + 1)];
  /** Per-cell scratch: whether the cell lies behind the hole, and its nearness fade. */
  private static final boolean[] BACK = new boolean[MAX_AROUND * MAX_ACROSS];
  private static final float[] FADE = new float[MAX_AROUND * MAX_ACROSS];
  private static final float[] VFADE = new float[MAX_AROUND * (MAX_ACROSS + 1)];
  /** Per-sample fade in front of / behind the plane through the hole facing the eye. */
  private static final float[] FRONT = new float[MAX_AROUND * (MAX_ACROSS + 1)];
  private static final float[] REAR = new float[MAX_AROUND * (MAX_ACROSS + 1)];

  private CygnusSky() {
  }

  // ---- nebula cube ---------------------------------------------------------------------------

  @Override
  int[] nebula(int width, int height) {
    // Each row touches only its own slice of cube, so the parallel rows never write the same cell.
    var cube = new int[width * height];
    var unit = DeepBodies.GIANT; // HDE 226868 direction (unit vector)
    // Deterministic per-pixel math: fill rows in parallel.
    IntStream.range(0, height).parallel().forEach(y -> {
      for (int x = 0; x < width; x++) {
        var dir = StellarNebula.direction((x + 0.5) / width, (y + 0.5) / height);
        // The dot product is clamped so rounding cannot push asin out of its domain.
        var lat = Math.asin(Mth.clamp(dir.dot(GALAXY), -1.0, 1.0));
        // The band hugging the galactic plane.
        var band = Math.exp(-sq(lat / 0.24));
        var clouds = StellarNebula.fbm(dir.x * 3.1 + 7.0, dir.y * 3.1 + 11.0, dir.z * 3.1 + 13.0, 5);
        var fil = StellarNebula.fbm(dir.x * 17.0 + 17.0, dir.y * 17.0 + 19.0, dir.z * 17.0 + 23.0, 3);
        var ridge = StellarNebula.smooth(0.55, 0.8,
            StellarNebula.fbm(dir.x * 8.0 + 29.0, dir.y * 8.0 + 31.0, dir.z * 8.0 + 37.0, 3));
        // Dark lanes: a wavy dark silt along the plane, slightly off its center.
        var waviness = StellarNebula.fbm(dir.x * 2.4 + 61.0, dir.y * 2.4 + 67.0, dir.z * 2.4 + 71.0, 4);
        var wave = waviness - 0.5;
        var fray = StellarNebula.fbm(dir.x * 5.0 + 43.0, dir.y * 5.0 + 47.0, dir.z * 5.0 + 53.0, 3) - 0.5;
        // The lane centre sits 0.03 rad off the plane and wanders with the two noise terms.
        var laneLat = lat - 0.03 + wave * 0.14 + fray * 0.18;
        var lane = Math.exp(-sq(laneLat / 0.06)) * StellarNebula.smooth(0.3, 0.55, waviness);
        // Patches thinning the band.
        var knots = StellarNebula.smooth(0.55, 0.75,
            StellarNebula.fbm(dir.x * 6.0 + 113.0, dir.y * 6.0 + 127.0, dir.z * 6.0 + 131.0, 4));
        var density = band * (0.06 + 0.42 * StellarNebula.smooth(0.3, 0.8, clouds)
            + 0.22 * fil * fil + 0.20 * ridge * clouds)
            * (1.0 - 0.9 * lane) * (1.0 - 0.6 * knots * band);
        // Band colour: cool base, warm dense core, red emission patches.
        var a = StellarNebula.add(
            StellarNebula.add(
                StellarNebula.scale(0x7880A8, (float) Math.min(1.0, density * 1.2)),
                StellarNebula.scale(0xFFDCA8, (float) Math.min(1.0, density * density * 1.1 * (0.5 + clouds)))),
            StellarNebula.scale(0xE0304C, (float) Math.min(1.0,
                StellarNebula.smooth(0.62, 0.8,
                    StellarNebula.fbm(dir.x * 4.2 + 91.0, dir.y * 4.2 + 97.0, dir.z * 4.2 + 101.0, 4))
                    * band * 0.55)));
        // Blue halo around the giant's direction.
        var mu = Math.acos(Mth.clamp(dir.dot(unit), -1.0, 1.0));
        var veil = 0.32 * Math.exp(-sq(mu / 0.75)) + 0.05 * Math.exp(-sq(mu / 1.8));
        a = StellarNebula.add(a, StellarNebula.scale(0x4C78E8, (float) Math.min(1.0, veil)));
        a = StellarNebula.add(a, StellarNebula.scale(0x0C0A18, 1.0f)); // dark floor
        cube[y * width + x] = StellarNebula.dither(a, x, y);
      }
    });
    return cube;
  }

  @Override
  int backdropStars() {
    return 3600;
  }

  @Override
  void backdrop(SkyMesh mesh, Random r, int n) {
    // Sparse stars everywhere + denser stars along the galactic plane, so the
    // band is visibly made of stars (the nebula alone is a smooth gradient).
    int[] tints = {0xFFFFFF, 0xDCE8FF, 0xBCD2FF, 0xFFF0D8, 0xFFD8A8, 0xFFC090};
    for (int i = 0; i < n; i++) {
      // Two out of every three stars are pulled toward the plane.
      boolean alongPlane = (i % 3) != 0;
      Vector3f d = new Vector3f((float) r.nextGaussian(), (float) r.nextGaussian(),
          (float) r.nextGaussian()).normalize();
      var dir = new Vec3(d.x, d.y, d.z);
      if (alongPlane) {
        // Pull most of these toward the galactic plane.
        double keep = 0.7 + r.nextDouble() * 0.25;
        // Removes 70–95% of the component along the plane normal, then renormalizes.
        dir = dir.subtract(GALAXY.scale(dir.dot(GALAXY) * keep)).normalize();
      }
      // Mostly faint, a few brilliant — real stars are dim more often than they're bright.
      float b = r.nextFloat();
      // Squaring skews brightness low: the median b is 0.25.
      b = b * b;
      mesh.dot(dir.x, dir.y, dir.z, (0.045 + b * 0.1) / 100.0,
          SkyMesh.argb(tints[r.nextInt(tints.length)], 0.28f + 0.7f * b));
    }
  }

  @Override
  void puffs(List<StellarSky.Puff> out, Random r) {
    // Half are dense dark clouds, the rest faint coloured wisps; all gathered toward
    // the galactic plane.
    int n = Quality.count(26);
    for (int i = 0; i < n; i++) {
      var raw = new Vec3(r.nextGaussian(), r.nextGaussian(), r.nextGaussian()).normalize();
      var dir = raw.subtract(GALAXY.scale(raw.dot(GALAXY) * 0.8)).normalize();
      var cluster = (i % 2) == 0; // alternate dense cloud / wisp
      // The product of two uniform values favours near clouds; distance spans 3000 to 9000.
      double dist = 3000 + r.nextDouble() * r.nextDouble() * 6000;
      float radius = (float) (dist * (0.1 + r.nextDouble() * 0.15));
      // Dense clouds use tiles 8-11, faint wisps tiles 0-3.
      var tile = cluster ? 8 + r.nextInt(4) : r.nextInt(4);
      out.add(new StellarSky.Puff(dir.scale(dist), radius, 1.4f + r.nextFloat(),
          r.nextFloat() * Mth.TWO_PI, tile,
          cluster ? 0x060408 : (r.nextInt(3) == 0 ? 0xE0304C : 0x6C88E0),
          cluster ? 0.55f + r.nextFloat() * 0.3f : 0.07f + r.nextFloat() * 0.08f,
          cluster));
    }
  }

  // ---- the live stage -----------------------------------------------------------------------

  @Override
  void over(Frame g) {
    var phys = DeepBodies.wellGain(g.center, g.eye);
    // The same gain also drives the well smear in well().
    var t = g.seconds * (1.0 + phys * 0.12); // animation runs faster deeper in the well
    giant(g, t);
    stream(g, t);
    hole(g, t);
    jets(g, t);
    sparks(g);
  }

  /** X-ray flares: an opening flash plus the flare's travelling sparks. */
  private static void sparks(Frame g) {
    long now = (long) g.ticks;
    var m = g.mesh;
    int base = m.quads;
    // Walk the flares that may still be alive.
    for (long id = CygnusWork.firstLiveFlare(now); id <= CygnusWork.lastFlare(now); id++) {
      double age = g.ticks - CygnusWork.flareStart(id);
      // A flare lives 300 ticks. Start times still in the future are skipped.
      if (age < 0 || age >= 300.0) {
        continue;
      }
      // For example, at age 15 the flash has radius 12 and alpha 0.45.
      if (age < 30) { // the opening flash shrinks and fades
        float u = (float) (1.0 - age / 30.0);
        glow(g, CygnusWork.spark(g.center, id, 0, 0.0), 16.0 * u + 4.0, 0xFFF0E0, 0.9f * u);
      }
      // Full strength until the last 40 ticks. For example, age 280 gives 0.5.
      float fade = (float) Math.min(1.0, (300.0 - age) / 40.0);
      for (int k = 0; k < CygnusWork.sparkCount(id); k++) {
        // Fragments already caught are not drawn again.
        if (!DeepClient.caught(id, k)) { // a gathered fragment is spent
          var p = CygnusWork.spark(g.center, id, k, age);
          if (Quality.glow()) {
            glow(g, p, 8.0, 0xB48CFF, 0.35f * fade);
          }
          glow(g, p, 2.2, 0xF4EEFF, 0.95f * fade);
        }
      }
    }
    g.part(base, true);
  }

  private static void glow(Frame g, Vec3 p, double radius, int tint, float alpha) {
    var dist = p.distanceTo(g.eye);
    // Skipped once the eye is within 1.5 radii, or when the glow is too faint to see.
    if (dist < radius * 1.5 || alpha <= 0.01f) {
      return; // too close or too faint
    }
    var toward = g.toward(p);
    var b = SkyMesh.basis(toward);
    // The floor of 0.003 rad keeps distant glows from shrinking to nothing.
    var a = Math.max(Math.atan(radius / dist), 0.003);
    g.mesh.annulus(toward, b[0], b[1], 0, a,
        SkyMesh.argb(tint, alpha), SkyMesh.argb(tint, 0f), 10);
  }

  /** HDE 226868: a photosphere disc with limb darkening, corona and drifting granules. */
  private void giant(Frame g, double t) {
    var m = g.mesh;
    var center = g.center.add(GIANT_LOCAL);
    var dist = center.distanceTo(g.eye);
    // The star's radius is 700. The view is dropped a little before the eye reaches the surface.
    if (dist < 714) {
      return; // inside the star
    }
    var toward = g.toward(center);
    var basis = SkyMesh.basis(toward);
    var r = 700.0; // the star's radius
    // Angular size tracks physical size over distance.
    var ahead = Math.asin(Math.min(0.999, r / dist));
    int seg = Quality.high() ? 56 : 36;
    int base = m.quads;
    // Direction from the star's disc toward the hole, in the disc's own basis.
    var toC = g.toward(g.center);
    var perp = toC.subtract(toward.scale(toC.dot(toward)));
    // This angle aims the bright patches and corona lobes toward the hole's side of the disc.
    double phi = Math.atan2(perp.dot(basis[1]), perp.dot(basis[0]));
    // Limb darkening: bright core, darker blue limb, soft edge.
    m.annulus(toward, basis[0], basis[1], 0, ahead * 0.80, 0xFFB4CCF8, 0xFF86A8EC, seg);
    m.annulus(toward, basis[0], basis[1], ahead * 0.80, ahead * 0.98, 0xFF86A8EC, 0xFF5C80DC, seg);
    m.annulus(toward, basis[0], basis[1], ahead * 0.98, ahead * 1.03, 0xFF5C80DC, SkyMesh.argb(0x4C70D0, 0f), seg);
    // Bright patches stepping toward the hole's side of the disc.
    for (int i = 1; i <= 5; i++) {
      var h = SkyMesh.aside(toward, basis[0], basis[1], ahead * (0.18 * i), phi);
      var hb = SkyMesh.basis(h);
      m.annulus(h, hb[0], hb[1], 0, ahead * (0.92 - 0.14 * i),
          SkyMesh.argb(0x86A8EC, 1f - 0.12f * i), SkyMesh.argb(0x5C80DC, 0f), seg / 2);
    }
    // The photosphere part uses false, while the glow parts use true. This is the same flag disk()
    // passes for its halo pass.
    g.part(base, false);
    int g2 = m.quads;
    if (Quality.glow()) { // corona
      m.annulus(toward, basis[0], basis[1], ahead, ahead * 1.5, SkyMesh.argb(0x8CB4FF, 0.3f), SkyMesh.argb(0x5C8CFF, 0.1f), seg);
      m.annulus(toward, basis[0], basis[1], ahead * 1.5, ahead * 2.6, SkyMesh.argb(0x5C8CFF, 0.12f), SkyMesh.argb(0x3050C0, 0f), seg);
      for (int i = 2; i <= 6; i++) {
        var h = SkyMesh.aside(toward, basis[0], basis[1], ahead * (0.22 * i), phi);
        var hb = SkyMesh.basis(h);
        m.annulus(h, hb[0], hb[1], 0, ahead * (1.0 - 0.12 * i),
            SkyMesh.argb(0xA8C8FF, 0.16f), SkyMesh.argb(0x6C90F0, 0f), seg / 2);
      }
    }
    // Drifting granules across the disc (inside photosphere).
    int grans = Quality.count(26);
    // A fixed seed keeps the granules in the same place every frame, and only t turns them.
    // Changing the order of the rnd calls reshuffles all of them.
    var rnd = new Random(226868L);
    for (int i = 0; i < grans; i++) {
      // The square root spreads granules evenly over the disc's area rather than crowding the
      // centre.
      double gr = ahead * 0.85 * Math.sqrt(rnd.nextDouble());
      double ga = rnd.nextDouble() * Math.PI * 2 + t * 0.004 * (1 + rnd.nextDouble());
      var pos = SkyMesh.aside(toward, basis[0], basis[1], gr, ga);
      var pb = SkyMesh.basis(pos);
      m.annulus(pos, pb[0], pb[1], 0, ahead * (0.05 + rnd.nextDouble() * 0.08),
          SkyMesh.argb(0xE8F0FF, 0.16f), SkyMesh.argb(0xC8DCFF, 0f), 10);
    }
    g.part(g2, true);
  }

  /** The visible column: a ribbon from the star to the hole, beads ebbing along it. */
  private void stream(Frame g, double t) {
    int base = g.mesh.quads;
    var starCenter = g.center.add(GIANT_LOCAL);
    var holeCenter = DeepBodies.stream(g.center, 0.0);
    // Starts just outside the star's surface.
    var from = starCenter.add(holeCenter.subtract(starCenter).normalize().scale(804.9999999999999));
    var to = holeCenter;
    var axis = to.subtract(from);
    // The strands wave in the plane spanned by n1 and n2, both perpendicular to the stream's axis.
    var n1 = axis.cross(DeepBodies.DISK_AXIS).normalize();
    var n2 = n1.cross(axis).normalize();
    // Up to three twisting strands; the twist and spread die out toward the hole.
    int seg = Quality.high() ? 18 : 10;
    int strands = Quality.low() ? 1 : 3;
    for (int i = 0; i < strands; i++) {
      double offset = i * 2.1;
      for (int s = 0; s < seg; s++) {
        double t0 = (double) s / seg;
        double t1 = (double) (s + 1) / seg;
        var a0 = from.add(axis.scale(t0))
            .add(n1.scale(Math.sin(t0 * 6 + offset) * 40 * (1 - t0)))
            .add(n2.scale(i * 25.0 * (1 - t0)));
        var a1 = from.add(axis.scale(t1))
            .add(n1.scale(Math.sin(t1 * 6 + offset) * 40 * (1 - t1)))
            .add(n2.scale(i * 25.0 * (1 - t1)));
        if (Num.segment(a0, a1, g.eye) < 40) {
          continue; // too close to resolve on screen
        }
        // The width narrows from 120 at the star to 30 at the hole. The side strands are 0.6 as
        // wide.
        double w0 = Mth.lerp(t0, 120.0, 30.0) * (i == 0 ? 1.0 : 0.6);
        double w1 = Mth.lerp(t1, 120.0, 30.0) * (i == 0 ? 1.0 : 0.6);
        float wave = g.motion ? (float) (0.85 + 0.15 * Math.sin(t * 1.5 - s * 0.6 + offset)) : 1f;
        beam(g, a0, a1, w0, w1, 0x9CC0FF, 0.22f * wave, 0.24f * wave);
      }
    }
    // Beads along the stream's own path: bluish first stretch, warm tail.
    int beads = Quality.high() ? 16 : 10;
    for (int b = 0; b < beads; b++) {
      var a0 = DeepBodies.stream(g.center, (double) b / beads);
      var a1 = DeepBodies.stream(g.center, (double) (b + 1) / beads);
      if (Num.segment(a0, a1, g.eye) < 30) {
        continue;
      }
      // With 10 beads, beads 0–5 are bluish and 6–9 warm.
      int color = (b + 0.5) / beads < 0.6 ? 0xB8D4FF : 0xFFD8A8;
      float wave = g.motion ? (float) (0.85 + 0.15 * Math.sin(t * 2.0 - b * 0.7)) : 1f;
      beam(g, a0, a1, Mth.lerp((double) b / beads, 50, 12), Mth.lerp((double) (b + 1) / beads, 50, 12),
          color, 0.3f * wave, 0.3f * wave);
    }
    g.part(base, true);
  }

  /**
   * The black hole: the disk half behind it drawn through its lensed directions, the
   * opaque shadow and burning rim on top, then the near half of the disk over that, and
   * finally the smeared star field around the shadow.
   */
  private void hole(Frame g, double t) {
    var m = g.mesh;
    var bh = g.center;
    var pos = bh.subtract(g.eye);
    double d = pos.length();
    if (d < 19.8) {
      return; // inside the jaws
    }
    var to = pos.scale(1 / d);
    var b = SkyMesh.basis(to);
    // Angular radius of the shadow.
    var a = Math.asin(Math.min(0.995, 47.0 / d * Math.sqrt(Math.max(0.0, 1.0 - 18.0 / d))));

    // The disk's outer radius is 300, so inside 390 the eye is close enough to need the finer
    // grid.
    boolean near = d < 390.0;
    int around = near ? (Quality.high() ? 144 : Quality.low() ? 72 : 108)
                      : (Quality.high() ? 72 : Quality.low() ? 36 : 52);
    int across = near ? (Quality.high() ? 10 : 7) : (Quality.high() ? 6 : 4);
    // Fills the scratch arrays for this eye and this time. Both disk() calls below read them, so
    // it has to run first.
    grid(g.eye, bh, to, d, t, around, across);

    // The order here matters. The far half of the disk is drawn first, through its lensed
    // directions. The opaque shadow then covers whatever of it falls inside the hole. The near
    // half goes down last, so it crosses in front of the shadow.
    disk(g, around, across, true);
    // The shadow: one opaque disc, with a thin burning rim on top.
    int base = m.quads;
    // Two segments per degree of radius, so 25° gives 50. The count is kept between 24 and 72.
    var segs = Mth.clamp((int) Math.round(Math.toDegrees(a) * 2), 24, 72);
    m.annulus(to, b[0], b[1], 0, a, 0xFF000000, 0xFF000000, segs);
    g.part(base, false);
    int g2 = m.quads;
    m.annulus(to, b[0], b[1], a * 0.99, a * 1.025, SkyMesh.argb(0xFFF4DC, 0.95f), SkyMesh.argb(0xFFE6B0, 0.75f), segs);
    m.annulus(to, b[0], b[1], a * 1.025, a * 1.1, SkyMesh.argb(0xFFD27A, 0.5f), SkyMesh.argb(0xFF9A40, 0f), segs);
    if (Quality.glow()) { // faint outer haze
      m.annulus(to, b[0], b[1], a * 1.1, a * 1.7, SkyMesh.argb(0x8C70FF, 0.12f), SkyMesh.argb(0x5040C0, 0f), segs);
    }
    g.part(g2, true);
    disk(g, around, across, false);

    well(g, to, b, a, t);
  }

  /**
   * Background stars smeared into short arcs just outside the shadow, drawn only while
   * the eye sits in the hole's well; the smear drifts faster with the well's pull. A
   * soft pulsing fringe rings the rim.
   */
  private static void well(Frame g, Vec3 to, Vec3[] basis, double a, double t) {
    var phys = DeepBodies.wellGain(g.center, g.eye);
    if (phys <= 0) {
      return;
    }
    var m = g.mesh;
    int base = m.quads;
    int stars = Quality.count(48);
    int rings = Quality.high() ? 7 : 4;
    double strength = phys / 60.0;
    // A fixed seed keeps the smeared stars identical from frame to frame.
    var rnd = new Random(1964L);
    for (int i = 0; i < stars; i++) {
      double r = a * (1.15 + rnd.nextDouble() * 1.3); // shadow edge → just outside
      double ph = rnd.nextDouble() * Math.PI * 2;
      // Stars nearer the rim smear faster. At r = 1.15a the radial factor is 0.6 + 0.8 / 1.15 ≈
      // 1.30.
      double speed = strength * (0.6 + 0.8 * a / r) * (0.7 + 0.6 * rnd.nextDouble());
      double drift = ph + (g.motion ? t * speed * 1.6 : 0.0);
      float br = 0.4f + 0.6f * rnd.nextFloat();
      int tint = rnd.nextInt(4) == 0 ? 0xC8A8FF : 0xE8F0FF;
      for (int i2 = 0; i2 < rings; i2++) {
        // Each trailing copy sits 0.035 rad behind and is smaller and fainter.
        double tail = drift - i2 * 0.035; // trailing copies — the star stretches into an arc
        var p = SkyMesh.aside(to, basis[0], basis[1], r, tail);
        var pb = SkyMesh.basis(p);
        m.dot(p, pb[0], pb[1], Math.toRadians(0.12) * (1 - i2 / (double) rings * 0.5),
            SkyMesh.argb(tint, br * (1 - i2 / (float) rings)));
      }
    }
    float pulse = g.motion ? (float) (0.6 + 0.4 * Math.sin(t * (2 + strength * 3))) : 0.8f;
    m.annulus(to, basis[0], basis[1], a * 1.02, a * 1.35,
        SkyMesh.argb(0xB088F0, 0.28f * pulse), SkyMesh.argb(0x6040C0, 0f), 48);
    g.part(base, true);
  }

  /**
   * Fills the per-sample disk scratch: colour, glow, direct and lensed sky directions,
   * fades, and which cells lie behind the hole.
   */
  private static void grid(Vec3 eye, Vec3 bh, Vec3 toBh, double d, double t, int around, int across) {
    var u = DeepBodies.DISK_U;
    var v = DeepBodies.DISK_V;

    for (int iaz = 0; iaz < around; iaz++) {
      double theta = Math.PI * 2 * iaz / around;
      double ct = Math.cos(theta), st = Math.sin(theta);

      for (int irad = 0; irad <= across; irad++) {
        // Radius runs from 34 at the inner edge to 300 at the rim, packed toward the inside. For
        // example, with across = 10 and irad = 5: 34 + 266 * 0.5^1.35 ≈ 138.
        double r = 34.0 + 266.0 * Math.pow(irad / (double) across, 1.35);
        // Samples are stored row per azimuth step, with across + 1 radial samples per row. Cells
        // use across per row (see the second loop).
        int idx = iaz * (across + 1) + irad;
        int o3 = idx * 3;

        // Plate position in world, temperature -> color, doppler side -> approaching/receding tint.
        var pp = bh.add(u.scale(ct * r)).add(v.scale(st * r));

        // 0 at the inner edge and 1 at the rim. It picks the HEAT colour and drives the fades.
        double temp = (r - 34.0) / 266.0;
        int base = heat(temp);
        var side = DeepBodies.DISK_AXIS.cross(pp.subtract(bh)).normalize();
        var fromTo = eye.subtract(pp).normalize();
        // Positive when the sample's orbital side direction points toward the eye. That side gets
        // the pale tint and up to 1.5× brightness; the other side gets the red tint.
        double doppler = side.dot(fromTo);
        int dopTint;
        if (doppler > 0.0) {
          dopTint = Rgb.mix(base, 0xDCE6FF, (float) (0.32 * doppler));
        } else {
          dopTint = Rgb.mix(base, 0xFF5A28, (float) (0.28 * -doppler));
        }

        // Spiral brightness pattern; inner orbits turn faster.
        double orbit = theta - 0.9 * Math.pow(34.0 / r, 1.5) * t;
        double brightness = 0.7 + 0.2 * Math.sin(6.0 * orbit + 5.0 * Math.log(r / 34.0))
            + 0.1 * Math.sin(17.0 * orbit - 9.0 * Math.log(r / 34.0) + 1.3);
        // The outer rim fades out.
        double fade = temp > 0.6 ? Mth.clamp((1.0 - temp) / 0.4, 0.0, 1.0) : 1.0;
        double boost = Mth.clamp(1.0 + 0.6 * doppler, 0.4, 1.5);

        BASE[idx] = SkyMesh.argb(StellarNebula.scale(dopTint,
            (float) Mth.clamp(boost * brightness * (0.82 + 0.18 * temp), 0.62, 1.0)), (float) (0.86 * fade * fade));
        GLOW[idx] = SkyMesh.argb(dopTint,
            (float) Mth.clamp(boost * brightness * (1.0 - 0.7 * temp) * fade * 0.4, 0.0, 0.75));

        // DIRECT sky direction from the eye, independent of lensing.
        double ox = pp.x - eye.x;
        double oy = pp.y - eye.y;
        double oz = pp.z - eye.z;
        double dl = Math.sqrt(ox * ox + oy * oy + oz * oz);
        double dirX = ox / Math.max(dl, 1e-6);
        double dirY = oy / Math.max(dl, 1e-6);
        double dirZ = oz / Math.max(dl, 1e-6);
        // Samples within 6 units of the eye vanish entirely. Between 10 and 60 they ramp through
        // near().
        VFADE[idx] = dl < 6.0 ? 0f : AnomalySky.near(dl, 10.0, 60.0);
        DIRECT[o3] = dirX;
        DIRECT[o3 + 1] = dirY;
        DIRECT[o3 + 2] = dirZ;

        // LENSED direction: direct in front of the hole, bent around it behind.
        double cosPsi = Mth.clamp(dirX * toBh.x + dirY * toBh.y + dirZ * toBh.z, -1.0, 1.0);
        // This is the depth along the eye→hole axis measured from the hole. It is negative for
        // samples nearer than the hole.
        double z = dl * cosPsi - d; // positive = behind the hole's plane
        // Both halves cross-fade over 30 units of depth. For example, z = −15 gives FRONT 0.5 and
        // REAR 0.
        FRONT[idx] = (float) Mth.clamp(-z / 30.0, 0.0, 1.0);
        REAR[idx] = (float) Mth.clamp(z / 30.0, 0.0, 1.0);
        LENS_OK[idx] = true;
        // Samples in front of the hole's plane keep their direct direction.
        if (z <= 0.0) {
          LENSED[o3] = dirX;
          LENSED[o3 + 1] = dirY;
          LENSED[o3 + 2] = dirZ;
          continue;
        }
        double psi = Math.acos(cosPsi); // angle off the eye→hole axis
        // Falls with distance. For example, d = 100 and z = 50 give 36 * 50 / (100 * 150) = 0.12.
        double alpha = 36.0 * z / (d * (d + z)); // lensing strength
        if (psi * psi < 0.02 * alpha) {
          LENS_OK[idx] = false; // too close to the axis for a stable image
          continue;
        }
        // For the worked case above with psi = 0.1: phi1 = sqrt(0.01 + 0.48) = 0.7, so psiMid =
        // 0.4 and the image is pushed well off the axis.
        double phi1 = Math.sqrt(psi * psi + 4.0 * alpha);
        double dx = dirX - toBh.x * cosPsi; // component of the ray off the axis
        double dy = dirY - toBh.y * cosPsi;
        double dz = dirZ - toBh.z * cosPsi;
        double dLen = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A ray lying exactly on the axis has no off-axis part. inv becomes 0, so the result falls
        // back to the axis direction scaled by cosImg instead of dividing by zero.
        double inv = dLen < 1e-5 ? 0.0 : 1.0 / dLen;
        double psiMid = 0.5 * (psi + phi1);
        double cosImg = Math.cos(psiMid);
        double sinImg = Math.sin(psiMid) * inv;
        LENSED[o3] = toBh.x * cosImg + dx * sinImg;
        LENSED[o3 + 1] = toBh.y * cosImg + dy * sinImg;
        LENSED[o3 + 2] = toBh.z * cosImg + dz * sinImg;
      }
    }

    // Per cell: behind the hole or not, and its nearness fade.
    for (int iaz = 0; iaz < around; iaz++) {
      double theta = Math.PI * 2 * (iaz + 0.5) / around;
      var radial = u.scale(Math.cos(theta)).add(v.scale(Math.sin(theta)));
      for (int irad = 0; irad < across; irad++) {
        var offset = radial.scale(34.0 + 266.0 * Math.pow((irad + 0.5) / across, 1.35));
        int cell = iaz * across + irad;
        // A cell counts as behind when its centre lies on the far side of the hole as seen from
        // the eye. That flag alone picks which disk() call draws it.
        BACK[cell] = offset.dot(toBh) > 0.0;
        double dist = bh.add(offset).distanceTo(eye);
        FADE[cell] = dist < 6.0 ? 0f : AnomalySky.near(dist, 10.0, 60.0);
      }
    }
  }

  /** True when two corners sit more than about 25° apart on the sky. */
  private static boolean huge(double[] s, int i00, int i11) {
    // 0.094 is 1 − cos 25°, so this rejects diagonals wider than about 25°.
    double ang = 1.0 - (s[i00 * 3] * s[i11 * 3] + s[i00 * 3 + 1] * s[i11 * 3 + 1] + s[i00 * 3 + 2] * s[i11 * 3 + 2]);
    return ang > 0.094;
  }

  /**
   * True when lensing stretched a cell's diagonal far beyond its direct size (nine
   * times plus a little slack); such a cell would smear across the sky.
   */
  private static boolean stretched(int i00, int i11) {
    double direct = 1.0 - (DIRECT[i00 * 3] * DIRECT[i11 * 3]
        + DIRECT[i00 * 3 + 1] * DIRECT[i11 * 3 + 1]
        + DIRECT[i00 * 3 + 2] * DIRECT[i11 * 3 + 2]);
    double lensed = 1.0 - (LENSED[i00 * 3] * LENSED[i11 * 3]
        + LENSED[i00 * 3 + 1] * LENSED[i11 * 3 + 1]
        + LENSED[i00 * 3 + 2] * LENSED[i11 * 3 + 2]);
    // 1 − cos grows with the square of the angle, so a factor of 9 here is about 3× in angle. The
    // 0.0004 slack (about 1.6°) keeps cells whose direct size is near zero from being rejected.
    return lensed > direct * 9.0 + 0.0004;
  }

  /**
   * Emits one half of the disk.
   *
   * @param back true = the cells behind the hole, drawn through their lensed directions
   *             and faded by {@code REAR}; false = the near cells at their direct
   *             directions, faded by {@code FRONT}.
   */
  private static void disk(Frame g, int around, int across, boolean back) {
    var m = g.mesh;
    double[] dirs = back ? LENSED : DIRECT;
    // Base pass, then the glow pass over the same samples.
    for (int pass = 0; pass < 2; pass++) {
      boolean halo = pass == 1;
      // Only the lensed half drops its glow pass at lower glow quality. The near half always gets
      // both passes.
      if (halo && back && !Quality.glow()) {
        continue;
      }
      int[] tint = halo ? GLOW : BASE;
      int base = m.quads;
      for (int iaz = 0; iaz < around; iaz++) {
        int row0 = iaz * (across + 1);
        // The modulo closes the ring: the last azimuth column joins back onto the first.
        int row1 = ((iaz + 1) % around) * (across + 1);
        for (int irad = 0; irad < across; irad++) {
          if (BACK[iaz * across + irad] != back) {
            continue; // belongs to the other half
          }
          int i00 = row0 + irad;
          int i01 = i00 + 1;
          int i10 = row1 + irad;
          int i11 = i10 + 1;
          // Each corner fades by nearness times its front or rear weight. This lets a cell
          // straddling the hole's plane blend between the two halves.
          float fade = VFADE[i00] * (back ? REAR : FRONT)[i00];
          float f01 = VFADE[i01] * (back ? REAR : FRONT)[i01];
          float f10 = VFADE[i10] * (back ? REAR : FRONT)[i10];
          float f11 = VFADE[i11] * (back ? REAR : FRONT)[i11];
          if (fade <= 0 && f01 <= 0 && f10 <= 0 && f11 <= 0) {
            continue;
          }
          if (huge(dirs, i00, i11) || huge(dirs, i01, i10)
              || back && (!LENS_OK[i00] || !LENS_OK[i11] || !LENS_OK[i10] || !LENS_OK[i01]
                  || stretched(i00, i11) || stretched(i01, i10))) {
            continue;
          }
          // The corners go round the quad in the order 00, 01, 11, 10. Swapping any two would make
          // the quad cross itself.
          m.vertex(dirs[i00 * 3], dirs[i00 * 3 + 1], dirs[i00 * 3 + 2], Rgb.fade(tint[i00], fade));
          m.vertex(dirs[i01 * 3], dirs[i01 * 3 + 1], dirs[i01 * 3 + 2], Rgb.fade(tint[i01], f01));
          m.vertex(dirs[i11 * 3], dirs[i11 * 3 + 1], dirs[i11 * 3 + 2], Rgb.fade(tint[i11], f11));
          m.vertex(dirs[i10 * 3], dirs[i10 * 3 + 1], dirs[i10 * 3 + 2], Rgb.fade(tint[i10], f10));
          // vertex() does not advance the count. Parts are measured from m.quads, so it is bumped
          // once per four vertices.
          m.quads++;
        }
      }
      g.part(base, halo);
    }
  }

  /**
   * The jets: two beams along ±axis, dimming and widening away from the hole, with a
   * travelling shimmer when motion is on.
   */
  private void jets(Frame g, double t) {
    int base = g.mesh.quads;
    int segs = Quality.high() ? 12 : 8;
    for (int jet = 0; jet < 2; jet++) {
      var axis = DeepBodies.DISK_AXIS.scale(jet == 0 ? 1.0 : -1.0);
      for (int seg = 0; seg < segs; seg++) {
        double a0 = 36.0 + Math.pow((double) seg / segs, 1.5) * 1264.0;
        double a1 = 36.0 + Math.pow((double) (seg + 1) / segs, 1.5) * 1264.0;
        var p0 = g.center.add(axis.scale(a0));
        var p1 = g.center.add(axis.scale(a1));
        if (Num.segment(p0, p1, g.eye) < 16.0) {
          continue; // too close to resolve on screen
        }
        double s0 = g.motion ? 0.75 + 0.25 * Math.sin(a0 * 0.03 - t * 6.0) : 1.0;
        float b0 = (float) (s0 * (1.0 - a0 / 1300.0 * 0.8));
        float b1 = (float) (s0 * (1.0 - a1 / 1300.0 * 0.8));
        double w0 = 9.0 + a0 * 0.02;
        double w1 = 9.0 + a1 * 0.02;
        beam(g, p0, p1, w0 * 1.6, w1 * 1.6, 0x7CA8FF, 0.32f * b0, 0.32f * b1);
        beam(g, p0, p1, w0 * 0.45, w1 * 0.45, 0xF0F8FF, 0.85f * b0, 0.85f * b1);
      }
    }
    g.part(base, true);
  }

  private static int heat(double temp) {
    double c = Mth.clamp(temp, 0.0, 1.0);
    double pos = c * (HEAT.length - 1);
    // The index is capped so that i + 1 stays inside HEAT. For example, temp 1 gives pos 5, i = 4
    // and fraction 1, which is exactly HEAT[5]; temp 0.5 lands halfway between HEAT[2] and
    // HEAT[3].
    int i = Math.min(HEAT.length - 2, (int) Math.floor(pos));
    return Rgb.mix(HEAT[i], HEAT[i + 1], (float) (pos - i));
  }

  private static double sq(double x) {
    return x * x;
  }

  @Override
  StellarLooks.Star[] stars() {
    return STARS;
  }

  @Override
  int glowTint(StellarLooks.Star star) {
    return 0x8CB4FF; // the giant's corona colour
  }

  @Override
  float light() {
    return 0.5f;
  }

  @Override
  int lightTint() {
    return 0xA8C0FF;
  }
}
