/*
 * Simulates drifting orbs of charged light in each server level. They spawn around players while
 * the intensity v exceeds 0.3 and advance one step per tick call. tick runs a cooldown-gated spawn
 * check for each player, then moves every orb. move ends an orb in one of three ways: it fizzles
 * when it ages out or leaves loaded chunks, it discharges near a lightning rod or exposed
 * fulgurite found by ground, or it shocks the first living entity it touches. Orbs and timers live
 * in a per-level State and are wiped when tick has not run for more than 40 game ticks. force
 * places an orb straight in front of a player, skipping the cooldown and crowd cap.
 */
package me.welbevik.unbound.event.hook.rifts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.life.Suit;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.util.Loaded;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class BallLightning {
  /**
   * Position and velocity change every step. born is the game time of creation and life is the
   * lifetime in ticks. ground caches the nearest target block, is refreshed every 10 ticks of age,
   * and is null when there is none.
   */
  private static final class Orb {
    Vec3 pos;
    Vec3 velocity;
    final long born;
    final int life;
    @Nullable BlockPos ground;

    Orb(Vec3 pos, Vec3 velocity, long born, int life) {
      this.pos = pos;
      this.velocity = velocity;
      this.born = born;
      this.life = life;
    }
  }

  /**
   * next maps a player UUID to the game time of its next spawn attempt. seen starts far in the
   * past, so the first tick always takes the stale-reset branch, which is harmless on empty
   * collections.
   */
  private static final class State {
    final List<Orb> orbs = new ArrayList<>();
    final Map<UUID, Long> next = new HashMap<>();
    long seen = -1_000_000_000L;
  }

  private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();

  /**
   * CROWD caps how many orbs may already be within 40 blocks (1600 squared) of a player for a new
   * one to spawn. SPEED is the top speed in blocks per tick. SCENT is how far ahead force places
   * its orb. TOUCH grows an entity's box for the contact test. SHOCK is the damage dealt and
   * CHARGE is added to a suit tank. CORE and HALO are RGB particle colours.
   */
  private static final int CROWD = 3;
  private static final double SPEED = 0.09D;
  private static final int SCENT = 6;
  private static final double TOUCH = 0.7D;
  private static final float SHOCK = 5.0F;
  private static final int CHARGE = 80;
  private static final int CORE = 0xF8F0FF;
  private static final int HALO = 0xA888FF;

  private BallLightning() {}

  public static void tick(ServerLevel level, float v, List<ServerPlayer> players) {
    long now = level.getGameTime();
    State s = STATES.computeIfAbsent(level, l -> new State());
    // Not ticked for a while: drop the stale orbs and timers.
    if (now - s.seen > 40L) {
      s.orbs.clear();
      s.next.clear();
    }
    s.seen = now;
    RandomSource rng = level.getRandom();
    // Only spawning depends on v; orbs that already exist keep moving when v is low.
    if (v > 0.3F) for (ServerPlayer p : players) {
      UUID id = p.getUUID();
      // A newly seen player gets a first attempt 40 to 99 ticks ahead rather than at once. For
      // example, first seen at 1000 with nextInt giving 20 means nothing happens before 1060.
      if (now < s.next.computeIfAbsent(id, k -> now + 40L + rng.nextInt(60))) continue;
      // The cooldown is reset to 120-219 ticks whether or not the spawn succeeds, so a crowded or
      // blocked spot is not retried every tick.
      s.next.put(id, now + 120L + rng.nextInt(100));
      int near = 0;
      for (Orb o : s.orbs) if (o.pos.distanceToSqr(p.position()) < 1600.0D) near++;
      if (near < CROWD) spawn(level, p, s, rng, now);
    }
    // Orbs from all players share one list, and the iterator lets move's false result remove an
    // orb in place.
    for (Iterator<Orb> it = s.orbs.iterator(); it.hasNext();)
      if (!move(level, it.next(), now, rng)) it.remove();
  }

  public static Vec3 force(ServerLevel level, ServerPlayer p) {
    State s = STATES.computeIfAbsent(level, l -> new State());
    s.seen = level.getGameTime();
    Vec3 d = p.getLookAngle();
    // The look vector is flattened before normalizing, so the orb sits SCENT blocks ahead at eye
    // height whatever the pitch. Looking straight up or down leaves a zero horizontal vector,
    // which Vec3.normalize returns as zero, and the orb then appears at the eyes.
    Vec3 pos = p.getEyePosition().add(new Vec3(d.x, 0.0D, d.z).normalize().scale(SCENT));
    // The orb starts with no velocity and a fixed 600-tick life, and afterwards steers like any
    // spawned orb.
    s.orbs.add(new Orb(pos, Vec3.ZERO, level.getGameTime(), 600));
    return pos;
  }

  /**
   * Tries up to six random points on a ring 14 to 24 blocks from the player, from 2 below to 5
   * above eye height. The first point in a loaded chunk whose block is air is kept; if all six
   * fail, nothing spawns this round.
   */
  private static void spawn(ServerLevel level, ServerPlayer p, State s, RandomSource rng, long now) {
    for (int i = 0; i < 6; i++) {
      float a = rng.nextFloat() * ((float) Math.PI * 2F);
      float d = 14.0F + rng.nextFloat() * 10.0F;
      Vec3 pos =
          new Vec3(
              p.getX() + Mth.cos(a) * d,
              p.getEyeY() - 2.0D + rng.nextDouble() * 7.0D,
              p.getZ() + Mth.sin(a) * d);
      BlockPos bp = BlockPos.containing(pos);
      if (!Loaded.chunkAt(level, bp) || !level.getBlockState(bp).isAir()) continue;
      // The orb starts drifting toward the player's eyes at half of SPEED (0.045 per tick), with a
      // lifetime of 600 to 899 ticks.
      Vec3 vel = p.getEyePosition().subtract(pos).normalize().scale(SPEED * 0.5D);
      s.orbs.add(new Orb(pos, vel, now, 600 + rng.nextInt(300)));
      RiftFx.sound(
          level, pos, ModSounds.of("act.event.ball.spawn"), 0.9F, 1.7F);
      RiftFx.emit(
          level,
          RiftFx.particle(BossParticle.Kind.RING, HALO, 1.2F),
          pos,
          1,
          0.0D,
          0.0D);
      return;
    }
  }

  private static boolean move(ServerLevel level, Orb o, long now, RandomSource rng) {
    long age = now - o.born;
    if (age >= o.life || !Loaded.chunkAt(level, BlockPos.containing(o.pos))) {
      fizzle(level, o, rng);
      return false;
    }
    // The scan covers 13x13x10 blocks, so it runs only when age is a multiple of 10, including age
    // 0. Between scans the cached target is kept even if that block has changed.
    if (age % 10L == 0L) o.ground = ground(level, o.pos);
    Vec3 steer = Vec3.ZERO;
    if (o.ground != null) {
      Vec3 target = Vec3.atCenterOf(o.ground).add(0.0D, 0.6D, 0.0D);
      // The aim point is 0.6 above the target block's centre, and the orb discharges once it is
      // within 1.4 blocks of it.
      if (target.distanceTo(o.pos) < 1.4D) {
        discharge(level, o, target, rng);
        return false;
      }
      // A grounding pull of 0.02 per tick is four times the 0.005 pull toward players, so a rod or
      // fulgurite wins over a nearby player.
      steer = target.subtract(o.pos).normalize().scale(0.02D);
    } else {
      ServerPlayer near = null;
      // The search radius is 14 blocks, compared squared (196), and spectators are ignored.
      double best = 14.0D * 14.0D;
      for (ServerPlayer q : level.players()) {
        double d = q.distanceToSqr(o.pos);
        if (!q.isSpectator() && d < best) {
          best = d;
          near = q;
        }
      }
      if (near != null) steer = near.getBoundingBox().getCenter().subtract(o.pos).normalize().scale(0.005D);
    }
    // The random wobble is at most ±0.006 per tick on x and z and ±0.0036 on y, so drift is mostly
    // horizontal.
    Vec3 jitter =
        new Vec3(
                rng.nextDouble() - 0.5D,
                (rng.nextDouble() - 0.5D) * 0.6D,
                rng.nextDouble() - 0.5D)
            .scale(0.012D);
    Vec3 vel = o.velocity.add(steer).add(jitter);
    // The speed is clamped but the direction is kept; for example, a 0.12 velocity becomes 0.09
    // along the same line.
    if (vel.length() > SPEED) vel = vel.normalize().scale(SPEED);
    Vec3 next = o.pos.add(vel);
    // If the block holding the next position has a collision shape, the orb stays put and its
    // velocity reverses at 60%, so it bounces away on the next step.
    if (!level.getBlockState(BlockPos.containing(next))
        .getCollisionShape(level, BlockPos.containing(next)).isEmpty()) {
      vel = vel.scale(-0.6D);
      next = o.pos;
    }
    o.velocity = vel;
    o.pos = next;
    draw(level, o, age, rng);
    Vec3 at = o.pos;
    // Candidates come from a 3-block cube around the orb. Contact means the orb's centre lies
    // inside the entity box grown by TOUCH. Spectating players are excluded, and only the first
    // hit is shocked before the orb is consumed.
    for (LivingEntity e :
        level.getEntitiesOfClass(
            LivingEntity.class, new AABB(at, at).inflate(1.5D), LivingEntity::isAlive)) {
      if (e.getBoundingBox().inflate(TOUCH).contains(at) && (!(e instanceof ServerPlayer sp) || !sp.isSpectator())) {
        shock(level, o, e, rng);
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the nearest lightning-rod block, or fulgurite with air above, within ±6 blocks on x
   * and z and from 6 below to 3 above the orb's block, measured to block centres. Fulgurite is
   * skipped when RiftFx.block returns null, and the result is null when nothing qualifies.
   */
  private static @Nullable BlockPos ground(ServerLevel level, Vec3 from) {
    Block fulgurite = RiftFx.block("fulgurite");
    BlockPos origin = BlockPos.containing(from);
    BlockPos best = null;
    double bestDist = Double.MAX_VALUE;
    BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
    for (int dx = -6; dx <= 6; dx++)
      for (int dz = -6; dz <= 6; dz++)
        for (int dy = -6; dy <= 3; dy++) {
          m.set(origin.getX() + dx, origin.getY() + dy, origin.getZ() + dz);
          BlockState s = level.getBlockState(m);
          boolean rod = s.is(BlockTags.LIGHTNING_RODS);
          boolean ore = fulgurite != null && s.is(fulgurite) && level.getBlockState(m.above()).isAir();
          if (!rod && !ore) continue;
          double d = m.distToCenterSqr(from);
          if (d < bestDist) {
            bestDist = d;
            // m is reused for every cell, so the winner must be copied.
            best = m.immutable();
          }
        }
    return best;
  }

  /**
   * Draws core sparks and four halo motes at random points on a 0.45-block sphere every step. An
   * arc is drawn every 7 ticks of age, a twinkle plays every 12 and a hum every 40, so orbs born
   * at different times are out of step.
   */
  private static void draw(ServerLevel level, Orb o, long age, RandomSource rng) {
    RiftFx.emit(
        level,
        RiftFx.particle(BossParticle.Kind.SPARK, CORE, 2.4F),
        o.pos,
        2,
        0.06D,
        0.0D);
    for (int i = 0; i < 4; i++) {
      double a = rng.nextDouble() * Math.PI * 2.0D;
      double t = (rng.nextDouble() - 0.5D) * Math.PI;
      // A random yaw a and a pitch t in [-π/2, π/2) give a unit direction.
      Vec3 dir = new Vec3(Math.cos(a) * Math.cos(t), Math.sin(t), Math.sin(a) * Math.cos(t));
      RiftFx.emit(
          level,
          RiftFx.particle(BossParticle.Kind.MOTE, HALO, 1.4F),
          o.pos.add(dir.scale(0.45D)),
          1,
          0.0D,
          0.0D);
    }
    if (age % 7L == 0L) {
      Vec3 tip = o.pos.add(
          new Vec3(rng.nextDouble() - 0.5D, rng.nextDouble() - 0.5D, rng.nextDouble() - 0.5D)
              .normalize()
              .scale(1.1D));
      bolt(level, o.pos, tip, rng);
    }
    if (age % 12L == 0L)
      RiftFx.sound(
          level,
          o.pos,
          ModSounds.layer(SoundEvents.FIREWORK_ROCKET_TWINKLE),
          0.35F,
          1.7F + rng.nextFloat() * 0.3F);
    if (age % 40L == 0L)
      RiftFx.sound(
          level,
          o.pos,
          ModSounds.layer(SoundEvents.BEACON_AMBIENT),
          0.7F,
          2.0F);
  }

  /**
   * Places one mote per 0.35 blocks of span, with a minimum of 2. For example, a 1.1-block span
   * gives 3 motes at 1/3, 2/3 and the end. Every mote but the last is jittered by up to ±0.15 per
   * axis, so the arc lands exactly on 'to'; the start point is never drawn.
   */
  private static void bolt(ServerLevel level, Vec3 from, Vec3 to, RandomSource rng) {
    Vec3 span = to.subtract(from);
    int n = Math.max(2, (int) (span.length() / 0.35D));
    for (int i = 1; i <= n; i++) {
      Vec3 p = from.add(span.scale((double) i / n));
      if (i < n)
        p =
            p.add(
                (rng.nextDouble() - 0.5D) * 0.3D,
                (rng.nextDouble() - 0.5D) * 0.3D,
                (rng.nextDouble() - 0.5D) * 0.3D);
      RiftFx.emit(
          level,
          RiftFx.particle(BossParticle.Kind.MOTE, CORE, 0.7F),
          p,
          1,
          0.0D,
          0.0D);
    }
  }

  /**
   * Deals SHOCK lightning damage and pushes the entity 0.5 horizontally away from the orb and 0.25
   * up. If the orb is almost directly above or below (squared horizontal length ≤ 1e-4), the tiny
   * offset is left unnormalized and the push is nearly straight up.
   */
  private static void shock(ServerLevel level, Orb o, LivingEntity e, RandomSource rng) {
    e.hurtServer(level, level.damageSources().lightningBolt(), SHOCK);
    Vec3 shove = e.position().subtract(o.pos);
    Vec3 dir = new Vec3(shove.x, 0.0D, shove.z);
    if (dir.lengthSqr() > 1.0E-4D) dir = dir.normalize().scale(0.5D);
    RiftFx.impulse(e, dir.x, 0.25D, dir.z);
    if (e instanceof ServerPlayer p) {
      ItemStack chest = Suit.torso(p);
      // Adds CHARGE to the chest tank only for a player wearing the suit with a tank.
      if (Suit.worn(p) && Suit.hasTank(chest))
        Suit.setCharge(chest, Suit.charge(chest) + CHARGE);
    }
    RiftFx.sound(
        level, o.pos, ModSounds.of("act.event.ball.shock"), 1.2F, 1.5F);
    RiftFx.emit(
        level,
        RiftFx.particle(BossParticle.Kind.SPARK, CORE, 1.4F),
        o.pos,
        20,
        0.4D,
        0.18D);
    RiftFx.emit(
        level,
        RiftFx.particle(BossParticle.Kind.RING, HALO, 1.4F),
        o.pos,
        1,
        0.0D,
        0.0D);
    for (int i = 0; i < 3; i++)
      bolt(
          level,
          o.pos,
          o.pos.add(
              new Vec3(
                      rng.nextDouble() - 0.5D,
                      rng.nextDouble() - 0.5D,
                      rng.nextDouble() - 0.5D)
                  .normalize()
                  .scale(1.6D)),
          rng);
  }

  /**
   * Two independent arcs to the target give a forked look. charged_glass always drops and
   * void_shard has a 25% chance.
   */
  private static void discharge(ServerLevel level, Orb o, Vec3 at, RandomSource rng) {
    bolt(level, o.pos, at, rng);
    bolt(level, o.pos, at, rng);
    RiftFx.sound(
        level, at, ModSounds.of("act.event.ball.discharge"), 1.0F, 1.8F);
    RiftFx.sound(
        level,
        at,
        ModSounds.layer(SoundEvents.AMETHYST_BLOCK_CHIME),
        1.2F,
        1.4F);
    RiftFx.emit(
        level, RiftFx.particle(BossParticle.Kind.SPARK, CORE, 1.3F), at, 14, 0.3D, 0.12D);
    RiftFx.emit(
        level, RiftFx.particle(BossParticle.Kind.RING, HALO, 1.6F), at, 1, 0.0D, 0.0D);
    RiftFx.pop(level, at.add(0.0D, 0.3D, 0.0D), "charged_glass", 1, RiftFx.toss(rng, 0.25D));
    if (rng.nextFloat() < 0.25F)
      RiftFx.pop(level, at.add(0.0D, 0.3D, 0.0D), "void_shard", 1, RiftFx.toss(rng, 0.25D));
  }

  /**
   * An expired orb gives a small burst and a 25% chance of charged_glass.
   */
  private static void fizzle(ServerLevel level, Orb o, RandomSource rng) {
    RiftFx.sound(
        level, o.pos, ModSounds.of("act.event.ball.fizzle"), 0.6F, 1.6F);
    RiftFx.emit(
        level, RiftFx.particle(BossParticle.Kind.SPARK, HALO, 1.0F), o.pos, 8, 0.3D, 0.06D);
    if (rng.nextFloat() < 0.25F)
      RiftFx.pop(level, o.pos, "charged_glass", 1, RiftFx.toss(rng, 0.1D));
  }
}
