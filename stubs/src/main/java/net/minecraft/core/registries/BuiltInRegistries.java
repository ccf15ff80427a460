// Stand-in for the host type net.minecraft.core.registries.BuiltInRegistries (skeleton; members come from the callers).
package net.minecraft.core.registries;

public class BuiltInRegistries {
}
