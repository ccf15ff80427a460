// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Property: a named state property.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;
    private Integer hashCode;

    protected Property(String name, Class<T> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return clazz;
    }

    public abstract List<T> getPossibleValues();

    public abstract String getName(T value);

    public abstract Optional<T> getValue(String value);

    public abstract int getInternalIndex(T value);

    @Override
    public boolean equals(Object other) {
        return this == other || (other instanceof Property<?> property
                && clazz.equals(property.clazz) && name.equals(property.name));
    }

    @Override
    public final int hashCode() {
        if (hashCode == null) {
            hashCode = generateHashCode();
        }
        return hashCode;
    }

    public int generateHashCode() {
        return 31 * clazz.hashCode() + name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
