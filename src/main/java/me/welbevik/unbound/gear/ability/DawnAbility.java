package me.welbevik.unbound.gear.ability;

import me.welbevik.unbound.block.stellar.ArchiveLampBlock;
import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.gear.Strike;
import me.welbevik.unbound.gear.TimeWells;
import me.welbevik.unbound.gear.Weapons;
import me.welbevik.unbound.item.GearWeaponItem;
import me.welbevik.unbound.network.StarGearCuePayload;
import me.welbevik.unbound.registry.ModSounds;
import me.welbevik.unbound.registry.ModTabby;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The dawn ability: inside `radius` it burns and pushes back shades, blinds other foes and sets
 * undead foes alight, and re-lights unlit archive lamps. With `linger` set, shades inside an
 * inner circle keep getting scorched every 10 ticks.
 */
public final class DawnAbility implements Ability {

  @Override
  public boolean cast(Ability.Cast cast) {
    Params params = cast.params();
    ServerLevel level = cast.level();
    ServerPlayer player = cast.player();
    float radius = params.decimal("radius", 8.0F);
    float burn = params.decimal("damage", 10.0F);
    int mute = params.whole("blind", 40); // blindness for foes, ticks
    int ignite = params.whole("fire", 0);
    int ticks = params.whole("linger", 0);
    int light = cast.color(0xFFD56A);
    Vec3 origin = player.position().add(0, 1, 0); // chest-height
    AABB box = new AABB(origin, origin).inflate(radius);
    // The box is a cube, but only entities within radius + 0.5 of chest height pass. The caster is
    // always excluded.
    for (LivingEntity entity :
        level.getEntitiesOfClass(
            LivingEntity.class,
            box,
            e -> e != player && e.isAlive() && e.position().distanceTo(origin) <= radius + 0.5)) {
      // Shades are burned whether or not they count as foes, and they never get the blindness or
      // fire.
      if (shade(entity)) {
        cast.hurt(entity, burn);
        Strike.knock(entity, origin, 0.9, 0.2); // the light PUSHES
        GearFx.burst(
            level,
            entity.position().add(0, entity.getBbHeight() * 0.6, 0),
            "ember",
            light,
            1.2F,
            10,
            0.4,
            0.08); // cinders boiling off the shade
        GearFx.burst(
            level, entity.position().add(0, entity.getBbHeight() * 0.5, 0), "ash", 0x14102A, 1.0F, 6, 0.4, 0.02); // and the ash under it
        continue;
      }
      if (!Strike.foe(player, entity)) continue;
      if (mute > 0)
        entity.addEffect(
            new MobEffectInstance(MobEffects.BLINDNESS, mute, 0, false, false, true), player);
      // Undead foes are set alight when `fire` is set.
      if (ignite > 0 && entity.is(EntityTypeTags.UNDEAD) && !entity.fireImmune())
        entity.igniteForTicks(ignite);
    }
    // This scans a cube of side 2 × ceil(radius) + 1. At radius 8, that is 17³ = 4913 blocks.
    relight(level, BlockPos.containing(origin), (int) Math.ceil(radius));
    if (ticks > 0) { // linger: re-scorch shades in the inner circle every 10 ticks
      float inner = radius * 0.6F;
      // Pulses land at 10, 20 and so on up to linger. For example, linger 25 gives two pulses, and
      // linger below 10 gives none.
      for (int t = 10; t <= ticks; t += 10)
        GearTasks.later(
            level,
            t,
            () -> {
              // The inner circle is 0.6 of radius, so 4.8 blocks at the default 8. Only shades are
              // hit, not other foes.
              for (LivingEntity e :
                  level.getEntitiesOfClass(
                      LivingEntity.class,
                      new AABB(origin, origin).inflate(inner),
                      e ->
                          e.isAlive()
                              && shade(e)
                              && e.position().distanceTo(origin) <= inner)) {
                // Pulse damage is a fixed 3 and does not follow "damage".
                cast.hurt(e, 3.0F);
                Strike.knock(e, origin, 0.6, 0.1);
              }
            });
    }
    TimeWells.cue( // client cue for the ring
        level,
        origin,
        StarGearCuePayload.dawn(origin, radius, ticks, level.getGameTime(), light));
    GearFx.sound(level, origin, ModSounds.of("act.gear.dawn"), 1.0F, 1.6F); // layered crystal ring + bright amethyst chime
    GearFx.sound(level, origin, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 1.0F, 1.2F);
    GearFx.sound(level, origin, params.text("sound", ""), 1.0F, 1.0F);
    return true;
  }

  /** Is the entity one of this mod's shades (an "unbound" entity type whose path ends in
   * "shade")? Namespace + path together — any mod may name something *shade*. */
  public static boolean shade(Entity entity) {
    Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
    return id.getNamespace().equals("unbound")
        && id.getPath().endsWith("shade");
  }

  /** Re-light every unlit archive lamp within `reach` blocks. */
  private static void relight(ServerLevel level, BlockPos origin, int reach) {
    for (BlockPos at : BlockPos.betweenClosed(origin.offset(-reach, -reach, -reach), origin.offset(reach, reach, reach))) {
      BlockState state = level.getBlockState(at);
      if (state.is(ModTabby.ARCHIVE_LAMP.get()) && !state.getValue(ArchiveLampBlock.LIT))
        ArchiveLampBlock.relight(level, at.immutable(), state);
    }
  }

  /** The tuning of a dawn weapon held in either hand, or null if none is held. */
  public static @Nullable Params held(Player player) {
    // The main hand is checked before the off hand, so the main hand's tuning wins.
    for (InteractionHand hand : InteractionHand.values()) {
      ItemStack stack = player.getItemInHand(hand);
      if (stack.getItem() instanceof GearWeaponItem gear
          && gear.spec().ability().kind().equals("dawn"))
        return Weapons.level(gear.spec(), stack).params();
    }
    return null;
  }

  /** The bane edge: a hit on a {@link #shade(Entity) shade} by an attacker holding a dawn
   * weapon in the main hand is multiplied by `bane`. */
  public static float edge(ServerPlayer attacker, LivingEntity target, DamageSource source, float damage) {
    // Only hits whose source entity is the attacker itself are scaled. The default bane of 2.0
    // doubles them.
    if (!shade(target) || source.getEntity() != attacker) return damage;
    ItemStack main = attacker.getMainHandItem();
    // Unlike held, only the main hand counts here.
    return main.getItem() instanceof GearWeaponItem gear
        && gear.spec().ability().kind().equals("dawn")
            ? damage * (float) Weapons.level(gear.spec(), main).params().number("bane", 2.0)
            : damage;
  }

  /** Is any non-spectator player within 16 blocks holding a dawn weapon whose `shine` reach
   * covers {@code at}? */
  public static boolean shines(ServerLevel level, Vec3 at) {
    for (ServerPlayer player : level.players()) {
      // The value 256 is 16 squared, the 16-block search limit.
      if (player.isSpectator() || player.position().distanceToSqr(at) > 256) continue;
      Params charge = held(player);
      if (charge == null) continue;
      double shine = charge.number("shine", 5.0);
      // Reach is measured from the holder's chest height. A shine of 5 compares against 25.
      if (player.position().add(0, 1, 0).distanceToSqr(at) <= shine * shine) return true;
    }
    return false;
  }
}
