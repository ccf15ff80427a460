// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.FlyingMoveControl: flies a mob straight toward where it wants to move.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class FlyingMoveControl extends MoveControl {
    private final int maxTurn;
    private final boolean hoversInPlace;

    public FlyingMoveControl(Mob mob, int maxTurn, boolean hoversInPlace) {
        super(mob);
        this.maxTurn = maxTurn;
        this.hoversInPlace = hoversInPlace;
    }

    /// Flies along the line to the wanted position at the given speed times the mob's flying speed.
    @Override
    public void tick() {
        steer(maxTurn, (float) (speedModifier * mob.getAttributeValue(Attributes.FLYING_SPEED)), true);
    }
}
