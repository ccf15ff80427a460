// Stand-in for the host type net.fabricmc.fabric.api.transfer.v1.storage.StorageUtil (skeleton; members come from the callers).
package net.fabricmc.fabric.api.transfer.v1.storage;

public class StorageUtil {
}
