// Stand-in for the host type net.fabricmc.fabric.api.transfer.v1.item.ItemStorage (skeleton; members come from the callers).
package net.fabricmc.fabric.api.transfer.v1.item;

public class ItemStorage {
}
