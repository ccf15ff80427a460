// Stand-in for Fabric Loader's net.fabricmc.loader.api.FabricLoader: keeps the loaded mod ids and entry points a start hands it.
package net.fabricmc.loader.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Set<String> mods = new LinkedHashSet<>();
    private final Map<String, List<Object>> entrypoints = new LinkedHashMap<>();
    private boolean development;

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public boolean isModLoaded(String id) {
        return mods.contains(id);
    }

    public boolean isDevelopmentEnvironment() {
        return development;
    }

    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Object entrypoint : entrypoints.getOrDefault(key, List.of())) {
            if (type.isInstance(entrypoint)) {
                out.add(type.cast(entrypoint));
            }
        }
        return out;
    }

    // What a start tells the stand-in loader: the mods present, the entry points it created, the environment.
    public void addMod(String id) {
        mods.add(id);
    }

    public void addEntrypoint(String key, Object entrypoint) {
        entrypoints.computeIfAbsent(key, k -> new ArrayList<>()).add(entrypoint);
    }

    public void setDevelopmentEnvironment(boolean development) {
        this.development = development;
    }
}
