package me.welbevik.unbound.gear.ability;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.creature.boss.BossCreature;
import me.welbevik.unbound.gear.GearFx;
import me.welbevik.unbound.gear.GearTasks;
import me.welbevik.unbound.gear.Params;
import me.welbevik.unbound.gear.Strike;
import me.welbevik.unbound.gear.Weapons;
import me.welbevik.unbound.item.GearWeaponItem;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Charm: a wave rolls outward from the caster and every hostile, non-boss mob it reaches is
 * charmed for a while. A charmed mob stops targeting players and instead fights the nearest
 * foe of the caster, preferring uncharmed foes over other charmed mobs. Kills made by charmed
 * mobs are credited to the caster's weapon.
 *
 * <p>Charmed state is not stored on the entity, so it is tracked here per mob.
 */
public final class CharmAbility implements Ability {

    /** The charmed mob, and the cast that charmed it. Weak, so unloading is forgetting. */
    private static final Map<Mob, Call> CHARMED = new WeakHashMap<>();

    /** Drop every charm held on mobs of a level that is unloading. */
    public static void forget(ServerLevel level) {
        // The map's keys are weak, but an unloading level's mobs can stay reachable until
        // collected; removing them here keeps casts from acting on them. Levels are matched by
        // identity.
        CHARMED.keySet().removeIf(mob -> mob.level() == level);
    }

    @Override
    public boolean cast(Cast cast) {
        Params p = cast.params();
        ServerLevel level = cast.level();
        ServerPlayer player = cast.player();

        // The wave's first ring is drawn at 1.2 blocks, so the floor of 1.5 keeps the radius
        // beyond that ring.
        double radius = Math.max(1.5, p.number("radius", 6.0));
        Vec3 hand = player.position();

        /* What the wave reaches: hostiles that are not bosses. Nearest first, so a small
           count takes the mobs closest to the caster. */
        List<Mob> chosen = new ArrayList<>();
        for (LivingEntity living : Strike.foes(level, player,
                player.getBoundingBox().inflate(radius, 3.0, radius))) {
            // The search box is square and 3 blocks tall; the horizontal check below trims it to a
            // circle of the radius.
            if (!(living instanceof Mob mob) || !hostile(player, mob) || boss(mob)) continue;
            if (flat(mob.position(), hand) > radius) continue;
            chosen.add(mob);
        }
        if (chosen.isEmpty()) return false;

        chosen.sort(Comparator.comparingDouble(mob -> flat(mob.position(), hand)));
        int count = Math.max(1, p.whole("count", 8));
        // This copies the sublist, so the kept list no longer depends on the full search result.
        if (chosen.size() > count) chosen = new ArrayList<>(chosen.subList(0, count));

        double speed = Math.max(0.2, p.number("speed", 0.75));
        // For example, radius 6 at speed 0.75 gives ceil(8.0) = 8 ticks.
        int reach = (int) Math.ceil(radius / speed);   // when the wavefront crosses the fringe
        int hold = Math.max(20, p.whole("stand", 100));
        // The charm ends reach + hold ticks after the cast, so even the farthest mob is held for
        // at least hold ticks. With the defaults this is 8 + 100 = 108.
        Call call = new Call(cast, level.getGameTime() + reach + hold);

        /* The wave grows outward by one ring per tick until it reaches the radius. */
        for (int step = 0; step <= reach; step++) {
            // Step 0 draws 1.2 blocks and each step adds speed. The last step is clamped to the
            // radius: with radius 6 and speed 0.75, step 8 gives min(6, 7.2) = 6.
            double ring = Math.min(radius, 1.2 + step * speed);
            final int tick = step;
            GearTasks.later(level, step, () -> wave(cast, hand, ring, tick));
        }

        /* Each mob is charmed on the tick the wavefront reaches it. */
        for (Mob mob : chosen) {
            // This matches the ring step whose radius first covers the mob. At 4.2 blocks and
            // speed 0.75, (4.2 - 1.2) / 0.75 = 4, and ring 4 is 4.2 blocks. Mobs inside 1.2 blocks
            // are charmed at once. Since every chosen mob is within the radius, arrival never
            // exceeds reach.
            int arrival = (int) Math.ceil(Math.max(0.0, flat(mob.position(), hand) - 1.2) / speed);
            GearTasks.later(level, arrival, () -> call.take(mob));
        }
        // The tick loop starts even before any mob is taken and reschedules itself until the charm
        // is over.
        GearTasks.later(level, 1, call::tick);

        int color = cast.color(0xE86CE0);
        Vec3 throat = hand.add(0.0, 1.1, 0.0);

        GearFx.burst(level, hand.add(0.0, 0.15, 0.0), "ring", color, 1.6f, 1, 0.0, 0.0);
        GearFx.burst(level, throat, cast.particle("wax"), color, 1.0f, 10, 0.5, 0.06);

        GearFx.sound(level, throat, ModSounds.of("act.gear.charm"), 1.2f, 0.60f);
        GearFx.sound(level, throat, ModSounds.layer(SoundEvents.SHULKER_AMBIENT), 1.0f, 1.4f);
        GearFx.sound(level, throat, ModSounds.layer(SoundEvents.AMETHYST_BLOCK_RESONATE), 0.8f, 0.6f);
        GearFx.sound(level, throat, p.text("sound", ""), 1.0f, 1.0f);
        return true;
    }

