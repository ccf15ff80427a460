// Stand-in for Minecraft's net.minecraft.client.gui.screens.options.OptionsSubScreen: a settings screen whose options stand in one list.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public abstract class OptionsSubScreen extends Screen {
    protected final @Nullable Screen lastScreen;
    protected final Options options;
    protected @Nullable OptionsList list;

    public OptionsSubScreen(@Nullable Screen lastScreen, Options options, Component title) {
        super(title);
        this.lastScreen = lastScreen;
        this.options = options;
    }

    /** The list is built anew, filled by the screen, and shown. */
    @Override
    protected void init() {
        list = new OptionsList();
        addOptions();
        addRenderableWidget(list);
    }

    protected abstract void addOptions();
}
