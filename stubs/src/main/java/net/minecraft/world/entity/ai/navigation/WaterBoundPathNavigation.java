// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation: a navigation kind; no path finding in the stand-in.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class WaterBoundPathNavigation extends PathNavigation {
    public WaterBoundPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }
}
