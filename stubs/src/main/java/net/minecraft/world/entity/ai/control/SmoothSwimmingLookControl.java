// Stand-in for the host type net.minecraft.world.entity.ai.control.SmoothSwimmingLookControl (skeleton; members come from the callers).
package net.minecraft.world.entity.ai.control;

public class SmoothSwimmingLookControl {
}
