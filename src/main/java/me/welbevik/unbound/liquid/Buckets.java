package me.welbevik.unbound.liquid;

import me.welbevik.unbound.item.LiquidBucketItem;
import me.welbevik.unbound.machine.energy.EnergyNode;
import me.welbevik.unbound.machine.fluid.FluidPort;
import me.welbevik.unbound.registry.ModFluids;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** Filling and emptying buckets at a {@link FluidPort}. */
public final class Buckets {

    private Buckets() {}

    /** Whether {@code stack} is an empty bucket or a liquid bucket. */
    public static boolean holds(ItemStack stack) {
        return stack.is(Items.BUCKET) || stack.getItem() instanceof LiquidBucketItem;
    }

    /**
     * Fills a bucket from, or empties one into, the port at {@code pos} — null when neither
     * applies, leaving the use to the ordinary handling. Filling needs a source or store port
     * holding at least 1000; emptying needs a matching liquid and a sink or store port with
     * room for 1000.
     */
    public static @Nullable InteractionResult port(Level level, BlockPos pos, Player player, InteractionHand hand, ItemStack stack) {
        // Returning null leaves the use to the ordinary item and block handling.
        if (!holds(stack) || !(level.getBlockEntity(pos) instanceof FluidPort port)) return null;
        Liquid liquid = Liquid.of(port.fluid());
        // A port whose fluid is not a Liquid is never filled or emptied here.
        if (liquid == null) return null;
        EnergyNode.Role role = port.air().role();
        if (stack.is(Items.BUCKET)) {
            // Example: a port holding 1500 fills one bucket and keeps 500. A port holding 999
            // refuses.
            if ((role != EnergyNode.Role.SOURCE && role != EnergyNode.Role.STORE) || port.held() < ModFluids.BUCKET) return null;
            // The client reports success without changing anything; only the server moves the
            // liquid and swaps the item.
            if (!level.isClientSide()) {
                port.setHeld(port.held() - ModFluids.BUCKET);
                // createFilledResult works out what ends up in the hand when the bucket stack
                // holds more than one.
                player.setItemInHand(hand, ItemUtils.createFilledResult(stack, player, new ItemStack(ModFluids.bucket(liquid))));
                level.playSound(null, pos, liquid.fillSound(), SoundSource.BLOCKS, 1f, 1f);
            }
            return InteractionResult.SUCCESS;
        }
        // After holds() and the empty-bucket branch, only a LiquidBucketItem reaches this cast.
        if (((LiquidBucketItem) stack.getItem()).liquid() != liquid) return null;
        // Room is tank minus held. Example: tank 4000 holding 3500 has 500 room, so it refuses.
        if ((role != EnergyNode.Role.SINK && role != EnergyNode.Role.STORE) || port.tank() - port.held() < ModFluids.BUCKET) return null;
        if (!level.isClientSide()) {
            port.setHeld(port.held() + ModFluids.BUCKET);
            player.setItemInHand(hand, BucketItem.getEmptySuccessItem(stack, player));
            level.playSound(null, pos, liquid.emptySound(), SoundSource.BLOCKS, 1f, 1f);
        }
        return InteractionResult.SUCCESS;
    }
}
