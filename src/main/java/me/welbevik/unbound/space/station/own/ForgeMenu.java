package me.welbevik.unbound.space.station.own;

import me.welbevik.unbound.menu.PanelHost;
import me.welbevik.unbound.menu.PanelMenu;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;

/**
 * The zero-g forge's panel menu. Button ids from 100 up are handed to the panel host on the server; lower ids keep the
 * default handling.
 */
public class ForgeMenu extends PanelMenu {

	/**
	 * Without an explicit host, ZeroGForge.PANEL serves as the panel host.
	 */
	public ForgeMenu(final MenuType<?> type, final int id, final Inventory inventory) {
		super(type, id, inventory, ZeroGForge.PANEL);
	}

	public ForgeMenu(final MenuType<?> type, final int id, final Inventory inventory, final PanelHost host) {
		super(type, id, inventory, host);
	}

	@Override
	public boolean clickMenuButton(final Player player, final int id) {
		// Only a server player with a host reaches the panel. On the client, or with no host, ids
		// from 100 fall through to the default handling like lower ids.
		if (id >= 100 && host() != null && player instanceof ServerPlayer serverPlayer) {
			host().pressed(serverPlayer, id);
			// Returning true marks the click as handled, so the default handling is skipped.
			return true;
		}
		return super.clickMenuButton(player, id);
	}

}
