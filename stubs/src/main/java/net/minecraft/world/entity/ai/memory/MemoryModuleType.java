// Stand-in for the host type net.minecraft.world.entity.ai.memory.MemoryModuleType (skeleton; members come from the callers).
package net.minecraft.world.entity.ai.memory;

public class MemoryModuleType {
}
