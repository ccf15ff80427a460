/*
 * Each instance checks the loader once when built and returns the stored flags afterwards, so a
 * change in loaded mods is not seen later; shaders() reports Iris.
 */
package me.welbevik.unbound.fabric.platform;

import me.welbevik.unbound.platform.RenderMods;

import net.fabricmc.loader.api.FabricLoader;

/** Reads whether Sodium and Iris are loaded, once at construction. */
public final class FabricRenderMods implements RenderMods {
    private final boolean sodium = FabricLoader.getInstance().isModLoaded("sodium");
    private final boolean shaders = FabricLoader.getInstance().isModLoaded("iris");

    @Override
    public boolean sodium() {
        return this.sodium;
    }

    @Override
    public boolean shaders() {
        return this.shaders;
    }
}
