package me.welbevik.unbound.mixin.client;

import me.welbevik.unbound.client.life.ZeroGMotion;
import me.welbevik.unbound.client.star.StarFx;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Ticks zero-g motion and the star effects at the end of each client tick.
@Mixin(Minecraft.class)
public abstract class StarMinecraftMixin {

    @Inject(method = "tick", at = @At("TAIL"))
    private void starGear$tick(CallbackInfo info) {
        // Runs after the vanilla tick has finished. Zero-g motion ticks before the star effects.
        ZeroGMotion.tick();
        StarFx.tick();
    }
}
