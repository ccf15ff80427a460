/*
 * Runs a boss's forge attack: hammer blows struck just ahead of the boss, each starting a ring
 * shockwave that hurts and knocks back targets as its front passes them. During the windup, warn
 * plays a cue CUE ticks before the end, and cast strikes the first blow and queues the remaining
 * count minus one. tick must run every server tick: it counts down between queued blows, plays
 * each following cue, and ages, sweeps and expires the live waves. The beat counter raises the
 * sound pitch with each blow, and release drops the queued blows and the live waves.
 */
package me.welbevik.unbound.creature.boss;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import me.welbevik.unbound.creature.Ability;
import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class Forging {
  /**
   * Ticks before a blow at which its cue plays, checked against the windup in warn and against the
   * blow timer in tick.
   */
  private static final int CUE = 8;
  /**
   * Half-thickness of the wave front in blocks, and also the highest a target may stand above the
   * wave centre.
   */
  private static final double FRONT = 0.9;
  /**
   * Radius in blocks that every wave starts from.
   */
  private static final double START = 0.8;
  private static final double REACH = 64;
  private final BossCreature boss;
  private final List<Wave> waves = new ArrayList<>();
  private @Nullable BossAttack beating;
  private int left;
  private int timer;
  /**
   * Count of blows struck since the last cast; it raises the pitch of later cues and blows.
   */
  private int beat;

  public Forging(BossCreature boss) {
    this.boss = boss;
  }

  public void warn(ServerLevel level, BossAttack attack, int remaining) {
    // With a windup of 20 the cue plays when 12 ticks remain.
    if (remaining == attack.windup() - CUE) cue(level, 0);
  }

  public void cast(ServerLevel level, BossAttack attack) {
    beat = 0;
    blow(level, attack);
    // A count of 3 leaves 2 queued blows; a count of 0 or 1 still strikes once and queues nothing.
    left = Math.max(0, attack.count() - 1);
    // Delays under 4 ticks are raised to 4.
    timer = Math.max(4, attack.delay());
    beating = left > 0 ? attack : null;
  }

  public void tick(ServerLevel level) {
    BossAttack beating = this.beating;
    if (beating != null) {
      // If the boss dies, the queued blows are dropped, but waves already started keep spreading.
      if (boss.isAlive()) {
        timer--;
        // The timer is decremented before this check, so a delay of 8 or less never reaches CUE
        // and that blow has no cue; with a delay of 12 the cue plays 8 ticks ahead.
        if (timer == CUE) cue(level, beat + 1);
        if (timer <= 0) {
          blow(level, beating);
          left--;
          timer = Math.max(4, beating.delay());
          if (left <= 0) this.beating = null;
        }
      } else this.beating = null;
    }
    if (waves.isEmpty()) return;
    // Ageing comes before the sweep, so a wave sweeps at ages 1 through travel()+1 and is removed
    // after its last sweep at full radius.
    waves.removeIf(wave -> {
      wave.age++;
      sweep(level, wave);
      return wave.age > wave.travel();
    });
  }

  public void release() {
    waves.clear();
    beating = null;
  }

  private Vec3 anvil(ServerLevel level) {
    Vec3 facing = Vec3.directionFromRotation(0, boss.getYRot());
    // Places the anvil 2.4 blocks beyond the boss's half-width along its yaw; for a width of 3
    // that is 3.9 blocks ahead.
    Vec3 ahead = boss.position().add(facing.scale(boss.getBbWidth() * 0.5 + 2.4));
    Vec3 surface = Ledge.surface(level, ahead.x, boss.getY(), ahead.z, 8);
    // If no surface is found, the boss's own height is used.
    return surface != null ? surface : new Vec3(ahead.x, boss.getY(), ahead.z);
  }

  private void cue(ServerLevel level, int index) {
    Vec3 at = anvil(level);
    int phaseColor = boss.phaseColor();
    send(level, new BossParticle(BossParticle.Kind.RUNE, phaseColor, 2.2F), at.x, at.y + 0.06, at.z, 1, 0, 0, 0, 0);
    send(level, new BossParticle(BossParticle.Kind.RING, phaseColor, 1.6F), at.x, at.y + 0.1, at.z, 1, 0, 0, 0, 0);
    level.playSound(null, at.x, at.y, at.z, ModSounds.of("act.boss.forge.cue"), boss.getSoundSource(), 0.8F, 1.2F + index * 0.18F);
  }

  private void blow(ServerLevel level, BossAttack attack) {
    Vec3 at = anvil(level);
    int phaseColor = boss.phaseColor();
    // The wave keeps the centre and colour from the moment of the blow, so a later phase change
    // does not recolour it.
    waves.add(new Wave(at, attack, phaseColor));
    send(level, new BossParticle(BossParticle.Kind.RING, phaseColor, 3.2F), at.x, at.y + 0.15, at.z, 1, 0, 0, 0, 0);
    Sprays.burst(level, new BossParticle(BossParticle.Kind.SLAG, phaseColor, 1.6F), at.x, at.y + 0.4, at.z, 18, 0.9, 0.3, 0.9, 0.32);
    Sprays.burst(level, new BossParticle(BossParticle.Kind.SPARK, phaseColor, 1.8F), at.x, at.y + 0.6, at.z, 10, 0.6, 0.4, 0.6, 0.2);
    BlockState blockState = level.getBlockState(BlockPos.containing(at.x, at.y - 0.5, at.z));
    if (!blockState.isAir())
      send(level, new BlockParticleOption(ParticleTypes.BLOCK, blockState), at.x, at.y + 0.2, at.z, 24, 1, 0.2, 1, 0.15);
    float pitch = 0.5F + beat * 0.12F;
    level.playSound(null, at.x, at.y, at.z, ModSounds.of("act.boss.forge"), boss.getSoundSource(), 2.4F, pitch);
    level.playSound(null, at.x, at.y, at.z, ModSounds.layer(SoundEvents.GENERIC_EXPLODE), boss.getSoundSource(), 1, 0.5F + beat * 0.1F);
    beat++;
  }

  private void sweep(ServerLevel level, Wave wave) {
    double radius = wave.radius();
    // Radial growth per tick, with the range clamped to at least START+1; range 8.8 over 20 ticks
    // gives 0.4, and ring particles are flung outward at that speed.
    double growth = (Math.max(START + 1, wave.attack.range()) - START) / wave.travel();
    BossParticle particle = new BossParticle(BossParticle.Kind.WAVE, wave.color, 1.7F);
    BossParticle slagParticle = new BossParticle(BossParticle.Kind.SLAG, wave.color, 1.1F);
    BlockState blockState = level.getBlockState(BlockPos.containing(wave.center.x, wave.center.y - 0.5, wave.center.z));
    // Ring particles spawn only at ages 1, 4, 7 and so on, and their number grows with the radius:
    // radius 5 gives 14+6=20.
    int count = wave.age % 3 == 1 ? 14 + (int) Math.round(radius * 1.1) : 0;
    for (int index = 0; index < count; index++) {
      double angle = Math.PI * 2 * index / count + wave.age * 0.02;
      double px = wave.center.x + Math.cos(angle) * radius;
      double pz = wave.center.z + Math.sin(angle) * radius;
      Sprays.fling(level, particle, new Vec3(px, wave.center.y + 0.22, pz), new Vec3(Math.cos(angle) * growth, 0, Math.sin(angle) * growth));
      if (index % 5 == 0)
        Sprays.fling(level, slagParticle, new Vec3(px, wave.center.y + 0.3, pz), new Vec3(Math.cos(angle) * 0.08, 0.22, Math.sin(angle) * 0.08));
      if (index % 6 == 0 && !blockState.isAir())
        send(level, new BlockParticleOption(ParticleTypes.BLOCK, blockState), px, wave.center.y + 0.15, pz, 1, 0.1, 0.1, 0.1, 0.1);
    }
    double damage = boss.getAttributeValue(Attributes.ATTACK_DAMAGE) * wave.attack.damage();
    Ability ability = wave.attack.effect();
    // The box is a coarse filter of radius+2 across and 3 up and down; the exact band test
    // follows.
    for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, new AABB(wave.center, wave.center).inflate(radius + 2, 3, radius + 2), this::foe)) {
      // Each entity is hit at most once per wave.
      if (wave.struck.contains(entity.getUUID())) continue;
      double dx = entity.getX() - wave.center.x, dz = entity.getZ() - wave.center.z;
      double dist = Math.sqrt(dx * dx + dz * dz);
      // Only targets low and grounded (or falling) can be caught by the front.
      boolean touching = entity.getY() < wave.center.y + FRONT && (entity.onGround() || entity.getDeltaMovement().y < 0.05);
      // Only targets in a band of width 2×FRONT around the ring are hit; at radius 4 that means
      // horizontal distances from 3.1 to 4.9.
      if (Math.abs(dist - radius) > FRONT || !touching) continue;
      wave.struck.add(entity.getUUID());
      // The attack's ability is applied only when the damage actually landed.
      if (entity.hurtServer(level, boss.damageSources().mobAttack(boss), (float) damage) && ability != null)
        boss.strike(entity, EnumSet.of(ability));
      // Scaling by 0.6/dist gives a horizontal push of length 0.6 away from the centre, plus 0.3
      // upward; an entity at the exact centre is only lifted.
      double push = dist < 0.001 ? 0 : 0.6 / dist;
      entity.setDeltaMovement(entity.getDeltaMovement().add(dx * push, 0.3, dz * push));
      // Flags the velocity change so that it reaches clients.
      entity.needsSync = true;
      if (entity instanceof ServerPlayer player) player.syncVelocity = true;
      Ledge.hold(entity);
      Sprays.burst(level, new BossParticle(BossParticle.Kind.SLAG, wave.color, 1.4F), entity.getX(), wave.center.y + 0.4, entity.getZ(), 8, 0.3, 0.2, 0.3, 0.15);
    }
  }

  // Spares creative players and hostile creatures from the boss's own world.
  private boolean foe(LivingEntity entity) {
    // The boss itself, dead entities and spectators are excluded as well.
    return entity != boss && entity.isAlive() && !entity.isSpectator() &&
      !(entity instanceof ServerPlayer player && player.isCreative()) &&
      !(entity instanceof Creature creature && creature.kind().world().equals(boss.kind().world()) && creature.kind().hostile());
  }

  private static void send(ServerLevel level, ParticleOptions options, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
    // Particles are sent one player at a time, only to those within REACH blocks of the point.
    for (ServerPlayer player : level.players())
      if (player.distanceToSqr(x, y, z) <= REACH * REACH)
        level.sendParticles(player, options, true, false, x, y, z, count, dx, dy, dz, speed);
  }

  /**
   * One shockwave; it tracks its age and which entities it has already struck.
   */
  private static final class Wave {
    final Vec3 center;
    final BossAttack attack;
    final int color;
    final Set<UUID> struck = new HashSet<>();
    int age;

    Wave(Vec3 center, BossAttack attack, int color) {
      this.center = center;
      this.attack = attack;
      this.color = color;
    }

    int travel() {
      // A wave lasts at least 10 ticks.
      return Math.max(10, attack.duration());
    }

    // Expands from START to the attack range over travel() ticks.
    double radius() {
      // With range 8.8, travel 20 and age 10, the radius is 0.8+8×0.5=4.8.
      return START + (Math.max(START + 1, attack.range()) - START) * Math.min(1, (double) age / travel());
    }
  }
}
