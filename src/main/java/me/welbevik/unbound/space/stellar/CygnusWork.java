package me.welbevik.unbound.space.stellar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.network.StarCuePayload;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.progress.Progress;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.registry.ModAnomalies;
import me.welbevik.unbound.registry.ModItems;
import me.welbevik.unbound.registry.ModStars;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.ShipTravel;
import me.welbevik.unbound.space.anomaly.HoleFeed;
import me.welbevik.unbound.space.anomaly.PlanetNine;
import me.welbevik.unbound.space.ship.ShipKit;
import me.welbevik.unbound.space.ship.ShipRecords;
import me.welbevik.unbound.space.ship.ShipStats;
import me.welbevik.unbound.space.ship.ShipUpkeep;
import me.welbevik.unbound.util.Num;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The Cygnus X-1 deeds: the plasma disk, the giant, the slingshot, Hawking sparks, Penrose extraction, the
 * jet and the dive. Each is read off the ship's movement and hold on the server, which grants the step and
 * tells the client through {@link me.welbevik.unbound.network.StarCuePayload}.
 */
public final class CygnusWork {
  /**
   * The flown deeds, in the order their indices are sent to the client.
   */
  public static final List<String> DEEDS =
      List.of("plasma", "well", "giant", "slingshot", "spark", "penrose", "jet", "dive");

  /** Reading the science plus every deed. */
  public static final int STEPS = 1 + DEEDS.size();
  /** Stardust for each new step. */
  private static final int STEP_REWARD = 2;
  /**
   * Stardust paid once every step is done.
   */
  private static final int ALL_REWARD = 16;

  /**
   * Radius of the slingshot zone.
   */
  public static final double ASSIST = 700.0;
  /**
   * The band the nearest approach of a slingshot must fall in.
   */
  public static final double WINDOW_IN = 60.0;
  public static final double WINDOW_OUT = 300.0;
  /**
   * The distance band from the hole in which a Penrose extraction works.
   */
  public static final double ERGO_IN = 48.0;
  public static final double ERGO_OUT = 90.0;
  /**
   * Ticks between flares.
   */
  public static final int FLARE_EVERY = 200;
  /**
   * How long a spark lives, in ticks.
   */
  public static final int SPARK_LIFE = 300;
  /**
   * Catch range for a spark, on top of the hull's own width.
   */
  public static final double SPARK_CATCH = 8.0;
  /** Jet charge needed before the jet flings the ship. */
  public static final int RIDE_TICKS = 100;
  /** How far the jet flings the ship. */
  public static final double FLING = 1200.0;
  /** Minimum ticks between fuel payouts from the jet. */
  private static final long JET_PAY_EVERY = 6000L;

  /**
   * Where a dive puts the ship back: along the spin axis and out to the side.
   */
  private static final double DIVE_UP = 100.0;
  private static final double DIVE_SIDE = 70.0;
  /**
   * Share of the hull kept after a dive.
   */
  private static final float DIVE_HULL = 0.6f;
  /**
   * At most this many blocks are fed to one Penrose extraction.
   */
  private static final int PENROSE_STACK = 64;
  /**
   * Per block fed: a full stack of 64 gives 576 fuel and 9.6 hull.
   */
  private static final double PENROSE_FUEL = 9.0;
  private static final double PENROSE_HULL = 0.15;
  /**
   * Flag bits sent in the status cue.
   */
  public static final int SPARK = 1;
  public static final int MASS = 2;

  /**
   * Damage dealt to riders of a swallowed ship.
   */
  private static final ResourceKey<DamageType> EVENT_HORIZON =
      ResourceKey.create(Registries.DAMAGE_TYPE, ModCommon.id("event_horizon"));

  /**
   * Per-player state: where the pilot stood on the last tick, so movement is read as a stride, plus the
   * running state of each deed.
   */
  private static final class Pass {
    long seen = Long.MIN_VALUE;
    Vec3 last;
    /** Inside the slingshot zone? */
    boolean assist;
    /** Unit direction of travel on entering the zone. */
    Vec3 entry;
    double nearest;
    double speedAtNearest;
    long assistStart;
    /** Plasma counted last time, or -1 before reading it. */
    int plasma = -1;
    /** Whether the last plasma count included the ship's hold. */
    boolean plasmaHold;
    /** +10 a tick in the jet column, -20 out of it. */
    int jetTicks;
    /**
     * Far enough in the past that the first fling always pays.
     */
    long jetPaid = -1_000_000L;
    /** Where the jet is flinging the ship, until the destination is loaded. Null when not in flight. */
    @Nullable
    Vec3 flingTo;
    /** Direction the ship was flung in. */
    Vec3 heading;
    long flingAt;
    /** Until this tick the hole's hazards are skipped. */
    long safeUntil;
    /** When the last Penrose extraction ran. */
    long penroseAt;
    float sentFlags = -1f;
    float sentPlasma = -1f;
    /** Plasma gathered inside the disk during this visit. */
    int dugThisVisit;
  }

