// Stand-in for Fabric API's net.fabricmc.fabric.api.attachment.v1.AttachmentTarget: something (an entity) that carries attached data.
package net.fabricmc.fabric.api.attachment.v1;

import org.jspecify.annotations.Nullable;

public interface AttachmentTarget {
    default <A> @Nullable A getAttached(AttachmentType<A> type) {
        return type.valueOf(this);
    }

    default <A> A getAttachedOrElse(AttachmentType<A> type, A defaultValue) {
        A value = type.valueOf(this);
        return value == null ? defaultValue : value;
    }

    // A null value removes the attachment; the previous value is returned.
    default <A> @Nullable A setAttached(AttachmentType<A> type, @Nullable A value) {
        return type.attach(this, value);
    }
}
