// Stand-in for Minecraft's net.minecraft.client.gui.components.CycleButton: a button that steps through a list of values.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public class CycleButton<T> extends AbstractButton {
    private final List<T> values;
    private final Function<T, Component> valueText;
    private final Function<T, @Nullable Tooltip> tooltips;
    private final OnValueChange<T> onValueChange;
    private T value;

    private CycleButton(int x, int y, int width, int height, Component message, List<T> values, T value,
            Function<T, Component> valueText, Function<T, @Nullable Tooltip> tooltips, OnValueChange<T> onValueChange) {
        super(x, y, width, height, message);
        this.values = values;
        this.value = value;
        this.valueText = valueText;
        this.tooltips = tooltips;
        this.onValueChange = onValueChange;
        setTooltip(tooltips.apply(value));
    }

    public static <T> Builder<T> builder(Function<T, Component> valueText, T initialValue) {
        return new Builder<>(valueText, initialValue);
    }

    /** Steps to the next value, wrapping round, and reports it. */
    @Override
    public void onPress() {
        // Always steps forward and never changes the message, whereas the game's CycleButton steps
        // backward while Shift is held and relabels itself from the value text.
        int index = values.indexOf(value);
        value = values.get((index + 1) % values.size());
        setTooltip(tooltips.apply(value));
        onValueChange.onValueChange(this, value);
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static final class Builder<T> {
        private final Function<T, Component> valueText;
        private final T initialValue;
        private List<T> values;
        private Function<T, @Nullable Tooltip> tooltips = value -> null;

        private Builder(Function<T, Component> valueText, T initialValue) {
            this.valueText = valueText;
            this.initialValue = initialValue;
            // Without withValues the button cycles only its initial value here, whereas the game's
            // builder refuses to create a button with no values.
            this.values = List.of(initialValue);
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            this.values = List.of(values);
            return this;
        }

        public Builder<T> withTooltip(Function<T, @Nullable Tooltip> tooltips) {
            this.tooltips = tooltips;
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component message, OnValueChange<T> onValueChange) {
            return new CycleButton<>(x, y, width, height, message, values, initialValue, valueText, tooltips, onValueChange);
        }
    }
}
