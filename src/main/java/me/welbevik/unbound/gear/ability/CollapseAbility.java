package me.welbevik.unbound.gear.ability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.gear.Strike;
import me.welbevik.unbound.gear.TimeWells;
import me.welbevik.unbound.network.StarGearCuePayload;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Collapse: foes around the target are pulled in toward it, then damaged, stopped and
 * stunned. Optionally a rotating pulsar beam sweeps the area afterwards.
 */
public final class CollapseAbility implements Ability {
    /** Ticks of inward pull before the collapse lands. */
    private static final int PULL = 4;
    /** Beam steps in one full turn. */
    private static final int TURN = 16;

    @Override
    public boolean cast(Cast cast) {
        LivingEntity mass = cast.target();
        // The cast needs a target; without one nothing is spent.
        if (mass == null) return false;
        Params p = cast.params();
        ServerLevel level = cast.level();
        ServerPlayer player = cast.player();

        float radius = p.decimal("radius", 5f);
        Vec3 center = mass.position();

        /* Every foe within the radius of the target, the target itself excluded. */
        List<LivingEntity> caught = new ArrayList<>();
        for (LivingEntity living : Strike.foes(level, player,
                new AABB(center, center).inflate(radius))) {
            if (living == mass) continue;
            // The distance check is 3D, trimming the cubic box to a sphere.
            if (living.position().distanceTo(center) <= radius) caught.add(living);
        }
        // At least one foe other than the target must be caught.
        if (caught.isEmpty()) return false;

        int frost = cast.color(0x9FD8FF);
        int gold = p.color("color2", 0xFF6A3A);
        /* One inward pull per tick, scaled down by knockback resistance. */
        for (int beat = 0; beat < PULL; beat++) {
            // Pulls run on ticks 0 to 3, and the collapse follows on tick PULL.
            GearTasks.later(level, beat, () -> {
                for (LivingEntity living : caught) {
                    if (!living.isAlive() || living.level() != level) continue;
                    Vec3 pull = center.subtract(living.position());
                    double distance = pull.horizontalDistance();
                    double resist = living.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
                    // Foes within a block horizontally are left alone, since normalizing that
                    // short offset would jitter them. Near-total knockback resistance also skips
                    // the pull.
                    if (distance < 1.0 || resist >= 0.99) continue;
                    Vec3 lift = new Vec3(pull.x, 0.0, pull.z).normalize();
                    // At 5 blocks, min(2.0, 1.3) = 1.3; at 2 blocks, 0.8. Knockback resistance 0.5
                    // halves either value.
                    double pace = Math.min(distance * 0.4, 1.3) * (1 - resist);
                    living.setDeltaMovement(lift.x * pace, 0.12, lift.z * pace);
                    // Both flags are set so the new velocity is sent to clients.
                    living.syncVelocity = true;
                    living.needsSync = true;
                }
            });
        }

        /* The collapse: damage the caught (not the target), halt horizontal motion and stun everyone. */
        float damage = p.decimal("damage", 5f);
        int stun = Math.max(10, p.whole("stun", 40));
        GearTasks.later(level, PULL, () -> {
            // The target is stunned along with the rest but, as the next lines show, takes no
            // collapse damage.
            List<LivingEntity> gathered = new ArrayList<>(caught);
            gathered.add(mass);
            for (LivingEntity living : gathered) {
                if (!living.isAlive() || living.level() != level) continue;
                if (living != mass) cast.hurt(living, damage);
                Vec3 motion = living.getDeltaMovement();
                // Only horizontal motion is halted; falling or rising continues.
                living.setDeltaMovement(0, motion.y, 0);
                // Amplifier 3 is Slowness IV.
                living.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, stun, 3, false, false, true), player);
                living.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, stun, 1, false, false, true), player);
                if (living instanceof Mob mob) mob.getNavigation().stop();
                GearFx.burst(level, living.position().add(0, living.getBbHeight() + 0.3, 0),
                        "starlet", frost, 0.8f, 4, 0.25, 0.02);
            }
            GearFx.sound(level, center, ModSounds.of("act.gear.collapse"), 1f, 0.6f);
            GearFx.sound(level, center, ModSounds.layer(SoundEvents.ANVIL_LAND), 0.6f, 0.5f);
        });

        /* Pulsar beam: one sweep step per tick starting with the collapse. */
        int beams = p.whole("pulsar", 0);
        if (beams > 0) {
            float beamDamage = p.decimal("beam_damage", 3f);
            /* Last tick each entity was struck by the beam, by entity id. */
            Map<Integer, Long> struck = new HashMap<>();
            // The count is inclusive: pulsar 16 runs 17 steps, on ticks 4 to 20, and steps 0 and
            // 16 point the same way.
            for (int beam = 0; beam <= beams; beam++) {
                final int beat = PULL + beam;
                GearTasks.later(level, beat, () -> sweep(cast, center, beat - PULL, beamDamage, struck, frost));
            }
        }
        /* Client-side visual cue for the collapse. */
        TimeWells.cue(level, center, StarGearCuePayload.collapse(
                center, radius, beams, level.getGameTime(), frost, gold));
        GearFx.sound(level, center, ModSounds.layer(SoundEvents.BEACON_POWER_SELECT), 1f, 0.5f);
        GearFx.sound(level, center, ModSounds.layer(SoundEvents.CONDUIT_ACTIVATE), 0.7f, 1.6f);
        GearFx.sound(level, center, p.text("sound", ""), 1f, 1f);
        return true;
    }

    /**
     * One step of the rotating pulsar beam. Foes between 0.5 and 6 blocks out whose bearing is
     * within 13° of the beam are hit, each at most once every 8 ticks. The beam is two-ended:
     * bearings are compared modulo half a turn.
     */
    private static void sweep(Cast cast, Vec3 center, int beam, float damage,
                              Map<Integer, Long> struck, int frost) {
        ServerLevel level = cast.level();
        // Each step turns the beam 22.5 degrees, so half a turn takes 8 steps, or 8 ticks.
        double aim = beam * Math.PI * 2.0 / TURN;
        long now = level.getGameTime();
        for (LivingEntity living : Strike.foes(level, cast.player(),
                new AABB(center, center).inflate(6.0))) {
            Vec3 offset = living.position().subtract(center);
            if (offset.horizontalDistance() > 6.0 || offset.horizontalDistance() < 0.5) continue;
            double bearing = Math.atan2(offset.z, offset.x);
            // IEEEremainder by pi gives a value between -pi/2 and pi/2. Its absolute value is the
            // angle to the nearer end of the beam.
            double off = Math.abs(Math.IEEEremainder(bearing - aim, Math.PI));
            Long last = struck.get(living.getId());
            // The 8-tick cooldown equals half a turn. One end of the beam cannot hit a foe twice
            // in a row, while the other end can hit the same foe when it arrives 8 ticks later.
            if (off < Math.toRadians(13.0) && (last == null || now - last >= 8)) {
                struck.put(living.getId(), now);
                cast.hurt(living, damage);
                GearFx.line(level, center.add(0, 1.0, 0), living.position().add(0, living.getBbHeight() * 0.5, 0),
                        "pulse", frost, 0.6f, 0.6);
            }
        }
        // One note sounds every half turn.
        if (beam % 8 == 0) GearFx.sound(level, center, ModSounds.layer(SoundEvents.NOTE_BLOCK_BIT), 0.5f, 1.8f);
    }
}