    // --- retargeting --------------------------------------------------------------------

    /** If a charmed mob is about to target a player, hand it a foe to fight instead. */
    public static @Nullable LivingEntity redirect(Mob mob, @Nullable LivingEntity taken) {
        // Only targets that are players are redirected; any other target passes through unchanged.
        // Client-side calls never redirect.
        if (taken instanceof Player && !mob.level().isClientSide()) {
            Call call = CHARMED.get(mob);
            // pick may return null, which leaves the mob with no target rather than the player.
            if (call != null && call.holds(mob)) return call.pick(mob);
        }
        return taken;
    }

    public static boolean charmed(Mob mob) {
        Call call = CHARMED.get(mob);
        // A mob still mapped after its call's end time is no longer charmed, even before tick
        // releases it.
        return call != null && call.holds(mob);
    }

    /* --------------------------------------------------------------------------------- */

    private static void wave(Cast cast, Vec3 hand, double radius, int tick) {
        ServerLevel level = cast.level();
        int color = cast.color(0xE86CE0);
        int gold = cast.params().color("color2", 0xFFD0F6);

        // The particle count scales with the ring, at least 10; a 6-block ring gets 42.
        GearFx.ring(level, hand, radius, "wave", color, 1.2f, Math.max(10, (int) (radius * 7)));
        if (tick % 2 == 0) {
            GearFx.ring(level, hand.add(0.0, 0.5, 0.0), radius, cast.particle("wax"), color, 1.0f,
                    Math.max(5, (int) (radius * 2.5)));
        }
        if (tick < 3) GearFx.ring(level, hand.add(0.0, 0.2, 0.0), 1.0, "mote", gold, 1.0f, 8);
    }

    /** A mob the caster may strike that is an enemy, targets the caster, or is a hostile creature. */
    static boolean hostile(ServerPlayer player, LivingEntity living) {
        if (!(living instanceof Mob mob) || !Strike.foe(player, living)) return false;
        return living instanceof Enemy || mob.getTarget() == player
                || (living instanceof Creature creature && creature.kind().hostile());
    }

    /** Bosses are never charmed. */
    static boolean boss(LivingEntity living) {
        return living instanceof BossCreature
                || living instanceof WitherBoss || living instanceof EnderDragon
                || living instanceof Warden || living instanceof ElderGuardian;
    }

    /** Horizontal distance. */
    private static double flat(Vec3 a, Vec3 b) {
        return Math.hypot(a.x - b.x, a.z - b.z);
    }

    /** Set or clear the mob's target, mirrored into its brain's attack-target memory when registered. */
    private static void aim(Mob mob, @Nullable LivingEntity target) {
        mob.setTarget(target);
        Brain<?> brain = mob.getBrain();
        // Mobs whose brain does not register the attack-target memory are steered only through
        // setTarget.
        if (!brain.checkMemory(MemoryModuleType.ATTACK_TARGET, MemoryStatus.REGISTERED)) return;
        if (target == null) brain.eraseMemory(MemoryModuleType.ATTACK_TARGET);
        else brain.setMemory(MemoryModuleType.ATTACK_TARGET, target);
    }

    /* --------------------------------------------------------------------------------- */

    /**
     * One charm cast: the mobs it holds, the foes they fight, and the game time the charm ends.
     */
    private static final class Call {

        private final Cast cast;
        private final long end;
        private final List<Mob> mobs = new ArrayList<>();

        /** Foes fought by charmed mobs, so their kills can be credited to the caster's weapon. */
        private final Map<LivingEntity, Mob> fights = new IdentityHashMap<>();
        private final Set<UUID> credited = new HashSet<>();

        private Call(Cast cast, long end) {
            this.cast = cast;
            this.end = end;
        }

        private boolean holds(Mob mob) {
            return mobs.contains(mob) && cast.level().getGameTime() < end;
        }