  /**
   * Weak keys let a player's state go once the player object is no longer held elsewhere.
   */
  private static final Map<ServerPlayer, Pass> PASSES = new WeakHashMap<>();
  /**
   * Sparks already caught, per level, keyed {@code flare * 8 + i}, with the tick they were caught.
   */
  private static final Map<ServerLevel, Map<Long, Long>> CAUGHT = new WeakHashMap<>();

  private CygnusWork() {}

  public static String key(String deed) {
    return StarPlaces.CYGNUS.visited() + "/" + deed;
  }

  /** Science read (the first step) plus every deed done. */
  public static int steps(Progress progress) {
    int done = progress.has(StarPlaces.CYGNUS.visited()) ? 1 : 0;
    for (String deed : DEEDS) {
      if (progress.has(key(deed))) {
        done++;
      }
    }
    return done;
  }

  /**
   * Grant one deed, once: pay the step reward, tell the client, and pay the finale when every step is done.
   */
  public static void step(ServerPlayer player, String deed) {
    // Granting an existing deed returns early, so its rewards and cues are sent only once.
    if (!ProgressManager.grant(player, key(deed))) {
      return;
    }
    give(player, ModItems.STARDUST.get(), STEP_REWARD);
    int steps = steps(ProgressManager.of(player));
    Services.NETWORK.sendIfAccepted(
        player, new StarCuePayload(6, StarPlaces.CYGNUS.id(), steps, DEEDS.indexOf(deed)));
    // The finale uses its own progress key, so it pays once even if steps is recounted later.
    if (steps >= STEPS && ProgressManager.grant(player, StarPlaces.CYGNUS.visited() + "/steps")) {
      give(player, ModItems.STARDUST.get(), ALL_REWARD);
      Services.NETWORK.sendIfAccepted(
          player, new StarCuePayload(6, StarPlaces.CYGNUS.id(), steps, -1f));
    }
  }

  /**
   * Safe for a while after a dive or a fling, and while a fling is pending.
   */
  static boolean safe(ServerPlayer player, long now) {
    Pass pass = PASSES.get(player);
    return pass != null && (now < pass.safeUntil || pass.flingTo != null);
  }

  /**
   * One tick of a player at Cygnus.
   */
  static void tick(
      ServerLevel level,
      ServerPlayer player,
      @Nullable ShipEntity ship,
      StarPlace place,
      Vec3 pos,
      long now) {
    Pass pass = PASSES.computeIfAbsent(player, p -> new Pass());
    // A jump or a snap since the last tick would read as a violent "move", so reseed instead.
    Vec3 from =
        pass.last != null && now - pass.seen <= 40 ? pass.last : pos;
    // The reference comparison holds only when the stride was reseeded, since from is then pos
    // itself. Elapsed is 0 in that case, so assist() skips the tick instead of reading a jump as
    // speed.
    long elapsed = from == pos ? 0L : Math.max(1L, now - pass.seen);
    pass.last = pos;
    pass.seen = now;
    Vec3 hole = place.center();
    boolean flying = ship != null && ship.pilot() == player;

    // A pending fling is resolved before anything else.
    if (flying && pass.flingTo != null) {
      fling(level, ship, player, pass, now);
      return;
    }
    // A landing or a fall carries its own protection until it has run out.
    if (now < pass.safeUntil) {
      return;
    }

    // Feeling the giant's heat counts as visiting it.
    if (DeepBodies.giantHeat(hole, pos) > 0f) {
      step(player, "giant");
    }

    // Plasma is counted once a second.
    if (now % 20 == 0) {
      plasma(player, ship, pass, hole, pos);
    }

    if (!flying) {
      return;
    }

    double dist = pos.distanceTo(hole);
    // Crossing the event horizon: a spark turns it into a dive, otherwise the ship is swallowed.
    if (Num.segment(from, pos, hole) < 18.0 && !player.isSpectator()) {
      // The spark check comes before the creative check, so a creative pilot carrying a spark
      // still dives and spends it. Without a spark, a creative pilot flies on.
      if (spark(ship, player, true)) {
        dive(level, ship, player, pass, hole, now);
        return;
      }
      if (!player.isCreative()) {
        swallow(level, ship, hole);
        return;
      }
    }

    assist(level, ship, player, pass, hole, dist, from, pos, elapsed, now);
    jet(level, ship, player, pass, hole, pos, now);
    sparks(level, ship, player, hole, from, pos, now);
    // The cue goes out once a second within 3000 blocks, and only when the flags or the plasma
    // count change.
    if (now % 20 == 0 && dist < 3000.0) {
      float flags = ((spark(ship, player, true) ? SPARK : 0) | (mass(ship) ? MASS : 0))
          + pass.jetTicks * 4f; // The jet charge rides above the flag bits.
      if (flags != pass.sentFlags || pass.dugThisVisit != pass.sentPlasma) {
        pass.sentFlags = flags;
        pass.sentPlasma = pass.dugThisVisit;
        Services.NETWORK.sendIfAccepted(
            player, new StarCuePayload(7, place.id(), flags, pass.dugThisVisit));
      }
    }
  }

