/*
 * While a dimension's environment attribute system is being built, collects every attribute
 * targeted by a scale, tint, recolor or flag effect of that dimension's events and weathers. It
 * then registers one time-based layer for each of those attributes. When a layer is evaluated,
 * weather gate scales come first, then active events, then active weathers. The gate list is fixed
 * at build time, while the active entries and their strengths are read on every evaluation.
 */
package me.welbevik.unbound.event;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import me.welbevik.unbound.weather.Weather;
import me.welbevik.unbound.weather.Weathers;

import net.minecraft.world.attribute.EnvironmentAttribute;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.level.Level;

import org.joml.Vector3fc;

/**
 * Adds environment attribute layers for the effects of world events and
 * weathers in a dimension.
 */
public final class EventLayers {
    private EventLayers() {}

    public static void add(EnvironmentAttributeSystem.Builder builder, Level level) {
        // The linked set keeps one layer per attribute, in first-seen order, even when several
        // effects target it.
        Set<EnvironmentAttribute<?>> attributes = new LinkedHashSet<>();
        List<Phenomenon> phenomena = new ArrayList<>(Events.of(level.dimension()));
        phenomena.addAll(Weathers.of(level.dimension()));

        for (Phenomenon phenomenon : phenomena) {
            for (WorldEvent.Effect effect : phenomenon.effects()) {
                switch (effect) {
                    case WorldEvent.Scale scale -> attributes.add(scale.attribute());
                    case WorldEvent.Tint tint -> attributes.add(tint.attribute());
                    case WorldEvent.Recolor recolor -> attributes.add(recolor.attribute());
                    case WorldEvent.Flag flag -> attributes.add(flag.attribute());
                    default -> {}
                }
            }
        }

        for (EnvironmentAttribute<?> attribute : attributes) {
            addLayer(builder, level, attribute, gates(level, attribute));
        }
    }

    /**
     * The gate scales that weathers in this dimension apply to the attribute.
     */
    private static List<Gate> gates(Level level, EnvironmentAttribute<?> attribute) {
        // Gates come only from weathers; event effects are not read here.
        List<Gate> gates = new ArrayList<>();
        for (Weather weather : Weathers.of(level.dimension())) {
            for (WorldEvent.Effect effect : weather.effects()) {
                if (effect instanceof WorldEvent.Scale scale
                        && scale.op() == WorldEvent.Scale.Op.GATE && scale.attribute() == attribute) {
                    gates.add(new Gate(weather.id(), scale.value()));
                }
            }
        }
        return gates;
    }

    private record Gate(String weather, float value) {}

    private static <V> void addLayer(EnvironmentAttributeSystem.Builder builder, Level level,
                                     EnvironmentAttribute<V> attribute, List<Gate> gates) {
        // The lambda ignores its time argument, and layer reads the game time from the level
        // instead.
        builder.addTimeBasedLayer(attribute, (value, time) -> apply(level, attribute, value, gates));
    }

    /**
     * Scales a float value by the strongest gate, then applies the layers of
     * active events and active weathers.
     */
    private static <V> V apply(Level level, EnvironmentAttribute<V> attribute, V value, List<Gate> gates) {
        // Non-float values skip gating. The window starts at 0 and takes the largest value times
        // strength, so with no gating weather active the value becomes 0. Example: gates 1.0 and
        // 0.5 at strengths 0.4 and 1.0 give a window of 0.5, turning 0.8 into 0.4.
        if (!gates.isEmpty() && value instanceof Float gate) {
            float window = 0f;
            for (Gate storm : gates) {
                window = Math.max(window, storm.value() * Weathers.strength(level, storm.weather()));
            }
            value = (V) Float.valueOf(gate * window);
        }
        // Weathers are layered after events, so a weather flag overrides an event flag on the same
        // attribute.
        value = layer(level, attribute, value, Events.active(level));
        return layer(level, attribute, value, Weathers.active(level));
    }

    /**
     * Applies the non-gate scale, tint, recolor and flag effects of the given
     * active entries that target this attribute.
     */
    private static <V> V layer(Level level, EnvironmentAttribute<V> attribute, V value, List<Events.Active> actives) {
        long time = level.getGameTime();
        for (Events.Active active : actives) {
            float strength = active.strength(time);
            // Entries at zero strength or below are skipped entirely.
            if (strength <= 0f) continue;

            for (WorldEvent.Effect effect : active.event().effects()) {
                if (effect instanceof WorldEvent.Scale scale && scale.attribute() == attribute
                        && scale.op() != WorldEvent.Scale.Op.GATE) {
                    // The casts assume the attribute's value type matches the effect: Float for
                    // scale, Vector3fc for tint and recolor. A mismatch throws ClassCastException.
                    value = (V) Float.valueOf(scale.apply((Float) value, strength));
                } else if (effect instanceof WorldEvent.Tint tint && tint.attribute() == attribute) {
                    value = (V) tint.apply((Vector3fc) value, strength);
                } else if (effect instanceof WorldEvent.Recolor recolor && recolor.attribute() == attribute) {
                    value = (V) recolor.apply((Vector3fc) value, strength);
                } else if (effect instanceof WorldEvent.Flag flag && flag.attribute() == attribute
                        && strength > 0.5f) {
                    value = (V) Boolean.valueOf(flag.value());
                }
            }
        }
        return value;
    }
}
