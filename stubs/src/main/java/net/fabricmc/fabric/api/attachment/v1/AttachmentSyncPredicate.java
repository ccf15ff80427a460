// Stand-in for Fabric API's net.fabricmc.fabric.api.attachment.v1.AttachmentSyncPredicate: which players an attachment is synced to.
package net.fabricmc.fabric.api.attachment.v1;

import net.minecraft.server.level.ServerPlayer;

@FunctionalInterface
public interface AttachmentSyncPredicate {
    boolean test(AttachmentTarget target, ServerPlayer player);

    static AttachmentSyncPredicate all() {
        return (target, player) -> true;
    }
}
