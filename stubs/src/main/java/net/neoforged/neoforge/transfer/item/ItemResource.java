// Stand-in for the host type net.neoforged.neoforge.transfer.item.ItemResource (skeleton; members come from the callers).
package net.neoforged.neoforge.transfer.item;

public interface ItemResource {
}
