// Stand-in for Minecraft's net.minecraft.network.syncher.SyncedDataHolder: the owner of synced data, told when a value changes.
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> accessor);
}