  /**
   * Reset the per-visit state and the protections a system change must not carry over.
   */
  static void arrived(ServerPlayer player) {
    Pass pass = PASSES.get(player);
    if (pass != null) {
      pass.dugThisVisit = 0;
      pass.plasma = -1;
      pass.safeUntil = 0L;
      pass.flingTo = null;
      pass.jetTicks = 0;
    }
  }

  private static void plasma(
      ServerPlayer player,
      @Nullable ShipEntity ship,
      Pass pass,
      Vec3 hole,
      Vec3 pos) {
    Item plasma = ModAnomalies.DISK_PLASMA.get();
    // The hold counts only while this player is piloting, so leaving the pilot seat can make the
    // total drop without any loss.
    int held = player.getInventory().countItem(plasma);
    boolean piloting = ship != null && ship.pilot() == player;
    if (piloting) {
      Container hold = ShipRecords.hold(ship);
      for (int i = 0; i < hold.getContainerSize(); i++) {
        ItemStack stack = hold.getItem(i);
        if (stack.is(plasma)) {
          held += stack.getCount();
        }
      }
    }
    double[] disk = DeepBodies.disk(hole, pos);
    // The second entry of the disk reading is the distance from the spin axis. Only readings
    // between 152 and 402 count as inside the plasma band.
    boolean hot = disk[1] > 152.0
        && disk[1] < 402.0; // Inside the disk's band around the hole.
    // The first reading after a visit starts, with plasma at -1, only seeds the count. Any later
    // rise in pack plus hold while in the band counts as gathered.
    if (pass.plasma >= 0 && pass.plasmaHold == piloting && held > pass.plasma && hot) {
      pass.dugThisVisit += held - pass.plasma;
      step(player, "plasma");
    }
    pass.plasma = held;
    pass.plasmaHold = piloting;
  }

  private static void assist(
      ServerLevel level,
      ShipEntity ship,
      ServerPlayer player,
      Pass pass,
      Vec3 hole,
      double dist,
      Vec3 from,
      Vec3 pos,
      long elapsed,
      long now) {
    if (elapsed <= 0L) {
      return;
    }
    Vec3 velocity = pos.subtract(from).scale(1.0 / elapsed); // blocks per tick
    double speed = velocity.length();
    // 40 blocks a tick is taken as a jump, so the flyby is dropped rather than judged.
    if (speed > 40.0) {
      pass.assist = false; // A teleport or a jump is not a flyby.
      return;
    }
    if (!pass.assist) {
      // Entering the zone while moving starts a flyby; sitting still does not.
      if (dist < ASSIST && speed > 0.5) {
        pass.assist = true;
        pass.entry = velocity.scale(1.0 / speed);
        pass.nearest = dist;
        pass.speedAtNearest = speed;
        pass.assistStart = now;
      }
      return;
    }
    if (dist < pass.nearest) {
      pass.nearest = dist;
      pass.speedAtNearest = speed;
    }
    if (dist <= ASSIST) {
      return;
    }
    pass.assist = false;
    if (pass.entry == null || speed < 0.5) {
      ModCommon.LOGGER.debug(
          "Ship {} left the Cygnus X-1 slingshot zone standing still (speed {})",
          ship.form().id(),
          String.format(Locale.ROOT, "%.2f", speed));
      return;
    }
    Vec3 exit = velocity.scale(1.0 / speed);
    double turn =
        Math.toDegrees(Math.acos(Mth.clamp(pass.entry.dot(exit), -1.0, 1.0))); // 0 = straight line
    double cap = ship.form().space().boostPerTick(); // blocks per tick
    boolean window = pass.nearest >= WINDOW_IN && pass.nearest <= WINDOW_OUT;
    boolean fast = pass.speedAtNearest >= fast(ship);
    ModCommon.LOGGER.debug(
        "Ship {} left the Cygnus X-1 slingshot zone: turn {}°, nearest {}, speed there {} of boost {}",
        ship.form().id(),
        Math.round(turn),
        Math.round(pass.nearest),
        String.format(Locale.ROOT, "%.2f", pass.speedAtNearest),
        String.format(Locale.ROOT, "%.2f", cap));
    // The slingshot counts only with a turn of at least 50°, a nearest approach inside the window,
    // enough speed there, and at most 1200 ticks inside the zone.
    if (turn < 50 || !window || !fast || now - pass.assistStart > 1200L) {
      if (turn >= 50 && window && !fast) {
        Notice.send(player, Notice.Kind.HINT, StarDrive.message("cygnus.slingshot_slow"));
      }
      return;
    }
    ShipKit kit = ship.kit();
    // The refund is one jump's cost, capped at the full tank.
    kit.setFuel(Math.min(ship.form().tank() * 1000f, kit.fuel() + ShipStats.jumpCost(ship.form(), ship.form().jump())));
    ship.syncKit(true);
    step(player, "slingshot");
    for (Entity rider : ship.getPassengers()) {
      if (rider instanceof ServerPlayer somebody) {
        Services.NETWORK.sendIfAccepted(
            somebody,
            new StarCuePayload(8, StarPlaces.CYGNUS.id(), (float) turn, (float) (cap * 0.8)));
      }
    }
  }

