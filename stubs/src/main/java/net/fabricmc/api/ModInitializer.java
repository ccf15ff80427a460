// Stand-in for Fabric Loader's net.fabricmc.api.ModInitializer: the common entry point a loader calls.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
