// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.ICapabilityProvider: gives an object's capability for a context, or null.
package net.neoforged.neoforge.capabilities;

import org.jspecify.annotations.Nullable;

@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {
    @Nullable T getCapability(O object, C context);
}
