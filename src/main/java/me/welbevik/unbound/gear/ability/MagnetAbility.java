/*
 * Casting slows the caster with a movement-speed modifier, builds one Field, schedules the Field's
 * tick for every tick from 0 through the duration, and sends a visual cue to nearby players. On
 * each tick the Field turns every new projectile inside the radius once: either back at its living
 * shooter when deflect is set, or outward and down. On every second tick it slows and drags
 * metal-wearing foes, recording them as caught. On the last tick, or earlier if the caster dies or
 * leaves the level, end removes the slow. Only a full-length run hurts the caught foes still close
 * by. metal decides what counts as metal from the golem type or substrings of item ids.
 */
package me.welbevik.unbound.gear.ability;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.gear.Strike;
import me.welbevik.unbound.network.StarGearCuePayload;
import me.welbevik.unbound.platform.Services;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

// A magnetic field around the caster: projectiles are turned aside or sent back at their shooter, metal-wearing foes are slowed and dragged in, then hurt when the field ends.
public final class MagnetAbility implements Ability {

    /**
     * One id for all casts; addOrUpdateTransientModifier replaces a modifier with the same id, so
     * a player carries at most one field slow at a time.
     */
    private static final Identifier HOLD = ModCommon.id("gear/magnet_hold");

    /**
     * Matched as substrings of the item id path, so for example iron_sword counts through "iron".
     */
    private static final List<String> METALS = List.of(
            "iron", "chainmail", "golden", "gold_", "netherite", "copper", "steel", "titanium",
            "meteoric", "tetrataenite", "osmiridium", "bronze", "silver", "trident", "mace",
            "crossbow", "chain", "plate");

    @Override
    public boolean cast(Cast cast) {
        Params p = cast.params();
        ServerLevel level = cast.level();
        ServerPlayer player = cast.player();

        // The duration is at least 20 ticks.
        int ticks = Math.max(20, p.whole("stand", 80));
        float radius = p.decimal("radius", 7.0f);

        // A negative total multiplier; the default 0.30 leaves the caster at 70% of their movement
        // speed.
        AttributeModifier hold = new AttributeModifier(HOLD, -p.number("hold", 0.30), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // This one Field is shared by every scheduled tick and holds all state for the cast.
        Field field = new Field(cast, ticks, radius, hold);

        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        // Without the attribute the slow is skipped, but the field still runs.
        if (speed != null) speed.addOrUpdateTransientModifier(hold);

        // The loop schedules ticks + 1 calls, t = 0 through ticks inclusive, and the call at t ==
        // ticks ends the field; the default 80 gives 81 tasks.
        for (int t = 0; t <= ticks; t++) {
            final int when = t;
            GearTasks.later(level, t, () -> field.tick(when));
        }

        // the field cue goes only to players within 96 blocks
        StarGearCuePayload cue = StarGearCuePayload.magnet(player.getId(), radius, ticks, level.getGameTime(), cast.color(0x7FC8FF));
        for (ServerPlayer near : level.players()) {
            // Squared distances are compared, so the bound is 96 * 96 = 9216.
            if (near.distanceToSqr(player) < 96 * 96) Services.NETWORK.sendToPlayer(near, cue);
        }

        GearFx.sound(level, player.position(), ModSounds.of("act.gear.magnet"), 0.9f, 0.6f);
        GearFx.sound(level, player.position(), ModSounds.layer(SoundEvents.CHAIN_PLACE), 1.0f, 0.5f);
        GearFx.sound(level, player.position(), p.text("sound", ""), 1.0f, 1.0f);
        return true;
    }

    // iron golems, or anything holding or wearing an item whose id names a metal
    public static boolean metal(LivingEntity entity) {
        if (entity instanceof IronGolem) return true;
        // Checks every equipment slot, hands and armor alike, skipping empty stacks.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = entity.getItemBySlot(slot);
            if (!stack.isEmpty() && metallic(stack)) return true;
        }
        return false;
    }

    private static boolean metallic(ItemStack stack) {
        // Only the path of the registry key is tested, so items from any namespace whose path
        // holds a metal word count.
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        for (String metal : METALS) {
            if (path.contains(metal)) return true;
        }
        return false;
    }

    /**
     * State for one cast, advanced only by the scheduled tick calls and finished by end.
     */
    private static final class Field {

        private final Cast cast;
        private final int ticks;
        private final float radius;
        private final AttributeModifier hold; // this field's slow; a newer field's replaces it
        private final Set<Integer> caught = new HashSet<>();  // metal foes pulled in, hurt once when the field ends
        private final Set<Integer> knocked = new HashSet<>(); // projectiles already turned
        /**
         * Set by end; the ticks still scheduled after an early end return at once because of it.
         */
        private boolean over;

        private Field(Cast cast, int ticks, float radius, AttributeModifier hold) {
            this.cast = cast;
            this.ticks = ticks;
            this.radius = radius;
            this.hold = hold;
        }

