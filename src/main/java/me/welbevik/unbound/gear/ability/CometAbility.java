package me.welbevik.unbound.gear.ability;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.gear.Strike;
import me.welbevik.unbound.network.StarGearCuePayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Unit;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The comet bow: draws like a bow and looses an arrow with a fixed base damage. The arrow paints
 * a {@code tail}-long trail of chill behind itself and leaves it standing for {@code stand}
 * ticks where it lands; every fourth tick the trail freezes and slows foes crossing it. With
 * {@code shatter} set, the line bursts at the end for {@code shatter_damage}. The trail is kept
 * as a deque of recent positions and drawn by the client from a cue sent at launch.
 */
public final class CometAbility implements Ability, Charged {
  private static final int LONGEST = 400; // longest flight, in ticks, before the trail lands on its own

  @Override
  public int draw(Params charge) {
    // The draw time is never shorter than 4 ticks, even if "draw" is set lower. The default is 24.
    return Math.max(4, charge.whole("draw", 24));
  }

  @Override
  public boolean ready(Player player, ItemStack weapon) {
    // Players with infinite materials may fire from an empty quiver, because cast then makes a
    // fresh arrow for them.
    return player.hasInfiniteMaterials() || !Abilities.ammo(player).isEmpty();
  }

  @Override
  public boolean cast(Ability.Cast cast) {
    ServerPlayer player = cast.player();
    ServerLevel level = cast.level();
    Params params = cast.params();
    // Pull is capped at 1.0. Below 0.15 the cast fails before any ammo is taken, so a weak tap
    // costs nothing.
    float pull = (float) Math.min(1.0, params.number("drawn", 1.0));
    if (pull < 0.15F) return false;
    ItemStack quiver = Abilities.ammo(player), ammo;
    // With infinite materials the shot never uses up the quiver. It either makes a plain arrow or
    // copies one from the quiver, and marks it as an intangible projectile.
    if (quiver.isEmpty())
      if (!player.hasInfiniteMaterials()) return false;
      else {
        ammo = new ItemStack(Items.ARROW);
        ammo.set(DataComponents.INTANGIBLE_PROJECTILE, Unit.INSTANCE);
      }
    else if (player.hasInfiniteMaterials()) {
      ammo = quiver.copyWithCount(1);
      ammo.set(DataComponents.INTANGIBLE_PROJECTILE, Unit.INSTANCE);
    } else ammo = quiver.split(1);
    // If the ammo item is not an ArrowItem, the arrow entity is built as a plain arrow.
    ArrowItem arrowItem = ammo.getItem() instanceof ArrowItem kind ? kind : (ArrowItem) Items.ARROW;
    AbstractArrow arrow = arrowItem.createArrow(level, ammo, player, cast.weapon());
    // For example, pull 0.5 gives (0.25 + 1.0) / 3 ≈ 0.417, and pull 1.0 gives exactly 1.0.
    float charge = (pull * pull + pull * 2.0F) / 3.0F; // the bow's own draw-strength curve
    // Launch speed is "speed" times charge, so a full draw at the default gives 3.2, with 0.8
    // spread.
    arrow.shootFromRotation(
        player,
        player.getXRot(),
        player.getYRot(),
        0.0F,
        (float) (params.number("speed", 3.2) * charge),
        0.8F);
    // With the default power, base damage is 2.0 × 1.1 = 2.2.
    arrow.setBaseDamage(2.0 * params.number("power", 1.1)); // base damage scaled by `power`
    if (pull >= 1.0F) arrow.setCritArrow(true); // full draw keeps the bow's crit tell
    level.addFreshEntity(arrow);
    level.playSound(
        null,
        player.getX(),
        player.getY(),
        player.getZ(),
        ModSounds.of("act.gear.comet"),
        SoundSource.PLAYERS,
        1.0F,
        0.8F + charge * 0.4F); // launch whoosh, pitched by charge, then a soft glass crunch
    level.playSound(
        null,
        player.getX(),
        player.getY(),
        player.getZ(),
        ModSounds.layer(SoundEvents.GLASS_BREAK),
        SoundSource.PLAYERS,
        0.35F,
        1.8F);
    GearFx.sound(
        level,
        player.position(),
        params.text("sound", ""),
        1.0F,
        1.0F); // the weapon's configured sound, if any
    // The trail is built before the cue because the cue carries the trail's tail and stand values.
    Trail trail = new Trail(cast, arrow, pull);
    StarGearCuePayload cue =
        StarGearCuePayload.comet(
            arrow.getId(),
            arrow.position(),
            (float) trail.tail,
            trail.stand,
            cast.color(0x9FF0FF),
            (float) trail.width,
            params.whole("shatter", 0) > 0);
    // The cue only goes to players within 128 blocks of the archer. Squared distances are compared
    // against 128².
    for (ServerPlayer near : level.players())
      if (near.distanceToSqr(player) < 128.0 * 128.0) Services.NETWORK.sendToPlayer(near, cue);
    // The trail ticks from the next tick on and reschedules itself until it ends.
    GearTasks.later(level, 1, trail::tick);
    return true;
  }

