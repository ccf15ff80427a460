// Stand-in for Minecraft's net.minecraft.world.item.ItemUtils: helpers for items used up into other items.
package net.minecraft.world.item;

import net.minecraft.world.entity.player.Player;

public final class ItemUtils {
    /// Uses one of `empty` and gives `filled`: in hand when that was the last one, else into the inventory.
    public static ItemStack createFilledResult(ItemStack empty, Player player, ItemStack filled) {
        if (player.hasInfiniteMaterials()) {
            if (!player.getInventory().contains(filled)) {
                player.getInventory().add(filled);
            }
            return empty;
        }
        empty.consume(1, player);
        if (empty.isEmpty()) {
            return filled;
        }
        if (!player.getInventory().add(filled)) {
            player.drop(filled, false);
        }
        return empty;
    }
}
