/*
 * Adds the mod's options to Sodium's settings: one page holding a quality-level choice and a
 * button that opens the mod's settings screen. The enum option reads its value through
 * Quality::level, writes it through ModSettings::choose, and leaves saving to ModSettings::save.
 * Labels and tooltips use translation keys under one shared prefix.
 */
package me.welbevik.unbound.neoforge.compat;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.ModSettings;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.client.gui.SettingsScreen;

import net.caffeinemc.mods.sodium.api.config.ConfigEntryPoint;
import net.caffeinemc.mods.sodium.api.config.ConfigEntryPointForge;
import net.caffeinemc.mods.sodium.api.config.option.OptionImpact;
import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Sodium options page: "Graphics" cycles the quality level, and "More..." opens the same
 * {@link SettingsScreen} as the mod's own settings route.
 */
@ConfigEntryPointForge("unbound")
public final class NeoForgeSodium implements ConfigEntryPoint {

    /**
     * Builds a translatable text under the shared prefix, for example text("video.more") becomes
     * "gui.unbound.settings.video.more"; args fill the key's placeholders, as "Unbound" does for
     * the tooltip.
     */
    private static Component text(String key, Object... args) {
        return Component.translatable("gui.unbound.settings." + key, args);
    }

    @Override
    public void registerConfigLate(ConfigBuilder builder) {
        // setBinding takes the setter first and the getter second, and setElementNameProvider
        // shows each Quality.Level by SettingsScreen's name for it. The button's consumer receives
        // the current Sodium screen and passes it to the new SettingsScreen.
        builder.registerOwnModOptions().addPage(builder.createOptionPage().setName(text("graphics"))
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
                                .setScreenConsumer(screen ->
                                        Minecraft.getInstance().gui.setScreen(new SettingsScreen(screen))))));
    }
}
