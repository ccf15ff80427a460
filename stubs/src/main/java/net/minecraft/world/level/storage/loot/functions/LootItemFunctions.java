// Stand-in for the host type net.minecraft.world.level.storage.loot.functions.LootItemFunctions (skeleton; members come from the callers).
package net.minecraft.world.level.storage.loot.functions;

public class LootItemFunctions {
}
