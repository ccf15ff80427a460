// Stand-in for the host type net.minecraft.core.RegistryAccess (skeleton; members come from the callers).
package net.minecraft.core;

public class RegistryAccess {
}
