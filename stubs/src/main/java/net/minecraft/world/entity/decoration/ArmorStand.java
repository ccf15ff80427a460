// Stand-in for Minecraft's net.minecraft.world.entity.decoration.ArmorStand: a stand that wears equipment.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private boolean showArms;
    private boolean noBasePlate;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    public void setShowArms(boolean showArms) {
        this.showArms = showArms;
    }

    public boolean showArms() {
        return showArms;
    }

    public void setNoBasePlate(boolean noBasePlate) {
        this.noBasePlate = noBasePlate;
    }
}
