// Stand-in for NeoForge's net.neoforged.neoforge.attachment.IAttachmentHolder: something (an entity) that carries attached data.
package net.neoforged.neoforge.attachment;

import org.jspecify.annotations.Nullable;

public interface IAttachmentHolder {
    // Creates the type's default value on first read.
    default <T> T getData(AttachmentType<T> type) {
        return type.getOrCreate(this);
    }

    default <T> @Nullable T getExistingDataOrNull(AttachmentType<T> type) {
        return type.get(this);
    }

    default boolean hasData(AttachmentType<?> type) {
        return type.get(this) != null;
    }

    // The previous value is returned.
    default <T> @Nullable T setData(AttachmentType<T> type, T value) {
        return type.set(this, value);
    }
}
