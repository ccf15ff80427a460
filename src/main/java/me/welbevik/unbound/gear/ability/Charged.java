package me.welbevik.unbound.gear.ability;

import me.welbevik.unbound.gear.Params;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * A weapon that must be drawn before it fires.
 */
public interface Charged {

    // How long a full draw takes for these params.
    int draw(Params params);

    // Whether the player has drawn the stack far enough to fire.
    boolean ready(Player player, ItemStack stack);
}
