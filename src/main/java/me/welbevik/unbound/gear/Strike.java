package me.welbevik.unbound.gear;

import java.util.List;

import me.welbevik.unbound.mixin.EntityAccessor;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Targeting, damage and knockback helpers for gear strikes: who counts as a
 * foe of the wielder, how they are hurt, and how they are shoved.
 */
public final class Strike {

    private Strike() {}

    public static boolean foe(Player wielder, LivingEntity target) {
        if (target == wielder || !target.isAlive() || target.isSpectator()) return false;
        if (target instanceof ArmorStand) return false;
        if (target.isAlliedTo(wielder)) return false;
        if (target instanceof Player victim) return wielder.canHarmPlayer(victim);
        if (target instanceof OwnableEntity pet && pet.getOwner() == wielder) return false;
        if (target instanceof Mob mob && mob.getTarget() == wielder) return true;
        // Merchants are spared unless they are targeting the wielder.
        return !(target instanceof Merchant);
    }

    public static List<LivingEntity> foes(ServerLevel level, Player wielder, AABB box) {
        return level.getEntitiesOfClass(LivingEntity.class, box, target -> foe(wielder, target));
    }

    /** Damage attributed to the wielder as a player attack. */
    public static boolean hurt(ServerLevel level, ServerPlayer wielder, LivingEntity target, float amount) {
        if (amount <= 0f) return false;
        // Clear the damage immunity window so every hit lands.
        ((EntityAccessor) target).unbound$setInvulnerableTime(0);
        target.damageCooldownTime = 0;
        return target.hurtServer(level, level.damageSources().playerAttack(wielder), amount);
    }

    /**
     * Shoves a target horizontally away from an origin plus a lift, both
     * scaled down by its knockback resistance. A target standing on the
     * origin gets only the lift.
     */
    public static void knock(LivingEntity target, Vec3 origin, double horizontal, double lift) {
        Vec3 bearing = new Vec3(target.getX() - origin.x, 0, target.getZ() - origin.z);
        Vec3 dir = bearing.lengthSqr() < 1.0E-4 ? Vec3.ZERO : bearing.normalize();
        double resist = 1.0 - Math.min(1.0, target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        target.setDeltaMovement(target.getDeltaMovement().add(
                dir.x * horizontal * resist, lift * resist, dir.z * horizontal * resist));
        target.syncVelocity = true;
        target.needsSync = true;
    }
}
