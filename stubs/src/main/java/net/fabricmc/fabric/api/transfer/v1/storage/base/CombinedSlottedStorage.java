// Stand-in for the host type net.fabricmc.fabric.api.transfer.v1.storage.base.CombinedSlottedStorage (skeleton; members come from the callers).
package net.fabricmc.fabric.api.transfer.v1.storage.base;

public class CombinedSlottedStorage<T> {
}
