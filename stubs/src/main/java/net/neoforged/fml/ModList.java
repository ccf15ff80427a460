// Stand-in for FML's net.neoforged.fml.ModList: the ids of the mods a start says are loaded.
package net.neoforged.fml;

import java.util.LinkedHashSet;
import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Set<String> mods = new LinkedHashSet<>();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return mods.contains(modId);
    }

    // A start names each mod it loads.
    public void add(String modId) {
        mods.add(modId);
    }
}