  /**
   * The least speed at the nearest approach for a slingshot to count.
   */
  public static double fast(ShipEntity ship) {
    // For example, a boost of 2.0 and a cruise of 1.0 give min(1.1, 0.9) = 0.9 blocks a tick.
    return Math.min(ship.form().space().boostPerTick() * 0.55, ship.form().space().cruisePerTick() * 0.9); // blocks per tick
  }

  /**
   * Jet strength at {@code pos}: 2 in the core of the column along the spin axis, 1 at its edge, 0 outside.
   */
  public static int jetZone(Vec3 hole, Vec3 pos) {
    double[] disk = DeepBodies.disk(hole, pos);
    double axial = Math.abs(disk[0]);
    if (axial <= 36 || axial >= 1300) {
      return 0; // Too close to the hole or too far along the axis.
    }
    // For example, at 500 blocks along the axis the width is 19. The core is closer than 19 blocks
    // to the axis, and the edge is closer than 57.
    double width = 9 + axial * 0.02; // The column widens with distance along the axis.
    return disk[1] < width ? 2 : disk[1] < width * 3 ? 1 : 0;
  }

  /**
   * The jet's push on a ship inside it: outward along the spin axis, plus a pull toward a ring around it.
   */
  public static Vec3 jetDrift(Vec3 hole, Vec3 pos) {
    int zone = jetZone(hole, pos);
    if (zone == 0) {
      return Vec3.ZERO;
    }
    Vec3 from = pos.subtract(hole);
    double along = from.dot(DeepBodies.DISK_AXIS);
    Vec3 cross = from.subtract(DeepBodies.DISK_AXIS.scale(along));
    double c = cross.length();
    double width = 9 + Math.abs(along) * 0.02;
    // The sideways pull is 0.35 times a factor that is +1 at the width and 0 at twice the width.
    // It reaches -1 from three widths out, so ships settle on the ring at twice the width.
    Vec3 drift =
        c < 1e-3
            ? Vec3.ZERO
            : cross.scale(
                Mth.clamp((width * 2 - c) / width, -1.0, 1.0)
                    * 0.35
                    / c); // blocks per tick
    // The push along the axis is 1.2 blocks a tick, away from the hole on whichever side the ship
    // is.
    return DeepBodies.DISK_AXIS.scale(along >= 0 ? 1.2 : -1.2).add(drift);
  }

