/*
 * Runs one boss attack in which she closes up, three spawn points called tears ring her, and
 * creatures are released from them in waves toward her target. cast arms the attack, and tick must
 * then run every server tick to draw effects, prune dead creatures, refill the swarm and end the
 * attack. It ends either by timeout through open, or by the swarm dying through crack, which adds
 * a stun and a damage multiplier. temper is the damage gate while this runs, and the no-argument
 * release wipes all state.
 */
package me.welbevik.unbound.creature.boss;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.notice.Notice;
import me.welbevik.unbound.registry.ModEntities;
import me.welbevik.unbound.registry.ModSounds;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Cocoon attack. She walls herself in, three tears of silk open around her with gaze beams, and
 * waves of creatures are released from the tears toward her target. While closed she takes no
 * damage. Once the whole swarm is dead she is stunned open and damage is multiplied.
 */
public final class Cocoon {

    /** Ticks between released waves while the swarm lives. */
    private static final int WAVE = 70;

    /** Stun length when the swarm dies. */
    public static final int DAZE = 90;

    /** How far the silk tears are placed around her. */
    private static final double TEAR_REACH = 9.0;

    private final BossCreature boss;
    /**
     * Non-null exactly while she is closed; its creature, count, damage and duration settings
     * drive the attack.
     */
    private @Nullable BossAttack attack;
    private final List<Vec3> tears = new ArrayList<>();
    /**
     * UUIDs of released creatures still believed alive; pruned each tick.
     */
    private final Set<UUID> moths = new HashSet<>();
    /**
     * Ticks until the walls open on their own.
     */
    private int left;
    /**
     * Creatures released since cast, capped at max(1, count).
     */
    private int spawned;
    /**
     * Countdown to the next refill.
     */
    private int wave;
    /**
     * Remaining stun ticks; counts down even when no attack is active.
     */
    private int dazed;
    /** Damage multiplier in effect while stunned open. */
    private float bonus = 1f;

    public Cocoon(BossCreature boss) {
        this.boss = boss;
    }

    public boolean closed() {
        return attack != null;
    }

    public boolean dazed() {
        return dazed > 0;
    }

    /** Wind-up: silk strands circle her every third tick. */
    public void warn(ServerLevel level, BossAttack def, int age) {
        // The angle grows 0.6 rad per tick, so successive strands orbit her; at age 30 the spread
        // is 18 rad.
        if (age % 3 == 0) {
            int tint = boss.phaseColor();
            Vec3 center = boss.position().add(0, boss.getBbHeight() * 0.55, 0);
            double spread = age * 0.6;
            double reach = boss.getBbWidth() * 1.4;
            Sprays.fling(level, new BossParticle(BossParticle.Kind.STRAND, tint, 1.3f),
                    center.add(Math.cos(spread) * reach, Math.sin(age * 0.3) * 1.5, Math.sin(spread) * reach),
                    new Vec3(-Math.cos(spread) * 0.18, 0, -Math.sin(spread) * 0.18));
        }
    }

