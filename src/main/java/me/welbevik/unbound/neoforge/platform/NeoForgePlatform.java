package me.welbevik.unbound.neoforge.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.addon.Addons;
import me.welbevik.unbound.api.UnboundAddon;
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

    @Override
    public List<Addons.Found> addons() {
        // Addons name their UnboundAddon in META-INF/services. FML names each mod file's module
        // after its first mod id, so the module gives the namespace.
        final List<Addons.Found> found = new ArrayList<>();
        for (final ServiceLoader.Provider<UnboundAddon> provider
                : ServiceLoader.load(UnboundAddon.class, NeoForgePlatform.class.getClassLoader()).stream().toList()) {
            final String id = provider.type().getModule().getName();
            if (id != null && ModList.get().isLoaded(id)) {
                found.add(new Addons.Found(id, provider.get()));
            } else {
                ModCommon.LOGGER.warn("Addon {} is in no loaded mod's module; skipped", provider.type().getName());
            }
        }
        return found;
    }
}
