// Stand-in for Sodium's net.caffeinemc.mods.sodium.api.config.structure.OptionGroupBuilder: a group keeping its options.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.ArrayList;
import java.util.List;

public class OptionGroupBuilder {
    private final List<OptionBuilder> options = new ArrayList<>();

    public OptionGroupBuilder addOption(OptionBuilder option) {
        options.add(option);
        return this;
    }
}
