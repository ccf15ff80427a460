// Stand-in for Minecraft's net.minecraft.client.gui.screens.options.VideoSettingsScreen: the game's video settings; the stand-in lists none of the game's own.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public class VideoSettingsScreen extends OptionsSubScreen {
    public VideoSettingsScreen(@Nullable Screen lastScreen, Minecraft minecraft, Options options) {
        super(lastScreen, options, Component.translatable("options.videoTitle"));
    }

    @Override
    protected void addOptions() {
    }
}
