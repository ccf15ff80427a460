// Stand-in for the host type net.fabricmc.api.ModInitializer (skeleton; members come from the callers).
package net.fabricmc.api;

public interface ModInitializer {
}
