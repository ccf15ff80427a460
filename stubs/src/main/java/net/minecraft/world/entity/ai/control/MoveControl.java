// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.MoveControl: walks a mob toward where it wants to move.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl implements Control {
    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    private boolean hasWanted;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public void setWantedPosition(double x, double y, double z, double speed) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.speedModifier = speed;
        this.hasWanted = true;
    }

    public boolean hasWanted() {
        return hasWanted;
    }

    /// Walks for the wanted position at the given speed times the mob's movement speed. The position is spent: a goal
    /// or the navigation asks again each tick it still wants to go.
    public void tick() {
        float speed = (float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED));
        steer(90.0F, speed, false);
    }

    /// Sets the mob's speed and its push for this tick: it turns (at most `maxTurn` degrees) to face the wanted
    /// position and pushes `push` toward it, forward only or, where it `climbs`, up or down along the line as well.
    protected void steer(float maxTurn, float push, boolean climbs) {
        mob.yya = 0.0F;
        mob.zza = 0.0F;
        if (!hasWanted) return;
        hasWanted = false;
        double dx = wantedX - mob.getX();
        double dy = climbs ? wantedY - mob.getY() : 0.0;
        double dz = wantedZ - mob.getZ();
        double flat = Math.sqrt(dx * dx + dz * dz);
        double length = Math.sqrt(flat * flat + dy * dy);
        if (length < 1.0E-4) return;
        if (flat >= 1.0E-4) {
            mob.setYRot(Mth.approachDegrees(mob.getYRot(), (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F, maxTurn));
        }
        mob.setSpeed(push);
        mob.zza = (float) (push * flat / length);
        mob.yya = (float) (push * dy / length);
    }
}
