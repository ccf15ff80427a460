/*
 * Holds one knot's group, its order in the sequence and the position its thread comes from. Its
 * lit flag lives in the block state. light and douse change the lit state and the link together,
 * then sync marks the entity for saving and pushes an update to clients. The same group, order and
 * link fields are written for saving and for the client update tag.
 */
package me.welbevik.unbound.block.loom;

import me.welbevik.unbound.registry.ModLoom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

public class KnotBlockEntity extends BlockEntity {

    /**
     * Set only by loadAdditional; no other member here assigns group or order.
     */
    private String group = "";
    private int order;
    private @Nullable BlockPos link;
    /**
     * Tick of the last throttled wrong press. It starts far in the past so the first wrong press
     * always passes, and adding 20 cannot wrap. It is not saved, so the throttle resets when the
     * entity reloads.
     */
    long lastFail = Long.MIN_VALUE / 2;

    public KnotBlockEntity(BlockPos pos, BlockState state) {
        super(ModLoom.KNOT_ENTITY.get(), pos, state);
    }

    public String group() { return group; }

    public int order() { return order; }

    /** Узел, от которого тянется нить к этому. */
    public @Nullable BlockPos link() { return link; }

    public boolean lit() {
        BlockState state = getBlockState();
        // The hasProperty check makes lit() return false instead of throwing if the block at this
        // position lacks LIT.
        return state.hasProperty(KnotBlock.LIT) && state.getValue(KnotBlock.LIT);
    }

    /** Нить тянется к {@code link} (или это начало цепи) и узел горит. */
    void light(ServerLevel level, @Nullable BlockPos linkTo) {
        // An immutable copy keeps the stored link from changing if the caller reuses a mutable
        // position.
        this.link = linkTo == null ? null : linkTo.immutable();
        level.setBlock(worldPosition, getBlockState().setValue(KnotBlock.LIT, true), Block.UPDATE_ALL);
        sync();
    }

    void douse(ServerLevel level) {
        this.link = null;
        level.setBlock(worldPosition, getBlockState().setValue(KnotBlock.LIT, false), Block.UPDATE_ALL);
        sync();
    }

    private void sync() {
        // setChanged marks the entity for saving, and sendBlockUpdated makes clients receive
        // getUpdatePacket, so they see the new link.
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putString("group", group);
        output.putInt("order", order);
        // A null link writes no key. loadAdditional then falls back to Long.MIN_VALUE, which it
        // reads back as null.
        if (link != null) output.putLong("link", link.asLong());
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        group = input.getStringOr("group", "");
        order = input.getIntOr("order", 0);
        long linkPacked = input.getLongOr("link", Long.MIN_VALUE);
        link = linkPacked == Long.MIN_VALUE ? null : BlockPos.of(linkPacked);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Mirrors the saved fields so the client's loadAdditional rebuilds group, order and link
        // from this tag.
        CompoundTag tag = new CompoundTag();
        tag.putString("group", group);
        tag.putInt("order", order);
        if (link != null) tag.putLong("link", link.asLong());
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
