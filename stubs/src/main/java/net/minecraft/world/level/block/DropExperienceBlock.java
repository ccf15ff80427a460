// Stand-in for the host type net.minecraft.world.level.block.DropExperienceBlock (skeleton; members come from the callers).
package net.minecraft.world.level.block;

public class DropExperienceBlock {
}