  /** One arrow's flight: trail positions, chill pulses, and the landed frost line. */
  private static final class Trail {
    private final Ability.Cast cast;
    private final AbstractArrow arrow;
    private final Deque<Vec3> points = new ArrayDeque<>();
    private final Vec3 start;
    private final double tail, width;
    private final int stand;
    /**
     * A landed value of -1 means the arrow is still in flight.
     */
    private long born, landed = -1;
    private Vec3 last;

    private Trail(Ability.Cast cast, AbstractArrow arrow, float pull) {
      this.cast = cast;
      this.arrow = arrow;
      Params p = cast.params();
      // Tail length is scaled by pull, but never below 0.4 of "tail". For example, pull 0.2 with
      // the default 8 gives 3.2 blocks.
      this.tail = p.number("tail", 8.0) * Math.max(0.4, pull);
      // The landed line stands for at least 10 ticks.
      this.stand = Math.max(10, p.whole("stand", 60));
      this.width = p.number("width", 1.1);
      this.start = arrow.position();
      this.last = arrow.position();
      this.points.add(arrow.position());
      this.born = cast.level().getGameTime();
    }

    private void tick() {
      ServerLevel l = cast.level();
      long now = l.getGameTime();
      Vec3 pos = arrow.position();
      if (landed < 0) {
        boolean dead = arrow.isRemoved();
        // The threshold of 1.0E-4 is a squared distance, so the arrow counts as resting if it
        // moved less than 0.01 blocks in a tick.
        boolean rested = pos.distanceToSqr(last) < 1.0E-4; // motionless = it stuck in a block
        if (dead || rested || now - born > LONGEST) {
          landed = now;
          GearFx.burst(
              l, pos, cast.particle("frost"), cast.color(0x9FF0FF), 1.0F, 10, 0.4, 0.06); // impact puff
          GearFx.sound(
              l, pos, ModSounds.layer(SoundEvents.GLASS_BREAK), 0.6F, 1.5F); // landing crunch
        } else {
          // The threshold of 0.16 is squared, so a new point is added only after the arrow has
          // moved more than 0.4 blocks.
          if (pos.distanceToSqr(points.getLast()) > 0.16) points.add(pos); // skip tiny steps
          trim();
        }
        last = pos;
      }
      // Pulses run every 4 ticks counted from launch, both in flight and while the line stands. At
      // least two points are needed to form a segment.
      if ((now - born) % 4 == 0 && points.size() > 1) chill(l);
      // Returning without rescheduling ends the trail. Shatter only ever fires once the stand time
      // is over.
      if (landed >= 0 && now - landed >= stand) {
        if (cast.params().whole("shatter", 0) > 0) shatter(l);
        return;
      }
      GearTasks.later(l, 1, this::tick);
    }

