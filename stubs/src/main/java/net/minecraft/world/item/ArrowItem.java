// Stand-in for Minecraft's net.minecraft.world.item.ArrowItem: an item that makes an arrow entity.
package net.minecraft.world.item;

import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

public class ArrowItem extends Item {
    public ArrowItem(Properties properties) {
        super(properties);
    }

    /// An arrow owned by the shooter at its eyes, not yet added to the level.
    public AbstractArrow createArrow(Level level, ItemStack ammo, LivingEntity shooter, @Nullable ItemStack weapon) {
        Arrow arrow = new Arrow(EntityTypes.ARROW, level);
        arrow.setOwner(shooter);
        arrow.snapTo(shooter.getX(), shooter.getEyeY() - 0.1, shooter.getZ(), shooter.getYRot(), shooter.getXRot());
        return arrow;
    }
}
