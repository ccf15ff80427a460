// Stand-in for the host type net.minecraft.world.timeline.Timeline (skeleton; members come from the callers).
package net.minecraft.world.timeline;

public class Timeline {
}
