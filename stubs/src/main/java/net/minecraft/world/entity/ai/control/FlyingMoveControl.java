// Stand-in for the host type net.minecraft.world.entity.ai.control.FlyingMoveControl (skeleton; members come from the callers).
package net.minecraft.world.entity.ai.control;

public class FlyingMoveControl {
}
