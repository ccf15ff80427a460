/*
 * Mixin on ShapedRecipe with no fields, methods or injections declared.
 */
package me.welbevik.unbound.mixin;

import net.minecraft.world.item.crafting.ShapedRecipe;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ShapedRecipe.class)
public abstract class RecipeResultNbtMixin {
}
