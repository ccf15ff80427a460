package me.welbevik.unbound.neoforge.platform;

import me.welbevik.unbound.platform.Platform;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;

// What the mod needs to know about the current setup on NeoForge.
// Development is the inverse of NeoForge's production environment.
public final class NeoForgePlatform implements Platform {

    @Override
    public String name() {
        // A fixed name, not read from the loader.
        return "NeoForge";
    }

    @Override
    public boolean isModLoaded(final String id) {
        return ModList.get().isLoaded(id);
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        // Any setup that is not production, such as a development run, counts as development.
        return !FMLEnvironment.isProduction();
    }
}
