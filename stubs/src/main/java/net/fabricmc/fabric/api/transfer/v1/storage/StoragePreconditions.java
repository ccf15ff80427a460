// Stand-in for the host type net.fabricmc.fabric.api.transfer.v1.storage.StoragePreconditions (skeleton; members come from the callers).
package net.fabricmc.fabric.api.transfer.v1.storage;

public class StoragePreconditions {
}
