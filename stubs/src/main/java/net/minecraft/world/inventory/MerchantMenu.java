// Stand-in for Minecraft's net.minecraft.world.inventory.MerchantMenu: the trading menu.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class MerchantMenu extends AbstractContainerMenu {
    public MerchantMenu(int containerId) {
        super(null, containerId);
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
