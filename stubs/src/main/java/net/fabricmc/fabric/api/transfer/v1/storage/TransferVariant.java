// Stand-in for Fabric API's net.fabricmc.fabric.api.transfer.v1.storage.TransferVariant: a resource that may be blank.
package net.fabricmc.fabric.api.transfer.v1.storage;

public interface TransferVariant {
    boolean isBlank();
}
