package me.welbevik.unbound.mixin;

import com.mojang.datafixers.DSL;
import com.mojang.datafixers.types.Type;

import net.minecraft.util.Util;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Skips the data-fixer choice-type lookup for the mod's own ids, so the fixer has nothing
 * to report about them. Every other lookup runs as in vanilla.
 */
@Mixin(Util.class)
public abstract class DataFixerQuietMixin {

    /**
     * Cancels the lookup by returning null for the mod's ids.
     */
    @Inject(method = "fetchChoiceType", at = @At("HEAD"), cancellable = true)
    private static void unbound$quietModTypes(DSL.TypeReference type, String choice,
                                              CallbackInfoReturnable<Type<?>> cir) {
        // A null choice falls through to vanilla, and the colon in the prefix keeps a namespace
        // such as "unboundx" from matching.
        if (choice != null && choice.startsWith("unbound:")) cir.setReturnValue(null);
    }
}
