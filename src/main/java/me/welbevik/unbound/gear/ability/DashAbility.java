package me.welbevik.unbound.gear.ability;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.gear.Strike;
import me.welbevik.unbound.gear.Weapons;
import me.welbevik.unbound.item.GearWeaponItem;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The dash: streaks the caster forward over a few ticks, damaging and knocking everything in
 * the swath once each, spraying sparks. Dashes can CHAIN: with {@code again} ticks set, landing
 * the dash clears the weapon's cooldown for that window; a re-cast inside it uses the window up,
 * and a window that closes unused puts back what is left of the original cooldown.
 */
public final class DashAbility implements Ability {
  /** player → game-time the chain window closes. */
  private static final Map<UUID, Long> AGAIN = new ConcurrentHashMap<>();

  @Override
  public boolean cast(Cast cast) {
    Params params = cast.params();
    ServerLevel level = cast.level();
    ServerPlayer player = cast.player();
    // The entry is removed on every cast, so one window serves one re-cast at most.
    Long again = AGAIN.remove(player.getUUID());
    // A window counts only while the game time has not passed its deadline.
    boolean reuse = again != null && again >= level.getGameTime(); // this call is the chained re-cast
    Vec3 dir = cast.facing();
    // Speed is never below 0.4. For example, distance 6 at step 1.1 gives ceil(5.45) = 6 pushes.
    double speed = Math.max(0.4, params.number("step", 1.1));
    int steps = Math.max(1, (int) Math.ceil(params.number("distance", 6.0) / speed));
    // A guard of -1 means no resistance. Otherwise guard is the amplifier, lasting steps + 6
    // ticks.
    int guard = params.whole("guard", -1);
    if (guard >= 0)
      player.addEffect(
          new MobEffectInstance(
              MobEffects.RESISTANCE, steps + 6, guard, false, false, true)); // resistance for the dash
    // This set is shared by every push and by the finale, so each entity is struck once per dash.
    Set<UUID> hit = new HashSet<>();
    double lift = params.number("lift", 0.15);
    // The push IS the dash: each tick sets velocity straight along `dir`, no terrain queries needed.
    for (int i = 0; i < steps; i++) {
      boolean first = i == 0;
      // Only the first push lifts.
      GearTasks.later(level, i, () -> push(cast, dir, speed, first ? lift : 0, hit));
    }
    // This runs the tick after the last push, which is at steps - 1.
    GearTasks.later(level, steps, () -> {
      player.setDeltaMovement(player.getDeltaMovement().multiply(0.25, 1, 0.25)); // bleed off
      player.syncVelocity = true; // send the new velocity to the client
      player.resetFallDistance(); // a dash ends no fall
      splash(cast, hit); // the finale lands where the streak ENDED
      int win = params.whole("again", 0);
      // A chained re-cast offers no new window, so a chain is at most two dashes.
      if (win > 0 && !reuse) offerAgain(cast, win, steps);
    });
    GearFx.sound(level, player.position(), ModSounds.of("act.gear.dash"), 0.8F, 1.3F);
    GearFx.sound(level, player.position(), params.text("sound", ""), 1.0F, 1.0F);
    return true;
  }

  /** Re-offer this dash for {@code window} ticks: clear the weapon's cooldown, and when the
   * window closes unused, put back what is left of the full cooldown. */
  private static void offerAgain(Cast cast, int window, int mid) {
    ServerPlayer player = cast.player();
    ServerLevel level = cast.level();
    if (!player.isAlive()) return;
    ItemStack gear = cast.weapon();
    ItemCooldowns cds = player.getCooldowns();
    Identifier group = cds.getCooldownGroup(gear);
    int full = gear.getItem() instanceof GearWeaponItem g
        ? Weapons.level(g.spec(), gear).cooldown()
        : 0;
    cds.removeCooldown(group);
    long deadline = level.getGameTime() + window;
    AGAIN.put(player.getUUID(), deadline);
    int tint = cast.color(0xE8D8FF);
    GearFx.burst(
        level, player.position().add(0, 1, 0), cast.particle("spark"), tint, 1.0F, 8, 0.35, 0.04);
    GearFx.sound(level, player.position(), ModSounds.of("act.gear.again"), 0.9F, 1.7F);
    GearTasks.later(level, window, () -> {
      // This removes the entry only if it still holds this deadline. A re-cast has already removed
      // it, and a newer window keeps its own entry.
      if (!AGAIN.remove(player.getUUID(), deadline)) return; // already re-cast
      // For example, a full cooldown of 60, a dash of 6 ticks and a window of 20 gives 34 ticks
      // owed. Nothing is owed if the result is 0 or less.
      int owed = full - mid - window; // what is left of the original cooldown
      if (owed > 0 && player.isAlive()) cds.addCooldown(group, owed);
    });
  }

