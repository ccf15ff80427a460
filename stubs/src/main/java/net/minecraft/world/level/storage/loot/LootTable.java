// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootTable: a loot table; no data pack loot is loaded, so it rolls nothing.
package net.minecraft.world.level.storage.loot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.world.item.ItemStack;

public class LootTable {
    public static final LootTable EMPTY = new LootTable();

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) {
        return new ObjectArrayList<>();
    }
}
