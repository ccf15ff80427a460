// Stand-in for Minecraft's net.minecraft.world.entity.ai.memory.MemoryStatus: how a brain memory is checked.
package net.minecraft.world.entity.ai.memory;

public enum MemoryStatus {
    VALUE_PRESENT,
    VALUE_ABSENT,
    REGISTERED
}
