// Stand-in for Minecraft's net.minecraft.core.component.DataComponentType: a kind of item data with its codecs.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import org.jspecify.annotations.Nullable;

/**
 * The stored codecs and flag cannot be read back here, unlike the game's type, which exposes its
 * codec and stream codec.
 */
public class DataComponentType<T> {
    private final @Nullable Codec<T> codec;
    private final @Nullable StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;
    private final boolean ignoreSwapAnimation;

    DataComponentType(@Nullable Codec<T> codec, @Nullable StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec,
                      boolean ignoreSwapAnimation) {
        this.codec = codec;
        this.streamCodec = streamCodec;
        this.ignoreSwapAnimation = ignoreSwapAnimation;
    }

    public static <T> Builder<T> builder() {
        return new Builder<>();
    }

    public static class Builder<T> {
        private @Nullable Codec<T> codec;
        private @Nullable StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;
        private boolean ignoreSwapAnimation;

        public Builder<T> persistent(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public Builder<T> networkSynchronized(StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            this.streamCodec = streamCodec;
            return this;
        }

        public Builder<T> ignoreSwapAnimation() {
            this.ignoreSwapAnimation = true;
            return this;
        }

        /**
         * Builds even when neither codec was set, where the game's builder requires a codec
         * whenever no stream codec is given and throws otherwise.
         */
        public DataComponentType<T> build() {
            return new DataComponentType<>(codec, streamCodec, ignoreSwapAnimation);
        }
    }
}