    /** Drops the oldest points so only about {@code tail} metres of trail remain. */
    private void trim() {
      double length = 0.0;
      Vec3 prev = null;
      List<Vec3> list = new ArrayList<>(points);
      int keep = list.size();
      // This walks from the newest point to the oldest. The point that first pushes the length
      // past tail is kept, so the trail ends slightly longer than tail. If the length never passes
      // tail, every point is kept, and at least one point always remains.
      for (int i = list.size() - 1; i >= 0; i--) {
        Vec3 point = list.get(i);
        if (prev != null) length += prev.distanceTo(point);
        prev = point;
        if (length > tail) {
          keep = list.size() - i;
          break;
        }
      }
      while (points.size() > keep) points.removeFirst();
    }

    /** Freezes and slows whatever stands on the trail; the archer is spared near the launch point. */
    private void chill(ServerLevel l) {
      Params p = cast.params();
      AABB box = null;
      for (Vec3 point : points) {
        // The query box spans every point and is then inflated by width + 1 blocks.
        AABB at = new AABB(point, point);
        box = box == null ? at : box.minmax(at);
      }
      if (box == null) return;
      int freeze = Math.max(0, p.whole("freeze", 70));
      int slow = Math.max(0, p.whole("slow_level", 2));
      ServerPlayer player = cast.player();
      for (LivingEntity entity : l.getEntitiesOfClass(LivingEntity.class, box.inflate(width + 1.0))) {
        boolean self = entity == player;
        // Non-foes other than the archer are skipped. The archer is caught only beyond 3 blocks
        // from the launch point. Everyone must also have their mid-body within width plus half
        // their own width of a segment.
        if (!self && !Strike.foe(player, entity)
            || self && entity.position().distanceTo(start) < 3.0
            || !near(entity.position().add(0, entity.getBbHeight() * 0.5, 0), width + entity.getBbWidth() * 0.5))
          continue;
        // Frozen ticks are raised to min(required + 20, freeze) and never lowered. With the
        // default freeze of 70, the cap is reached at 70.
        if (entity.canFreeze())
          entity.setTicksFrozen(
              Math.max(entity.getTicksFrozen(), Math.min(entity.getTicksRequiredToFreeze() + 20, freeze)));
        // Slowness lasts 30 ticks, longer than the 4-tick pulse gap, so it holds while a foe stays
        // on the line.
        entity.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, slow, false, true), player);
      }
    }

    /** Whether {@code at} lies within {@code reach} of any segment of the trail. */
    private boolean near(Vec3 at, double reach) {
      Vec3 prev = null;
      double reachSqr = reach * reach;
      for (Vec3 point : points) {
        if (prev != null) {
          Vec3 seg = point.subtract(prev);
          double lenSqr = seg.lengthSqr();
          // The projection is clamped to [0, 1], so the nearest point on a segment never lies past
          // either end. A near-zero segment measures from its start.
          double t = lenSqr < 1e-6 ? 0.0 : Math.max(0.0, Math.min(1.0, at.subtract(prev).dot(seg) / lenSqr));
          if (prev.add(seg.scale(t)).distanceToSqr(at) <= reachSqr) return true;
        }
        prev = point;
      }
      return false;
    }

    /** Bursts the landed frost line, hurting foes along it for {@code shatter_damage}. */
    private void shatter(ServerLevel l) {
      // With shatter_damage at 0 the shards still show, but nothing is hurt.
      float damage = cast.params().decimal("shatter_damage", 0.0F);
      AABB box = null;
      for (Vec3 point : points) {
        AABB at = new AABB(point, point);
        box = box == null ? at : box.minmax(at);
        GearFx.burst(l, point, "shard", cast.color(0x9FF0FF), 0.9F, 2, 0.2, 0.12);
      }
      if (box == null || damage <= 0.0F) return;
      for (LivingEntity entity : Strike.foes(l, cast.player(), box.inflate(width + 1.0)))
        if (near(entity.position().add(0, entity.getBbHeight() * 0.5, 0), width + entity.getBbWidth() * 0.5))
          cast.hurt(entity, damage);
      // At least one point always remains, so getLast cannot fail here.
      GearFx.sound(l, points.getLast(), ModSounds.of("act.gear.comet.shatter"), 1.0F, 0.8F);
    }
  }
}
