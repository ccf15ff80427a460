package me.welbevik.unbound.mc.world;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;

/**
 * Level-wide lookups: registries and chunk coordinate bounds.
 */
public final class LevelOps {
    private LevelOps() {}

    /** The registry under {@code key}; throws when the level has none, as every level has the built-in ones. */
    public static <E> Registry<E> registry(RegistryAccess access, ResourceKey<? extends Registry<? extends E>> key) {
        return access.lookupOrThrow(key);
    }

    /** Whether a chunk at these chunk coordinates lies inside the world border limits. */
    public static boolean validChunk(int x, int z) {
        return ChunkPos.isValid(x, z);
    }
}
