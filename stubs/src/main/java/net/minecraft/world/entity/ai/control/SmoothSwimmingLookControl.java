// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.SmoothSwimmingLookControl: the swimming look control.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class SmoothSwimmingLookControl extends LookControl {
    private final int maxYRotFromCenter;

    /**
     * Stores but never applies maxYRotFromCenter, unlike Minecraft's.
     */
    public SmoothSwimmingLookControl(Mob mob, int maxYRotFromCenter) {
        super(mob);
        this.maxYRotFromCenter = maxYRotFromCenter;
    }
}
