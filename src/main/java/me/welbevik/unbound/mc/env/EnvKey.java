package me.welbevik.unbound.mc.env;

import net.minecraft.resources.Identifier;
import net.minecraft.world.attribute.AttributeType;
import net.minecraft.world.attribute.AttributeTypes;
import net.minecraft.world.attribute.EnvironmentAttribute;

/**
 * An environment value named by id, as the API gives it: the id and the kind of value it must hold.
 * {@link #attribute()} finds the attribute itself.
 *
 * @param <V> the value type the kind stands for
 */
public record EnvKey<V>(Identifier id, Kind kind) {

    /** The kinds of value an attribute may be asked for by id. */
    public enum Kind {
        NUMBER(AttributeTypes.FLOAT),
        RGB(AttributeTypes.RGB_COLOR),
        FLAG(AttributeTypes.BOOLEAN);

        private final AttributeType<?> type;

        Kind(AttributeType<?> type) {
            this.type = type;
        }

        boolean holds(EnvironmentAttribute<?> attribute) {
            return attribute.type() == type;
        }
    }

    /**
     * The attribute under this id: one the environment declares, else a registered one.
     *
     * @throws IllegalArgumentException when there is none, or it holds another kind of value
     */
    @SuppressWarnings("unchecked")
    public EnvironmentAttribute<V> attribute() {
        EnvironmentAttribute<?> attribute = Env.attribute(id);
        if (attribute == null) {
            throw new IllegalArgumentException("Unknown environment attribute " + id);
        }
        // The kind is what the caller's value type rests on, so a mismatch would only surface
        // later as a ClassCastException deep in the layers.
        if (!kind.holds(attribute)) {
            throw new IllegalArgumentException("Environment attribute " + id + " does not hold a " + kind.name().toLowerCase() + " value");
        }
        return (EnvironmentAttribute<V>) attribute;
    }
}
