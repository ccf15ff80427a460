/*
 * Mixin applies this interface to Hud and generates both getters, so other code can read two
 * private fields without reflection.
 */
package me.welbevik.unbound.neoforge.mixin.client;

import net.minecraft.client.gui.Hud;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

// Reads the Hud's overlay message and its remaining display time.
@Mixin(Hud.class)
public interface HudOverlayAccessor {

    @Accessor("overlayMessageString")
    @Nullable Component unbound$overlayMessage();

    @Accessor("overlayMessageTime")
    int unbound$overlayMessageTime();
}
