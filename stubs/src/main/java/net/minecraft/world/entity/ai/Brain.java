// Stand-in for Minecraft's net.minecraft.world.entity.ai.Brain: a mob's memories (registered kinds with optional values).
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

public class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Optional<?>> memories = new HashMap<>();

    public boolean checkMemory(MemoryModuleType<?> type, MemoryStatus status) {
        Optional<?> value = memories.get(type);
        return switch (status) {
            case REGISTERED -> value != null;
            case VALUE_PRESENT -> value != null && value.isPresent();
            case VALUE_ABSENT -> value != null && value.isEmpty();
        };
    }

    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) {
        Optional<?> value = memories.get(type);
        // An unregistered kind gives empty here, where vanilla throws IllegalStateException;
        // nothing here registers a kind, so every lookup is unregistered.
        return value == null ? Optional.empty() : (Optional<U>) value;
    }

    public <U> void setMemory(MemoryModuleType<U> type, U value) {
        if (memories.containsKey(type)) {
            memories.put(type, Optional.ofNullable(value));
        }
    }

    public void eraseMemory(MemoryModuleType<?> type) {
        if (memories.containsKey(type)) {
            memories.put(type, Optional.empty());
        }
    }
}