  private static void push(Cast cast, Vec3 dir, double speed, double lift, Set<UUID> hit) {
    ServerPlayer player = cast.player();
    if (!player.isAlive()) return;
    Params params = cast.params();
    ServerLevel level = cast.level();
    Vec3 motion = player.getDeltaMovement();
    player.setDeltaMovement(
        dir.x * speed, lift > 0 ? lift : Math.max(motion.y, -0.1), dir.z * speed);
    player.syncVelocity = true; // players own their own motion — without this the dash never moves
    player.resetFallDistance();
    int tint = cast.color(0xE8D8FF);
    GearFx.burst(
        level,
        player.position().add(0, 0.9, 0),
        cast.particle("spark"),
        tint,
        0.9F,
        Math.max(1, params.whole("trail", 3)),
        0.3,
        0.02); // a streak
    double width = params.number("width", 1.2);
    // The box is swept one step ahead along dir, widened by half of width to each side and by 0.2
    // vertically.
    AABB slash = player.getBoundingBox().expandTowards(dir.scale(speed)).inflate(width * 0.5, 0.2, width * 0.5);
    for (LivingEntity entity : Strike.foes(level, player, slash)) {
      if (!hit.add(entity.getUUID())) continue; // once per dash
      cast.hurt(entity, params.decimal("damage", 4.0F)); // the swipe's own damage
      Strike.knock(entity, player.position(), 0.5, 0.25); // the swipe SHOVES
      cast.afflict(entity); // the weapon's on-hit effects
      GearFx.burst(
          level, entity.position().add(0, entity.getBbHeight() * 0.5, 0), "slash", tint, 1.0F, 1, 0.0, 0.0);
      GearFx.sound(
          level, entity.position(), ModSounds.layer(SoundEvents.PLAYER_ATTACK_SWEEP), 0.9F, 1.2F);
    }
  }

  /** The dash's finale burst where the streak ended. {@code splash} is its radius (0 = no
   * finale); {@code splash_damage} hurts foes inside it that the swath did not already hit;
   * {@code afflict} applies to every foe inside it. */
  private static void splash(Cast cast, Set<UUID> skip) {
    Params params = cast.params();
    double radius = params.number("splash", 0);
    ServerPlayer player = cast.player();
    if (radius <= 0 || !player.isAlive()) return;
    ServerLevel l = cast.level();
    int tint = cast.color(0xE8D8FF);
    Vec3 at = player.position();
    GearFx.ring(l, at, radius * 0.5, cast.particle("spark"), tint, 1.0F, 14);
    GearFx.ring(l, at, radius, cast.particle("spark"), tint, 1.0F, 24); // two waves walking outward
    GearFx.burst(l, at.add(0, 0.15, 0), "ring", tint, (float) (radius * 0.5), 1, 0.0, 0.0);
    GearFx.burst(l, at.add(0, 0.4, 0), "splash", tint, 1.2F, 10, radius * 0.3, 0.05);
    GearFx.sound(l, at, ModSounds.of("act.gear.dash.splash"), 0.8F, 1.5F);
    float dmg = params.decimal("splash_damage", 0.0F);
    AABB slab = player.getBoundingBox().inflate(radius, 1.0, radius);
    for (LivingEntity entity : Strike.foes(l, player, slab)) {
      // Only horizontal distance is measured, inside a slab 1 block tall above and below.
      if (Math.hypot(entity.getX() - at.x, entity.getZ() - at.z) > radius) continue; // a ring, not a column
      if (dmg > 0 && !skip.contains(entity.getUUID())) cast.hurt(entity, dmg); // swept targets are spent
      // Afflict applies even to foes the swath already hit.
      cast.afflict(entity);
      GearFx.burst(l, entity.position().add(0, entity.getBbHeight() * 0.5, 0),
          cast.particle("spark"), tint, 1.0F, 4, 0.2, 0.03);
    }
  }
}
