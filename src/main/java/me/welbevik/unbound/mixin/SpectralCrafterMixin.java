/*
 * After the vanilla crafter block looks up a recipe for its grid, the result is cleared when the
 * recipe's id is gated by Spectra, Research or FarBlueprints. A crafter then yields nothing for
 * such a recipe.
 */
package me.welbevik.unbound.mixin;

import java.util.Optional;

import me.welbevik.unbound.space.far.FarBlueprints;
import me.welbevik.unbound.space.research.Research;
import me.welbevik.unbound.spectral.Spectra;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.CrafterBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A crafter gives no result for a recipe gated by spectra, research or far blueprints. */
@Mixin(CrafterBlock.class)
public abstract class SpectralCrafterMixin {

    @Inject(
            method = "getPotentialResults",
            at = @At("RETURN"),
            cancellable = true)
    private static void unbound$noAnalysedRecipes(
            ServerLevel level, CraftingInput grid, CallbackInfoReturnable<Optional<RecipeHolder<CraftingRecipe>>> cir) {
        // The method is static because the target is static, and the injection reads the value
        // vanilla is about to return.
        Optional<RecipeHolder<CraftingRecipe>> result = cir.getReturnValue();
        // An empty result passes through unchanged. The three gates are joined by "or", so any one
        // of them clears the result. Spectra signals a gate by returning non-null, and evaluation
        // stops at the first check that holds.
        if (result.isPresent()
                && (Spectra.gate(result.get().id().identifier()) != null
                        || Research.gated(result.get().id().identifier())
                        || FarBlueprints.gated(result.get().id().identifier()))) {
            // An empty Optional makes the crafter behave as if no recipe matched.
            cir.setReturnValue(Optional.empty());
        }
    }
}