    /** Raise the walls. */
    public void cast(ServerLevel level, BossAttack def) {
        attack = def;
        // Lasts at least 60 ticks even if the definition asks for less.
        left = Math.max(60, def.duration());
        spawned = 0;
        wave = 0;
        moths.clear();
        tears.clear();
        for (int i = 0; i < 3; i++) {
            // One random offset in [0, 2π/3) plus i·2π/3 gives each tear its own third of the
            // circle; a random value of 0.5 yields about 1.05, 3.14 and 5.24 rad.
            double theta = boss.getRandom().nextDouble() * Math.PI * 2.0 / 3.0 + i * Math.PI * 2.0 / 3.0;
            Vec3 outward = boss.position().add(Math.cos(theta) * TEAR_REACH, 3, Math.sin(theta) * TEAR_REACH);
            // Traces from 3 blocks above her toward the outward point. If a block is hit, the tear
            // sits at the hit point pulled 25% back toward her, so it is not inside the wall.
            HitResult hit = level.clip(new ClipContext(boss.position().add(0, 3, 0), outward,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, boss));
            tears.add(hit.getType() == HitResult.Type.MISS ? outward
                    : hit.getLocation().lerp(boss.position().add(0, 3, 0), 0.25));
        }
        int tint = boss.phaseColor();
        Sprays.burst(level, new BossParticle(BossParticle.Kind.SHIELD, tint, 1.6f),
                boss.getX(), boss.getY() + boss.getBbHeight() * 0.55, boss.getZ(),
                40, boss.getBbWidth() * 0.5, boss.getBbHeight() * 0.35, boss.getBbWidth() * 0.5, 0);
        boss.playSound(ModSounds.of("act.boss.cocoon"), 2.0f, 0.4f);
        boss.playSound(ModSounds.layer(SoundEvents.BEACON_ACTIVATE), 1.2f, 1.4f);
        for (Vec3 spot : tears) {
            // a short vertical gaze beam through each tear
            BossBeam.strike(level, spot.add(0, -1.4, 0), spot.add(0, 1.4, 0), "gaze", tint, 1.6f, 30, 0);
            level.playSound(null, spot.x, spot.y, spot.z, ModSounds.layer(SoundEvents.END_PORTAL_FRAME_FILL),
                    boss.getSoundSource(), 1.4f, 0.5f);
        }
        // The first wave of three comes out immediately.
        release(level, 3);
    }

    private void release(ServerLevel level, int count) {
        if (attack == null || attack.creature() == null) {
            return;
        }
        EntityType<?> type = ModEntities.creature(attack.creature());
        if (type == null) {
            return;
        }
        LivingEntity prey = boss.getTarget();
        // Stops at the spawn cap; with count 5 and spawned 4, a request for 3 releases only one.
        for (int i = 0; i < count && spawned < Math.max(1, attack.count()); i++) {
            // Cycles through the tears; they are non-empty here because tears are only cleared
            // when attack is nulled, which returns early above.
            Vec3 spot = tears.get(i % tears.size());
            Creature moth = (Creature) type.create(level, EntitySpawnReason.REINFORCEMENT);
            if (moth == null) {
                // Returns without resetting the wave timer, so tick retries on its next refill
                // check.
                return;
            }
            moth.arrive(Creature.Arrival.CALL);
            moth.snapTo(spot.x, spot.y, spot.z, boss.getRandom().nextFloat() * 360f, 0);
            moth.setTarget(prey);
            level.addFreshEntity(moth);
            moths.add(moth.getUUID());
            boss.adopt(moth.getUUID());
            spawned++;
            Sprays.burst(level, new BossParticle(BossParticle.Kind.STRAND, boss.phaseColor(), 1.2f),
                    spot.x, spot.y, spot.z, 8, 0.4, 0.8, 0.4, 0.06);
            level.playSound(null, spot.x, spot.y, spot.z, ModSounds.of("act.boss.cocoon.moth"),
                    boss.getSoundSource(), 1.4f, 1.3f);
        }
        // Restarts the refill countdown after any completed release.
        wave = WAVE;
    }

