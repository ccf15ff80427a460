// Stand-in for the host type net.minecraft.world.level.storage.loot.providers.number.ints.ContextIntProviders (skeleton; members come from the callers).
package net.minecraft.world.level.storage.loot.providers.number.ints;

public class ContextIntProviders {
}
