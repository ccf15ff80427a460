/*
 * Draws an energy-field dome and its effects around one block as textured quads, taking every
 * sprite from a 128×64 atlas. paint draws the shell for the current look (hexagon cells or a
 * smooth vertex-shaded haze), then the particles, rings and field lines, the contact edges on the
 * ground, impact ripples and the flash burst. tint draws a second, darker translucent pass of the
 * dome plus its ripple rings. Both entry points first store the pose, consumer and eye position in
 * static fields that every helper reads, and clear pose and consumer at the end, so the helpers
 * only work during one of these calls and calls must not overlap. Geometry is in block-local
 * coordinates around (0.5, 0.5, 0.5), and particle positions are recomputed each frame from the
 * time value and integer hashes.
 */
package me.welbevik.unbound.client.render.field;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import me.welbevik.unbound.machine.energy.Beams;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class FieldArt {

  /**
   * An atlas rectangle in normalised UVs; u and v interpolate linearly across it, so t=0 gives the
   * left or top edge and t=1 the right or bottom edge.
   */
  private record Sprite(float u0, float v0, float u1, float v1) {

    /**
     * Insets each edge by 0.02 texels so filtering never samples a neighbouring sprite; RING at
     * (64,0,32,32) becomes u 64.02/128 to 95.98/128.
     */
    static Sprite of(int u, int v, int w, int h) {
      return new Sprite((u + 0.02f) / WIDTH, (v + 0.02f) / HEIGHT, (u + w - 0.02f) / WIDTH, (v + h - 0.02f) / HEIGHT);
    }

    float u(float t) { return u0 + (u1 - u0) * t; }
    float v(float t) { return v0 + (v1 - v0) * t; }
  }

  /**
   * Atlas size in texels; every Sprite and hexagon UV is divided by these.
   */
  private static final float WIDTH = 128f, HEIGHT = 64f;
  private static final Sprite RING = Sprite.of(64, 0, 32, 32);
  private static final Sprite FLARE = Sprite.of(96, 0, 32, 32);
  private static final Sprite LINE = Sprite.of(0, 32, 32, 16);
  private static final Sprite VEIL = Sprite.of(0, 48, 32, 16);
  private static final Sprite GLOW = Sprite.of(32, 32, 16, 16);
  private static final Sprite SOLID = Sprite.of(33, 49, 6, 6);
  private static final Sprite SPARK = Sprite.of(48, 32, 8, 8);
  private static final Sprite BUBBLE = Sprite.of(56, 32, 8, 8);
  private static final Sprite MOTE = Sprite.of(48, 40, 8, 8);
  private static final Sprite DROP = Sprite.of(56, 40, 8, 8);
  private static final Sprite FIZZ = Sprite.of(40, 48, 8, 8);
  private static final Sprite STREAK = Sprite.of(64, 32, 8, 32);
  private static final Sprite ARC = Sprite.of(72, 32, 16, 16);
  private static final Sprite NODE = Sprite.of(88, 32, 8, 8);

  // Hexagon UVs: center first, then the six corners starting at the top.
  private static float[] hex(int u0, int v0) {
    // Holds 14 floats, center u,v then six corner pairs, with corners 15.5 texels from the center
    // of a 32×32 tile so they stay just inside it; corner(k) reads entries 2+2k and 3+2k.
    var t = new float[2 + 12];
    t[0] = (u0 + 16f) / WIDTH;
    t[1] = (v0 + 16f) / HEIGHT;
    for (int i = 0; i < 6; i++) {
      double a = Math.toRadians(-90 + 60.0 * i);
      t[2 + i * 2] = (float) ((u0 + 16.0 + 15.5 * Math.cos(a)) / WIDTH);
      t[3 + i * 2] = (float) ((v0 + 16.0 + 15.5 * Math.sin(a)) / HEIGHT);
    }
    return t;
  }

  /**
   * Two hexagon tiles side by side in the atlas' top row; AIR cells use the first, GRAVITY cells
   * the second.
   */
  private static final float[] HEX_AIR = hex(0, 0);
  private static final float[] HEX_LATTICE = hex(32, 0);

  private static final int AIR = 0x58D8F0, AIR_PALE = 0xC8F8FF;
  private static final int GRAVITY = 0xA67CF4, GRAVITY_PALE = 0xE6DAFF, GRAVITY_DEEP = 0x7A3CF0;
  private static final int ALKALI = 0xA8E03C, GOLD = 0xF2D24A;
  private static final int TURQUOISE = 0x5CE0E8;
  private static final int LINE_GOLD = 0xFFD36A;

  /**
   * Bit flags for Detail.parts: SHELL gates the dome surface and the contact edges, EXTRAS gates
   * particles, rings, ripples and flash effects.
   */
  public static final int SHELL = 1;
  public static final int EXTRAS = 2;
  public static final int ALL = SHELL | EXTRAS;

  /**
   * Per-call drawing target set by begin and nulled at the end of paint and tint; vertex
   * dereferences both, so helpers called outside those methods have no target.
   */
  private static PoseStack.Pose pose;
  private static VertexConsumer out;
  /**
   * When set, the nanoseconds spent inside paint and tint are added to profileNanos; nothing here
   * resets the total.
   */
  public static boolean profile;
  public static long profileNanos; 

  /**
   * Debug mask: bit 16 skips paint entirely, 4 the shell, 8 the extras, 2 the contact edges; tint
   * returns when bit 1 or 16 is set.
   */
  public static int skip;

  /**
   * Eye position in the same block-local frame, plus the camera's right (r*) and up (u*) axes in
   * world space; billboard builds its quads from the axes.
   */
  private static float ex, ey, ez, rx, ry, rz, ux, uy, uz;

  /**
   * Quality and fade settings from the caller: frequency selects the mesh density, particles
   * scales particle counts, lines the strand count, fade multiplies every alpha, pack changes
   * daylight scaling and parts holds the SHELL/EXTRAS flags.
   */
  public static final class Detail {
    public int frequency = 6;
    public float particles = 1f;
    public boolean glow = true;
    public int lines = 10;
    public float fade = 1f;
    public boolean pack;
    public int parts = ALL;
  }

  /**
   * Cached from the state at the start of paint so per-cell helpers need no extra arguments; tint
   * does not update them.
   */
  private static float day;
  private static boolean rippling;

  private FieldArt() {}

  private static void begin(PoseStack.Pose pose, VertexConsumer out) {
    FieldArt.pose = pose;
    FieldArt.out = out;
  }

  /**
   * Reused scratch vector for rotating the camera axes, so no allocation happens per call.
   */
  private static final Vector3f AXIS = new Vector3f();

  /**
   * Order matters: eye, camera axes, day and rippling are stored first because every helper reads
   * them, the shell goes before the extras, and the static target is cleared last.
   */
  public static void paint(PoseStack.Pose pose, VertexConsumer out, FieldState state, BlockGetter level, float ex, float ey, float ez,
      Quaternionf camera, double time, Detail d) {
    // Bits 4 and 8 of skip turn off shell and extras individually, on top of the caller's
    // Detail.parts.
    if ((skip & 16) != 0) return;
    long t0 = profile ? System.nanoTime() : 0;
    boolean shell = (skip & 4) == 0 && (d.parts & SHELL) != 0;
    boolean extras = (skip & 8) == 0 && (d.parts & EXTRAS) != 0;
    begin(pose, out);
    FieldArt.ex = ex;
    FieldArt.ey = ey;
    FieldArt.ez = ez;
    // Rotating the unit X and Y axes by the camera quaternion gives the screen-right and screen-up
    // directions billboards are spread along.
    camera.transform(AXIS.set(1, 0, 0));
    rx = AXIS.x;
    ry = AXIS.y;
    rz = AXIS.z;
    camera.transform(AXIS.set(0, 1, 0));
    ux = AXIS.x;
    uy = AXIS.y;
    uz = AXIS.z;
    // Wrapping the tick count keeps the float phase small enough for precise sine arguments;
    // animations can jump once per wrap.
    float phase = (float) (time % 240000);

    day = state.daylight;
    rippling = state.rippling(time);

    float span = state.span(time);
    float r = state.radius(time) * span;
    float alpha = state.visible(time) * d.fade;
    float surge = state.power(time);
    float flare = state.flash(time);
    float idle = state.sinceIdle(time);
    // Power maps to 0.28–1.0 brightness, so a field at zero power stays faintly visible; during
    // the first 18 ticks after going idle it flickers by a factor of 0.5–1.0.
    float energy = 0.28f + 0.72f * surge;
    if (idle >= 0 && idle < 18)
      energy *= 0.75f + 0.25f * Mth.sin(idle * 2.3f);

    // For 12 ticks after the field is hidden, alpha flickers between 0.4 and 1.0 of its value
    // before it fades out.
    if (!state.shown) {
      float undressed = (float) (time - state.hiddenAt());
      if (undressed >= 0 && undressed < 12)
        alpha *= 0.7f + 0.3f * Mth.sin(undressed * 3.1f);
    }
    // Saved before energy and daylight scaling so the contact edges fade with visibility and
    // grow-in only.
    float faded = alpha;
    // Daylight dims the shell by up to 22%; with pack set it is then multiplied by 0.8–1.2, so at
    // full day 0.78 × 1.2 gives 0.936.
    alpha = alpha * energy * (1f - 0.22f * day);
    if (d.pack)
      alpha *= 0.8f + 0.4f * day;
    // Below these thresholds only ripple patches are drawn for AIR and GRAVITY and nothing for the
    // other looks.
    boolean filled = alpha > 0.004f && r > 0.05f;

    // Buried-cell masks are only computed once the field has finished growing and sits at its
    // target radius, since the mask depends on the radius; it must come from the same mesh that
    // cells later indexes.
    boolean full = filled && span > 0.999f && Math.abs(r - state.radius) < 0.01f;
    byte[] under = full && (state.look == FieldState.Look.AIR || state.look == FieldState.Look.GRAVITY)
        ? state.buried(level, FieldMesh.of(d.frequency), r)
        : null;
    switch (state.look) {
      // AIR draws blue hex cells with the rising scan band enabled, plus a scan ring and bubbles;
      // an unfilled field only shows ripple patches on a mesh capped at frequency 9.
      case AIR -> {
        if (filled) {
          if (shell)
            cells(state, FieldMesh.of(d.frequency), under, r, alpha, flare, phase, time, HEX_AIR, AIR, AIR_PALE, 0.30f, true);
          if (extras) {
            scanRing(r, alpha * surge, phase, d);
            bubbles(state, r, alpha * surge, phase, d);
          }
        } else if (shell)
          patch(state, FieldMesh.of(Math.min(d.frequency, 9)), r, phase, time, HEX_AIR, AIR, AIR_PALE);
      }
      // GRAVITY uses the lattice tiles, deepens its base colour toward violet with daylight, and
      // adds contracting ground rings and falling sparks.
      case GRAVITY -> {
        if (filled) {
          if (shell)
            cells(state, FieldMesh.of(d.frequency), under, r, alpha * (1f - 0.10f * day), flare, phase, time, HEX_LATTICE,
                mix(GRAVITY, GRAVITY_DEEP, day), GRAVITY_PALE, 0.32f, false);
          if (extras) {
            rings(state, r, alpha * surge, phase, d);
            sparks(state, r, alpha * surge, phase, d);
          }
        } else if (shell)
          patch(state, FieldMesh.of(Math.min(d.frequency, 9)), r, phase, time, HEX_LATTICE, GRAVITY,
              GRAVITY_PALE);
      }
      // ACID draws a churning two-colour haze with low contrast and a strong rim, plus moving veil
      // strands and rising vapour; its buried mask is built from the haze mesh, not the hex mesh.
      case ACID -> {
        if (filled) {
          if (shell)
            haze(state, hazeMesh(d), full ? state.buried(level, hazeMesh(d), r) : null, r, alpha, flare, phase, time, ALKALI, GOLD, 0.05f, 0.50f);
          if (extras) {
            veil(state, r, alpha * (0.4f + 0.6f * surge), phase, d);
            vapour(state, r, alpha * surge, phase, d);
          }
        }
      }
      case INDUCTION -> {
        if (filled) {
          // Daylight raises induction brightness by up to 1.8×, and the results are clamped to 1
          // before use.
          float glowBoost = 1f + 0.8f * day;
          if (shell)
            haze(state, hazeMesh(d), full ? state.buried(level, hazeMesh(d), r) : null, r, Math.min(1f, alpha * 0.8f * glowBoost), flare,
                phase, time, TURQUOISE, TURQUOISE, 0.035f, 0.70f);
          if (extras) {
            lines(state, r, Math.min(1f, alpha * glowBoost), surge, phase, d);
            crackle(state, r, alpha * surge, phase, d);
          }
        }
      }
    }
    // Contact edges follow the shell flag but have their own skip bit 2; grown^4 keeps them nearly
    // invisible until the dome has almost finished growing, e.g. span 0.5 gives 0.0625.
    if (filled && (skip & 2) == 0 && (d.parts & SHELL) != 0) {
      float grown = Mth.clamp(span, 0f, 1f);
      contact(state, faded * (grown * (grown * grown * grown)) * (d.pack ? 0.8f : 1f) * (0.7f + 0.3f * surge), surge, phase, d);
    }
    if (extras)
      ripples(state, r, phase, time, d);

    // Age since the last flash, or -1 when extras are off so both flash effects below are skipped.
    float born = extras ? (float) (time - state.flashAt()) : -1;
    if (born >= 0 && born < 20 && r > 0.5f) {
      float bt = born / 20f;
      // The burst ring eases out to the full radius: at bt 0.5 it reaches 1 − 0.25 = 75% of the
      // radius while fading linearly.
      float br = state.radius * (1f - (1f - bt) * (1f - bt));
      float bf = (1f - bt) * d.fade;
      int core = color(state);
      groundRing(br, 56, 0.20f + 0.30f * (1f - bt), argb(lighter(core, 0.5f), bf),
          d.glow ? argb(core, bf * 0.4f) : 0);
    }
    if (born >= 0 && born < 22 && d.particles > 0)
      sparksOut(state, born, d);

    // Flash glow sits just above the block's top face; the flare sprite spins at twice the phase
    // rate and a wider soft glow lies beneath it.
    if (flare > 0.01f && d.glow && extras) {
      float size = 0.8f + 2.2f * flare;
      billboard(0.5f, 1.05f, 0.5f, size, FLARE, lighter(color(state), 0.5f), flare * d.fade, phase * 2);
      billboard(0.5f, 1.05f, 0.5f, size * 1.5f, GLOW, color(state), flare * 0.5f * d.fade, 0);
    }

    // Clearing the target means any later stray helper call fails instead of writing into a stale
    // buffer.
    FieldArt.out = null;
    FieldArt.pose = null;
    if (profile) profileNanos += System.nanoTime() - t0;
  }

  /**
   * Returns early when the tint would be near invisible (unless a ripple is active), the field is
   * tiny, or it is dark; everything is scaled by daylight, so at night nothing is drawn.
   */
  public static void tint(PoseStack.Pose pose, VertexConsumer out, FieldState state, BlockGetter level, float ex, float ey, float ez,
      double time, Detail d) {
    float span = state.span(time);
    float r = state.radius(time) * span;
    float amount = state.visible(time) * d.fade * state.daylight * (0.35f + 0.65f * state.power(time));
    if ((amount < 0.01f && !state.rippling(time)) || r < 0.05f || state.daylight < 0.05f)
      return;
    // Mask 0x11 covers skip bits 1 and 16; this check comes after the visibility test, so the
    // profile timer only runs for passes that draw.
    if ((skip & 0x11) != 0)
      return;
    long t0 = profile ? System.nanoTime() : 0;
    begin(pose, out);
    FieldArt.ex = ex;
    FieldArt.ey = ey;
    FieldArt.ez = ez;
    float now = (float) (time % 240000);
    // A coarser dome than the shell, frequency one below the setting and kept within 4–6.
    var dome = FieldMesh.of(Mth.clamp(d.frequency - 1, 4, 6));
    byte[] buried = span > 0.999f && Math.abs(r - state.radius) < 0.01f ? state.buried(level, dome, r) : null;

    int tint;
    float floor, help;
    // Each look has its own dark tint, a base opacity (floor) and an extra amount added at grazing
    // angles (help).
    switch (state.look) {
      case AIR -> { tint = 0x1C7FAE; floor = 0.03f; help = 0.16f; }
      case GRAVITY -> { tint = 0x4A22A8; floor = 0.05f; help = 0.20f; }
      case ACID -> { tint = 0x5C7C0C; floor = 0.13f; help = 0.30f; }
      default -> { tint = 0x0C6670; floor = 0.07f; help = 0.26f; }
    }
    boolean churn = state.look == FieldState.Look.ACID;
    float[] c = dome.centers;
    // Shared with haze; when too small it grows to the cell count of the frequency-12 mesh so
    // later calls reuse it.
    if (shades.length < dome.cells)
      shades = new int[FieldMesh.of(12).cells];
    for (int i = 0; i < dome.cells; i++) {
      float nx = c[i * 3], ny = c[i * 3 + 1], nz = c[i * 3 + 2];
      // Vector from the cell's point on the dome to the eye, both measured from the block center.
      float wx = ex - 0.5f - nx * r, wy = ey - 0.5f - ny * r, wz = ez - 0.5f - nz * r;
      float depth = Mth.sqrt(wx * wx + wy * wy + wz * wz) + 1e-4f;
      // view is 0 when looking straight at the cell and 1 at a grazing angle, so the edge of the
      // dome tints more strongly.
      float view = 1f - Math.abs((nx * wx + ny * wy + nz * wz) / depth);
      float k = floor + help * view * view;
      if (churn) {
        float flow = 0.5f + 0.5f * Mth.sin(ny * 11f + now * 0.09f + Mth.sin(nz * 3f + nx * 2f) * 1.5f);
        k *= 0.6f + 0.6f * flow;
      }
      // Cells within 0.8 blocks of the eye get no tint, rising to full at 3.3 blocks: depth 2.05
      // gives (2.05 − 0.8)/2.5 = 0.5; the result is capped at alpha 0.60.
      float s = k * (amount * Mth.clamp((depth - 0.8f) / 2.5f, 0f, 1f));
      shades[i] = s < 0.004f ? 0 : argb(tint, Math.min(0.60f, s));
    }

    // This is 1 when the eye is inside the field shell, otherwise 0.
    float inside = distance(ex - 0.5f, ey - 0.5f, ez - 0.5f) < r ? 1 : 0;
    // These local rx/ry/rz hold the ripple direction and hide the camera-axis fields inside this
    // loop.
    for (int i = 0; i < state.rippleAt.length; i++) {
      float since = (float) (time - state.rippleAt[i]);
      if (since < 0 || since >= 26)
        continue;
      float rx = state.rippleX[i], ry = state.rippleY[i], rz = state.rippleZ[i];
      // Builds a tangent basis at the impact point: cross a helper axis with the ripple direction,
      // using X instead of Y when the direction is nearly vertical so the cross product never
      // collapses to zero.
      float ax = Math.abs(ry) < 0.9f ? 0 : 1, ay = Math.abs(ry) < 0.9f ? 1 : 0;
      float ux0 = ay * rz, uy0 = -ax * rz, uz0 = ax * ry - ay * rx;
      float ul = Mth.sqrt(ux0 * ux0 + uy0 * uy0 + uz0 * uz0);
      ux0 /= ul;
      uy0 /= ul;
      uz0 /= ul;
      float vx0 = ry * uz0 - rz * uy0, vy0 = rz * ux0 - rx * uz0, vz0 = rx * uy0 - ry * ux0;
      boolean drip = state.look == FieldState.Look.GRAVITY;
      for (int k = 0; k < 3; k++) {
        float size = ringSize(drip, since, k);
        if (size <= 0)
          continue;
        // The ring is 0.70 of its strength when seen from inside the dome and 0.45 from outside.
        float fade = ringAlpha(drip, since, k) * state.rippleStrength[i] * state.daylight * d.fade * (0.45f + 0.25f * inside);
        // Rings sit 0.01 blocks outside the surface so they do not z-fight with the dome.
        plane(0.5f + rx * (r + 0.01f), 0.5f + ry * (r + 0.01f), 0.5f + rz * (r + 0.01f), ux0, uy0, uz0, vx0, vy0, vz0, size * 1.05f,
            RING, argb(tint, Math.min(0.70f, fade)));
      }
    }

    // Each mesh face holds three cell indices, and each cell's center is used as a vertex, so the
    // dome is shaded per vertex.
    int[] tris = dome.faces;
    for (int t = 0; t < dome.triangles; t++) {
      int a = tris[t * 3], b = tris[t * 3 + 1], vi = tris[t * 3 + 2];
      // A face is dropped only when all three of its vertices are buried, so faces along the
      // ground line still close the gap.
      if (buried != null && buried[a] != 0 && buried[b] != 0 && buried[vi] != 0)
        continue;
      int ca = shades[a], cb = shades[b], cc = shades[vi];
      // Skips faces whose three alpha bytes add up to less than 3, which covers every face where
      // all three shades were zeroed.
      if ((ca >>> 24) + (cb >>> 24) + (cc >>> 24) < 3)
        continue;
      // The consumer takes quads, so each triangle repeats its third vertex to form a degenerate
      // quad.
      vertex(0.5f + c[a * 3] * r, 0.5f + c[a * 3 + 1] * r, 0.5f + c[a * 3 + 2] * r, ca, SOLID.u0, SOLID.v0);
      vertex(0.5f + c[b * 3] * r, 0.5f + c[b * 3 + 1] * r, 0.5f + c[b * 3 + 2] * r, cb, SOLID.u1, SOLID.v0);
      vertex(0.5f + c[vi * 3] * r, 0.5f + c[vi * 3 + 1] * r, 0.5f + c[vi * 3 + 2] * r, cc, SOLID.u1, SOLID.v1);
      vertex(0.5f + c[vi * 3] * r, 0.5f + c[vi * 3 + 1] * r, 0.5f + c[vi * 3 + 2] * r, cc, SOLID.u0, SOLID.v1);
    }
    FieldArt.out = null;
    FieldArt.pose = null;
    if (profile) profileNanos += System.nanoTime() - t0;
  }

  /**
   * The haze mesh stays between frequency 5 and 9 whatever the detail setting.
   */
  private static FieldMesh hazeMesh(Detail d) {
    return FieldMesh.of(Mth.clamp(d.frequency, 5, 9));
  }

  /**
   * Sparks fly outward along the ground during a flash; there are at least 4, otherwise 18 scaled
   * by the particle setting.
   */
  private static void sparksOut(FieldState state, float age, Detail d) {
    int count = Math.max(4, (int) (18 * d.particles));
    // Seeding from position and flash time keeps each spark's path stable across frames of one
    // flash and gives a new pattern for the next flash.
    int seed = state.pos.hashCode() * 13 + Mth.floor((float) state.flashAt());
    int color = lighter(color(state), 0.55f);
    for (int i = 0; i < count; i++) {
      // Spreads sparks evenly around the circle, each jittered within its own slot.
      float a = 6.2831853f * (i + hash(seed + i)) / count;
      float hop = 0.25f + 0.6f * hash(seed + i * 3 + 1);
      float life = 14f + 6 * hash(seed + i * 5 + 2);
      float k = Math.min(1f, age / life);
      // Each spark lives 14–20 ticks, easing out to 0.95 of the radius while hopping in a sine arc
      // and fading linearly.
      float ease = 1f - (1f - k) * (1f - k);
      float spread = state.radius * 0.95f * ease;
      float x = 0.5f + Mth.cos(a) * spread, z = 0.5f + Mth.sin(a) * spread;
      float y = 0.6f + hop * state.radius * 0.35f * Mth.sin(ease * Mth.PI);
      float fade = (1f - k) * d.fade;
      billboard(x, y, z, 0.32f, SPARK, color, fade, 0);
    }
  }

  /**
   * Main colour per look, used for flashes, ripples and contact edges.
   */
  private static int color(FieldState state) {
    return switch (state.look) {
      case AIR -> AIR;
      case GRAVITY -> GRAVITY;
      case ACID -> ALKALI;
      case INDUCTION -> LINE_GOLD;
    };
  }

  /**
   * Draws each unburied mesh cell as a textured hexagon whose brightness combines a rim term, scan
   * band, twinkle, ripple boost and flare, scaled by distance fade and grow-in.
   */
  private static void cells(FieldState state, FieldMesh mesh, byte[] buried, float r, float alpha, float flare, float phase, double time,
      float[] corners, int deep, int shine, float contrast, boolean scan) {
    float inside = distance(ex - 0.5f, ey - 0.5f, ez - 0.5f) < r ? 1 : 0;
    float scanHeight = scan ? scanHeight(r, phase) : Float.NaN;
    // For 26 ticks after the field is shown, cells appear from the bottom upward.
    float bornAge = (float) (time - state.shownAt());
    boolean born = state.shown && bornAge >= 0 && bornAge < 26;
    float[] nodes = mesh.centers;
    float[] c = mesh.corners;
    for (int i = 0; i < mesh.cells; i++) {
      if (buried != null && buried[i] != 0)
        continue;
      float nx = nodes[i * 3], ny = nodes[i * 3 + 1], nz = nodes[i * 3 + 2];
      float px = 0.5f + nx * r, py = 0.5f + ny * r, pz = 0.5f + nz * r;
      float wx = ex - px, wy = ey - py, wz = ez - pz;
      float dist = Mth.sqrt(wx * wx + wy * wy + wz * wz) + 1e-4f;
      // Cosine between the cell's outward direction and the direction to the eye; it is negative
      // for cells on the far side of the dome.
      float signed = (nx * wx + ny * wy + nz * wz) / dist;
      float view = 1f - Math.abs(signed);
      float fresnel = view * view * view;
      float rim;
      // Rim brightness uses a cubed grazing term; seen from outside, far-side cells are cut to 45%
      // so the near surface dominates, and from inside the contrast is weakened.
      if (inside > 0)
        rim = contrast * 0.80f + 0.70f * fresnel;
      else if (signed < 0)
        rim = (contrast + 0.95f * fresnel) * 0.45f;
      else
        rim = contrast + 0.95f * fresnel;
      float sweep = 0;
      if (!Float.isNaN(scanHeight)) {
        // Cells within about 0.79 blocks of the scan height brighten, up to 1.2 at the exact
        // height.
        float dy = ny * r - scanHeight;
        sweep += 1.20f * Math.max(0f, 1f - dy * dy * 1.6f);
      }
      if (scan) {
        // Each cell's hash shifts its sine, so cells briefly sparkle at different times; only the
        // top 1.5% of the sine counts, adding at most 0.675.
        float grid = Mth.sin(phase * 0.045f + hash(i) * 40f);
        if (grid > 0.985f)
          sweep += (grid - 0.985f) * 45f;
      }
      if (scan && rippling)
        sweep += rippleBoost(state, nx, ny, nz, time);
      sweep += flare * 0.80f;
      // Distance fade shared with tint: zero within 0.8 blocks, full beyond 3.3, and even at zero
      // the rim keeps 30% of its brightness.
      float near = Mth.clamp((dist - 0.8f) / 2.5f, 0f, 1f);
      float lit = sweep * near;
      float b = (rim + lit) * alpha * (0.30f + 0.70f * near);
      if (born) {
        // A cell starts growing after (ny+1) × 5.6 ticks, so the bottom starts at once and the top
        // after 11.2, and reaches full brightness 4 ticks later.
        float grow = Mth.clamp((bornAge - (ny + 1f) * 0.5f * 16f * 0.7f) / 4f, 0f, 1f);
        b *= grow;
      }
      if (b < 0.008f)
        continue;
      // Grazing view and lit cells shift toward the pale colour; daylight reduces the grazing
      // part.
      float rise = view * 0.7f * (1f - 0.6f * day) + lit * 0.50f;
      int hue = mix(deep, shine, Math.min(1f, rise));
      cell(state, time, c, i * 18, r, corners, argb(hue, Math.min(1f, b)));
    }
  }

  /**
   * Within each 150-tick period the scan rises for the first 60 ticks from 0.5 below center to the
   * top; r=4 at phase 30 gives −0.5 + 4.5 × 0.5 = 1.75, and NaN the rest of the time means no
   * scan.
   */
  private static float scanHeight(float r, float phase) {
    float ping = (phase % 150f) / 150f;
    return ping < 0.40f ? -0.50f + (r + 0.5f) * (ping / 0.40f) : Float.NaN;
  }

  /**
   * Draws the horizontal circle where the scan plane cuts the dome, as ribbon segments plus an
   * optional wider halo.
   */
  private static void scanRing(float r, float amount, float phase, Detail d) {
    float y = scanHeight(r, phase);
    if (Float.isNaN(y) || amount < 0.02f)
      return;
    // Horizontal radius of the sphere at the scan height, enlarged 0.4% to sit just outside the
    // cells.
    float slice = Mth.sqrt(Math.max(0f, r * r - y * y)) * 1.004f;
    if (slice < 0.30f)
      return;
    float b = amount * 1.4f * Math.min(1f, slice / (r * 0.35f));
    // About six segments per block of radius, kept within 24–96.
    int seg = Mth.clamp(Math.round(slice * 6), 24, 96);
    float wy = 0.5f + y;
    int core = argb(lighter(AIR_PALE, 0.4f), Math.min(1f, b));
    int halo = d.glow ? argb(AIR, Math.min(1f, b * 0.45f)) : 0;
    float px = 0.5f + slice, pz = 0.5f;
    for (int i = 1; i <= seg; i++) {
      float a = 6.2831853f * i / seg;
      float nx = 0.5f + Mth.cos(a) * slice, nz = 0.5f + Mth.sin(a) * slice;
      ribbon(px, wy, pz, nx, wy, nz, 0.16f, LINE, core);
      if (halo != 0)
        ribbon(px, wy, pz, nx, wy, nz, 0.75f, LINE, halo);
      px = nx;
      pz = nz;
    }
  }

  /**
   * A hexagon is emitted as two quads, corners 0-1-2-3 and 3-4-5-0; o is the cell's offset into
   * the corner table, 18 floats per cell.
   */
  private static void cell(FieldState state, double time, float[] c, int o, float r, float[] uv, int color) {
    corner(state, time, c, o, 0, r, color, uv);
    corner(state, time, c, o, 1, r, color, uv);
    corner(state, time, c, o, 2, r, color, uv);
    corner(state, time, c, o, 3, r, color, uv);
    corner(state, time, c, o, 3, r, color, uv);
    corner(state, time, c, o, 4, r, color, uv);
    corner(state, time, c, o, 5, r, color, uv);
    corner(state, time, c, o, 0, r, color, uv);
  }

  /**
   * Looks up corner k's direction and matching hexagon UV; while rippling, the radius is bent by
   * the ripple bulge.
   */
  private static void corner(FieldState state, double time, float[] c, int o, int k, float r, int color, float[] uv) {
    int p = o + k * 3;
    float x = c[p], y = c[p + 1], z = c[p + 2];
    float bend = rippling ? r + bulge(state, x, y, z, time) : r;
    vertex(0.5f + x * bend, 0.5f + y * bend, 0.5f + z * bend, color, uv[2 + k * 2], uv[3 + k * 2]);
  }

  /**
   * Sums radial displacement from all ripples younger than 26 ticks; it is negative inward.
   */
  private static float bulge(FieldState state, float nx, float ny, float nz, double time) {
    float bow = 0;
    for (int i = 0; i < state.rippleAt.length; i++) {
      float age = (float) (time - state.rippleAt[i]);
      if (age < 0 || age >= 26)
        continue;
      float dot = nx * state.rippleX[i] + ny * state.rippleY[i] + nz * state.rippleZ[i];
      // Points with a dot below 0.40, more than about 66° from the impact, are unaffected.
      if (dot < 0.40f)
        continue;
      // Chord length between unit directions, scaled by the full radius, gives an approximate
      // surface distance in blocks.
      float angle = Mth.sqrt(Math.max(0f, 2f - 2f * dot)) * state.radius;
      // Gravity impacts press a Gaussian dent about 2 blocks wide, up to 0.95 blocks deep, deepest
      // halfway through the 26 ticks.
      if (state.look == FieldState.Look.GRAVITY) {
        float d = angle / 2f;
        bow -= 0.95f * (float) Math.exp(-d * d) * Mth.sin(Mth.PI * age / 26f) * state.rippleStrength[i];
      } else {
        // Other looks send a wave outward at 0.16 blocks per tick (front 1.75 at age 10), bulging
        // out inside the front and in beyond it, with a peak of about 0.34 blocks fading over the
        // ripple's life.
        float front = 0.15f + age * 0.16f;
        float d = (angle - front) / 0.55f;
        bow += -d * (float) Math.exp(-d * d) * 0.80f * (1f - age / 26f) * state.rippleStrength[i];
      }
    }
    return bow;
  }

  /**
   * Used when the field is too faint to draw: only cells near active ripples are drawn, each with
   * the strongest ripple's imprint.
   */
  private static void patch(FieldState state, FieldMesh mesh, float r, float phase, double time, float[] corners, int deep, int glow) {
    if (!state.rippling(time))
      return;
    float[] c = mesh.centers;
    for (int i = 0; i < mesh.cells; i++) {
      float nx = c[i * 3], ny = c[i * 3 + 1], nz = c[i * 3 + 2];
      float best = 0;
      for (int k = 0; k < state.rippleAt.length; k++) {
        float age = (float) (time - state.rippleAt[k]);
        if (age < 0 || age >= 26)
          continue;
        float dot = nx * state.rippleX[k] + ny * state.rippleY[k] + nz * state.rippleZ[k];
        float angle = Mth.sqrt(Math.max(0f, 2f - 2f * dot)) * r;
        // Imprint falls off over 2.4 blocks from the impact, sharpened by the d^1.5 power, and
        // fades over 26 ticks.
        float d = Math.max(0f, 1f - angle / 2.4f);
        float soft = d * Mth.sqrt(d) * (1f - age / 26f) * state.rippleStrength[k];
        if (soft > best)
          best = soft;
      }
      if (best < 0.01f)
        continue;
      // Even with no wavefront on the cell, the mark keeps 60% of the imprint.
      float mark = (0.60f + 0.80f * rippleBoost(state, nx, ny, nz, time)) * best;
      int tint = mix(deep, glow, 0.4f);
      cell(state, time, mesh.corners, i * 18, r, corners, argb(tint, Math.min(1f, mark)));
    }
  }

  /**
   * Brightness added by ripples: a band 0.45 blocks wide around the advancing front, plus a splash
   * within 0.9 blocks of the impact during the first 6 ticks.
   */
  private static float rippleBoost(FieldState state, float nx, float ny, float nz, double time) {
    float amount = 0;
    for (int i = 0; i < state.rippleAt.length; i++) {
      float age = (float) (time - state.rippleAt[i]);
      if (age < 0 || age >= 26)
        continue;
      float dot = nx * state.rippleX[i] + ny * state.rippleY[i] + nz * state.rippleZ[i];
      if (dot < 0.50f)
        continue;
      float angle = Mth.sqrt(Math.max(0f, 2f - 2f * dot)) * state.radius;
      float front = 0.15f + age * 0.16f;
      float gap = (angle - front) / 0.45f;
      amount += Math.max(0f, 1f - gap * gap) * (1f - age / 26f) * 2.2f * state.rippleStrength[i];
      // The early splash makes the impact point flash before the ring has moved away from it.
      if (age < 6 && angle < 0.9f)
        amount += (1f - age / 6f) * (1f - angle / 0.9f) * 1.2f * state.rippleStrength[i];
    }
    return amount;
  }

  /**
   * Per-vertex colour buffer shared by haze and tint; it is only grown, never shrunk.
   */
  private static int[] shades = new int[0];

  /**
   * Colours every mesh vertex first and then emits the faces, so vertices shared by several faces
   * are shaded once.
   */
  private static void haze(FieldState state, FieldMesh mesh, byte[] buried, float r, float alpha, float flare, float phase, double time,
      int deep, int shine, float contrast, float rim) {
    boolean churn = state.look == FieldState.Look.ACID;
    float inside = distance(ex - 0.5f, ey - 0.5f, ez - 0.5f) < r ? 1 : 0;
    float[] c = mesh.centers;
    int[] tris = mesh.faces;
    // Grows the buffer the same way tint does, so either pass can enlarge it.
    if (shades.length < mesh.cells)
      shades = new int[FieldMesh.of(12).cells];
    for (int i = 0; i < mesh.cells; i++)
      shades[i] = shade(c, i, r, alpha, flare, phase, time, state, churn, inside, deep, shine, contrast, rim);
    for (int t = 0; t < mesh.triangles; t++) {
      int a = tris[t * 3], b = tris[t * 3 + 1], vi = tris[t * 3 + 2];
      if (buried != null && buried[a] != 0 && buried[b] != 0 && buried[vi] != 0)
        continue;
      int ca = shades[a], cb = shades[b], cc = shades[vi];
      if ((ca >>> 24) + (cb >>> 24) + (cc >>> 24) < 3)
        continue;
      point(state, time, c, a, r, ca, SOLID.u0, SOLID.v0);
      point(state, time, c, b, r, cb, SOLID.u1, SOLID.v0);
      point(state, time, c, vi, r, cc, SOLID.u1, SOLID.v1);
      point(state, time, c, vi, r, cc, SOLID.u0, SOLID.v1);
    }
  }

  /**
   * Emits one haze vertex at a cell center, bent by ripples just like hex corners.
   */
  private static void point(FieldState state, double time, float[] c, int i, float r, int color, float u, float v) {
    float nx = c[i * 3], ny = c[i * 3 + 1], nz = c[i * 3 + 2];
    float bend = rippling ? r + bulge(state, nx, ny, nz, time) : r;
    vertex(0.5f + nx * bend, 0.5f + ny * bend, 0.5f + nz * bend, color, u, v);
  }

  /**
   * Returns a packed ARGB colour, or 0 when the result is below 0.004 so faces can be skipped by
   * alpha.
   */
  private static int shade(float[] c, int i, float r, float alpha, float flare, float phase, double time, FieldState state, boolean churn,
      float inside, int deep, int shine, float contrast, float rim) {
    float nx = c[i * 3], ny = c[i * 3 + 1], nz = c[i * 3 + 2];
    float wx = ex - 0.5f - nx * r, wy = ey - 0.5f - ny * r, wz = ez - 0.5f - nz * r;
    float dist = Mth.sqrt(wx * wx + wy * wy + wz * wz) + 1e-4f;
    float signed = (nx * wx + ny * wy + nz * wz) / dist;
    float view = 1f - Math.abs(signed);
    // rim is the weight of the rim term.
    float b = contrast + rim * view * view * view;
    // From outside, the far half of the dome is halved.
    if (inside <= 0 && signed < 0)
      b *= 0.5f;
    // Same near fade as cells: 30% close to the eye, full beyond 3.3 blocks.
    b *= 0.30f + 0.70f * Mth.clamp((dist - 0.8f) / 2.5f, 0f, 1f);
    int tint = deep;
    if (churn) {
      // Acid churn: a product of two travelling sines modulates brightness, a rolling band adds
      // highlights, and a third sine blends between the two colours per vertex.
      float wave = Mth.sin(ny * 7f + phase * 0.06f + nx * 2f) * Mth.sin(nx * 4f - nz * 3f + phase * 0.021f);
      float roll = 0.5f + 0.5f * Mth.sin(ny * 11f + phase * 0.09f + Mth.sin(nz * 3f + nx * 2f) * 1.5f);
      b *= 0.45f + 0.55f * (0.5f + 0.5f * wave) + 0.35f * roll * roll;
      float blend = 0.5f + 0.5f * Mth.sin(nx * 3f + nz * 2.5f + phase * 0.017f);
      tint = mix(deep, shine, blend);
    }
    // Ripple and flare glints fade in over 0.6–2.2 blocks from the eye so they do not flood a
    // close view.
    float glint = (rippling ? rippleBoost(state, nx, ny, nz, time) * 0.6f : 0) + flare * 0.5f;
    b += glint * Mth.clamp((dist - 0.6f) / 1.6f, 0f, 1f);
    b = Math.min(1f, b * alpha);
    if (b < 0.004f)
      return 0;
    return argb(tint, b);
  }

  /**
   * Bubbles rise from just below center and pop as rings when they reach the shell; with r=5 and
   * particles 1 there are min(28, 14) = 14.
   */
  private static void bubbles(FieldState state, float r, float amount, float phase, Detail d) {
    int count = (int) (Math.min(28f, 6f + r * 1.6f) * d.particles);
    if (count <= 0 || amount < 0.02f)
      return;
    int seed = state.pos.hashCode();
    for (int i = 0; i < count; i++) {
      float speed = 0.035f + 0.03f * hash(seed + i * 3);
      // A cycle lasts long enough to cover 2r+3 blocks of rise, and each bubble's hash offsets
      // where it starts in its cycle.
      float lifetime = (r * 2f + 3f) / speed;
      float t = (phase + hash(seed + i * 7) * lifetime) / lifetime;
      int cycle = Mth.floor(t);
      float age = (t - cycle) * lifetime;
      // Mixing in the cycle number gives each new rise a fresh position.
      int s = seed + i * 131 + cycle * 977;
      float a = hash(s) * 6.2831853f, spread = Mth.sqrt(hash(s + 1)) * r * 0.78f;
      float x = Mth.cos(a) * spread + 0.18f * Mth.sin(phase * 0.13f + i);
      float z = Mth.sin(a) * spread + 0.18f * Mth.cos(phase * 0.11f + i * 1.7f);
      float y = -0.45f + age * speed;
      float fromCenter = Mth.sqrt(x * x + y * y + z * z);
      float size = 0.11f + 0.10f * hash(s + 2);
      // Once 0.15 inside the shell, the bubble becomes a growing ring that fades over the next 5
      // ticks' worth of rise.
      if (fromCenter > r - 0.15f) {
        float outside = (fromCenter - (r - 0.15f)) / speed;
        if (outside < 5)
          billboard(0.5f + x, 0.5f + y, 0.5f + z, size * (1.5f + outside * 0.7f), RING, AIR_PALE, amount * (1 - outside / 5f) * 0.80f, 0);
      } else {
        float rise = Math.min(1f, age / 8f);
        billboard(0.5f + x, 0.5f + y, 0.5f + z, size * rise, BUBBLE, AIR_PALE, amount * 0.85f, 0);
      }
    }
  }

  /**
   * Three ground rings shrink inward from the dome's footprint, spaced a third of a cycle apart.
   */
  private static void rings(FieldState state, float r, float amount, float phase, Detail d) {
    if (amount < 0.02f)
      return;
    // Ticks per cycle; stronger fields cycle faster, strength 0.5 taking 70 ticks.
    float speed = 70f / (0.5f + state.strength);
    // Radius of the dome's cross-section 0.5 below center, which is where the ground rings start.
    float soak = Mth.sqrt(Math.max(0f, r * r - 0.25f));
    for (int k = 0; k < 3; k++) {
      float f = ((phase / speed) + k / 3f) % 1f;
      float ring = soak * (1f - f);
      // Fades in over the first 15% of a cycle and out over the last 25%.
      float fade = amount * (Math.min(1f, f / 0.15f) * Math.min(1f, (1f - f) / 0.25f)) * 0.85f;
      if (fade < 0.01f || ring < 0.3f)
        continue;
      int c = mix(GRAVITY, GRAVITY_PALE, f * 0.7f);
      groundRing(ring, Mth.clamp(Math.round(12 + ring * 7), 16, 48), 0.14f + 0.20f * (1f - f), argb(c, fade),
          d.glow ? argb(GRAVITY, fade * 0.30f) : 0);
    }
  }

  /**
   * Draws a circle lying flat 0.03 above the block's bottom, with an optional glow strip 3.2× as
   * wide; b=0 means no glow.
   */
  private static void groundRing(float radius, int segments, float thickness, int a, int b) {
    for (int s = 0; s < segments; s++) {
      float a0 = 6.2831853f * s / segments, a1 = 6.2831853f * (s + 1) / segments;
      float p0x = 0.5f + Mth.cos(a0) * radius, p0z = 0.5f + Mth.sin(a0) * radius;
      float p1x = 0.5f + Mth.cos(a1) * radius, p1z = 0.5f + Mth.sin(a1) * radius;
      flat(p0x, 0.03f, p0z, p1x, 0.03f, p1z, 0, 1, 0, thickness, LINE, a);
      if (b != 0)
        flat(p0x, 0.03f, p0z, p1x, 0.03f, p1z, 0, 1, 0, thickness * 3.2f, LINE, b);
    }
  }

  /**
   * Gravity sparks fall as streaks from the dome's ceiling and splash on the ground.
   */
  private static void sparks(FieldState state, float r, float amount, float phase, Detail d) {
    int count = (int) (Math.min(36f, 8f + r * 2f) * d.particles);
    if (count <= 0 || amount < 0.02f)
      return;
    float speed = 0.05f + 0.11f * state.strength;
    int seed = state.pos.hashCode() * 31 + 7;
    for (int i = 0; i < count; i++) {
      float a = hash(seed + i * 11) * 6.2831853f;
      float atRadius = Mth.sqrt(hash(seed + i * 13)) * r * 0.85f;
      float ceiling = Mth.sqrt(Math.max(0f, r * r - atRadius * atRadius));
      // Cycle length is the time to fall from the ceiling to the ground plus 6 ticks; it uses the
      // first hashed position, while each cycle then picks a new one.
      float dropSpan = ((ceiling * 0.9f + 0.5f) / speed) + 6f;
      float t = (phase + hash(seed + i * 17) * dropSpan) / dropSpan;
      int cycle = Mth.floor(t);
      float age = (t - cycle) * dropSpan;
      int s = seed + i * 151 + cycle * 1009;
      a = hash(s) * 6.2831853f;
      atRadius = Mth.sqrt(hash(s + 1)) * r * 0.85f;
      float x = Mth.cos(a) * atRadius, z = Mth.sin(a) * atRadius;
      float y = Mth.sqrt(Math.max(0f, r * r - atRadius * atRadius)) * (0.5f + 0.4f * hash(s + 2)) - age * speed;
      // Below the ground level at −0.47 the spark turns into a splash sprite that spreads and
      // fades for 5 ticks' worth of fall.
      if (y < -0.47f) {
        float under = (-0.47f - y) / speed;
        if (under < 5)
          billboard(0.5f + x, 0.06f, 0.5f + z, 0.35f + under * 0.05f, SPARK, GRAVITY_PALE, amount * (1 - under / 5f), 0);
      } else {
        float len = 0.25f + speed * 4f;
        float rise = Math.min(1f, age / 5f);
        // The streak reaches upward from the spark by 0.25 plus four ticks of fall, and fades in
        // over its first 5 ticks.
        ribbon(0.5f + x, 0.5f + y + len, 0.5f + z, 0.5f + x, 0.5f + y, 0.5f + z, 0.09f, STREAK, argb(GRAVITY_PALE, amount * 0.9f * rise));
      }
    }
  }

  /**
   * Draws twice the lines setting of vertical strands hugging the inside of the dome, each 14
   * quads from the ground line to near the top, drifting and swaying around the axis.
   */
  private static void veil(FieldState state, float r, float amount, float phase, Detail d) {
    int strands = d.lines * 2;
    if (amount < 0.02f || strands <= 0)
      return;
    int segs = 14;
    // Latitudes in radians: bottom is where the sphere meets 0.45 below center, top is 1.35 (about
    // 77°).
    float bottom = (float) Math.asin(Mth.clamp(-0.45f / r, -1, 1)), top = 1.35f;
    float radius = r * 0.985f;
    for (int s = 0; s < strands; s++) {
      float a = 6.2831853f * s / strands + phase * 0.0016f + 0.25f * Mth.sin(phase * 0.01f + s);
      // Each strand's angular half-width is 85% of half the spacing, leaving small gaps between
      // neighbours.
      float fall = (Mth.PI / strands) * 0.85f;
      int glow = s % 2 == 0 ? ALKALI : GOLD;
      for (int k = 0; k < segs; k++) {
        float h0 = (float) k / segs, h1 = (float) (k + 1) / segs;
        float y0 = top + (bottom - top) * h0, y1 = top + (bottom - top) * h1;
        float w0 = wave(h0, phase, s) * edge(h0), w1 = wave(h1, phase, s) * edge(h1);
        float echo0 = 0.55f + 0.9f * h0 * h0 * h0;
        float echo1 = 0.55f + 0.9f * h1 * h1 * h1;
        int c0 = argb(glow, amount * 0.45f * (w0 * echo0)), c1 = argb(glow, amount * 0.45f * (w1 * echo1));
        // Segments where both ends would be near-invisible are skipped.
        if ((c0 >>> 24) + (c1 >>> 24) < 2)
          continue;
        // Turns latitude into a ring radius and height on the sphere.
        float rr0 = Mth.cos(y0) * radius, rr1 = Mth.cos(y1) * radius;
        float py0 = 0.5f + Mth.sin(y0) * radius, py1 = 0.5f + Mth.sin(y1) * radius;
        float a0 = a - fall, a1 = a + fall;
        vertex(0.5f + Mth.cos(a0) * rr0, py0, 0.5f + Mth.sin(a0) * rr0, c0, VEIL.u(h0), VEIL.v0);
        vertex(0.5f + Mth.cos(a1) * rr0, py0, 0.5f + Mth.sin(a1) * rr0, c0, VEIL.u(h0), VEIL.v1);
        vertex(0.5f + Mth.cos(a1) * rr1, py1, 0.5f + Mth.sin(a1) * rr1, c1, VEIL.u(h1), VEIL.v1);
        vertex(0.5f + Mth.cos(a0) * rr1, py1, 0.5f + Mth.sin(a0) * rr1, c1, VEIL.u(h1), VEIL.v0);
      }
    }
  }

  /**
   * A bright band travelling along each strand, with a floor of 0.25 so the strand never fully
   * vanishes.
   */
  private static float wave(float h, float phase, int s) {
    float streak = 0.5f + 0.5f * Mth.sin(h * 10f - phase * 0.07f + s * 1.31f);
    return 0.25f + 0.75f * streak * streak;
  }

  /**
   * Fades a strand in over its lowest 18% and out over its top 12%.
   */
  private static float edge(float h) {
    return Math.min(1f, h / 0.18f) * Math.min(1f, (1f - h) / 0.12f);
  }

  /**
   * Rising motes spiral outward from above center and vanish before the shell, while fizz sprites
   * flicker on the upper dome surface.
   */
  private static void vapour(FieldState state, float r, float amount, float phase, Detail d) {
    int count = (int) (Math.min(24f, 6f + r * 1.4f) * d.particles);
    if (count > 0 && amount >= 0.02f) {
      int seed = state.pos.hashCode() * 17 + 3;
      for (int i = 0; i < count; i++) {
        float speed = 0.025f + 0.02f * hash(seed + i * 5);
        // A cycle covers r+2 blocks of rise.
        float lifetime = (r + 2f) / speed;
        float t = (phase + hash(seed + i * 9) * lifetime) / lifetime;
        int cycle = Mth.floor(t);
        float age = (t - cycle) * lifetime;
        int s = seed + i * 173 + cycle * 1013;
        float angle = hash(s) * 6.2831853f;
        float rise = 0.2f + age * speed * (0.35f + 0.4f * hash(s + 1));
        float drift = angle + age * 0.02f;
        float x = Mth.cos(drift) * rise, z = Mth.sin(drift) * rise;
        float y = 0.55f + age * speed;
        float fromCenter = Mth.sqrt(x * x + y * y + z * z);
        // Motes die 0.2 inside the shell and fade over the last 1.5 blocks.
        if (fromCenter > r - 0.2f)
          continue;
        float life = Math.min(1f, age / 10f) * Math.min(1f, (r - 0.2f - fromCenter) / 1.5f);
        billboard(0.5f + x, 0.5f + y, 0.5f + z, 0.18f + 0.12f * hash(s + 2), i % 3 == 0 ? DROP : MOTE,
            i % 2 == 0 ? GOLD : ALKALI, amount * 0.70f * life, 0);
      }
      // Each fizz lives 9 ticks, pulsing in with a half sine, then reappears elsewhere between 35%
      // and 95% of the dome's height.
      int boils = (int) (Math.min(16f, 4f + r) * d.particles);
      for (int i = 0; i < boils; i++) {
        float rate = 9f;
        int cycle = Mth.floor((phase + hash(seed + i * 23) * rate) / rate);
        float age = phase + hash(seed + i * 23) * rate - cycle * rate;
        int s = seed + i * 191 + cycle * 1031;
        float height = 0.35f + 0.60f * hash(s), angle = hash(s + 1) * 6.2831853f;
        // Ring radius on a unit sphere at that height, scaled by the radius below.
        float ring = Mth.sqrt(1f - height * height);
        float x = Mth.cos(angle) * ring * r * 1.005f, z = Mth.sin(angle) * ring * r * 1.005f;
        float y = height * r * 1.005f;
        float life = Mth.sin(age / rate * Mth.PI);
        billboard(0.5f + x, 0.5f + y, 0.5f + z, 0.32f, FIZZ, GOLD, amount * life, age * 20f);
      }
    }
  }

  /**
   * Draws two layers of looping field lines shaped like a dipole, r = R·sin²θ, rotating slowly,
   * with a bright pulse running along each one.
   */
  private static void lines(FieldState state, float r, float amount, float surge, float phase, Detail d) {
    int strands = Math.max(4, d.lines);
    int steps = 20;
    int hot = Beams.color(state.grade);
    float belly = 0.7f;
    for (int layer = 0; layer < 2; layer++) {
      float radius = r * (layer == 0 ? 0.96f : 0.62f);
      if (radius <= belly + 0.1f)
        continue;
      // Chooses the start latitude where the line is 0.7 blocks from center, since
      // radius·sin²(fall) = 0.7; layers at or below 0.8 blocks are skipped.
      float fall = (float) Math.asin(Mth.sqrt(belly / radius));
      for (int s = 0; s < strands; s++) {
        // The inner layer is offset half a slot so its lines fall between the outer ones.
        float a = 6.2831853f * (s + layer * 0.5f) / strands + phase * 0.004f;
        float ca = Mth.cos(a), sa = Mth.sin(a);
        int seed = state.pos.hashCode() + s * 37 + layer * 101;
        float dir = 0.6f + 0.4f * hash(seed);
        // Per-line start offset and speed for the pulse, wrapped into 0–1.
        float offset = (hash(seed + 1) + phase * 0.012f * dir) % 1f;
        float ppx = 0, ppy = 0, ppz = 0;
        int ppc = 0;
        for (int k = 0; k <= steps; k++) {
          float t = (float) k / steps;
          float y = fall + (Mth.PI - 2f * fall) * t;
          float sn = Mth.sin(y);
          float rr = radius * sn * sn;
          float px = 0.5f + rr * sn * ca, py = 0.5f + rr * Mth.cos(y), pz = 0.5f + rr * sn * sa;
          // Pulse brightness falls linearly to zero 0.09 of the line's length from its position,
          // wrapping at the ends.
          float spark = surge * Math.max(0f, 1f - Math.abs((t - offset) - Mth.floor((t - offset) + 0.5f)) / 0.09f);
          int c = argb(mix(LINE_GOLD, hot, Math.min(1f, spark * 1.4f)),
              Math.min(1f, amount * (0.32f + 0.25f * surge + 1.10f * spark * spark)));
          if (k > 0) {
            ribbon(ppx, ppy, ppz, px, py, pz, 0.06f + 0.08f * spark, LINE, ppc, c);
            // The glow strip keeps the colours but 30% of their alpha byte.
            if (d.glow)
              ribbon(ppx, ppy, ppz, px, py, pz, 0.32f, LINE, (ppc & 0x00FFFFFF) | ((int) ((ppc >>> 24) * 0.3f) << 24),
                  (c & 0x00FFFFFF) | ((int) ((c >>> 24) * 0.3f) << 24));
          }
          ppx = px;
          ppy = py;
          ppz = pz;
          ppc = c;
        }
      }
    }
  }

  /**
   * Arcs flash at random points on the dome and are re-picked every 3 ticks; about 55% of the
   * slots are shown each time.
   */
  private static void crackle(FieldState state, float r, float amount, float phase, Detail d) {
    int count = (int) (Math.min(10f, 3f + r * 0.6f) * d.particles);
    if (count <= 0 || amount < 0.02f)
      return;
    int seed = state.pos.hashCode() * 7 + 11;
    int flick = Mth.floor(phase / 3f);
    for (int i = 0; i < count; i++) {
      int s = seed + i * 211 + flick * 1049;
      if (hash(s + 5) < 0.45f)
        continue;
      float height = hash(s) * 2f - 1f, angle = hash(s + 1) * 6.2831853f;
      float ring = Mth.sqrt(1f - height * height);
      float x = Mth.cos(angle) * ring * r, z = Mth.sin(angle) * ring * r, y = height * r;
      // Arcs below ground level are dropped.
      if (y < -0.45f)
        continue;
      billboard(0.5f + x, 0.5f + y, 0.5f + z, 0.8f + 0.5f * hash(s + 2), ARC, lighter(TURQUOISE, 0.3f), amount, hash(s + 3) * 360f);
    }
  }

  /**
   * Draws the edges where the field touches blocks: below half charge as moving dashes, otherwise
   * as a solid line, an inward sheet and an optional glow.
   */
  private static void contact(FieldState state, float alpha, float charge, float phase, Detail d) {
    var pad = state.contact;
    if (pad.count == 0)
      return;
    int burn = state.look == FieldState.Look.INDUCTION ? TURQUOISE : color(state);
    int spark = lighter(state.look == FieldState.Look.INDUCTION ? LINE_GOLD : burn, 0.45f);
    float[] mapped = pad.data;
    float quarter = phase * 0.035f;
    // Number of dash periods per radian of phase, at least 2 and about three per block of radius.
    float runner = Math.max(2, Math.round(state.radius * 3f));
    float crawl = phase * 0.05f;
    boolean bright = charge >= 0.5f;
    float sheet = Math.min(1.3f, state.radius * 0.30f);
    for (int i = 0; i < pad.count; i++) {
      // Each entry holds 11 floats: endpoints a and b, a surface normal, and a phase value for
      // each end.
      int q = i * 11;
      float gx = mapped[q + 9], gs = mapped[q + 10];
      float fa = alpha * glint(gx, quarter, charge), fb = alpha * glint(gs, quarter, charge);
      if (fa < 0.01f && fb < 0.01f)
        continue;
      float ax = mapped[q], ay = mapped[q + 1], az = mapped[q + 2];
      float bx = mapped[q + 3], by = mapped[q + 4], bz = mapped[q + 5];
      float nx = mapped[q + 6], ny = mapped[q + 7], nz = mapped[q + 8];
      // Edges are drawn only when the eye is on the side their normal points to.
      if (nx * (ex - ax) + ny * (ey - ay) + nz * (ez - az) <= 0)
        continue;
      if (!bright) {
        dashed(ax, ay, az, bx, by, bz, nx, ny, nz, gx, gs, runner, crawl, spark, fa, fb);
      } else {
        flat(ax, ay, az, bx, by, bz, nx, ny, nz, 0.15f, LINE, argb(spark, fa), argb(spark, fb));
        wash(ax, ay, az, bx, by, bz, nx, ny, nz, sheet, argb(burn, fa * 0.42f), argb(burn, fb * 0.42f));
        if (d.glow)
          flat(ax, ay, az, bx, by, bz, nx, ny, nz, 0.80f, LINE, argb(burn, fa * 0.55f), argb(burn, fb * 0.55f));
      }
    }
  }

  /**
   * Base 0.55 + 0.45·charge plus a cos^6 highlight running along the edges; at full charge and
   * aligned that gives 1.9 before alpha clamping.
   */
  private static float glint(float g, float quarter, float charge) {
    float lobe = Mth.cos(g - quarter);
    float head = lobe > 0 ? lobe * lobe * lobe * lobe * lobe * lobe : 0;
    return 0.55f + 0.45f * charge + 0.90f * head * charge;
  }

  /**
   * Splits an edge into lit dashes: a dash is on during the first half of each 2π of phase, and
   * its endpoints are mapped back onto the edge.
   */
  private static void dashed(float ax, float ay, float az, float bx, float by, float bz, float nx, float ny, float nz,
      float g0, float g1, float runner, float quarter, int color, float fa, float fb) {
    // Takes the shorter way around the circle so an edge crossing the 0/2π seam does not get a
    // full turn of dashes.
    float span = g1 - g0;
    if (span > Mth.PI)
      span -= 6.2831853f;
    else if (span < -Mth.PI)
      span += 6.2831853f;
    float d0 = g0 * runner - quarter, d1 = d0 + span * runner;
    float lo = Math.min(d0, d1), hi = Math.max(d0, d1);
    // With no phase change along the edge it is either fully on or fully off, and this also avoids
    // dividing by zero below.
    if (hi - lo < 1e-4f) {
      if (Mth.sin(d0) > 0)
        flat(ax, ay, az, bx, by, bz, nx, ny, nz, 0.15f, LINE, argb(color, fa), argb(color, fb));
      return;
    }
    for (float seg = Mth.floor(lo / 6.2831853f) * 6.2831853f; seg < hi; seg += 6.2831853f) {
      float s0 = Math.max(seg, lo), s1 = Math.min(seg + Mth.PI, hi);
      if (s1 - s0 < 1e-3f)
        continue;
      // Fractions of the way along the edge for this dash, also used to blend the two end alphas.
      float t0 = (s0 - d0) / (d1 - d0), t1 = (s1 - d0) / (d1 - d0);
      flat(ax + (bx - ax) * t0, ay + (by - ay) * t0, az + (bz - az) * t0, ax + (bx - ax) * t1, ay + (by - ay) * t1, az + (bz - az) * t1,
          nx, ny, nz, 0.15f, LINE, argb(color, fa + (fb - fa) * t0), argb(color, fa + (fb - fa) * t1));
    }
  }

  /**
   * Lays a sheet of width half from the edge along the surface, toward the field center side, with
   * the texture's middle row at the edge.
   */
  private static void wash(float ax, float ay, float az, float bx, float by, float bz, float nx, float ny, float nz, float half,
      int side, int body) {
    if ((side >>> 24) + (body >>> 24) == 0)
      return;
    float ox = bx - ax, oy = by - ay, oz = bz - az;
    // Side direction in the surface plane, perpendicular to the edge.
    float sx = ny * oz - nz * oy, sy = nz * ox - nx * oz, sz = nx * oy - ny * ox;
    float len = Mth.sqrt(sx * sx + sy * sy + sz * sz);
    if (len < 1e-6f)
      return;
    // The vector from the edge midpoint to the field center, minus its part along the normal,
    // decides which way the side vector is flipped.
    float cx = 0.5f - (ax + bx) * 0.5f, cy = 0.5f - (ay + by) * 0.5f, cz = 0.5f - (az + bz) * 0.5f;
    float fold = cx * nx + cy * ny + cz * nz;
    float side2 = sx * (cx - nx * fold) + sy * (cy - ny * fold) + sz * (cz - nz * fold);
    float k = (side2 < 0 ? -half : half) / len;
    sx *= k;
    sy *= k;
    sz *= k;
    float mid = (LINE.v0 + LINE.v1) * 0.5f;
    vertex(ax, ay, az, side, LINE.u0, mid);
    vertex(ax + sx, ay + sy, az + sz, side, LINE.u0, LINE.v1);
    vertex(bx + sx, by + sy, bz + sz, body, LINE.u1, LINE.v1);
    vertex(bx, by, bz, body, LINE.u1, mid);
  }

  /**
   * For each ripple younger than 26 ticks, draws rings flat on the shell at the impact, an
   * optional glow and five sparks.
   */
  private static void ripples(FieldState state, float r, float phase, double time, Detail d) {
    int color = color(state);
    for (int i = 0; i < state.rippleAt.length; i++) {
      float age = (float) (time - state.rippleAt[i]);
      if (age < 0 || age >= 26)
        continue;
      float fade = 1f - age / 26f;
      float strength = state.rippleStrength[i] * d.fade;
      float nx = state.rippleX[i], ny = state.rippleY[i], nz = state.rippleZ[i];
      float ox = 0.5f + nx * r, oy = 0.5f + ny * r, oz = 0.5f + nz * r;
      float tx, ty, tz;
      {
        // Same tangent basis as in tint, with the helper axis switched to X near the poles.
        float ax = Math.abs(ny) < 0.9f ? 0 : 1, aY = Math.abs(ny) < 0.9f ? 1 : 0;
        float bx = aY * nz, bY = -ax * nz, bz = ax * ny - aY * nx;
        float len = Mth.sqrt(bx * bx + bY * bY + bz * bz);
        tx = bx / len;
        ty = bY / len;
        tz = bz / len;
      }
      float bx = ny * tz - nz * ty, bY = nz * tx - nx * tz, bz = nx * ty - ny * tx;
      boolean burst = state.look == FieldState.Look.GRAVITY;
      for (int k = 0; k < 3; k++) {
        float size = ringSize(burst, age, k);
        if (size <= 0)
          continue;
        float fadeFront = ringAlpha(burst, age, k) * strength;
        // Non-gravity ripples draw only their leading ring lightened; gravity ripples lighten
        // every ring.
        int ringColor = argb(k == 0 || burst ? lighter(color, 0.5f) : color, Math.min(1f, fadeFront));
        plane(ox + nx * 0.02f, oy + ny * 0.02f, oz + nz * 0.02f, tx, ty, tz, bx, bY, bz, size, RING, ringColor);
        if (burst && d.glow)
          plane(ox + nx * 0.03f, oy + ny * 0.03f, oz + nz * 0.03f, tx, ty, tz, bx, bY, bz, size * 1.12f, RING,
              argb(color, Math.min(1f, fadeFront * 0.6f)));
      }
      // Non-gravity impacts glow for 7 ticks at once; gravity glows peak at age 18, between 11 and
      // 25.
      if (d.glow) {
        if (!burst && age < 7)
          billboard(ox, oy, oz, 0.9f, GLOW, lighter(color, 0.3f), strength * (1 - age / 7f), 0);
        else if (burst && age > 11 && age < 25)
          billboard(ox, oy, oz, 1.2f, GLOW, lighter(color, 0.4f), (1 - Math.abs(age - 18) / 7f) * strength * 0.9f, 0);
      }
      if (d.particles > 0)
        for (int k = 0; k < 5; k++) {
          float a = 6.2831853f * k / 5 + i * 1.3f;
          // Gravity sparks start 1.7 blocks out and collapse inward; other sparks spread from 0.2
          // at 0.09 per tick, all drifting outward off the surface.
          float reach = burst ? Math.max(0f, 1.7f - age * 0.1f) : 0.20f + age * 0.09f;
          float horizX = tx * Mth.cos(a) + bx * Mth.sin(a), horizY = ty * Mth.cos(a) + bY * Mth.sin(a),
              horizZ = tz * Mth.cos(a) + bz * Mth.sin(a);
          billboard(ox + horizX * reach + nx * age * 0.02f, oy + horizY * reach + ny * age * 0.02f,
              oz + horizZ * reach + nz * age * 0.02f, 0.18f, SPARK, lighter(color, 0.6f), fade * strength, 0);
        }
    }
  }

  /**
   * Gravity rings start 4 ticks apart and shrink over 14 ticks from 5.0 to 0.3, age 7 ring 0
   * giving 0.3 + 4.7·0.5·0.707 ≈ 1.96; other looks have two growing rings, the second after 3
   * ticks, and −1 means none.
   */
  private static float ringSize(boolean burst, float age, int k) {
    if (burst) {
      float free = (age - k * 4f) / 14f;
      if (free < 0 || free > 1)
        return -1;
      return 0.3f + 4.7f * (1f - free) * Mth.sqrt(1f - free);
    }
    if (k == 0)
      return 0.35f + age * 0.17f;
    if (k == 1 && age > 3)
      return 0.35f + (age - 3) * 0.12f;
    return -1;
  }

  /**
   * Gravity rings fade in over their first quarter; other rings fade quadratically over 26 ticks,
   * the second at 60%.
   */
  private static float ringAlpha(boolean burst, float age, int k) {
    if (burst) {
      float free = (age - k * 4f) / 14f;
      if (free < 0 || free > 1)
        return 0;
      return Math.min(1f, free * 4f) * (0.75f + 0.25f * free);
    }
    float shrink = 1f - age / 26f;
    return shrink * shrink * (k == 0 ? 1f : 0.6f);
  }

  /**
   * Every vertex is full bright with no overlay and an up normal, so lighting does not darken the
   * effect.
   */
  private static void vertex(float x, float y, float z, int color, float u, float v) {
    out.addVertex(pose, x, y, z).setColor(color).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0).setNormal(0, 1, 0);
  }

  /**
   * Camera-facing square rotated by spin degrees, faded out when the eye is within the sprite's
   * size.
   */
  private static void billboard(float x, float y, float z, float size, Sprite sprite, int color, float alpha, float spin) {
    float a = alpha * near(distance(x - ex, y - ey, z - ez), size);
    if (a <= 0.004f || size <= 0)
      return;
    int c = argb(color, Math.min(1f, a));
    float h = size * 0.5f;
    // Rotates the camera's right and up axes by the spin and scales them to half the size.
    float sn = Mth.sin(spin * Mth.DEG_TO_RAD) * h, cs = Mth.cos(spin * Mth.DEG_TO_RAD) * h;
    float axx = rx * cs + ux * sn, axy = ry * cs + uy * sn, axz = rz * cs + uz * sn;
    float bxx = -rx * sn + ux * cs, bxy = -ry * sn + uy * cs, bxz = -rz * sn + uz * cs;
    vertex(x - axx + bxx, y - axy + bxy, z - axz + bxz, c, sprite.u0, sprite.v0);
    vertex(x + axx + bxx, y + axy + bxy, z + axz + bxz, c, sprite.u1, sprite.v0);
    vertex(x + axx - bxx, y + axy - bxy, z + axz - bxz, c, sprite.u1, sprite.v1);
    vertex(x - axx - bxx, y - axy - bxy, z - axz - bxz, c, sprite.u0, sprite.v1);
  }

  private static void plane(float px, float py, float pz, float ax, float ay, float az, float bx, float by, float bz, float size,
      Sprite sprite, int color) {
    // Fades flat planes near the eye, using at least 1.2 blocks of fade distance.
    float alpha = near(distance(px - ex, py - ey, pz - ez), Math.max(1.2f, size * 0.6f));
    if (alpha < 1)
      color = (color & 0x00FFFFFF) | (Math.round((color >>> 24) * alpha) << 24);
    if (color >>> 24 == 0)
      return;
    float hw = size * 0.5f;
    vertex(px - ax * hw - bx * hw, py - ay * hw - by * hw, pz - az * hw - bz * hw, color, sprite.u0, sprite.v0);
    vertex(px + ax * hw - bx * hw, py + ay * hw - by * hw, pz + az * hw - bz * hw, color, sprite.u1, sprite.v0);
    vertex(px + ax * hw + bx * hw, py + ay * hw + by * hw, pz + az * hw + bz * hw, color, sprite.u1, sprite.v1);
    vertex(px - ax * hw + bx * hw, py - ay * hw + by * hw, pz - az * hw + bz * hw, color, sprite.u0, sprite.v1);
  }

  /**
   * Single-colour strip between two points.
   */
  private static void ribbon(float ax, float ay, float az, float bx, float by, float bz, float width, Sprite sprite, int color) {
    ribbon(ax, ay, az, bx, by, bz, width, sprite, color, color);
  }

  private static void ribbon(float ax, float ay, float az, float bx, float by, float bz, float width, Sprite sprite, int colorA,
      int colorB) {
    if ((colorA >>> 24) + (colorB >>> 24) == 0)
      return;
    // The side direction is the cross product of the segment and the eye-to-midpoint vector, so
    // the strip faces the camera; a segment pointing at the eye gives no side and is skipped.
    float ux0 = bx - ax, uy0 = by - ay, uz0 = bz - az;
    float cx0 = (ax + bx) * 0.5f - ex, cy0 = (ay + by) * 0.5f - ey, cz0 = (az + bz) * 0.5f - ez;
    float sx = uy0 * cz0 - uz0 * cy0, sy = uz0 * cx0 - ux0 * cz0, sz = ux0 * cy0 - uy0 * cx0;
    float len = Mth.sqrt(sx * sx + sy * sy + sz * sz);
    if (len < 1e-6f)
      return;
    float k = width * 0.5f / len;
    sx *= k;
    sy *= k;
    sz *= k;
    // STREAK is tall, so its v runs along the segment; for other sprites u runs along it.
    boolean a = sprite == STREAK;
    vertex(ax - sx, ay - sy, az - sz, colorA, a ? sprite.u0 : sprite.u0, a ? sprite.v0 : sprite.v0);
    vertex(ax + sx, ay + sy, az + sz, colorA, a ? sprite.u1 : sprite.u0, a ? sprite.v0 : sprite.v1);
    vertex(bx + sx, by + sy, bz + sz, colorB, a ? sprite.u1 : sprite.u1, a ? sprite.v1 : sprite.v1);
    vertex(bx - sx, by - sy, bz - sz, colorB, a ? sprite.u0 : sprite.u1, a ? sprite.v1 : sprite.v0);
  }

  /**
   * Single-colour strip lying in the plane with normal n.
   */
  private static void flat(float ax, float ay, float az, float bx, float by, float bz, float nx, float ny, float nz, float width,
      Sprite sprite, int color) {
    flat(ax, ay, az, bx, by, bz, nx, ny, nz, width, sprite, color, color);
  }

  private static void flat(float ax, float ay, float az, float bx, float by, float bz, float nx, float ny, float nz, float width,
      Sprite sprite, int colorA, int colorB) {
    if ((colorA >>> 24) + (colorB >>> 24) == 0)
      return;
    // Width direction is the normal crossed with the edge, keeping the strip flat on the surface.
    float ox = bx - ax, oy = by - ay, oz = bz - az;
    float sx = ny * oz - nz * oy, sy = nz * ox - nx * oz, sz = nx * oy - ny * ox;
    float len = Mth.sqrt(sx * sx + sy * sy + sz * sz);
    if (len < 1e-6f)
      return;
    float k = width * 0.5f / len;
    sx *= k;
    sy *= k;
    sz *= k;
    vertex(ax - sx, ay - sy, az - sz, colorA, sprite.u0, sprite.v0);
    vertex(ax + sx, ay + sy, az + sz, colorA, sprite.u0, sprite.v1);
    vertex(bx + sx, by + sy, bz + sz, colorB, sprite.u1, sprite.v1);
    vertex(bx - sx, by - sy, bz - sz, colorB, sprite.u1, sprite.v0);
  }

  private static float distance(float x, float y, float z) {
    return Mth.sqrt(x * x + y * y + z * z);
  }

  /**
   * Fade from 0 at half the size to 1 at the full size; size 0.32 is hidden within 0.16 blocks and
   * full beyond 0.32.
   */
  private static float near(float dist, float size) {
    float start = size * 0.5f;
    return Mth.clamp((dist - start) / Math.max(0.05f, size - start), 0f, 1f);
  }

  /**
   * Integer mixing by multiply and xor-shift steps; the low 24 bits divided by 2^24 give a value
   * in [0, 1).
   */
  private static float hash(int n) {
    n = n * -1640531527;
    n = (n ^ (n >>> 15)) * -2048144789;
    n = (n ^ (n >>> 13)) * -1028477387;
    n = n ^ (n >>> 16);
    return (n & 0x00FFFFFF) / (float) 0x01000000;
  }

  /**
   * Clamps alpha to 0–1 and rounds it to a byte over the RGB, so 0.5 becomes 128.
   */
  private static int argb(int rgb, float alpha) {
    return Math.round(Mth.clamp(alpha, 0f, 1f) * 255f) << 24 | (rgb & 0x00FFFFFF);
  }

  /**
   * Lerps each channel with t clamped to 0–1 and drops any alpha byte, so callers add alpha with
   * argb.
   */
  private static int mix(int a, int b, float t) {
    t = Mth.clamp(t, 0f, 1f);
    int r = Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
    int g = Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
    int bl = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
    return (r << 16) | (g << 8) | bl;
  }

  /**
   * Blends toward white by t.
   */
  private static int lighter(int rgb, float t) {
    return mix(rgb, 0x00FFFFFF, t);
  }
}
