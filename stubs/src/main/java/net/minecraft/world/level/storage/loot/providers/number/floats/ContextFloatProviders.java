// Stand-in for the host type net.minecraft.world.level.storage.loot.providers.number.floats.ContextFloatProviders (skeleton; members come from the callers).
package net.minecraft.world.level.storage.loot.providers.number.floats;

public class ContextFloatProviders {
}
