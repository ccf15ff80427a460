package me.welbevik.unbound.platform;

import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * What a player wears and how it is shown: the backpack and the suit pieces.
 */
public interface Looks {
    /**
     * Number of suit pieces; showSuit expects a list of exactly this many.
     */
    int SUIT = 4;

    /**
     * The backpack stack the player wears.
     */
    ItemStack pack(Player player);

    /** The suit piece as it shows on the player. */
    ItemStack suit(Player player, int slot);

    /** Shows the given backpack on the player. */
    void showPack(Player player, ItemStack stack);

    /** Shows the given suit pieces on the player — {@link #SUIT} entries. */
    void showSuit(Player player, List<ItemStack> armor);
}
