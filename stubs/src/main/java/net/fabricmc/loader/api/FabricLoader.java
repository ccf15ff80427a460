// Stand-in for the host type net.fabricmc.loader.api.FabricLoader (skeleton; members come from the callers).
package net.fabricmc.loader.api;

public class FabricLoader {
}
