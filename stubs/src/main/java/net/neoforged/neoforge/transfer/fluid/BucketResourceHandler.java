// Stand-in for NeoForge's net.neoforged.neoforge.transfer.fluid.BucketResourceHandler: a bucket item seen as a one-bucket fluid tank, filled and emptied by swapping the item.
package net.neoforged.neoforge.transfer.fluid;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.TransferPreconditions;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

public class BucketResourceHandler implements ResourceHandler<FluidResource> {
    public static final int BUCKET_VOLUME = 1000;

    private final ItemAccess access;

    public BucketResourceHandler(ItemAccess access) {
        this.access = access;
    }

    // The source fluid whose bucket is the accessed item; empty for an empty bucket or another item.
    private FluidResource held() {
        Item item = access.getResource().toStack().getItem();
        if (item != Items.BUCKET) {
            for (Fluid fluid : BuiltInRegistries.FLUID) {
                if (fluid.getBucket() == item && fluid.isSource(fluid.defaultFluidState())) {
                    return FluidResource.of(fluid);
                }
            }
        }
        return FluidResource.EMPTY;
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public FluidResource getResource(int index) {
        return index == 0 ? held() : FluidResource.EMPTY;
    }

    @Override
    public long getAmountAsLong(int index) {
        return getResource(index).isEmpty() ? 0 : BUCKET_VOLUME;
    }

    @Override
    public long getCapacityAsLong(int index, FluidResource resource) {
        return index == 0 && isValid(index, resource) ? BUCKET_VOLUME : 0;
    }

    @Override
    public boolean isValid(int index, FluidResource resource) {
        return index == 0 && !resource.isEmpty() && resource.getFluid().getBucket() != Items.AIR;
    }

    @Override
    public int insert(int index, FluidResource resource, int amount, TransactionContext transaction) {
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        if (amount < BUCKET_VOLUME || !isValid(index, resource) || access.getResource().toStack().getItem() != Items.BUCKET) {
            return 0;
        }
        ItemResource filled = ItemResource.of(new ItemStack(resource.getFluid().getBucket()));
        return access.exchange(filled, 1, transaction) == 1 ? BUCKET_VOLUME : 0;
    }

    @Override
    public int extract(int index, FluidResource resource, int amount, TransactionContext transaction) {
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        if (amount < BUCKET_VOLUME || index != 0 || !resource.equals(held())) {
            return 0;
        }
        ItemResource empty = ItemResource.of(new ItemStack(Items.BUCKET));
        return access.exchange(empty, 1, transaction) == 1 ? BUCKET_VOLUME : 0;
    }
}
