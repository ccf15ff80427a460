/*
 * Builds glowing sky geometry for the ice moons as quads on a unit sphere around the eye, written
 * into a SkyMesh. paint picks one scene per frame. On the Enceladus surface it draws jet curtains
 * along the stripes. On Triton it draws a chain rising from the tallest anchor-iron column. In
 * solar-system space it draws a ray fan from Enceladus's south pole. Every scene ends in beam or
 * soft, which turn world points into eye directions and widen them by an angular half-width.
 * Static fields cache the anchor search for the current level and the fading value returned by
 * plume between calls.
 */
package me.welbevik.unbound.client.space;

import java.util.Locale;

import me.welbevik.unbound.block.small.PlumeVentBlock;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.weather.ClientWeather;
import me.welbevik.unbound.registry.ModBlocks;
import me.welbevik.unbound.space.SpaceMap;
import me.welbevik.unbound.space.small.IceMoons;
import me.welbevik.unbound.util.Since;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Рисует небо ледяных лун: веер гейзеров Энцелада, видимый из космоса, струи над
 * полосами разлома на самом Энцеладе и цепь от якоря на Тритоне к Нептуну.
 * Сила струй берётся из {@link IceMoons#tide}.
 */
public final class IceMoonSky {

  /** Цвет струй. */
  private static final int JET = 0xcfefff;
  /** Цвет цепи. */
  private static final int CHAIN = 0x9ce8ff;

  /**
   * Sets the longest surface jet before fuel scaling. It is also the largest |z| at which inPlume
   * still counts the camera as inside a stripe.
   */
  private static final double CURTAIN = 250.0;
  /** Шаг вдоль полосы между струями, в блоках. */
  private static final double STEP = 13.0;

  /** Направление на Нептун: 42° над горизонтом, в сторону −z. */
  private static final Vec3 TO_NEPTUNE = new Vec3(0, Math.sin(Math.toRadians(42)), -Math.cos(Math.toRadians(42)));
  /**
   * Fallback y of the chain's lower end, used until an anchor column has been found.
   */
  private static final double CHAIN_TOP = 240.0;
  /**
   * Topmost anchor-iron point from the last search, kept while the station centre's chunk is
   * unloaded.
   */
  private static @Nullable Vec3 chainTop;
  /**
   * True only after a search with the centre chunk loaded found no anchor column; chain then draws
   * nothing.
   */
  private static boolean chainMissing;
  /**
   * Level the cached search belongs to; a different level clears all cached fields.
   */
  private static @Nullable ClientLevel chainLevel;
  private static long chainSeen = Long.MIN_VALUE;
  /**
   * Count of searches run, reported only by chainState.
   */
  private static int chainSearches;

  /**
   * Last plume value that was not below the fading value, and the Util.getMillis time when it was
   * set.
   */
  private static float held;
  private static long heldAt;

  private IceMoonSky() {}

  static void paint(SkyMesh mesh, Vec3 eye, double time) {
    var minecraft = Minecraft.getInstance();
    var level = minecraft.level;
    if (level == null) return;
    // On a moon surface this returns without drawing the fan, so fan and surface scenes never
    // share a frame.
    if (MoonSky.active(level)) {
      if (MoonSky.submerged()) return;
      // Surface scenes measure from the camera position, while fan uses the eye passed in.
      var camera = minecraft.gameRenderer.mainCamera().position();
      if (level.dimension().equals(IceMoons.ENCELADUS)) {
        curtain(mesh, level, camera, time);
      } else if (level.dimension().equals(IceMoons.TRITON)) {
        chain(mesh, level, camera, time);
      }
      return;
    }
    if (SpaceMap.SOLAR_SYSTEM.equals(SpaceEye.space(level))) fan(mesh, eye, time);
  }

  private static Vec3 south() {
    // Flips the body's axis so the geyser scenes and inPlume all work from the south pole.
    return SpaceMap.ENCELADUS.axis().scale(-1);
  }

  /**
   * Веер гейзеров с южного полюса Энцелада, видимый из космоса: четыре пучка лучей,
   * каждый луч тихо пульсирует, а на высоком качестве к ним добавляются широкие ореолы.
   */
  private static void fan(SkyMesh mesh, Vec3 eye, double time) {
    var body = SpaceMap.ENCELADUS;
    var center = body.center();
    double radius = body.radius();
    double distance = center.distanceTo(eye);
    // Draws only between 1.02 and 140 radii from the centre. For a radius of 100 that is 102 to 14
    // 000.
    if (distance < radius * 1.02 || distance > radius * 140) return;
    Vec3 axis = south();
    // across is perpendicular to both the south axis and +z. Together with rising it spreads
    // clusters sideways and rays within a cluster.
    Vec3 across = axis.cross(new Vec3(0, 0, 1)).normalize();
    Vec3 rising = new Vec3(0, 0, 1);
    // Scales time by 20 before passing it to tide as a tick count.
    float tide = IceMoons.tide((long) (time * 20));
    int layers = Quality.layers(3);
    int rays = Quality.low() ? 3 : Quality.high() ? 7 : 5;
    for (int cluster = 0; cluster < 4; cluster++) {
      // Clusters 0 to 3 sit at offsets −0.165, −0.055, 0.055 and 0.165 along across.
      double shift = (cluster - 1.5) * 0.11;
      for (int ray = 0; ray < rays; ray++) {
        int seed = cluster * 7 + ray * 3;
        // Spreads rays evenly across ±0.26 with up to ±0.03 jitter. With 5 rays, ray 0 gets −0.26
        // and ray 2 gets 0 before jitter.
        double fan = ((double) ray / (rays - 1) - 0.5) * 0.52 + (hash(seed + 5) - 0.5) * 0.06;
        // wax swings between 0.56 and 1.0, each ray at its own rate and phase, and dims alpha
        // along with length.
        double wax = 0.78 + 0.22 * Math.sin(time * (0.9 + seed * 0.07) + seed * 1.7);
        // Starts each ray at 0.995 of the radius, just under the surface, so its root is not seen
        // floating.
        Vec3 from = center.add(
          axis.add(across.scale(shift)).add(rising.scale(fan)).normalize().scale(radius * 0.995));
        Vec3 direction = axis.add(across.scale(shift * 2.6 + (hash(seed + 6) - 0.5) * 0.12)).add(rising.scale(fan * 1.5)).normalize();
        // Length runs from 1 to 3.3 radii by the ray's hash, then is scaled by tide and wax.
        double length = radius * (1.0 + 2.3 * hash(seed)) * tide * wax;
        ray(mesh, eye, center, radius, from, direction, length, radius * 0.012, radius * 0.07, 0.5F * (float) wax);
        // The second pass is longer and wider and drawn at alpha 0.14, giving a halo around each
        // ray.
        if (layers > 1) ray(mesh, eye, center, radius, from, direction, length * 1.15, radius * 0.04, radius * 0.20, 0.14F);
      }
    }
    if (layers > 2) {
      Vec3 from = center.add(axis.scale(radius * 0.98));
      for (int hood = 0; hood < 3; hood++) {
        // Hood widths are 0.35, 0.70 and 1.05 radii, and lengths are 3.4, 2.9 and 2.4 radii, each
        // scaled by tide.
        double width = 0.35 + hood * 0.35;
        ray(mesh, eye, center, radius, from, axis, radius * (3.4 - hood * 0.5) * tide,
          radius * width * 0.5, radius * width * 1.6, 0.03F);
      }
    }
  }

  private static void ray(SkyMesh mesh, Vec3 eye, Vec3 center, double radius,
                          Vec3 from, Vec3 direction, double length, double startRadius, double endRadius, float alpha) {
    // Five segments let occlusion and the quadratic fade work piecewise. The segment starting at a
    // = 0.4 begins at alpha × 0.36.
    final int segments = 5;
    for (int i = 0; i < segments; i++) {
      double a = (double) i / segments;
      double b = (double) (i + 1) / segments;
      var va = from.add(direction.scale(length * a));
      var vb = from.add(direction.scale(length * b));
      // Tests only the midpoint, so a segment crossing the disc edge is drawn or dropped as a
      // whole.
      if (hidden(eye, va.add(vb).scale(0.5), center, radius)) continue;
      beam(mesh, eye, va, vb,
        Mth.lerp(a, startRadius, endRadius), Mth.lerp(b, startRadius, endRadius),
        SkyMesh.argb(JET, alpha * (float) ((1 - a) * (1 - a))),
        SkyMesh.argb(JET, alpha * (float) ((1 - b) * (1 - b))), null);
    }
  }

  /** Точка скрыта, если луна заслоняет её от глаза. */
  private static boolean hidden(Vec3 eye, Vec3 point, Vec3 center, double radius) {
    // Projects the moon's centre onto the eye-to-point line. along is the distance from the eye to
    // the closest approach.
    var toPoint = point.subtract(eye);
    double span = toPoint.length();
    // A point at the eye has no direction and counts as visible.
    if (span < 1.0e-6) return false;
    double along = center.subtract(eye).dot(toPoint) / span;
    // The moon occludes only if the closest approach lies between the eye and the point.
    if (along <= 0 || along >= span) return false;
    // Compares the squared miss distance with a radius squared shrunk by 1.5%, so points grazing
    // the limb stay visible.
    return center.distanceToSqr(eye) - along * along < radius * radius * 0.985;
  }

  /**
   * Насколько камера сейчас внутри плюма: 0 снаружи, не больше 0.8. После выхода из
   * плюма значение спадает до нуля за девять секунд.
   */
  public static float plume() {
    float inPlume = inPlume();
    long now = Util.getMillis();
    // The held value decays by 1 per 9000 ms. A held 0.8 reaches zero after 7.2 s.
    float clearing = Math.max(0, held - (now - heldAt) / 9_000f);
    // A fresh reading at or above the decayed value becomes the new peak, so entering a plume
    // takes effect at once.
    if (inPlume >= clearing) {
      held = inPlume;
      heldAt = now;
    } else {
      inPlume = clearing;
    }
    return Math.min(0.8F, inPlume);
  }

  private static float inPlume() {
    var minecraft = Minecraft.getInstance();
    var level = minecraft.level;
    if (level == null) return 0;
    if (level.dimension().equals(IceMoons.ENCELADUS)) {
      var camera = minecraft.gameRenderer.mainCamera().position();
      // Outside |z| of 250 or above y 329, the surface plume is zero.
      if (Math.abs(camera.z) > CURTAIN || camera.y > 329.0) return 0;
      float nearest = 0;
      for (double stripe : IceMoons.STRIPES) {
        // Closeness to the nearest stripe is 1 at its x and 0 at 14 blocks away. At 7 blocks it is
        // 0.5.
        nearest = Math.max(nearest, 1 - (float) Math.abs(camera.x - stripe) / 14.0F);
      }
      return Mth.clamp(nearest, 0, 1) * IceMoons.tide(level.getGameTime());
    }
    // The space plume needs the solar-system space and no active moon surface, the same test paint
    // uses for the fan.
    if (MoonSky.active(level) || !SpaceMap.SOLAR_SYSTEM.equals(SpaceEye.space(level))) return 0;
    var body = SpaceMap.ENCELADUS;
    Vec3 offset = SpaceEye.position().subtract(body.center());
    Vec3 axis = south();
    // along is the height from the centre along the south axis. Only 0.8 to 4.2 radii count.
    double along = offset.dot(axis);
    double radius = body.radius();
    if (along < radius * 0.8 || along > radius * 4.2) return 0;
    // Конус плюма расширяется с высотой над южным полюсом и слабеет к его верхней границе.
    float atVent = Mth.clamp((float) ((1 - offset.subtract(axis.scale(along)).length()
      / (radius * 0.3 + (along - radius) * 0.55)) * 2.4), 0, 1);
    // Full up to 1.02 radii above the surface, then fading. At along = 4.2 radii it is 1.3 − 3.2 /
    // 3.4 ≈ 0.36.
    float plume = Mth.clamp((float) (1.3 - (along - radius) / (radius * 3.4)), 0, 1);
    return atVent * plume;
  }

  private static void curtain(SkyMesh mesh, ClientLevel level, Vec3 eye, double time) {
    double dx = eye.x - 889.0, dz = eye.z - 0.0;
    // Draws only within 1800 blocks horizontally of x 889, z 0, and only when Quality.glow allows
    // it.
    if (dx * dx + dz * dz > 1_800.0 * 1_800.0 || !Quality.glow()) return;

    // Transposes MoonSky.rotation once per frame; beam and soft apply it to every direction.
    Matrix3f toCamera = new Matrix3f(MoonSky.rotation()).transpose();
    long now = level.getGameTime();
    float tide = IceMoons.tide(now);
    // Adds 0.4 times the plume_snow weather strength on top of tide.
    float snow = tide * (1.0F + 0.4F * ClientWeather.strength("plume_snow"));
    int cores = Quality.layers(2);
    // With step 13 each stripe has 34 vents from z −220 to 209. On low quality the step is 26,
    // giving 17.
    double step = Quality.low() ? STEP * 2 : STEP;
    var vent = new BlockPos.MutableBlockPos();

    for (double stripe : IceMoons.STRIPES) {
      int shift = 0;
      if (Quality.layers(3) > 2) {
        // Широкая лента вдоль всей полосы, тем ярче, чем дальше от неё камера.
        float span = 0.05F * snow * Mth.clamp((float) (Math.abs(eye.x - stripe) / 160.0), 0, 1);
        ribbon(mesh, eye,
          new Vec3(stripe, 119.0, 210),
          new Vec3(stripe, 119.0, -210),
          60, SkyMesh.argb(0x9fd8f4, span), toCamera);
      }
      // shift counts vents along the stripe, so every jet gets a distinct seed.
      for (double along = -220; along <= 220; along += step, shift++) {
        vent.set(Mth.floor(stripe), Mth.floor(79.0), Mth.floor(along));
        // Samples the vent force at block y 79 under the jet, the same call PlumeVentBlock makes
        // for TIGER vents, so the sky jets follow the blocks.
        float fuel = PlumeVentBlock.force(PlumeVentBlock.Kind.TIGER, now, vent) * snow;
        if (fuel < 0.05F) continue;
        // Dims jets near the camera: at least 0.12 within about 13 blocks, full at 110 blocks or
        // more.
        float calm = Mth.clamp((float) (Math.sqrt((eye.x - stripe) * (eye.x - stripe) + (eye.z - along) * (eye.z - along)) / 110), 0.12F, 1);

        int seed = shift * 5 + (int) stripe;
        double drift = Math.sin(time * 0.6 + seed) * 5.0;
        // Length is 40–100% of CURTAIN by hash, times fuel.
        double length = CURTAIN * (0.4 + 0.6 * hash(seed)) * fuel;
        // Jitters the root by up to ±2.5 blocks in x and ±4 in z, at y 89.
        var root = new Vec3(stripe + (hash(seed + 3) - 0.5) * 5, 89.0, along + (hash(seed + 4) - 0.5) * 8);
        var crown = root.add((hash(seed + 1) - 0.5) * 30 + drift, length, (hash(seed + 2) - 0.5) * 26);
        float strength = 0.36F * fuel * calm;
        // Alpha rises from the root to the point 12% up, then fades to the crown, so each jet is
        // brightest low.
        var middle = root.lerp(crown, 0.12);

        beam(mesh, eye, root, middle, 0.9, 1.2, SkyMesh.argb(JET, 0), SkyMesh.argb(JET, strength), toCamera);
        beam(mesh, eye, middle, crown, 1.2, 3.2, SkyMesh.argb(JET, strength), SkyMesh.argb(JET, 0), toCamera);
        if (cores > 1) {
          beam(mesh, eye, root, middle, 2.4, 3.1, SkyMesh.argb(0x9fd8f4, 0), SkyMesh.argb(0x9fd8f4, strength * 0.34F), toCamera);
          beam(mesh, eye, middle, crown, 3.1, 8.5, SkyMesh.argb(0x9fd8f4, strength * 0.34F), SkyMesh.argb(0x9fd8f4, 0), toCamera);
        }
      }
    }
  }

  private static Vec3 chainTop(ClientLevel level) {
    long now = level.getGameTime();
    // Switching levels drops the cached anchor so a top from another level is never reused.
    if (chainLevel != level) {
      chainLevel = level;
      chainTop = null;
      chainMissing = false;
      chainSeen = Long.MIN_VALUE;
    }
    /*
     * Раз в 100 тиков ищем верх якоря: самый высокий блок якорного железа выше 180
     * в загруженных чанках вокруг станции.
     */
    if (Since.passed(now, chainSeen, 100)) {
      chainSeen = now;
      chainSearches++;
      // >> 4 turns block coordinates into chunk coordinates.
      int centreX = Mth.floor(900.0) >> 4;
      int centreZ = Mth.floor(-200.0) >> 4;
      boolean centreLoaded = level.getChunkSource().getChunkNow(centreX, centreZ) != null;
      var found = new BlockPos.MutableBlockPos();
      int top = 0;
      // Samples every second column of an 81 × 81 square, 1681 columns, skipping those in unloaded
      // chunks.
      for (int dx = -40; dx <= 40; dx += 2) {
        for (int dz = -40; dz <= 40; dz += 2) {
          int x = Mth.floor(900.0) + dx;
          int z = Mth.floor(-200.0) + dz;
          if (level.getChunkSource().getChunkNow(x >> 4, z >> 4) == null) continue;
          // The MOTION_BLOCKING height is one above the top blocking block, hence the check at at
          // − 1.
          int at = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
          // Keeps only columns taller than both the best so far and y 180.
          if (at <= top || at <= 180) continue;
          if (!level.getBlockState(found.set(x, at - 1, z)).is(ModBlocks.ANCHOR_IRON.get())) continue;
          top = at;
          chainTop = new Vec3(x + 0.5, at, z + 0.5);
        }
      }
      // When the centre chunk is unloaded, missing stays false and the earlier chainTop is kept.
      chainMissing = centreLoaded && top == 0;
      // Центр станции загружен, а якоря нет: цепь не рисуется.
      if (chainMissing) chainTop = null;
    }
    // Falls back to x 900, y 240, z −200 when nothing has been found.
    return chainTop != null ? chainTop : new Vec3(900.0, CHAIN_TOP, -200.0);
  }

  /** Состояние поиска якоря цепи для отладки. */
  public static String chainState() {
    // Locale.ROOT keeps the decimal point a dot regardless of the player's locale.
    String top = chainTop == null ? "assigned" : String.format(Locale.ROOT, "%.1f,%.1f,%.1f",
      chainTop.x, chainTop.y, chainTop.z);
    return "searches=" + chainSearches + " top=" + top + " missing=" + chainMissing;
  }

  /**
   * Цепь от якоря на Тритоне к Нептуну: звенья из четырёх балок, яркость которых
   * бежит волной, и на высоком качестве широкая дымка вдоль цепи.
   */
  private static void chain(SkyMesh mesh, ClientLevel level, Vec3 eye, double time) {
    double dx = eye.x - 900, dz = eye.z + 200;
    // Draws only within 2600 blocks horizontally of x 900, z −200, and only when glow is on.
    if (dx * dx + dz * dz > 2_600 * 2_600 || !Quality.glow()) return;
    Vec3 top = chainTop(level);
    // Read after chainTop, since that call may run a search that sets it.
    if (chainMissing) return;
    Matrix3f toCamera = new Matrix3f(MoonSky.rotation()).transpose();
    // The chain rises straight 150 blocks to the knee, then bends toward a point 1700 blocks away
    // in the Neptune direction.
    Vec3 knee = top.add(0, 150, 0);
    Vec3 attractor = knee.add(TO_NEPTUNE.scale(1700.0));
    int links = Quality.low() ? 36 : Quality.high() ? 72 : 54;
    // full is the chain's nominal length: 54 links give 864.
    double step = 16.0, full = step * links;
    Vec3 across = new Vec3(1, 0, 0);
    var prev = top;
    for (int i = 0; i < links; i++) {
      double along = i * step / full;
      // Each link spans 21 blocks of a 16-block step, so neighbours overlap by 5.
      double next = ((i * step) + 21.0) / full;
      // Maps along to t = 0.55·along² + 0.05·along, which crowds links near the anchor and stops
      // near t = 0.6, short of the attractor. At along = 0.5, t is 0.1625.
      Vec3 a = curve(top, knee, attractor, along * along * 0.55 + along * 0.05);
      Vec3 b = curve(top, knee, attractor, next * next * 0.55 + next * 0.05);
      Vec3 direction = b.subtract(a).normalize();
      // The bright part of a sine runs along the chain, keeping shimmer between 0.55 and 1.
      float shimmer = 0.55F + 0.45F * (float) Math.max(0, Math.sin(time * 1.6 - i * 0.55));
      // Strength fades as (1 − along)^1.6 and ramps in over the first five links. Link 0 gets one
      // fifth.
      float strength = 0.4F * (float) Math.pow(1 - along, 1.6) * shimmer * Math.min(1, (i + 1) / 5.0F);
      // Dims links near the camera, down to 0.3 within 66 blocks.
      float calm = Mth.clamp((float) (a.distanceTo(eye) / 220), 0.3F, 1);
      float lit = strength * calm;
      if (lit < 0.01F) continue;

      int lightning = SkyMesh.argb(CHAIN, lit);
      var side = direction.cross(across);
      // If the link runs along x, the cross product vanishes and z is used as the side instead.
      if (side.lengthSqr() < 1.0e-6) side = new Vec3(0, 0, 1);
      else side = side.normalize();
      // Соседние звенья повёрнуты друг к другу на четверть оборота.
      var mark = (i % 2 == 0 ? across : side).scale(5);
      // These four beams form a rectangle 10 blocks wide: two rails along the link and two rungs
      // across its ends.
      beam(mesh, eye, a.add(mark), b.add(mark), 0.9, 0.9, lightning, lightning, toCamera);
      beam(mesh, eye, a.subtract(mark), b.subtract(mark), 0.9, 0.9, lightning, lightning, toCamera);
      beam(mesh, eye, a.add(mark), a.subtract(mark), 0.9, 0.9, lightning, lightning, toCamera);
      beam(mesh, eye, b.add(mark), b.subtract(mark), 0.9, 0.9, lightning, lightning, toCamera);
      // Every sixth link adds a wide haze from the previous joint to the point six links ahead.
      // prev starts at the anchor top.
      if (i % 6 == 0 && Quality.layers(2) > 1) {
        double until = Math.min(1, along + 6 * step / full);
        var joint = curve(top, knee, attractor, until * until * 0.55 + until * 0.05);
        beam(mesh, eye, prev, joint, 12, 12,
          SkyMesh.argb(CHAIN, 0.045F * (float) Math.pow(1 - along, 1.6) * calm),
          SkyMesh.argb(CHAIN, 0.045F * (float) Math.pow(1 - along, 1.6) * calm * 0.7F), toCamera);
        prev = joint;
      }
    }
  }

  /** Квадратичная кривая Безье от a к c с опорной точкой b. */
  private static Vec3 curve(Vec3 a, Vec3 b, Vec3 c, double t) {
    // t = 0 gives a and t = 1 gives c.
    double na = (1 - t) * (1 - t), nb = 2 * t * (1 - t), nc = t * t;
    return new Vec3(a.x * na + b.x * nb + c.x * nc, a.y * na + b.y * nb + c.y * nc, a.z * na + b.z * nb + c.z * nc);
  }

  /** Полоса между двумя точками на сфере вокруг глаза, шириной r1 у p и r2 у q. */
  private static void beam(SkyMesh mesh, Vec3 eye, Vec3 p, Vec3 q, double r1, double r2, int c1, int c2, @Nullable Matrix3f toCamera) {
    var ap = p.subtract(eye);
    var aq = q.subtract(eye);
    double d1 = ap.length();
    double d2 = aq.length();
    // Skips when an endpoint sits on the eye, since it has no direction.
    if (d1 < 1.0e-3 || d2 < 1.0e-3) return;
    var u1 = ap.scale(1 / d1);
    var u2 = aq.scale(1 / d2);
    if (toCamera != null) {
      u1 = turn(toCamera, u1);
      u2 = turn(toCamera, u2);
    }
    var side = u1.cross(u2);
    // Parallel directions give no side vector, so the beam is dropped.
    if (side.lengthSqr() < 1.0e-12) return;
    side = side.normalize();
    // Half-width is the world radius over distance, an angular size capped at 0.6. A radius of 3.2
    // at 100 blocks gives 0.032.
    double half1 = Math.min(0.6, r1 / d1);
    double half2 = Math.min(0.6, r2 / d2);
    mesh.vertex(u1.x - side.x * half1, u1.y - side.y * half1, u1.z - side.z * half1, c1);
    mesh.vertex(u2.x - side.x * half2, u2.y - side.y * half2, u2.z - side.z * half2, c2);
    mesh.vertex(u2.x + side.x * half2, u2.y + side.y * half2, u2.z + side.z * half2, c2);
    mesh.vertex(u1.x + side.x * half1, u1.y + side.y * half1, u1.z + side.z * half1, c1);
    // Counts one quad per four vertices written.
    mesh.quads++;
  }

  private static void ribbon(SkyMesh mesh, Vec3 eye, Vec3 a, Vec3 b, double radius, int argb, @Nullable Matrix3f toCamera) {
    // The same colour with zero alpha, used for the faded ends.
    int clear = argb & 0x00ffffff;
    Vec3 b1 = a.lerp(b, 0.3);
    Vec3 b2 = a.lerp(b, 0.7);
    // Fades in over the first 30%, stays solid for the middle 40%, and fades out over the last
    // 30%.
    soft(mesh, eye, a, b1, radius, clear, argb, toCamera);
    soft(mesh, eye, b1, b2, radius, argb, argb, toCamera);
    soft(mesh, eye, b2, b, radius, argb, clear, toCamera);
  }

  private static void soft(SkyMesh mesh, Vec3 eye, Vec3 p, Vec3 q, double radius, int c1, int c2, @Nullable Matrix3f toCamera) {
    var ap = p.subtract(eye);
    var aq = q.subtract(eye);
    double d1 = ap.length();
    double d2 = aq.length();
    if (d1 < 1.0e-3 || d2 < 1.0e-3) return;
    var u1 = ap.scale(1 / d1);
    var u2 = aq.scale(1 / d2);
    if (toCamera != null) {
      u1 = turn(toCamera, u1);
      u2 = turn(toCamera, u2);
    }
    var side = u1.cross(u2);
    if (side.lengthSqr() < 1.0e-12) return;
    side = side.normalize();
    double half1 = Math.min(0.6, radius / d1);
    double half2 = Math.min(0.6, radius / d2);
    int z1 = c1 & 0x00ffffff;
    int z2 = c2 & 0x00ffffff;
    // Writes two quads, one per side, each opaque on the centre line and fading to zero alpha at
    // its edge.
    for (int edge = -1; edge <= 1; edge += 2) {
      mesh.vertex(u1.x, u1.y, u1.z, c1);
      mesh.vertex(u2.x, u2.y, u2.z, c2);
      mesh.vertex(u2.x + side.x * half2 * edge, u2.y + side.y * half2 * edge, u2.z + side.z * half2 * edge, z2);
      mesh.vertex(u1.x + side.x * half1 * edge, u1.y + side.y * half1 * edge, u1.z + side.z * half1 * edge, z1);
      mesh.quads++;
    }
  }

  private static Vec3 turn(Matrix3f toCamera, Vec3 v) {
    // Rotates in float precision through JOML and converts back to Vec3.
    var t = toCamera.transform(new Vector3f((float) v.x, (float) v.y, (float) v.z));
    return new Vec3(t.x(), t.y(), t.z());
  }

  /** Целочисленный хеш, сведённый к [0, 1]. */
  private static double hash(int seed) {
    // Multiplies and xor-shifts the seed, then keeps the low 16 bits, so the result lies in [0, 1]
    // with both ends reachable.
    int h = seed * 0x9E3779B9;
    h = (h ^ (h >>> 15)) * 0x85EBCA6B;
    return ((h ^ (h >>> 13)) & 0xFFFF) / 65535.0;
  }
}
