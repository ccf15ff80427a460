// Stand-in for Minecraft's net.minecraft.world.level.block.LevelEvent: numbers of level events sent to clients.
package net.minecraft.world.level.block;

public final class LevelEvent {
    public static final int SOUND_CRAFTER_FAIL = 1050;
    public static final int LAVA_FIZZ = 1501;
}
