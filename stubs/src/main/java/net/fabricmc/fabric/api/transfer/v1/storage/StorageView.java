// Stand-in for Fabric API's net.fabricmc.fabric.api.transfer.v1.storage.StorageView: what one part of a storage holds.
package net.fabricmc.fabric.api.transfer.v1.storage;

public interface StorageView<T> {
    boolean isResourceBlank();

    T getResource();

    long getAmount();

    long getCapacity();
}
