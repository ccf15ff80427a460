// Stand-in for FML's net.neoforged.fml.ModList: the ids of the mods a start says are loaded, and the containers it made.
package net.neoforged.fml;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Set<String> mods = new LinkedHashSet<>();
    private final Map<String, ModContainer> containers = new HashMap<>();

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

    // A start names the container it made for a mod.
    public void add(ModContainer container) {
        add(container.getModId());
        containers.put(container.getModId(), container);
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }
}
