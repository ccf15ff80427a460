// Stand-in for Minecraft's net.minecraft.world.level.block.GameMasterBlock: marks blocks only operators may place.
package net.minecraft.world.level.block;

public interface GameMasterBlock {
}
