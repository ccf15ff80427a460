// Stand-in for the host type net.minecraft.world.entity.OwnableEntity (skeleton; members come from the callers).
package net.minecraft.world.entity;

public class OwnableEntity {
}
