/*
 * Targets Player as a mixin; the class body is empty.
 */
package me.welbevik.unbound.mixin;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Player.class)
public abstract class PlayerAttributesMixin {
}
