// Stand-in for the host type net.minecraft.world.level.storage.loot.providers.number.ints.ResolvableInt (skeleton; members come from the callers).
package net.minecraft.world.level.storage.loot.providers.number.ints;

public class ResolvableInt {
}
