package me.welbevik.unbound.fabric.platform;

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
}
