package me.welbevik.unbound.client.comfort;

import java.util.Map;
import java.util.WeakHashMap;

import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.machine.jump.JumpPadBlockEntity;

import net.minecraft.client.Minecraft;

/**
 * Client-side charge effect above a jump pad: circling motes, inward-drawn sparks, a rising column and expanding rings, all
 * growing stronger over the first {@link #FULL} ticks the pad is ticked.
 *
 * <p>The rising column is skipped while the camera stands inside it.
 */
final class PadFx {
  private PadFx() {}

  /** Ticks for the effect to reach full strength. */
  private static final int FULL = 60;

  /** Per-pad charge ticks, and the last tick it was seen on. A gap of more than three ticks starts the charge over. */
  private static final Map<JumpPadBlockEntity, long[]> SINCE = new WeakHashMap<>();

  /**
   * Spawns nothing without a level or a player, or when the player is farther than
   * Quality.far(48.0) from the point one block above the pad's centre.
   */
  static void tick(JumpPadBlockEntity be) {
    var level = be.getLevel();
    var mc = Minecraft.getInstance();
    if (level == null || mc.player == null) return;
    var pos = be.getBlockPos();
    // Squared distances are compared, so no square root is taken.
    if (mc.player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5) > Quality.far(48.0) * Quality.far(48.0)) return;

    long now = level.getGameTime();
    // A new pad starts at zero charge with last-seen set to now, so its first tick passes the gap
    // check below.
    var state = SINCE.computeIfAbsent(be, k -> new long[]{0L, now});
    if (now - state[1] > 3) state[0] = 0; // not ticked for a while, start over
    state[1] = now;
    // Post-increment, so the first tick runs with since 0 and t 0, and t first reaches 1 at since
    // 60.
    long since = state[0]++;
    float t = Math.min(1f, since / (float) FULL);

    var rng = level.getRandom();
    double cx = pos.getX() + 0.5, cy = pos.getY() + 1.05, cz = pos.getZ() + 0.5;
    int hot = 0x7CE8FF;

    // motes circling the pad and rising, faster as the charge builds
    int motes = Quality.particles(t > 0.5f ? 3 : 2);
    double angle = since * (0.28 + 0.22 * t);
    // The height wraps every 2.6 blocks, so the motes climb and then restart at the pad.
    double rise = (since * (0.07 + 0.05 * t)) % 2.6;
    for (int i = 0; i < motes; i++) {
      double a = angle + i * Math.PI * 2 / Math.max(1, motes);
      double r = 0.95 - 0.25 * t;
      level.addParticle(new BossParticle(BossParticle.Kind.MOTE, hot, 0.75f + 0.35f * t),
          cx + Math.cos(a) * r, cy + rise, cz + Math.sin(a) * r,
          -Math.sin(a) * 0.02, 0.03 + 0.04 * t, Math.cos(a) * 0.02);
    }

    // sparks from around the pad that get drawn in toward its centre, more of them as the charge builds
    int sparks = Quality.particles(1 + Math.round(3 * t));
    for (int i = sparks; i > 0; i--) {
      double a = rng.nextDouble() * Math.PI * 2;
      double r = 2.2 + rng.nextDouble() * 1.8;
      double sx = cx + Math.cos(a) * r, sz = cz + Math.sin(a) * r;
      double sy = rng.nextDouble() * 2.4;
      // Velocity is 0.11 of the offset from the centre, so each spark heads inward and falls
      // toward the pad. One in four is white.
      level.addParticle(new BossParticle(BossParticle.Kind.SPARK, rng.nextInt(4) == 0 ? 0xFFFFFF : hot, 0.6f + 0.5f * t),
          sx, cy + sy, sz, (cx - sx) * 0.11, -sy * 0.1, (cz - sz) * 0.11);
    }

    // a rising column of sparks from the pad's centre, left out while the camera is standing in it
    var eye = mc.gameRenderer.mainCamera().position();
    // The camera counts as inside when it is within 0.9 of the centre on both horizontal axes and
    // between half a block below and four blocks above the spawn height.
    boolean intimate = Math.abs(eye.x - cx) < 0.9 && Math.abs(eye.z - cz) < 0.9 && eye.y > cy - 0.5 && eye.y < cy + 4;
    if (!intimate && Quality.particle(rng))
      level.addParticle(new BossParticle(BossParticle.Kind.SPARK, 0xFFFFFF, 0.5f + 0.6f * t),
          cx + rng.nextGaussian() * 0.12, cy, cz + rng.nextGaussian() * 0.12, 0, 0.12 + 0.3 * t, 0);

    // an expanding ring, faster as the charge builds
    if (since % (12 - Math.round(7 * t)) == 0 && Quality.particle())
      level.addParticle(new BossParticle(BossParticle.Kind.RING, hot, 1.2f + 1.2f * t), cx, cy + 0.1, cz, 0, 0, 0);
  }
}
