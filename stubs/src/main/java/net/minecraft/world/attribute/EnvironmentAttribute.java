// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttribute: a value a dimension or place gives (fog, sky, gravity...).
package net.minecraft.world.attribute;

public final class EnvironmentAttribute<V> {
    private final AttributeType<V> type;
    private final V defaultValue;
    private final AttributeRange<V> valueRange;
    private final boolean positional;
    private final boolean syncable;

    private EnvironmentAttribute(Builder<V> builder) {
        this.type = builder.type;
        this.defaultValue = builder.defaultValue;
        this.valueRange = builder.valueRange;
        this.positional = builder.positional;
        this.syncable = builder.syncable;
    }

    public static <V> Builder<V> builder(AttributeType<V> type) {
        return new Builder<>(type);
    }

    public AttributeType<V> type() {
        return type;
    }

    public V defaultValue() {
        return defaultValue;
    }

    public V sanitizeValue(V value) {
        return valueRange == null ? value : valueRange.sanitize(value);
    }

    public static final class Builder<V> {
        private final AttributeType<V> type;
        private V defaultValue;
        private AttributeRange<V> valueRange;
        private boolean positional = true;
        private boolean syncable;

        private Builder(AttributeType<V> type) {
            this.type = type;
        }

        public Builder<V> defaultValue(V value) {
            this.defaultValue = value;
            return this;
        }

        public Builder<V> valueRange(AttributeRange<V> range) {
            this.valueRange = range;
            return this;
        }

        public Builder<V> notPositional() {
            this.positional = false;
            return this;
        }

        public Builder<V> syncable() {
            this.syncable = true;
            return this;
        }

        public EnvironmentAttribute<V> build() {
            return new EnvironmentAttribute<>(this);
        }
    }
}