    public void tick(ServerLevel level) {
        // Ends the stun and drops the multiplier back to 1 on the tick the counter reaches zero.
        if (dazed > 0 && --dazed == 0) {
            bonus = 1f;
        }
        if (attack == null) {
            return;
        }
        int tint = boss.phaseColor();
        if (boss.tickCount % 5 == 0) {
            for (Vec3 spot : tears) {
                Sprays.burst(level, new BossParticle(BossParticle.Kind.MOTE, tint, 1.0f),
                        spot.x, spot.y, spot.z, 2, 0.2, 1.0, 0.2, 0.02);
            }
            Sprays.burst(level, new BossParticle(BossParticle.Kind.STRAND, tint, 1.0f),
                    boss.getX(), boss.getY() + boss.getBbHeight() * 0.5, boss.getZ(),
                    2, boss.getBbWidth() * 0.4, boss.getBbHeight() * 0.3, boss.getBbWidth() * 0.4, 0.01);
        }
        // An id that no longer resolves to a living entity, because it was removed or unloaded,
        // counts as dead.
        moths.removeIf(id -> !(level.getEntity(id) instanceof LivingEntity living) || !living.isAlive());
        // The walls crack only once every allowed creature has been released and none are left.
        if (moths.isEmpty() && spawned >= Math.max(1, attack.count())) {
            crack(level);
            return;
        }
        // Refills when the timer runs out, or early if the swarm is wiped before the cap is
        // reached.
        if (--wave <= 0 || moths.isEmpty()) {
            // top the swarm back up to three
            int room = 3 - Math.min(3, moths.size());
            if (room > 0) {
                release(level, room);
            }
            wave = WAVE;
        }
        // Timing out opens her without a stun or multiplier.
        if (--left <= 0) {
            open(level, false);
        }
    }

    /** Swarm dead: the walls break, she is stunned open, and damage is multiplied. */
    private void crack(ServerLevel level) {
        // Read before open clears attack; damage below 1 is raised to 1, so damage 3 gives a
        // threefold multiplier.
        float bump = attack == null ? 2f : (float) Math.max(1, attack.damage());
        // forced skips the unwrap animation and sound, since the crack plays its own.
        open(level, true);
        dazed = DAZE;
        bonus = bump;
        boss.triggerAnim("boss", "crack");
        int tint = boss.phaseColor();
        Sprays.burst(level, new BossParticle(BossParticle.Kind.RING, tint, 4.0f),
                boss.getX(), boss.getY() + boss.getBbHeight() * 0.5, boss.getZ(), 1, 0, 0, 0, 0);
        Sprays.burst(level, new BossParticle(BossParticle.Kind.STRAND, tint, 1.6f),
                boss.getX(), boss.getY() + boss.getBbHeight() * 0.5, boss.getZ(),
                40, boss.getBbWidth() * 0.6, boss.getBbHeight() * 0.4, boss.getBbWidth() * 0.6, 0.12);
        boss.playSound(ModSounds.of("act.boss.cocoon.crack"), 2.5f, 0.4f);
        boss.playSound(ModSounds.layer(SoundEvents.GLASS_BREAK), 2.0f, 0.5f);
        boss.playSound(ModSounds.layer(SoundEvents.PHANTOM_HURT), 2.0f, 0.4f);
    }

    /**
     * Clears the closed state and tears but keeps the tracked creatures and stun.
     */
    private void open(ServerLevel level, boolean forced) {
        attack = null;
        tears.clear();
        if (!forced) {
            boss.triggerAnim("boss", "unwrap");
            boss.playSound(ModSounds.of("act.boss.cocoon.open"), 1.6f, 0.7f);
        }
    }

    /**
     * Damage gate. While closed she takes nothing and -1 is returned; otherwise the amount is
     * multiplied by the current bonus.
     */
    public float temper(ServerLevel level, DamageSource source, float amount) {
        // Returns -1 as a sentinel for fully blocked damage.
        if (attack != null) {
            if (source.getEntity() instanceof ServerPlayer player
                    && boss.tickCount % 4 == 0) {
                Notice.send(player, Notice.Kind.DENY,
                        Component.translatable("boss.unbound.spinner.cocoon"));
            }
            boss.playSound(ModSounds.layer(SoundEvents.WOOL_HIT), 1.2f, 0.6f);
            return -1f;
        }
        // The multiplier is 1 outside a stun, leaving damage unchanged.
        return amount * bonus;
    }

    /** No silk, no stun, no bonus. */
    public void release() {
        attack = null;
        tears.clear();
        moths.clear();
        dazed = 0;
        bonus = 1f;
    }
}
