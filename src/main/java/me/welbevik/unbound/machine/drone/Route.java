package me.welbevik.unbound.machine.drone;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/**
 * A delivery route for a drone.
 *
 * <p>Both ends are {@link me.welbevik.unbound.machine.mail.ItemPort}s, named by block position.
 * {@code filter} is the job's scope — empty carries whatever the source has, otherwise only that item moves.
 */
public record Route(Optional<BlockPos> from, Optional<BlockPos> to, ItemStack filter) {
    /**
     * Has no ends, so it is never complete.
     */
    public static final Route BLANK = new Route(Optional.empty(), Optional.empty(), ItemStack.EMPTY);

    public static final Codec<Route> CODEC = RecordCodecBuilder.create(i -> i.group(
            BlockPos.CODEC.optionalFieldOf("from").forGetter(Route::from),
            BlockPos.CODEC.optionalFieldOf("to").forGetter(Route::to),
            ItemStack.OPTIONAL_CODEC.optionalFieldOf("filter", ItemStack.EMPTY).forGetter(Route::filter)
    ).apply(i, Route::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, Route> STREAM_CODEC = ByteBufCodecs.fromCodecWithRegistries(CODEC);

    public boolean complete() { return from.isPresent() && to.isPresent(); }

    /** Whether this route's filter wants the stack — empty wants everything. */
    public boolean wants(ItemStack candidate) { return filter.isEmpty() || ItemStack.isSameItem(filter, candidate); }

    @Override public boolean equals(Object o) {
        // ItemStack has no value equality, so the filter is compared with ItemStack.matches.
        return o instanceof Route r && r.from.equals(from) && r.to.equals(to) && ItemStack.matches(r.filter, filter);
    }
    /**
     * Leaves out the filter, which still agrees with equals: equal routes share from and to.
     */
    @Override public int hashCode() { return from.hashCode() * 31 + to.hashCode(); }
}
