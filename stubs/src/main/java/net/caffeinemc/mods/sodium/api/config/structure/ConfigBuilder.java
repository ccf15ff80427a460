// Stand-in for Sodium's net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder: makes option builders and keeps the mod options registered.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

public class ConfigBuilder {
    private final List<ModOptionsBuilder> modOptions = new ArrayList<>();

    public ModOptionsBuilder registerOwnModOptions() {
        ModOptionsBuilder options = new ModOptionsBuilder();
        modOptions.add(options);
        return options;
    }

    public OptionPageBuilder createOptionPage() {
        return new OptionPageBuilder();
    }

    public OptionGroupBuilder createOptionGroup() {
        return new OptionGroupBuilder();
    }

    public <E extends Enum<E>> EnumOptionBuilder<E> createEnumOption(Identifier id, Class<E> enumClass) {
        return new EnumOptionBuilder<>(id, enumClass);
    }

    public ExternalButtonOptionBuilder createExternalButtonOption(Identifier id) {
        return new ExternalButtonOptionBuilder(id);
    }
}
