// Stand-in for Sodium's option builders: an option keeping its id, name and tooltip.
package net.caffeinemc.mods.sodium.api.config.structure;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public abstract class OptionBuilder {
    private final Identifier id;
    private @Nullable Component name;
    private @Nullable Component tooltip;

    protected OptionBuilder(Identifier id) {
        this.id = id;
    }

    protected void name(Component name) {
        this.name = name;
    }

    protected void tooltip(Component tooltip) {
        this.tooltip = tooltip;
    }
}
