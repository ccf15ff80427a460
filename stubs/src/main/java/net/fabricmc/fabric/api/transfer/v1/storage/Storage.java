// Stand-in for the host type net.fabricmc.fabric.api.transfer.v1.storage.Storage (skeleton; members come from the callers).
package net.fabricmc.fabric.api.transfer.v1.storage;

public class Storage<T> {
}
