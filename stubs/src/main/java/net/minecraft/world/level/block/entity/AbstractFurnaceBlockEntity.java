// Stand-in for the host type net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity (skeleton; members come from the callers).
package net.minecraft.world.level.block.entity;

public class AbstractFurnaceBlockEntity {
}
