/*
 * Adds an Unbound page to Sodium's video settings holding one option group: a graphics level
 * picker and a button that opens the full SettingsScreen. Every label and tooltip is built by
 * text(), which prefixes one shared translation key.
 */
package me.welbevik.unbound.fabric.compat;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.ModSettings;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.gui.SettingsScreen;

import net.caffeinemc.mods.sodium.api.config.ConfigEntryPoint;
import net.caffeinemc.mods.sodium.api.config.option.OptionImpact;
import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Adds Unbound's graphics level and a button to its full settings screen to
 * Sodium's video settings.
 */
public final class SodiumCompat implements ConfigEntryPoint {
    @Override
    public void registerConfigLate(ConfigBuilder builder) {
        // The level option reads its current value through Quality::level, writes choices through
        // ModSettings::choose and persists them with ModSettings::save as the storage handler. The
        // button opens SettingsScreen with Sodium's own screen as its parent.
        builder.registerOwnModOptions().addPage(builder.createOptionPage()
            .setName(text("graphics"))
            .addOptionGroup(builder.createOptionGroup()
                .addOption(builder.createEnumOption(ModCommon.id("graphics"), Quality.Level.class)
                    .setName(text("video.graphics"))
                    .setTooltip(text("video.tooltip", "Unbound"))
                    .setImpact(OptionImpact.VARIES)
                    .setDefaultValue(Quality.DEFAULT)
                    .setElementNameProvider(SettingsScreen::levelName)
                    .setBinding(ModSettings::choose, Quality::level)
                    .setStorageHandler(ModSettings::save))
                .addOption(builder.createExternalButtonOption(ModCommon.id("settings"))
                    .setName(text("video.more"))
                    .setTooltip(text("graphics.text"))
                    .setScreenConsumer(parent -> Minecraft.getInstance().gui.setScreen(new SettingsScreen(parent)))
                )
            )
        );
    }

    private static Component text(String key, Object... args) {
        // text("video.more") resolves gui.unbound.settings.video.more; args fill the translation's
        // placeholders, as "Unbound" does for the tooltip.
        return Component.translatable("gui.unbound.settings." + key, args);
    }
}