        private void tick(int t) {
            if (over) return;
            ServerPlayer player = cast.player();
            ServerLevel level = cast.level();
            if (!player.isAlive() || player.level() != level) {
                end(false); // caster died or left the level: no damage
                return;
            }

            Params p = cast.params();
            int color = cast.color(0x7FC8FF);
            // The centre sits one block above the caster's feet. The box is a cube of side twice
            // the radius, and projectiles are further filtered to a sphere.
            Vec3 center = player.position().add(0, 1.0, 0);
            AABB box = new AABB(center, center).inflate(radius);
            boolean mirror = p.whole("deflect", 0) > 0;

            // A projectile is skipped if it belongs to the caster, was already turned, or lies
            // outside the sphere, so each projectile is turned at most once per field.
            for (Projectile shot : level.getEntitiesOfClass(Projectile.class, box,
                    e -> e.getOwner() != player && !knocked.contains(e.getId()) && e.position().distanceTo(center) <= radius)) {
                knocked.add(shot.getId());
                // The current speed is kept, with a 0.6 floor so slow or stopped shots still move.
                double speed = Math.max(0.6, shot.getDeltaMovement().length());
                Entity owner = shot.getOwner();
                // with deflect, send it back at a living shooter; otherwise push it outward and down
                if (mirror && owner instanceof LivingEntity aim && aim.isAlive() && aim.level() == level) {
                    // The shot is aimed at the shooter's eyes at that same speed.
                    shot.setDeltaMovement(aim.getEyePosition().subtract(shot.position()).normalize().scale(speed));
                    shot.setOwner(player); // the returned shot now belongs to the caster
                } else {
                    Vec3 off = shot.position().subtract(center);
                    Vec3 away = new Vec3(off.x, 0, off.z);
                    // The shot goes outward horizontally at 35% of its speed, along +x when it
                    // sits straight above or below the centre, and 0.35 downward. For example,
                    // speed 2.0 gives 0.7 outward and 0.35 down.
                    away = (away.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : away.normalize()).scale(speed * 0.35);
                    shot.setDeltaMovement(away.add(0, -0.35, 0));
                }
                shot.needsSync = true;
                GearFx.burst(level, shot.position(), "spark", color, 1.0f, 6, 0.1, 0.12);
                GearFx.sound(level, shot.position(), ModSounds.layer(SoundEvents.ANVIL_LAND), 0.25f, 1.9f);
            }

            if (t % 2 == 0) {
                // Doubled because foes are handled only on every second tick; the default gives
                // 0.28.
                double pull = p.number("pull", 0.14) * 2.0;
                for (LivingEntity foe : Strike.foes(level, player, box)) {
                    // Measured from the caster's feet, while projectiles use the raised centre.
                    double d = foe.position().distanceTo(player.position());
                    if (d > radius || !MagnetAbility.metal(foe)) continue;
                    // add is true only the first time, so the catch spark and sound play once per
                    // foe per field.
                    if (caught.add(foe.getId())) {
                        GearFx.burst(level, foe.position().add(0, foe.getBbHeight() * 0.6, 0), "spark", color, 1.0f, 8, 0.3, 0.08);
                        GearFx.sound(level, foe.position(), ModSounds.layer(SoundEvents.CHAIN_HIT), 0.6f, 0.8f);
                    }
                    // A 20-tick slowness refreshed every second tick lasts while the foe stays in
                    // the field. The amplifier is floored at 0, and the default 1 is Slowness II.
                    foe.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 20, Math.max(0, p.whole("slow_level", 1)), false, false), player);
                    double heavy = foe.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
                    // Foes within 2.2 blocks or with knockback resistance of 0.99 or more are not
                    // dragged. The pull scales with 1 minus the resistance, e.g. 0.28 * 0.6 =
                    // 0.168 at resistance 0.4.
                    if (d > 2.2 && heavy < 0.99) {
                        Vec3 step = player.position().subtract(foe.position()).normalize().scale(pull * (1.0 - heavy));
                        // The foe's velocity is halved before the step is added, and the vertical
                        // part is at least 0.02, so foes are never pulled downward.
                        foe.setDeltaMovement(foe.getDeltaMovement().scale(0.5).add(step.x, Math.max(0.02, step.y), step.z));
                        foe.syncVelocity = true;
                        foe.needsSync = true;
                    }
                }
            }

            // Only the final scheduled tick ends the field as a full run.
            if (t >= ticks) end(true);
        }

        // removes the caster's slow; if the field ran its full time, hurts every caught foe still nearby
        private void end(boolean lawful) {
            // Set first, so any tick still queued stops.
            over = true;
            ServerPlayer player = cast.player();
            AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
            if (speed != null && speed.getModifier(HOLD) == hold) speed.removeModifier(HOLD);
            // Only a field that ran its full time deals damage; the slow is removed either way unless a newer field holds it.
            if (!lawful) return;

            ServerLevel level = cast.level();
            float damage = cast.params().decimal("damage", 6.0f);
            int color = cast.color(0x7FC8FF);
            // Caught foes are looked up by id when the field ends. Foes that are gone, dead, or
            // beyond 1.6 times the radius (11.2 blocks at radius 7) are skipped, even if they were
            // caught early.
            for (int id : caught) {
                if (!(level.getEntity(id) instanceof LivingEntity foe) || !foe.isAlive()) continue;
                if (foe.position().distanceTo(player.position()) > radius * 1.6) continue;
                cast.hurt(foe, damage);
                GearFx.line(level, player.position().add(0, 1.2, 0), foe.position().add(0, foe.getBbHeight() * 0.5, 0), "spark", color, 0.6f, 0.45);
            }
            // The closing effects play on every full run, whether or not anything was caught.
            GearFx.burst(level, player.position().add(0, 0.2, 0), "ring", color, 2.4f, 1, 0, 0);
            GearFx.burst(level, player.position().add(0, 1.0, 0), "spark", color, 1.0f, 18, 0.8, 0.2);
            GearFx.sound(level, player.position(), ModSounds.of("act.gear.magnet.end"), 0.9f, 0.7f);
            GearFx.sound(level, player.position(), ModSounds.layer(SoundEvents.ANVIL_LAND), 0.5f, 0.6f);
        }
    }
}
