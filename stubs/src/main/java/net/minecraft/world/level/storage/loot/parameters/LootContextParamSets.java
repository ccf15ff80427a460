// Stand-in for the host type net.minecraft.world.level.storage.loot.parameters.LootContextParamSets (skeleton; members come from the callers).
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParamSets {
}
