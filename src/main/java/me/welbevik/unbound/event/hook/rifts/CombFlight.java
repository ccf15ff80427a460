/*
 * Runs two random events for each player in a level. A lift marks a ground ring for WARN ticks,
 * then bursts and gives levitation to living entities inside it. A floater drops a random material
 * item that is steered upward for FLOAT ticks. tick schedules both while v exceeds 0.3, then
 * advances pending lifts, trails motes under lifted entities and steers floaters. The stale reset
 * after more than 40 idle ticks clears lifts and timers but leaves floaters and lifted entries
 * alone. force starts a lift under a player plus a floater attempt.
 */
package me.welbevik.unbound.event.hook.rifts;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CombFlight {
  /**
   * center is the bottom centre of the chosen block and born is the game time the warning started.
   */
  private record Lift(Vec3 center, long born) {}

  /**
   * The weak reference lets a picked-up or despawned item be dropped from the list. phase offsets
   * each floater's wobble.
   */
  private record Floater(WeakReference<ItemEntity> item, long born, float phase) {}

  private static final class State {
    final List<Lift> lifts = new ArrayList<>();
    final List<Floater> floaters = new ArrayList<>();
    final Map<UUID, Long> nextLift = new HashMap<>();
    final Map<UUID, Long> nextFloat = new HashMap<>();
    /**
     * Maps each entity to the game time its levitation ends, with weak keys so dead entities can
     * be collected.
     */
    final Map<LivingEntity, Long> lifted = new WeakHashMap<>();
    long seen = -1_000_000_000L;
  }

  private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();

  /**
   * WARN is the warning length in ticks, RADIUS the burst's horizontal reach, LIFT the levitation
   * duration, and FLOAT how many ticks a floater is steered.
   */
  private static final int WARN = 30;
  private static final double RADIUS = 1.9D;
  private static final int LIFT = 50;
  private static final int FLOAT = 150;
  private static final int LILAC = 0xF0C0FF;
  private static final int AMBER = 0xFFC850;

  private CombFlight() {}

  public static void tick(ServerLevel level, float v, List<ServerPlayer> players) {
    long now = level.getGameTime();
    State s = STATES.computeIfAbsent(level, l -> new State());
    // Not ticked for a while: drop the pending lifts and timers.
    if (now - s.seen > 40L) {
      s.lifts.clear();
      s.nextLift.clear();
      s.nextFloat.clear();
    }
    s.seen = now;
    RandomSource rng = level.getRandom();
    if (v > 0.3F) for (ServerPlayer p : players) {
      UUID id = p.getUUID();
      // A new player's first lift attempt comes 60 to 139 ticks after it is first seen.
      if (now >= s.nextLift.computeIfAbsent(id, k -> now + 60L + rng.nextInt(80))) {
        Lift lift = chooseLift(level, p, rng, now);
        // A failed placement retries after 30 ticks; a success waits 140 to 219.
        s.nextLift.put(id, now + (lift == null ? 30L : 140L + rng.nextInt(80)));
        if (lift != null) {
          s.lifts.add(lift);
          RiftFx.sound(
              level,
              lift.center(),
              ModSounds.of("act.event.comb.lift"),
              1.0F,
              0.6F);
        }
      }
      if (now >= s.nextFloat.computeIfAbsent(id, k -> now + 100L + rng.nextInt(100))) {
        boolean any = rise(level, p, s, rng, now);
        // Floaters follow the same pattern: a retry after 30 ticks on failure, otherwise a wait of
        // 120 to 199.
        s.nextFloat.put(id, now + (any ? 120L + rng.nextInt(80) : 30L));
      }
    }
    for (Iterator<Lift> it = s.lifts.iterator(); it.hasNext();) {
      Lift lift = it.next();
      long age = now - lift.born();
      // During the warning, a rune ring is drawn every third tick and rotates with age. Rising
      // motes speed up from 0.04 to 0.156 at age 29.
      if (age < WARN) {
        if (age % 3L == 0L)
          RiftFx.groundRing(
              level,
              RiftFx.particle(BossParticle.Kind.RUNE, LILAC, 1.1F),
              lift.center(),
              1.7D,
              8,
              0.1D,
              age * 0.08F);
        RiftFx.fling(
            level,
            RiftFx.particle(BossParticle.Kind.MOTE, LILAC, 0.9F),
            lift.center().x + (rng.nextDouble() - 0.5D) * 2.4D,
            lift.center().y + 0.1D,
            lift.center().z + (rng.nextDouble() - 0.5D) * 2.4D,
            0.0D,
            0.04D + age * 0.004D,
            0.0D);
        continue;
      }
      // At age WARN the lift bursts once and is removed, so a lift born at time 1000 fires at
      // 1030.
      burst(level, s, lift, now, rng);
      it.remove();
    }
    for (Iterator<Map.Entry<LivingEntity, Long>> it = s.lifted.entrySet().iterator(); it.hasNext();) {
      Map.Entry<LivingEntity, Long> en = it.next();
      // An entry ends when its levitation end time has passed or the entity dies. Motes are drawn
      // on even game ticks only.
      if (now > en.getValue() || !en.getKey().isAlive()) {
        it.remove();
        continue;
      }
      if (now % 2L == 0L) {
        LivingEntity e = en.getKey();
        RiftFx.emit(
            level,
            RiftFx.particle(BossParticle.Kind.MOTE, LILAC, 1.0F),
            e.getX(),
            e.getY() + 0.2D,
            e.getZ(),
            2,
            0.25D,
            0.1D,
            0.25D,
            0.0D);
      }
    }
    for (Iterator<Floater> it = s.floaters.iterator(); it.hasNext();) {
      Floater f = it.next();
      ItemEntity item = f.item().get();
      long age = now - f.born();
      if (item == null || item.isRemoved()) {
        it.remove();
        continue;
      }
      // After FLOAT ticks the item is no longer steered but stays in the world.
      if (age >= FLOAT) {
        it.remove();
        continue;
      }
      // Motion is set fresh each tick rather than added to, giving a steady 0.06 rise and a
      // sideways sway of at most 0.012, driven by phase + age*0.05.
      float t = f.phase() + age * 0.05F;
      item.setDeltaMovement(
          Mth.sin(t) * 0.012D, 0.06D, Mth.cos(t * 0.8F) * 0.012D);
      if (age % 3L == 0L)
        RiftFx.emit(
            level,
            RiftFx.particle(BossParticle.Kind.MOTE, AMBER, 0.9F),
            item.getX(),
            item.getY() + 0.2D,
            item.getZ(),
            1,
            0.12D,
            0.08D,
            0.12D,
            0.0D);
    }
  }

  /**
   * Neither the sky check nor nearDrop is applied to this lift. The floater attempt can fail
   * silently, and the lift centre is returned either way.
   */
  public static Vec3 force(ServerLevel level, ServerPlayer p) {
    State s = STATES.computeIfAbsent(level, l -> new State());
    long now = level.getGameTime();
    s.seen = now;
    Lift lift = new Lift(Vec3.atBottomCenterOf(p.blockPosition()), now);
    s.lifts.add(lift);
    rise(level, p, s, level.getRandom(), now);
    return lift.center();
  }

  /**
   * Makes up to six tries. When the player is on the ground there is a 45% chance of using the
   * player's own block, otherwise RiftFx.around supplies a spot. A spot is rejected if it is null,
   * has no sky view or is near a drop, and the method returns null after six failures.
   */
  private static Lift chooseLift(ServerLevel level, ServerPlayer p, RandomSource rng, long now) {
    for (int i = 0; i < 6; i++) {
      BlockPos c =
          rng.nextFloat() < 0.45F && p.onGround()
              ? p.blockPosition()
              : RiftFx.around(level, p, 1.5F, 7.0F, 3, rng);
      if (c == null || !level.canSeeSky(c) || nearDrop(level, c)) continue;
      return new Lift(Vec3.atBottomCenterOf(c), now);
    }
    return null;
  }

  /**
   * Samples 16 points, 8 directions at 2.5 and 4.5 blocks. Any missing surface, or one more than 5
   * below c, counts as a drop; for example, with c at y 70, a surface at 64 counts because 64 <
   * 65.
   */
  private static boolean nearDrop(ServerLevel level, BlockPos c) {
    for (int i = 0; i < 8; i++) {
      double a = Math.PI * 2.0D * i / 8.0D;
      for (double d : new double[] {2.5D, 4.5D}) {
        BlockPos s = RiftFx.surface(level, Mth.floor(c.getX() + 0.5D + Math.cos(a) * d), Mth.floor(c.getZ() + 0.5D + Math.sin(a) * d));
        if (s == null || s.getY() < c.getY() - 5) return true;
      }
    }
    return false;
  }

  private static void burst(ServerLevel level, State s, Lift lift, long now, RandomSource rng) {
    Vec3 c = lift.center();
    RiftFx.sound(
        level,
        c,
        ModSounds.of("act.event.comb.burst"),
        1.2F,
        0.6F);
    RiftFx.sound(
        level,
        c,
        ModSounds.layer(SoundEvents.BREEZE_WIND_CHARGE_BURST),
        0.6F,
        1.3F);
    RiftFx.emit(
        level, RiftFx.particle(BossParticle.Kind.RING, LILAC, 2.4F), c.add(0.0D, 0.1D, 0.0D), 1, 0.0D, 0.0D);
    for (int i = 0; i < 40; i++) {
      double a = rng.nextDouble() * Math.PI * 2.0D;
      // Taking the square root of a uniform value spreads the particles evenly over the disc's
      // area instead of bunching them at the centre.
      double r = Math.sqrt(rng.nextDouble()) * RADIUS;
      // Every fourth particle is a spark and every third is white; for example, i = 0 gives a
      // white spark and i = 4 a lilac spark.
      RiftFx.fling(
          level,
          RiftFx.particle(i % 4 == 0 ? BossParticle.Kind.SPARK : BossParticle.Kind.MOTE, i % 3 == 0 ? 0xFFFFFF : LILAC, 1.4F),
          c.x + Math.cos(a) * r,
          c.y + 0.1D + rng.nextDouble() * 1.5D,
          c.z + Math.sin(a) * r,
          0.0D,
          0.5D + rng.nextDouble() * 0.6D,
          0.0D);
    }
    // The box is only a coarse query. The real test is a cylinder of radius RADIUS whose members'
    // feet are no more than 1.5 below the centre.
    AABB box =
        new AABB(c, c).inflate(RADIUS, 2.5D, RADIUS);
    for (LivingEntity e :
        level.getEntitiesOfClass(
            LivingEntity.class, box, LivingEntity::isAlive)) {
      double h = e.position().subtract(c).horizontalDistance();
      if (h > RADIUS || e.getY() < c.y - 1.5D) continue;
      // Levitation at amplifier 1 for LIFT ticks, non-ambient, with particles hidden and the icon
      // shown. Hitting the same entity again overwrites its end time.
      e.addEffect(
          new MobEffectInstance(MobEffects.LEVITATION, LIFT, 1, false, false, true));
      s.lifted.put(e, now + LIFT);
    }
  }

  /**
   * Returns false when there is no spot, the spot has no sky view, or RiftFx.pop gives null. The
   * chosen item appears 0.25 above the block's bottom centre with a small upward push and is then
   * steered by tick.
   */
  private static boolean rise(ServerLevel level, ServerPlayer p, State s, RandomSource rng, long now) {
    BlockPos base = RiftFx.around(level, p, 3.0F, 10.0F, 4, rng);
    if (base == null || !level.canSeeSky(base)) return false;
    String stuff =
        RiftFx.pick(
            rng,
            "hive_amber",
            35,
            "chorus_wax",
            30,
            "shulker_chitin",
            20,
            "void_shard",
            15);
    ItemEntity it =
        RiftFx.pop(
            level, Vec3.atBottomCenterOf(base).add(0.0D, 0.25D, 0.0D), stuff, 1, new Vec3(0.0D, 0.04D, 0.0D));
    if (it == null) return false;
    s.floaters.add(new Floater(new WeakReference<>(it), now, rng.nextFloat() * ((float) Math.PI * 2.0F)));
    RiftFx.sound(
        level,
        it.position(),
        ModSounds.of("act.event.comb.find"),
        0.8F,
        1.4F);
    RiftFx.emit(
        level,
        RiftFx.particle(BossParticle.Kind.SPARK, AMBER, 1.0F),
        it.position(),
        8,
        0.3D,
        0.06D);
    return true;
  }
}
