// Stand-in for Sodium's net.caffeinemc.mods.sodium.api.config.structure.EnumOptionBuilder: an option cycling an enum, keeping its binding and storage handler.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.caffeinemc.mods.sodium.api.config.option.OptionImpact;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public class EnumOptionBuilder<E extends Enum<E>> extends OptionBuilder {
    private final Class<E> enumClass;
    private @Nullable OptionImpact impact;
    private @Nullable E defaultValue;
    private @Nullable Function<E, Component> elementNameProvider;
    private @Nullable Consumer<E> save;
    private @Nullable Supplier<E> load;
    private @Nullable Runnable storageHandler;

    public EnumOptionBuilder(Identifier id, Class<E> enumClass) {
        super(id);
        this.enumClass = enumClass;
    }

    public EnumOptionBuilder<E> setName(Component name) {
        name(name);
        return this;
    }

    public EnumOptionBuilder<E> setTooltip(Component tooltip) {
        tooltip(tooltip);
        return this;
    }

    public EnumOptionBuilder<E> setImpact(OptionImpact impact) {
        this.impact = impact;
        return this;
    }

    public EnumOptionBuilder<E> setDefaultValue(E defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    public EnumOptionBuilder<E> setElementNameProvider(Function<E, Component> provider) {
        this.elementNameProvider = provider;
        return this;
    }

    /**
     * Only kept here; Sodium's option reads through load and writes through save.
     */
    public EnumOptionBuilder<E> setBinding(Consumer<E> save, Supplier<E> load) {
        this.save = save;
        this.load = load;
        return this;
    }

    public EnumOptionBuilder<E> setStorageHandler(Runnable storageHandler) {
        this.storageHandler = storageHandler;
        return this;
    }
}
