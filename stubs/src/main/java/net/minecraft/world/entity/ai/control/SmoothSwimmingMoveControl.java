// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.SmoothSwimmingMoveControl: swims a mob straight toward where it wants to move.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class SmoothSwimmingMoveControl extends MoveControl {
    private final int maxTurnX;
    private final int maxTurnY;
    private final float inWaterSpeedModifier;
    private final float outsideWaterSpeedModifier;
    private final boolean applyGravity;

    public SmoothSwimmingMoveControl(Mob mob, int maxTurnX, int maxTurnY, float inWaterSpeedModifier,
            float outsideWaterSpeedModifier, boolean applyGravity) {
        super(mob);
        this.maxTurnX = maxTurnX;
        this.maxTurnY = maxTurnY;
        this.inWaterSpeedModifier = inWaterSpeedModifier;
        this.outsideWaterSpeedModifier = outsideWaterSpeedModifier;
        this.applyGravity = applyGravity;
    }

    /// In water the mob swims along the line to the wanted position, its push a unit the swimmer's travel scales by
    /// its speed (the given one times its movement speed and the in-water modifier); out of water it crawls forward at
    /// the outside modifier.
    @Override
    public void tick() {
        double speed = speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED);
        if (mob.isInWater()) {
            steer(maxTurnY, 1.0F, true);
            mob.setSpeed((float) (speed * inWaterSpeedModifier));
        } else {
            steer(maxTurnY, (float) (speed * outsideWaterSpeedModifier), false);
        }
    }
}
