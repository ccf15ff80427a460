/*
 * Runs a timed surface event on ice. While the event named by ID is active, tick may start a dome
 * of raised ice near a player, and each dome then moves through four phases set by its age. First
 * a warning stain spreads. Then a heave lifts grounded entities and builds a cap. Next, vents on
 * the cap hiss and jet steam that hurts and pushes entities. Last, the center melts to a pool that
 * simmers, drops items and refreezes to brine ice. Per-level State holds natural domes keyed by
 * player, forced domes from force, and per-player counts and cooldowns; spots reports the cap tops
 * of every live dome.
 */
package me.welbevik.unbound.event.hook.ice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.creature.boss.BossParticle;
import me.welbevik.unbound.event.Events;
import me.welbevik.unbound.event.hook.VentsFormations;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class Lenticulae {

  public static final String ID = "lenticulae";

  /**
   * Caps natural domes per player per event; forced domes are not counted.
   */
  private static final int PER_EVENT = 3;
  /**
   * Phase lengths in ticks; step derives the current phase by subtracting them from a dome's age
   * in this order.
   */
  private static final int STAIN = 60;
  private static final int HEAVE = 40;
  private static final int DOME = 400;
  private static final int POOL = 600;
  /**
   * Each vent repeats a cycle of JET + 50 = 90 ticks: ticks 0 to 29 hiss, 30 to 69 jet, 70 to 89
   * are quiet.
   */
  private static final int HISS = 30;
  private static final int JET = 40;
  /**
   * VENTS is the most vents one cap gets; GIFTS is the most item rolls one pool makes.
   */
  private static final int VENTS = 4;
  private static final int GIFTS = 6;

  /**
   * Tint values passed to IceFx.fx for the particles below.
   */
  private static final int RUST = 0xC0643A;
  private static final int STEAM = 0xF2EEE8;
  private static final int SALT = 0xFFB070;
  private static final int WARN = 0xFF9A5A;

  /**
   * One dome's record: center is the ice surface block it rose from, born the tick it was found,
   * cap every block the heave placed, vents a subset of cap, pool the cells turned to water; gifts
   * counts item rolls and done marks it for removal.
   */
  private static final class Dome {
    final BlockPos center;
    final long born;
    final List<BlockPos> cap = new ArrayList<>();
    final List<BlockPos> vents = new ArrayList<>();
    final List<BlockPos> pool = new ArrayList<>();
    int gifts;
    boolean done;

    Dome(BlockPos center, long born) { this.center = center; this.born = born; }

    /**
     * The cap's top layer normally sits at center Y + 2, so Y + 3.0 is that layer's upper face,
     * the point force and spots report.
     */
    Vec3 top() {
      return new Vec3(center.getX() + 0.5, center.getY() + 3.0, center.getZ() + 0.5);
    }
  }

  /**
   * start is the event start tick this state belongs to; Long.MIN_VALUE differs from any real
   * start, so the first state() call clears and adopts it.
   */
  private static final class State {
    final Map<UUID, Dome> domes = new HashMap<>();
    final List<Dome> forced = new ArrayList<>();
    final Map<UUID, Integer> made = new HashMap<>();
    /**
     * Game tick before which a player can't get a new natural dome.
     */
    final Map<UUID, Long> rest = new HashMap<>();
    long start = Long.MIN_VALUE;
  }

  /**
   * Weak keys let a level's state be collected once nothing else holds the level.
   */
  private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();

  private Lenticulae() {}

  /**
   * Returns at once when the event isn't active. A player gets at most one live natural dome,
   * PER_EVENT per event, none during cooldown; with peak 1.0 the roll passes about 3% of eligible
   * ticks.
   */
  static void tick(ServerLevel level, float peak, List<ServerPlayer> players) {
    Events.Active active = Events.find(level, ID);
    if (active == null) return;
    State state = state(level, active.start());
    long game = level.getGameTime();
    RandomSource random = level.getRandom();

    for (ServerPlayer player : players) {
      UUID uuid = player.getUUID();
      if (state.domes.containsKey(uuid)) continue;
      if (state.made.getOrDefault(uuid, 0) >= PER_EVENT) continue;
      // The far-past default lets a player with no cooldown entry pass on any game tick.
      if (game < state.rest.getOrDefault(uuid, -1_000_000_000L)) continue;
      if (random.nextFloat() > 0.03F * peak) continue;
      if (game > active.end() - STAIN - HEAVE - DOME - POOL) continue;
      // Natural domes are sought 9 to 18 blocks out; a failed search counts nothing and is retried
      // on later ticks.
      Dome dome = find(level, player, random, game, 9.0F, 18.0F);
      if (dome != null) {
        state.domes.put(uuid, dome);
        state.made.merge(uuid, 1, Integer::sum);
      }
    }

    Iterator<Map.Entry<UUID, Dome>> it = state.domes.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<UUID, Dome> entry = it.next();
      step(level, entry.getValue(), game, random);
      if (entry.getValue().done) {
        it.remove();
        // A finished natural dome starts a 300 to 599 tick cooldown for its player.
        state.rest.put(entry.getKey(), game + 300 + random.nextInt(300));
      }
    }

    // Forced domes advance the same way but leave counts and cooldowns untouched.
    Iterator<Dome> forcedIt = state.forced.iterator();
    while (forcedIt.hasNext()) {
      Dome dome = forcedIt.next();
      step(level, dome, game, random);
      if (dome.done) forcedIt.remove();
    }
  }

  /**
   * Starts a dome 7 to 10 blocks out, outside the natural limits, and returns its cap top, or null
   * when the event is off, too near its end, or no spot passes find.
   */
  static @Nullable Vec3 force(ServerLevel level, ServerPlayer player) {
    Events.Active active = Events.find(level, ID);
    if (active == null) return null;
    State state = state(level, active.start());
    long game = level.getGameTime();
    // As with natural domes, none starts closer than the 1100 ticks every phase needs to the event's end.
    if (game > active.end() - STAIN - HEAVE - DOME - POOL) return null;
    Dome dome = find(level, player, level.getRandom(), game, 7.0F, 10.0F);
    if (dome == null) return null;
    state.forced.add(dome);
    return dome.top();
  }

  /**
   * Returns a new list, empty when the level has no state yet.
   */
  static List<Vec3> spots(ServerLevel level) {
    State state = STATES.get(level);
    List<Vec3> tops = new ArrayList<>();
    if (state != null) {
      state.domes.values().forEach(dome -> tops.add(dome.top()));
      state.forced.forEach(dome -> tops.add(dome.top()));
    }
    return tops;
  }

  /**
   * Reuses the level's state across ticks but wipes every dome, count and cooldown when a
   * different event start is seen, so tracking from an earlier event is dropped.
   */
  private static State state(ServerLevel level, long start) {
    State state = STATES.computeIfAbsent(level, key -> new State());
    if (state.start != start) {
      state.start = start;
      state.domes.clear();
      state.forced.clear();
      state.made.clear();
      state.rest.clear();
    }
    return state;
  }

  private static boolean ice(BlockState state) {
    return IceFx.is(state, "europa_ice")
        || IceFx.is(state, "band_ice")
        || IceFx.is(state, "brine_ice");
  }

  /**
   * Makes up to 8 attempts. A spot must be ice above sea level + 2 with open sky and pass
   * IceFx.untouched. Ice tops within one block of its height must also be found at all 25 points
   * of a 5 by 5 grid spaced 2 apart over plus or minus 4 blocks. The first passing spot plays the
   * heave sound and becomes a dome born at game.
   */
  private static @Nullable Dome find(ServerLevel level, ServerPlayer player, RandomSource random, long game, float near, float max) {
    for (int tries = 0; tries < 8; tries++) {
      Vec3 center = IceFx.around(player, random, near, max);
      BlockPos surface = IceFx.top(level, Mth.floor(center.x), Mth.floor(center.z));
      if (surface == null) continue;
      if (!ice(level.getBlockState(surface))) continue;
      if (surface.getY() <= level.getSeaLevel() + 2) continue;
      if (!level.canSeeSky(surface.above())) continue;
      if (!IceFx.untouched(level, surface, 5, 3, 4)) continue;
      // The surrounding ice surface must be level within one block.
      boolean flat = true;
      for (int x = -4; x <= 4 && flat; x += 2) {
        for (int z = -4; z <= 4 && flat; z += 2) {
          BlockPos neighbor = IceFx.top(level, surface.getX() + x, surface.getZ() + z);
          if (neighbor == null
              || Math.abs(neighbor.getY() - surface.getY()) > 1
              || !ice(level.getBlockState(neighbor))) flat = false;
        }
      }
      if (!flat) continue;
      IceFx.sound(level, Vec3.atCenterOf(surface.above()), ModSounds.of("act.event.lenticula.heave"), 1.2F, 0.5F);
      return new Dome(surface, game);
    }
    return null;
  }

  /**
   * The phase comes from age alone; for example age 130 gives t = 130 - 60 - 40 = 30 into the vent
   * phase.
   */
  private static void step(ServerLevel level, Dome dome, long game, RandomSource random) {
    long age = game - dome.born;
    // While the center's chunk is unloaded nothing runs, and the dome ends only after its full
    // lifetime. One-tick actions such as lift, raise or sink are skipped if they fall in that gap,
    // and simmer then finds no pool.
    if (!level.isLoaded(dome.center)) {
      dome.done = age > STAIN + HEAVE + DOME + POOL;
      return;
    }
    Vec3 base = new Vec3(dome.center.getX() + 0.5, dome.center.getY() + 1.0, dome.center.getZ() + 0.5);

    if (age < STAIN) {
      // Radius grows from 0.8 toward 4.2 over the stain; at age 30 it is 0.8 + 3.4 * 30 / 60 =
      // 2.5.
      double radius = 0.8 + (3.4 * age) / STAIN;
      if (age % 4 == 0) {
        IceFx.ring(level, IceFx.fx(BossParticle.Kind.MOTE, WARN, 1.5F), base, radius, 14, 0.08, age * 0.07F);
      }
      // Dust lands at a random point in the square of side 2 * radius around the center.
      IceFx.fly(level, IceFx.fx(BossParticle.Kind.DUST, RUST, 1.6F),
          base.x + (random.nextDouble() - 0.5) * radius * 2.0, base.y + 0.05,
          base.z + (random.nextDouble() - 0.5) * radius * 2.0, 0.0, 0.01, 0.0);
      return;
    }
    long t = age - STAIN;

    if (t < HEAVE) {
      // Heave actions fire on exact ticks: lift at 0, the first cap layer at 4, the second at 16.
      if (t == 0) lift(level, base);
      else if (t == 4) raise(level, dome, 1, random);
      else if (t == 16) raise(level, dome, 2, random);
      return;
    }
    t -= HEAVE;

    if (t < DOME) {
      vents(level, dome, t, random);
      return;
    }
    t -= DOME;

    // Sinking happens only on the first tick after the vent phase.
    if (t == 0) {
      sink(level, dome, game);
      return;
    }
    if (t < POOL) {
      simmer(level, dome, t, random);
      return;
    }
    // Reached at t = POOL, the dome's last tick.
    refreeze(level, dome);
    dome.done = true;
  }

  /**
   * Gives entities on the ground within 4 blocks sideways and 2 vertically an upward push of 0.55.
   */
  private static void lift(ServerLevel level, Vec3 base) {
    for (LivingEntity living : IceFx.living(level, new AABB(base, base).inflate(4.0, 2.0, 4.0))) {
      if (living.onGround()) IceFx.impulse(living, 0.0, 0.55, 0.0);
    }
    IceFx.sound(level, base, ModSounds.of("act.event.lenticula.heave"), 1.8F, 0.6F);
    IceFx.sound(level, base, ModSounds.layer(SoundEvents.DEEPSLATE_BREAK), 1.4F, 0.5F);
  }

  /**
   * Stage 1 covers cells within 3.5 blocks whose ice top is at most one above center. Stage 2 uses
   * 1.8, which admits only the 3 by 3 middle, and builds on tops up to two above center. Cells
   * with dx² + dz² ≤ 2 get brine ice, the rest band ice, and only blocks IceFx.build reports
   * placed join cap.
   */
  private static void raise(ServerLevel level, Dome dome, int stage, RandomSource random) {
    double reach = stage == 1 ? 3.5 : 1.8;
    Block band = IceFx.block("band_ice");
    Block brine = IceFx.block("brine_ice");
    for (int dx = -4; dx <= 4; dx++) {
      for (int dz = -4; dz <= 4; dz++) {
        if (dx * dx + dz * dz > reach * reach) continue;
        BlockPos surface = IceFx.top(level, dome.center.getX() + dx, dome.center.getZ() + dz);
        if (surface == null) continue;
        if (surface.getY() > dome.center.getY() + stage) continue;
        if (!ice(level.getBlockState(surface))) continue;
        BlockPos at = surface.above();
        Block surfaceBlock = dx * dx + dz * dz <= 2 ? brine : band;
        if (IceFx.build(level, at, surfaceBlock)) {
          dome.cap.add(at);
          if (random.nextInt(3) == 0) {
            level.levelEvent(2014, at, Block.getId(level.getBlockState(at)));
          }
        }
      }
    }

    // Vents come from cap blocks at least 1.5 blocks sideways from the center, so the 3 by 3
    // middle never hosts one; 12 random draws give at most VENTS distinct picks, possibly fewer.
    if (stage == 2) {
      for (int tries = 0; tries < 12 && !dome.cap.isEmpty() && dome.vents.size() < VENTS; tries++) {
        BlockPos pick = dome.cap.get(random.nextInt(dome.cap.size()));
        if (Math.sqrt(pick.distSqr(new BlockPos(dome.center.getX(), pick.getY(), dome.center.getZ()))) < 1.5) continue;
        if (!dome.vents.contains(pick)) dome.vents.add(pick);
      }
    }
  }

  /**
   * Vent i runs the cycle shifted by 27i ticks. At t = 0 vent 0 starts hissing (mine 0), vent 1 is
   * jetting (63), vent 2 jetting (36), vent 3 hissing (9).
   */
  private static void vents(ServerLevel level, Dome dome, long t, RandomSource random) {
    if (dome.vents.isEmpty()) return;
    int cycle = JET + 50;
    for (int i = 0; i < dome.vents.size(); i++) {
      long mine = Math.floorMod(t - i * 27L, cycle);
      BlockPos at = dome.vents.get(i);
      Vec3 base = new Vec3(at.getX() + 0.5, at.getY() + 1.0, at.getZ() + 0.5);
      if (mine < HISS) {
        if (mine % 5 == 0) {
          IceFx.emit(level, IceFx.fx(BossParticle.Kind.RUNE, WARN, 1.3F),
              base.x, base.y + 0.03, base.z, 1, 0.0, 0.0, 0.0, 0.0);
        }
        IceFx.fly(level, IceFx.fx(BossParticle.Kind.STEAM, STEAM, 0.7F),
            base.x, base.y, base.z, 0.0, 0.05, 0.0);
        if (mine == 0) IceFx.sound(level, base, ModSounds.of("act.event.lenticula.hiss"), 1.0F, 1.3F);
      } else if (mine < HISS + JET) {
        IceFx.fly(level, IceFx.fx(BossParticle.Kind.STEAM, STEAM, 1.6F + random.nextFloat()),
            base.x + (random.nextDouble() - 0.5) * 0.4, base.y,
            base.z + (random.nextDouble() - 0.5) * 0.4, 0.0, 0.45 + random.nextDouble() * 0.2, 0.0);
        if (mine == HISS) IceFx.sound(level, base, ModSounds.of("act.event.lenticula.steam"), 1.4F, 0.7F);
        // Every 5 jet ticks, entities in a 1.6-wide column up to 5 blocks above the vent take 2
        // hot-floor damage. They are pushed 0.3 sideways away from the dome center and 0.45 up;
        // one right over the center gets only the upward push.
        if (mine % 5 == 0) {
          for (LivingEntity living : IceFx.living(level,
              new AABB(base.x - 0.8, base.y - 0.5, base.z - 0.8, base.x + 0.8, base.y + 5.0, base.z + 0.8))) {
            living.hurtServer(level, level.damageSources().hotFloor(), 2.0F);
            Vec3 away = living.position().subtract(dome.center.getX() + 0.5, living.getY(), dome.center.getZ() + 0.5);
            Vec3 push = away.lengthSqr() < 0.01 ? Vec3.ZERO : away.normalize().scale(0.3);
            IceFx.impulse(living, push.x, 0.45, push.z);
          }
        }
      }
    }
    // cap can't be empty here, because the vents were drawn from it and the empty case returned
    // above.
    if (random.nextInt(3) == 0) {
      BlockPos shine = dome.cap.get(random.nextInt(dome.cap.size()));
      IceFx.emit(level, IceFx.fx(BossParticle.Kind.GLEAM, SALT, 1.2F),
          shine.getX() + 0.5, shine.getY() + 1.05, shine.getZ() + 0.5, 1, 0.3, 0.0, 0.3, 0.0);
    }
  }

  /**
   * Turns up to two ice blocks under each of the 9 columns around the center into water, skipping
   * columns with an entity just above the top. A top-layer cap block is first cleared to air so
   * the pool opens one lower. mark, 40 ticks after the pool phase ends, and salt, the packed
   * center position cut to a non-negative int, go to VentsFormations.replace.
   */
  private static void sink(ServerLevel level, Dome dome, long game) {
    VentsFormations formations = VentsFormations.of(level);
    BlockState water = Blocks.WATER.defaultBlockState();
    long mark = game + POOL + 40;
    int salt = (int) (dome.center.asLong() & 0x7FFFFFFF);
    Set<BlockPos> caved = new LinkedHashSet<>();
    for (int dx = -1; dx <= 1; dx++) {
      for (int dz = -1; dz <= 1; dz++) {
        BlockPos surface = IceFx.top(level, dome.center.getX() + dx, dome.center.getZ() + dz);
        if (surface == null) continue;
        if (!IceFx.living(level, new AABB(surface.above())).isEmpty()) continue;
        BlockPos start = surface;
        if (dome.cap.contains(surface) && surface.getY() >= dome.center.getY() + 2) {
          level.setBlock(surface, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
          start = surface.below();
        }
        for (int depth = 0; depth < 2; depth++) {
          BlockPos at = start.below(depth);
          if (ice(level.getBlockState(at))) caved.add(at);
        }
      }
    }
    // Keep only cells whose water stays contained; open sides are walled with brine ice.
    Block brine = IceFx.block("brine_ice");
    Iterator<BlockPos> it = caved.iterator();
    while (it.hasNext()) {
      BlockPos at = it.next();
      // Checks run in insertion order against the set as it stands, so a cell removed earlier no
      // longer supports later ones. A cell needs a caved or solid block below. Each open side then
      // gets a brine wall, refused when the neighbor sits over a caved cell, and the first failure
      // drops the cell.
      boolean held = caved.contains(at.below()) || solid(level, at.below());
      for (Direction side : Direction.Plane.HORIZONTAL) {
        BlockPos neighbor = at.relative(side);
        if (!held || caved.contains(neighbor) || solid(level, neighbor)) continue;
        held = !caved.contains(neighbor.below()) && IceFx.build(level, neighbor, brine);
      }
      if (!held) it.remove();
    }
    // Only cells replace accepts join pool, which simmer and refreeze use later.
    for (BlockPos at : caved) {
      BlockState state = level.getBlockState(at);
      if (!ice(state)) continue;
      if (formations.replace(level, at, state, water, mark, ID, salt)) dome.pool.add(at);
    }
    Vec3 gasp = Vec3.atCenterOf(dome.center.above(2));
    IceFx.emit(level, IceFx.fx(BossParticle.Kind.WISP, STEAM, 2.6F),
        gasp.x, gasp.y, gasp.z, 12, 1.4, 0.4, 1.4, 0.05);
    IceFx.sound(level, gasp, ModSounds.of("act.event.lenticula.melt"), 1.8F, 0.6F);
  }

  /**
   * Air, water or any block holding fluid doesn't count as solid, so it can't wall a pool.
   */
  private static boolean solid(ServerLevel level, BlockPos pos) {
    BlockState state = level.getBlockState(pos);
    return !state.isAir() && state.getFluidState().isEmpty();
  }

  /**
   * Gift rolls come at t = 40, 120, 200 and every 80 ticks after; seven fall inside the pool phase
   * but GIFTS stops them at six. Each roll counts even when empty: 35% raw copper, 30% gold
   * nugget, 13% stardust, 22% nothing.
   */
  private static void simmer(ServerLevel level, Dome dome, long t, RandomSource random) {
    if (dome.pool.isEmpty()) return;
    BlockPos at = dome.pool.get(random.nextInt(dome.pool.size()));
    IceFx.fly(level, IceFx.fx(BossParticle.Kind.STEAM, STEAM, 1.4F + random.nextFloat()),
        at.getX() + random.nextDouble(), at.getY() + 1.0, at.getZ() + random.nextDouble(), 0.0, 0.06, 0.0);
    if (random.nextInt(4) == 0) {
      IceFx.fly(level, IceFx.fx(BossParticle.Kind.GLEAM, SALT, 1.0F),
          at.getX() + random.nextDouble(), at.getY() + 0.9, at.getZ() + random.nextDouble(), 0.0, 0.0, 0.0);
    }
    if (t % 80 == 40 && dome.gifts < GIFTS) {
      float roll = random.nextFloat();
      String gift = roll < 0.35F ? "minecraft:raw_copper"
          : roll < 0.65F ? "minecraft:gold_nugget"
          : roll < 0.78F ? "stardust" : null;
      if (gift != null) IceFx.pop(level, Vec3.atCenterOf(at.above()), gift, 1, 0.35, 0.15);
      dome.gifts++;
    }
  }

  /**
   * Only water source blocks in pool cells with no entity inside turn to brine ice; flowing water,
   * changed cells and occupied ones stay as they are.
   */
  private static void refreeze(ServerLevel level, Dome dome) {
    Block brine = IceFx.block("brine_ice");
    for (BlockPos at : dome.pool) {
      BlockState state = level.getBlockState(at);
      if (!state.is(Blocks.WATER) || !state.getFluidState().isSource()) continue;
      if (!IceFx.living(level, new AABB(at)).isEmpty()) continue;
      level.setBlock(at, brine.defaultBlockState(), Block.UPDATE_ALL);
    }
    Vec3 shut = Vec3.atCenterOf(dome.center.above(2));
    IceFx.emit(level, IceFx.fx(BossParticle.Kind.FROST, STEAM, 1.2F),
        shut.x, shut.y, shut.z, 14, 1.4, 0.3, 1.4, 0.03);
    IceFx.sound(level, shut, ModSounds.of("act.event.ridge.freeze"), 1.2F, 0.7F);
  }
}