        /** Charm this mob into this cast, if the charm is still running. */
        private void take(Mob mob) {
            ServerLevel level = cast.level();
            ServerPlayer player = cast.player();
            // This runs from a delayed task, so the mob may already be dead or in another level,
            // the charm may have ended, or the caster may be dead.
            if (!mob.isAlive() || mob.level() != level || level.getGameTime() >= end || !player.isAlive()) return;

            Call was = CHARMED.get(mob);
            // A mob belongs to one cast at a time. The old cast drops it here, and its tick also
            // drops any mob whose map entry points elsewhere.
            if (was != null && was != this) was.mobs.remove(mob);
            CHARMED.put(mob, this);
            // take can reach the same mob twice, through the wave and through spread, so the list
            // is kept free of duplicates.
            if (!mobs.contains(mob)) mobs.add(mob);

            /* Drop any grudge against the caster. */
            if (mob instanceof NeutralMob neutral) neutral.stopBeingAngry();
            // Clearing the revenge source stops the mob's own targeting from turning it back on
            // the caster.
            if (mob.getLastHurtByMob() == player) mob.setLastHurtByMob(null);

            aim(mob, pick(mob));

            /* Optional damage on charm; re-aim afterwards since the hit may have retargeted it. */
            Params p = cast.params();
            float carry = p.decimal("damage", 0.0f);
            if (carry > 0.0f) {
                cast.hurt(mob, carry);
                aim(mob, pick(mob));
            }
            cast.afflict(mob);

            int color = cast.color(0xE86CE0);
            Vec3 at = mob.position().add(0.0, mob.getBbHeight() + 0.25, 0.0);
            GearFx.burst(level, at, cast.particle("wax"), color, 1.1f, 8, 0.3, 0.05);
            GearFx.burst(level, at, "ring", color, 0.8f, 1, 0.0, 0.0);
            GearFx.burst(level, mob.position().add(0.0, mob.getBbHeight() * 0.6, 0.0), "mote",
                    p.color("color2", 0xFFD0F6), 1.0f, 6, 0.25, 0.02);
            GearFx.sound(level, at, ModSounds.of("act.gear.charm.take"), 1.0f,
                    0.80f + level.getRandom().nextFloat() * 0.3f);
        }

