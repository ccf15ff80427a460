package me.welbevik.unbound.neoforge.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import me.welbevik.unbound.neoforge.fluid.NeoForgeFluids;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

// isInLava() also reports true while the entity is in molten metal.
// `vanilla` otherwise.
@Mixin(Entity.class)
public abstract class MoltenLavaMixin {

    /**
     * Shadows Entity's own field, so the check below reads the entity's live value.
     */
    @Shadow
    protected boolean firstTick;

    // Molten metal is not counted on the first tick.
    @ModifyReturnValue(method = "isInLava", at = @At("RETURN"))
    private boolean unbound$moltenIsLava(boolean vanilla) {
        // && binds tighter than ||, so a true vanilla result always stands; the molten check runs
        // only when vanilla is false and the first tick is over.
        return vanilla || !this.firstTick
                && NeoForgeFluids.inMolten(((Entity) (Object) this).getFluidInteraction());
    }
}
