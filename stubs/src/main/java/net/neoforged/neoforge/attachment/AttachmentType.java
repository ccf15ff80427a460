// Stand-in for NeoForge's net.neoforged.neoforge.attachment.AttachmentType: a kind of data attached to holders, with its default and sync codec.
package net.neoforged.neoforge.attachment;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.jspecify.annotations.Nullable;

public final class AttachmentType<T> {
    private final Supplier<T> defaultValue;
    private final @Nullable StreamCodec<? super RegistryFriendlyByteBuf, T> syncCodec;
    // The values attached to each holder; holders are held weakly so removed entities can go.
    private final Map<IAttachmentHolder, T> values = Collections.synchronizedMap(new WeakHashMap<>());

    private AttachmentType(Builder<T> builder) {
        this.defaultValue = builder.defaultValue;
        this.syncCodec = builder.syncCodec;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) {
        return new Builder<>(defaultValue);
    }

    /**
     * Values live in this type, keyed weakly by holder, where NeoForge keeps them on the holder
     * itself; the default supplier is never used here.
     */
    @Nullable T get(IAttachmentHolder holder) {
        return values.get(holder);
    }

    @Nullable T set(IAttachmentHolder holder, T value) {
        return values.put(holder, value);
    }

    public static final class Builder<T> {
        private final Supplier<T> defaultValue;
        private @Nullable StreamCodec<? super RegistryFriendlyByteBuf, T> syncCodec;

        private Builder(Supplier<T> defaultValue) {
            this.defaultValue = defaultValue;
        }

        public Builder<T> sync(StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
            this.syncCodec = codec;
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }
}
