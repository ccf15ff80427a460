// Stand-in for the host type net.minecraft.world.level.storage.loot.LootParams (skeleton; members come from the callers).
package net.minecraft.world.level.storage.loot;

public class LootParams {
}
