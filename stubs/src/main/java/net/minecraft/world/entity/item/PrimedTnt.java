// Stand-in for Minecraft's net.minecraft.world.entity.item.PrimedTnt: lit TNT (no explosion in the stand-in).
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class PrimedTnt extends Entity {
    public PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) {
        super(type, level);
    }
}
