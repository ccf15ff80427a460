// Stand-in for NeoForge's net.neoforged.neoforge.attachment.IAttachmentHolder: something (an entity) that carries attached data.
package net.neoforged.neoforge.attachment;

import org.jspecify.annotations.Nullable;

public interface IAttachmentHolder {
    default <T> @Nullable T getExistingDataOrNull(AttachmentType<T> type) {
        return type.get(this);
    }

    // The previous value is returned.
    default <T> @Nullable T setData(AttachmentType<T> type, T value) {
        return type.set(this, value);
    }
}