  /**
   * Charges while the ship stays in the jet column; when full, picks where the jet flings the ship and
   * loads that spot.
   */
  private static void jet(
      ServerLevel level,
      ShipEntity ship,
      ServerPlayer player,
      Pass pass,
      Vec3 hole,
      Vec3 pos,
      long now) {
    if (jetZone(hole, pos) == 0) {
      // The charge gains 10 a tick inside the column and loses 20 outside. It never drops below 0,
      // and reaching RIDE_TICKS takes ten straight ticks.
      pass.jetTicks = Math.max(0, pass.jetTicks - 20);
      return;
    }
    pass.jetTicks += 10;
    if (pass.jetTicks < RIDE_TICKS) {
      return;
    }
    // The charge resets once the destination is chosen, so the next fling needs a fresh ten ticks
    // in the column.
    pass.jetTicks = 0;
    // Fling along the look direction, or straight out from the hole when there is none.
    Vec3 look = player.getViewVector(1f);
    Vec3 heading = look.lengthSqr() < 1e-3 ? pos.subtract(hole).normalize() : look.normalize();
    Vec3 to = pos.add(heading.scale(FLING));
    double window = StarPlaces.CYGNUS.radius() - 300; // Inside the play area, clear of its edge.
    Vec3 off = to.subtract(hole);
    if (off.length() > window) {
      to = hole.add(off.normalize().scale(window));
    }
    // Keep clear of the giant.
    Vec3 giant = DeepBodies.giant(hole);
    double clearance = 1000;
    if (to.distanceTo(giant) < clearance) {
      to = giant.add(to.subtract(giant).normalize().scale(clearance));
    }
    // Never land too close to the hole.
    if (to.distanceTo(hole) < 450) {
      to = hole.add(to.subtract(hole).normalize().scale(450));
    }
    // The height is kept within 500 blocks of the hole's level.
    Vec3 dest = new Vec3(to.x, Mth.clamp(to.y, hole.y - 500, hole.y + 500), to.z);

    pass.flingTo = dest;
    pass.heading = heading;
    pass.flingAt = now;
    ShipTravel.ticket(level, dest.x, dest.z);
  }

  /**
   * Completes a fling once the destination is loaded (or after 30 ticks): pays fuel at most every
   * {@link #JET_PAY_EVERY} ticks and teleports the ship there.
   */
  private static void fling(
      ServerLevel level,
      ShipEntity ship,
      ServerPlayer player,
      Pass pass,
      long now) {
    Vec3 dest = pass.flingTo;
    ServerChunkCache cache = level.getChunkSource();
    // The fling waits for the destination chunk, but for at most 30 ticks. After that it teleports
    // even if the chunk is still unloaded.
    if (cache.getChunkNow(Mth.floor(dest.x) >> 4, Mth.floor(dest.z) >> 4) == null
        && now - pass.flingAt < 30) {
      ShipTravel.ticket(level, dest.x, dest.z); // The destination has not loaded yet: ask again.
      return;
    }
    // flingTo is cleared first. While it is set, safe() reports the player as protected and tick()
    // does nothing else.
    pass.flingTo = null;
    pass.safeUntil = now + 100L; // Brief protection after landing.
    // Seeding last with the destination keeps the next tick's stride from spanning the whole
    // fling.
    pass.last = dest;

    // The first fling always pays, because jetPaid starts a million ticks in the past.
    boolean paid = now - pass.jetPaid >= JET_PAY_EVERY;
    if (paid) {
      pass.jetPaid = now;
      ShipKit kit = ship.kit();
      int tier = Math.max(StarPlaces.CYGNUS.tier(), StarDrive.tier(ship));
      kit.setFuel(Math.min(ship.form().tank() * 1000f, kit.fuel() + StarDrive.fuel(StarPlaces.CYGNUS.lightYears(), tier)));
      ship.syncKit(true);
    }
    step(player, "jet");

    // Centre the ship on the destination.
    Vec3 down = new Vec3(dest.x, dest.y - ship.getBbHeight() * 0.5, dest.z);
    ship.teleport(
        new TeleportTransition(
            level, down, Vec3.ZERO, ship.getYRot(), ship.getXRot(), TeleportTransition.DO_NOTHING));
    ship.setDeltaMovement(Vec3.ZERO);
    ship.pauseTravel();
    ModCommon.LOGGER.debug(
        "The jet of Cygnus X-1 flung {} to {} {} {}",
        player.getScoreboardName(),
        Math.round(dest.x),
        Math.round(dest.y),
        Math.round(dest.z));
    for (Entity rider : ship.getPassengers()) {
      if (rider instanceof ServerPlayer somebody) {
        Services.NETWORK.sendIfAccepted(
            somebody,
            new StarCuePayload(
                11,
                StarPlaces.CYGNUS.id(),
                paid ? 1f : 0f,
                (float) (ship.form().space().boostPerTick() * 1.5)));
      }
    }
  }

  /**
   * The tick a flare starts: one every {@link #FLARE_EVERY} ticks, shifted by up to 60 ticks from a hash.
   */
  public static long flareStart(long index) {
    // For example, index 5 with a hash of 0.5 starts at 1000 + 30 = 1030.
    return index * FLARE_EVERY + Math.round(PlanetNine.hash(index, 11) * 60);
  }

  /**
   * The number of sparks in a flare, at least three, chosen from a hash.
   */
  public static int sparkCount(long flare) {
    return 3 + (int) Math.floor(PlanetNine.hash(flare, 12) * 2.999);
  }

