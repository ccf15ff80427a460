// Stand-in for the host type net.neoforged.neoforge.registries.NeoForgeRegistries (skeleton; members come from the callers).
package net.neoforged.neoforge.registries;

public class NeoForgeRegistries {
}
