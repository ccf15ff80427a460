/*
 * A block-state property whose values are arbitrary strings from a fixed list. The constructor
 * copies the list and maps each string to its position, and getValue and getInternalIndex use that
 * map for lookups. Equality and hashing include the value list, so two properties with the same
 * name but different values differ.
 */
package me.welbevik.unbound.block.decor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.level.block.state.properties.Property;

/**
 * A string-valued block state property over a fixed, ordered list of values.
 */
public final class PlantProperty extends Property<String> {
    private final List<String> values;
    private final Map<String, Integer> index = new HashMap<>();

    private PlantProperty(String name, List<String> values) {
        super(name, String.class);
        // List.copyOf rejects null elements, and the list order fixes each value's internal index.
        this.values = List.copyOf(values);
        for (int i = 0; i < this.values.size(); i++) {
            // When a string appears twice, the later put wins, so the map holds its last position.
            index.put(this.values.get(i), i);
        }
    }

    public static PlantProperty create(String name, List<String> values) {
        return new PlantProperty(name, values);
    }

    @Override
    public List<String> getPossibleValues() {
        return values;
    }

    @Override
    public String getName(String value) {
        // Each value serialises as the string itself.
        return value;
    }

    @Override
    public Optional<String> getValue(String value) {
        Integer i = index.get(value);
        // Returns the stored instance for a known value and empty for any unknown string.
        return i == null ? Optional.empty() : Optional.of(values.get(i));
    }

    @Override
    public int getInternalIndex(String value) {
        // Unknown values give -1.
        return index.getOrDefault(value, -1);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || (other instanceof PlantProperty property
                && super.equals(other) && values.equals(property.values));
    }

    @Override
    public int generateHashCode() {
        return 31 * super.generateHashCode() + values.hashCode();
    }
}
