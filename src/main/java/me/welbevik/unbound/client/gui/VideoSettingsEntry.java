/*
 * Adds the mod's section to the game's video settings list: an underlined, bold heading, then one
 * row of two 150-wide buttons. The left one starts at the current Quality level, cycles through
 * every Quality.Level value, and passes each choice to ModSettings.choose; the right one opens a
 * SettingsScreen that is handed the current screen.
 */
package me.welbevik.unbound.client.gui;

import me.welbevik.unbound.ModCommon;
import me.welbevik.unbound.client.ModSettings;
import me.welbevik.unbound.client.Quality;
import me.welbevik.unbound.platform.Services;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The mod's row on the game's video settings. */
public final class VideoSettingsEntry {
    private VideoSettingsEntry() {}

    /**
     * Prefixes the key, so "video.more" resolves to gui.unbound.settings.video.more.
     */
    private static Component text(String key, Object... args) {
        return Component.translatable("gui.unbound.settings." + key, args);
    }

    /** Adds a heading and a row of two buttons: the mod's graphics level, and one that opens
     *  the mod's settings screen. */
    public static void add(OptionsList list, Screen screen) {
        list.addHeader(Component.literal("Unbound").withStyle(
                ChatFormatting.UNDERLINE, ChatFormatting.BOLD));
        // Built once and shared by all levels, since the tooltip lambda ignores its level;
        // "Unbound" fills the translation's argument.
        Tooltip tooltip = Tooltip.create(text("video.tooltip", "Unbound"));
        list.addSmall(CycleButton.builder(SettingsScreen::levelName, Quality.level())
                        .withValues(Quality.Level.values())
                        .withTooltip(level -> tooltip)
                        .create(0, 0, 150, 20, text("video.graphics"),
                                (button, level) -> ModSettings.choose(level)),
                Button.builder(text("video.more"),
                        button -> Minecraft.getInstance().gui
                                .setScreen(new SettingsScreen(screen))).width(150).build());

        // The debug line is written only in a development environment.
        if (Services.PLATFORM.isDevelopmentEnvironment()) {
            ModCommon.LOGGER.debug("Video settings: the mod graphics row is added");
        }
    }
}
