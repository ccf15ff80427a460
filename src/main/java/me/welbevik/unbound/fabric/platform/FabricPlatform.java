package me.welbevik.unbound.fabric.platform;

import java.util.List;

import me.welbevik.unbound.addon.Addons;
import me.welbevik.unbound.api.UnboundAddon;
import me.welbevik.unbound.platform.Platform;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Queries Fabric Loader on every call; nothing is cached here.
 */
public final class FabricPlatform implements Platform {

    @Override
    public String name() {
        return "Fabric";
    }

    @Override
    public boolean isModLoaded(final String id) {
        return FabricLoader.getInstance().isModLoaded(id);
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return FabricLoader.getInstance().isDevelopmentEnvironment();
    }

    @Override
    public List<Addons.Found> addons() {
        // Addons name their UnboundAddon under the "unbound" entry point key in fabric.mod.json;
        // the mod that provides the entry point gives the namespace.
        return FabricLoader.getInstance().getEntrypointContainers("unbound", UnboundAddon.class).stream()
                .map(entry -> new Addons.Found(entry.getProvider().getMetadata().getId(), entry.getEntrypoint()))
                .toList();
    }
}
