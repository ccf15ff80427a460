// Stand-in for Minecraft's net.minecraft.world.timeline.Timeline: a dimension's time track and the attributes it drives.
package net.minecraft.world.timeline;

import java.util.Set;
import net.minecraft.world.attribute.EnvironmentAttribute;

public record Timeline(int period, Set<EnvironmentAttribute<?>> attributes) {
}
