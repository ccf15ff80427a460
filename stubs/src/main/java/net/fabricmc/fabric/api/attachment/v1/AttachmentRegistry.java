// Stand-in for Fabric API's net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry: creates attachment types and keeps them by id.
package net.fabricmc.fabric.api.attachment.v1;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public final class AttachmentRegistry {
    private static final Map<Identifier, AttachmentType<?>> TYPES = new LinkedHashMap<>();

    public static <A> AttachmentType<A> create(Identifier id, Consumer<Builder<A>> setup) {
        Builder<A> builder = new Builder<>();
        setup.accept(builder);
        // Only the sync settings come from the builder here; Fabric's builder also offers
        // persistence and an initializer.
        AttachmentType<A> type = new AttachmentType<>(id, builder.syncCodec, builder.syncPredicate);
        if (TYPES.putIfAbsent(id, type) != null) {
            throw new IllegalArgumentException("Attachment type " + id + " is already registered");
        }
        return type;
    }

    public static final class Builder<A> {
        private @Nullable StreamCodec<? super RegistryFriendlyByteBuf, A> syncCodec;
        private @Nullable AttachmentSyncPredicate syncPredicate;

        private Builder() {
        }

        public Builder<A> syncWith(StreamCodec<? super RegistryFriendlyByteBuf, A> codec, AttachmentSyncPredicate predicate) {
            this.syncCodec = codec;
            this.syncPredicate = predicate;
            return this;
        }
    }
}
