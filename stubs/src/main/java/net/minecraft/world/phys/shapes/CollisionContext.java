// Stand-in for the host type net.minecraft.world.phys.shapes.CollisionContext (skeleton; members come from the callers).
package net.minecraft.world.phys.shapes;

public class CollisionContext {
}