  /**
   * Where spark {@code i} of a flare is at the given age, in ticks since the flare started.
   */
  public static Vec3 spark(Vec3 center, long flare, int i, double age) {
    // The sparks fan out 0.42 radians apart around a random base angle, each nudged by up to ±0.1
    // radians. Each also tilts up to ±0.25 radians off the disk plane.
    double base = PlanetNine.hash(flare, 13) * Math.PI * 2;
    double angle = base
        + (i - (sparkCount(flare) - 1) / 2.0) * 0.42
        + (PlanetNine.hash(flare * 8 + i, 14) - 0.5) * 0.2;
    double dip = (PlanetNine.hash(flare * 8 + i, 15) - 0.5) * 0.5;
    double fall = age < 6
        ? Math.max(0, age) * Math.max(0, age) / 12.0 // 0 -> 3 blocks over the first six ticks
        : 3 + (age - 6); // then one block a tick
    Vec3 fan = DeepBodies.DISK_U.scale(Math.cos(angle)).add(DeepBodies.DISK_V.scale(Math.sin(angle)));
    Vec3 out = fan.scale(Math.cos(dip)).add(DeepBodies.DISK_AXIS.scale(Math.sin(dip)));
    // The sparks of a flare start from one point on a ring of radius 34 around the centre.
    Vec3 drop =
        DeepBodies.DISK_U.scale(Math.cos(base) * 34).add(DeepBodies.DISK_V.scale(Math.sin(base) * 34));
    // Each spark sits 2 blocks out, plus 0.75 to 1.3 times the fall, measured from the flare's
    // drop point.
    return center.add(drop).add(out.scale((0.75 + PlanetNine.hash(flare * 8 + i, 16) * 0.55) * fall + 2.0));
  }

  /**
   * The first flare that can still have a live spark at tick {@code now}: a spark lives up to
   * {@link #SPARK_LIFE} ticks and its flare may start up to 60 ticks late. Clamped at {@code 0}.
   */
  public static long firstLiveFlare(long now) {
    // For example, at now = 1000 the result is floorDiv(1000 - 360, 200) = 3. Near the start of
    // the world the value is negative, so it is clamped to 0.
    return Math.max(0L, Math.floorDiv(now - SPARK_LIFE - 60L, FLARE_EVERY));
  }

  /**
   * The newest flare whose start has already passed.
   */
  public static long lastFlare(long now) {
    long flare = Math.floorDiv(now, FLARE_EVERY);
    // A flare can start up to 60 ticks after index * FLARE_EVERY, so the flare of the current slot
    // may not have begun yet. Then the previous flare is the newest one.
    return flareStart(flare) <= now ? flare : flare - 1;
  }

  private static void sparks(
      ServerLevel level,
      ShipEntity ship,
      ServerPlayer player,
      Vec3 hole,
      Vec3 from,
      Vec3 pos,
      long now) {
    // Sparks are only looked for within 484 blocks of the hole.
    if (pos.distanceTo(hole) > 484.0) {
      return;
    }
    // Catches are kept per level, not per player, so a spark caught once is gone for everyone in
    // that level.
    Map<Long, Long> caught = CAUGHT.computeIfAbsent(level, l -> new HashMap<>());
    if (now % FLARE_EVERY == 0) {
      // Pruning runs once per flare interval and drops catches older than 1200 ticks. By then
      // those flares are already behind firstLiveFlare.
      caught.values().removeIf(when -> now - when > SPARK_LIFE * 4L);
    }
    // For example, a hull 4 blocks wide can catch sparks within 10 blocks.
    double catchR = SPARK_CATCH + ship.getBbWidth() * 0.5;
    for (long f = firstLiveFlare(now); f <= lastFlare(now); f++) {
      for (int i = 0; i < sparkCount(f); i++) {
        // An id stays unique only while a flare has fewer than 8 sparks. The same formula seeds
        // the per-spark hashes in spark().
        long id = f * 8 + i;
        if (caught.containsKey(id)) {
          continue;
        }
        // They are small, and you are crossing the corridor fast. Sample the last stride.
        for (int sample = 0; sample <= 4; sample++) {
          double frac = sample / 4.0;
          // The five samples pair points along the last stride with the spark's positions over the
          // ten ticks up to now. Sample 0 pairs from with the spark ten ticks earlier, and sample
          // 4 pairs pos with it now.
          double age = now - 10.0 * (4 - sample) / 4.0 - flareStart(f); // Where this spark was.
          if (age < 0 || age >= SPARK_LIFE) {
            continue;
          }
          Vec3 along = from.lerp(pos, frac);
          if (spark(hole, f, i, age).distanceTo(along) < catchR) {
            caught.put(id, now);
            ItemStack bead = ShipRecords.store(ship, new ItemStack(ModAnomalies.HAWKING_SPARK.get()));
            if (!bead.isEmpty()) {
              give(player, bead.getItem(), bead.getCount());
            }
            step(player, "spark");
            // Show the catch to everyone within 2000 blocks.
            for (ServerPlayer near : level.players()) {
              if (near.distanceToSqr(pos) < 2000.0 * 2000.0) {
                Services.NETWORK.sendIfAccepted(
                    near,
                    new StarCuePayload(
                        10, StarPlaces.CYGNUS.id(), Math.floorMod(f, 1 << 20), near == player ? i + 8f : i));
              }
            }
            // This leaves only the sample loop. A spark is caught at most once a tick, and the
            // other sparks are still checked.
            break;
          }
        }
      }
    }
  }

