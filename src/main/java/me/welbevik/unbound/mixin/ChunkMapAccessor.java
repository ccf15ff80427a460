package me.welbevik.unbound.mixin;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the chunk holders that are waiting to be unloaded. */
@Mixin(ChunkMap.class)
public interface ChunkMapAccessor {

    /**
     * Returns ChunkMap's own map, so edits through it change which holders get unloaded.
     */
    @Accessor("pendingUnloads")
    Long2ObjectLinkedOpenHashMap<ChunkHolder> unbound$pendingUnloads();
}
