/*
 * Implements the Devourer's head as a boss creature that ship weapons hit and that blocks ordinary
 * damage. Ship hits go to Devourer.hit, which can apply damage through wound. That path sets a
 * flag so the overridden hurtServer lets the damage through. On the server, the tick hands the
 * head to Devourer if unowned at tick 2 and later discards it when ownership is lost; on the
 * client it draws particles.
 */
package me.welbevik.unbound.space.devourer;

import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.creature.boss.BossCreature;
import me.welbevik.unbound.mixin.EntityAccessor;
import me.welbevik.unbound.progress.ProgressManager;
import me.welbevik.unbound.space.ShipEntity;
import me.welbevik.unbound.space.combat.ShipTarget;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The Devourer's head: the boss body players shoot. It is only hurt through
 * {@link #wound} or by invulnerability-bypassing damage, and removes itself
 * once the Devourer no longer owns it.
 */
public class DevourerHead extends BossCreature implements ShipTarget {
    /**
     * Set only for the duration of wound, so hurtServer can tell Devourer damage from other
     * sources.
     */
    private boolean wounding;

    public DevourerHead(EntityType<? extends Creature> type, Level level) {
        super(type, level);
        if (drifter() != null) drifter().drive();
        // Devourer moves the head, so its own AI stays off.
        setNoAi(true);
    }

    @Override
    public void shipHit(ServerLevel level, ShipEntity ship, ServerPlayer sp, float amount, Vec3 at) {
        Devourer.hit(level, this, ship, sp, amount, at);
    }

    /**
     * Applies damage past the head's invulnerability; if less than the full
     * amount was taken, health is lowered by the full amount (never below 0.5).
     */
    void wound(ServerLevel level, DamageSource source, float amount) {
        wounding = true;
        try {
            float before = getHealth();
            ((EntityAccessor) this).unbound$setInvulnerableTime(0);
            super.hurtServer(level, source, amount);
            float dealt = before - getHealth();
            // For example, with 40 health, a 10 wound that only removes 6 sets health to 30. A 45
            // wound leaves 0.5, so this step never kills. Nothing is forced while busy().
            if (isAlive() && !busy() && dealt < amount - 0.01F) setHealth(Math.max(0.5F, before - amount));
        } finally {
            // Resetting in finally keeps the flag from staying set if the hurt call throws.
            wounding = false;
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (!wounding && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        return super.hurtServer(level, source, amount);
    }

    @Override
    public void tick() {
        super.tick();
        if (level() instanceof ServerLevel sl) {
            // At tick 2 an unowned head asks Devourer to form around its centre. After that it is
            // checked every 20 ticks and removed once unowned.
            if (tickCount == 2 && !Devourer.owns(sl, this))
                Devourer.call(sl, position().add(0, getBbHeight() * 0.5, 0), this);
            else if (tickCount > 2 && tickCount % 20 == 0 && !Devourer.owns(sl, this))
                discard();
        } else
            DevourerFx.tick(this, true);
    }

    @Override
    public void die(DamageSource source) {
        if (level() instanceof ServerLevel sl) {
            // Devourer gets credit for any death, and the boss advancement goes only to a killing
            // ServerPlayer.
            Devourer.credit(sl);
            if (source.getEntity() instanceof ServerPlayer sp) {
                ProgressManager.grant(sp, "boss/belt_devourer");
            }
        }
        super.die(source);
    }

    @Override
    public boolean shouldBeSaved() {
        // Heads are never written to disk, so a reload cannot bring back an orphaned head.
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distanceSq) {
        return distanceSq < 384.0 * 384.0;
    }

    @Override
    protected double barReach() {
        return 260.0;
    }
}
