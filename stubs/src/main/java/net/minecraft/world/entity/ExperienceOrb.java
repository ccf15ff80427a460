// Stand-in for Minecraft's net.minecraft.world.entity.ExperienceOrb: an orb holding experience points.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class ExperienceOrb extends Entity {
    private int value;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityTypes.EXPERIENCE_ORB, level);
        // Unlike Minecraft, no random yaw or starting motion.
        setPos(x, y, z);
        this.value = value;
    }
}
