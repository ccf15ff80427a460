// Stand-in for Sodium's net.caffeinemc.mods.sodium.api.config.structure.ExternalButtonOptionBuilder: a button option that opens another screen.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public class ExternalButtonOptionBuilder extends OptionBuilder {
    private @Nullable Consumer<Screen> screenConsumer;

    public ExternalButtonOptionBuilder(Identifier id) {
        super(id);
    }

    public ExternalButtonOptionBuilder setName(Component name) {
        name(name);
        return this;
    }

    public ExternalButtonOptionBuilder setTooltip(Component tooltip) {
        tooltip(tooltip);
        return this;
    }

    /**
     * Only kept; nothing here calls it with the current screen, as Sodium's button does.
     */
    public ExternalButtonOptionBuilder setScreenConsumer(Consumer<Screen> screenConsumer) {
        this.screenConsumer = screenConsumer;
        return this;
    }
}