        /** The foe a charmed mob should fight: the nearest uncharmed foe, else the nearest charmed one. */
        private @Nullable LivingEntity pick(Mob mob) {
            ServerLevel level = cast.level();
            ServerPlayer player = cast.player();
            double reach = Math.max(4.0, cast.params().number("seek", 16.0));

            LivingEntity enemy = null, charmed = null;
            double bestEnemy = Double.MAX_VALUE, bestAlly = Double.MAX_VALUE;
            for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, mob.getBoundingBox().inflate(reach, 4.0, reach),
                    entity -> entity != mob && entity.isAlive() && !(entity instanceof Player))) {
                // Bosses count as foes even when they are not hostile, so charmed mobs will fight
                // them.
                if (!hostile(player, living) && !boss(living)) continue;
                double distance = living.distanceToSqr(mob);
                if (distance > reach * reach) continue;
                // Mobs charmed by any cast count as allies here, not just mobs of this cast.
                if (living instanceof Mob other && CharmAbility.charmed(other)) {
                    if (distance < bestAlly) { bestAlly = distance; charmed = living; }
                } else if (distance < bestEnemy) { bestEnemy = distance; enemy = living; }
            }
            return enemy != null ? enemy : charmed;
        }

        private boolean fit(Mob mob, @Nullable LivingEntity target) {
            if (target == null || !target.isAlive() || target == mob || target instanceof Player
                    || target.level() != mob.level()) return false;
            // Keeping a target out to 1.5 times the seek range (24 blocks at the default 16) stops
            // it being dropped as soon as it steps past the range pick uses.
            double reach = Math.max(4.0, cast.params().number("seek", 16.0)) * 1.5;
            return target.distanceToSqr(mob) <= reach * reach
                    && (hostile(cast.player(), target) || boss(target));
        }

        private void tick() {
            ServerLevel level = cast.level();
            ServerPlayer player = cast.player();
            long tick = level.getGameTime();
            boolean over = tick >= end || !player.isAlive() || player.hasDisconnected()
                    || player.level() != level;

            // Credit runs before the loop below, because credit requires the killer still mapped
            // to this cast, and the loop may release mobs. It also runs on the final tick, before
            // fights is cleared.
            credit();

            Params p = cast.params();
            for (Iterator<Mob> it = mobs.iterator(); it.hasNext(); ) {
                Mob mob = it.next();

                /* Taken over by another cast. */
                if (CHARMED.get(mob) != this) { it.remove(); continue; }

                if (!mob.isAlive() || mob.level() != level) {
                    it.remove();
                    CHARMED.remove(mob);
                    /* A charmed mob that died spreads the charm around where it fell. */
                    if (mob.isDeadOrDying() && !over && p.number("spread", 0.0) > 0.0) {
                        GearTasks.later(level, 0, () -> spread(mob.position()));
                    }
                    continue;
                }

                if (over) {
                    it.remove();
                    release(mob);
                    continue;
                }

                LivingEntity target = mob.getTarget();
                if (!fit(mob, target)) {
                    target = pick(mob);
                    aim(mob, target);
                } else if (mob.getBrain().checkMemory(MemoryModuleType.ATTACK_TARGET, MemoryStatus.REGISTERED)
                        && mob.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null) != target) {
                    /* Keep the brain's attack-target memory in step with the mob's target. */
                    aim(mob, target);
                }
                // When several charmed mobs fight one foe, the last mob written wins; credit
                // checks the killer, not this value.
                if (target != null) fights.put(target, mob);

                // Adding the entity id staggers the marks, so each mob is marked every 5 ticks but
                // not all on the same tick.
                if ((tick + mob.getId()) % 5L == 0L) mark(mob);
            }

            // Once over, the loop has emptied the list and the tick stops rescheduling itself.
            if (over) { fights.clear(); return; }
            GearTasks.later(level, 1, this::tick);
        }

        /** Three particles circling above a charmed mob's head, plus a mote in the middle. */
        private void mark(Mob mob) {
            ServerLevel level = cast.level();
            int color = cast.color(0xE86CE0);
            // The circle turns 0.35 radians per tick, with its three particles 120 degrees apart.
            double phase = level.getGameTime() * 0.35;
            Vec3 head = mob.position().add(0.0, mob.getBbHeight() + 0.35, 0.0);
            double span = Math.max(0.35, mob.getBbWidth() * 0.6);
            for (int i = 0; i < 3; i++) {
                double a = phase + i * Math.PI * 2.0 / 3.0;
                level.sendParticles(GearFx.particle(cast.particle("wax"), color, 0.8f),
                        head.x + Math.cos(a) * span, head.y, head.z + Math.sin(a) * span, 1, 0.0, 0.0, 0.0, 0.0);
            }
            level.sendParticles(GearFx.particle("mote", cast.params().color("color2", 0xFFD0F6), 0.9f),
                    head.x, head.y + 0.1, head.z, 1, 0.05, 0.05, 0.05, 0.0);
        }

        /**
         * Charm further hostiles around the spot where a charmed mob died. They join this cast,
         * so they are released when it ends.
         */
        private void spread(Vec3 at) {
            ServerLevel level = cast.level();
            ServerPlayer player = cast.player();
            double range = cast.params().number("spread", 0.0);
            if (range <= 0.0 || level.getGameTime() >= end || !player.isAlive()) return;

            GearFx.ring(level, at, range, "wave", cast.color(0xE86CE0), 1.1f, Math.max(10, (int) (range * 7)));
            GearFx.burst(level, at.add(0.0, 0.6, 0.0), "mote", cast.params().color("color2", 0xFFD0F6), 1.1f,
                    10, 0.4, 0.06);

            for (LivingEntity living : Strike.foes(level, player,
                    new AABB(at, at).inflate(range, 2.5, range))) {
                // Mobs already charmed by any cast are skipped; take still checks the end time and
                // the caster.
                if (!(living instanceof Mob mob) || !hostile(player, living) || boss(mob) || charmed(mob)) continue;
                if (flat(mob.position(), at) <= range) take(mob);
            }
        }

        /** The charm ends for this mob. */
        private void release(Mob mob) {
            CHARMED.remove(mob);
            LivingEntity target = mob.getTarget();
            /* Only clear an empty target or one that is another mob. */
            if (target == null || target instanceof Mob) aim(mob, null);
            GearFx.burst(cast.level(), mob.position().add(0.0, mob.getBbHeight() + 0.3, 0.0),
                    cast.particle("wax"), cast.color(0xE86CE0), 0.8f, 4, 0.25, 0.03);
        }

        private void credit() {
            if (fights.isEmpty()) return;
            ServerPlayer player = cast.player();
            ItemStack weapon = cast.weapon();
            for (Iterator<Map.Entry<LivingEntity, Mob>> it = fights.entrySet().iterator(); it.hasNext(); ) {
                LivingEntity victim = it.next().getKey();
                if (victim.isAlive()) continue;
                it.remove();

                DamageSource source = victim.getLastDamageSource();
                // The kill is credited to the mob named in the victim's last damage source, which
                // may differ from the mob recorded as fighting it.
                if (!victim.isDeadOrDying() || source == null || !(source.getEntity() instanceof Mob mob)) continue;
                /* Only kills by a mob still charmed by this cast, and each victim once. */
                if (CHARMED.get(mob) != this || !credited.add(victim.getUUID())) continue;
                // Experience is granted only when the weapon is a gear weapon and the caster is
                // alive.
                if (weapon.getItem() instanceof GearWeaponItem item && player.isAlive()) {
                    Weapons.grant(player, weapon, item.spec(), Weapons.xpFor(victim));
                }
            }
        }
    }
}
