package me.welbevik.unbound.mc.trade;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.Merchant;

/** Merchant that can tell whether a player may keep trading with it. */
public interface ModMerchant extends Merchant {
	/**
	 * False when this player may no longer keep trading with this merchant.
	 */
	boolean stillValid(Player player);
}