  /**
   * A spark in {@link ShipRecords#hold} or in the captain's own inventory. With {@code keep} it is only
   * checked; otherwise one is used up.
   */
  private static boolean spark(ShipEntity ship, ServerPlayer player, boolean keep) {
    Item spark = ModAnomalies.HAWKING_SPARK.get();
    Container hold = ShipRecords.hold(ship);
    for (int i = 0; i < hold.getContainerSize(); i++) {
      if (hold.getItem(i).is(spark)) {
        if (!keep) {
          hold.getItem(i).shrink(1);
          // Only the hold is marked changed. The player's inventory is shrunk in place.
          hold.setChanged();
        }
        return true;
      }
    }
    Inventory inv = player.getInventory();
    for (int i = 0; i < inv.getContainerSize(); i++) {
      if (inv.getItem(i).is(spark)) {
        if (!keep) {
          inv.getItem(i).shrink(1);
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Any block in the open part of the hold.
   */
  private static boolean mass(ShipEntity ship) {
    Container hold = ShipRecords.hold(ship);
    int open = Math.min(hold.getContainerSize(), ShipKit.openHold(ship.form()));
    for (int i = 0; i < open; i++) {
      if (hold.getItem(i).getItem() instanceof BlockItem) {
        return true;
      }
    }
    return false;
  }

  /**
   * Penrose extraction: piloting within the ergosphere band, feed up to a stack of blocks from the open
   * hold to the hole for fuel, hull and whatever the hole-feed recipes make of them. Returns whether the
   * request was handled here.
   */
  public static boolean penrose(ServerLevel level, ServerPlayer player) {
    if (!StarPlaces.is(level)
        || !(player.getVehicle() instanceof ShipEntity ship)
        || ship.pilot() != player) {
      return false;
    }
    StarPlace place = StarPlaces.at(level, player.position());
    if (place != StarPlaces.CYGNUS) {
      return false;
    }
    Pass pass = PASSES.computeIfAbsent(player, p -> new Pass());
    long now = level.getGameTime();
    Vec3 hole = place.center();
    // Distance is measured from the middle of the hull, not from its feet.
    double dist = ship.position().add(0, ship.getBbHeight() * 0.5, 0).distanceTo(hole);
    if (dist < ERGO_IN || dist > ERGO_OUT) {
      Notice.send(
          player,
          Notice.Kind.DENY,
          StarDrive.message("cygnus.penrose_far", Math.round(ERGO_IN), Math.round(ERGO_OUT)));
      return true;
    }
    // At most one extraction every 40 ticks, so holding the key does not empty the hold.
    if (now - pass.penroseAt < 40L) {
      return true;
    }
    Container hold = ShipRecords.hold(ship);
    // Take blocks from the open hold, up to a stack in total.
    int taken = 0;
    List<ItemStack> mined = new ArrayList<>();
    int open = Math.min(hold.getContainerSize(), ShipKit.openHold(ship.form()));
    // Slots are drained in order until 64 blocks in total have been taken.
    for (int i = 0; i < open && taken < PENROSE_STACK; i++) {
      ItemStack stack = hold.getItem(i);
      if (stack.isEmpty() || !(stack.getItem() instanceof BlockItem)) {
        continue;
      }
      int pull = Math.min(PENROSE_STACK - taken, stack.getCount());
      // The copy is taken before the stack in the hold is shrunk.
      mined.add(stack.copyWithCount(pull));
      stack.shrink(pull);
      taken += pull;
    }
    if (taken == 0) {
      Notice.send(player, Notice.Kind.DENY, StarDrive.message("cygnus.penrose_empty"));
      return true;
    }
    hold.setChanged();
    pass.penroseAt = now;

    ShipKit kit = ship.kit();
    kit.setFuel(
        Math.min(ship.form().tank() * 1000f, kit.fuel() + (float) (taken * PENROSE_FUEL)));
    ship.syncKit(true);
    ship.setHull(ship.hull() + (float) (taken * PENROSE_HULL));

    // The taken blocks, turned into whatever the hole-feed recipes make of them.
    int made = 0;
    for (HoleFeed.Recipe recipe : HoleFeed.recipes()) {
      int input = 0;
      for (ItemStack stack : mined) {
        if (recipe.input().test(stack)) {
          input += stack.getCount();
        }
      }
      // The division is integer. For example, 10 matching blocks at 4 per recipe with an output
      // count of 1 give 2. Each recipe tests every mined stack on its own.
      int output = input / recipe.per() * recipe.output().getCount();
      if (output > 0) {
        give(player, recipe.output().getItem(), output);
        made += output;
      }
    }
    step(player, "penrose");
    for (Entity rider : ship.getPassengers()) {
      if (rider instanceof ServerPlayer somebody) {
        Services.NETWORK.sendIfAccepted(
            somebody, new StarCuePayload(9, place.id(), taken, made));
      }
    }
    return true;
  }

  /**
   * The dive: crossing the event horizon with a spark on board uses the spark, damages the hull, pays a
   * reward and puts the ship back outside the horizon.
   */
  private static void dive(
      ServerLevel level,
      ShipEntity ship,
      ServerPlayer player,
      Pass pass,
      Vec3 hole,
      long now) {
    spark(ship, player, false);
    double[] disk = DeepBodies.disk(hole, player.position());
    // The first entry of the disk reading is the signed distance along the spin axis, which picks
    // the side the ship came from.
    double side = disk[0] >= 0 ? 1 : -1;
    // Back out along the spin axis on the side the ship came from, and off to the side of it.
    Vec3 to = hole.add(DeepBodies.DISK_AXIS.scale(DIVE_UP * side)).add(DeepBodies.DISK_U.scale(DIVE_SIDE));
    // The hull keeps 60% but never drops below 1.
    ship.setHull(Math.max(1f, ship.hull() * DIVE_HULL));
    give(player, ModItems.STARDUST.get(), 6);
    give(player, ModAnomalies.DISK_PLASMA.get(), 3);
    give(player, ModStars.NEUTRON_DUST.get(), 2);

    // The teleport places the ship's feet, so half the hull height is taken off to centre the ship
    // on the target point.
    Vec3 down = new Vec3(to.x, to.y - ship.getBbHeight() * 0.5, to.z);
    ship.teleport(
        new TeleportTransition(
            level, down, Vec3.ZERO, ship.getYRot(), ship.getXRot(), TeleportTransition.DO_NOTHING));
    ship.setDeltaMovement(Vec3.ZERO);
    pass.safeUntil = now + 100L; // Protection while the ship recovers.
    pass.last = to;
    step(player, "dive");
    ModCommon.LOGGER.debug(
        "{} dove beyond the event horizon of Cygnus X-1 and came back",
        player.getScoreboardName());
    for (Entity rider : ship.getPassengers()) {
      if (rider instanceof ServerPlayer somebody) {
        Services.NETWORK.sendIfAccepted(
            somebody, new StarCuePayload(12, StarPlaces.CYGNUS.id(), 1f, 0f));
      }
    }
  }

  /**
   * Crossing the event horizon without a spark: the ship is wrecked and its riders outside creative and
   * spectator mode are killed.
   */
  private static void swallow(ServerLevel level, ShipEntity ship, Vec3 hole) {
    ModCommon.LOGGER.debug("Ship {} crossed the event horizon of Cygnus X-1", ship.base().id());
    for (ServerPlayer player : level.players()) {
      if (player.distanceToSqr(hole) < 800.0 * 800.0) {
        Services.NETWORK.sendIfAccepted(
            player,
            new StarCuePayload(12, StarPlaces.CYGNUS.id(), 0f, ship.hasPassenger(player) ? 1f : 0f));
      }
    }
    DamageSource through = new DamageSource(
        level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(EVENT_HORIZON));
    // The riders are copied before the hull damage, so the kill loop still reaches them if the
    // wreck drops its passengers.
    List<Entity> riders = List.copyOf(ship.getPassengers());
    // Damage beyond what the hull has left.
    ShipUpkeep.damage(level, ship, ship.hull() + 1f);
    for (Entity rider : riders) {
      if (rider instanceof ServerPlayer somebody && !somebody.isCreative() && !somebody.isSpectator()){
        somebody.hurtServer(level, through, Float.MAX_VALUE);
      }
    }
  }

  private static void give(ServerPlayer player, Item item, int count) {
    // Zero or negative counts give nothing.
    if (count > 0) {
      player.getInventory()
          .placeItemBackInInventory(new ItemStack(item, count), Prediction.SERVER_ONLY);
    }
  }
}
