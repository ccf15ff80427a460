// Stand-in for the host type net.minecraft.world.entity.EntityTypes (skeleton; members come from the callers).
package net.minecraft.world.entity;

public class EntityTypes {
}
