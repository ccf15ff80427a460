// Stand-in for Fabric API's net.fabricmc.fabric.api.transfer.v1.item.ItemStorage: the lookup of item storages on a block side.
package net.fabricmc.fabric.api.transfer.v1.item;

import net.fabricmc.fabric.api.lookup.v1.block.BlockApiLookup;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public final class ItemStorage {
    public static final BlockApiLookup<Storage<ItemVariant>, @Nullable Direction> SIDED =
            new BlockApiLookup<>(Identifier.fromNamespaceAndPath("fabric", "sided_item_storage"));
}
