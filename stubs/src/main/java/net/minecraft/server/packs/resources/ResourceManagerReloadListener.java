// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManagerReloadListener: a listener that reloads all at once from the new resources.
package net.minecraft.server.packs.resources;

public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager resourceManager);
}
