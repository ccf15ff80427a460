// Stand-in for Fabric Loader's net.fabricmc.loader.api.FabricLoader: keeps the loaded mods and the entry points a start hands it.
package net.fabricmc.loader.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final Map<String, List<EntrypointContainer<Object>>> entrypoints = new LinkedHashMap<>();
    private boolean development;

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    /**
     * Always false in this stub, since nothing here sets the flag; Fabric Loader answers true when
     * the game runs in a development environment.
     */
    public boolean isDevelopmentEnvironment() {
        return development;
    }

    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        return getEntrypointContainers(key, type).stream().map(EntrypointContainer::getEntrypoint).toList();
    }

    public <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type) {
        List<EntrypointContainer<T>> out = new ArrayList<>();
        for (EntrypointContainer<Object> container : entrypoints.getOrDefault(key, List.of())) {
            if (type.isInstance(container.getEntrypoint())) {
                out.add(new EntrypointContainer<>(type.cast(container.getEntrypoint()), container.getProvider()));
            }
        }
        return out;
    }

    // What a start tells the stand-in loader: the mods present, the entry points it created, the environment.
    public void addMod(String id) {
        mods.computeIfAbsent(id, key -> new ModContainer(new ModMetadata(key)));
    }

    public void addEntrypoint(String modId, String key, Object entrypoint) {
        addMod(modId);
        entrypoints.computeIfAbsent(key, k -> new ArrayList<>()).add(new EntrypointContainer<>(entrypoint, mods.get(modId)));
    }
}
