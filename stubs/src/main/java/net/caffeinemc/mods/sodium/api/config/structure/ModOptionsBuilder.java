// Stand-in for Sodium's net.caffeinemc.mods.sodium.api.config.structure.ModOptionsBuilder: a mod's options, keeping its pages.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.ArrayList;
import java.util.List;

public class ModOptionsBuilder {
    private final List<OptionPageBuilder> pages = new ArrayList<>();

    public ModOptionsBuilder addPage(OptionPageBuilder page) {
        pages.add(page);
        return this;
    }
}
