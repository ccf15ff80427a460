// Stand-in for the host type net.minecraft.world.phys.shapes.EntityCollisionContext (skeleton; members come from the callers).
package net.minecraft.world.phys.shapes;

public class EntityCollisionContext {
}
