// Stand-in for Minecraft's net.minecraft.advancements.criterion.ItemUsedOnLocationTrigger: fired when an item is used on a block; grants nothing here.
package net.minecraft.advancements.criterion;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class ItemUsedOnLocationTrigger {
    public void trigger(ServerPlayer player, BlockPos pos, ItemStack stack) {
    }
}
