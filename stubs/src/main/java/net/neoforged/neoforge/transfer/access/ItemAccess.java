// Stand-in for NeoForge's net.neoforged.neoforge.transfer.access.ItemAccess: the item stack a handler works on, swapped for another item when its contents change.
package net.neoforged.neoforge.transfer.access;

import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

public interface ItemAccess {
    ItemResource getResource();

    // Swaps up to amount of the accessed items for the given resource; returns how many were swapped.
    int exchange(ItemResource resource, int amount, TransactionContext transaction);
}
