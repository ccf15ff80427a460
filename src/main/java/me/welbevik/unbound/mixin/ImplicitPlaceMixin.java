/*
 * Mixin on BlockItem; its empty body injects nothing into that class.
 */
package me.welbevik.unbound.mixin;

import net.minecraft.world.item.BlockItem;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(BlockItem.class)
public abstract class ImplicitPlaceMixin {
}
