// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: one fluid with one set of property values.
package net.minecraft.world.level.material;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

public final class FluidState {
    private final Fluid owner;
    private final Map<Property<?>, Comparable<?>> values;
    private final StateDefinition<Fluid, FluidState> definition;

    public FluidState(Fluid owner, Map<Property<?>, Comparable<?>> values, StateDefinition<Fluid, FluidState> definition) {
        this.owner = owner;
        this.values = values;
        this.definition = definition;
    }

    public Fluid getType() {
        return owner;
    }

    public boolean isEmpty() {
        return owner.isEmpty();
    }

    public boolean isSource() {
        return owner.isSource(this);
    }

    public int getAmount() {
        return owner.getAmount(this);
    }

    public float getHeight(BlockGetter level, BlockPos pos) {
        return owner.getHeight(this, level, pos);
    }

    public float getHeightForCamera(BlockGetter level, BlockPos pos) {
        return getHeight(level, pos);
    }

    public float getOwnHeight() {
        return owner.getOwnHeight(this);
    }

    public BlockState createLegacyBlock() {
        return owner.createLegacyBlock(this);
    }

    public boolean is(Fluid fluid) {
        return owner == fluid;
    }

    public boolean is(TagKey<Fluid> tag) {
        return owner.is(tag);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        }
        return property.getValueClass().cast(value);
    }

    /**
     * In this stub, a value only has to be for a property this state has; any value is then handed
     * to stateFor, unlike Minecraft, which throws IllegalArgumentException when the value is not
     * one the property allows.
     */
    public <T extends Comparable<T>, V extends T> FluidState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return definition.stateFor(changed);
    }
}
