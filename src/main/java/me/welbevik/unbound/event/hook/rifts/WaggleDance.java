package me.welbevik.unbound.event.hook.rifts;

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
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Per-level dances and hoards. A dancing light traces the hive's figure eight near a player: its
 * straight waggle run points at a hoard buried further off, and the longer the run, the further
 * the hoard. Walking onto the hoard spills it.
 */
public final class WaggleDance {
  /** A dance at its centre, pointing along bearing; run is the waggle run's length. */
  private record Dance(Vec3 center, Vec3 bearing, double run, long born) {}

  private record Hoard(Vec3 at, long born) {}

  private static final class State {
    final List<Dance> dances = new ArrayList<>();
    final List<Hoard> hoards = new ArrayList<>();
    final Map<UUID, Long> nextDance = new HashMap<>();
    long seen = -1_000_000_000L;
  }

  private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();

  /** Ticks one dance lasts; each figure eight takes LOOP of them. */
  private static final int DANCE = 240;
  private static final int LOOP = 40;
  /** Ticks a hoard waits to be found before it crumbles away. */
  private static final int HOARD = 3600;
  /** How close a player must come to spill a hoard. */
  private static final double REACH = 1.6D;
  private static final int AMBER = 0xFFC850;
  private static final int WAX = 0xFFF0B0;

  private WaggleDance() {}

  public static void tick(ServerLevel level, float v, List<ServerPlayer> players) {
    long now = level.getGameTime();
    State s = STATES.computeIfAbsent(level, l -> new State());
    // Not ticked for a while: the event stopped, so the pending dances and timers are dropped.
    // Hoards stay, as they wait for finders on their own clock.
    if (now - s.seen > 40L) {
      s.dances.clear();
      s.nextDance.clear();
    }
    s.seen = now;
    RandomSource rng = level.getRandom();
    if (v > 0.3F) for (ServerPlayer p : players) {
      // A player seen for the first time waits 80–199 ticks for a first dance.
      if (now >= s.nextDance.computeIfAbsent(p.getUUID(), k -> now + 80L + rng.nextInt(120))) {
        Dance dance = dance(level, p, rng, now);
        // With no usable spot the next try comes in 30 ticks. Otherwise the next dance waits
        // until this one is over and then some.
        s.nextDance.put(p.getUUID(), now + (dance == null ? 30L : DANCE + 200L + rng.nextInt(200)));
        if (dance != null) start(level, s, dance, rng);
      }
    }
    for (Iterator<Dance> it = s.dances.iterator(); it.hasNext();) {
      Dance dance = it.next();
      long age = now - dance.born();
      if (age >= DANCE) {
        it.remove();
        continue;
      }
      trace(level, dance, age);
    }
    for (Iterator<Hoard> it = s.hoards.iterator(); it.hasNext();) {
      Hoard hoard = it.next();
      if (now - hoard.born() >= HOARD) {
        it.remove();
        continue;
      }
      @Nullable ServerPlayer finder = null;
      for (ServerPlayer p : level.players()) {
        if (!p.isSpectator() && p.position().distanceToSqr(hoard.at()) <= REACH * REACH) {
          finder = p;
          break;
        }
      }
      if (finder != null) {
        spill(level, hoard, rng);
        it.remove();
      } else if ((now - hoard.born()) % 10L == 0L) {
        // A faint seep of amber: findable by whoever looks for it, not a beacon.
        RiftFx.emit(
            level, RiftFx.particle(BossParticle.Kind.MOTE, AMBER, 0.8F), hoard.at().add(0.0D, 0.15D, 0.0D), 2, 0.3D, 0.0D);
      }
    }
  }

  /**
   * With hoard false, a dance starts at the player's feet, pointing at a new hoard; with hoard
   * true, the hoard itself is put a few blocks ahead of the player. Returns where it is.
   */
  public static Vec3 force(ServerLevel level, ServerPlayer p, boolean hoard) {
    State s = STATES.computeIfAbsent(level, l -> new State());
    long now = level.getGameTime();
    s.seen = now;
    if (hoard) {
      Vec3 at = Vec3.atBottomCenterOf(RiftFx.ahead(level, p, 4.0D));
      s.hoards.add(new Hoard(at, now));
      return at;
    }
    RandomSource rng = level.getRandom();
    Dance dance = aim(level, Vec3.atBottomCenterOf(p.blockPosition()), rng, now);
    if (dance == null) {
      // No loaded ground for a hoard: the dance still shows, pointing wherever the player looks.
      Vec3 look = p.getLookAngle();
      Vec3 flat = new Vec3(look.x, 0.0D, look.z);
      dance = new Dance(Vec3.atBottomCenterOf(p.blockPosition()),
          flat.lengthSqr() < 1.0E-4 ? new Vec3(0.0D, 0.0D, 1.0D) : flat.normalize(), 1.0D, now);
      s.dances.add(dance);
    } else {
      start(level, s, dance, rng);
    }
    s.nextDance.put(p.getUUID(), now + DANCE + 200L);
    return dance.center();
  }

