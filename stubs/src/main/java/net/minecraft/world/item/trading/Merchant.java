// Stand-in for Minecraft's net.minecraft.world.item.trading.Merchant: something a player trades with.
package net.minecraft.world.item.trading;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import org.jspecify.annotations.Nullable;

public interface Merchant {
    void setTradingPlayer(@Nullable Player player);

    @Nullable Player getTradingPlayer();

    MerchantOffers getOffers();

    void overrideOffers(MerchantOffers offers);

    void notifyTrade(MerchantOffer offer);

    void notifyTradeUpdated(ItemStack stack);

    int getVillagerXp();

    void overrideXp(int xp);

    boolean showProgressBar();

    SoundEvent getNotifyTradeSound();

    default boolean canRestock() {
        return false;
    }

    boolean isClientSide();

    boolean stillValid(Player player);

    /// Starts trading with the player and opens the trading menu titled `name`.
    default void openTradingScreen(Player player, Component name, int level) {
        setTradingPlayer(player);
        // The level goes unused and no offers are sent after the menu opens here; Minecraft sends
        // them when any exist.
        player.openMenu(new SimpleMenuProvider((id, inventory, p) -> new MerchantMenu(id, inventory, this), name));
    }
}
