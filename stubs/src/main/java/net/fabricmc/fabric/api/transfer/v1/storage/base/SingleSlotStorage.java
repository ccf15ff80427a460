// Stand-in for the host type net.fabricmc.fabric.api.transfer.v1.storage.base.SingleSlotStorage (skeleton; members come from the callers).
package net.fabricmc.fabric.api.transfer.v1.storage.base;

public interface SingleSlotStorage<T> {
}
