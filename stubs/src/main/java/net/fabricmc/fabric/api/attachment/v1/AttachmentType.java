// Stand-in for Fabric API's net.fabricmc.fabric.api.attachment.v1.AttachmentType: an id'd kind of data attached to targets, with its sync settings.
package net.fabricmc.fabric.api.attachment.v1;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public final class AttachmentType<A> {
    private final Identifier identifier;
    private final @Nullable StreamCodec<? super RegistryFriendlyByteBuf, A> syncCodec;
    private final @Nullable AttachmentSyncPredicate syncPredicate;
    // The values attached to each target; targets are held weakly so detached entities can go.
    private final Map<AttachmentTarget, A> values = Collections.synchronizedMap(new WeakHashMap<>());

    AttachmentType(Identifier identifier, @Nullable StreamCodec<? super RegistryFriendlyByteBuf, A> syncCodec,
                   @Nullable AttachmentSyncPredicate syncPredicate) {
        this.identifier = identifier;
        this.syncCodec = syncCodec;
        this.syncPredicate = syncPredicate;
    }

    @Nullable A valueOf(AttachmentTarget target) {
        return values.get(target);
    }

    @Nullable A attach(AttachmentTarget target, @Nullable A value) {
        return value == null ? values.remove(target) : values.put(target, value);
    }
}
