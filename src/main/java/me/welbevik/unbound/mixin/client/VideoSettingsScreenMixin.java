/*
 * Once the game's video settings screen has filled its option list, the mod's own row is appended
 * to that same list through VideoSettingsEntry.
 */
package me.welbevik.unbound.mixin.client;

import me.welbevik.unbound.client.gui.VideoSettingsEntry;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.client.gui.screens.options.VideoSettingsScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The mod's row under the game's own video settings. */
@Mixin(VideoSettingsScreen.class)
public abstract class VideoSettingsScreenMixin extends OptionsSubScreen {

    /** Only so the class compiles against the superclass; never run. */
    private VideoSettingsScreenMixin(Screen lastScreen, Options options, Component title) {
        super(lastScreen, options, title);
    }

    /**
     * Injecting at TAIL puts the row after every row the game adds.
     */
    @Inject(method = "addOptions", at = @At("TAIL"))
    private void unbound$addRow(CallbackInfo ci) {
        // The list is the one inherited from OptionsSubScreen, which addOptions has just filled.
        VideoSettingsEntry.add(list, this);
    }
}
