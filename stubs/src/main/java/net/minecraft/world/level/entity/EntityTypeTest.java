// Stand-in for the host type net.minecraft.world.level.entity.EntityTypeTest (skeleton; members come from the callers).
package net.minecraft.world.level.entity;

public class EntityTypeTest<T, U> {
}
