// Stand-in for REI's me.shedaniel.rei.api.common.display.basic.BasicDisplay: a display keeping its inputs, outputs and location.
package me.shedaniel.rei.api.common.display.basic;

import java.util.List;
import java.util.Optional;

import me.shedaniel.rei.api.common.display.Display;
import me.shedaniel.rei.api.common.entry.EntryIngredient;

import net.minecraft.resources.Identifier;

public abstract class BasicDisplay implements Display {
    protected final List<EntryIngredient> inputs;
    /**
     * Stored but never returned in this stub, unlike REI's BasicDisplay, which hands these out
     * through getOutputEntries.
     */
    protected final List<EntryIngredient> outputs;
    protected final Optional<Identifier> location;

    public BasicDisplay(List<EntryIngredient> inputs, List<EntryIngredient> outputs) {
        this(inputs, outputs, Optional.empty());
    }

    public BasicDisplay(List<EntryIngredient> inputs, List<EntryIngredient> outputs, Optional<Identifier> location) {
        this.inputs = List.copyOf(inputs);
        this.outputs = List.copyOf(outputs);
        this.location = location;
    }

    @Override
    public List<EntryIngredient> getInputEntries() {
        return inputs;
    }

    @Override
    public Optional<Identifier> getDisplayLocation() {
        return location;
    }
}
