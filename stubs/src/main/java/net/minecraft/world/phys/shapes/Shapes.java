// Stand-in for the host type net.minecraft.world.phys.shapes.Shapes (skeleton; members come from the callers).
package net.minecraft.world.phys.shapes;

public class Shapes {
}
