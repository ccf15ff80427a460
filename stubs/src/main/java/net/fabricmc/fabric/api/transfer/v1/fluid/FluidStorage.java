// Stand-in for Fabric API's net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorage: the lookup of fluid storages on a block side.
package net.fabricmc.fabric.api.transfer.v1.fluid;

import net.fabricmc.fabric.api.lookup.v1.block.BlockApiLookup;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public final class FluidStorage {
    public static final BlockApiLookup<Storage<FluidVariant>, @Nullable Direction> SIDED =
            new BlockApiLookup<>(Identifier.fromNamespaceAndPath("fabric", "sided_fluid_storage"));
}