  private static @Nullable Dance dance(ServerLevel level, ServerPlayer p, RandomSource rng, long now) {
    BlockPos spot = RiftFx.around(level, p, 3.0F, 7.0F, 3, rng);
    if (spot == null || !level.canSeeSky(spot)) return null;
    return aim(level, Vec3.atBottomCenterOf(spot), rng, now);
  }

  /** A dance at center, aimed at a hoard 20–48 blocks off, or null when that ground isn't loaded. */
  private static @Nullable Dance aim(ServerLevel level, Vec3 center, RandomSource rng, long now) {
    double angle = rng.nextDouble() * Math.PI * 2.0D;
    double far = 20.0D + rng.nextDouble() * 28.0D;
    BlockPos ground = RiftFx.surface(level, Mth.floor(center.x + Math.cos(angle) * far), Mth.floor(center.z + Math.sin(angle) * far));
    if (ground == null) return null;
    Vec3 to = Vec3.atBottomCenterOf(ground).subtract(center);
    Vec3 flat = new Vec3(to.x, 0.0D, to.z);
    // As with the bees, distance is told by the run's length: 20 blocks give a run of 1, 48 of 2.4.
    return new Dance(center, flat.normalize(), flat.length() / 20.0D, now);
  }

  private static void start(ServerLevel level, State s, Dance dance, RandomSource rng) {
    s.dances.add(dance);
    Vec3 far = dance.center().add(dance.bearing().scale(dance.run() * 20.0D));
    BlockPos ground = RiftFx.surface(level, Mth.floor(far.x), Mth.floor(far.z));
    if (ground != null) s.hoards.add(new Hoard(Vec3.atBottomCenterOf(ground), dance.born()));
    RiftFx.sound(level, dance.center(), ModSounds.of("act.event.waggle.start"), 0.9F, 0.8F + rng.nextFloat() * 0.2F);
  }

  /**
   * One tick of the figure eight: the waggle run out along the bearing with a sideways shiver,
   * then a loop back to the start, to the right and to the left in turn.
   */
  private static void trace(ServerLevel level, Dance dance, long age) {
    long lap = age / LOOP;
    double t = (age % LOOP) / (double) LOOP;
    Vec3 side = new Vec3(-dance.bearing().z, 0.0D, dance.bearing().x).scale(lap % 2L == 0L ? 1.0D : -1.0D);
    double run = 1.2D + dance.run();
    Vec3 at;
    boolean waggle = t < 0.5D;
    if (waggle) {
      // The shiver is what the dance is named for: quick side to side along the run.
      double shiver = Mth.sin((float) (age * 2.2D)) * 0.18D;
      at = dance.center().add(dance.bearing().scale(run * t * 2.0D)).add(side.scale(shiver));
    } else {
      // Back in a half circle from the run's end to its start.
      double a = (t - 0.5D) * 2.0D * Math.PI;
      Vec3 mid = dance.center().add(dance.bearing().scale(run * 0.5D));
      at = mid.add(dance.bearing().scale(Math.cos(a) * run * 0.5D)).add(side.scale(Math.sin(a) * run * 0.5D));
    }
    at = at.add(0.0D, 0.4D, 0.0D);
    RiftFx.emit(
        level,
        RiftFx.particle(waggle ? BossParticle.Kind.SPARK : BossParticle.Kind.MOTE, waggle ? AMBER : WAX, waggle ? 1.1F : 0.9F),
        at,
        1,
        0.02D,
        0.0D);
    if (waggle && age % 4L == 0L) {
      RiftFx.sound(level, at, ModSounds.layer(SoundEvents.BEEHIVE_WORK), 0.35F, 1.6F);
    }
  }

  private static void spill(ServerLevel level, Hoard hoard, RandomSource rng) {
    Vec3 at = hoard.at().add(0.0D, 0.2D, 0.0D);
    int count = 3 + rng.nextInt(3);
    for (int i = 0; i < count; i++) {
      String stuff = RiftFx.pick(rng, "hive_amber", 45, "chorus_wax", 35, "minecraft:honeycomb", 20);
      RiftFx.pop(level, at, stuff, 1, RiftFx.toss(rng, 0.25D));
    }
    RiftFx.emit(level, RiftFx.particle(BossParticle.Kind.RING, AMBER, 1.6F), at, 1, 0.0D, 0.0D);
    RiftFx.emit(level, RiftFx.particle(BossParticle.Kind.SPARK, WAX, 1.2F), at, 16, 0.4D, 0.08D);
    RiftFx.sound(level, at, ModSounds.of("act.event.waggle.hoard"), 1.0F, 1.1F);
    RiftFx.sound(level, at, ModSounds.layer(SoundEvents.BEEHIVE_EXIT), 0.8F, 0.9F);
  }
}
