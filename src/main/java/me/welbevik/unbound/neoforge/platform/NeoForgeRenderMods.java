package me.welbevik.unbound.neoforge.platform;

import me.welbevik.unbound.platform.RenderMods;

import net.neoforged.fml.ModList;

// Whether Sodium or Embeddium, and Iris or Oculus, are loaded.
// Each mod's presence is fixed for the run, so its answer is kept.
public final class NeoForgeRenderMods implements RenderMods {
    /**
     * Checked once when this object is built; either mod of a pair makes its answer true.
     */
    private final boolean sodium = ModList.get().isLoaded("sodium") || ModList.get().isLoaded("embeddium");
    private final boolean shaders = ModList.get().isLoaded("iris") || ModList.get().isLoaded("oculus");

    @Override
    public boolean sodium() {
        return sodium;
    }
    @Override
    public boolean shaders() {
        return shaders;
    }
}
