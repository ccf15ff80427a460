// Stand-in for Minecraft's net.minecraft.world.entity.projectile.arrow.AbstractArrow: an arrow with damage, crit and pickup rule.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.DISALLOWED;
    /**
     * Only stored here; Minecraft's arrow applies it on hit.
     */
    private double baseDamage = 2.0;
    private boolean critArrow;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    public void setBaseDamage(double damage) {
        this.baseDamage = damage;
    }

    public void setCritArrow(boolean crit) {
        this.critArrow = crit;
    }

    public enum Pickup {
        DISALLOWED,
        ALLOWED,
        CREATIVE_ONLY
    }
}
