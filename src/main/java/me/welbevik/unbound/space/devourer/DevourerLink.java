/*
 * Implements a Devourer body link that carries no AI of its own and is hurt only by
 * invulnerability-bypassing damage. Ship hits on it are sent to Devourer.hit like the head's. On
 * the server it checks ownership once a second and removes itself when unowned; on the client it
 * draws link particles through DevourerFx.
 */
package me.welbevik.unbound.space.devourer;

import me.welbevik.unbound.creature.Creature;
import me.welbevik.unbound.creature.HostileCreature;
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
 * A body link of the Devourer. Ship hits are passed on to the Devourer; the
 * link removes itself once the Devourer no longer owns it.
 */
public final class DevourerLink extends HostileCreature implements ShipTarget {
    public DevourerLink(EntityType<? extends Creature> type, Level level) {
        super(type, level);
        if (drifter() != null) drifter().drive();
        setNoAi(true);
    }

    @Override
    public void shipHit(ServerLevel level, ShipEntity ship, ServerPlayer sp, float amount, Vec3 local) {
        // The local hit point is passed to Devourer as the at argument.
        Devourer.hit(level, this, ship, sp, amount, local);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        /* only invulnerability-bypassing damage hurts a link */
        return source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && super.hurtServer(level, source, amount);
    }

    @Override
    public void tick() {
        super.tick();
        if (level() instanceof ServerLevel sl) {
            // Checking at tick 5 of every 20 staggers links from the head, which checks at
            // multiples of 20.
            if (isAlive() && tickCount % 20 == 5 && !Devourer.owns(sl, this)) discard();
        } else {
            DevourerFx.tick(this, false);
        }
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    protected boolean shouldDropLoot(ServerLevel level) {
        // Links never drop loot.
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double sq) {
        // Links render out to 384 blocks, matching the head.
        return sq < 384.0 * 384.0;
    }
}
